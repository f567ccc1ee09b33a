package dev.galvimex.slate.core.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.galvimex.slate.core.client.CoreSettingsScreen;

/** Fabric ModMenu entrypoint — exposes {@link CoreSettingsScreen} as Slate's config screen. */
public final class SlateModMenu implements ModMenuApi {
  @Override
  public ConfigScreenFactory<?> getModConfigScreenFactory() {
    // The constructor reference receives ModMenu's parent screen as its argument.
    return CoreSettingsScreen::new;
  }
}

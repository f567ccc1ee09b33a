/*
 * Mod Menu hook: its config screen factory calls SlateConfigApi.hub with the screen Mod Menu
 * passes as parent and null.
 */
package dev.galvimex.slate.config.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.galvimex.slate.config.SlateConfigApi;

public final class SlateConfigModMenu implements ModMenuApi {
  @Override
  public ConfigScreenFactory<?> getModConfigScreenFactory() {
    return parent -> SlateConfigApi.hub(parent, null);
  }
}

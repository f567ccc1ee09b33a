package dev.galvimex.slate.hud.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.hud.SlateHud;
import dev.galvimex.slate.hud.client.HudPlatform;
import dev.galvimex.slate.hud.client.HudSettingsTab;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

final class SlateHudForgeClient {

  static void init() {
    // Registered first, so the HUD module is known before the platform and overlays are set up.
    Modules.register(SlateHud.MODULE);

    // The shared HUD asks this platform for all Forge-specific behavior, so it has to be set
    // before any overlay draws.
    HudPlatform.set(new ForgeHudPlatform());

    // At the highest priority, so the game's overlays are wrapped before other listeners of the
    // same event see them.
    FMLJavaModLoadingContext.get().getModEventBus()
        .addListener(EventPriority.HIGHEST, false,
            RegisterGuiOverlaysEvent.class, HudOverlays::register);

    // The settings screen is offered only when Slate's config mod is present.
    if (ModList.get().isLoaded("slate_config")) {
      // Forge's mod list then offers a config button that opens the HUD settings tab over the
      // screen it was opened from.
      ModLoadingContext.get().registerExtensionPoint(
          ConfigScreenHandler.ConfigScreenFactory.class,
          () -> new ConfigScreenHandler.ConfigScreenFactory(
              (mc, parent) -> ConfigScreen.open(parent)));
    }
  }

  /** Opens the HUD settings screen over {@code parent}. */
  private static final class ConfigScreen {
    /**
     * The nested class keeps the settings-tab reference out of init, so HudSettingsTab is loaded
     * only when the screen opens.
     */
    static Screen open(Screen parent) {
      return HudSettingsTab.screen(parent);
    }
  }

  private SlateHudForgeClient() {}
}

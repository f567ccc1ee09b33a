package dev.galvimex.slate.hud.neoforge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.hud.SlateHud;
import dev.galvimex.slate.hud.client.HudPlatform;
import dev.galvimex.slate.hud.client.HudSettingsTab;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** NeoForge mod entry: client GUI layers + the gated compat bridges + the config screen. */
@Mod(value = "slate_hud", dist = Dist.CLIENT)
public final class SlateHudNeoForge {

    public SlateHudNeoForge(IEventBus modBus, ModContainer container) {
        Modules.register(SlateHud.MODULE);
        // The platform is set before any layer is registered, since layers call into it while
        // rendering.
        HudPlatform.set(new NeoForgeHudPlatform());

        // HIGHEST priority registers these layers before other listeners of the event, so layers
        // they add can be ordered relative to ours.
        modBus.addListener(EventPriority.HIGHEST, RegisterGuiLayersEvent.class, HudLayers::register);

        // Compat bridges — each class only loads once its gating mod is present.
        if (ModList.get().isLoaded("appleskin")) AppleSkinBridge.init();

        // Config screen in the mod list, via this loader's screen-factory extension point,
        // only when slate_config is loaded.
        if (ModList.get().isLoaded("slate_config")) {
            // The factory ignores the mod argument and only needs the parent screen to return to.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (mod, parent) -> ConfigScreen.open(parent));
        }
    }

    /** Indirection so HudSettingsTab is only loaded when the config screen is opened. */
    private static final class ConfigScreen {
        /**
         * Referencing HudSettingsTab only inside this method keeps it unloaded when slate_config
         * is absent.
         */
        static Screen open(Screen parent) {
            return HudSettingsTab.screen(parent);
        }
    }
}

package dev.galvimex.slate.menu;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.menu.client.creative.CreativeHarness;
import dev.galvimex.slate.menu.client.creative.SlateCreativeScreen;
import dev.galvimex.slate.menu.client.infohud.InfoHud;
import dev.galvimex.slate.menu.client.lookat.LookAt;
import dev.galvimex.slate.menu.client.overhaul.death.OverhaulDeathScreen;
import dev.galvimex.slate.menu.client.overhaul.stats.OverhaulStatsScreen;
import dev.galvimex.slate.menu.client.stats.StatsScreens;
import dev.galvimex.slate.menu.client.map3d.Map3dSwitch;
import dev.galvimex.slate.menu.client.loading.journey.Backdrop;
import dev.galvimex.slate.menu.client.overhaul.play.PlayShots;
import dev.galvimex.slate.menu.client.pause.PauseHarness;
import dev.galvimex.slate.menu.client.overhaul.title.TitleBackdrop;
import dev.galvimex.slate.menu.client.tablist.TabListPreview;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project Slate: Menu — the module: the themed menus, the info HUD, the look-at plate and the
 * tab list, with its settings file.
 */
public final class SlateMenu implements SlateModule {

    public static final String MOD_ID = "slate_menu";

    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Menu");

    /** The single instance; the constructor is private. */
    public static final SlateMenu MODULE = new SlateMenu();

    /** The module's settings, stored as the "menu" JSON config. */
    private static JsonConfig<MenuConfig> file;

    private SlateMenu() {
    }

    /** The settings file, created on first use. */
    public static synchronized JsonConfig<MenuConfig> configFile() {
        // The method is synchronized so that two first callers end up sharing one JsonConfig
        // rather than building two.
        if (file == null) {
            file = JsonConfig.of("menu", MenuConfig.class, MenuConfig::new);
        }
        return file;
    }

    /** The live settings. */
    public static MenuConfig config() {
        // Every read goes through configFile, so the first read creates the file.
        return configFile().get();
    }

    /** A resource id in this module's namespace, for example {@code slate_menu:title/hearth}. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public String id() {
        return MOD_ID;
    }

    @Override
    public Component displayName() {
        return Component.translatable("slate_menu.name");
    }

    @Override
    public Icon icon() {
        return Icon.MAP;
    }

    @Override
    public void init() {
        // On the common side this module only makes sure the core is initialised.
        Slate.init();
    }

    @Override
    public void initClient() {
        ClientSide.init();
    }

    /** Holder class for the client-only registrations, reached only through initClient. */
    private static final class ClientSide {
        /**
         * A nested class is only initialised on first use, so nothing referenced here is resolved
         * until initClient runs.
         */
        static void init() {
            // The settings file is created before any of the registrations below, since they may
            // read it.
            configFile();
            InfoHud.init();
            TabListPreview.register();
            LookAt.init();
            StatsScreens.register();
            OverhaulStatsScreen.register();
            // The death and creative screens are replaced through their menu slots, with the
            // layout each replacement uses.
            MenuSlots.provide("minecraft:death", Layout.OVERHAUL, OverhaulDeathScreen::replacing);
            MenuSlots.provide("minecraft:creative", Layout.CUSTOM, SlateCreativeScreen::replacing);
            CreativeHarness.register();
            Map3dSwitch.init();
            TitleBackdrop.register();
            Backdrop.register();
            // The title and sky backdrops paint the menus' background for their kinds.
            MenuBackdrop.painter((kind, g, width, height, partialTick) -> switch (kind) {
                case TITLE -> TitleBackdrop.paint(g, width, height, partialTick);
                case SKY -> Backdrop.paint(g, width, height, partialTick);
                // Other kinds return false, so this painter draws nothing for them.
                default -> false;
            });
            PlayShots.register();
            PauseHarness.register();
        }
    }
}

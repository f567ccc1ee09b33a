package dev.galvimex.slate.server.client.ui;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.settings.ServerSettingsTab;
import dev.galvimex.slate.server.client.ui.admin.AdminScreen;
import dev.galvimex.slate.server.client.ui.admin.AdminShots;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.hub.ServerHubScreen;
import dev.galvimex.slate.server.client.ui.kit.Travel;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Warp;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Wiring for the server client's screens: the hub and admin menus, the slate_config settings
 * tab when that mod is present, and development preview screens.
 */
public final class ServerUi {
    /** The dialog the next server menu opens over itself. */
    private static @Nullable Runnable pendingDialog;

    /** Registers the server screens and, in development, the preview screens. */
    public static void init() {
        ScreenIds.register(ServerHubScreen.class, "slate_server:hub", "Server menu");
        ScreenIds.register(AdminScreen.class, "slate_server:admin", "Server administration");
        MenuSlots.provide("slate_server:hub", Layout.CUSTOM, ServerHubScreen::new);
        MenuSlots.provide("slate_server:admin", Layout.CUSTOM, AdminScreen::new);
        // Travel hears about changes to the player's own state even when no screen is open.
        ServerState.SELF_CHANGED.register(() -> Travel.heard());
        if (SlatePlatform.get().isModLoaded("slate_config")) {
            // ConfigSide is only touched here, so slate_config's types load only when it is present.
            ConfigSide.init();
        }
        // Development screens appear in a development environment, or when forced through the
        // slate.autoScreens or slate.autoWorldScreens system properties.
        if (SlatePlatform.get().isDevelopmentEnvironment()
                || System.getProperty("slate.autoScreens") != null
                || System.getProperty("slate.autoWorldScreens") != null) {
            developmentScreens();
            AdminShots.init();
        }
    }

    /** The pending dialog, handed over once, to whichever server menu opens next. */
    public static @Nullable Runnable takePendingDialog() {
        // Read and cleared together, so a dialog opens over at most one menu.
        Runnable d = pendingDialog;
        pendingDialog = null;
        return d;
    }

    /** Resets the development preview to the full sample, unless a variant was just held. */
    public static void freshPreview() {
        // A variant held for this open survives once.
        if (variantHeld) {
            // Cleared on use, so a held variant survives exactly one freshPreview call.
            variantHeld = false;
            return;
        }
        if (DevHarness.active() && ServerState.preview()) {
            ServerState.resetPreview(SampleVariant.FULL);
        }
    }

    private static boolean variantHeld;

    /** Resets the preview to one sample variant and keeps it for the next {@link #freshPreview}. */
    public static void holdVariant(String variant) {
        ServerState.resetPreview(variant);
        variantHeld = true;
    }

    /** Hands the next server menu a dialog to open over itself. */
    public static void pendingDialog(Runnable open) {
        pendingDialog = open;
    }

    /** Whether slate_config is present to provide the settings tab. */
    public static boolean hasSettings() {
        return SlatePlatform.get().isModLoaded("slate_config");
    }

    /** The settings screen, or null without slate_config. */
    public static @Nullable class_437 settingsScreen(@Nullable class_437 parent) {
        // ConfigSide is reached only when the mod is present, so its classes are never loaded
        // without it.
        return hasSettings() ? ConfigSide.screen(parent) : null;
    }

    /** Registers development screen factories for page states, dialogs, HUD scenes and looks. */
    private static void developmentScreens() {
        // Each page under each preview state.
        for (String page : ServerClient.PAGES) {
            state("slate_server:state/noserver/" + page, SampleVariant.FULL,
                    ServerState.Pretend.NO_SERVER, page);
            state("slate_server:state/empty/" + page, SampleVariant.EMPTY,
                    ServerState.Pretend.NOTHING, page);
            state("slate_server:state/player/" + page, SampleVariant.PLAYER,
                    ServerState.Pretend.NOTHING, page);
        }
        // Page-agnostic fallbacks, shown on the homes page.
        state("slate_server:state/noserver", SampleVariant.FULL, ServerState.Pretend.NO_SERVER, "homes");
        state("slate_server:state/newer", SampleVariant.FULL, ServerState.Pretend.NEWER, "homes");
        // Starts a trip home so the warmup shows over the hub.
        CoreActions.SCREEN_FACTORIES.put(
                "slate_server:state/warmup", (Function<class_437, class_437>) parent -> {
                    holdVariant(SampleVariant.FULL);
                    // Runs before the hub is built, so the travel is already pending when the
                    // screen shows.
                    ServerActions.homeGo("mine", null);
                    return hub(parent, "homes");
                });
        // The form dialogs, each opened over its page.
        dialog("home", "homes", () -> new Forms.HomeForm(null).show());
        dialog("home_edit", "homes", () -> {
            List<Home> h = ServerState.self().homes;
            // Takes the second home when there is one, otherwise the first; with no homes no form
            // opens.
            if (!h.isEmpty()) new Forms.HomeForm(h.get(Math.min(1, h.size() - 1))).show();
        });
        dialog("home_taken", "homes", () -> takenHome(false));
        dialog("home_move", "homes", () -> takenHome(true));
        dialog("warp", "warps", () -> new Forms.WarpForm(null).show());
        dialog("warp_edit", "warps", () -> {
            List<Warp> w = ServerState.warps().warps;
            if (!w.isEmpty()) new Forms.WarpForm(w.get(0)).show();
        });
        dialog("mail", "mail", () -> new Forms.MailForm(null).show());
        dialog("nick", "info", () -> new Forms.Prompt(Txt.t("info.nick.title"), Icon.EDIT,
                Txt.t("info.nick.caption"), "Night_Owl", 16, Txt.t("form.save"),
                v -> true, (v, then) -> {}).allowEmpty().hint(Txt.t("info.nick.hint")).show());
        dialog("delete", "homes", () -> Forms.confirm(Txt.t("home.delete.title", "mine"),
                Txt.t("home.delete.body"), Txt.t("form.delete"), () -> {}));
        // The HUD scenes: the muted scene opens chat, the others keep the current screen.
        for (String scene : new String[]{"request", "warmup", "status", "muted", "notices"}) {
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_server:hud/" + scene, (Function<class_437, class_437>) parent -> {
                        // A travel already pending keeps its own warmup.
                        if (!scene.equals("warmup") || !Travel.pending()) ServerState.previewScene(scene);
                        // A null return leaves the current screen in place.
                        return scene.equals("muted") ? new class_408("") : null;
                    });
        }
        // One screen per skin, showing the hub.
        for (String skin : new String[]{"DARK", "VANILLA"}) {
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_server:look/" + skin.toLowerCase(Locale.ROOT),
                    (Function<class_437, class_437>) parent -> {
                        // Writes straight into the live config, so the skin stays after the
                        // preview.
                        Slate.config().skin = skin;
                        Theme.reload();
                        Reskin.invalidate();
                        holdVariant(SampleVariant.FULL);
                        return hub(parent, "homes");
                    });
        }
        // One entry per layout; keeps the current screen.
        for (Layout layout : new Layout[]{Layout.VANILLA, Layout.CUSTOM}) {
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_server:look/layout/" + layout.key(),
                    (Function<class_437, class_437>) parent -> {
                        Slate.config().setLayout(layout);
                        Theme.reload();
                        Reskin.invalidate();
                        return null;
                    });
        }
        // One entry per GUI scale setting, 0 (auto) through 4.
        for (int scale = 0; scale <= 4; scale++) {
            // Copies the loop variable, because a lambda can capture only a final or effectively
            // final local.
            int s = scale;
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_server:look/scale/" + s, (Function<class_437, class_437>) parent -> {
                        class_310 mc = class_310.method_1551();
                        // Sets the GUI scale option, then reloads resources so the new scale takes
                        // effect.
                        mc.field_1690.method_42474().method_41748(s);
                        mc.method_15993();
                        return hub(parent, "homes");
                    });
        }
    }

    private static void takenHome(boolean submit) {
        Forms.HomeForm form = new Forms.HomeForm(null);
        form.show();
        // 259 is backspace and 257 enter, as GLFW key codes.
        form.keyPressed(259, 0, 0); // backspace
        if (submit) form.keyPressed(257, 0, 0); // enter
    }

    /** Names of the sample preview variants. */
    public static final class SampleVariant {
        public static final String FULL = "full";
        public static final String EMPTY = "empty";
        public static final String PLAYER = "player";

        private SampleVariant() {}
    }

    /** A development screen showing the server menu under the pretended state. */
    private static void state(String id, String variant, ServerState.Pretend pretend, String page) {
        CoreActions.SCREEN_FACTORIES.put(id, (Function<class_437, class_437>) parent -> {
            holdVariant(variant);
            class_437 screen = hub(parent, page);
            // Only ServerScreen menus can take a pretended state; any other screen comes back
            // without it.
            if (screen instanceof ServerScreen menu) menu.pretending(pretend);
            return screen;
        });
    }

    /** A development screen opening {@code page} behind itself with the dialog already up. */
    private static void dialog(String name, String page, Runnable open) {
        CoreActions.SCREEN_FACTORIES.put(
                "slate_server:dialog/" + name, (Function<class_437, class_437>) parent -> {
                    holdVariant(SampleVariant.FULL);
                    pendingDialog = open;
                    return hub(parent, page);
                });
    }

    private static class_437 hub(@Nullable class_437 parent, String page) {
        Function<class_437, class_437> factory =
                (Function<class_437, class_437>) CoreActions.SCREEN_FACTORIES.get("slate_server:hub/" + page);
        return factory != null ? factory.apply(parent)
                : MenuSlots.create("slate_server:hub", parent);
    }

    /** Settings hookup, only loaded when slate_config is present. */
    private static final class ConfigSide {
        static void init() {
            ServerSettingsTab.register();
            CoreActions.SCREEN_FACTORIES.put(
                    "slate_server:config", (Function<class_437, class_437>) ConfigSide::screen);
        }

        static class_437 screen(@Nullable class_437 parent) {
            return SlateConfigApi.hub(parent, "gameplay/server");
        }
    }

    private ServerUi() {
    }
}

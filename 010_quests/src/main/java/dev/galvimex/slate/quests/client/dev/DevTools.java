package dev.galvimex.slate.quests.client.dev;

import dev.galvimex.slate.config.api.DeveloperSections;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.ui.BookExtensions;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Wiring for the developer tooling: the quest book's header button and
 * undo key, the screen links, and the section on Slate Config's
 * <i>Developer</i> page when that mod is present.
 */
public final class DevTools {

    private DevTools() {}

    private static boolean initialised;

    /**
     * Wire the in-book entry point, the screen links and the config page.
     * Client entry point; safe to call more than once.
     */
    public static synchronized void init() {
        // Guards against a second call registering the extension, the screen factories and the
        // config section twice; synchronized keeps two concurrent first calls from both getting
        // past this check.
        if (initialised) {
            return;
        }
        initialised = true;

        // Forget per-server state when the connection ends.
        SlateEvents.CLIENT_LEFT_SERVER.register(AdvClient::left);

        // The book's header button and undo key come in as an extension.
        BookExtensions.register(new InBook());

        // Screen links.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:adv", AdvTreesScreen::new);

        // Convert links.
        CoreActions.SCREEN_FACTORIES.put("slate_quests:adv/game",
                parent -> new AdvConvertScreen(parent, List.of("minecraft")));
        CoreActions.SCREEN_FACTORIES.put("slate_quests:adv/all",
                parent -> new AdvConvertScreen(parent, List.of("*")));
        // One more link for a single tree, named by a system property.
        String tree = System.getProperty("slate.quests.advTree");
        // A missing or blank property adds no tree link, and the name is trimmed, so " foo " opens
        // the tree "foo".
        if (tree != null && !tree.isBlank()) {
            CoreActions.SCREEN_FACTORIES.put("slate_quests:adv/tree",
                    parent -> new AdvConvertScreen(parent, List.of(tree.trim())));
        }

        // Slate Config is optional: without it there is no page to put it on.
        if (SlatePlatform.get().isModLoaded("slate_config")) {
            // Any Throwable, linkage errors included, is caught and logged, so a Slate Config that
            // fails to take the section cannot stop the rest of the client setup.
            try {
                // ConfigSide is touched only here, after the mod check, so its reference to Slate
                // Config's types is only reached with that mod loaded.
                ConfigSide.register();
            } catch (Throwable t) {
                SlateQuests.LOGGER.warn(
                        "[Slate Quests] the Developer page of Slate Config could not be given its section ({})",
                        t.toString());
            }
        }
    }

    /**
     * Whether a developer surface is shown: developer mode is on, and the
     * client believes it can edit.
     */
    public static boolean shown() {
        // Checked again on every header build and every key press, so turning developer mode off
        // or losing edit rights hides the button and stops undo without any restart.
        return Slate.config().devMode
                && QuestsState.canEdit();
    }

    /**
     * The quest book's additions: an entry button and a Ctrl+Z undo.
     */
    private static final class InBook implements BookExtensions.Extension {

        @Override
        public void header(QuestBookScreen screen, Consumer<AbstractWidget> add) {
            if (!DevTools.shown()) {
                return;
            }

            SlateIconButton button = new SlateIconButton(0, 0, 20, Icon.TROPHY,
                    Component.translatable("slate_quests.adv.open"),
                    () -> Minecraft.getInstance().setScreen(new AdvTreesScreen(screen)));
            button.tip(Component.translatable("slate_quests.adv.open.tip"));
            add.accept(button);
        }

        @Override
        public boolean keyPressed(QuestBookScreen screen, int keyCode,
                                  int scanCode, int modifiers) {
            // On macOS the Command key stands in for Control, matching the search shortcut on the
            // tree screen.
            boolean ctrl = (modifiers & (Minecraft.ON_OSX
                    ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)) != 0;
            boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
            // Only plain Ctrl+Z is taken here; with Shift held the key is passed on.
            if (keyCode != GLFW.GLFW_KEY_Z || !ctrl || shift) {
                return false;
            }
            // Returning false whenever undo does not apply to the page on show lets the book
            // handle Ctrl+Z itself.
            if (!DevTools.shown() || !AdvClient.undoes(screen.shown())) {
                return false;
            }
            // Read before undo runs, so the toast can report how many chapters the undone action
            // covered, even after undo has changed the stored state.
            int chapters = AdvClient.lastSize();
            AdvClient.undo(problem -> {
                if (problem == null) {
                    SlateToasts.show(
                            Component.translatable("slate_quests.adv.undone"),
                            Component.translatable("slate_quests.adv.undone.n", chapters),
                            Icon.UNDO);
                } else {
                    SlateToasts.show(
                            Component.translatable("slate_quests.adv.failed"),
                            problem, Icon.WARNING);
                }
            });
            // Reports the key as handled as soon as undo starts; the outcome shows up later as a
            // toast, through the callback.
            return true;
        }
    }

    /**
     * The config side. Only loaded once Slate Config is known to be present,
     * since registering a section references Slate Config's types.
     */
    private static final class ConfigSide {

        static void register() {
            // One panel shared by every build of the section.
            AdvTreesPanel panel = new AdvTreesPanel();

            DeveloperSections.register(new DeveloperSections.Section(
                    "advancements",
                    Component.translatable("slate_quests.adv.title"),
                    Icon.TROPHY,
                    10,
                    new DeveloperSections.Panel() {
                        @Override
                        public void build(SidebarScreen screen, Rect area) {
                            panel.build(area, screen, screen::addPageWidget);
                        }

                        @Override
                        public void render(SidebarScreen screen, GuiGraphics g,
                                           Rect area, int mouseX, int mouseY, float partialTick) {
                            panel.render(g, mouseX, mouseY);
                        }

                        @Override
                        public void tick() {
                            panel.tick();
                        }
                    }));
        }
    }

}

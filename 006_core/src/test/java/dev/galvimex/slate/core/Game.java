package dev.galvimex.slate.core;

import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.mixin.ContainerScreenAccessor;
import dev.galvimex.slate.core.screen.ScreenSwaps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/**
 * The stand-in game, started once in the test's JVM (Surefire gives each test class its own), and what core's
 * mixins would do in it: the stand-in game applies no mixin, so tests call the handlers the mixins call.
 */
final class Game {
    private static Launcher game;
    static Path dir;

    private Game() {}

    /** Starts the game, with its world in a fresh folder, unless it runs already. */
    static synchronized Launcher get() {
        // The null check is synchronized, so concurrent callers start at most one game.
        if (game == null) {
            try {
                // dir outlives the world setup: tests also write their shots into it.
                dir = Files.createTempDirectory("slate-core-test");
                game = Launcher.launch("--world", dir.resolve("world").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    /** Feeds one input line and returns what the game printed. */
    static List<String> in(String line) {
        return get().input(line);
    }

    /** Shows a screen as Minecraft.setScreen does with MinecraftMixin and ScreenMixin applied. */
    static Screen show(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // ScreenSwaps.apply returns null when nothing swaps, and then the original screen is
        // shown.
        Screen swapped = ScreenSwaps.apply(screen);
        Screen shown = swapped != null ? swapped : screen;
        // This runs before setScreen, so listeners see the screen before it replaces the old one.
        SlateClient.beforeScreenShown(shown);
        mc.setScreen(shown);
        // Null means the screen is closing: there is nothing to initialise, but onScreenChanged
        // still runs.
        if (shown != null) SlateClient.onScreenInit(shown);
        // This passes mc.screen rather than shown, so listeners get what the game holds after
        // setScreen.
        SlateClient.onScreenChanged(mc.screen);
        return mc.screen;
    }

    /** A screen holding the given widgets, with what ScreenMixin adds to every screen. */
    static final class Host extends Screen implements LayoutApplier.ScreenAccess {
        private final List<AbstractWidget> widgets;

        Host(AbstractWidget... widgets) {
            super(Component.literal("Host"));
            // List.of copies the array and refuses null widgets.
            this.widgets = List.of(widgets);
        }

        @Override
        protected void init() {
            // Widgets are added in init, so every init and rebuildWidgets adds them again to the
            // fresh widget list.
            widgets.forEach(this::addRenderableWidget);
        }

        @Override
        public <T extends GuiEventListener & Renderable & NarratableEntry> T slate$add(T widget) {
            return addRenderableWidget(widget);
        }

        @Override
        public void slate$remove(GuiEventListener widget) {
            removeWidget(widget);
        }

        @Override
        public void slate$rebuild() {
            rebuildWidgets();
        }
    }

    /** The survival inventory with what ScreenMixin and ContainerScreenAccessor add to it. */
    static final class Inventory extends InventoryScreen implements LayoutApplier.ScreenAccess, ContainerScreenAccessor {
        Inventory() {
            // The screen is built from the current player, so a world must be joined first.
            super(Minecraft.getInstance().player);
        }

        @Override
        public <T extends GuiEventListener & Renderable & NarratableEntry> T slate$add(T widget) {
            return addRenderableWidget(widget);
        }

        @Override
        public void slate$remove(GuiEventListener widget) {
            removeWidget(widget);
        }

        @Override
        public void slate$rebuild() {
            rebuildWidgets();
        }

        @Override public int slate$imageWidth() { return imageWidth; }
        @Override public int slate$imageHeight() { return imageHeight; }
        @Override public int slate$leftPos() { return leftPos; }
        @Override public int slate$topPos() { return topPos; }
        /**
         * This does nothing, so a request to skip the next release has no effect on this screen.
         */
        @Override public void slate$skipNextRelease(boolean skip) {}
    }
}

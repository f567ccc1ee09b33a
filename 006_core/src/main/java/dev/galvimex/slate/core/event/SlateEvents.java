package dev.galvimex.slate.core.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The loader-neutral events every Slate module listens to. Each loader's glue fires them from
 * its own events; the screen and HUD ones come from {@code SlateClient}.
 */
public final class SlateEvents {

    /** The server has started. */
    public static final Event<Consumer<MinecraftServer>> SERVER_STARTED = new Event<>("SERVER_STARTED");
    /** The server is about to stop. */
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPING = new Event<>("SERVER_STOPPING");
    /** The end of each server tick. */
    public static final Event<Consumer<MinecraftServer>> SERVER_TICK_END = new Event<>("SERVER_TICK_END");
    /** A player has joined the server. */
    public static final Event<Consumer<ServerPlayer>> PLAYER_JOINED = new Event<>("PLAYER_JOINED");
    /** A player has left the server. */
    public static final Event<Consumer<ServerPlayer>> PLAYER_LEFT = new Event<>("PLAYER_LEFT");

    /** The end of each client tick. */
    public static final Event<Runnable> CLIENT_TICK_END = new Event<>("CLIENT_TICK_END");
    /** The client has joined a server (an integrated one too). */
    public static final Event<Runnable> CLIENT_JOINED_SERVER = new Event<>("CLIENT_JOINED_SERVER");
    /** The client has left its server. */
    public static final Event<Runnable> CLIENT_LEFT_SERVER = new Event<>("CLIENT_LEFT_SERVER");
    /** A screen is now shown; null when the last one closed. */
    public static final Event<Consumer<Screen>> SCREEN_OPENED = new Event<>("SCREEN_OPENED");
    /** A screen has built its widgets, on open, on resize or on a rebuild. */
    public static final Event<Consumer<Screen>> SCREEN_INIT_POST = new Event<>("SCREEN_INIT_POST");
    /** A screen has been drawn, tooltips included. */
    public static final Event<ScreenRenderPost> SCREEN_RENDER_POST = new Event<>("SCREEN_RENDER_POST");
    /** The HUD has been drawn. */
    public static final Event<HudRender> HUD_RENDER = new Event<>("HUD_RENDER");
    /** A function key was pressed with no screen open; the first listener to answer true takes it. */
    public static final Event<KeyPressed> KEY_PRESSED = new Event<>("KEY_PRESSED");

    private SlateEvents() {}

    /** Listener of {@link #KEY_PRESSED}. */
    @FunctionalInterface
    public interface KeyPressed {
        /** @return whether this listener took the key */
        boolean onKey(int key, int scancode, int modifiers);
    }

    /** Listener of {@link #HUD_RENDER}. */
    @FunctionalInterface
    public interface HudRender {
        /**
         * partialTick is the part of the current tick already elapsed, used to place moving things
         * between their tick positions.
         */
        void render(GuiGraphics graphics, float partialTick);
    }

    /** Listener of {@link #SCREEN_RENDER_POST}. */
    @FunctionalInterface
    public interface ScreenRenderPost {
        /**
         * Called after the screen's own drawing, tooltips included, so anything drawn here lands
         * on top. The mouse coordinates are in scaled GUI units, as in Screen.render.
         */
        void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    }
}

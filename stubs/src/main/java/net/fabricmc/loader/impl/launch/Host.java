// Not a stand-in of its own: part of the stand-in game (see Launcher). The mod loader the game runs under (--loader
// fabric, forge or neoforge): it finds and starts the mods, and the game tells it each moment its loader fires an
// event at, so that it fires its loader's events there.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

interface Host {
    /** Finds the mods and starts them, as the loader does; {@code client} is null on a dedicated server. */
    void startMods(@Nullable Minecraft client, boolean dedicated) throws IOException;

    /** The key mappings the mods registered with the loader. */
    List<KeyMapping> keyMappings();

    void serverStarted(MinecraftServer server);

    void serverStopping(MinecraftServer server);

    /** One server tick: {@code tick} runs it. */
    void serverTick(MinecraftServer server, Runnable tick);

    void playerJoined(ServerPlayer player);

    void playerLeft(ServerPlayer player);

    /** One client tick: {@code tick} runs it. */
    void clientTick(Minecraft client, Runnable tick);

    void clientJoined(Minecraft client);

    void clientLeft(Minecraft client);

    /** Draws the HUD as the loader does. */
    void drawHud(Minecraft client, GuiGraphics graphics, DeltaTracker frame);

    /**
     * A key went down ({@code action} 1), repeated (2) or up (0) in the game window, after the screen or the key
     * mappings had it. Fabric has no event for it (its mods poll keys).
     */
    default void keyInput(Minecraft client, int key, int scancode, int action, int modifiers) {}

    /**
     * A frame's world is drawn (the stand-in draws nothing of it), before the HUD or screen over it. The stand-in
     * fires Fabric's world-render events nowhere.
     */
    default void drawLevel(Minecraft client, DeltaTracker frame) {}

    /** The open screen has drawn itself. */
    void screenDrawn(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** A player chats; false when a listener refused the line. */
    boolean chat(ServerPlayer player, String text, net.minecraft.network.chat.Component message);
}

// Not a stand-in of its own: part of the stand-in game (see Launcher). The game under Fabric: every fabric.mod.json
// on the class path, their "main" then "client" entrypoints, and the Fabric API's events where Fabric fires them.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs mods the way Fabric does and fires Fabric API events at the moments the game reports:
 * startMods registers the loader and each fabric.mod.json the class loader finds, then calls every
 * "main" entrypoint and, when a client exists, every "client" one; the tick and HUD methods run
 * the game's own step before firing their event.
 */
final class FabricHost implements Host {
    @Override
    public void startMods(@Nullable Minecraft client, boolean dedicated) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        // Fabric lists itself among the mods.
        JsonObject self = new JsonObject();
        self.addProperty("id", "fabricloader");
        self.addProperty("name", "Fabric Loader");
        self.addProperty("version", "0.16.0");
        loader.registerMod(self);
        ClassLoader classes = Launcher.classes();
        for (URL url : Collections.list(classes.getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                loader.registerMod(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        for (EntrypointContainer<ModInitializer> main : loader.getEntrypointContainers("main", ModInitializer.class)) {
            main.getEntrypoint().onInitialize();
        }
        if (client != null) {
            for (EntrypointContainer<ClientModInitializer> entry
                    : loader.getEntrypointContainers("client", ClientModInitializer.class)) {
                entry.getEntrypoint().onInitializeClient();
            }
        }
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return KeyBindingHelper.registered();
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void serverTick(MinecraftServer server, Runnable tick) {
        // Only the end-of-tick event fires here; Fabric API also fires START_SERVER_TICK before
        // the tick.
        tick.run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player),
                player.server);
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.server);
    }

    @Override
    public void clientTick(Minecraft client, Runnable tick) {
        // Likewise no START_CLIENT_TICK fires here, unlike Fabric API, which fires it before the
        // tick.
        tick.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    @Override
    public void clientJoined(Minecraft client) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.player.connection, ClientPlayNetworking.getSender(),
                client);
    }

    @Override
    public void clientLeft(Minecraft client) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.player.connection, client);
    }

    @Override
    public void drawHud(Minecraft client, GuiGraphics graphics, DeltaTracker frame) {
        client.gui.render(graphics, frame);
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, frame);
    }

    @Override
    public void screenDrawn(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ScreenEvents.afterRender(screen).invoker().afterRender(screen, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean chat(ServerPlayer player, String text, Component message) {
        // Fabric asks its allow-chat event before the line goes out; a listener answering false drops it.
        return net.fabricmc.fabric.api.message.v1.ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(
                net.minecraft.network.chat.PlayerChatMessage.unsigned(player.getUUID(), text), player,
                net.minecraft.network.chat.ChatType.bind(net.minecraft.network.chat.ChatType.CHAT, player));
    }
}

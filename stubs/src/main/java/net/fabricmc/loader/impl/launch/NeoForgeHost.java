// Not a stand-in of its own: part of the stand-in game (see Launcher). The game under NeoForge: the mods its
// META-INF/neoforge.mods.toml files declare, each @Mod class for this side constructed as FML does (its constructor
// may take the mod's bus, its container and the side), the mod-bus setup events, then NeoForge's game events where
// NeoForge posts them. The HUD is NeoForge's layers: the game's, and those the mods registered around them.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

final class NeoForgeHost implements Host {
    private final List<KeyMapping> keys = new ArrayList<>();
    /** NeoForge's HUD: the layers in drawing order. */
    private final GuiLayerManager layers = new GuiLayerManager();

    @Override
    public void startMods(@Nullable Minecraft client, boolean dedicated) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        Dist dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FMLEnvironment.dist = dist;
        JsonObject self = new JsonObject();
        self.addProperty("id", "neoforge");
        self.addProperty("name", "NeoForge");
        // The NeoForge version is a fixed string here, whereas the real loader reports the version
        // of the NeoForge it runs.
        self.addProperty("version", "21.0.167");
        loader.registerMod(self);
        List<ModFiles.Found> mods = ModFiles.find("META-INF/neoforge.mods.toml", "Lnet/neoforged/fml/common/Mod;");
        for (ModFiles.Found mod : mods) loader.registerMod(mod.mod());

        Map<String, IEventBus> buses = new LinkedHashMap<>();
        for (ModFiles.Found mod : mods) {
            String id = mod.mod().get("id").getAsString();
            IEventBus bus = IEventBus.create();
            ModContainer container = new ModContainer(id);
            buses.put(id, bus);
            for (String name : mod.entryClasses()) construct(name, bus, container, dist);
        }
        // The mod-bus setup events, each posted to every mod's bus.
        if (client != null) vanillaLayers(client);
        for (IEventBus bus : buses.values()) {
            bus.post(new RegisterPayloadHandlersEvent());
            if (client == null) continue;
            bus.post(new RegisterKeyMappingsEvent(keys));
            bus.post(new RegisterGuiLayersEvent(layers.layers()));
        }
    }

    /** Constructs an @Mod class for this side as FML does, handing each constructor parameter by its type. */
    private static void construct(String name, IEventBus bus, ModContainer container, Dist dist) {
        try {
            Class<?> type = Class.forName(name, false, Launcher.classes());
            if (!Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(dist)) return;
            // This takes the first public constructor and passes null for any other parameter
            // type, whereas FML requires exactly one public constructor and fails on a parameter
            // that is not the bus, the container or the side.
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? dist : null)
                    .toArray();
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct @Mod class " + name, e);
        }
    }

    /** The game's own layers: those the stand-in's HUD draws, and the others, which draw nothing here. */
    private void vanillaLayers(Minecraft client) {
        layers.add(VanillaGuiLayers.CROSSHAIR, (g, delta) -> client.gui.renderCrosshair(g, delta));
        layers.add(VanillaGuiLayers.HOTBAR, (g, delta) -> {
            if (client.player != null) client.gui.renderItemHotbar(g, delta);
        });
        for (var id : List.of(VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
                VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL,
                VanillaGuiLayers.EFFECTS)) {
            layers.add(id, (g, delta) -> { });
        }
        layers.add(VanillaGuiLayers.BOSS_OVERLAY, (g, delta) -> client.gui.getBossOverlay().render(g));
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return keys;
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        // NeoForge asks for permission nodes as the server starts.
        NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverTick(MinecraftServer server, Runnable tick) {
        tick.run();
        // Only the Post event is posted here, whereas NeoForge also posts ServerTickEvent.Pre
        // before the tick runs.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void clientTick(Minecraft client, Runnable tick) {
        tick.run();
        // Only the Post event is posted here, whereas NeoForge also posts ClientTickEvent.Pre
        // before the tick runs.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void clientJoined(Minecraft client) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player.connection));
    }

    @Override
    public void clientLeft(Minecraft client) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player.connection));
    }

    @Override
    public void drawHud(Minecraft client, GuiGraphics graphics, DeltaTracker frame) {
        if (!client.options.hideGui) {
            client.gui.leftHeight = 39;
            client.gui.rightHeight = 39;
            layers.render(graphics, frame);
        }
        // Only the Post event is posted here, whereas NeoForge also posts RenderGuiEvent.Pre
        // before the layers draw.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, frame));
    }

    @Override
    public void keyInput(Minecraft client, int key, int scancode, int action, int modifiers) {
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scancode, action, modifiers));
    }

    /** NeoForge's stages of the world's drawing that the mods hear, the camera set on the player as the game sets it. */
    @Override
    public void drawLevel(Minecraft client, DeltaTracker frame) {
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(client.level, client.getCameraEntity(), false, false, frame.getGameTimeDeltaPartialTick(false));
        // The stand-in projects nothing: the pose stack and matrices stay identity.
        PoseStack pose = new PoseStack();
        Matrix4f modelView = new Matrix4f();
        Matrix4f projection = new Matrix4f();
        // Only two stages are posted here, whereas NeoForge posts its level stages throughout the
        // frame, from the sky onward.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, modelView, projection, frame, camera));
        }
    }

    @Override
    public void screenDrawn(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean chat(ServerPlayer player, String text, Component message) {
        return !NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, message)).isCanceled();
    }
}

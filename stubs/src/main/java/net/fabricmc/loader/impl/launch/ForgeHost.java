// Not a stand-in of its own: part of the stand-in game (see Launcher). The game under Forge: first the mod
// launcher's transformation services on the class path, initialised and loaded; then the mods its
// META-INF/mods.toml files declare, each @Mod class constructed as FML does (with its own mod bus, current in
// FMLJavaModLoadingContext while it is constructed), the mod-bus setup events, then Forge's game events where Forge
// posts them. The HUD is Forge's overlay table: the game's overlays, and those the mods registered around them.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.TypesafeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

final class ForgeHost implements Host {
    private final List<KeyMapping> keys = new ArrayList<>();
    /** Forge's HUD: the overlays by id, and their drawing order. */
    private final Map<ResourceLocation, IGuiOverlay> overlays = new HashMap<>();
    private final List<ResourceLocation> order = new ArrayList<>();
    private @Nullable ForgeGui gui;

    @Override
    public void startMods(@Nullable Minecraft client, boolean dedicated) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        transformationServices(dedicated ? "forgeserver" : "forgeclient");
        JsonObject self = new JsonObject();
        self.addProperty("id", "forge");
        self.addProperty("name", "Forge");
        self.addProperty("version", "47.3.0");
        loader.registerMod(self);
        List<ModFiles.Found> mods = ModFiles.find("META-INF/mods.toml", "Lnet/minecraftforge/fml/common/Mod;");
        for (ModFiles.Found mod : mods) loader.registerMod(mod.mod());

        Map<String, IEventBus> buses = new HashMap<>();
        for (ModFiles.Found mod : mods) {
            for (String name : mod.entryClasses()) {
                // FML makes one context per mod; FMLJavaModLoadingContext.get() answers it during construction.
                FMLJavaModLoadingContext context = buses.containsKey(mod.mod().get("id").getAsString())
                        ? FMLJavaModLoadingContext.get() : FMLJavaModLoadingContext.begin();
                buses.put(mod.mod().get("id").getAsString(), context.getModEventBus());
                construct(name, context);
            }
        }
        // The mod-bus setup events, each posted to every mod's bus.
        if (client != null) {
            // Forge's HUD takes the place of the game's.
            gui = new ForgeGui(client);
            client.gui = gui;
            vanillaOverlays(client);
            // Forge also posts FMLCommonSetupEvent, and FMLClientSetupEvent on a client, to every
            // mod bus. This stub posts only these two registration events, and on a dedicated
            // server it posts none.
            for (Map.Entry<String, IEventBus> bus : buses.entrySet()) {
                bus.getValue().post(new RegisterKeyMappingsEvent(keys));
                bus.getValue().post(new RegisterGuiOverlaysEvent(overlays, order, bus.getKey()));
            }
        }
    }

    /**
     * The mod launcher's start, before any mod: every transformation service on the class path is initialised, then
     * loaded with the names of the others, the launch target in the environment. A service that cannot load here is
     * skipped (Mixin's own needs the real launcher).
     */
    private static void transformationServices(String launchTarget) {
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                return key.equals(IEnvironment.Keys.LAUNCHTARGET.get()) ? Optional.of((T) launchTarget) : Optional.empty();
            }
        };
        List<ITransformationService> services = new ArrayList<>();
        Iterator<ITransformationService> found = ServiceLoader.load(ITransformationService.class, Launcher.classes()).iterator();
        while (found.hasNext()) {
            try {
                services.add(found.next());
            } catch (ServiceConfigurationError | LinkageError e) {
                System.err.println("[forge] skipped a transformation service that cannot load: " + e);
            }
        }
        for (ITransformationService service : services) service.initialize(environment);
        for (ITransformationService service : services) {
            Set<String> others = new HashSet<>();
            for (ITransformationService other : services) if (other != service) others.add(other.name());
            service.onLoad(environment, others);
        }
    }

    /** Constructs an @Mod class as FML does: with the mod's loading context when its constructor takes it. */
    private static void construct(String name, FMLJavaModLoadingContext context) {
        try {
            Class<?> type = Class.forName(name, true, Launcher.classes());
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    c.newInstance(context);
                    return;
                }
            }
            type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct @Mod class " + name, e);
        }
    }

    /** The game's own overlays: those the stand-in's HUD draws, and the others, which draw nothing here. */
    private void vanillaOverlays(Minecraft client) {
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            order.add(overlay.id());
            overlays.put(overlay.id(), switch (overlay) {
                case CROSSHAIR -> (gui, g, partialTick, w, h) -> gui.renderCrosshair(g, frame(partialTick));
                case HOTBAR -> (gui, g, partialTick, w, h) -> {
                    if (client.player != null) gui.renderItemHotbar(g, frame(partialTick));
                };
                case BOSS_EVENT_PROGRESS -> (gui, g, partialTick, w, h) -> gui.getBossOverlay().render(g);
                default -> (gui, g, partialTick, w, h) -> { };
            });
        }
    }

    private static DeltaTracker frame(float partialTick) {
        return runsNormally -> partialTick;
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return keys;
    }

    @Override
    public void serverStarted(MinecraftServer server) {
        // Forge asks for permission nodes as the server starts.
        MinecraftForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverTick(MinecraftServer server, Runnable tick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        tick.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void clientTick(Minecraft client, Runnable tick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        tick.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Override
    public void clientJoined(Minecraft client) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player.connection));
    }

    @Override
    public void clientLeft(Minecraft client) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player.connection));
    }

    @Override
    public void drawHud(Minecraft client, GuiGraphics graphics, DeltaTracker frame) {
        float partialTick = frame.getGameTimeDeltaPartialTick(false);
        if (!client.options.hideGui) {
            gui.leftHeight = 39;
            gui.rightHeight = 39;
            for (ResourceLocation id : List.copyOf(order)) {
                overlays.get(id).render(gui, graphics, partialTick, graphics.guiWidth(), graphics.guiHeight());
            }
        }
        // Forge posts a cancellable RenderGuiEvent.Pre before the overlays and
        // RenderGuiOverlayEvent around each one. This stub posts only the final Post.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }

    @Override
    public void keyInput(Minecraft client, int key, int scancode, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scancode, action, modifiers));
    }

    /** Forge's stages of the world's drawing that the mods hear, the camera set on the player as the game sets it. */
    @Override
    public void drawLevel(Minecraft client, DeltaTracker frame) {
        float partialTick = frame.getGameTimeDeltaPartialTick(false);
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(client.level, client.getCameraEntity(), false, false, partialTick);
        // The stand-in projects nothing: the pose stack and projection stay identity.
        PoseStack pose = new PoseStack();
        Matrix4f projection = new Matrix4f();
        // Forge posts a stage for each part of the world, from AFTER_SKY through AFTER_WEATHER.
        // This stub posts only these two.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partialTick, camera));
        }
    }

    @Override
    public void screenDrawn(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean chat(ServerPlayer player, String text, Component message) {
        // In Forge, a listener's setMessage replaces the line that goes out. Here only
        // cancellation counts, and a replaced message is ignored.
        return !MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text, message));
    }
}

package dev.galvimex.slate.hud;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.galvimex.slate.hud.mixin.BossOverlayAccessor;
import dev.galvimex.slate.hud.mixin.GuiInvoker;
import dev.galvimex.slate.hud.neoforge.SlateHudNeoForge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

import org.joml.Matrix4f;

/**
 * The stand-in game as the launcher starts it, with the HUD's mixins applied by hand: the Gui and its boss overlay
 * implement the accessor and invoker the mixin config lists. Before the start: the hold-item-name dev flag is given,
 * a settings file from before {@code format} is in the config folder, and another HUD mod that draws the crosshair
 * is installed.
 */
final class Game {
    static Minecraft mc;
    static LocalPlayer player;
    private static Launcher game;

    private Game() {
    }

    /**
     * Synchronized with the null check, the start runs once per JVM; later calls return at once.
     */
    static synchronized void start() throws Exception {
        if (game != null) return;
        Path dir = Files.createTempDirectory("slate-hud");
        // The dev flag is set before the launch so the HUD sees it from its start.
        System.setProperty("slate.hud.holdItemName", "true");
        Files.createDirectories(dir.resolve("config/slate"));
        // The five bars are on and there is no format key. HudJobsTest's first test expects the
        // first load to switch them off and keep compassWidth 200.
        Files.writeString(dir.resolve("config/slate/hud.json"),
                "{\"health\": true, \"armor\": true, \"hunger\": true, \"air\": true, \"mountHealth\": true,"
                        + " \"compassWidth\": 200}");
        // The crosshair mod is registered before the launch so the HUD finds it installed.
        FabricLoader.getInstance().registerMod(JsonParser.parseString(
                "{\"id\": \"dynamiccrosshair\", \"version\": \"1\", \"name\": \"Crosshair Mod\"}").getAsJsonObject());
        game = Launcher.launch("--world", dir.resolve("world").toString());
        mc = Minecraft.getInstance();
        // The Gui is swapped after the launch, so the HUD reaches the invoker and accessor on
        // mc.gui.
        mc.gui = new MixedGui(mc);
        player = mc.player;
        // As the game's login does: the client's own player is one of its level's entities.
        mc.level.addFreshEntity(player);
    }

    private static boolean neoForge;

    /** Starts the NeoForge entry as NeoForge does, with the food-readout mod installed; it installs its platform. */
    static synchronized void neoForge() {
        if (neoForge) return;
        // The flag is set before the entry is built, so a throwing constructor is not run again.
        neoForge = true;
        // The food-readout mod is registered before the entry starts, so the entry sees it
        // installed.
        FabricLoader.getInstance().registerMod(JsonParser.parseString("{\"id\": \"appleskin\", \"version\": \"1\"}").getAsJsonObject());
        new SlateHudNeoForge(IEventBus.create(), new ModContainer(SlateHud.MOD_ID));
    }

    /** Runs a line of the launcher's input. */
    static List<String> in(String line) {
        return game.input(line);
    }

    /** A frame to draw into. */
    static GuiGraphics frame() {
        return new GuiGraphics(mc);
    }

    /** The colour drawn at a GUI pixel (its centre, at GUI scale 2). */
    static int at(GuiGraphics g, int x, int y) {
        // At scale 2, GUI pixel (x, y) covers image pixels 2x to 2x+1. For example, (10, 5)
        // samples (21, 11).
        return g.image().getRGB(x * 2 + 1, y * 2 + 1);
    }

    /** Whether anything was drawn in the GUI box [x0, x1) x [y0, y1). */
    static boolean inked(GuiGraphics g, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // The top byte is alpha: any non-zero alpha counts as ink.
                if (at(g, x, y) >>> 24 != 0) return true;
            }
        }
        return false;
    }

    /** Frames drawn 60 ms apart, as the game draws them, until what eases in has arrived; the last one. */
    static GuiGraphics settled(Consumer<GuiGraphics> draw) throws InterruptedException {
        GuiGraphics g = frame();
        // Eight frames 60 ms apart give about half a second for what eases in; only the last frame
        // is returned.
        for (int i = 0; i < 8; i++) {
            g = frame();
            draw.accept(g);
            Thread.sleep(60);
        }
        return g;
    }

    /** The world frame ends, as Fabric's renderer ends it: the camera at the player's eyes. */
    static void worldFrame() {
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera is set at the player's eyes with a partial tick of 0.
        camera.setup(mc.level, player, false, false, 0F);
        // Only the camera, identity matrices and DELTA are given to the END listeners.
        WorldRenderEvents.END.invoker().onEnd(new WorldRenderContext() {
            public PoseStack matrixStack() { return null; }
            public Matrix4f positionMatrix() { return new Matrix4f(); }
            public Matrix4f projectionMatrix() { return new Matrix4f(); }
            public Camera camera() { return camera; }
            public DeltaTracker tickCounter() { return DELTA; }
        });
    }

    /**
     * Every partial tick asked of it is 0, whatever runsNormally is.
     */
    static final DeltaTracker DELTA = runsNormally -> 0.0F;

    /** Gui with GuiInvoker applied. */
    static final class MixedGui extends Gui implements GuiInvoker {
        private final BossHealthOverlay bosses;

        MixedGui(Minecraft mc) {
            super(mc);
            // The one overlay getBossOverlay hands out, so events put in through the accessor are
            // the ones it holds.
            bosses = new MixedBosses(mc);
        }

        @Override
        public void slateHud$renderSlot(GuiGraphics graphics, int x, int y, DeltaTracker delta, Player player,
                                        ItemStack stack, int seed) {
            // Forwards to Gui's own renderSlot, as the invoker mixin does.
            renderSlot(graphics, x, y, delta, player, stack, seed);
        }

        @Override
        public BossHealthOverlay getBossOverlay() {
            return bosses;
        }
    }

    /** BossHealthOverlay with BossOverlayAccessor applied. */
    static final class MixedBosses extends BossHealthOverlay implements BossOverlayAccessor {
        MixedBosses(Minecraft mc) {
            super(mc);
        }

        @Override
        public Map<UUID, LerpingBossEvent> slateHud$events() {
            // The overlay's own map is returned, so a put here is seen by the boss bar part.
            return events;
        }
    }
}

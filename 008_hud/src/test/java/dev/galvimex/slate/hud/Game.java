package dev.galvimex.slate.hud;

import com.mojang.blaze3d.platform.Window;

import dev.galvimex.slate.hud.fabric.SlateHudFabric;
import dev.galvimex.slate.hud.mixin.BossOverlayAccessor;
import dev.galvimex.slate.hud.mixin.GuiInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;

/**
 * The stand-in client as the launcher makes it, with the HUD's mixins applied by hand: the Gui and its boss overlay
 * implement the accessor and invoker the mixin config lists. The HUD is started through its Fabric entrypoint.
 */
final class Game {
    static Minecraft mc;
    static LocalPlayer player;

    private Game() {
    }

    static synchronized void start() throws Exception {
        if (mc != null) return;
        Path dir = Files.createTempDirectory("slate-hud");
        FabricLoader.getInstance().setGameDir(dir);
        mc = new Minecraft(new Window(1L, 854, 480, 2), new User("Dev", UUID.randomUUID()));
        mc.gui = new MixedGui(mc);
        new SlateHudFabric().onInitializeClient();
        RegistryAccess.Frozen registries = (RegistryAccess.Frozen) VanillaRegistries.createLookup();
        ClientPacketListener connection = new ClientPacketListener(registries, command -> { });
        mc.level = new ClientLevel(connection, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                Level.OVERWORLD, registries.registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD), 12, 12, () -> InactiveProfiler.INSTANCE,
                mc.levelRenderer, false, 0L);
        mc.gameMode = new MultiPlayerGameMode();
        player = new LocalPlayer(mc, mc.level, connection);
        mc.player = player;
        mc.level.addFreshEntity(player);
        mc.setCameraEntity(player);
    }

    /** A frame to draw into. */
    static GuiGraphics frame() {
        return new GuiGraphics(mc);
    }

    /** The colour drawn at a GUI pixel (its centre, at GUI scale 2). */
    static int at(GuiGraphics g, int x, int y) {
        return g.image().getRGB(x * 2 + 1, y * 2 + 1);
    }

    static final DeltaTracker DELTA = runsNormally -> 0.0F;

    /** Gui with GuiInvoker applied. */
    static final class MixedGui extends Gui implements GuiInvoker {
        private final BossHealthOverlay bosses;

        MixedGui(Minecraft mc) {
            super(mc);
            bosses = new MixedBosses(mc);
        }

        @Override
        public void slateHud$renderSlot(GuiGraphics graphics, int x, int y, DeltaTracker delta, Player player,
                                        ItemStack stack, int seed) {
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
            return events;
        }
    }
}

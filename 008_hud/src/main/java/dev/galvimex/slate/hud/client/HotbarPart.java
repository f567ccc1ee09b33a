package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.hud.mixin.GuiInvoker;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The bar along the bottom of the screen: the nine quick slots, the off-hand
 * slot beside them, and the attack gauge.
 *
 * <p>The frame and the selection box are painted first, pushed back in depth;
 * the items are then rendered over them one slot at a time.
 */
public final class HotbarPart {

    private HotbarPart() {}

    /** Eases the selection box from one slot to the next. */
    private static final Glide SELECTED = new Glide();

    // Measured in frame() for paint() to draw.
    private static @Nullable Player seenPlayer;
    private static HudInks inks;
    private static int left;
    private static int top;
    private static int offhandX;
    private static int gaugeX;
    private static float selectedAt;
    private static float gauge;
    private static boolean offhand;

    /**
     * Returns true when the hotbar is taken over, even while hidden, so the vanilla hotbar is not
     * drawn. Returns false when the part is not drawn or painting threw, so the game draws its
     * own.
     */
    public static boolean draw(GuiGraphics g, DeltaTracker delta) {
        if (!HudClient.draws(Part.HOTBAR)) return false;
        if (HudClient.hidden(Part.HOTBAR)) return true;
        try { frame(g, delta); return true; }
        catch (RuntimeException e) { HudClient.fail("the hotbar", e); return false; }
    }

    private static void frame(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var player = HudClient.cameraPlayer();
        if (player == null) return;

        var theme = HudClient.theme();
        inks = HudInks.of(theme);
        int cx = g.guiWidth() / 2;
        int h = g.guiHeight();
        left = cx - 91;
        top = h - 22;

        int selected = player.getInventory().selected;
        // A new camera player snaps the box straight to its slot, rather than gliding over from
        // the slot the previous player had selected.
        if (player != seenPlayer) { seenPlayer = player; SELECTED.snap(selected); }
        SELECTED.to(selected);
        // The glide is driven by wall-clock nanoseconds, so its speed does not depend on the frame
        // rate.
        selectedAt = SELECTED.step(System.nanoTime(), 45f, theme.motion());

        // The off-hand slot sits on the off-hand side, the gauge on the other.
        ItemStack inOffhand = player.getOffhandItem();
        HumanoidArm side = player.getMainArm().getOpposite();
        offhand = !inOffhand.isEmpty();
        // The off-hand slot is 29 pixels left of the bar's left edge, or 189 pixels right of it,
        // which is 7 past the bar's 182-pixel width.
        offhandX = side == HumanoidArm.LEFT ? left - 29 : left + 189;
        gauge = -1f;
        // The gauge follows mc.player's attack strength even while the camera watches someone
        // else. It shows only while the option puts the indicator on the hotbar and strength is
        // below 1. Otherwise gauge stays -1 and paint() skips it.
        if (mc.player != null
                && mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) {
            float strength = mc.player.getAttackStrengthScale(0f);
            if (strength < 1f) {
                gauge = strength;
                gaugeX = side == HumanoidArm.RIGHT ? left - 22 : left + 188;
                // The gauge sits on the side opposite the off-hand slot, nudged 6 pixels inward.
                gaugeX += 6;
            }
        }

        // The frame, pushed back in depth so the items draw over it.
        g.pose().pushPose();
        g.pose().translate(0, 0, -90);
        // paint() runs later through drawManaged and draws on the shared canvas, so the canvas
        // must point at this frame's graphics before batch().
        GuiCanvas.INSTANCE.g = g;
        batch(g);
        g.pose().popPose();

        // The items, one slot at a time over the frame.
        var slots = (GuiInvoker) mc.gui;
        // Items are 16 pixels tall and sit 3 pixels above the bottom edge. Each of the nine slots
        // is 20 pixels wide, and each item is inset 2 pixels from its slot.
        int y = h - 16 - 3;
        // Each slot gets its own seed, 1 to 9, and the off-hand takes 10.
        int seed = 1;
        for (int i = 0; i < 9; i++) {
            slots.slateHud$renderSlot(g, cx - 90 + i * 20 + 2, y, delta, player,
                    player.getInventory().items.get(i), seed++);
        }
        if (offhand) {
            slots.slateHud$renderSlot(g,
                    side == HumanoidArm.LEFT ? left - 26 : left + 192, y,
                    delta, player, inOffhand, seed);
        }
    }

    /** Hand this frame's painting to the graphics as managed drawing. */
    private static void batch(GuiGraphics g) {
        g.drawManaged(PAINT);
    }

    /**
     * Paint the frame that {@link #frame(GuiGraphics, DeltaTracker)} measured: the
     * bar with its selection, the off-hand slot, and the gauge.
     */
    private static final Runnable PAINT = HotbarPart::paint;
    /**
     * paint() reads the static fields frame() wrote, so it is only valid after frame() has run in
     * the same frame.
     */
    private static void paint() {
        try {
            var c = GuiCanvas.INSTANCE;
            HudLook.hotbar(c, inks, left, top, selectedAt);
            if (offhand) HudLook.sideSlot(c, inks, offhandX, top);
            if (gauge >= 0f) HudLook.gauge(c, inks, gaugeX, top + 2, gauge);
        } catch (RuntimeException e) {
            HudClient.fail("the hotbar", e);
        }
    }
}

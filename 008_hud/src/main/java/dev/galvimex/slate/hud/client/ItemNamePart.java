package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The held item's name over the hotbar, drawn on a plate that fades out with vanilla's timer.
 */
public final class ItemNamePart {

    /**
     * The last stack seen in hand; EMPTY while nothing is shown or the part is off.
     */
    private static ItemStack shown = ItemStack.EMPTY;
    /**
     * Ticks the name has left on screen; at 0 nothing is drawn.
     */
    private static int ticksLeft;
    /** Whether the shown item has changed since its name was last measured. */
    private static boolean stale = true;
    /** The name measured for {@link #shown}. */
    private static Component words = Component.empty();
    private static int width;
    /** The font the platform asks the name to draw with, or null for the game's own font. */
    private static @Nullable Font ownFont;
    /** Eases the plate up into place as it appears. */
    private static final Glide RISE = new Glide();
    /**
     * Frame state set by frame() and read by paint(), which runs later with no arguments of its
     * own.
     */
    private static HudInks inks;
    private static Font font;
    private static int x;
    private static int y;
    private static int w;
    private static int textColor;
    private static float alpha;

    /**
     * Kept as one instance so every frame hands the canvas the same Runnable.
     */
    private static final Runnable PAINT = ItemNamePart::paint;

    private ItemNamePart() {
    }

    /** Tracks what is in the hand: a change restarts the name's timer, holding the same item lets it run down. */
    static void tick(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        // With the part off the state is cleared, so turning it back on shows the current item
        // afresh.
        if (!HudClient.draws(Part.ITEM_NAME)) {
            ticksLeft = 0;
            shown = ItemStack.EMPTY;
            return;
        }
        ItemStack held = mc.player.getInventory().getSelected();
        if (held.isEmpty()) {
            ticksLeft = 0;
        } else if (shown.isEmpty() || !held.is(shown.getItem()) || !held.getHoverName().equals(shown.getHoverName())) {
            // A different item, or the same item under a different name, counts as a change.
            ticksLeft = (int) (40.0 * mc.options.notificationDisplayTime().get());
            stale = true;
        } else if (ticksLeft > 0) {
            ticksLeft--;
        }
        if (HudClient.HOLD_ITEM_NAME && !held.isEmpty()) {
            // Keeps at least 40 ticks while holding is asked for, so the name never fades under a
            // held item.
            ticksLeft = Math.max(ticksLeft, 40);
        }
        // Compared by identity: a new stack instance of an identical item re-measures the name
        // without restarting the timer.
        if (held != shown) {
            // A new stack instance gets its name measured again.
            stale = true;
        }
        shown = held;
    }

    /** Draws the name plate above {@code raised}; returns whether vanilla's own item name should be left out. */
    public static boolean draw(GuiGraphics g, int raised) {
        if (!HudClient.draws(Part.ITEM_NAME)) {
            return false;
        }
        if (HudClient.hidden(Part.ITEM_NAME)) {
            // A hidden part still suppresses vanilla's name while drawing nothing itself.
            return true;
        }
        try {
            frame(g, raised);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the held item's name", e);
            return false;
        }
    }

    /** Measures the name when it changed, works out the fade and the plate's place, and queues the paint. */
    private static void frame(GuiGraphics g, int raised) {
        Minecraft mc = Minecraft.getInstance();
        // With nothing to show the rise resets to 0, so the next appearance eases in from below
        // again.
        if (ticksLeft <= 0 || shown.isEmpty() || mc.gameMode == null) {
            RISE.snap(0.0f);
            return;
        }
        Theme theme = HudClient.theme();
        inks = HudInks.of(theme);
        if (stale) {
            stale = false;
            HudPlatform platform = HudPlatform.get();
            words = platform.itemName(shown);
            ownFont = platform.itemNameFont(shown);
            width = (ownFont != null ? ownFont : mc.font).width(words);
        }
        font = ownFont != null ? ownFont : mc.font;
        // Fades out over the last ten ticks, interpolated within the tick.
        float a = Mth.clamp((ticksLeft - mc.getTimer().getGameTimeDeltaPartialTick(false)) / 10f, 0f, 1f);
        RISE.to(1.0f);
        float in = RISE.step(System.nanoTime(), 50f, theme.motion());
        a *= in;
        // Nearly invisible plates are skipped rather than drawn.
        if (a <= 0.03f) {
            return;
        }

        // Sits lower when the player cannot be hurt, as there are no hearts or hunger under it.
        int line = g.guiHeight() - Math.max(raised, 59);
        if (!mc.gameMode.canHurtPlayer()) {
            line += 14;
        }
        alpha = a;
        // The plate is 9 wider than the text, and starts 5 left of the centred text.
        w = width + 9;
        x = (g.guiWidth() - width) / 2 - 5;
        // Starts 3 pixels low and rises to place as the ease reaches 1.
        y = line - 3 + Math.round((1f - in) * 3f);
        textColor = Colors.scaleAlpha(inks.text, a);
        batch(g);
    }

    /** Hands the plate and its name to the canvas as one managed draw. */
    private static void batch(GuiGraphics g) {
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(PAINT);
    }

    private static void paint() {
        try {
            HudLook.plate(GuiCanvas.INSTANCE, inks, x, y, w, 13, inks.smallRadius, alpha);
            // Text with an alpha below 8 is left out, leaving only the fading plate.
            if (Colors.alpha(textColor) >= 8) {
                GuiCanvas.INSTANCE.g.drawString(font, words, x + 5, y + 3,
                        textColor, false);
            }
        } catch (RuntimeException e) {
            HudClient.fail("the held item's name", e);
        }
    }
}

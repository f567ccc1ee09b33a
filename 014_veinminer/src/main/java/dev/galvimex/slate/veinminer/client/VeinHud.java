/*
 * Draws the vein miner's HUD plate each frame, showing a shape glyph, the shape's name and a
 * detail such as the vein count or why nothing would be mined. For a short time after the shape
 * changes, it also shows a row of the shapes the server allows. render decides visibility from
 * VeinClient's wanted state and the time of the last shape change, and drives two eased fades. It
 * then calls words to refresh the cached text before measuring and placing the plate. words reads
 * VeinPreview and ClientRules and rebuilds the name and detail only when a key of those inputs
 * differs from the last build.
 */
package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD readout: the current shape and its state, and a row of the
 * available shapes shortly after the shape changes.
 */
final class VeinHud {

    private static final int PAD = 4;
    private static final int ICON = 12;
    private static final int ROW_ICON = 12;
    private static final int ROW_GAP = 5;

    /**
     * How long, in milliseconds after VeinClient.shapeChangedMs(), the readout stays shown and the
     * row of shapes is drawn.
     */
    private static final long ROW_MS = 1600L;

    /** Eased, so the readout fades rather than snapping on and off. */
    private static final Anim FADE = new Anim(0f, 140, Ease.OUT_CUBIC);
    /**
     * A separate fade for the row, so the row can fade out while the main readout stays up because
     * the key is still held.
     */
    private static final Anim ROW = new Anim(0f, 160, Ease.OUT_CUBIC);

    // ---- text, rebuilt only when an input moves ----
    private static boolean built;
    /**
     * The inputs words() last built text from; the text is rebuilt only when one of these differs.
     * keyFlags packs eight booleans into one int.
     */
    private static int keyFlags;
    private static @Nullable VeinShape keyShape;
    private static int keyCount;
    private static @Nullable VeinFinder.Reason keyReason;

    private static Component name = Component.empty();
    private static @Nullable Component detail;
    private static boolean detailWarn;

    static void render(GuiGraphics g, float partial) {
        Minecraft mc = Minecraft.getInstance();
        VeinClientConfig cfg = VeinClientConfig.get();

        // Hidden with F1 and when turned off in the config.
        if (mc.player == null || mc.options.hideGui || !cfg.hud) {
            // Snapped rather than eased, so when the HUD comes back it fades in from zero instead
            // of resuming an earlier fade.
            FADE.snap(0f);
            return;
        }

        // Shown while the player wants the vein miner, and briefly after the
        // shape changes even if the key itself has been let go.
        boolean recent = Clock.nowMs() - VeinClient.shapeChangedMs() < ROW_MS
                && VeinClient.shapeChangedMs() > 0;
        FADE.set(VeinClient.wanted() || recent ? 1f : 0f);
        ROW.set(recent ? 1f : 0f);

        float a = FADE.get();
        // Nothing is drawn once the readout is nearly invisible, and words() is not run either, so
        // the text is rebuilt only while it can be seen.
        if (a <= 0.01f) return;

        words();

        Theme t = Theme.current();
        Palette p = t.palette();
        boolean vanilla = t.isVanilla();

        VeinShape shape = VeinClient.shape();
        // Wanted but not active: the plate then shows only the reason text from words(), with no
        // glyph and no row.
        boolean offline = !VeinClient.active() && VeinClient.wanted();

        int nameW = SlateDraw.width(name);
        int detailW = detail == null ? 0 : SlateDraw.width(detail);
        int dotW = detail == null ? 0 : 9;

        // Padding on each side, the glyph and its 4px gap unless offline, the name, the 9px dot
        // gap and the detail when present, plus one pixel. For example, a 40px name with no detail
        // gives 4 + 16 + 40 + 4 + 1 = 65.
        int w = PAD + (offline ? 0 : ICON + 4) + nameW + dotW + detailW + PAD + 1;
        int h = ICON + PAD;

        int sw = g.guiWidth();
        int sh = g.guiHeight();
        int x;
        int y;
        switch (cfg.hudPosition()) {
            case BELOW_CROSSHAIR -> {
                x = sw / 2 - w / 2;
                y = sh / 2 + 12;
            }
            case ABOVE_HOTBAR -> {
                x = sw / 2 - w / 2;
                y = sh - 82;
            }
            case TOP_LEFT -> {
                x = 6;
                y = 6;
            }
            // The default placement sits just right of and below the crosshair.
            default -> {
                x = sw / 2 + 10;
                y = sh / 2 + 6;
            }
        }

        // Slides up a little as it fades in.
        int slide = Math.round((1f - a) * 4f);
        // At a = 0.5 the slide is round(0.5 × 4) = 2, so the plate sits two pixels low and settles
        // at y as a reaches 1.
        int py = y + slide;

        pill(g, x, py, w, h, a, vanilla, p);

        int cx = x + PAD;
        if (!offline) {
            // The glyph is centred vertically: h - ICON equals PAD, so it sits 2 pixels below the
            // plate's top.
            ShapeGlyphs.draw(g, shape, cx, py + (h - ICON) / 2, Colors.scaleAlpha(vanilla ? 0xFFFFFFFF : p.accentInk(), a));
            cx += ICON + 4;
        }

        int ty = py + 4;
        SlateDraw.text(g, name, cx, ty,
                Colors.scaleAlpha(offline ? p.textMuted() : p.text(), a), vanilla);
        cx += nameW;

        if (detail != null) {
            // A separating dot between the name and the detail.
            SlateDraw.rect(g, cx + 3, ty + 3, 2, 2, Colors.scaleAlpha(vanilla ? 0xFF808080 : p.textDim(), a));
            cx += dotW;
            SlateDraw.text(g, detail, cx, ty,
                    Colors.scaleAlpha(detailWarn ? p.warning() : p.textMuted(), a), vanilla);
        }

        // ---- the row ----
        float r = ROW.get() * a;
        // The row's alpha is the product of both fades, so it is never brighter than the main
        // readout; it is drawn 3 pixels under the plate.
        if (r > 0.01f && !offline) shapeRow(g, x, py + h + 3, shape, r, vanilla, p);
    }

    private static void shapeRow(GuiGraphics g, int x, int y, VeinShape current, float a, boolean vanilla, Palette p) {
        // Only the shapes the server allows.
        @Nullable VeinRules rules = ClientRules.get();
        int n = 0;
        for (VeinShape s : VeinShape.all()) {
            if (rules == null || rules.shapeEnabled(s)) n++;
        }
        // A row with one shape or none offers no choice, so it is not drawn.
        if (n <= 1) return;

        // With 3 shapes enabled, for example, the width is 8 + 36 + 10 = 54 pixels.
        int w = PAD * 2 + n * ROW_ICON + (n - 1) * ROW_GAP;
        int h = ROW_ICON + 2 * PAD;

        pill(g, x, y, w, h, a, vanilla, p);

        int cx = x + PAD;
        for (VeinShape s : VeinShape.all()) {
            // Same filter as the count above, so the icons fill exactly the width computed there.
            if (rules != null && !rules.shapeEnabled(s)) continue;

            boolean on = s == current;
            ShapeGlyphs.draw(g, s, cx, y + PAD - 1,
                    Colors.scaleAlpha(on ? (vanilla ? 0xFFFFFFFF : p.accentInk()) : (vanilla ? 0xFF8A8A8A : p.textDim()), a));

            if (on) {
                // The current shape gets a one-pixel underline, two pixels above the row's bottom
                // edge.
                SlateDraw.rect(g, cx, y + h - 2, ROW_ICON, 1,
                        Colors.scaleAlpha(vanilla ? 0xFFFFFFFF : p.accent(), a));
            }
            cx += ROW_ICON + ROW_GAP;
        }
    }

    /** The popup plate of the theme, or a tooltip-like plate in vanilla style. */
    private static void pill(GuiGraphics g, int x, int y, int w, int h, float a, boolean vanilla, Palette p) {
        if (vanilla) {
            // Two overlapping rects, one a pixel narrower on each side and one a pixel shorter at
            // top and bottom, leave the four corner pixels empty.
            SlateDraw.rect(g, x + 1, y, w - 2, h, Colors.scaleAlpha(0xE0100010, a));
            SlateDraw.rect(g, x, y + 1, w, h - 2, Colors.scaleAlpha(0xE0100010, a));
            SlateDraw.outline(g, x + 1, y + 1, w - 2, h - 2, Colors.scaleAlpha(0x60FFFFFF, a), 0);
        } else {
            SlateDraw.popupPlate(g, x, y, w, h, p.surface(), p.border(), 0.45f, a);
        }
    }

    // ---------------------------------------------------------------------

    private static void words() {
        boolean active = VeinClient.active();
        boolean serverHas = ClientRules.serverHasMod();
        VeinShape shape = VeinClient.shape();
        boolean target = VeinPreview.hasTarget();
        int count = VeinPreview.count();
        boolean cut = VeinPreview.truncated();
        VeinFinder.Reason reason = VeinPreview.reason();
        boolean tool = VeinPreview.toolLimited();
        boolean hungry = VeinPreview.hungry();

        // Each boolean takes its own bit, so flags changes whenever any one of them changes.
        int flags = (active ? 1 : 0) | (serverHas ? 2 : 0) | (ClientRules.heard() ? 4 : 0)
                | (target ? 8 : 0) | (cut ? 16 : 0) | (tool ? 32 : 0) | (hungry ? 64 : 0)
                | (VeinClient.wanted() ? 128 : 0);
        // count and reason are compared separately because they are not in flags; shape is
        // compared by identity.
        if (built && flags == keyFlags && shape == keyShape && count == keyCount && reason == keyReason) return;
        built = true;
        keyFlags = flags; keyShape = shape; keyCount = count; keyReason = reason;

        detail = null;
        detailWarn = false;

        // Wanted but not active: say why instead of naming the shape.
        if (!active && VeinClient.wanted()) {
            // The reasons are checked in order: no mod on the server, then rules not yet received,
            // then not allowed.
            name = Component.translatable(
                    !serverHas ? "slate_veinminer.hud.no_server"
                            : !ClientRules.heard() ? "slate_veinminer.hud.waiting"
                            : "slate_veinminer.hud.not_allowed");
            return;
        }

        name = shape.label();
        // Without an active preview target only the shape name is shown.
        if (!active || !target) return;

        if (count > 0) {
            // Hunger takes precedence over a truncated count. A cut caused by tool wear is marked
            // as a warning, while a cut caused by the maximum limit is not.
            if (hungry) {
                detail = Component.translatable("slate_veinminer.hud.hungry");
                detailWarn = true;
            } else if (cut) {
                detail = Component.translatable(
                        tool ? "slate_veinminer.hud.count_tool" : "slate_veinminer.hud.count_max", count);
                detailWarn = tool;
            } else detail = Component.literal(Integer.toString(count));
            return;
        }

        // Why nothing would be mined, where there is something worth saying.
        String why = switch (reason) {
            case NEEDS_TOOL -> "needs_tool";
            case SHAPE_OFF -> "shape_off";
            case DENIED, BLOCK_ENTITY -> "denied";
            case UNBREAKABLE -> "unbreakable";
            // Any other reason leaves detail null, so only the name shows.
            default -> null;
        };
        if (why != null) detail = Component.translatable("slate_veinminer.hud." + why);
    }

    private VeinHud() {}
}

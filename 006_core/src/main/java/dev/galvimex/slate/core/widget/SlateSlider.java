package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A labeled value slider — label + readout above a draggable, keyboard-steppable track. Dragging fires
 * {@code onChange} live; {@code onCommit} fires once on mouse release and after keyboard edits. Arrow
 * keys step, Home/End jump to min/max.
 */
public class SlateSlider extends SlateWidget {

    private static final int KNOB = 8;
    private static final int TRACK_H = 4;
    /** Breathing room between an inline slider's track and its readout. */
    private static final int VALUE_GAP = 6;

    private final double min;
    private final double max;
    private final double step;
    private double value;
    private final DoubleFunction<String> format;
    private final DoubleConsumer onChange;
    private DoubleConsumer onCommit;
    private boolean dragging;
    private boolean compact;
    private boolean dirty;

    /** Lower bound for the readout column's width, set by the container. */
    private int valueColumnMin;

    public SlateSlider(int x, int y, int width, class_2561 label, double min, double max, double step, double value,
                       DoubleFunction<String> format, DoubleConsumer onChange) {
        super(x, y, width, 30, label);
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = clamp(value);
        // Whole-number steps read as integers, finer steps as two decimals; a step of 0 or less
        // therefore always shows two decimals.
        this.format = format != null ? format : v -> step >= 1 ? Integer.toString((int) Math.round(v)) : "%.2f".formatted(v);
        this.onChange = onChange;
    }

    /** Compact: label + value folded onto the track row. */
    public SlateSlider compact(boolean compact) {
        this.compact = compact;
        this.method_53533(compact ? 20 : 30);
        return this;
    }

    /** Fired once when the mouse is released after a drag (and on keyboard edits). */
    public SlateSlider onCommit(DoubleConsumer c) {
        this.onCommit = c;
        return this;
    }

    public double value() {
        return value;
    }

    public SlateSlider setValue(double v) {
        this.value = clamp(v);
        return this;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    private double clamp(double v) {
        if (step > 0) {
            // Snaps to the step grid counted from min, not from zero: min 1, step 2, v 4.2 gives
            // round(1.6)*2+1 = 5. The range clamp follows, so a snap past max is pulled back to
            // max.
            v = Math.round((v - min) / step) * step + min;
        }
        return class_3532.method_15350(v, min, max);
    }

    private float fraction() {
        // An empty or inverted range reports 0 rather than dividing by zero or going negative.
        return max <= min ? 0 : (float) ((value - min) / (max - min));
    }

    private void change(double nv) {
        // Exact equality keeps repeated drag events on the same snapped value from firing onChange
        // or marking dirty.
        if (nv == value) {
            return;
        }
        this.value = nv;
        this.dirty = true;
        if (onChange != null) {
            onChange.accept(value);
        }
    }

    private void commit() {
        // A release with no value change, such as a click on the knob's current spot, fires no
        // commit.
        if (!dirty) {
            return;
        }
        this.dirty = false;
        if (onCommit != null) {
            onCommit.accept(value);
        }
    }

    /** Compact with an empty label: the track takes the row without a label line. */
    private boolean inline() {
        return compact && method_25369().getString().isEmpty();
    }

    /**
     * The readout column's width: the container's minimum or this slider's natural width, whichever
     * is larger.
     */
    private int valueColumn() {
        return Math.max(valueColumnMin, naturalValueColumn());
    }

    /** This slider's own minimum readout width — <em>this</em> value's readout, <em>these</em> bounds. */
    public int naturalValueColumn() {
        // Never narrower than "000%".
        int widest = Math.max(SlateDraw.width(format.apply(value)),
                Math.max(SlateDraw.width(format.apply(min)), SlateDraw.width(format.apply(max))));
        // Measuring value, min and max keeps the column from jumping as the value's digit count
        // changes while dragging.
        return Math.max(SlateDraw.width("000%"), widest);
    }

    /** Whether the readout sits beside the track: inline sliders outside the vanilla theme. */
    public boolean valueBeside() {
        return inline() && !Theme.current().isVanilla();
    }

    /** Sets the minimum readout column width (negative values count as 0). */
    public SlateSlider valueColumnAtLeast(int width) {
        this.valueColumnMin = Math.max(0, width);
        return this;
    }

    /** The pixel span the track runs over; beside-readout sliders leave room for the value column. */
    private int trackWidth() {
        if (inline() && !Theme.current().isVanilla()) {
            // The track never drops below 24 pixels, even when the readout column eats the whole
            // width.
            return Math.max(24, method_25368() - valueColumn() - VALUE_GAP);
        }
        return method_25368();
    }

    private void setFromMouse(double mouseX) {
        int tx = method_46426();
        int tw = trackWidth();
        // The knob's centre follows the mouse, so travel is the track minus one knob width; max(1,
        // ...) guards a track no wider than the knob. Track 108: mouse at x+58 gives (58-4)/100 =
        // 0.54.
        double f = class_3532.method_15350((mouseX - tx - KNOB / 2.0) / Math.max(1, tw - KNOB), 0, 1);
        // The fraction goes through clamp again so dragging lands on step values.
        change(clamp(min + f * (max - min)));
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        // Dragging is set before the first update so the following drag events keep tracking.
        this.dragging = true;
        setFromMouse(mouseX);
    }

    protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        if (dragging) {
            setFromMouse(mouseX);
        }
    }

    @Override
    public void method_25357(double mouseX, double mouseY) {
        super.method_25357(mouseX, mouseY);
        this.dragging = false;
        // Release ends the drag and commits once for the whole gesture.
        commit();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Inactive or hidden sliders ignore keys so they fall through to other handlers.
        if (!field_22763 || !field_22764) {
            return false;
        }
        // With no step, keys move one hundredth of the range.
        double s = step > 0 ? step : (max - min) / 100;
        // GLFW key codes: right, left, home, end.
        switch (keyCode) {
            case 262 -> change(clamp(value + s));
            case 263 -> change(clamp(value - s));
            case 268 -> change(min);
            case 269 -> change(max);
            default -> {
                return false;
            }
        }
        // Every handled key is its own gesture, so it commits at once; commit still skips when the
        // value did not move, such as at a bound.
        commit();
        return true;
    }

    @Override
    public void method_25354(class_1144 handler) {
        // No click sound.
    }

    @Override
    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        float a = effectiveAlpha();
        if (a <= 0.004f) {
            return;
        }

        int x = method_46426();
        int y = method_46427() + enterOffset();
        int w = method_25368();
        int h = method_25364();
        int fg = Colors.scaleAlpha(field_22763 ? p.text() : p.textDim(), a);
        String val = format.apply(value);
        int valW = SlateDraw.width(val);
        boolean inline = inline();
        int tw = trackWidth();

        // Inline centres the track in the row; compact puts it 3 pixels above the bottom; the full
        // layout centres it in the space below a 10-pixel label line.
        int trackY = inline ? y + (h - TRACK_H) / 2 : (compact ? y + h - TRACK_H - 3 : y + 10 + (h - 10 - TRACK_H) / 2);
        int textY = inline ? SlateDraw.textY(y, h) : (compact ? y : y + 1);

        if (!inline) {
            // Label on the left, truncated to leave room for the readout.
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(method_25369(), w - valW - 8), x, textY, fg, false);
        }
        // Readout, right-aligned to the widget's edge.
        g.method_51433(SlateDraw.font(), val, x + w - valW,
                textY, Colors.scaleAlpha(field_22763 ? p.textMuted() : p.textDim(), a), false);

        // Track (dim base) + accent fill + knob.
        int fillW = KNOB / 2 + Math.round((tw - KNOB) * fraction());
        // Fill and knob use the same fraction times (tw - KNOB), so the knob centre sits at the
        // fill's end.
        SlateDraw.pixelRound(g, x, trackY, tw, TRACK_H,
                Colors.scaleAlpha(field_22763 ? p.surfaceActive() : Colors.withAlpha(p.surfaceActive(), 128), a), 1);
        int fillColor = field_22763 ? Colors.lerp(p.accent(), p.accentHover(), hover()) : p.textDim();
        SlateDraw.pixelRound(g, x, trackY, Math.max(KNOB / 2, fillW), TRACK_H, Colors.scaleAlpha(fillColor, a), 1);
        // Active knobs grow by up to 2 pixels on hover or press.
        int ks = KNOB + (field_22763 ? Math.round(2 * Math.max(hover(), press())) : 0);
        int kcx = x + fillW;
        SlateDraw.pixelRound(g, kcx - ks / 2, trackY + TRACK_H / 2 - ks / 2, ks, ks,
                Colors.scaleAlpha(field_22763 ? p.text() : p.textMuted(), a), 2);
        if (dragging || press() > 0.01f) {
            SlateDraw.outline(g, kcx - ks / 2, trackY + TRACK_H / 2 - ks / 2, ks, ks,
                    Colors.scaleAlpha(p.accent(), a), 2);
        }

        SlateDraw.focusRing(g, x, trackY - 2, tw, KNOB, focus() * a);
    }

    @Override
    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        float a = effectiveAlpha();
        if (a <= 0.004f) {
            return;
        }
        int x = method_46426();
        int y = method_46427() + enterOffset();
        int w = method_25368();
        int sh = 20;
        int sy = compact ? y : y + (method_25364() - sh) / 2;
        float lift = field_22763 ? Math.max(hover(), focus()) : 0;
        // The vanilla knob is 8 wide, so it travels w - 8 and uses the full widget width, not the
        // track width.
        int kx = x + Math.round((w - 8) * fraction());

        SlateDraw.vanillaSlider(g, x, sy, w, sh, kx, lift, field_22763, a);

        String val = format.apply(value);
        int fg = Colors.scaleAlpha(field_22763 ? -1 : 0xFFA0A0A0, a);
        class_2561 text = class_2561.method_43473().method_10852(method_25369()).method_27693(": " + val);
        SlateDraw.drawScrollingTextCentered(g, text, x + 2, SlateDraw.textY(sy, sh), w - 4, fg, true);
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788,
                class_2561.method_43469("gui.narrate.slider", class_2561.method_43473().method_10852(method_25369()).method_27693(": " + format.apply(value))));
        if (field_22763) {
            out.method_37034(class_6381.field_33791, class_2561.method_43471(method_25370() ? "narration.slider.usage.focused" : "narration.slider.usage.hovered"));
        }
    }
}

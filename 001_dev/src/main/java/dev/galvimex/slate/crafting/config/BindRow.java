package dev.galvimex.slate.crafting.config;

import dev.emi.emi.input.EmiBind;
import dev.emi.emi.input.EmiInput;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * One EMI hotkey: one cell per bound key, each pressable to detect a new key.
 *
 * Detection tracks held modifiers with EMI's masks (EmiInput.maskFromCode), binds a
 * lone modifier on its release so chords like Shift+H work, and turns Escape into an
 * unbound key. Bindings are recorded via EmiBind.setBind.
 */
final class BindRow extends SettingLine {
    /**
     * Key cells stop growing at this width unless the row has spare room beyond it.
     */
    private static final int KEY_MAX_W = 96;
    /**
     * Width of the icon-only cell shown for an unbound slot after the first one.
     */
    private static final int PLUS_W = 16;

    private final EmiBind bind;
    private final Runnable changed;
    /** Key index being detected, or -1. */
    private int waiting = -1;
    /**
     * EMI modifier masks already confirmed as held; the most recent modifier is kept apart in
     * lastModifier.
     */
    private int modifiers;
    /**
     * Key code of the last modifier pressed, or 0 when none has been pressed since detection
     * began.
     */
    private int lastModifier;

    BindRow(int width, EmiBind bind, @Nullable class_2561 tooltip, Runnable changed) {
        super(width, class_2561.method_43471(bind.translationKey), tooltip);
        this.bind = bind;
        this.changed = changed;
    }

    private boolean isPlus(int index) {
        // Only slots past the first that are unbound count as a "+" cell; slot 0 always shows its
        // text or "none".
        return index > 0 && index < bind.boundKeys.size() && bind.boundKeys.get(index).isUnbound();
    }

    private class_2561 text(int index) {
        if (index == waiting) {
            // While detecting, the cell previews the chord so far, or "..." before any modifier is
            // pressed.
            return lastModifier == 0 ? class_2561.method_43470("...")
                    : new EmiBind.ModifiedKey(class_3675.class_307.field_1668.method_1447(lastModifier), modifiers)
                            .getKeyText(class_124.field_1070);
        }
        EmiBind.ModifiedKey key = bind.boundKeys.get(index);
        return key.isUnbound() ? class_2561.method_43471("slate_crafting.settings.bind.none")
                : key.getKeyText(class_124.field_1070);
    }

    @Override
    protected int cellCount() {
        return bind.boundKeys.size();
    }

    @Override
    protected int cellWidth(int index) {
        // A "+" cell being detected widens to show the preview text instead of the icon.
        if (isPlus(index) && index != waiting) return PLUS_W;
        int want = Math.max(28, SlateDraw.width(text(index)) + 12);
        // The cell never shrinks below KEY_MAX_W when clamped, even if spare is smaller, so a
        // crowded row can overflow.
        return Math.min(want, Math.max(KEY_MAX_W, spare(index)));
    }

    /** Room left for one cell after the label, the fixed parts of the row and every other cell. */
    private int spare(int index) {
        int others = 0;
        // Each other cell costs its width plus a 3 px gap, measured the same way cellWidth
        // measures it.
        for (int i = 0; i < cellCount(); i++) if (i != index)
            others += 3 + (isPlus(i) && i != waiting ? PLUS_W
                    : Math.max(28, Math.min(KEY_MAX_W, SlateDraw.width(text(i)) + 12)));
        // The constants are the fixed margins and parts of the row around the label and cells.
        return this.method_25368() - 22 - SlateDraw.width(this.method_25369()) - 6 - 20 - 2 - others;
    }

    @Override
    protected void drawCell(class_332 g, SettingLine.Cell cell, int y, boolean hovered,
                            int mouseX, int mouseY) {
        int i = cell.index();
        boolean plus = isPlus(i) && i != waiting;
        // A slot that is unbound and not a "+" cell is slot 0, shown as "none" and drawn dimmed.
        boolean none = !plus && i != waiting && bind.boundKeys.get(i).isUnbound();
        int fg = face(g, cell.x(), y, cell.width(), hovered, i == waiting, plus || none);
        if (plus) {
            Icons.draw(g, Icon.PLUS, cell.x() + (cell.width() - 8) / 2, y + 4, 8, fg);
            return;
        }
        class_5481 line = SlateDraw.truncate(text(i), cell.width() - 8);
        g.method_51430(SlateDraw.font(), line,
                cell.x() + (cell.width() - SlateDraw.width(line)) / 2, SlateDraw.textY(y, 16),
                fg, Theme.current().isVanilla());
    }

    @Override
    protected void pressCell(int index, int button) {
        // Only the left button starts detection; other buttons leave the row alone.
        if (button != 0) return;
        waiting = index;
        // Each detection starts with no held modifiers.
        modifiers = 0;
        lastModifier = 0;
        // Focus is needed so key events reach this row; losing focus cancels detection.
        method_25365(true);
    }

    /** Moves the previous modifier into the held set and remembers the new one. */
    private void pushModifier(int modifier) {
        // Masks 0 for code 0, so the first push only records the new modifier.
        modifiers |= EmiInput.maskFromCode(lastModifier);
        lastModifier = modifier;
        // Clears the new modifier's own mask so a modifier is never both the key and its own
        // modifier.
        modifiers &= ~EmiInput.maskFromCode(modifier);
    }

    /** Stores the detected key and ends detection. */
    private void take(EmiBind.ModifiedKey key) {
        // Must run before waiting is reset, since waiting names the slot to overwrite.
        bind.setBind(waiting, key);
        waiting = -1;
        changed.run();
    }

    /** Mouse buttons bind too while detecting. */
    @Override
    protected boolean capturePress(int button) {
        if (waiting < 0) return false;
        // Folds the pending modifier into the held set before binding the button.
        pushModifier(0);
        take(new EmiBind.ModifiedKey(class_3675.class_307.field_1672.method_1447(button), modifiers));
        return true;
    }

    public boolean method_25404(int keyCode, int scanCode, int mods) {
        if (waiting < 0) return false;
        // A nonzero mask means the key is a modifier; it is held, not bound, until released.
        if (EmiInput.maskFromCode(keyCode) != 0) {
            pushModifier(keyCode);
        } else {
            // A non-modifier binds with every held modifier (Shift+H, ...).
            pushModifier(0);
            if (keyCode == 256) {
                // Escape unbinds.
                take(new EmiBind.ModifiedKey(class_3675.field_16237, 0));
            } else {
                take(new EmiBind.ModifiedKey(class_3675.class_307.field_1668.method_1447(keyCode), modifiers));
            }
        }
        return true; // Swallow every key while detecting.
    }

    public boolean method_16803(int keyCode, int scanCode, int mods) {
        if (waiting < 0) return false;
        // A released modifier no longer counts as held for the chord.
        modifiers &= ~EmiInput.maskFromCode(keyCode);
        // Releasing the last pressed modifier binds it as the key.
        if (keyCode == lastModifier)
            take(new EmiBind.ModifiedKey(class_3675.class_307.field_1668.method_1447(keyCode), modifiers));
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        // Cancelling detection keeps a half-entered chord from being bound later.
        if (!focused) waiting = -1;
    }

    /** Bound keys only, so unbound slots don't count against the default. */
    private static List<EmiBind.ModifiedKey> bound(List<EmiBind.ModifiedKey> keys) {
        List<EmiBind.ModifiedKey> out = new ArrayList<>();
        for (EmiBind.ModifiedKey k : keys) if (!k.isUnbound()) out.add(k);
        return out;
    }

    @Override
    protected boolean isDefault() {
        // Comparison is order-sensitive over the bound keys.
        return bound(bind.boundKeys).equals(bound(bind.defaultKeys));
    }

    @Override
    protected void reset() {
        // Cancels any running detection so it can't overwrite the freshly reset keys.
        waiting = -1;
        bind.setToDefault();
        changed.run();
    }
}

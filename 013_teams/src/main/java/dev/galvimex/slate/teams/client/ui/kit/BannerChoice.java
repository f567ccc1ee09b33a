package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * A row of banners to choose one from, the selection called out by an outline. Clicks and the
 * left/right arrow keys change the selection.
 */
public class BannerChoice extends SlateWidget {
    /** The flag's width in pixels. */
    public static final int FLAG_W = 12;
    /** The flag's height in pixels, double its width. */
    public static final int FLAG_H = 24;
    /** The gap between flags in pixels. */
    public static final int GAP = 8;
    /** The gap between the widget edge and the first flag. */
    public static final int PAD = 2;

    private final List<BannerData> options = new ArrayList<>();
    /** Each flag's hover lift. */
    private final List<Anim> lift = new ArrayList<>();
    private final IntConsumer onPick;

    private int selected;

    /**
     * @param x the widget's left edge
     * @param y the widget's top edge
     * @param options the banners to offer, in display order
     * @param selected the option to call out
     * @param onPick called with the pick's index
     */
    public BannerChoice(int x, int y, List<BannerData> options, int selected, IntConsumer onPick) {
        super(x, y, widthFor(options.size()), FLAG_H + 4, TeamsText.t("create.banner"));
        this.onPick = onPick;
        this.selected = selected;
        options(options);
    }

    /**
     * The width that number of flags wants, for laying a row out around its picks.
     *
     * @param n the number of banners to fit
     * @return the row's width in pixels
     */
    public static int widthFor(int n) {
        // n flags with GAP only between them, plus PAD on both sides. Worked example: 3 flags give
        // 3*20-8+4=56. Zero flags give max(0, -4)=0.
        return Math.max(0, n * (FLAG_W + GAP) - GAP + PAD * 2);
    }

    /** Replaces the options, resetting a selection past the end back to the first. */
    public void options(List<BannerData> list) {
        options.clear();
        options.addAll(list);
        while (lift.size() < options.size()) lift.add(new Anim(0F, 130, Ease.OUT_CUBIC));
        this.method_25358(widthFor(options.size()));
        // A selection past the new end falls back to 0, even when the list is now empty.
        if (selected >= options.size()) selected = 0;
    }

    /**
     * The index of the call-out border.
     *
     * @return the selected option's index
     */
    public int selected() {
        return selected;
    }

    private int cellX(int i) {
        return method_46426() + PAD + i * (FLAG_W + GAP);
    }

    private int at(double mouseX, double mouseY) {
        if (mouseY < method_46427() || mouseY >= method_46427() + method_25364()) return -1;
        for (int i = 0; i < options.size(); i++) {
            int cx = cellX(i);
            // The hit zone reaches 4px beyond each flag on both sides, so the 8px gaps are split
            // evenly between neighbours.
            if (mouseX >= cx - 4 && mouseX < cx + FLAG_W + 4) return i;
        }
        return -1;
    }

    /**
     * Picks an option and reports it to the callback where it changes.
     *
     * @param i the option's index, ignored out of range or when already picked
     */
    private void pick(int i) {
        // Re-picking the current option does nothing, so arrow keys held at either end neither
        // tick nor call the callback.
        if (i < 0 || i >= options.size() || i == selected) return;
        selected = i;
        SlateSounds.tick();
        onPick.accept(i);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        pick(at(mouseX, mouseY));
    }

    @Override
    public void method_25354(class_1144 handler) {}

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        // 263 and 262 are the GLFW key codes for left and right arrow. The index is clamped, so
        // pressing at an end is swallowed without a change.
        if (keyCode == 263) {
            pick(Math.max(0, selected - 1));
            return true;
        }
        if (keyCode == 262) {
            pick(Math.min(options.size() - 1, selected + 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderDark(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, false);
    }

    @Override
    protected void renderVanilla(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, true);
    }

    /**
     * The row: the flags, the hovered one lifted, and the call-out around the selection. The two
     * themes differ only in their colour source, so they share the walk over the cells.
     *
     * @param vanillaTheme whether to draw the call-out in vanilla's white
     */
    private void draw(class_332 graphics, int mouseX, int mouseY, boolean vanillaTheme) {
        float alpha = effectiveAlpha();
        if (alpha <= 0.004F) return;
        Palette palette = Theme.current().palette();
        int hover = method_49606() && field_22763 ? at(mouseX, mouseY) : -1;
        int y = method_46427() + PAD + enterOffset();
        for (int i = 0; i < options.size(); i++) {
            Anim lifted = lift.get(i);
            // The selected flag never lifts, so its outline stays aligned with it.
            lifted.set(i == hover && i != selected);
            int cx = cellX(i);
            int cy = y - Math.round(lifted.get());

            if (i == selected) {
                int ring = vanillaTheme ? 0xFFFFFFFF : palette.accent();
                SlateDraw.outline(graphics, cx - 2, cy - 2, FLAG_W + 4, FLAG_H + 4, Colors.scaleAlpha(ring, alpha), vanillaTheme ? 0 : 1);
            }
            // Flags draw at half opacity while the widget is disabled.
            TeamsDraw.bannerSmall(graphics, options.get(i), cx, cy, FLAG_W, alpha * (field_22763 ? 1.0F : 0.5F));
        }
        if (method_25370() && SlateDraw.focusShown()) {
            // The focus ring uses the row's resting y, not the lifted y.
            SlateDraw.focusRing(graphics, cellX(selected) - 2, y - 2, FLAG_W + 4, FLAG_H + 4, focus() * alpha);
        }
    }

    /** Narrates the title and the selected position in the row. */
    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, method_25369());
        // Position is narrated 1-based.
        out.method_37034(class_6381.field_33789, class_2561.method_43469("narrator.position.list", selected + 1, options.size()));
    }
}

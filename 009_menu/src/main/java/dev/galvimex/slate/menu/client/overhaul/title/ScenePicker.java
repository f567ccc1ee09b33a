/*
 * Draws a fixed-width bar with the current scene's title between two chevrons, a row of dots
 * marking its place in TitleScene.offered(), and, when the scene's build has a credit, a wrapped
 * credit line right-aligned under the bar. Clicks and arrow, enter or space keys only report a
 * step of -1 or +1 to the IntConsumer given at construction. The caller then supplies the new
 * scene through scene(), which rebuilds the tooltip and the credit line. That credit line is read
 * by rows(), bottom() and draw(), and clearOf() narrows how far it wraps.
 */
package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The title page's scene picker: one bar with the scene title between two chevrons that step
 * through the offered scenes, position dots below it, and a credit line for the current scene's
 * build when it has one.
 */
final class ScenePicker extends SlateWidget {

    static final int HEIGHT = 16;

    /**
     * Width of each chevron zone at the bar's ends; partAt uses it for hit zones, and width()
     * reserves two of them plus 8px of padding.
     */
    private static final int ARROW = 14;
    /**
     * Offset from the picker's top to the first credit row; LINE_H is the pitch between rows.
     */
    private static final int LINE_Y = 22;
    private static final int LINE_H = 10;

    private TitleScene scene;
    private final IntConsumer step;
    /**
     * Zone under the pointer as of the last draw: -1 left chevron, 1 right chevron, 0 the title;
     * it steers chevron colour and the press nudge.
     */
    private int part;

    ScenePicker(int x, int y, TitleScene scene, IntConsumer step) {
        // The widget box is HEIGHT + 16 tall to leave room for the dots, but method_25405 limits
        // hits to the bar itself.
        super(x, y, width(), HEIGHT + 16, class_2561.method_43471("slate_menu.overhaul.scene"));
        this.scene = scene;
        this.step = step;
        // Runs here so the tooltip and credit line match the starting scene before the first draw.
        tips();
    }

    /** Width of the worst case across the roster: the row never resizes as the scene changes. */
    static int width() {
        class_327 font = class_310.method_1551().field_1772;
        int wide = 0;
        // Example: if the widest title measures 100px, the width is 100 + 2 * 14 + 8 = 136.
        for (TitleScene option : TitleScene.offered()) {
            wide = Math.max(wide, font.method_27525(Fonts.heading(option.title())));
        }
        return wide + 2 * ARROW + 8;
    }

    /**
     * Without this call after a step, the title, dots and tooltip keep showing the old scene.
     */
    void scene(TitleScene scene) {
        this.scene = scene;
        tips();
    }

    private @Nullable class_2561 line;

    /**
     * Tooltip order: description, then credit title and author, license and url when not blank, a
     * missing notice when the scene is missing and its build has a download, and last the hint.
     */
    private void tips() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(scene.description());
        // Reset so a scene without a credit does not keep the previous scene's credit line.
        this.line = null;
        var build = scene.build();
        if (build != null && build.credit() != null) {
            var credit = build.credit();
            this.line = class_2561.method_43469("slate_menu.overhaul.scene.by", credit.author());
            lines.add(class_2561.method_43469("slate_menu.overhaul.scene.credit", credit.title(), credit.author())
                    .method_27692(class_124.field_1080));
            if (!credit.license().isBlank()) {
                lines.add(class_2561.method_43469("slate_menu.overhaul.scene.license", credit.license())
                        .method_27692(class_124.field_1080));
            }
            if (!credit.url().isBlank()) {
                lines.add(class_2561.method_43470(credit.url()).method_27692(class_124.field_1063));
            }
        }
        if (build != null && scene.missing() && build.download() != null) {
            lines.add(class_2561.method_43471("slate_menu.overhaul.scene.missing").method_27692(class_124.field_1065));
        }
        lines.add(class_2561.method_43471("slate_menu.overhaul.scene.hint").method_27692(class_124.field_1080));
        tip(lines);
    }

    /** The lower edge of the picker, credit line included. */
    int bottom() {
        // Example: y = 50 with two credit rows gives 50 + 22 + 20 - 2 = 90; with no credit, one
        // row is still reserved, giving 80.
        return method_46427() + LINE_Y + LINE_H * Math.max(1, rows().size()) - 2;
    }

    private int partAt(double mouseX, double mouseY) {
        // Only the x coordinate picks the zone. Example: x = 10 and width 136 give -1 below 24, 1
        // from 132 on, and 0 between.
        if (mouseX < method_46426() + ARROW) {
            return -1;
        }
        if (mouseX >= method_46426() + method_25368() - ARROW) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        if (!field_22764 || !field_22763) {
            return false;
        }
        return mouseX >= method_46426() && mouseX < method_46426() + method_25368()
                && mouseY >= method_46427() && mouseY < method_46427() + HEIGHT;
    }

    /** The credit line, wrapped to the row's width. */
    private List<class_5481> rows() {
        class_2561 under = line;
        if (under == null) {
            return List.of();
        }
        // With a column set, the lines wrap so they end before it.
        int room = method_25368();
        if (clearOf > method_46426()) {
            room = Math.min(room, method_46426() + method_25368() - clearOf - 4);
        }
        return class_310.method_1551().field_1772.method_1728(under, Math.max(40, room));
    }

    /**
     * MIN_VALUE means no column, so the clearOf > x test fails and the full width is used.
     */
    private int clearOf = Integer.MIN_VALUE;

    /** A right-hand column the credit must wrap clear of. */
    void clearOf(int x) {
        this.clearOf = x;
    }

    @Override
    protected boolean method_25361(double mouseX, double mouseY) {
        return method_25405(mouseX, mouseY);
    }

    /** A click on the left chevron steps back; anywhere else steps forward. */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        super.method_25348(mouseX, mouseY);
        // Only the left chevron steps back; the title and the right chevron both step forward.
        step.accept(partAt(mouseX, mouseY) < 0 ? -1 : 1);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !field_22763) {
            return false;
        }
        // Left gives -1; right, both enter keys and space give +1; any other key returns false,
        // reporting it as not handled.
        int dir = switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> -1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_SPACE -> 1;
            default -> 0;
        };
        if (dir == 0) {
            return false;
        }
        // Keyboard steps bypass method_25348, so the press flash and click sound are triggered
        // here by hand.
        flashPress();
        SlateSounds.click();
        step.accept(dir);
        return true;
    }

    @Override
    protected void renderDark(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, false);
    }

    @Override
    protected void renderVanilla(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, true);
    }

    private void draw(class_332 graphics, int mouseX, int mouseY, boolean vanilla) {
        float alpha = effectiveAlpha();
        // When nearly transparent nothing is drawn, and part is not updated.
        if (alpha <= 0.01f) {
            return;
        }
        Theme theme = Theme.current();
        Palette palette = theme.palette();
        // Cleared to 0 when not hovered, so no chevron stays lit from a stale pointer position.
        part = method_49606() ? partAt(mouseX, mouseY) : 0;
        // Focus lights the bar the same way hover does.
        float hoverAmount = Math.max(hover(), focus());

        int x = method_46426();
        int y = method_46427() + enterOffset();
        int width = method_25368();

        // Vanilla uses black at 46% opacity rising to 68% with hover; dark uses the palette
        // background forced opaque, then scaled from 56% to 78%.
        int plate = vanilla
                ? Colors.scaleAlpha(0xFF000000, (0.46f + 0.22f * hoverAmount) * alpha)
                : Colors.scaleAlpha(Colors.withAlpha(palette.bg(), 255), (0.56f + 0.22f * hoverAmount) * alpha);
        SlateDraw.pixelRound(graphics, x, y, width, HEIGHT, plate, vanilla ? 0 : theme.radius());
        // The dark theme outlines the bar while it is hovered or focused.
        if (!vanilla && hoverAmount > 0.01f) {
            SlateDraw.outline(graphics, x, y, width, HEIGHT, Colors.scaleAlpha(palette.border(), hoverAmount * alpha), theme.radius());
        }

        SlateDraw.focusRing(graphics, x, y, width, HEIGHT, focus() * alpha);

        int rest = vanilla ? 0xFFE0E0E0 : palette.textMuted();
        // Vanilla uses fixed grey and yellow; the dark theme takes its colours from the palette.
        int lit = vanilla ? 0xFFFFFFA0 : palette.text();
        int accent = vanilla ? 0xFFFFFFA0 : palette.accent();
        // Only the hovered chevron moves toward the accent, while the title brightens with hover
        // wherever the pointer is.
        int left = Colors.scaleAlpha(Colors.lerp(rest, accent, part < 0 ? hoverAmount : 0f), alpha);
        int right = Colors.scaleAlpha(Colors.lerp(rest, accent, part == 1 ? hoverAmount : 0f), alpha);
        int name = Colors.scaleAlpha(Colors.lerp(rest, lit, hoverAmount), alpha);
        // While pressed, the hovered chevron shifts a pixel outwards.
        int nudge = Math.round(press());
        // The 8px icons sit 4px in from each end and 4px down, centring them in the 14px zones and
        // 16px bar.
        Icons.draw(graphics, Icon.CHEVRON_LEFT, x + 3 + 1 - (part < 0 ? nudge : 0), y + 4, 8, left);
        Icons.draw(graphics, Icon.CHEVRON_RIGHT, x + width - ARROW + 3 - 1 + (part == 1 ? nudge : 0), y + 4, 8, right);

        class_2561 label = Fonts.heading(scene.title());
        class_327 font = class_310.method_1551().field_1772;
        graphics.method_51439(font, label, x + (width - font.method_27525(label)) / 2, y + 4 + 1, name, vanilla);

        // The position dots: one per offered scene, the current one lit, the rest faint.
        List<TitleScene> all = TitleScene.offered();
        int count = all.size();
        // Each dot is 2px wide with a 1px gap, so n dots span 3n - 1 pixels; 5 scenes give 14px,
        // centred.
        int dots = count * 3 - 1;
        int dx = x + (width - dots) / 2;
        int dy = y + HEIGHT + 2;
        // If the scene is not among the offered ones, indexOf yields -1 and no dot is lit.
        int current = all.indexOf(scene);
        for (int i = 0; i < count; i++) {
            // The current dot fades from 55% to full accent with hover; the others go from 18% to
            // 40%.
            int color = i == current
                    ? Colors.scaleAlpha(accent, alpha * class_3532.method_16439(hoverAmount, 0.55f, 1.0f))
                    : Colors.scaleAlpha(rest, alpha * class_3532.method_16439(hoverAmount, 0.18f, 0.4f));
            SlateDraw.rect(graphics, dx + i * 3, dy, 2, 1, color);
        }

        class_2561 under = line;
        if (under != null) {
            int ink = vanilla ? 0xFFC8C8C8 : palette.textMuted();
            var rows = rows();
            // The widest row sets the width of the dark matte.
            int widest = 0;
            for (var row : rows) {
                widest = Math.max(widest, font.method_30880(row));
            }
            int ly = y + LINE_Y;
            // The dark theme puts a matte of the palette's body colour behind the credit.
            if (!vanilla) {
                int bright = Colors.withAlpha(palette.bg(), 255);
                // The matte reaches 3px past the widest row on each side and starts 2px above the
                // first row.
                SlateDraw.pixelRound(graphics, x + width - widest - 3, ly - 2, widest + 6, LINE_H * rows.size() + 1,
                        Colors.scaleAlpha(bright, 0.56f * alpha), theme.radius());
            }
            // Rows are right-aligned to the picker's edge.
            for (int i = 0; i < rows.size(); i++) {
                var row = rows.get(i);
                graphics.method_51430(font, row, x + width - font.method_30880(row), ly + i * LINE_H,
                        Colors.scaleAlpha(ink, alpha), vanilla);
            }
        }
    }

    @Override
    protected void method_47399(class_6382 out) {
        // Narration gives the scene title and the same usage hint as the tooltip.
        out.method_37034(class_6381.field_33788,
                class_2561.method_43469("slate_menu.overhaul.scene.narration", scene.title()));
        out.method_37034(class_6381.field_33791, class_2561.method_43471("slate_menu.overhaul.scene.hint"));
    }
}

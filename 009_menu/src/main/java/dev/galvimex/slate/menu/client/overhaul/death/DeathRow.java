/*
 * Draws one choice row on the death screen, either the respawn row or the leave row, with both
 * theme paths sharing one drawing routine that takes different colours. The row reads the screen's
 * arming progress and respawning state each frame: `ready` fades in once arming completes, a
 * spinner and busy label replace the icon while respawning, and a thin bar under the respawn row
 * shows arming progress. The leave row can also show a report icon at its right end when the
 * client check passes.
 */
package dev.galvimex.slate.menu.client.overhaul.death;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.menu.client.death.DeathScreenBase;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

final class DeathRow extends SlateButton {
    private static final class_2960 DRAFT_REPORT = class_2960.method_60656("icon/draft_report");

    private final DeathScreenBase screen;
    private final boolean respawn;
    private final class_2561 heading;
    private final class_2561 busyHeading;
    /**
     * Eases toward 1 over 260 ms once arming reaches 1, and back toward 0 when it drops below.
     */
    private final Anim ready = new Anim(0f, 260, Ease.OUT_CUBIC);

    DeathRow(DeathScreenBase screen, int x, int y, int w, int h, class_2561 label,
             Icon icon, boolean respawn, Runnable onPress) {
        super(x, y, w, h, label, onPress);
        this.screen = screen;
        this.respawn = respawn;
        this.icon = icon;
        this.heading = Fonts.heading(label);
        this.busyHeading = Fonts.heading(class_2561.method_43471("menu.respawning"));
        // Snapping keeps a row rebuilt on an already armed screen from replaying the fade.
        if (screen.armed()) ready.snap(1f);
    }

    @Override
    protected void renderDark(class_332 g, int mouseX, int mouseY, float partialTick) {
        Palette p = Theme.current().palette();
        if (respawn) {
            // The respawn row uses accent colours; the leave row uses the danger colour for every
            // lit part.
            draw(g, p.accentInk(), p.accent(), p.text(), p.textMuted(), 70);
        } else {
            draw(g, p.danger(), p.danger(), p.danger(), p.textMuted(), 70);
        }
    }

    @Override
    protected void renderVanilla(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (respawn) draw(g, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFC8C8C8, 56);
        else draw(g, 0xFFFF6A6A, 0xFFFF6A6A, 0xFFFF6A6A, 0xFFC8C8C8, 56);
    }

    /**
     * Parameters: `ink` is the left bar and spinner colour, `glow` the gradient colour, `lit` the
     * fully lit label colour, `rest` the idle colour, and `shine` the gradient's peak alpha
     * (0–255).
     */
    private void draw(class_332 g, int ink, int glow, int lit, int rest, int shine) {
        float a = effectiveAlpha();
        if (a <= 0.02f) return;
        boolean busy = respawn && screen.respawning();
        float arm = screen.arming();
        ready.set(arm >= 1f);
        float on = ready.get();
        float lift = Math.max(hover(), focus());
        int x = method_46426(), y = method_46427() + enterOffset() + Math.round(press());
        int w = method_25368(), h = method_25364();
        float key = respawn ? on : lift;
        // The respawn row always glows a little: 0.25 while unarmed, 0.6 once armed, and 1.0 when
        // armed and hovered. The leave row lights only on hover or focus.
        float light = respawn ? 0.25f + 0.35f * on + 0.4f * lift : lift;
        if (light > 0.01f) {
            // For example, shine 70 with light 0.6 at full alpha starts the gradient at alpha 42,
            // fading to 0.
            SlateDraw.hgradient(g, x, y + 1, w, h - 2,
                    Colors.withAlpha(glow, Math.round(shine * light * a)),
                    Colors.withAlpha(glow, 0));
            SlateDraw.rect(g, x, y + 2, 2, h - 4, Colors.scaleAlpha(ink, light * a));
        }
        int shift = Math.round(lift * 4f);
        boolean draft = !respawn && class_310.method_1551().method_44377().method_46556();
        class_5481 words = SlateDraw.truncate(busy ? busyHeading : heading,
                w - 29 - (draft ? 18 : 0));
        if (busy) {
            SlateSpinner.draw(g, x + 9 + shift, y + (h - 12) / 2, 12, Colors.scaleAlpha(ink, a));
        } else {
            Icons.draw(g, icon, x + 9 + shift, y + (h - 12) / 2, 12,
                    Colors.scaleAlpha(Colors.lerp(rest, ink, key), a));
        }
        g.method_51430(SlateDraw.font(), words, x + 27 + shift, y + (h - 9) / 2 + 1,
                Colors.scaleAlpha(busy ? rest : Colors.lerp(rest, lit, key), a), true);
        // The bar grows as (w - 11) * arm, fades out as `on` rises, and is skipped once `on`
        // reaches 0.99.
        if (respawn && !busy && on < 0.99f) {
            SlateDraw.rect(g, x + 9, y + h - 2, Math.round((w - 11) * arm), 1,
                    Colors.scaleAlpha(ink, 0.75f * (1f - on) * a));
        }
        if (draft) {
            RenderSystem.enableBlend();
            g.method_51422(1f, 1f, 1f, a);
            g.method_52706(DRAFT_REPORT, x + w - 17, y + (h - 15) / 2 + 1, 15, 15);
            // Resets the tint so later draws are not faded.
            g.method_51422(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }
}

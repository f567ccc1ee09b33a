package dev.galvimex.slate.core.compat.maps;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a place: its coloured head, and its name over it.
 *
 * The place is anchored at its bottom point and drawn upwards from there.
 */
public final class PinPainter {
    /** Offsets from the place's anchor to the plate's bounding box, at unit scale. */
    public static final int LEFT = -8;
    /**
     * The plate is 14 points wide and drawn from minus 7 to plus 7, so these bounds leave a point
     * to spare on each side.
     */
    public static final int RIGHT = 8;
    public static final int TOP = -18;
    public static final int BOTTOM = 1;

    /** The plate, faded by alpha. */
    public static void pin(class_332 g, MapPins.Pin pin, boolean lit, float alpha) {
        // Pins this faint are skipped whole instead of drawn nearly invisible.
        if (alpha <= 0.03f) {
            return;
        }
        RenderSystem.enableBlend();
        // The shader colour fades the whole texture; it is put back to opaque white after, or
        // later drawing would be faded as well.
        g.method_51422(1f, 1f, 1f, Math.min(1f, alpha));
        // Drawn 14 by 17 units above and centred on the anchor, sampling the whole 28 by 34
        // texture, so each texel is half a unit.
        g.method_25293(
                pin.picture(lit),
                -PinImages.WIDTH / 2, -PinImages.HEIGHT,
                PinImages.WIDTH, PinImages.HEIGHT,
                0, 0,
                PinImages.TEXTURE_WIDTH, PinImages.TEXTURE_HEIGHT,
                PinImages.TEXTURE_WIDTH, PinImages.TEXTURE_HEIGHT);
        g.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * The name under the anchor, and, if given, the distance after it.
     *
     * The vanilla theme draws shadowed text on a dark backdrop; other themes draw
     * on a rounded plate in the theme's colours.
     */
    public static void label(class_332 g, String name, @Nullable class_2561 distance, float scale, float alpha) {
        // An empty name draws nothing, not even the distance.
        if (name.isEmpty() || alpha <= 0.03f) {
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        Theme theme = Theme.current();
        boolean vanilla = theme.isVanilla();

        class_5250 title = class_2561.method_43470(name);
        int nameColor = Colors.scaleAlpha(vanilla ? 0xFFFFFFFF : theme.text(), alpha);
        int restColor = Colors.scaleAlpha(vanilla ? 0xFFB8B8B8 : theme.muted(), alpha);
        class_2561 rest = distance == null ? null
                : class_2561.method_43469("slate.maps.label.rest", new Object[]{distance});

        int nameWidth = font.method_27525(title);
        int width = nameWidth + (rest == null ? 0 : font.method_27525(rest));

        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The label starts 3 units below the anchor, and scale applies only after this shift, so
        // the gap does not grow with the text.
        pose.method_46416(0f, 3f, 0f);
        pose.method_22905(scale, scale, 1f);
        // Centred on the anchor: the name and distance are measured together and drawn from half
        // their width to the left.
        int x = -width / 2;
        if (vanilla) {
            int backdrop = Colors.scaleAlpha(0xA0000000, alpha);
            g.method_25294(x - 2, 0, x + width + 2, 10, backdrop);
            g.method_51439(font, title, x, 1, nameColor, true);
            if (rest != null) {
                g.method_51439(font, rest, x + nameWidth, 1, restColor, true);
            }
        } else {
            int plate = Colors.scaleAlpha(Colors.withAlpha(theme.bg(), 216), alpha);
            // The plate is deferred through the draw context instead of drawn at once.
            g.method_51741(() -> SlateDraw.pixelRound(g, x - 3, 0, width + 6, 11, plate, 1));
            int y = 2;
            g.method_51439(font, title, x, y, nameColor, false);
            if (rest != null) {
                g.method_51439(font, rest, x + nameWidth, y, restColor, false);
            }
        }
        pose.method_22909();
    }

    private PinPainter() {
    }
}

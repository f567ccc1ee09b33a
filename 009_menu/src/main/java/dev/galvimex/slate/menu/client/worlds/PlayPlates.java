package dev.galvimex.slate.menu.client.worlds;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

/**
 * The play button plate: creation, hit testing, labelling and drawing it
 * offset from its anchor with a fade and a grow-in scale.
 */
public final class PlayPlates {

    /**
     * Width and height of the larger plate; create() gives it a 12 pixel icon.
     */
    public static final int LARGE = 20;
    public static final int SMALL = 18;
    public static final int FADE_MS = 200;

    public static SlateIconButton create(int size, Runnable onPress) {
        SlateIconButton plate = new SlateIconButton(0, 0, size, Icon.PLAY, class_2561.method_43473(), onPress);
        plate.variant(SlateButton.Variant.PRIMARY);
        // Sizes from SMALL upward get a 12 pixel icon, anything under it gets 8.
        plate.iconSize(size >= SMALL ? 12 : 8);
        // Starts hidden
        plate.field_22764 = false;
        return plate;
    }

    /** Is the cursor inside the plate, with one pixel of slop. */
    public static boolean over(SlateIconButton plate, double mouseX, double mouseY) {
        // Only the width is read because the plate is square, so it also serves as the height.
        int s = plate.method_25368();
        return mouseX >= plate.method_46426() - 1 && mouseX < plate.method_46426() + s + 1
                && mouseY >= plate.method_46427() - 1 && mouseY < plate.method_46427() + s + 1;
    }

    public static void label(SlateIconButton plate, class_2561 says) {
        plate.method_25355(says);
        plate.tip(says);
    }

    /**
     * Offset the plate and draw it.
     *
     * @param shown how far the plate is shown, 0 to 1; also drives its scale
     * @param alpha overall strength
     * @param dx x offset from its anchor
     * @param dy y offset from its anchor
     */
    public static void draw(class_332 graphics, SlateIconButton plate, float shown, float alpha, float dx, float dy, int mouseX, int mouseY, float partialTick) {
        // shown is clamped first, so values outside 0 to 1 from an overshooting animation cannot
        // scale the plate past full size or flip it.
        float show = class_3532.method_15363(shown, 0.0f, 1.0f);
        float a = class_3532.method_15363(alpha, 0.0f, 1.0f) * show;
        // Nearly invisible plates are skipped so the pose is never pushed for nothing.
        if (a <= 0.01f) return;

        int x = plate.method_46426();
        int y = plate.method_46427();
        int s = plate.method_25368();
        // The scale grows from 0.75 at shown 0 to 1.0 at shown 1; at shown 0.5 it is 0.875.
        float grow = 0.75f + 0.25f * show;

        class_4587 pose = graphics.method_51448();
        // Every transform below is undone by the matching pop at the end, so the anchor position
        // stored in the plate never changes.
        pose.method_22903();
        pose.method_46416(dx, dy, 0.0f);
        // Scaling happens about the plate's centre: move the centre to the origin, scale, then
        // move back, so it grows in place. At full size this is skipped.
        if (grow < 0.999f) {
            float cx = x + s / 2f;
            float cy = y + s / 2f;
            pose.method_46416(cx, cy, 0.0f);
            pose.method_22905(grow, grow, 1.0f);
            pose.method_46416(-cx, -cy, 0.0f);
        }
        Theme theme = Theme.current();
        // A soft shadow under the plate
        if (!theme.isVanilla()) {
            // The shadow is one pixel larger on every side and its corner radius is one more than
            // the theme's, so it shows as an edge around the plate.
            SlateDraw.pixelRound(graphics, x - 1, y - 1, s + 2, s + 2, Colors.scaleAlpha(0xB0000000, a), theme.radius() + 1);
        }
        // Vanilla uses secondary styling, other themes primary
        plate.variant(theme.isVanilla() ? SlateButton.Variant.SECONDARY : SlateButton.Variant.PRIMARY);
        plate.method_25350(a);
        plate.method_25394(graphics, mouseX, mouseY, partialTick);
        pose.method_22909();
    }

    private PlayPlates() {
    }
}

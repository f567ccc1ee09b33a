package dev.galvimex.slate.core.compat.xaero.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.screen.Reskin;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restyles Xaero's dropdown widget under the dark theme.
 *
 * <p>Rows take the themed fill and their separating rules are dropped. While the widget is closed,
 * its row is a rounded plate and its frame a rounded outline; while it is open, the frame's edges
 * take the themed colour and a shadow is drawn under the box.
 */
@Pseudo
@Mixin(
        targets = "xaero/lib/client/gui/widget/dropdown/DropDownWidget",
        remap = false
)
public abstract class XaeroDropDownWidgetMixin extends class_339 {

    /**
     * Read on every draw; it decides between the rounded plate and outline and the ordinary fill
     * and edges.
     */
    @Shadow private boolean closed;

    /** Whether the row being drawn is highlighted. Carried from the row's fill to its label. */
    @Unique private boolean slate$lit;
    /** How many edges of the current menu have been drawn. */
    @Unique private int slate$edge;
    /** Left and top of the box, taken from its first side. */
    @Unique private int slate$edgeX;
    /**
     * Kept so the shadow can reach from the top of the box down to the last edge drawn.
     */
    @Unique private int slate$edgeTop;
    /** 0 unknown, 1 a plain dropdown, 2 a right-click menu. */
    @Unique private byte slate$kind;

    protected XaeroDropDownWidgetMixin(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Whether this instance is a right-click menu rather than a plain dropdown. */
    @Unique
    private boolean slate$menu() {
        // Worked out once per instance and cached; 0 means not yet known, so the class name is
        // read only on the first call.
        if (slate$kind == 0) slate$kind = (byte) (((Object) this).getClass().getName().contains("RightClick") ? 2 : 1);
        return slate$kind == 2;
    }

    /** Resets the edge count for the menu about to be drawn. */
    @Inject(
            method = "drawMenu",
            at = @At("HEAD"),
            require = 0
    )
    private void slate$begin(CallbackInfo ci) {
        // Without this reset the count would carry over from the previous menu, and the first side
        // would not be taken as the box's start.
        slate$edge = 0;
    }

    /**
     * Each row's fill takes the themed colour; on a closed widget the row is drawn as a rounded plate.
     */
    @WrapOperation(
            method = "drawSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25294(IIIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$row(class_332 g, int x0, int y0, int x1, int y1, int color, Operation<Void> keep) {
        if (!Reskin.dark()) { keep.call(g, x0, y0, x1, y1, color); return; }
        // Must be set before the label hook runs for the same row, which reads it to decide
        // whether the label is lit.
        slate$lit = XaeroScreenDraw.dropdownLit(color);
        final int field = XaeroScreenDraw.dropdownRow(color);
        if (closed) {
            // The fill's end points are inclusive here, so width and height add one: x0 10 and x1
            // 19 give a plate 10 wide.
            SlateDraw.pixelRound(g, x0, y0, x1 - x0 + 1, y1 - y0 + 1, field, 2);
        } else {
            keep.call(g, x0, y0, x1, y1, field);
        }
    }

    /** The rule beneath a row is dropped under the dark theme. */
    @WrapOperation(
            method = "drawSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25292(IIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$rule(class_332 g, int x0, int x1, int y, int color, Operation<Void> keep) {
        // Only the rule is dropped; the row's fill and label are still drawn.
        if (!Reskin.dark()) keep.call(g, x0, x1, y, color);
    }

    /** Row labels are drawn lit when the widget is closed or the row is highlighted. */
    @WrapOperation(
            method = "drawSlot",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_27534(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;III)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$label(class_332 g, class_327 font, class_2561 name, int cx, int y, int color, Operation<Void> keep) {
        if (!Reskin.dark()) { keep.call(g, font, name, cx, y, color); return; }
        // A closed widget shows only its current choice, so its label is always lit whatever the
        // highlight.
        XaeroScreenDraw.dropdownLabel(g, font, name, cx, y, color, closed || slate$lit, slate$menu());
    }

    /** The frame's vertical sides; on a closed widget they become one rounded outline. */
    @WrapOperation(
            method = "drawMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25301(IIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$side(class_332 g, int x, int y0, int y1, int color, Operation<Void> keep) {
        if (!Reskin.dark()) { keep.call(g, x, y0, y1, color); return; }
        // The themed colour depends on whether the widget is hovered and on its kind, so menus and
        // dropdowns can differ.
        final int edge = XaeroScreenDraw.dropdownEdge(color, method_49606(), slate$menu());
        // The first side marks where the box starts; on a closed widget a later side draws the
        // outline of the whole box.
        if (slate$edge++ == 0) {
            slate$edgeX = x;
            slate$edgeTop = y0;
        } else if (closed) {
            // Spans from the first side's x to this side's x inclusive, so sides at 10 and 59 give
            // an outline 50 wide.
            SlateDraw.outline(g, slate$edgeX, y0, x - slate$edgeX + 1, y1 - y0 + 1, edge, 2);
            return;
        }
        // An open widget keeps its ordinary side, only recoloured.
        if (!closed) keep.call(g, x, y0, y1, edge);
    }

    /** The frame's horizontal edges, in the themed colour, with the box's shadow once enough edges are down. */
    @WrapOperation(
            method = "drawMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25292(IIII)V",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private void slate$edge(class_332 g, int x0, int x1, int y, int color, Operation<Void> keep) {
        // The edge counter is shared with the sides, so sides and edges together decide when the
        // shadow is drawn.
        if (!Reskin.dark()) { keep.call(g, x0, x1, y, color); return; }
        // Nothing while closed: the outline drawn by the sides frames the box.
        if (closed) return;
        keep.call(g, x0, x1, y, XaeroScreenDraw.dropdownEdge(color, method_49606(), slate$menu()));
        // The shadow is drawn only once at least three edges (sides included) are down, beginning
        // at the fourth, so the box's extent is known from its first side down to this edge.
        if (slate$edge++ >= 3) XaeroScreenDraw.dropdownShadow(g, x0, slate$edgeTop, x1, y);
    }
}

/*
 * Draws a world-map textured button as a glass icon button, using the shadowed sprite texture and
 * region, when the world-map style and the dark reskin are both on and a texture is set. The HEAD
 * inject cancels the original render only after the glass draw returns normally. If the draw
 * throws a RuntimeException, the handler resets colour state, reports the failure and returns
 * without cancelling, so the original render still draws the button.
 */
package dev.galvimex.slate.core.compat.xaero.mixin;

import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.screen.Reskin;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reskins the world map's {@code GuiTexturedButton} sprite-icon buttons
 * as dark-glass buttons. The glass button is drawn from the same sprite
 * texture and coordinates the original render uses; if drawing fails,
 * the original render runs instead.
 */
@Pseudo
@Mixin(targets = "xaero/map/gui/GuiTexturedButton", remap = false)
public abstract class XaeroTexturedButtonMixin extends class_339 {

    /**
     * Sprite region fields, passed unchanged to the glass draw so it samples the same area of the
     * texture as the original render.
     */
    @Shadow protected int textureX;
    @Shadow protected int textureY;
    @Shadow protected int textureW;
    @Shadow protected int textureH;
    @Shadow protected class_2960 texture;

    @SuppressWarnings("DataFlowIssue")
    protected XaeroTexturedButtonMixin(
            final int x, final int y, final int w, final int h, final class_2561 message) {
        super(x, y, w, h, message);
    }

    @Inject(method = "method_48579", at = @At("HEAD"),
            cancellable = true, remap = true, require = 0)
    private void slate$render(final class_332 g, final int mouseX, final int mouseY,
            final float partialTick, final CallbackInfo ci) {
        // Returning here without cancelling leaves the original render in charge. A null texture
        // is skipped because the glass draw has no sprite to use.
        if (!XaeroStyle.worldMap() || !Reskin.dark() || this.texture == null) {
            return;
        }
        try {
            XaeroScreenDraw.iconButton(g, this, this.texture,
                    this.textureX, this.textureY, this.textureW, this.textureH);
        } catch (final RuntimeException e) {
            // All four components are set to 1 before falling back, so state left by the
            // part-finished glass draw doesn't tint the original render.
            g.method_51422(1f, 1f, 1f, 1f);
            XaeroStyle.failed(2, "the world map's buttons", e);
            return;
        }
        // Reached only after a successful glass draw. Without the cancel, the original render
        // would paint over the glass button.
        ci.cancel();
    }
}

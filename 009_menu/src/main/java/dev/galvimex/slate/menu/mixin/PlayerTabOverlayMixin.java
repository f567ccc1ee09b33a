package dev.galvimex.slate.menu.mixin;

import dev.galvimex.slate.menu.client.tablist.SlateTabList;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla TAB-key player list with the Slate panel.
 * <p>
 * We intercept the start of the overlay render and hand it to
 * {@link SlateTabList} whenever {@link SlateTabList#active()} is true; if it
 * reports that it drew the list, the rest of vanilla's overlay render is
 * cancelled.
 */
@Mixin(class_355.class)
public abstract class PlayerTabOverlayMixin {

    @Shadow @Nullable private class_2561 field_2153;
    @Shadow @Nullable private class_2561 field_2154;

    /**
     * Compared with the incoming visibility to detect the hidden-to-visible transition, since this
     * runs before the field is updated.
     */
    @Shadow private boolean field_2158;

    @Shadow protected abstract List<class_640> method_48213();

    /**
     * require = 0 lets the mod load even when this target method is not found; the hook then
     * simply never fires.
     */
    @Inject(method = "method_1921", at = @At("HEAD"), require = 0)
    private void slate$shown(boolean visible, CallbackInfo ci) {
        // Only notify on the transition from hidden to visible.
        if (visible && !this.field_2158) SlateTabList.opened();
    }

    @Inject(method = "method_1919", at = @At("HEAD"), cancellable = true, require = 0)
    private void slate$render(class_332 g,
                              int width,
                              class_269 scoreboard,
                              @Nullable class_266 objective,
                              CallbackInfo ci) {
        // When the panel is inactive the vanilla overlay renders untouched.
        if (!SlateTabList.active()) return;
        // The list of entries, header and footer are passed through so the panel can draw the same
        // data; cancelling only when render returns true lets vanilla draw the list if the panel
        // declines.
        if (SlateTabList.render(g, (class_355) (Object) this, method_48213(), field_2153, field_2154, scoreboard, objective)) {
            ci.cancel();
        }
    }
}

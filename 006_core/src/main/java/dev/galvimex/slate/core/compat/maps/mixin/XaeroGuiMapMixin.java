package dev.galvimex.slate.core.compat.maps.mixin;

import dev.galvimex.slate.core.compat.maps.MapsCompat;

import java.util.ArrayList;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.MapTileSelection;

/**
 * Adds Slate's entries to Xaero's World Map right-click menu. The target is
 * {@code @Pseudo}, every annotation has {@code remap = false}, and the
 * injection is optional via {@code require = 0}.
 */
@Pseudo
@Mixin(targets = "xaero/map/gui/GuiMap", remap = false)
public abstract class XaeroGuiMapMixin {

    @Shadow private int rightClickX;
    @Shadow private int rightClickY;
    @Shadow private int rightClickZ;
    @Shadow private class_5321<class_1937> rightClickDim;
    @Shadow private MapTileSelection mapTileSelection;

    @Inject(method = "getRightClickOptions", at = @At("RETURN"), remap = false, require = 0)
    private void slate$places(CallbackInfoReturnable<ArrayList<?>> cir) {
        // The target's return value is left as it is; only its contents are added to.
        ArrayList<?> options = (ArrayList<?>) cir.getReturnValue();
        // A null list from the target means there is no menu to extend, so nothing is added.
        if (options == null) {
            return;
        }
        // Stays null when nothing is marked, so the menu entry is still offered without a
        // selection.
        int[] selection = null;
        try {
            MapTileSelection marked = this.mapTileSelection;
            if (marked != null) {
                selection = new int[] { marked.getLeft(), marked.getTop(), marked.getRight(), marked.getBottom() };
            }
        } catch (Throwable ignored) {
            // The selection box is a bonus; the menu item is not.
        }
        // Passes the raw right-click block coordinates and dimension key as the target recorded
        // them.
        MapsCompat.xaeroMapMenu(this, options, this.rightClickX, this.rightClickY, this.rightClickZ, this.rightClickDim, selection);
    }
}

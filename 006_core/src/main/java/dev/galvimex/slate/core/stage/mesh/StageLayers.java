package dev.galvimex.slate.core.stage.mesh;

import dev.galvimex.slate.core.mixin.ItemBlockRenderTypesAccessor;
import dev.galvimex.slate.core.stage.StageTrouble;
import dev.galvimex.slate.core.stage.platform.StageBlockRenderer;

import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_4696;

/**
 * The single resolver for draw layers used by a stage.
 *
 * <p>The game's own lookup of a block's layer is tried first; should it
 * stop working, the game's table is read instead.
 */
public final class StageLayers {

    // Set once the game's lookup of a block's layer has failed; from then on
    // the table is read directly.
    private static volatile boolean blockHooked;

    private StageLayers() {}

    /**
     * The layer of the given fluid, as the platform's block renderer gives it.
     */
    public static class_1921 fluid(class_3610 fluid) {
        return StageBlockRenderer.get().fluidLayer(fluid);
    }

    /**
     * The layer of the given fluid, read in the game's own table.
     */
    public static class_1921 fluidTable(class_3610 fluid) {
        // A fluid with no entry in the table falls back to the same default layer that blocks use.
        class_1921 type = ItemBlockRenderTypesAccessor.slate$typeByFluid().get(fluid.method_15772());
        return type != null ? type : class_1921.method_23577();
    }

    /**
     * The layer of the given state, as the world itself draws it.
     */
    public static class_1921 block(class_2680 state) {
        // Once the flag is set, every later call skips the game's lookup and reads the table, so
        // the failure is paid for and reported only once.
        if (!blockHooked) {
            try {
                return class_4696.method_23679(state);
            } catch (RuntimeException e) {
                // The flag is set before reporting, so a second thread that fails at the same time
                // at worst reports again; it never retries the lookup after seeing the flag.
                blockHooked = true;
                StageTrouble.once(
                        "the game's lookup of the layer of a block",
                        "the game's own table is read instead", e);
            }
        }
        return table(state);
    }

    /**
     * The layer of a face drawn while it moves; only one layer is swapped
     * for its moving counterpart.
     */
    public static class_1921 moving(class_1921 layer) {
        return layer == class_1921.method_23583() ? class_1921.method_29380() : layer;
    }

    /**
     * The layer a face is actually drawn with; only one layer is replaced.
     */
    public static class_1921 drawnAs(class_1921 layer) {
        // Only identity is compared, so a layer equal to the default but held in another instance
        // is passed through unchanged.
        return layer == class_1921.method_23577() ? class_1921.method_23579() : layer;
    }

    /**
     * Read in the game's own table.
     */
    private static class_1921 table(class_2680 state) {
        class_2248 block = state.method_26204();
        // This block type's layer depends on a client setting rather than the table.
        if (block instanceof class_2397) {
            // This is read on every call, so a change of the client setting takes effect without
            // caching.
            return class_310.method_1517()
                    ? class_1921.method_23579()
                    : class_1921.method_23577();
        }
        class_1921 type = ItemBlockRenderTypesAccessor.slate$typeByBlock().get(block);
        return type != null ? type : class_1921.method_23577();
    }
}

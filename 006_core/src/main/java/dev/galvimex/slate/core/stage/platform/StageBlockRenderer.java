/*
 * Picks how the stage emits block models: one renderer is looked up once through Services, and
 * VANILLA is used when that lookup throws. Callers reach it through get(). render is the only
 * abstract method; the others are defaults that an implementation may override. In every path
 * shown, the layer function turns the layer that StageLayers.block picks for the state into the
 * consumer that output is written to.
 */
package dev.galvimex.slate.core.stage.platform;

import dev.galvimex.slate.core.platform.Services;
import dev.galvimex.slate.core.stage.mesh.StageLayers;

import java.util.ServiceConfigurationError;
import java.util.function.Function;

import net.minecraft.class_1087;
import net.minecraft.class_1091;
import net.minecraft.class_1092;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_324;
import net.minecraft.class_3610;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_776;
import net.minecraft.class_778;

import org.jetbrains.annotations.Nullable;

/**
 * Per-platform block-model emission for the stage.
 *
 * A platform may supply its own implementation through the {@link Services} SPI;
 * when none is found, {@link #VANILLA} is used, which renders through vanilla's
 * block render dispatcher.
 */
public interface StageBlockRenderer {

    /**
     * Passes the arguments straight to the dispatcher, swapping the layer function for the
     * consumer it returns for this state's layer.
     */
    StageBlockRenderer VANILLA
            = (dispatcher, state, pos, view, pose, layer, random)
            -> dispatcher.method_3355(state, pos, view, pose, layer.apply(StageLayers.block(state)), true, random);

    static StageBlockRenderer get() {
        // Found is initialized on first access, so the lookup runs once and every later call
        // returns the same instance.
        return Found.RENDERER;
    }

    void render(
            class_776 dispatcher,
            class_2680 state,
            class_2338 pos,
            class_1920 view,
            class_4587 pose,
            Function<class_1921, class_4588> layer,
            class_5819 random
    );

    default void renderWith(
            class_778 renderer,
            class_776 dispatcher,
            class_2680 state,
            class_2338 pos,
            class_1920 view,
            class_4587 pose,
            Function<class_1921, class_4588> layer,
            class_5819 random
    ) {
        // Takes the model from dispatcher.method_3349(state) rather than from the caller, plus a
        // value derived from state and pos.
        renderer.method_3374(
                view,
                dispatcher.method_3349(state),
                state,
                pos,
                pose,
                layer.apply(StageLayers.block(state)),
                true,
                random,
                state.method_26190(pos),
                class_4608.field_21444
        );
    }

    default class_778 modelRenderer(class_324 colors) {
        // Builds a new instance on each call, so callers that want reuse must keep it.
        return new class_778(colors);
    }

    default class_1921 fluidLayer(class_3610 fluid) {
        return StageLayers.fluidTable(fluid);
    }

    /**
     * Resolves a baked model outside the block-state cache by trying the extra-model
     * variants in order. Returns null when no variant yields a model other than the
     * missing model.
     */
    @Nullable
    default class_1087 extraModel(class_1092 models, class_2960 id) {
        // Order matters: "standalone" is tried first, and the first usable model wins.
        for (String variant : new String[] {
                "standalone",
                "fabric_resource"
        }) {
            class_1087 baked = models.method_4742(new class_1091(id, variant));
            // The missing model is compared by identity and treated like null, so the next variant
            // is still tried.
            if (baked != null && baked != models.method_4744()) {
                return baked;
            }
        }
        return null;
    }

    final class Found {

        static final StageBlockRenderer RENDERER = find();

        private static StageBlockRenderer find() {
            try {
                return Services.load(StageBlockRenderer.class);
            } catch (IllegalStateException | ServiceConfigurationError e) {
                return VANILLA;
            }
        }

        private Found() {
        }
    }
}

package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.veinminer.SlateVeinminer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jetbrains.annotations.Nullable;

/**
 * Asks the Iris API, when Iris or Oculus is loaded, whether a shader pack is in use and
 * whether the shadow pass is being drawn.
 *
 * <p>Iris is addressed reflectively and optionally, so the module runs without it.
 */
final class IrisCompat {

    private static @Nullable MethodHandle instance;
    private static @Nullable MethodHandle packInUse;
    private static @Nullable MethodHandle shadowPass;
    /**
     * Set before resolving, so lookup runs at most once even if it fails.
     */
    private static boolean resolved;

    /** True while a shader pack is in use. */
    static boolean shaderPackInUse() {
        resolve();

        if (instance == null || packInUse == null) return false;

        try {
            return (boolean) packInUse.invoke(instance.invoke());
        } catch (Throwable t) {
            // Log once, then stop asking.
            instance = null;
            SlateVeinminer.LOGGER.warn(
                    "[Slate Veinminer] Iris API call failed; treating shader packs as off ({})",
                    t.toString());
            return false;
        }
    }

    /** True while the shadow pass is being rendered. */
    static boolean shadowPass() {
        resolve();

        if (instance == null || shadowPass == null) return false;

        try {
            return (boolean) shadowPass.invoke(instance.invoke());
        } catch (Throwable t) {
            // Only the shadow query is dropped on failure, and without a log, since it may be
            // called every frame.
            shadowPass = null;
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;

        // Oculus exposes the same Iris API class, so either mod enables the lookup.
        if (!loaded("iris") && !loaded("oculus")) return;

        try {
            // A public lookup suffices because only public API members are resolved.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");

            instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api));
            packInUse = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class));
            shadowPass = lookup.findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            // Clearing the instance handle is enough to make both queries return false.
            instance = null;
            SlateVeinminer.LOGGER.warn(
                    "[Slate Veinminer] Iris is installed but its API was not found; the preview will not adapt to shader packs");
        }
    }

    private static boolean loaded(String id) {
        try {
            return SlatePlatform.get().isModLoaded(id);
        } catch (RuntimeException e) {
            // A failed lookup counts as not loaded.
            return false;
        }
    }

    private IrisCompat() {
    }
}

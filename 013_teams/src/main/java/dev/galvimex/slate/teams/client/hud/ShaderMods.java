package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.platform.SlatePlatform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jetbrains.annotations.Nullable;

/**
 * Detection of a shader mod's shadow pass through {@code net.irisshaders.iris.api.v0.IrisApi},
 * reached by reflection so no dependency is taken. Without Iris or Oculus loaded, or when the api
 * cannot be reached, it reports no shadow pass.
 */
final class ShaderMods {
    @Nullable private static MethodHandle instance;
    @Nullable private static MethodHandle shadowPass;
    private static boolean resolved;

    /** True inside a shader mod's shadow pass; false whenever there is none to tell. */
    static boolean shadowPass() {
        if (!resolved) {
            resolve();
        }
        if (instance == null || shadowPass == null) {
            return false;
        }
        try {
            return (boolean) shadowPass.invoke(instance.invoke());
        } catch (Throwable ex) {
            // After a failing call, the handle is dropped, so later calls return false at once
            // instead of throwing every frame.
            shadowPass = null;
            return false;
        }
    }

    private static void resolve() {
        // The flag is set first, so a failed lookup is not retried every frame.
        resolved = true;
        try {
            // Without a shader mod loaded there is no pass to detect; not even the api is looked for.
            if (!SlatePlatform.get().isModLoaded("iris") && !SlatePlatform.get().isModLoaded("oculus")) {
                return;
            }
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // The public lookup is enough because getInstance and isRenderingShadowPass are public
            // api methods.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api));
            shadowPass = lookup.findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // An api that cannot be reached reads as no shadow pass.
            instance = null;
            shadowPass = null;
        }
    }

    private ShaderMods() {
    }
}

package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.stage.StageRegistries;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Turns the block entities a structure carries into objects, with no world behind them.
 * <p>
 * A block entity type that cannot be made that way is remembered and skipped from then on, and
 * logged only once.
 */
public final class BuildEntities {

    /** One complaint per type, not one per chest in the hall. */
    private static final Set<class_2591<?>> FAILED = ConcurrentHashMap.newKeySet();

    /** {@code markVirtual} looked up by name once per class; a class whose call fails is not tried again. */
    private static final Map<Class<?>, Optional<Method>> VIRTUAL = new ConcurrentHashMap<>();

    private BuildEntities() {
    }

    @Nullable
    public static class_2586 make(final class_2338 pos, final class_2680 state, @Nullable final class_2487 nbt) {
        // A state with no block entity is left out before any search of the registry.
        if (!state.method_31709()) {
            return null;
        }
        // The type is named by the save when there is one, and told by the block when there is not;
        // a saved id whose type does not fit the block gives nothing.
        class_2591<?> type = null;
        if (nbt == null || !nbt.method_10545("id")) {
            // The first registered type that takes the state is used; registry order settles it
            // when more than one does.
            for (final class_2591<?> t : class_7923.field_41181) {
                if (t.method_20526(state)) {
                    type = t;
                    break;
                }
            }
            if (type == null) {
                return null;
            }
        } else {
            final class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
            type = id == null ? null : class_7923.field_41181.method_17966(id).orElse(null);
            if (type == null || !type.method_20526(state)) {
                return null;
            }
        }
        // A type that failed once is never built again for as long as the process runs.
        if (FAILED.contains(type)) {
            return null;
        }

        final class_2586 be;
        try {
            be = type.method_11032(pos, state);
        } catch (final RuntimeException | LinkageError e) {
            // add returns true only for the first failure of a type, so the log line is written
            // once per type even across threads.
            if (FAILED.add(type)) {
                Slate.LOGGER.info("[Slate] build: {} of {} cannot be made outside a world and is not drawn in scenes ({})",
                        class_7923.field_41181.method_10221(type), state.method_26204(),
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return null;
        }
        if (be == null) {
            return null;
        }

        // Data that fails to load leaves the entity without it rather than failing the build.
        if (nbt != null) {
            try {
                // A copy of the NBT is handed over, so the caller's compound is not changed by the
                // load.
                be.method_58690(nbt.method_10553(), StageRegistries.access());
            } catch (final RuntimeException ignored) {
            }
        }
        return be;
    }

    /** Calls a public, non-static, no-argument {@code markVirtual} on the entity if its class has one. */
    public static void virtual(final class_2586 be) {
        // The lookup is cached per concrete class, including the classes that have no such method.
        final Optional<Method> m = VIRTUAL.computeIfAbsent(be.getClass(), BuildEntities::markVirtual);
        if (m.isEmpty()) {
            return;
        }
        try {
            m.get().invoke(be);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            // A class whose call throws once is marked empty and never called again.
            VIRTUAL.put(be.getClass(), Optional.empty());
        }
    }

    private static Optional<Method> markVirtual(final Class<?> type) {
        try {
            // getMethod finds public methods only, inherited ones included.
            final Method m = type.getMethod("markVirtual");
            return m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    ? Optional.of(m)
                    : Optional.empty();
        } catch (final NoSuchMethodException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Puts a frustum that holds everything into each frustum field of the level renderer that is
     * empty, so renderers that cull against it still draw while no world is loaded.
     *
     * @return what takes them out again
     */
    public static Runnable cullingAnything() {
        // Without a level renderer there is nothing to patch, and the undo does nothing.
        final class_761 renderer = class_310.method_1551().field_1769;
        if (renderer == null) {
            return () -> {
            };
        }
        final List<Field> fields = frustumFields;
        // The search is done on the first call and its result is kept, even when it finds no
        // fields.
        final List<Field> target = fields == null ? (frustumFields = discover()) : fields;
        if (target.isEmpty()) {
            return () -> {
            };
        }
        final List<Field> set = new ArrayList<>(target.size());
        for (final Field f : target) {
            try {
                // A field the renderer has already filled is left as it is and is not touched by
                // the undo.
                if (f.get(renderer) != null) {
                    continue;
                }
                // One frustum is made and shared: an orthographic box of 3e7 in every direction,
                // placed at the origin.
                if (everything == null) {
                    everything = new class_4604(new Matrix4f(),
                            new Matrix4f().ortho(-3.0E7F, 3.0E7F, -3.0E7F, 3.0E7F, -3.0E7F, 3.0E7F));
                    everything.method_23088(0.0, 0.0, 0.0);
                }
                f.set(renderer, everything);
                set.add(f);
            } catch (final ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (set.isEmpty()) {
            return () -> {
            };
        }
        return () -> {
            for (final Field f : set) {
                try {
                    // The field is cleared only if it still holds our frustum, so a frustum the
                    // renderer put there meanwhile stays.
                    if (f.get(renderer) == everything) {
                        f.set(renderer, null);
                    }
                } catch (final ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        };
    }

    /** The renderer's frustum fields, found by their type rather than their name, once. */
    @Nullable
    private static List<Field> frustumFields;

    @Nullable
    private static class_4604 everything;

    private static List<Field> discover() {
        final List<Field> out = new ArrayList<>();
        for (final Field f : class_761.class.getDeclaredFields()) {
            if (f.getType() == class_4604.class && !Modifier.isStatic(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                    out.add(f);
                } catch (final RuntimeException ignored) {
                }
            }
        }
        return out;
    }
}

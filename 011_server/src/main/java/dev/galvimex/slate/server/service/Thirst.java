package dev.galvimex.slate.server.service;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.server.SlateServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective access to the thirst of known thirst mods, so that feeding and
 * /drink can fill it and god mode can keep it from going down.
 */
final class Thirst {
    private static final Kind[] KINDS = {

        // Tough As Nails: record from ThirstHelper.getThirst, left alone when
        // ThirstHelper.isThirstEnabled reports thirst switched off.
        new Kind("toughasnails", "Tough As Nails",
            new Value("getThirst", "setThirst", 20),
            new Value("getHydration", "setHydration", 20),
            new Value("getExhaustion", "setExhaustion", 0),
            (player, record) -> run(record, "setLastThirst", -1),
            call("toughasnails.api.thirst.ThirstHelper", "getThirst"))
            .when("toughasnails.api.thirst.ThirstHelper", "isThirstEnabled"),

        // Thirst Was Taken: a PLAYER_THIRST attachment or capability on the
        // player, pushed back through updateThirstData
        new Kind("thirst", "Thirst Was Taken",
            new Value("getThirst", "setThirst", 20),
            new Value("getQuenched", "setQuenched", 20),
            new Value("getExhaustion", "setExhaustion", 0),
            (player, record) -> run(record, "updateThirstData", player),
            attached("dev.ghen.thirst.foundation.common.capability.ModAttachment", "PLAYER_THIRST"),
            attached("dev.ghen.thirst.foundation.common.capability.ModCapabilities", "PLAYER_THIRST")),

        // Legendary Survival Overhaul: AttachmentUtil.getThirstAttachment or
        // CapabilityUtil.getThirstCapability, marked dirty after a write.
        new Kind("legendarysurvivaloverhaul", "Legendary Survival Overhaul",
            new Value("getHydrationLevel", "setHydrationLevel", 20),
            new Value("getSaturationLevel", "setSaturation", 20),
            new Value("getThirstExhaustion", "setExhaustion", 0),
            (player, record) -> run(record, "setDirty"),
            call("sfiomn.legendarysurvivaloverhaul.util.AttachmentUtil", "getThirstAttachment"),
            call("sfiomn.legendarysurvivaloverhaul.util.CapabilityUtil", "getThirstCapability")),

        // Homeostatic: a capability behind Services.PLATFORM; the new values
        // are sent on as a WaterInfo through syncWaterData.
        new Kind("homeostatic", "Homeostatic",
            new Value("getWaterLevel", "setWaterLevel", 20),
            new Value("getWaterSaturationLevel", "setWaterSaturationLevel", 5),
            new Value("getWaterExhaustionLevel", "setWaterExhaustionLevel", 0),
            (player, record) -> {
                // WaterInfo is built from the values just written, read back through the record's
                // getters, so it carries what the record now holds.
                var info = Class.forName("homeostatic.common.water.WaterInfo")
                    .getConstructor(int.class, float.class, float.class)
                    .newInstance(((Number) run(record, "getWaterLevel")).intValue(),
                        ((Number) run(record, "getWaterSaturationLevel")).floatValue(),
                        ((Number) run(record, "getWaterExhaustionLevel")).floatValue());
                // PLATFORM is read again on each sync, not kept from when the record was reached.
                var platform = Class.forName("homeostatic.platform.Services").getField("PLATFORM").get(null);
                run(platform, "syncWaterData", player, info);
            },
            service("homeostatic.platform.Services", "PLATFORM", "getWaterCapabilty")),

        // Dehydration: the thirst manager comes from the player through
        // ThirstManagerAccess; its dehydration is a public field.
        new Kind("dehydration", "Dehydration",
            new Value("getThirstLevel", "setThirstLevel", 20),
            null,
            new Value("dehydration", null, 0),
            null,
            own("net.dehydration.access.ThirstManagerAccess", "getThirstManager")),

        // TerraFirmaCraft: through IPlayerInfo or the player's TFCFoodData,
        // resent with forceUpdate where the record has it.
        new Kind("tfc", "TerraFirmaCraft",
            new Value("getThirst", "setThirst", 100),
            null,
            null,
            (player, record) -> {
                // Not every record type has forceUpdate, so it is called only where the record
                // offers it.
                if (has(record, "forceUpdate")) {
                    run(record, "forceUpdate");
                }
            },
            call("net.dries007.tfc.common.player.IPlayerInfo", "get"),
            food("net.dries007.tfc.common.capabilities.food.TFCFoodData")),
    };

    /**
     * Written once under the class lock in look() and read without it; being volatile makes the
     * reach fields that find() filled in visible to any thread that sees it as true.
     */
    private static volatile boolean looked;

    /** Whether any of the systems we know about is installed and reachable. */
    static boolean present() {
        look();
        for (var kind : KINDS) {
            if (kind.reach != null) return true;
        }
        return false;
    }

    /** Fills every reachable system. A failure is logged once and turns off
     *  that system only; the others carry on. */
    static void fill(class_3222 player) {
        look();
        for (var kind : KINDS) {
            var record = kind.record(player);
            if (record == null) continue;
            try {
                // Every stat is written before sync runs, because the Homeostatic sync reads the
                // values back from the record to build its WaterInfo.
                kind.level.write(record, kind.level.full);
                if (kind.quench != null) kind.quench.write(record, kind.quench.full);
                // Wear is an exhaustion counter, so filling empties it rather than topping it up.
                if (kind.wear != null) kind.wear.write(record, 0);
                if (kind.sync != null) kind.sync.sync(player, record);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                kind.broke(error);
            }
        }
    }

    /** The current values of every system, as marks for {@link #hold}. Null if
     *  none could be read; a null entry for a system that could not be. */
    @Nullable
    static float[][] read(class_3222 player) {
        look();
        float[][] out = null;
        for (int i = 0; i < KINDS.length; i++) {
            var kind = KINDS[i];
            var record = kind.record(player);
            if (record == null) continue;
            try {
                var values = new float[] {kind.level.read(record),
                    kind.quench == null ? Float.NaN : kind.quench.read(record),
                    kind.wear == null ? Float.NaN : kind.wear.read(record)};
                // The outer array is allocated only when the first system is read, so a player
                // with no readable system gets null, not an array of nulls.
                if (out == null) out = new float[KINDS.length][];
                out[i] = values;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                kind.broke(error);
            }
        }
        return out;
    }

    /** Keeps level and quench from falling below, and wear from rising above,
     *  the marks {@link #read} took; a value that has improved becomes the new
     *  mark. */
    static void hold(class_3222 player, float[][] mark) {
        for (int i = 0; i < KINDS.length; i++) {
            // The array is indexed like KINDS, as read() built it. A null entry means the system
            // had no record or failed when the marks were taken.
            var floor = mark[i];
            if (floor == null) continue;
            var kind = KINDS[i];
            var record = kind.record(player);
            if (record == null) continue;
            try {
                floor[0] = keep(record, kind.level, floor[0], true);
                if (kind.quench != null) floor[1] = keep(record, kind.quench, floor[1], true);
                if (kind.wear != null) floor[2] = keep(record, kind.wear, floor[2], false);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                kind.broke(error);
            }
        }
    }

    private static float keep(Object record, Value value, float floor, boolean fallingIsBad)
            throws ReflectiveOperationException {
        var now = value.read(record);
        // Level and quench are restored only when they have dropped below the mark, and wear only
        // when it has risen above it. Otherwise the current value is returned as the new mark, so
        // a mark of 14 with thirst now at 17 holds 17 from then on.
        if (fallingIsBad ? now < floor : now > floor) {
            value.write(record, floor);
            return floor;
        }
        return now;
    }

    private static void look() {
        if (looked) return;
        synchronized (Thirst.class) {
            // Checked a second time inside the lock, so two threads that both saw false do not
            // both run find() on every kind.
            if (looked) return;
            for (var kind : KINDS) find(kind);
            // Set only after every kind has been searched, so a reader that sees true never finds
            // a reach still being filled in.
            looked = true;
        }
    }

    private static void find(Kind kind) {
        if (!SlatePlatform.get().isModLoaded(kind.id)) return;
        Throwable broke = null;
        for (var way : kind.ways) {
            try {
                // The first way that resolves wins. Only the first error is kept for the warning,
                // since later ways are usually fallbacks for other loader versions of the same
                // mod.
                kind.reach = way.resolve();
                break;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                if (broke == null) broke = error;
            }
        }
        if (kind.reach == null) {
            // Marked broken so a kind whose mod is loaded but unreachable is not retried.
            kind.broken = true;
            SlateServer.LOGGER.warn("[Slate Server] {} is installed but its thirst could not be reached ({}); feeding and god mode leave it alone",
                kind.name, broke);
            return;
        }
        if (kind.on != null) {
            try {
                var toggle = method(Class.forName(kind.on[0]), kind.on[1], 0, null);
                // Anything but a Boolean TRUE, including null or a non-boolean result, counts as
                // switched off. Then reach is cleared without marking the kind broken.
                if (!Boolean.TRUE.equals(toggle.invoke(null))) {
                    kind.reach = null;
                    SlateServer.LOGGER.info("[Slate Server] {} is installed with its thirst switched off: there is no thirst to fill or hold", kind.name);
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // no toggle to consult; treated as switched on
            }
        }
        SlateServer.LOGGER.info("[Slate Server] {} found: feeding and /drink fill its thirst, and it does not go down in god mode", kind.name);
    }

    /** One thirst system: where it keeps its numbers, and how to reach that
     *  record from a player. */
    private static final class Kind {
        final String id;
        final String name;
        final Value level;
        @Nullable final Value quench;
        /** An exhaustion counter: emptied on fill and kept from rising. */
        @Nullable final Value wear;
        @Nullable final Sync sync;
        /** Ways to reach the record from a player, tried in order until one
         *  resolves. */
        final Resolve[] ways;
        /** A static zero-arg boolean call that reports whether the system is
         *  switched on. */
        @Nullable String[] on;
        @Nullable Reach reach;
        boolean broken;

        Kind(String id, String name, Value level, @Nullable Value quench, @Nullable Value wear,
                @Nullable Sync sync, Resolve... ways) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.quench = quench;
            this.wear = wear;
            this.sync = sync;
            this.ways = ways;
        }

        Kind when(String owner, String method) {
            on = new String[] {owner, method};
            return this;
        }

        /** The record a player carries now, or null if it cannot be had. */
        @Nullable
        Object record(class_3222 player) {
            var reach = this.reach;
            // A kind that was never found, was switched off, or has broken gives no record, so
            // fill, read and hold skip it silently.
            if (reach == null || broken) return null;
            try {
                var record = reach.of(player);
                // The stat accessors are looked up against the runtime class of the first record
                // found, because the record type is only known once a player carries one. Until
                // then, a player without a record leaves them unresolved.
                if (record != null && !level.resolved()) {
                    level.resolve(record.getClass());
                    if (quench != null) quench.resolve(record.getClass());
                    if (wear != null) wear.resolve(record.getClass());
                }
                return record;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                broke(error);
                return null;
            }
        }

        void broke(Throwable error) {
            // Only the first failure is logged. After that reach is null, so record() hands back
            // null and the system is skipped without further noise.
            if (broken) return;
            broken = true;
            reach = null;
            // A reflective call wraps what the mod threw in an InvocationTargetException; its
            // cause is logged instead, because the wrapper's own message says nothing.
            var cause = error instanceof InvocationTargetException ite && ite.getCause() != null
                ? ite.getCause() : error;
            SlateServer.LOGGER.warn("[Slate Server] {}'s thirst could not be read or set ({}); feeding and god mode leave it alone from now on",
                name, cause.toString());
        }
    }

    /** One stat inside a record: how to read it, how to write it, and what
     *  full is. Without a setter name, {@code get} names a public field. */
    private static final class Value {
        final String get;
        @Nullable final String set;
        final float full;
        @Nullable Method getter;
        @Nullable Method setter;
        @Nullable Field field;
        /** The numeric type written back, once found. */
        @Nullable Class<?> type;

        Value(String get, @Nullable String set, float full) {
            this.get = get;
            this.set = set;
            this.full = full;
        }

        boolean resolved() {
            return type != null;
        }

        void resolve(Class<?> owner) throws ReflectiveOperationException {
            if (set == null) {
                field = owner.getField(get);
                // A public field may have any type. write() treats anything that is not int or
                // double as float, and read() expects a Number back.
                type = field.getType();
                return;
            }
            getter = method(owner, get, 0, null);
            setter = method(owner, set, 1, Thirst::numeric);
            // The setter is matched on one int, float or double parameter, so write() always has a
            // known numeric type to coerce into.
            type = setter.getParameterTypes()[0];
        }

        float read(Object record) throws ReflectiveOperationException {
            var raw = field != null ? field.get(record) : getter.invoke(record);
            return ((Number) raw).floatValue();
        }

        void write(Object record, float value) throws ReflectiveOperationException {
            // The value is coerced to the setter's or field's own type, because Method.invoke and
            // Field.set do not narrow a Float to an int. An int rounds to nearest, so a mark of
            // 19.6 is written as 20.
            Object coerced = type == int.class
                ? Integer.valueOf(Math.round(value))
                : type == double.class
                    ? (Object) Double.valueOf(value)
                    : Float.valueOf(value);
            if (field != null) {
                field.set(record, coerced);
            } else {
                setter.invoke(record, coerced);
            }
        }
    }

    /** The way through to a record, resolved once the system is known to be
     *  loaded. Throws if what it expects is not there. */
    @FunctionalInterface
    private interface Resolve {
        Reach resolve() throws ReflectiveOperationException;
    }

    /** A player to that system's record, or null for a player that carries
     *  none, which is not a failure. */
    @FunctionalInterface
    private interface Reach {
        @Nullable
        Object of(class_3222 player) throws ReflectiveOperationException;
    }

    /** Run after the numbers are written. */
    @FunctionalInterface
    private interface Sync {
        void sync(class_3222 player, Object record) throws ReflectiveOperationException;
    }

    /** {@code owner.method(player)}: a static function of the player. An
     *  Optional or a LazyOptional result is unwrapped. */
    private static Resolve call(String owner, String method) {
        return () -> {
            var body = method(Class.forName(owner), method, 1, Thirst::takesPlayer);
            // A non-static match would make invoke(null, ...) fail on every player. It is rejected
            // here so the next way in the list is tried instead.
            if (!Modifier.isStatic(body.getModifiers())) {
                throw new NoSuchMethodException(owner + "." + method + " is not static");
            }
            return player -> unwrap(body.invoke(null, player));
        };
    }

    /** {@code owner.FIELD.method(player)}: a shared service instance whose
     *  method takes the player. */
    private static Resolve service(String owner, String field, String method) {
        return () -> {
            var target = Class.forName(owner).getField(field).get(null);
            // A service field that is still null would fail later on every call. Rejecting it here
            // lets the resolver fall through to the next way.
            if (target == null) {
                throw new NoSuchFieldException(owner + "." + field + " is not set");
            }
            var body = method(target.getClass(), method, 1, Thirst::takesPlayer);
            return player -> unwrap(body.invoke(target, player));
        };
    }

    /** {@code player.method()}: called on the player itself, when the player
     *  implements {@code owner}. */
    private static Resolve own(String owner, String method) {
        return () -> {
            var host = Class.forName(owner);
            var body = method(host, method, 0, null);
            // A player that does not implement the interface carries no manager. That is reported
            // as no record, not as a failure.
            return player -> host.isInstance(player) ? body.invoke(player) : null;
        };
    }

    /** {@code player.getData(KEY)} or {@code player.getCapability(KEY)}, with
     *  the key taken from a static field. */
    private static Resolve attached(String owner, String field) {
        return () -> {
            var key = Class.forName(owner).getField(field).get(null);
            if (key == null) {
                throw new NoSuchFieldException(owner + "." + field + " is not set");
            }
            Method byKey = null;
            for (var name : new String[]{"getData", "getCapability"}) {
                // The key's runtime class decides which overload matches, since getData and
                // getCapability both take one argument whose type differs between loaders.
                byKey = takes(class_3222.class, name, key.getClass());
                if (byKey != null) break;
            }
            if (byKey == null) {
                throw new NoSuchMethodException("no getData or getCapability on players takes "
                    + key.getClass().getName());
            }
            var get = byKey;
            return player -> unwrap(get.invoke(player, key));
        };
    }

    /** The player's own food data, when it is of the given class. */
    private static Resolve food(String owner) {
        return () -> {
            var type = Class.forName(owner);
            // The food data is fetched twice: once to test its class and once to return it.
            return player -> type.isInstance(player.method_7344())
                ? player.method_7344() : null;
        };
    }

    /** Opens an Optional or a LazyOptional; anything else is returned as is. */
    @Nullable
    private static Object unwrap(@Nullable Object found) throws ReflectiveOperationException {
        if (found instanceof Optional<?> optional) return optional.orElse(null);
        if (found != null && found.getClass().getName().endsWith("LazyOptional")) {
            // A LazyOptional is opened through its resolve method, which returns an Optional, so
            // the recursion unwraps that Optional as well.
            return unwrap(run(found, "resolve"));
        }
        return found;
    }

    private static boolean numeric(Class<?> type) {
        return type == int.class || type == float.class || type == double.class;
    }

    private static boolean takesPlayer(Class<?> param) {
        // The parameter must accept a server player, so it may be declared as the player type or
        // any supertype of it.
        return param.isAssignableFrom(class_3222.class);
    }

    private static Method method(Class<?> owner, String name, int arity, @Nullable Predicate<Class<?>> where)
            throws NoSuchMethodException {
        for (var method : owner.getMethods()) {
            if (method.getName().equals(name)
                && method.getParameterCount() == arity
                && (where == null || where.test(method.getParameterTypes()[0]))) {
                return callable(method);
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    @Nullable
    private static Method takes(Class<?> owner, String name, Class<?> key) throws NoSuchMethodException {
        for (var method : owner.getMethods()) {
            if (method.getName().equals(name)
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(key)) {
                return callable(method);
            }
        }
        return null;
    }

    /** A method declared in a non-public class is looked up again on a public
     *  superclass or interface; setAccessible is only used when no public
     *  declaration is found. */
    private static Method callable(Method method) {
        // getMethods() can return a public method declared on a non-public class, and invoking
        // that can fail with an access error. The same method reached through a public supertype
        // can be invoked normally.
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) return method;
        var queue = new ArrayDeque<Class<?>>(List.of(method.getDeclaringClass()));
        while (!queue.isEmpty()) {
            var owner = queue.poll();
            if (Modifier.isPublic(owner.getModifiers())) {
                try {
                    var up = owner.getMethod(method.getName(), method.getParameterTypes());
                    // getMethod can return a declaration inherited from further up the hierarchy,
                    // so its declaring class is checked again.
                    if (Modifier.isPublic(up.getDeclaringClass().getModifiers())) return up;
                } catch (NoSuchMethodException ignored) {
                    // this type does not carry the method
                }
            }
            if (owner.getSuperclass() != null) queue.add(owner.getSuperclass());
            queue.addAll(List.of(owner.getInterfaces()));
        }
        // Used only when no public supertype declares the method. This can still throw where the
        // module system refuses access.
        method.setAccessible(true);
        return method;
    }

    private static boolean has(Object target, String name) {
        for (var method : target.getClass().getMethods()) {
            if (method.getName().equals(name)) return true;
        }
        return false;
    }

    @Nullable
    private static Object run(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (var method : target.getClass().getMethods()) {
            // The first method whose name, count and argument types fit is used. Among overloads
            // that all fit, the order of getMethods() decides.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            var types = method.getParameterTypes();
            var fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = fits(types[i], args[i]);
            }
            if (fits) return callable(method).invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static boolean fits(Class<?> param, Object arg) {
        // Boxed arguments are matched only against their own primitive, so an Integer does not fit
        // a long or a float parameter.
        if (!param.isPrimitive()) return param.isInstance(arg);
        return param == int.class ? arg instanceof Integer
            : param == float.class ? arg instanceof Float
            : param == boolean.class ? arg instanceof Boolean
            : param == double.class && arg instanceof Double;
    }

    private Thirst() {
    }
}

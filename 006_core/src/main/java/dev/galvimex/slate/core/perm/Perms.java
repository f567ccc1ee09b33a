package dev.galvimex.slate.core.perm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's permission checks. Nodes are dotted (`module.action`), default to an
 * op level, and are checked through an installed {@link Resolver} or the plain
 * op-level fallback when none is installed or it declines.
 */
public final class Perms {

    /**
     * Resolves a check through an external permissions layer. Return {@code null}
     * to defer to the op-level fallback.
     */
    public interface Resolver {
        @Nullable Boolean has(class_3222 player, String node);

        /** Resolves a numeric limit, or {@code null} to use the fallback. */
        default @Nullable Integer number(class_3222 player, String node) {
            return null;
        }

        /**
         * Resolves a node for a <em>possibly offline</em> player. {@code null} = no
         * opinion; a provider that cannot answer simply declines.
         */
        default @Nullable Boolean hasOffline(UUID player, String node) {
            return null;
        }
    }

    private static volatile @Nullable Resolver resolver;

    /** Installs (or clears, for {@code null}) the resolver. */
    public static void install(@Nullable Resolver r) {
        resolver = r;
    }

    /** Whether an external permissions layer is currently installed. */
    public static boolean installed() {
        return resolver != null;
    }

    /**
     * A typed permission node: either a <em>toggle</em> (a minimum op level) or a
     * <em>number</em> (a limit).
     *
     * @param id           dotted {@code module.action} (the check key)
     * @param defaultLevel minimum op level, toggles
     * @param number       {@code true} for a number, {@code false} for a toggle
     * @param defaultNumber the default limit, numbers only
     */
    public record Node(String id, int defaultLevel, boolean number, int defaultNumber) {
        /** The owning module - the id's first segment. */
        public String module() {
            int dot = id.indexOf('.');
            // An id without a dot is its own module, and path() then returns the empty string.
            return dot < 0 ? id : id.substring(0, dot);
        }

        /** The action within the module - the id past the first dot. */
        public String path() {
            int dot = id.indexOf('.');
            return dot < 0 ? "" : id.substring(dot + 1);
        }

        /** The language key of this node's description: {@code <module>.perm.<path>}. */
        public String descriptionKey() {
            return module() + ".perm." + path();
        }
    }

    private static final Map<String, Node> NODES = new ConcurrentHashMap<>();

    /**
     * The ids a module declared via {@link #declare}/{@link #declareNumber} - as
     * opposed to nodes only seen at a check.
     */
    private static final Set<String> DECLARED = ConcurrentHashMap.newKeySet();

    private Perms() { }

    /** A toggle with a minimum op level. */
    public static Node declare(String id, int defaultLevel) {
        return put(new Node(id, clampLevel(defaultLevel), false, 0));
    }

    /** A numeric limit with a default. */
    public static Node declareNumber(String id, int defaultNumber) {
        return put(new Node(id, 0, true, defaultNumber));
    }

    /** Declaration is idempotent by id; the first declaration's metadata wins. */
    private static synchronized Node put(Node node) {
        Node old = NODES.get(node.id());
        // A node first registered by a check, not a declaration, is replaced here by the declared
        // metadata; only a second declaration is ignored.
        if (old != null && DECLARED.contains(node.id())) return old;
        NODES.put(node.id(), node);
        DECLARED.add(node.id());
        return node;
    }

    /** Every known node, declared or only seen at a check, sorted by id. */
    public static List<Node> declared() {
        // A copy, so callers may sort or change it without touching the registry.
        List<Node> out = new ArrayList<>(NODES.values());
        out.sort(Comparator.comparing(Node::id));
        return out;
    }

    /** The node for this id, or {@code null} if none is known. */
    public static @Nullable Node node(String id) {
        return NODES.get(id);
    }

    /** Whether {@code id} was declared via {@link #declare}/{@link #declareNumber} (vs. only seen at a check). */
    public static boolean isDeclared(String id) {
        return DECLARED.contains(id);
    }

    /** Clamps to an op level 0..4. */
    private static int clampLevel(int level) {
        // For example 7 becomes 4 and -2 becomes 0.
        return Math.max(0, Math.min(4, level));
    }

    /** True if the player passes the node, falling back to an op-level check. */
    public static boolean has(class_3222 player, String node, int fallbackLevel) {
        // Reaching a check registers the node (first-seen only), with the level the
        // call site asked for.
        if (!NODES.containsKey(node)) NODES.putIfAbsent(node, new Node(node, clampLevel(fallbackLevel), false, 0));
        // Read the volatile once so a concurrent install cannot swap the resolver between the null
        // test and the call.
        Resolver r = resolver;
        if (r != null) {
            Boolean result = r.has(player, node);
            if (result != null) return result;
        }
        // A fallback level of 0 or below passes everyone without consulting the player's op level.
        return fallbackLevel <= 0 || player.method_5687(fallbackLevel);
    }

    /** True if the source passes the node (players go through the resolver; non-players use the op level). */
    public static boolean has(class_2168 source, String node, int fallbackLevel) {
        class_3222 p = source.method_44023();
        if (p != null) return has(p, node, fallbackLevel);
        // Non-player sources such as the console or command blocks never reach the resolver.
        return fallbackLevel <= 0 || source.method_9259(fallbackLevel);
    }

    /** A toggle's level from the node itself. */
    public static boolean has(class_3222 player, Node node) {
        return has(player, node.id(), node.defaultLevel());
    }

    /** A toggle's level from the node itself. */
    public static boolean has(class_2168 source, Node node) {
        return has(source, node.id(), node.defaultLevel());
    }

    /** The numeric limit the player holds for the node, else the declared default. */
    public static int number(class_3222 player, Node node) {
        return number(player, node.id(), node.defaultNumber());
    }

    /** The numeric limit the player holds for the node, else the given fallback. */
    public static int number(class_3222 player, String node, int fallback) {
        // A numeric node first seen here records the call site's fallback as its default, with
        // level 0.
        if (!NODES.containsKey(node)) NODES.putIfAbsent(node, new Node(node, 0, true, fallback));
        Resolver r = resolver;
        if (r != null) {
            Integer n = r.number(player, node);
            // The resolver's value is returned as is, with no clamping, so a negative or zero
            // limit passes through.
            if (n != null) return n;
        }
        return fallback;
    }
}

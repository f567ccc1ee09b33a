package dev.galvimex.slate.menu.client.stats.data;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * The keys the stats pages are written against, and how a key is taken apart.
 *
 * <p>A key is a string of the form {@code "minecraft:mined|minecraft:diamond_ore"}:
 * a stat type and an id. An id of {@code *} asks for the total across the type
 * rather than one number.
 */
public final class StatKeys {

    /** One vanilla {@code minecraft:custom} stat. The id is a stat id. */
    public static final String CUSTOM = "minecraft:custom";

    /**
     * Types are full ids; a key joins one to an id with a single |.
     */
    public static final String MINED = "minecraft:mined";
    public static final String CRAFTED = "minecraft:crafted";
    public static final String USED = "minecraft:used";
    public static final String BROKEN = "minecraft:broken";
    public static final String PICKED_UP = "minecraft:picked_up";
    public static final String DROPPED = "minecraft:dropped";
    public static final String KILLED = "minecraft:killed";
    public static final String KILLED_BY = "minecraft:killed_by";

    /** A key split into its type and its value. */
    public record Parsed(String type, String value) {
        /** The value as an id, or {@code null} when it is not a valid one. */
        @Nullable
        public class_2960 id() {
            // Null for strings that are not valid ids, including the * total marker.
            return class_2960.method_12829(value);
        }

        /** Whether this asks for the total across the type rather than one id. */
        public boolean total() {
            return "*".equals(value);
        }
    }

    /** {@code "minecraft:mined|minecraft:diamond_ore"}. */
    public static String key(String type, class_2960 id) {
        // The id's toString carries its namespace, so the result matches keys read from a counter.
        return type + "|" + id;
    }

    /** A {@code minecraft:custom} stat, from its path: {@code custom("jump")}. */
    public static String custom(String path) {
        return CUSTOM + "|minecraft:" + path;
    }

    /** A {@code minecraft:custom} stat, from its own id. */
    public static String custom(class_2960 id) {
        return CUSTOM + "|" + id;
    }

    /** Returns {@code null} when there is no {@code |}, or when the type or value is empty. */
    @Nullable
    public static Parsed parse(String key) {
        int bar = key.indexOf('|');
        // Splits at the first bar, so a bar inside the value stays in it; a leading bar or a
        // trailing bar gives null.
        if (bar <= 0 || bar == key.length() - 1) return null;
        return new Parsed(key.substring(0, bar), key.substring(bar + 1));
    }

    /**
     * Constants and helpers only.
     */
    private StatKeys() {}
}

package dev.galvimex.slate.core.client;

import java.util.Locale;

import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Slate's keybind helpers — a KeyMapping plus an optional modifier
 * (shift / ctrl / alt). The modifiers themselves are kept by an installed
 * {@link Modifiers} backing; without one, bindings have no modifier.
 */
public final class KeyBinds {
    @Nullable
    private static Modifiers modifiers;

    private KeyBinds() {}

    /** Installs the modifier backing. */
    public static void install(Modifiers impl) {
        modifiers = impl;
    }

    /** Whether modifiers are supported, i.e. a backing is installed. */
    public static boolean supported() {
        return modifiers != null;
    }

    /** @return the binding's modifier (shift/ctrl/alt), or "" for none */
    public static String modifier(class_304 mapping) {
        // Without a backing every binding reports no modifier, so save() writes the plain key.
        return modifiers == null ? "" : modifiers.of(mapping);
    }

    /** The registered default modifier — {@link #reset} restores it. */
    public static String defaultModifier(class_304 mapping) {
        return modifiers == null ? "" : modifiers.defaultOf(mapping);
    }

    /**
     * Rebinds; the modifier tags along. Without a backing the modifier
     * is ignored rather than half-applied.
     */
    public static void bind(class_304 mapping, class_3675.class_306 key, String modifier) {
        if (modifiers != null) {
            modifiers.bind(mapping, key, modifier);
        } else {
            // Without a backing only the key is set and the modifier argument is dropped.
            mapping.method_1422(key);
        }
    }

    /** Restores key AND modifier to the registered defaults. */
    public static void reset(class_304 mapping) {
        bind(mapping, mapping.method_1429(), defaultModifier(mapping));
    }

    /** @return the shift/ctrl/alt slug for a modifier keyCode, or "" for anything else */
    public static String modifierOf(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> "ctrl";
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> "alt";
            default -> "";
        };
    }

    /** The modifier currently held, by the vanilla conveniences ("" for none) — the press-time side of modifierOf. */
    public static String held() {
        // When several are held, ctrl wins over shift and shift over alt.
        return class_437.method_25441() ? "ctrl"
                : class_437.method_25442() ? "shift"
                : class_437.method_25443() ? "alt" : "";
    }

    /** Save encoding for the options file: {@code "key"} or {@code "key:modifier"}. */
    public static String save(class_304 mapping) {
        String modifier = modifier(mapping);
        // Example: a key saved with ctrl becomes "<key>:ctrl"; with no modifier it is just the key
        // name.
        return modifier.isEmpty() ? mapping.method_1428() : mapping.method_1428() + ":" + modifier;
    }

    /**
     * The registered default in save encoding — {@code "key"} or
     * {@code "key:modifier"}.
     */
    public static String saveDefault(class_304 mapping) {
        String modifier = defaultModifier(mapping);
        return modifier.isEmpty()
                ? mapping.method_1429().method_1441()
                : mapping.method_1429().method_1441() + ":" + modifier;
    }

    /** Parses the key part of an encoded binding; unbound when absent or unknown. */
    public static class_3675.class_306 key(@Nullable String saved) {
        if (saved == null || saved.isEmpty()) {
            return class_3675.field_16237;
        }
        // Only the first colon separates key from modifier; everything after it is the modifier.
        int colon = saved.indexOf(':');
        try {
            // A parse failure on an unknown name is turned into unbound instead of propagating.
            return class_3675.method_15981(colon < 0 ? saved : saved.substring(0, colon));
        } catch (RuntimeException e) {
            // Unknown key names fall back to unbound.
            return class_3675.field_16237;
        }
    }

    /** Parses the modifier part of an encoded binding, "" when absent or unknown. */
    public static String modifier(@Nullable String saved) {
        if (saved == null) {
            return "";
        }
        int colon = saved.indexOf(':');
        // The modifier is trimmed and lowercased, so "key: Shift" reads as "shift".
        String modifier = colon < 0 ? "" : saved.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
        return switch (modifier) {
            case "shift", "ctrl", "alt" -> modifier;
            // "control" is accepted as an alias and normalised to "ctrl".
            case "control" -> "ctrl";
            default -> "";
        };
    }

    /**
     * Modifier backing; only ever called when {@link #supported} says so.
     */
    public interface Modifiers {
        String of(class_304 mapping);

        String defaultOf(class_304 mapping);

        void bind(class_304 mapping, class_3675.class_306 key, String modifier);
    }
}

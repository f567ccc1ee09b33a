// Stand-in for Minecraft's InputConstants: key names and codes, and which keys are held. With no GLFW
// window, the held keys are the ones the KeyboardHandler stand-in was told about.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;
    public static final int KEY_LWIN = 343;
    public static final int KEY_RWIN = 347;
    public static final int KEY_SPACE = 32;
    public static final int KEY_RETURN = 257;
    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_HOME = 268;
    public static final int KEY_F = 70;
    public static final int KEY_V = 86;
    public static final int KEY_MINUS = 45;
    public static final int KEY_EQUALS = 61;
    public static final int KEY_NUMPADENTER = 335;

    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Set<Integer> HELD = new HashSet<>();

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(32, "space");
        NAMES.put(256, "escape");
        NAMES.put(257, "enter");
        NAMES.put(258, "tab");
        NAMES.put(259, "backspace");
        NAMES.put(261, "delete");
        NAMES.put(262, "right");
        NAMES.put(263, "left");
        NAMES.put(264, "down");
        NAMES.put(265, "up");
        NAMES.put(KEY_LSHIFT, "left.shift");
        NAMES.put(KEY_LCONTROL, "left.control");
        NAMES.put(KEY_LALT, "left.alt");
        NAMES.put(KEY_LWIN, "left.win");
        NAMES.put(KEY_RSHIFT, "right.shift");
        NAMES.put(KEY_RCONTROL, "right.control");
        NAMES.put(KEY_RALT, "right.alt");
        NAMES.put(KEY_RWIN, "right.win");
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** The key a key code (or, for an unknown code, a scan code) names. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The key a saved name such as {@code key.keyboard.f} or {@code key.mouse.left} stands for. */
    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        // Beyond keys made so far, only NAMES entries, one letter or digit, and f plus a number
        // are known; Minecraft knows every GLFW key name.
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix)) {
                String rest = name.substring(type.prefix.length() + 1);
                int code = type == Type.MOUSE ? mouseCode(rest) : keyCode(rest);
                if (code != Integer.MIN_VALUE) return type.getOrCreate(code);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Whether {@code key} is held down on {@code window}. */
    public static boolean isKeyDown(long window, int key) {
        // The window is ignored; Minecraft asks GLFW for that window's key.
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Records a key or mouse button going down or up (called by the input handlers). */
    public static void setHeld(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key); else HELD.remove(key);
        }
    }

    private static int mouseCode(String rest) {
        return switch (rest) {
            case "left" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> rest.matches("\\d+") ? Integer.parseInt(rest) - 1 : Integer.MIN_VALUE;
        };
    }

    private static int keyCode(String rest) {
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            if (e.getValue().equals(rest)) return e.getKey();
        }
        if (rest.length() == 1) {
            char c = Character.toUpperCase(rest.charAt(0));
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') return c;
        }
        if (rest.matches("f\\d{1,2}")) return 289 + Integer.parseInt(rest.substring(1));
        return Integer.MIN_VALUE;
    }

    /** A key of one kind (keyboard key, scan code or mouse button) with its code. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The saved name, e.g. {@code key.keyboard.f}. */
        public String getName() {
            return name;
        }

        /** What a player reads for this key. */
        public Component getDisplayName() {
            if (value == -1) return Component.translatable("key.keyboard.unknown");
            if (type == Type.MOUSE) {
                return value <= 2 ? Component.translatable(name)
                        : Component.translatable("key.mouse", value + 1);
            }
            String rest = name.substring(name.lastIndexOf('.') + 1);
            // A one-character name shows as itself here; Minecraft takes the name from GLFW, which
            // follows the keyboard layout.
            return rest.length() == 1 ? Component.literal(rest.toUpperCase(Locale.ROOT)) : Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The kinds of key, each with the prefix its saved names start with. */
    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The one key of this kind with {@code code}. */
        public Key getOrCreate(int code) {
            synchronized (keys) {
                // Not computeIfAbsent: reaching BY_NAME may first initialise this class, whose UNKNOWN
                // key is made in this same map.
                Key key = keys.get(code);
                if (key == null) {
                    key = new Key(prefix + "." + suffix(code), this, code);
                    synchronized (BY_NAME) {
                        BY_NAME.put(key.getName(), key);
                    }
                    keys.put(code, key);
                }
                return key;
            }
        }

        private String suffix(int code) {
            if (code == -1) return "unknown";
            if (this == MOUSE) {
                return switch (code) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(code + 1);
                };
            }
            if (this == SCANCODE) return String.valueOf(code);
            String named = NAMES.get(code);
            if (named != null) return named;
            if (code >= 290 && code <= 314) return "f" + (code - 289);
            if (code >= 32 && code < 127) return String.valueOf((char) code).toLowerCase(Locale.ROOT);
            return String.valueOf(code);
        }
    }
}

package dev.galvimex.slate.veinminer.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.veinminer.SlateVeinminer;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's keybinds and the category they sit in.
 * <p>
 * Only {@link #ACTIVATE} is bound by default.
 */
public final class VeinKeys {

    /**
     * Translation key of the category in the controls screen.
     */
    public static final String CATEGORY = "key.categories.slate_veinminer";

    /** While held (or toggled), the vein miner is active. */
    public static final KeyMapping ACTIVATE = new KeyMapping(
            "key.slate_veinminer.activate",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_GRAVE_ACCENT,
            CATEGORY);

    /**
     * NEXT_SHAPE and PREVIOUS_SHAPE start unbound; the scroll wheel is the usual way to cycle.
     */
    public static final KeyMapping NEXT_SHAPE = new KeyMapping(
            "key.slate_veinminer.next_shape",
            InputConstants.Type.KEYSYM,
            devKey("nextShapeKey"), // unbound unless set by the dev property
            CATEGORY);

    public static final KeyMapping PREVIOUS_SHAPE = new KeyMapping(
            "key.slate_veinminer.previous_shape",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            CATEGORY);

    private static boolean registered;

    /** Key code from a dev property; {@link InputConstants#UNKNOWN} when unset or not a number. */
    private static int devKey(String name) {
        try {
            String v = SlateVeinminer.devProperty(name);
            // A property that is not a number leaves the key unbound instead of failing class
            // loading.
            return v.isEmpty() ? InputConstants.UNKNOWN.getValue() : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return InputConstants.UNKNOWN.getValue();
        }
    }

    /**
     * Idempotent, since VeinClient.init can run first and call it.
     */
    public static synchronized void init() {
        if (registered) return;
        registered = true;
        SlateKeys.register(ACTIVATE);
        SlateKeys.register(NEXT_SHAPE);
        SlateKeys.register(PREVIOUS_SHAPE);
    }

    private VeinKeys() {}
}

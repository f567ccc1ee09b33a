/*
 * Paints the panel's text and textured quads into a draw context's vertex buffers, between a begin
 * and an end call. begin stores the context's buffer source and a snapshot of its pose matrix in
 * static fields; word, texture, icon and sprite draw through them, and end clears them. Text and
 * texture render types are swapped for cached twins that keep the same vertex format, mode and
 * setup and clear actions. texture must run before icon or sprite, because quad draws nothing
 * while no buffer is selected.
 */
package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** What the panel paints with. */
final class LookCanvas {
    /**
     * Light value passed with every text call and with every vertex.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Icons are 16-pixel cells in an atlas 256 wide and 16 pixels tall per row, so an icon at u =
     * 32 maps to u0 = 32 / 256 = 0.125 and u1 = 48 / 256 = 0.1875.
     */
    private static final float ATLAS_W = 256;
    private static final float ATLAS_H = Icon.rows() * 16;

    /** One unsorted twin of every text render type used. */
    private static final Map<class_1921, class_1921> UNSORTED = new IdentityHashMap<>();

    /**
     * Passed to the font in place of the real buffer source, so every buffer it requests is
     * rerouted to the twin.
     */
    private static final Words WORDS = new Words();
    /**
     * Scratch vector shared by every corner call and overwritten each time.
     */
    private static final Vector3f AT = new Vector3f();

    /**
     * All three are null outside begin and end; quads stays null until texture is called.
     */
    @Nullable private static class_4597.class_4598 source;
    @Nullable private static Matrix4f pose;
    @Nullable private static class_4588 quads;

    private LookCanvas() {}

    /**
     * Must be called before any drawing in a frame.
     */
    static void begin(class_332 gfx) {
        source = gfx.method_51450();
        // Snapshot of the current pose; every vertex is transformed by it.
        pose = gfx.method_51448().method_23760().method_23761();
        WORDS.into = source;
        // Reset so a buffer from an earlier frame is never written to.
        quads = null;
    }

    static void end() {
        source = null;
        pose = null;
        WORDS.into = null;
        quads = null;
    }

    /** Drops the cached twins. */
    static void reloaded() {
        // The next call to unsorted rebuilds each twin from the current render types.
        UNSORTED.clear();
    }

    static void word(class_327 font, class_5481 words, int x, int y, int color, boolean shadow) {
        font.method_22942(words, x, y, color, shadow, pose, WORDS, class_327.class_6415.field_33993, 0, FULL_BRIGHT);
    }

    /** Same format and render state, but not sorted on upload. */
    private static class_1921 unsorted(class_1921 text) {
        // Identity lookup, so only the very same render type object hits the cache.
        class_1921 twin = UNSORTED.get(text);
        if (twin == null) {
            // Only quad types in this one vertex format get a twin; the rest pass through.
            if (text.method_23031() != class_290.field_20888
                    || text.method_23033() != class_293.class_5596.field_27382) return text;
            // Copies format and mode, reserves 1536 for the buffer, passes false for both flags
            // and reuses the original's setup and clear actions.
            twin = new class_1921("slate_lookat_text", text.method_23031(), text.method_23033(), 1536,
                    false, false, ((class_4668) (Object) text)::method_23516,
                    ((class_4668) (Object) text)::method_23518) {};
            UNSORTED.put(text, twin);
        }
        return twin;
    }

    private static final class Words implements class_4597 {
        @Nullable class_4597.class_4598 into;

        @Override
        public class_4588 getBuffer(class_1921 type) {
            // into is set only between begin and end.
            return into.getBuffer(unsorted(type));
        }
    }

    /**
     * Selects the buffer that later icon and sprite quads write into; calling it again switches
     * buffers.
     */
    static void texture(class_2960 texture) {
        quads = source.getBuffer(unsorted(class_1921.method_23028(texture)));
    }

    static void icon(Icon icon, int x, int y, int size, int color) {
        quad(x, y, size, icon.u() / ATLAS_W, icon.v() / ATLAS_H, (icon.u() + 16) / ATLAS_W, (icon.v() + 16) / ATLAS_H, color);
    }

    static void sprite(class_1058 sprite, int x, int y, int size, int color) {
        quad(x, y, size, sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575(), color);
    }

    private static void quad(int x, int y, int size, float u0, float v0, float u1, float v1, int color) {
        // Skips the quad when alpha is under 26 of 255; 0x19FFFFFF has alpha 25 and is dropped.
        if (quads == null || (color >>> 24) < 26) return;
        // Corners go top-left, bottom-left, bottom-right, top-right, with each UV matching its
        // corner.
        corner(x, y, u0, v0, color);
        corner(x, y + size, u0, v1, color);
        corner(x + size, y + size, u1, v1, color);
        corner(x + size, y, u1, v0, color);
    }

    private static void corner(float x, float y, float u, float v, int color) {
        // Position is moved by the pose snapshot, at depth 0.
        pose.transformPosition(x, y, 0f, AT);
        // Attributes are written in the order position, color, UV, light.
        quads.method_22912(AT.x, AT.y, AT.z).method_39415(color).method_22913(u, v).method_60803(FULL_BRIGHT);
    }
}

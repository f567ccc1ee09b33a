package dev.galvimex.slate.menu.client.infohud;

import dev.galvimex.slate.menu.SlateMenu;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A string's glyph quads, recorded once from what the font draws and then replayed, placed, scaled and tinted, into unsorted
 * copies of the font's render types. When the font draws in a way that cannot be recorded, recording stops for good and the
 * HUD draws its text through the font as usual.
 */
final class BakedText {

    /** Full brightness as packed light coordinates; text here is always drawn fullbright. */
    static final int FULL_BRIGHT = 0xF000F0;

    /** Identity pose: recorded corners are in the font's own units, at the origin. */
    private static final Matrix4f ORIGIN = new Matrix4f();
    /** Scratch for transforming recorded corners. */
    private static final Vector3f AT = new Vector3f();

    private static final Recorder RECORDER = new Recorder();

    /** The unsorted copy of each text render type, keyed by the original. */
    private static final Map<class_1921, class_1921> UNSORTED = new IdentityHashMap<>();
    /** Bumped whenever baked text may be stale; a baking from an older epoch is recorded again. */
    private static int epoch = 1;
    /** Set once recording fails; from then on the HUD draws text the ordinary way. */
    private static boolean broken;
    /** The recording of a space, whose quad gives the font's white texel and its render type. */
    private static final BakedText WHITE = new BakedText();
    private static float whiteU;
    private static float whiteV;
    private static class_1921 whiteType;

    /** Recorded corners: position, texture coordinates, tint and light per corner. */
    private float[] xyz = new float[0];
    private float[] uv = new float[0];
    private int[] tint = new int[0];
    private int[] light = new int[0];
    /** Consecutive corners drawn with the same render type, and the corner each run ends at. */
    private class_1921[] runType = new class_1921[1];
    private int[] runEnd = new int[1];
    private int count;
    private int runs;
    private String bakedOf = "";
    private boolean bakedShadow;
    private int bakedEpoch;

    /** Makes every baked string record again on its next draw. */
    static void invalidate() {
        epoch++;
    }

    /** Resources were reloaded: render types may have been rebuilt, so the copies are dropped too. */
    static void reloaded() {
        epoch++;
        UNSORTED.clear();
        HudCanvas.reloaded();
    }

    static boolean working() {
        return !broken;
    }

    /**
     * Records what the font draws behind a space. When that is a single quad in a single render type the game's text uses, the
     * centre of its texture coordinates is kept as a white texel that fills can be drawn with.
     */
    static boolean white(class_327 font) {
        if (broken) return false;
        if (WHITE.bakedEpoch == epoch) return true;
        WHITE.count = 0;
        WHITE.runs = 0;
        try {
            RECORDER.into = WHITE;
            // Recorded with an opaque black background so the font emits its background quad
            // behind the space.
            font.method_27521(" ", 0, 0, -1, false, ORIGIN, RECORDER,
                class_327.class_6415.field_33993, 0xFF000000, FULL_BRIGHT);
        } catch (Throwable t) {
            failed("recording the font's white rectangle threw " + t);
            return false;
        } finally {
            RECORDER.into = null;
        }

        // The background behind the space must be exactly one quad in one run.
        if (WHITE.count != 4 || WHITE.runs != 1 || !WHITE.settle()) {
            failed("the font drew no white rectangle behind a space");
            return false;
        }
        // The centre of the four corners' coordinates, away from the texel's edges so filtering
        // does not bleed in neighbouring texels.
        whiteU = (WHITE.uv[0] + WHITE.uv[2] + WHITE.uv[4] + WHITE.uv[6]) / 4;
        whiteV = (WHITE.uv[1] + WHITE.uv[3] + WHITE.uv[5] + WHITE.uv[7]) / 4;
        whiteType = WHITE.runType[0];
        // Marked only after success, so a failed attempt is never reused as a valid white texel.
        WHITE.bakedEpoch = epoch;
        return true;
    }

    static class_1921 whiteType() {
        return whiteType;
    }

    static float whiteU() {
        return whiteU;
    }

    static float whiteV() {
        return whiteV;
    }

    /**
     * Draws the string's runs that use the white render type, recording the string first if needed, and notes every other
     * render type it uses for the later sweep. False when the string could not be recorded.
     */
    boolean emit(class_327 font, String text, class_4597 source, Matrix4f pose, float x, float y, float scale, int argb, boolean shadow) {
        if (broken) return false;
        // A baking is reused only while the epoch, the shadow and the text are unchanged.
        if ((bakedEpoch != epoch || bakedShadow != shadow || !bakedOf.equals(text)) && !bake(font, text, shadow)) {
            return false;
        }
        for (int run = 0; run < runs; run++) {
            // Non-empty runs in other render types are drawn later, in the texture sweep.
            if (runType[run] != whiteType && runEnd[run] > (run == 0 ? 0 : runEnd[run - 1])) {
                HudCanvas.later(runType[run]);
            }
        }
        write(source, pose, x, y, scale, argb, whiteType, false);
        return true;
    }

    /**
     * Draws the already recorded string's runs in {@code belongsTo}, or, when that is null, every run not in the white render
     * type. Does nothing when the recording does not match.
     */
    void emitRest(String text, class_4597 source, Matrix4f pose, float x, float y, float scale, int argb, boolean shadow, @Nullable class_1921 belongsTo) {
        if (broken || bakedEpoch != epoch || bakedShadow != shadow || !bakedOf.equals(text)) return;
        write(source, pose, x, y, scale, argb, belongsTo, belongsTo == null);
    }

    /**
     * Writes the recorded corners, placed, scaled and tinted: only the runs in {@code only}, or with {@code others} every run
     * not in the white render type.
     */
    private void write(class_4597 source, Matrix4f pose, float x, float y, float scale, int argb,
                       @Nullable class_1921 only, boolean others) {
        // The alpha is taken with an unsigned shift so a fully opaque argb gives 255 rather than a
        // negative value.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int corner = 0, run = 0; run < runs; run++) {
            var type = runType[run];
            int end = runEnd[run];
            // Empty runs are skipped without asking for a buffer, and the corner index jumps to
            // the run's end so the following runs stay aligned.
            if (corner == end || (others ? type == whiteType : type != only)) {
                corner = end;
                continue;
            }
            var consumer = source.getBuffer(type);
            for (; corner < end; corner++) {
                pose.transformPosition(x + xyz[corner * 3] * scale, y + xyz[corner * 3 + 1] * scale, xyz[corner * 3 + 2], AT);
                // The recorded tint, multiplied by the argb passed.
                int t = tint[corner];
                consumer.method_22912(AT.x, AT.y, AT.z)
                    .method_1336((((t >> 16) & 0xFF) * r / 255), (((t >> 8) & 0xFF) * g / 255),
                        ((t & 0xFF) * b / 255), ((t >>> 24) * a / 255))
                    .method_22913(uv[corner * 2], uv[corner * 2 + 1])
                    .method_60803(light[corner]);
            }
        }
    }

    /** Records the string's glyph quads and checks that every one of them went through a render type that can be copied. */
    private boolean bake(class_327 font, String text, boolean shadow) {
        count = 0;
        runs = 0;
        try {
            RECORDER.into = this;
            // Recorded at the origin, at unit scale and with a zero background, so the placement,
            // scale and tint passed to write can be applied later.
            font.method_27521(text, 0, 0, -1, shadow, ORIGIN, RECORDER,
                class_327.class_6415.field_33993, 0x000000, FULL_BRIGHT);
        } catch (Throwable t) {
            failed("recording them threw " + t);
            return false;
        } finally {
            RECORDER.into = null;
        }

        // Only whole quads, and none at all only for blank text.
        if (count % 4 != 0 || (count == 0 && !text.isBlank())) {
            failed(count == 0 ? "the font drew nothing into the recorder" : "the font drew something that is not glyphs");
            return false;
        }

        if (settle()) {
            bakedOf = text;
            bakedShadow = shadow;
            bakedEpoch = epoch;
            return true;
        }
        failed("the font draws with a render type that is not the game's text");
        return false;
    }

    /** Replaces every run's render type with its unsorted copy; false when one of them cannot be copied. */
    private boolean settle() {
        for (int run = 0; run < runs; run++) {
            // The copies replace the originals in place, so a run only ever holds the font's type
            // before settle and its copy after.
            var safe = unsorted(runType[run]);
            if (safe == null) return false;
            runType[run] = safe;
        }
        return true;
    }

    /**
     * A copy of a text render type with the same state but without sorting, made once per type; null when the type does not
     * draw quads in the game's text vertex format.
     */
    static class_1921 unsorted(class_1921 text) {
        var copy = UNSORTED.get(text);
        if (copy == null) {
            // Only quads in the game's text vertex format can be copied, because write emits
            // exactly position, colour, texture and light.
            if (text.method_23031() != class_290.field_20888
                || text.method_23033() != class_293.class_5596.field_27382) {
                return null;
            }
            // Sorting is turned off in the copy, which keeps the original's setup and clear steps,
            // so quads draw in the order they were written.
            copy = new class_1921("slate_hud_text", text.method_23031(), text.method_23033(), 0x600,
                false, false, ((class_4668) (Object) text)::method_23516, ((class_4668) (Object) text)::method_23518) {};
            UNSORTED.put(text, copy);
        }
        return copy;
    }

    private static void failed(String why) {
        // Only the first failure is logged, and broken stays set for good.
        if (broken) return;
        broken = true;
        SlateMenu.LOGGER.info("[Slate Menu] info overlay: it draws as the rest of the HUD does after all ({}); another mod draws text its own way", why);
    }

    /** Starts a new run when the render type differs from the last one. */
    private void run(class_1921 type) {
        // A repeated buffer request for the same type extends the current run instead of starting
        // a new one.
        if (runs > 0 && runType[runs - 1] == type) return;
        if (runs == runType.length) {
            runType = Arrays.copyOf(runType, runs * 2);
            runEnd = Arrays.copyOf(runEnd, runs * 2);
        }
        runType[runs] = type;
        // A new run starts empty: its end is where the last corner so far ends.
        runEnd[runs] = count;
        runs++;
    }

    /** Records a corner with a white tint and full light; corners before any buffer was asked for are dropped. */
    private int corner(float x, float y, float z) {
        // A corner written before any getBuffer has no run to belong to and is dropped, returning
        // -1 so later attributes are ignored as well.
        if (runs == 0) return -1;
        if (count * 3 == xyz.length) {
            // Grows by doubling, starting at 32 corners, and keeps all four arrays the same corner
            // capacity.
            int room = Math.max(32, count * 2);
            xyz = Arrays.copyOf(xyz, room * 3);
            uv = Arrays.copyOf(uv, room * 2);
            tint = Arrays.copyOf(tint, room);
            light = Arrays.copyOf(light, room);
        }
        int at = count++;
        xyz[at * 3] = x;
        xyz[at * 3 + 1] = y;
        xyz[at * 3 + 2] = z;
        // Defaults apply when the font never sets a colour or light for this corner.
        tint[at] = -1;
        light[at] = FULL_BRIGHT;
        runEnd[runs - 1] = count;
        return at;
    }

    /** Buffer source and vertex consumer in one: records the corners the font draws instead of drawing them. */
    private static final class Recorder implements class_4597, class_4588 {

        BakedText into;
        private int at = -1;

        @Override
        public class_4588 getBuffer(class_1921 type) {
            if (into != null) {
                into.run(type);
            }
            return this;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Outside a recording, corners are ignored and attribute calls are no-ops.
            at = into == null ? -1 : into.corner(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            if (at >= 0) {
                into.tint[at] = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
            }
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            if (at >= 0) {
                into.uv[at * 2] = u;
                into.uv[at * 2 + 1] = v;
            }
            return this;
        }

        /** Overlay coordinates are not recorded. */
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            if (at >= 0) {
                // Packs block and sky light back into one int, the same layout as FULL_BRIGHT.
                into.light[at] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            }
            return this;
        }

        /** Normals are not recorded. */
        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }
}

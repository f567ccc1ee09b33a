package dev.galvimex.slate.menu.client.loading.scene;

import java.nio.ByteBuffer;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.stb.STBTTAlignedQuad;
import org.lwjgl.stb.STBTTBakedChar;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The factory scene of the start-up window: crates riding a belt over the pack's background, the
 * progress bar under them, and the title, the loader's message and the pack's tip as text. All GL
 * work waits for the first {@link #draw}, on the thread that owns the window's context.
 */
public class LoadingScene implements StartupScene {

    /** The colours and font of the window, and the pack's own dressing when it sent one. */
    public record Look(String font, int background, int track, int text, int muted, int accent,
                       @Nullable PackWindow pack) {
    }

    /** What the loader says as it goes: its latest message, and the versions the title names. */
    public record Feed(@Nullable String message, String minecraft, String loader) {
    }

    /** Pixel height the font is baked at. */
    private static final float TEXT_PX = 18f;
    /** Crates on the belt at once. */
    private static final int CRATES = 7;

    protected final Look look;
    @Nullable
    private final byte[] font;
    protected final LongSupplier clock;
    protected final Assets assets;
    @Nullable
    protected Gfx gfx;
    @Nullable
    private Glyphs glyphs;
    private boolean glyphsTried;

    public LoadingScene(Look look, @Nullable byte[] font, LongSupplier clock, Assets assets) {
        this.look = look;
        this.font = font;
        this.clock = clock;
        this.assets = assets;
    }

    /** The file a font of that name is read from. */
    public static String fontFile(String name) {
        return "fonts/" + name + ".ttf";
    }

    @Override
    public void draw(int w, int h, float progress, boolean done, float completion, Feed feed) {
        // GL objects are made on the first draw, on the context's thread, and never at
        // construction.
        if (gfx == null) gfx = new Gfx();
        if (!glyphsTried) {
            // Baking is tried only once; without glyphs, all text is skipped while the rest still
            // draws.
            glyphsTried = true;
            glyphs = Glyphs.bake(font, TEXT_PX);
        }
        gfx.begin(w, h);
        PackWindow pack = look.pack();
        if (pack != null) pack.drawBackground(gfx, w, h);
        else gfx.rect(0, 0, w, h, look.background());
        // Once loading is done the picture fades out over the completion.
        float shown = done ? 1f - Math.max(0f, Math.min(1f, completion)) : 1f;
        picture(gfx, w, h, clock.getAsLong(), shown);

        int accent = pack != null ? pack.accent(look.accent()) : look.accent();
        float barW = w * 0.5f, barX = (w - barW) / 2, barY = h * 0.78f;
        gfx.rect(barX, barY, barW, 6, fade(pack != null ? pack.track : look.track(), shown));
        // The clamped progress keeps the fill within the track.
        gfx.rect(barX, barY, barW * Math.max(0f, Math.min(1f, progress)), 6, fade(accent, shown));

        if (glyphs != null) {
            String title = pack != null ? PackWindow.fill(pack.title, feed.minecraft(), feed.loader())
                    : "Minecraft " + feed.minecraft();
            glyphs.centred(gfx, title, w / 2f, h * 0.22f, fade(pack != null ? pack.text : look.text(), shown));
            if (feed.message() != null) {
                glyphs.centred(gfx, feed.message(), w / 2f, barY + 28, fade(pack != null ? pack.muted : look.muted(), shown));
            }
            String tip = pack != null ? pack.tip(clock.getAsLong() * 1_000_000L) : null;
            // A tip is never present without a pack, so pack is non-null here.
            if (tip != null) glyphs.centred(gfx, tip, w / 2f, h * 0.92f, fade(pack.dim, shown));
        }
    }

    /** The scene's own picture between the background and the bar: here the belt and its crates. */
    protected void picture(Gfx gfx, int w, int h, long ms, float shown) {
        float beltX = w * 0.2f, beltW = w * 0.6f, beltY = h * 0.6f;
        gfx.rect(beltX, beltY, beltW, 6, fade(look.track(), shown));
        // Crates are at least 8 pixels; at a window height of 600 they are 24.
        float size = Math.max(8f, h * 0.04f);
        for (int i = 0; i < CRATES; i++) {
            // Each crate rides the belt left to right and starts again at its far end.
            float along = (ms * 0.05f + i * beltW / CRATES) % beltW;
            // The width is cut at the belt's end, so a crate shrinks away there instead of
            // overhanging, then reappears at the start.
            gfx.rect(beltX + along, beltY - size, Math.min(size, beltW - along), size, fade(look.accent(), shown));
        }
    }

    protected static int fade(int argb, float shown) {
        // Only the alpha is scaled: 0xFF at a shown of 0.5 becomes 128 (127.5 rounded), with the
        // colour unchanged.
        return Math.round((argb >>> 24) * shown) << 24 | (argb & 0xFFFFFF);
    }

    @Override
    public void dispose() {
        // The glyph texture goes while the context is still in use; the pack's resources are
        // released along with the scene's.
        if (glyphs != null) glyphs.close();
        glyphs = null;
        if (gfx != null) gfx.close();
        gfx = null;
        if (look.pack() != null) look.pack().dispose();
    }

    /** The printable ASCII characters of a font, baked into one texture by STB. */
    private static final class Glyphs implements AutoCloseable {
        private static final int FIRST = 32;
        private static final int COUNT = 95;
        /**
         * One byte per pixel, 512 by 512, holding the 95 characters from space to tilde.
         */
        private static final int SIDE = 512;

        private final STBTTBakedChar.Buffer chars;
        private final ByteBuffer ttf;
        private final int texture;

        private Glyphs(STBTTBakedChar.Buffer chars, ByteBuffer ttf, int texture) {
            this.chars = chars;
            this.ttf = ttf;
            this.texture = texture;
        }

        /** The font baked at that height, or null where there are no font bytes or they are not a font. */
        @Nullable
        static Glyphs bake(@Nullable byte[] font, float px) {
            if (font == null || font.length == 0) return null;
            ByteBuffer ttf = MemoryUtil.memAlloc(font.length).put(font).flip();
            ByteBuffer bitmap = MemoryUtil.memAlloc(SIDE * SIDE);
            STBTTBakedChar.Buffer chars = STBTTBakedChar.malloc(COUNT);
            try {
                // A result of 0 means the bytes gave no font; only that case is treated as
                // failure.
                if (STBTruetype.stbtt_BakeFontBitmap(ttf, px, bitmap, SIDE, SIDE, FIRST, chars) == 0) {
                    chars.free();
                    MemoryUtil.memFree(ttf);
                    return null;
                }
                // White pixels whose alpha is the glyph's coverage.
                int[] argb = new int[SIDE * SIDE];
                // Since the glyphs are white, the colour passed to image() sets the text's colour.
                for (int i = 0; i < argb.length; i++) argb[i] = (bitmap.get(i) & 0xFF) << 24 | 0xFFFFFF;
                return new Glyphs(chars, ttf, new Picture(SIDE, SIDE, argb).texture());
            } finally {
                // The bitmap is released on every path. On success, the font bytes and character
                // data belong to Glyphs until close.
                MemoryUtil.memFree(bitmap);
            }
        }

        float width(String text) {
            float w = 0;
            for (int i = 0; i < text.length(); i++) {
                // Characters outside 32..126 are skipped here and when drawing, so the centring
                // matches what is drawn.
                int c = text.charAt(i) - FIRST;
                if (c >= 0 && c < COUNT) w += chars.get(c).xadvance();
            }
            return w;
        }

        void centred(Gfx gfx, String text, float cx, float baseline, int argb) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // stbtt_GetBakedQuad advances the pen in these one-float buffers for each glyph; y
                // is the baseline.
                var x = stack.floats(cx - width(text) / 2);
                var y = stack.floats(baseline);
                STBTTAlignedQuad q = STBTTAlignedQuad.malloc(stack);
                for (int i = 0; i < text.length(); i++) {
                    int c = text.charAt(i) - FIRST;
                    if (c < 0 || c >= COUNT) continue;
                    STBTruetype.stbtt_GetBakedQuad(chars, SIDE, SIDE, c, x, y, q, true);
                    gfx.image(texture, q.x0(), q.y0(), q.x1() - q.x0(), q.y1() - q.y0(), q.s0(), q.t0(), q.s1(), q.t1(), argb);
                }
            }
        }

        @Override
        public void close() {
            org.lwjgl.opengl.GL32C.glDeleteTextures(texture);
            chars.free();
            MemoryUtil.memFree(ttf);
        }
    }
}

package dev.galvimex.slate.core.gfx;

import com.mojang.blaze3d.platform.TextureUtil;

import dev.galvimex.slate.core.Slate;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Decodes and keeps picture files: PNG, JPEG, BMP and so on, and GIFs with animation. */
public final class ImageFiles {

    /** What one picture may hold in memory, decoded. What goes above it is resized down to stay
     *  under it. */
    private static final long BUDGET = 64L << 20;

    /** The largest file read at all; a bigger one is refused before its bytes are read. */
    private static final long MAX_FILE = 64L << 20;

    /** The long side a GIF is never scaled below, even when that goes past the budget. */
    private static final int MIN_SIDE = 480;

    /** The most frames a GIF keeps; past that, several frames are merged into one. */
    private static final int MAX_FRAMES = 1_000;

    /** How many bytes of frames are uploaded to the graphics card per draw, at most. */
    private static final long UPLOAD_PER_DRAW = 8L << 20;

    /** The delay given to a frame that states none. */
    private static final int DEFAULT_DELAY_MS = 100;

    /** Decodes pictures off the main thread, one at a time. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "slate-images");
        t.setDaemon(true);
        return t;
    });

    /** A picture not asked for in this long is dropped and its textures freed. */
    private static final long IDLE_MS = 120_000;

    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static long lastSweep;
    private static int counter; // unique texture ids

    @Nullable
    public static Picture get(Path file) {
        String key = file.toAbsolutePath().toString();
        long now = class_156.method_658();
        Entry e = ENTRIES.get(key);
        // The first request starts an async read and returns null. Callers see the picture on a
        // later call, once the decode is done.
        if (e == null) {
            e = new Entry();
            ENTRIES.put(key, e);
            read(file, key, e);
        }
        e.lastUsed = now;
        // The sweep runs at most once every 10 seconds, so get stays cheap.
        if (now - lastSweep > 10_000) sweep(now);
        return e.picture;
    }

    public static void invalidate(Path file) {
        Entry e = ENTRIES.remove(file.toAbsolutePath().toString());
        if (e != null && e.picture != null) e.picture.release();
    }

    private static void read(Path file, String key, Entry e) {
        CompletableFuture.supplyAsync(() -> {
            try {
                return decode(file);
            } catch (Exception | OutOfMemoryError ex) {
                Slate.LOGGER.warn("[Slate] cannot read the picture {}: {}", file, ex.toString());
                return null;
            }
        }, POOL).thenAcceptAsync(p -> {
            // The result is applied on the main thread, which is the only thread that touches
            // ENTRIES. If the entry was invalidated or replaced during the decode, the new picture
            // is freed rather than stored.
            if (ENTRIES.get(key) != e) {
                if (p != null) p.release(); // forgot it or picked another while it read
                return;
            }
            // A failed entry stays in the map with no picture, so get keeps returning null and
            // does not read the file again until the entry is swept or invalidated.
            if (p == null) e.failed = true;
            else e.picture = p;
        }, class_310.method_1551());
    }

    private static void sweep(long now) {
        lastSweep = now;
        Iterator<Entry> it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // An entry still reading has no picture, but to forget it now would read it again
            // the next frame; it is kept until it has a picture or has failed.
            if (now - e.lastUsed < IDLE_MS || (e.picture == null && !e.failed)) continue;
            if (e.picture != null) e.picture.release();
            it.remove();
        }
    }

    /** Any picture Java can read. WebP has no reader in Java, so it is told plainly to be saved
     *  as another format rather than reported as a broken file. */
    private static Picture decode(Path file) throws IOException {
        long fileSize = Files.size(file);
        if (fileSize > MAX_FILE) {
            throw new IOException("the file is " + (fileSize >> 20) + " MB, more than the "
                    + (MAX_FILE >> 20) + " MB a picture may be");
        }
        byte[] data = Files.readAllBytes(file);
        // The width and height stand at offsets 16 and 20, in the PNG header.
        if (startsWith(data, 0x89, 'P', 'N', 'G') && (data.length < 24
                || (ByteBuffer.wrap(data).getInt(16) & 0xFFFFFFFFL)
                        * (ByteBuffer.wrap(data).getInt(20) & 0xFFFFFFFFL) * 4 <= BUDGET)) {
            // A PNG within the budget is kept at full size; a larger one is resized below.
            class_1011 img = class_1011.method_4309(new ByteArrayInputStream(data)); // read directly, no conversion
            return new Picture(img.method_4307(), img.method_4323(), List.of(img), List.of(1), false);
        }
        if (startsWith(data, 'G', 'I', 'F', '8')) return gif(data);
        // The length check guards the reads at offsets 8 to 11.
        if (startsWith(data, 'R', 'I', 'F', 'F') && data.length > 11
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            throw new IOException("WebP is not a format Slate can read: save the picture as PNG, JPEG or GIF");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) throw new IOException("not a picture Slate can read (PNG, JPEG, GIF, BMP or TIFF)");
        // Past the budget it is kept smaller rather than refused.
        if ((long) image.getWidth() * image.getHeight() * 4 > BUDGET) {
            // The square root keeps the aspect ratio. At 8192 x 8192 (256 MB) s is 0.5, giving
            // 4096 x 4096 (64 MB). The reported size stays the original one.
            double s = Math.sqrt(BUDGET / 4.0 / ((double) image.getWidth() * image.getHeight()));
            BufferedImage small = scaled(image, Math.max(1, (int) (image.getWidth() * s)),
                    Math.max(1, (int) (image.getHeight() * s)));
            return new Picture(image.getWidth(), image.getHeight(), List.of(toNative(small)), List.of(1), true);
        }
        return new Picture(image.getWidth(), image.getHeight(), List.of(toNative(image)), List.of(1), false);
    }

    private static Picture gif(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) throw new IOException("this Java has no GIF reader");
        ImageReader reader = readers.next();
        List<class_1011> out = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        // A frame is the image and where it lands on the canvas: a GIF may cut its changes down
        // to a small rectangle, which drawn alone would not be the whole picture.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in, false);
            int count = reader.getNumImages(true);
            if (count <= 0) throw new IOException("no frames in the GIF");
            // The size it is drawn at comes from the file's own stated canvas; the frames may each
            // hold less, offset inside it.
            int sw = 0;
            int sh = 0;
            try {
                Node root = reader.getStreamMetadata()
                        .getAsTree("javax_imageio_gif_stream_1.0");
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeName().equals("LogicalScreenDescriptor")) {
                        NamedNodeMap attrs = n.getAttributes();
                        sw = Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
                        sh = Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
                    }
                }
            } catch (Exception ignored) {
                // no usable canvas size: the first frame's size is used instead
            }
            if (sw <= 0 || sh <= 0) {
                sw = reader.getWidth(0);
                sh = reader.getHeight(0);
            }

            // The memory it costs is known only once the size is: every frame of it, decoded.
            // A GIF that goes past the budget is kept smaller instead of refused.
            double pixels = (double) sw * sh;
            // The square root spreads the cut over both sides. A GIF at twice the budget is scaled
            // by about 0.707 on each side, which halves its pixels.
            float scale = (float) Math.min(1.0, Math.sqrt(BUDGET / 4.0 / (pixels * count)));
            // The floor can lift the scale back above the budget. The frame step below then covers
            // the rest by dropping frames.
            float floor = Math.min(1f, (float) MIN_SIDE / Math.max(sw, sh));
            if (scale < floor) scale = floor; // never smaller than MIN_SIDE on the long side
            int kw = Math.max(1, (int) (sw * scale));
            int kh = Math.max(1, (int) (sh * scale));
            // The frame count is capped too, both by MAX_FRAMES and by what the frames cost at
            // the kept size.
            long perFrame = (long) kw * kh * 4;
            // Take 3,000 frames at 500 x 500. Each costs 1,000,000 bytes, so the first term is 3
            // and the second is ceil(3e9 / 67,108,864) = 45. One frame in 45 is kept.
            int step = Math.max((int) Math.ceil(count / (double) MAX_FRAMES), // kept, one in how many
                    (int) Math.ceil(count * perFrame / (double) BUDGET));
            if (scale < 1f || step > 1) {
                Slate.LOGGER.info("[Slate] a GIF of {} frames at {} x {} is kept at {} x {}{} to stay "
                                + "within {} MB", count, sw, sh, kw, kh,
                        step > 1 ? ", every " + step + " frames as one" : "", BUDGET >> 20);
            }

            BufferedImage canvas = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            int pending = 0; // the delay the skipped frames left
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                int delay = DEFAULT_DELAY_MS;
                int x = 0;
                int y = 0;
                String disposal = "none";
                IIOMetadata meta = reader.getImageMetadata(i);
                Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeName().equals("GraphicControlExtension")) {
                        NamedNodeMap attrs = n.getAttributes();
                        int hundredths = Integer.parseInt(attrs.getNamedItem("delayTime").getNodeValue());
                        // The GIF stores delays in hundredths of a second. 5 becomes 50 ms.
                        delay = hundredths <= 1 ? DEFAULT_DELAY_MS : hundredths * 10; // 0 or 1 means "not given"
                        disposal = attrs.getNamedItem("disposalMethod").getNodeValue();
                    } else if (n.getNodeName().equals("ImageDescriptor")) {
                        NamedNodeMap attrs = n.getAttributes();
                        x = Integer.parseInt(attrs.getNamedItem("imageLeftPosition").getNodeValue());
                        y = Integer.parseInt(attrs.getNamedItem("imageTopPosition").getNodeValue());
                    }
                }
                // The canvas has to be copied before this frame is drawn, because afterwards the
                // state to go back to would be gone.
                BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, x, y, null); // keeps it where it was meant to be
                g.dispose();
                // Each frame is drawn over what the earlier frames left, so the whole canvas is
                // taken as the kept frame. The clean-up for this frame's disposal runs only after
                // the kept frame has been taken.
                pending += delay;
                // A kept frame takes the time of the frames it stands for, so the timing holds
                // when frames are skipped.
                if (i % step == step - 1 || i == count - 1) {
                    out.add(toNative(scale < 1f ? scaled(canvas, kw, kh) : canvas));
                    delays.add(pending);
                    pending = 0;
                }
                if (disposal.equals("restoreToBackgroundColor")) {
                    Graphics2D c = canvas.createGraphics();
                    c.setComposite(AlphaComposite.Clear);
                    // Only the frame's own rectangle is cleared to transparent, not the whole
                    // canvas.
                    c.fillRect(x, y, frame.getWidth(), frame.getHeight());
                    c.dispose();
                } else if (previous != null) {
                    canvas = previous;
                }
            }
            return new Picture(sw, sh, out, delays, scale < 1f);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            for (class_1011 img : out) img.close();
            throw e;
        } finally {
            reader.dispose();
        }
    }

    private static boolean startsWith(byte[] data, int... head) {
        if (data.length < head.length) return false;
        // Masking gives values from 0 to 255, so 0x89 matches a signed byte.
        for (int i = 0; i < head.length; i++) if ((data[i] & 0xFF) != head[i]) return false;
        return true;
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return c;
    }

    /** A decoded picture and its frames: {@code delays} runs beside {@code frames} and says for
     *  how many milliseconds each is shown. */
    public static final class Picture {
        private final int width;
        private final int height;
        private final int[] delays;
        private final int total;
        private final boolean smooth;
        private final class_2960[] frames;
        @Nullable
        private class_1011[] waiting; // frames not yet uploaded, sent a few at a time on the main thread
        private int uploaded;
        private boolean released;

        private Picture(int width, int height, List<class_1011> images, List<Integer> delays, boolean smooth) {
            this.width = width;
            this.height = height;
            this.smooth = smooth;
            this.waiting = images.toArray(new class_1011[0]);
            this.frames = new class_2960[waiting.length];
            this.delays = new int[waiting.length];
            int sum = 0;
            for (int i = 0; i < this.delays.length; i++) {
                // A delay is never less than 1 ms, so total is positive and the modulo in frame()
                // is defined.
                this.delays[i] = Math.max(1, delays.get(i));
                sum += this.delays[i];
            }
            this.total = Math.max(1, sum);
        }

        public int width() { return width; }
        public int height() { return height; }
        public boolean animated() { return frames.length > 1; }

        /** The texture to draw now. Frames are uploaded a bounded amount per call; until all
         *  of them are, the first frame is shown. */
        @Nullable
        public class_2960 frame() {
            if (released) return null;
            upload();
            if (uploaded == 0) return null;
            // Until every frame is uploaded the first one is shown, so the timing never points at
            // a frame that is not there yet.
            if (uploaded < frames.length || frames.length == 1) return frames[0];
            // The time wraps around the total length, so the animation loops. Frames 100 and 50 ms
            // long give total 150, and at 120 frame 1 is shown.
            long at = class_156.method_658() % total;
            for (int i = 0; i < frames.length; i++) {
                at -= delays[i];
                if (at < 0) return frames[i];
            }
            return frames[0];
        }

        private void upload() {
            class_1011[] images = waiting;
            if (images == null) return;
            long spent = 0;
            // At least one frame goes up per call even when it is larger than the limit, so
            // uploads always advance.
            while (uploaded < images.length && (spent == 0 || spent < UPLOAD_PER_DRAW)) {
                class_1011 img = images[uploaded];
                spent += (long) img.method_4307() * img.method_4323() * 4L;
                class_2960 id = Slate.id("dyn/picture/" + (counter++));
                class_310.method_1551().method_1531().method_4616(id, new FrameTexture(img, smooth));
                // The texture owns the image from here on, and release closes only the ones left
                // waiting.
                images[uploaded] = null; // closed by the upload, not with the rest
                frames[uploaded++] = id;
            }
            if (uploaded == images.length) waiting = null;
        }

        /** Frees every uploaded frame's texture and closes the frames not yet uploaded. */
        public void release() {
            if (released) return;
            released = true;
            for (int i = 0; i < uploaded; i++) {
                class_310.method_1551().method_1531().method_4615(frames[i]);
            }
            class_1011[] images = waiting;
            waiting = null;
            if (images != null) for (class_1011 img : images) if (img != null) img.close();
        }
    }

    /** A texture holding one frame, uploaded as it is constructed. */
    private static final class FrameTexture extends class_1044 {
        FrameTexture(class_1011 image, boolean smooth) {
            TextureUtil.prepareImage(method_4624(), image.method_4307(), image.method_4323());
            image.method_22619(0, 0, 0, 0, 0, image.method_4307(), image.method_4323(), smooth, true, false, true);
        }

        @Override
        public void method_4625(class_3300 manager) {
            // Its one image is uploaded when it is constructed; nothing to load.
        }
    }

    private static final class Entry {
        @Nullable Picture picture;
        boolean failed;
        long lastUsed;
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static class_1011 toNative(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        class_1011 nativeImage = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, row, 0, w); // ARGB
            for (int x = 0; x < w; x++) {
                int argb = row[x];
                // Red and blue are swapped. Alpha and green stay in place.
                nativeImage.method_4305(x, y, (argb & 0xFF00FF00)
                        | ((argb & 0x00FF0000) >>> 16) | ((argb & 0xFF) << 16)); // but ABGR
            }
        }
        return nativeImage;
    }

    private ImageFiles() {}
}

package dev.galvimex.slate.menu.client.infohud;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.menu.SlateMenu;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

/**
 * The video-memory part of the info overlay: how much graphics memory is in
 * use, as the driver that is drawing reports it. Not every driver can answer
 * this, so this reads whichever way the running driver allows and says so when
 * it has nothing to give, and never shows a number it did not get from the
 * driver.
 */
final class VideoMemory {
    // Which way this driver answers, decided once and kept. NOBODY means the
    // overlay shows no bar at all rather than a bar that reads zero
    private static final int UNASKED = 0;
    private static final int NVIDIA = 1;
    private static final int AMD = 2;
    private static final int NOBODY = 3;

    // How often the driver is asked again
    private static final long EVERY_MS = 2000L;

    private static int source = UNASKED;
    private static String reason = "slate_infohud.vram.unknown";
    private static long totalKb;
    private static long usedKb;
    private static long askedAtMs;
    private static final int[] info = new int[4];

    private VideoMemory() {}

    /**
     * Decides, on the render thread, whether the running driver can be asked
     * about video memory. OpenGL is only called on the render thread, so
     * nothing here runs until that thread calls in.
     */
    static void probe() {
        // Runs only once, and only on the render thread; any other caller returns and the state
        // stays UNASKED, so a later call can try again.
        if (source != UNASKED || !RenderSystem.isOnRenderThread()) return;
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) {
                source = NVIDIA;
            } else if (caps.GL_ATI_meminfo) {
                // AMD's API says how much is free, not how much there is, so
                // the total is asked for once, from elsewhere
                long total = AmdCard.totalKb();
                if (total > 0) {
                    totalKb = total;
                    source = AMD;
                } else {
                    source = NOBODY;
                    reason = "slate_infohud.vram.unknown.total";
                }
            } else {
                source = NOBODY;
            }
            // A first read here sets the NVIDIA total, so a zero total is found now and not on the
            // first refresh.
            if (source != NOBODY) {
                ask();
                // A driver that reports a total of nothing gets no bar either
                if (totalKb <= 0) source = NOBODY;
            }
        } catch (Throwable t) {
            // A failing driver ends this one capability, not the overlay
            source = NOBODY;
            SlateMenu.LOGGER.debug("[Slate Menu] the graphics driver could not be asked about video memory: {}", t.toString());
        }
        if (source == NOBODY) {
            SlateMenu.LOGGER.info("[Slate Menu] info overlay: this graphics driver does not report video memory; its bar is left out");
        }
    }

    /** Asks again, rate limited, and only if the last answer has gone stale. */
    static void refresh(long nowMs) {
        if (source == UNASKED) probe();
        // Rate limit: with EVERY_MS at 2000, a call at 5000 after one at 4000 returns here, and
        // the next real ask comes at 6000 or later.
        if (source == NOBODY || nowMs - askedAtMs < EVERY_MS) return;
        askedAtMs = nowMs;
        try {
            long began = InfoHudHarness.PROFILE ? System.nanoTime() : 0L;
            ask();
            // The harness counts what this block costs the driver; off, it
            // never looks at the clock
            if (InfoHudHarness.PROFILE) InfoHudHarness.driver(System.nanoTime() - began);
        } catch (Throwable t) {
            // A driver that failed once is not asked again; known() turns false, so the bar
            // disappears for the rest of the run.
            source = NOBODY;
            SlateMenu.LOGGER.debug("[Slate Menu] the graphics driver stopped answering about video memory: {}", t.toString());
        }
    }

    private static void ask() {
        if (source == NVIDIA) {
            // The total is read only once and then kept; later calls read only what is free.
            if (totalKb <= 0) {
                // dedicated video memory, then total available memory
                long total = GL11.glGetInteger(36935);
                // Falls back to total available memory when the driver reports no dedicated
                // figure.
                if (total <= 0) total = GL11.glGetInteger(36936);
                // A negative total has wrapped and is treated as none
                totalKb = Math.max(0, total);
            }
            // currently available video memory
            long free = GL11.glGetInteger(36937);
            // Free above the total, as a driver may report, would make used negative; clamp keeps
            // it between 0 and the total.
            usedKb = clamp(totalKb - free, totalKb);
        } else if (source == AMD) {
            // free texture memory; the first value is the total free
            GL11.glGetIntegerv(34812, info);
            // AMD reports only free memory, so used depends on the total kept from AmdCard; for
            // example, 8388608 total and 2097152 free gives 6291456 used.
            usedKb = clamp(totalKb - info[0], totalKb);
        }
    }

    private static long clamp(long used, long total) {
        return Math.max(0, Math.min(total, used));
    }

    /** Whether there is a bar to draw at all, asking the driver if it has not yet. */
    static boolean known() {
        if (source == UNASKED) probe();
        return source == NVIDIA || source == AMD;
    }

    static long usedBytes() {
        // Drivers report kibibytes; for example, 4096 KB gives 4194304 bytes.
        return usedKb * 1024L;
    }

    static long totalBytes() {
        return totalKb * 1024L;
    }

    static String reasonKey() {
        return reason;
    }
}

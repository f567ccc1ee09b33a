// Stand-in for Minecraft's Util: the shared helpers the code calls (the millisecond clock, the platform's URI opener).
package net.minecraft;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {
    }

    /** The pool for blocking work (file and network reads), off the game's threads; its threads do not keep the game open. */
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** The operating system, which opens links in the desktop's browser. */
    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** Opens the link in the desktop's browser; without a desktop (headless) nothing opens. */
        public void openUri(URI uri) {
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) return;
            try {
                desktop.browse(uri);
            } catch (IOException e) {
                // As the game: a link that cannot be opened is left alone.
            }
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }

        /** Opens the file or folder in the desktop's file manager; without a desktop nothing opens. */
        public void openPath(java.nio.file.Path path) {
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.OPEN)) return;
            try {
                desktop.open(path.toFile());
            } catch (IOException | IllegalArgumentException e) {
                // A path that cannot be opened is left alone.
            }
        }
    }

    /**
     * This is an unbounded cached pool. The game's background executor is a ForkJoinPool sized
     * from the processor count.
     */
    private static final java.util.concurrent.ExecutorService BACKGROUND = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** The game's pool for work off the main thread. */
    public static java.util.concurrent.ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}

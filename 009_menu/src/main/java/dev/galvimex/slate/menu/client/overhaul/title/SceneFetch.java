package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.stage.builds.BuildCache;
import dev.galvimex.slate.core.stage.builds.BuildFinder;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/// Watches the scenes folder and the user's Downloads folder for the builds that
/// fetchable title scenes are missing, brings matching files in and announces them.
public final class SceneFetch {
    /// Pause between two sweeps of the watcher thread.
    private static final long POLL_MS = 1500L;

    /// How long Downloads stays watched after the download page was opened.
    private static final long DOWNLOADS_MS = 600000L;

    /// How long the scenes folder stays watched after a card last asked.
    private static final long SCENES_MS = 4000L;

    /// Minimum time between two rebuilds of the wanted list unless one is forced.
    private static final long WANTED_MS = 1000L;

    /**
     * Guards the timers, the wanted list, the thread reference and BRINGING; MISSING, LAST, DONE
     * and folderPrint are touched without it.
     */
    private static final Object LOCK = new Object();

    /**
     * Deadline in class_156.method_658 milliseconds; Downloads is watched while the clock is below
     * it.
     */
    private static long downloadsUntil;

    /**
     * Deadline after which the scenes folder is no longer swept; SCENES_MS past the latest asking
     * call.
     */
    private static long scenesUntil;

    /**
     * Time of the last rebuild of the wanted list, compared against WANTED_MS.
     */
    private static long wantedAt;

    /**
     * False until the first rebuild, so the very first renew always rebuilds regardless of
     * wantedAt.
     */
    private static boolean wantedOnce;

    /// Builds of fetchable scenes that are missing or broken, as of the last renew.
    private static List<BuildSpec> wanted = List.of();

    /**
     * The running watcher, or null once it has stopped; only one watcher runs at a time.
     */
    @Nullable
    private static Thread thread;

    /// Keys of builds seen missing, so their later arrival can be announced.
    private static final Set<String> MISSING = new HashSet<>();

    /// Keys of builds currently being copied in.
    private static final Set<String> BRINGING = new HashSet<>();

    /// Stamps of the files in Downloads at the previous sweep.
    private static final Map<Path, Long> LAST = new HashMap<>();

    /// Stamps of the files in Downloads that were already examined.
    private static final Map<Path, Long> DONE = new HashMap<>();

    /// Names and stamps of the scenes folder at the previous sweep.
    @Nullable
    private static String folderPrint;

    /**
     * Static helpers only; never instantiated.
     */
    private SceneFetch() {}

    /// The folder downloads are watched in; overridable through a system property.
    public static Path downloads() {
        // A blank property falls back to the home folder, so setting it empty does not point the
        // watch at the working directory.
        String override = System.getProperty("slate.sceneFetch.downloads");
        if (override != null && !override.isBlank()) return Path.of(override);
        return Path.of(System.getProperty("user.home"), "Downloads");
    }

    /**
     * True only while the window opened by pageOpened or the dev property has not run out.
     */
    public static boolean watchingDownloads() {
        synchronized (LOCK) {
            return class_156.method_658() < downloadsUntil;
        }
    }

    /// The download page was opened: watch Downloads for a while.
    public static void pageOpened() {
        synchronized (LOCK) {
            // Each opening restarts the full window rather than adding to what is left.
            downloadsUntil = class_156.method_658() + DOWNLOADS_MS;
        }
        // Forced so the wanted list is current before the watcher reads it.
        recheck();
    }

    /// A card is showing; keeps the scenes folder watched. With the dev property set,
    /// Downloads is watched once as if the page had been opened.
    public static void asking() {
        // Called every frame a card renders, so the scenes watch lasts SCENES_MS past the last
        // frame.
        synchronized (LOCK) {
            scenesUntil = class_156.method_658() + SCENES_MS;
            // devWatched keeps the dev property from reopening the Downloads window every frame.
            if (DEV_WATCH && !devWatched) {
                devWatched = true;
                downloadsUntil = class_156.method_658() + DOWNLOADS_MS;
            }
        }
        // Not forced: frame-rate calls rebuild at most once per WANTED_MS.
        renew(false);
    }

    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final boolean DEV_WATCH = Boolean.getBoolean("slate.sceneFetch.watch");

    private static boolean devWatched;

    /**
     * Forces a rebuild of the wanted list and starts the watcher if needed.
     */
    public static void recheck() {
        renew(true);
    }

    /// Rebuilds the wanted list (at most once per WANTED_MS unless forced), announces
    /// a scene whose build has appeared, and starts the watcher if anything is watched.
    private static void renew(boolean now) {
        // The timestamp is taken before locking so the throttle check and stamp use one value.
        long t = class_156.method_658();
        boolean fresh;
        synchronized (LOCK) {
            // The decision and the stamp are made together under the lock so two callers cannot
            // both rebuild in one window.
            fresh = now || !wantedOnce || t - wantedAt >= WANTED_MS;
            if (fresh) {
                wantedAt = t;
                wantedOnce = true;
            }
        }
        if (fresh) {
            List<BuildSpec> missing = new ArrayList<>();
            TitleScene came = null;
            BuildSpec cameSpec = null;
            for (TitleScene scene : TitleScene.fetchable()) {
                BuildSpec build = scene.build();
                if (build == null) continue;
                boolean bringing;
                synchronized (LOCK) {
                    // Read under the lock because the watcher and the drop task add to BRINGING
                    // from other threads.
                    bringing = BRINGING.contains(build.key());
                }
                // A broken build counts as wanted just like a missing one, and is remembered so
                // its later repair is announced.
                if (scene.missing() || scene.problem() != null) {
                    missing.add(build);
                    MISSING.add(build.key());
                    continue;
                }
                // A build being copied in is announced by the copy itself.
                if (bringing) continue;
                // Only a key recorded missing earlier is announced; only the first such scene is
                // announced per rebuild, and the rest stay removed silently.
                if (MISSING.remove(build.key()) && came == null) {
                    came = scene;
                    cameSpec = build;
                }
            }
            synchronized (LOCK) {
                // Published as an immutable copy so the watcher can iterate it without the lock.
                wanted = List.copyOf(missing);
            }
            if (came != null) {
                BuildSpec.Found found = cameSpec.find();
                // The found file's name is preferred; without one the expected ".nbt" name is
                // shown.
                arrived(came, cameSpec, found != null && found.path() != null ? found.path().getFileName().toString() : cameSpec.fileName("nbt"), Where.SCENES);
            }
        }
        synchronized (LOCK) {
            long n = class_156.method_658();
            // Nothing is watched, so no thread is started; a running one ends on its own.
            if (n >= downloadsUntil && n >= scenesUntil) return;
            // A live watcher already picks up the new deadlines and list.
            if (thread != null && thread.isAlive()) return;
            Thread th = new Thread(SceneFetch::watch, "slate-scene-fetch");
            // Daemon so it never keeps the game from exiting.
            th.setDaemon(true);
            th.setPriority(Thread.MIN_PRIORITY);
            thread = th;
            th.start();
        }
    }

    /// The watcher loop; ends once neither folder is watched any more.
    private static void watch() {
        while (true) {
            boolean downloads;
            List<BuildSpec> specs;
            synchronized (LOCK) {
                long now = class_156.method_658();
                downloads = now < downloadsUntil;
                specs = wanted;
                // Clearing thread under the same lock as the check lets renew start a fresh
                // watcher without racing this one.
                if (!downloads && now >= scenesUntil) {
                    thread = null;
                    return;
                }
            }
            try {
                // The scenes folder is swept whenever the watcher runs, even if only Downloads
                // keeps it alive.
                lookAtScenesFolder();
                // Downloads is skipped when nothing is wanted, so unrelated files are never
                // examined.
                if (downloads && !specs.isEmpty()) lookAtDownloads(specs);
            } catch (RuntimeException ignored) {
                // A folder that cannot be read is read again next sweep.
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                synchronized (LOCK) {
                    thread = null;
                }
                return;
            }
        }
    }

    /// Rechecks on the main thread whenever the scenes folder changed since the last sweep.
    private static void lookAtScenesFolder() {
        // A fingerprint of names and stamps in folder order; any add, removal or edit changes it.
        StringBuilder print = new StringBuilder();
        for (Path path : BuildFinder.files(BuildSpec.configDir())) {
            print.append(path.getFileName()).append(':').append(sizeStamp(path)).append(';');
        }
        String now = print.toString();
        // The first sweep only records the print, so startup is not taken as a change.
        boolean changed = folderPrint != null && !now.equals(folderPrint);
        folderPrint = now;
        // Recheck touches scenes and toasts, so it is handed to the main thread.
        if (changed) class_310.method_1551().execute(SceneFetch::recheck);
    }

    /// Looks for a wanted build in Downloads. A file is only examined once its stamp
    /// is unchanged since the previous sweep and it was not modified in the last second.
    private static void lookAtDownloads(List<BuildSpec> specs) {
        Map<Path, Long> now = new HashMap<>();
        for (Path path : BuildFinder.files(downloads())) {
            long stamp = sizeStamp(path);
            now.put(path, stamp);
            // Empty or unreadable files and files already examined at this stamp are passed over.
            if (stamp == 0L || Long.valueOf(stamp).equals(DONE.get(path))) continue;
            Long before = LAST.get(path);
            // A file seen for the first time, still changing, or touched in the last second may
            // still be downloading, so it waits at least one more sweep.
            if (before == null || before != stamp || recent(path)) continue;
            BuildSpec spec = BuildFinder.identify(path, specs);
            // Marked done before the copy so an unknown or failed file is not examined again until
            // it changes.
            DONE.put(path, stamp);
            if (spec == null) continue;
            String file = path.getFileName().toString();
            synchronized (LOCK) {
                // Set before copying so a rebuild running meanwhile does not announce the build
                // twice.
                BRINGING.add(spec.key());
            }
            try {
                Path adopted = BuildFinder.adopt(spec, path);
                Slate.LOGGER.info("[Slate] scene build {} brought in from {} as {}", spec.baseName(), path, adopted.getFileName());
                synchronized (LOCK) {
                    // The build is dropped from wanted at once so the next sweep stops looking for
                    // it.
                    List<BuildSpec> left = new ArrayList<>(wanted);
                    left.removeIf(w -> w.key().equals(spec.key()));
                    wanted = List.copyOf(left);
                }
                class_310.method_1551().execute(() -> {
                    TitleScene scene = TitleScene.of(spec);
                    if (scene != null) arrived(scene, spec, file, Where.DOWNLOADS);
                    else brought(spec);
                });
            } catch (IOException | RuntimeException e) {
                // Clears the copying state so a later rebuild may announce the build.
                brought(spec);
                Slate.LOGGER.warn("[Slate] scene build {}: {} could not be copied into {}: {}",
                        spec.baseName(), path, BuildSpec.configDir(), e.toString());
            }
            // At most one build is brought in per sweep.
            break;
        }
        // LAST is replaced only after the loop; files after the break are stamped now and compared
        // next sweep.
        LAST.clear();
        LAST.putAll(now);
    }

    /// Whether the file was modified within the last second, or cannot be read.
    private static boolean recent(Path path) {
        try {
            // Files with a modification time in the future also count as recent.
            return System.currentTimeMillis() - Files.getLastModifiedTime(path).toMillis() < 1000L;
        } catch (IOException e) {
            return true;
        }
    }

    /// Size mixed with modification time; zero for an empty or unreadable file.
    private static long sizeStamp(Path path) {
        try {
            long size = Files.size(path);
            // Example: 10 bytes at time 5 gives 10*1000003 ^ 5 = 10000035; multiplication binds
            // before xor.
            return size == 0L ? 0L : size * 1_000_003L ^ Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /// Files dropped onto the window: each one matching a fetchable scene's build is
    /// copied in off the main thread; the rest are named in one warning.
    public static void dropped(List<Path> files) {
        // Built on the calling thread; only identifying and copying run on the worker executor.
        List<BuildSpec> standing = new ArrayList<>();
        for (TitleScene scene : TitleScene.fetchable()) {
            BuildSpec build = scene.build();
            if (build != null) standing.add(build);
        }
        // Nothing fetchable or nothing dropped: no task and no warning.
        if (standing.isEmpty() || files.isEmpty()) return;
        class_156.method_18349().execute(() -> {
            List<String> none = new ArrayList<>();
            for (Path file : files) {
                BuildSpec spec = BuildFinder.identify(file, standing);
                // Unrecognised files are collected for one warning instead of stopping the loop.
                if (spec == null) { none.add(file.getFileName().toString()); continue; }
                String name = file.getFileName().toString();
                synchronized (LOCK) {
                    BRINGING.add(spec.key());
                }
                try {
                    Path adopted = BuildFinder.adopt(spec, file);
                    Slate.LOGGER.info("[Slate] scene build {} brought in from {} (dropped onto the window) as {}",
                            spec.baseName(), file, adopted.getFileName());
                    class_310.method_1551().execute(() -> {
                        TitleScene scene = TitleScene.of(spec);
                        if (scene != null) arrived(scene, spec, name, Where.DROPPED);
                        else brought(spec);
                    });
                } catch (IOException | RuntimeException e) {
                    brought(spec);
                    Slate.LOGGER.warn("[Slate] scene build {}: {} could not be copied into {}: {}",
                            spec.baseName(), file, BuildSpec.configDir(), e.toString());
                    // Captured here so the toast falls back to the exception text when there is no
                    // message.
                    String why = e.getMessage();
                    class_310.method_1551().execute(() -> SlateToasts.show(
                            class_2561.method_43469("slate_menu.overhaul.fetch.copy_failed", name),
                            class_2561.method_43470(why == null ? e.toString() : why),
                            Icon.ERROR));
                }
            }
            // One notice naming every unrecognised file rather than one per file.
            if (!none.isEmpty()) class_310.method_1551().execute(() -> SlateToasts.show(
                    class_2561.method_43471("slate_menu.overhaul.fetch.not_a_build"),
                    class_2561.method_43469("slate_menu.overhaul.fetch.not_a_build.body", String.join(", ", none)),
                    Icon.WARNING));
        });
    }

    /**
     * Its lower-case name picks the translation key of the arrival message.
     */
    private enum Where { DOWNLOADS, SCENES, DROPPED }

    /// Ends the copying-in state of a build.
    private static void brought(BuildSpec spec) {
        synchronized (LOCK) {
            BRINGING.remove(spec.key());
        }
    }

    /// Announces an arrived build and selects its scene, on the title screen if it is
    /// open, otherwise in the config.
    private static void arrived(TitleScene scene, BuildSpec spec, String file, Where from) {
        // Removing the key stops a later rebuild from announcing this build again.
        MISSING.remove(spec.key());
        brought(spec);
        // Lets the cache load the build again after it was recorded missing or broken.
        BuildCache.retry(spec);
        class_2561 body = class_2561.method_43469(
                "slate_menu.overhaul.fetch.arrived." + from.name().toLowerCase(Locale.ROOT), file);
        SlateToasts.show(
                class_2561.method_43469("slate_menu.overhaul.fetch.arrived", scene.title()),
                body, Icon.CHECK);
        // With the title screen open the scene is switched there; otherwise only the saved choice
        // changes.
        if (class_310.method_1551().field_1755
                instanceof OverhaulTitleScreen title) {
            title.buildArrived(scene);
        } else {
            SlateMenu.configFile().update(c -> c.titleScene = scene.id());
        }
    }

}

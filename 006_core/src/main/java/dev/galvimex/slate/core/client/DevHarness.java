package dev.galvimex.slate.core.client;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The screenshot run. {@code -Dslate.autoScreens=id,id,...} names ids of
 * {@link CoreActions#SCREEN_FACTORIES}; once the game has settled, each is opened in turn and,
 * a moment later, the window is saved as {@code screenshots/<id>.png} under
 * {@code -Dslate.autoDir} (the game folder when unset). With {@code -Dslate.autoWorld=true} the
 * ids in {@code -Dslate.autoWorldScreens} follow, each once a world is loaded.
 *
 * <p>In an entry, a {@code #comment} is dropped, and an {@code @suffix} is not part of the id
 * but stays in the file name, so one id can be shot more than once (say, before and after an id
 * that flips a style).
 *
 * <p>While the run is on, modules show their sample data ({@link #sampleData}).
 */
public final class DevHarness {

    /** Ticks the game gets to settle before the first shot. */
    private static final int SETTLE_TICKS = 40;
    /** Ticks between opening an id and saving its shot. */
    private static final int SHOT_TICKS = 20;

    /**
     * Both are read once, when the class loads; setting them later has no effect.
     */
    @Nullable private static final String SCREENS = System.getProperty("slate.autoScreens");
    private static final boolean WORLD = Boolean.getBoolean("slate.autoWorld");

    private static final Deque<Shot> QUEUE = new ArrayDeque<>();
    @Nullable private static Shot opened;
    /**
     * Counts down before anything happens, so the first shot opens after SETTLE_TICKS ticks.
     */
    private static int wait = SETTLE_TICKS;
    private static int taken;
    /**
     * Keeps the "done" line from being logged more than once.
     */
    private static boolean done;

    private DevHarness() {}

    /** One entry of the lists: the factory id, the file name, and whether it needs a world. */
    private record Shot(String id, String file, boolean world) {}

    /** Whether a screenshot run was asked for. */
    public static boolean active() {
        return SCREENS != null || WORLD;
    }

    /** Whether modules fill their screens with made-up data: during a screenshot run. */
    public static boolean sampleData() {
        return active();
    }

    /**
     * Whether screens play their one-time intros again each time they open: during a screenshot run, so every
     * shot of an intro starts from its beginning.
     */
    public static boolean replayIntros() {
        return active();
    }

    /** Reads the lists and starts the run (called from {@link SlateClient#init}). */
    static void init() {
        // Without a run, no tick listener is added.
        if (!active()) return;
        queue(SCREENS, false);
        if (WORLD) queue(System.getProperty("slate.autoWorldScreens"), true);
        Slate.LOGGER.info("[Slate] harness: {} shots queued", QUEUE.size());
        SlateEvents.CLIENT_TICK_END.register(DevHarness::tick);
    }

    private static void queue(@Nullable String list, boolean world) {
        if (list == null) return;
        for (String entry : list.split(",")) {
            String named = entry.trim();
            int hash = named.indexOf('#');
            if (hash >= 0) named = named.substring(0, hash).trim();
            if (named.isEmpty()) continue;
            // The id ends at the last '@' past the first character; the file keeps the suffix.
            int at = named.lastIndexOf('@');
            String id = at > 0 ? named.substring(0, at) : named;
            // Characters outside letters, digits and ._@- become '_', e.g. "a b" is saved as
            // "a_b.png".
            QUEUE.add(new Shot(id, named.replaceAll("[^A-Za-z0-9._@-]", "_") + ".png", world));
        }
    }

    private static void tick() {
        // One step per tick: count down, then save the open shot, then open the next one.
        if (wait > 0) {
            wait--;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (opened != null) {
            save(mc, opened);
            opened = null;
            // Returns after saving, so the next id opens one tick later at the earliest.
            return;
        }
        Shot next = QUEUE.peek();
        if (next == null) {
            if (!done) Slate.LOGGER.info("[Slate] harness: done, {} shots saved", taken);
            done = true;
            return;
        }
        // A world shot waits here until a world is loaded.
        if (next.world() && (mc.level == null || mc.player == null)) return;
        // Taken off the queue only once its world check passes. A waiting world shot holds back
        // every entry behind it.
        QUEUE.poll();
        Function<Screen, Screen> factory = CoreActions.SCREEN_FACTORIES.get(next.id());
        if (factory == null) {
            Slate.LOGGER.warn("[Slate] harness: nothing opens {}", next.id());
            // An unknown id is dropped with no wait, so the next entry opens on the following
            // tick.
            return;
        }
        try {
            Screen open = mc.screen;
            Screen shown = factory.apply(open);
            // An id that only changes a state hands back the open screen.
            if (shown != open) mc.setScreen(shown);
        } catch (RuntimeException e) {
            Slate.LOGGER.warn("[Slate] harness: {} failed to open: {}", next.id(), e.toString());
            // A factory that throws loses its shot, and no file is written for it.
            return;
        }
        opened = next;
        // The shot is saved SHOT_TICKS ticks after the screen opened.
        wait = SHOT_TICKS;
    }

    private static void save(Minecraft mc, Shot shot) {
        String dir = System.getProperty("slate.autoDir");
        File into = dir != null ? new File(dir) : mc.gameDirectory;
        Screenshot.grab(into, shot.file(), mc.getMainRenderTarget(),
                message -> Slate.LOGGER.info("[Slate] harness: {}: {}", shot.id(), message.getString()));
        // Counts grabs started; the outcome of each is logged by the callback above.
        taken++;
    }
}

package dev.galvimex.slate.menu.client.lookat;

import com.sun.management.ThreadMXBean;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.menu.SlateMenu;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_4844;
import net.minecraft.class_7923;

/**
 * Test scaffolding for the look-at plate: set-up states the screen harness opens by id (a stage, mobs to look
 * at, aims, game modes and config switches), and an optional cost measurement.
 *
 * <p>{@code -Dslate.lookat.profile=true} times the plate's work and counts the bytes allocated on the render
 * thread while it draws. Those bytes are mostly the game's own (its font, the mob's renderer), not the plate's.
 *
 * <p>The states are registered when {@link #STATES} is set; the profile alone registers none of them.
 */
final class LookAtHarness {

    /** The measurement switch. */
    static final boolean PROFILE = Boolean.getBoolean("slate.lookat.profile");

    /** Are the harness's set-up states wanted at all? */
    private static final boolean STATES = Boolean.getBoolean("slate.lookat.harness")
            || System.getProperty("slate.autoScreens") != null || Boolean.getBoolean("slate.autoWorld");

    /** The one tag every set-up mob carries, so {@link #clear} can find them all at once. */
    private static final String TAG = "slate_lookat";
    /** A mob that stays where it was put. */
    private static final String STILL = "NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"" + TAG + "\"]";
    /** The mob a set-up made: the nearest carrying the tag. */
    private static final String NEWEST = "@e[tag=" + TAG + ",sort=nearest,limit=1]";

    /** How far ahead of the player a mob usually stands. */
    private static final double USUAL = 2.4;
    /** The closer distance. */
    private static final double NEAR = 1.3;
    /**
     * The height the player and every set-up mob stand at; it sits between the floor at 199 and
     * the roof at 205.
     */
    private static final int HEIGHT = 200;
    /**
     * The stage's block column, taken from the player when the stage is built; until then it is 0,
     * so states run before "stage" place things near the world origin.
     */
    private static int stageX;
    private static int stageZ;
    /** How far the next set-up stands ahead of the player. */
    private static double ahead = USUAL;

    /** How many drawn frames go into one cost report. */
    private static final int EVERY_FRAMES = 600;
    /**
     * Stays null unless profiling is on and the platform's bean is the com.sun variant that can
     * count allocated bytes; the byte figures then read 0 and report as "?".
     */
    private static @org.jetbrains.annotations.Nullable ThreadMXBean threads;
    /** The second step of a state, run a few ticks later (see {@link #options}). */
    private static @org.jetbrains.annotations.Nullable Runnable later;

    private LookAtHarness() {}

    static void init() {
        if (PROFILE) {
            try {
                // Only the com.sun.management bean has getCurrentThreadAllocatedBytes, so any
                // other bean is left unused.
                if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean b) threads = b;
            } catch (Throwable ignored) {
                threads = null;
            }
            SlateMenu.LOGGER.info("[Slate Menu] look-at plate: its cost is measured and written here every {} frames it is drawn", EVERY_FRAMES);
        }
        // The measurement above works even when no states are registered.
        if (!STATES) return;
        state("stage", LookAtHarness::stage);
        // the mobs to look at
        mob("zombie", "zombie", "");
        // Health below a zombie's full health, so the plate has a hurt mob to show.
        mob("hurt", "zombie", ",Health:7f");
        mob("named", "zombie", ",CustomName:'{\"text\":\"Gravedigger\"}'");
        mob("armored", "zombie", "",
                "item replace entity " + NEWEST + " armor.head with minecraft:iron_helmet",
                "item replace entity " + NEWEST + " armor.chest with minecraft:iron_chestplate");
        mob("villager", "villager", ",VillagerData:{profession:\"minecraft:farmer\",level:3,type:\"minecraft:plains\"}");
        mob("zombie_villager", "zombie_villager", ",VillagerData:{profession:\"minecraft:librarian\",level:2,type:\"minecraft:plains\"}");
        // tamed, owned by the player
        state("wolf", () -> pet("wolf", "Rex"));
        state("cat", () -> pet("cat", "Miso"));
        state("horse", () -> {
            summon("horse", ",Tame:1b",
                    "attribute " + NEWEST + " minecraft:generic.movement_speed base set 0.3",
                    "attribute " + NEWEST + " " + jumpAttribute() + " base set 1.0");
        });
        // A negative Age makes the cow a baby, which the baby line needs.
        mob("calf", "cow", ",Age:-24000");
        mob("golem", "iron_golem", "");
        // nothing to look at: the set-up mobs are moved out of sight
        state("none", () -> { command("execute as @e[tag=" + TAG + "] run tp @s " + stageX + " 160 " + stageZ); });
        // distance of the next mob
        state("near", () -> ahead = NEAR);
        state("usual", () -> ahead = USUAL);
        // where the player looks
        aim("aim_head", 0, 0);
        // Positive pitch looks down, so larger values move the aim from the head towards the feet
        // of a mob standing ahead.
        aim("aim_body", 0, 18);
        aim("aim_feet", 0, 30);
        aim("aim_left", -7, 2);
        aim("aim_right", 7, 2);
        // Turned far enough that no mob is in front of the player.
        aim("aim_away", 80, 0);
        state("effects", LookAtHarness::effects);
        // The loop variable is effectively final, so each lambda keeps its own mode.
        for (String mode : new String[]{"spectator", "survival", "creative"}) state(mode, () -> command("gamemode " + mode));
        // the config switches
        config("on", c -> c.enabled = true);
        config("off", c -> c.enabled = false);
        // Copies only the line switches from a fresh config, leaving enabled, portrait and
        // yieldToMods as they are.
        config("lines_default", c -> lines(c, new LookAtConfig()));
        config("lines_all", c -> { c.effects = true; c.mount = true; c.villager = true; c.owner = true; c.baby = true; c.armor = true; c.health = true; c.kind = true; c.name = true; });
        config("lines_few", c -> { c.health = true; c.name = true; c.effects = false; c.mount = false; c.villager = false; c.owner = false; c.baby = false; c.armor = false; c.kind = false; });
        config("figure_on", c -> c.portrait = true);
        config("figure_off", c -> c.portrait = false);
        config("beside_on", c -> c.yieldToMods = false);
        config("beside_off", c -> c.yieldToMods = true);
        state("cost", LookAtHarness::report);
        // the options screen, scrolled to the plate's rows
        CoreActions.SCREEN_FACTORIES.put("slate_menu:lookat/options", LookAtHarness::options);
        // the Slate Config tab, when Slate Config is there
        if (Modules.isLoaded("slate_config"))
            CoreActions.SCREEN_FACTORIES.put("slate_menu:lookat/settings", parent -> LookAtSettingsTab.screen(parent));
        // Needed for the delayed second step of the options state; without it that step never
        // runs.
        SlateEvents.CLIENT_TICK_END.register(LookAtHarness::tick);
        SlateMenu.LOGGER.info("[Slate Menu] the look-at plate's states are registered for the harness");
    }

    /** Builds the stage where the player stands: a floor and a roof of smooth stone, fixed time and weather, no mob spawning. */
    private static void stage() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        class_2338 at = mc.field_1724.method_24515();
        stageX = at.method_10263();
        stageZ = at.method_10260();
        command("gamerule sendCommandFeedback false");
        command("gamerule doDaylightCycle false");
        command("gamerule doWeatherCycle false");
        command("gamerule doMobSpawning false");
        command("time set noon");
        command("weather clear");
        command("difficulty easy");
        // Floor and roof reach 9 blocks forward in +z but 4 back, since mobs are summoned ahead of
        // the player in +z.
        command("fill " + (stageX - 4) + " 199 " + (stageZ - 4) + " " + (stageX + 4) + " 199 " + (stageZ + 9) + " minecraft:smooth_stone");
        command("fill " + (stageX - 4) + " 205 " + (stageZ - 4) + " " + (stageX + 4) + " 205 " + (stageZ + 9) + " minecraft:smooth_stone");
        look(0, 0);
    }

    /** Puts the player at the stage's centre, at the given angle. */
    private static void look(float yaw, float pitch) {
        // Locale.ROOT keeps the decimal point a dot; a comma would break the command.
        command(String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.1f %.1f",
                stageX + 0.5, HEIGHT, stageZ + 0.5, yaw, pitch));
    }

    private static void aim(String id, float yaw, float pitch) {
        state(id, () -> look(yaw, pitch));
    }

    /** Moves every tagged set-up mob out of the frame. */
    private static void clear() {
        // Moved rather than killed; they still carry the tag, and the next clear moves them again.
        command("execute as @e[tag=" + TAG + "] run tp @s " + stageX + " 160 " + stageZ);
    }

    private static void mob(String id, String type, String more, String... after) {
        state(id, () -> summon(type, more, after));
    }

    private static void summon(String type, String more, String... after) {
        // Earlier set-up mobs are moved away first, so the new one is the nearest tagged mob and
        // NEWEST selects it.
        clear();
        command(String.format(Locale.ROOT, "summon minecraft:%s %.1f %d %.1f {" + STILL + "%s}",
                type, stageX + 0.5, HEIGHT, stageZ + 0.5 + ahead, more));
        for (String line : after) command(line);
    }

    /** The jump attribute's id: the generic one where the attribute registry has it, the horse one otherwise. */
    private static String jumpAttribute() {
        String ms = "minecraft:generic.jump_strength";
        // Checks the attribute registry, so the same command works whether or not this game has
        // the generic jump attribute.
        return class_7923.field_41190.method_10250(class_2960.method_12829(ms))
                ? ms : "minecraft:horse.jump_strength";
    }

    private static void pet(String type, String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The owner is written as the four-int array form of the player's UUID.
        int[] id = class_4844.method_26275(mc.field_1724.method_5667());
        summon(type, ",Owner:[I;" + id[0] + "," + id[1] + "," + id[2] + "," + id[3]
                + "],CustomName:'{\"text\":\"" + name + "\"}'");
    }

    /** Gives the mob being looked at three effects. */
    private static void effects() {
        class_1309 mob = LookTarget.of(class_310.method_1551());
        if (mob == null) return;
        // Applied on the client copy of the mob with no source entity; each lasts 2400 ticks.
        mob.method_26082(new class_1293(class_1294.field_5904, 2400, 1), null);
        mob.method_26082(new class_1293(class_1294.field_5924, 2400, 0), null);
        mob.method_26082(new class_1293(class_1294.field_5910, 2400, 0), null);
    }

    private static void command(String line) {
        class_310 mc = class_310.method_1551();
        // Without a player there is no connection, so commands are silently dropped.
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(line);
    }

    private static void config(String id, java.util.function.Consumer<LookAtConfig> change) {
        state(id, () -> {
            change.accept(LookAtConfig.get());
            // Runs after the change, so whatever touch() does sees the new values.
            LookAtConfig.touch();
        });
    }

    private static void lines(LookAtConfig c, LookAtConfig from) {
        c.name = from.name;
        c.kind = from.kind;
        c.health = from.health;
        c.armor = from.armor;
        c.baby = from.baby;
        c.owner = from.owner;
        c.villager = from.villager;
        c.mount = from.mount;
        c.effects = from.effects;
    }

    /** Registers a state: opening it applies its change and keeps the current screen. */
    private static void state(String id, Runnable set) {
        CoreActions.SCREEN_FACTORIES.put("slate_menu:lookat/" + id, parent -> {
            try {
                set.run();
            } catch (RuntimeException error) {
                SlateMenu.LOGGER.error("[Slate Menu] harness state lookat/{} failed", id, error);
            }
            // The current screen is returned, so opening a state changes nothing on screen.
            return parent;
        });
    }

    /** Ticks left before {@link #later} runs. */
    private static int laterIn;

    private static void tick() {
        // The step runs on the tick laterIn reaches 0; it is cleared before running so a failing
        // step does not repeat.
        if (later == null || --laterIn > 0) return;
        Runnable run = later;
        later = null;
        try {
            run.run();
        } catch (RuntimeException error) {
            SlateMenu.LOGGER.error("[Slate Menu] a harness state's second step failed", error);
        }
    }

    /**
     * The options screen, switched to the menu page and scrolled to the bottom a few ticks after it opens, once
     * its lists are built.
     */
    private static class_437 options(@org.jetbrains.annotations.Nullable class_437 parent) {
        dev.galvimex.slate.menu.client.options.SlateOptionsScreen screen =
                new dev.galvimex.slate.menu.client.options.SlateOptionsScreen(parent);
        later = () -> {
            screen.showPage("menu");
            for (class_364 child : screen.method_25396()) {
                if (child instanceof dev.galvimex.slate.core.widget.SlateScrollPanel panel) {
                    panel.snapScroll(panel.maxScroll());
                }
            }
        };
        // Three ticks give the screen time to build its lists before the page switch and scroll.
        laterIn = 3;
        return screen;
    }

    /* ==== the measure ================================================================================== */

    /** The two measured parts of a frame: the plate and the mob's figure. */
    static final int PLATE = 0, FIGURE = 1;

    private static final long[] nanosOf = new long[2], bytesOf = new long[2];
    /**
     * All fields are plain statics with no locking; they are only consistent when began, part and
     * ended are called from one thread.
     */
    private static long markNanos, markBytes, frameNanos;
    private static long nanosWorst;
    private static int frames;

    /** Bytes allocated by this thread so far, or 0 without the thread bean. */
    private static long allocated() {
        ThreadMXBean b = threads;
        return b == null ? 0 : b.getCurrentThreadAllocatedBytes();
    }

    /** The plate's frame starts here. */
    static void began() {
        frameNanos = 0;
        markBytes = allocated();
        markNanos = System.nanoTime();
    }

    /** Books the time and bytes since the last mark to the given part, and marks again. */
    static void part(int component) {
        // Each part covers the time since the previous mark, so parts must be booked in drawing
        // order after began().
        long nanos = System.nanoTime() - markNanos;
        long bytes = allocated() - markBytes;
        nanosOf[component] += nanos;
        bytesOf[component] += bytes;
        frameNanos += nanos;
        // The bean call and the booking itself fall between marks, so their cost is left out of
        // the next part.
        markBytes = allocated();
        markNanos = System.nanoTime();
    }

    /** The frame is done; only frames the plate drew count, and a report is written every {@link #EVERY_FRAMES}. */
    static void ended(boolean drew) {
        // Frames the plate did not draw are dropped, though their part costs stay in the running
        // sums.
        if (!drew) return;
        if (frameNanos > nanosWorst) nanosWorst = frameNanos;
        frames++;
        if (frames >= EVERY_FRAMES) report();
    }

    /** Logs the averages since the last report and starts over. */
    private static void report() {
        // Guards the divisions in micros and bytes; the "cost" state can run this with no frames
        // yet.
        if (frames == 0) return;
        SlateMenu.LOGGER.info("[Slate Menu] look-at plate cost over {} frames it was drawn in: the plate {} us and {} bytes a frame, "
                        + "the mob in its well {} us and {} bytes, on the render thread (the bytes are the game's own: "
                        + "its font's, the mob's renderer's); worst frame {} us",
                frames, micros(nanosOf[PLATE]), bytes(bytesOf[PLATE]),
                micros(nanosOf[FIGURE]), bytes(bytesOf[FIGURE]),
                String.format(Locale.ROOT, "%.0f", nanosWorst / 1000.0));
        frames = 0;
        nanosWorst = 0;
        nanosOf[PLATE] = nanosOf[FIGURE] = bytesOf[PLATE] = bytesOf[FIGURE] = 0;
    }

    private static String micros(long nanos) {
        return String.format(Locale.ROOT, "%.1f", nanos / 1000.0 / frames);
    }

    private static String bytes(long sum) {
        return threads == null ? "?" : Long.toString(sum / frames);
    }

}

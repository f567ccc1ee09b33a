/*
 * Supplies fixed sample worlds and servers for the play tab; on() reports whether sample data is
 * switched on through DevHarness. worlds() and servers() build their lists on the first call and
 * keep them in static fields, so every later call returns the same list. realWorld() scans the
 * saves directory once for a folder holding a region directory and a level.dat. worlds() takes
 * icons from that folder, and folder() sends sample ids to it. The public builders are
 * synchronized, so concurrent first calls build each list only once.
 */
package dev.galvimex.slate.menu.client.worlds;

import com.mojang.serialization.Dynamic;

import dev.galvimex.slate.core.client.DevHarness;
import dev.galvimex.slate.menu.client.play.model.WorldEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_124;
import net.minecraft.class_1267;
import net.minecraft.class_155;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2926;
import net.minecraft.class_310;
import net.minecraft.class_34;
import net.minecraft.class_5315;
import net.minecraft.class_642;
import net.minecraft.class_7712;

import org.jetbrains.annotations.Nullable;

/**
 * Sample worlds and servers for the play tab when sample data is on. The sample worlds
 * borrow the first real world folder found in the saves directory when there is one.
 */
public final class SamplePlay {

    /**
     * Spans in milliseconds that set how long ago each sample world was last played; for example,
     * 42 * MINUTE is 2,520,000 ms before the moment the list is built.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    public static boolean on() {
        return DevHarness.sampleData();
    }

    /**
     * ago is in milliseconds before now. An empty version and a dataVersion of 0 mean the running
     * game's values are used instead. megabytes is turned into a byte count.
     */
    private record World(String id, String name, class_1934 mode, boolean hardcore, boolean cheats,
                         boolean experimental, long ago, String version, int dataVersion,
                         long megabytes, boolean favorite, List<String> tags) {
    }

    // Sample worlds across modes, recency and versions, a few tagged or favorited
    private static final List<World> WORLDS = List.of(
            new World("hollow_pine", "Hollow Pine", class_1934.field_9215, false, false, false, 42 * MINUTE, "", 0, 412, true, List.of("home", "railways")),
            new World("emberfall_hardcore", "Emberfall", class_1934.field_9215, true, false, false, 2 * DAY, "", 0, 96, false, List.of()),
            new World("creative_testbed", "Creative Testbed", class_1934.field_9220, false, true, false, 5 * HOUR, "", 0, 23, false, List.of("builds")),
            new World("skyblock_season_3", "Skyblock Season 3", class_1934.field_9215, false, false, false, 9 * DAY, "", 0, 58, false, List.of()),
            new World("redstone_lab", "Redstone Lab", class_1934.field_9220, false, true, false, 23 * DAY, "", 0, 141, false, List.of("redstone")),
            new World("the_long_dark", "The Long Dark", class_1934.field_9216, false, false, false, 61 * DAY, "", 0, 37, false, List.of()),
            new World("old_harrow", "Old Harrow", class_1934.field_9215, false, false, false, 170 * DAY, "1.20.4", 3700, 1830, false, List.of()),
            new World("snapshot_playground", "Snapshot Playground", class_1934.field_9220, false, true, true, 14 * DAY, "", 0, 12, false, List.of()),
            new World("winter_outpost", "Winter Outpost", class_1934.field_9215, false, false, false, 120 * DAY, "", 0, 264, false, List.of())
    );

    @Nullable
    private static List<WorldEntry> worlds;
    @Nullable
    private static List<class_642> servers;

    public static synchronized List<WorldEntry> worlds() {
        if (worlds == null) {
            // Read once, so every entry is dated against the same instant; because the list is
            // cached, these times do not move on later calls.
            long now = System.currentTimeMillis();
            // Entries keep their sample ids; the icon comes from the borrowed real world when there is one
            Path saves = class_310.method_1551().method_1586().method_19636();
            // Looked up before the loop, so all sample entries share the same borrowed folder, or
            // share null.
            Path borrowed = realWorld();
            List<WorldEntry> out = new ArrayList<>();
            for (World w : WORLDS) {
                class_2487 tag = new class_2487();
                tag.method_10569("version", 19_133);
                // LastPlayed is now minus ago; for example, Hollow Pine comes out 42 minutes
                // before the list was built.
                tag.method_10544("LastPlayed", now - w.ago());
                class_2487 version = new class_2487();
                // Only Old Harrow sets its own name and id ("1.20.4", 3700); every other sample
                // takes the running game's values.
                version.method_10582("Name", w.version().isEmpty() ? class_155.method_16673().method_48019() : w.version());
                version.method_10569("Id", w.dataVersion() == 0 ? class_155.method_16673().method_37912().method_38494() : w.dataVersion());
                version.method_10582("Series", "main");
                version.method_10556("Snapshot", false);
                tag.method_10566("Version", version);

                // The hardcore flag also chooses the difficulty constant: hardcore worlds get one
                // value and all others get the second.
                class_1940 settings = new class_1940(w.name(), w.mode(), w.hardcore(),
                        w.hardcore() ? class_1267.field_5807 : class_1267.field_5802,
                        w.cheats(), new class_1928(), class_7712.field_40260);
                // With a borrowed world, every sample points at that world's icon.png. Without
                // one, each sample points into a folder named by its id under saves, which may not
                // hold a file.
                Path icon = borrowed != null ? borrowed.resolve("icon.png") : saves.resolve(w.id()).resolve("icon.png");
                WorldEntry e = new WorldEntry(new class_34(settings,
                        class_5315.method_29023(new Dynamic<>(class_2509.field_11560, tag)), w.id(), false, false, w.experimental(), icon));
                e.favorite = w.favorite();
                e.tags = w.tags();
                // Fixed size rather than measuring a folder
                e.size = w.megabytes() * 1024L * 1024L;
                out.add(e);
            }
            worlds = out;
        }
        return worlds;
    }

    /**
     * When sample data is off this returns false, even for an id that matches a sample, so
     * folder() then treats that id as a real world.
     */
    public static boolean isSample(String id) {
        if (!on()) return false;
        for (World w : WORLDS) if (w.id().equals(id)) return true;
        return false;
    }

    /** The first real world folder in the saves directory, or null (cached). */
    @Nullable
    private static Path real;
    /**
     * Tells "not searched yet" apart from "searched and found nothing", so a null result is not
     * searched for again.
     */
    private static boolean lookedForReal;

    @Nullable
    public static synchronized Path realWorld() {
        if (!lookedForReal) {
            // Set before the search, so a listing that throws is also not retried on later calls.
            lookedForReal = true;
            try (Stream<Path> dirs = Files.list(class_310.method_1551().method_1586().method_19636())) {
                // A folder qualifies only if region is a directory and level.dat is a regular
                // file. Sorting the paths makes the first match the lowest in path order rather
                // than whichever the listing returns first.
                real = dirs.filter(dir -> Files.isDirectory(dir.resolve("region")) && Files.isRegularFile(dir.resolve("level.dat"))).sorted().findFirst().orElse(null);
            } catch (Exception e) {
                real = null; // no readable saves dir: no borrowed world
            }
        }
        return real;
    }

    /** Folder for a world id: a sample world uses the borrowed real world when there is one, else its own folder. */
    public static Path folder(String id) {
        // Resolved first, because any id that is not a sample always gets its own folder.
        Path own = class_310.method_1551().method_1586().method_52238(id);
        if (!isSample(id)) return own;
        Path borrowed = realWorld();
        return borrowed != null ? borrowed : own;
    }

    public static synchronized List<class_642> servers() {
        if (servers == null) {
            // Most sample servers report the running game's protocol and version. Quill's Realm
            // passes its own older values ("1.20.4", 765).
            int protocol = class_155.method_16673().method_48020();
            String version = class_155.method_16673().method_48019();
            List<class_642> out = new ArrayList<>();
            out.add(server("Hollow Pine SMP", "play.hollowpine.example", class_642.class_9083.field_47884, "Season 4: the railways are open", 37, 120, 48, version, protocol));
            out.add(server("Emberfall", "mc.emberfall.example", class_642.class_9083.field_47884, "Survival, towns and a market\nNo griefing, no resets", 212, 500, 96, version, protocol));
            out.add(server("Quill's Realm", "quill.example", class_642.class_9083.field_47883, "Still on the old version", 3, 20, 61, "1.20.4", 765));
            // Old Harrow and Tin Lantern pass an empty motd, zero players and a ping of -1. Their
            // state controls which fields server() fills.
            out.add(server("Old Harrow", "harrow.example", class_642.class_9083.field_47882, "", 0, 0, -1, "", protocol));
            out.add(server("Saltwick Creative", "creative.saltwick.example", class_642.class_9083.field_47884, "Plots, WorldEdit, weekly contests", 8, 40, 142, version, protocol));
            out.add(server("Tin Lantern Minigames", "tinlantern.example", class_642.class_9083.field_47881, "", 0, 0, -1, "", protocol));
            servers = out;
        }
        return servers;
    }

    private static class_642 server(String name, String address, class_642.class_9083 state, String motd, int online, int max, long ping, String version, int protocol) {
        // Builds one server entry from the given values. The state passed in decides whether the
        // motd is kept and whether player data is filled.
        class_642 entry = new class_642(name, address, class_642.class_8678.field_45611);
        entry.method_55824(state);
        entry.field_3756 = protocol;
        entry.field_3758 = ping;
        entry.field_3760 = class_2561.method_43470(version);
        // For this state the motd argument is ignored and a translated cannot_connect message,
        // formatted with class_124.field_1061, is shown in its place.
        if (state == class_642.class_9083.field_47882) {
            entry.field_3757 = class_2561.method_43471("multiplayer.status.cannot_connect").method_27692(class_124.field_1061);
        } else {
            entry.field_3757 = class_2561.method_43470(motd);
        }
        // Only these two states get player counts, a text label and three sample player names. For
        // example, Emberfall's label reads "212/500".
        if (state == class_642.class_9083.field_47884 || state == class_642.class_9083.field_47883) {
            entry.field_41861 = new class_2926.class_2927(max, online, List.of());
            entry.field_3753 = class_2561.method_43470(online + "/" + max);
            entry.field_3762 = List.of(class_2561.method_43470("Mossback"), class_2561.method_43470("Quillfeather"), class_2561.method_43470("TinLantern"));
        } else {
            // All other states get an empty name list, and field_41861 and field_3753 are left as
            // the constructor set them.
            entry.field_3762 = List.of();
        }
        return entry;
    }

    private SamplePlay() {
    }
}

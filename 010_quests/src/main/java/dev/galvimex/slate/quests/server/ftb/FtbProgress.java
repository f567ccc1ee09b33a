package dev.galvimex.slate.quests.server.ftb;

import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.server.Foreign;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the quest progress of FTB Quests teams from a world's {@code ftbquests/} files, and the
 * parties and player names from {@code ftbteams/}. Entries that map to nothing in the book are
 * counted as unknown.
 */
final class FtbProgress {

    /** One team's progress, by the team's id as FTB names it. */
    record Team(UUID id, String name, String fingerprint,
                List<Foreign.Quest> quests, int unknown) {}

    /** Each {@code .snbt} file in {@code ftbquests/} whose name is a uuid, by that uuid. */
    static Map<UUID, Path> files(Path world) {
        Map<UUID, Path> out = new LinkedHashMap<>();
        Path dir = world.resolve("ftbquests");
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting gives the same order on every run. If two names give the same uuid, one with
            // dashes and one without, the later path replaces the earlier one but keeps its place
            // in the map.
            for (Path p : s.sorted().toList()) {
                String name = p.getFileName().toString();
                if (!Files.isRegularFile(p) || !name.endsWith(".snbt")) {
                    continue;
                }
                // This drops the five characters of ".snbt". Names that are not a uuid, with or
                // without dashes, are left out.
                UUID id = uuid(name.substring(0, name.length() - 5));
                if (id != null) {
                    out.put(id, p);
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /** The nil uuid: a claim made by no single player, which lands on every member. */
    private static final UUID NOBODY = new UUID(0, 0);

    /** One team's progress: the quests its tasks, stamps and claimed rewards name, and how many of its
     *  entries have no known home. Null only if the file cannot be read or parsed. */
    static @Nullable Team read(UUID id, Path file, FtbImport.IdMap ids, BookIndex index,
                               Collection<UUID> members) {
        byte[] bytes;
        Map<String, Object> data;
        try {
            bytes = Files.readAllBytes(file);
            data = Snbt.map(Snbt.parse(new String(bytes, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
        // The fingerprint is the hex of Arrays.hashCode over the raw bytes, then the byte count,
        // for example "7f3a01c2-4096". Identical files always give the same fingerprint.
        String fingerprint = Integer.toHexString(Arrays.hashCode(bytes)) + "-" + bytes.length;
        Map<String, Object> taskProgress = Snbt.map(data.get("task_progress"));
        Map<String, Object> started = Snbt.map(data.get("started"));
        Map<String, Object> completed = Snbt.map(data.get("completed"));
        Map<String, Object> claims = Snbt.map(data.get("claimed_rewards"));
        Map<String, Object> upped = Snbt.map(data.get("completion_count"));
        int unknown = 0;
        Map<String, long[]> tasks = new HashMap<>();   // quest id -> per-task (index-aligned) counts
        Map<String, long[]> stamps = new HashMap<>();  // quest id -> {started, completed, completion count}
        Map<String, Map<UUID, Long>> claimedByQuest = new HashMap<>(); // quest id -> player -> claimed-reward bits
        for (Map.Entry<String, Object> e : taskProgress.entrySet()) {
            // The FTB id is upper-cased before the lookup, so it matches in either case. The value
            // is read as "<quest>#<task index>", split at the last '#'.
            String at = ids.tasks.get(e.getKey().toUpperCase(Locale.ROOT));
            int dash = at == null ? -1 : at.lastIndexOf('#');
            if (dash < 0) { unknown++; continue; }
            String quest = at.substring(0, dash);
            int index2 = number(at.substring(dash + 1));
            // A task index that is not a number (read as -1) or lies outside 0..63 is dropped,
            // without counting as unknown.
            if (index2 < 0 || index2 >= 64) { continue; }
            // The row grows to fit the highest index seen. For example, indices 2 then 5 give a
            // row of length 6, and slots never named stay 0.
            long[] row = tasks.computeIfAbsent(quest, k -> new long[index2 + 1]);
            if (row.length <= index2) {
                row = Arrays.copyOf(row, index2 + 1);
                tasks.put(quest, row);
            }
            // Several FTB ids landing on one slot keep the largest count. A value that is not a
            // number counts as 0.
            row[index2] = Math.max(row[index2], value(e.getValue()));
        }
        for (Map.Entry<String, Object> e : started.entrySet()) {
            String quest = ids.quests.get(e.getKey().toUpperCase(Locale.ROOT));
            if (quest != null) {
                // An undated start still counts as started.
                stamps.computeIfAbsent(quest, k -> new long[] { 0, 0, 0 })[0] = Math.max(1, value(e.getValue()));
            }
        }
        for (Map.Entry<String, Object> e : completed.entrySet()) {
            String ftbId = e.getKey().toUpperCase(Locale.ROOT);
            String quest = ids.quests.get(ftbId);
            if (quest != null) {
                // Any completed stamp, dated or not, makes the quest count as done at the end.
                stamps.computeIfAbsent(quest, k -> new long[] { 0, 0, 0 })[1] = Math.max(1, value(e.getValue()));
                continue;
            }
            // Finished tasks and chapters also stand under "completed" beside the quests; they are
            // not unknown.
            if (!ids.tasks.containsKey(ftbId) && !ids.chapters.containsKey(ftbId)
                    && !ftbId.matches("0*1")) {
                unknown++;
            }
        }
        for (Map.Entry<String, Object> e : upped.entrySet()) {
            String quest = ids.quests.get(e.getKey().toUpperCase(Locale.ROOT));
            if (quest != null) {
                // How many times the quest was completed.
                stamps.computeIfAbsent(quest, k -> new long[] { 0, 0, 0 })[2] = value(e.getValue());
            }
        }
        for (String claim : claims.keySet()) {
            // <player uuid>:<reward id>; a claim without a colon is skipped.
            int colon = claim.indexOf(':');
            if (colon < 0) continue;
            // A claim whose player is not a uuid, or whose reward has no known home, counts as
            // unknown.
            UUID who = uuid(claim.substring(0, colon));
            String at = ids.rewards.get(claim.substring(colon + 1).toUpperCase(Locale.ROOT));
            int dash = at == null ? -1 : at.lastIndexOf('#');
            if (who == null || dash < 0) { unknown++; continue; }
            String quest = at.substring(0, dash);
            int bit = number(at.substring(dash + 1));
            // Rewards outside bits 0..63 are dropped silently. The merge ORs the bits, so several
            // claims by one player on one quest add up.
            if (bit >= 0 && bit < 64) {
                claimedByQuest.computeIfAbsent(quest, k -> new HashMap<>())
                        .merge(who, 1L << bit, (a, b) -> a | b);
            }
        }
        // Every quest named by a task, stamp or claim appears once, in sorted id order.
        Set<String> keys = new TreeSet<>(tasks.keySet());
        keys.addAll(stamps.keySet());
        keys.addAll(claimedByQuest.keySet());
        List<Foreign.Quest> quests = new ArrayList<>(keys.size());
        for (String key : keys) {
            // A quest that is not in the book counts as one unknown, however many of its entries
            // were read.
            if (index.get(key) == null) {
                unknown++;
                continue;
            }
            // A quest with no stamps is neither started nor completed, and its count is 0.
            long[] stamp = stamps.getOrDefault(key, new long[] { 0, 0, 0 });
            // The claimed rewards, split into the team's rewards and each player's own.
            long teamBits = 0;
            Map<String, Long> own = new HashMap<>();
            List<Reward> rewards = index.get(key).quest().rewards;
            for (Map.Entry<UUID, Long> by : claimedByQuest.getOrDefault(key, Map.of()).entrySet()) {
                UUID who = by.getKey();
                // A claim by nobody, or by the team itself when it is not one of its members, goes to
                // every member.
                boolean shared = who.equals(NOBODY)
                        || (who.equals(id) && !members.contains(id));
                // Bit i is the book quest's i-th reward. Bits at or past the reward list's size
                // are dropped.
                for (int i = 0; i < rewards.size() && i < 64; i++) {
                    long mask = 1L << i;
                    if ((by.getValue() & mask) == 0) continue;
                    // A team reward's bit goes to the team, whoever claimed it.
                    if (rewards.get(i).team) {
                        teamBits |= mask;
                    } else if (!shared) {
                        own.merge(who.toString(), mask, (a, b) -> a | b);
                    } else {
                        // With no members, a shared claim of a personal reward lands nowhere.
                        for (UUID member : members) {
                            own.merge(member.toString(), mask, (a, b) -> a | b);
                        }
                    }
                }
            }
            // The completion count is clamped into int range: -3 gives 0, and 5000000000 gives
            // 2147483647.
            quests.add(new Foreign.Quest(key, tasks.getOrDefault(key, new long[0]), stamp[1] != 0,
                    stamp[0], stamp[1], (int) Math.min(Integer.MAX_VALUE, Math.max(0, stamp[2])),
                    own, teamBits));
        }
        return new Team(id, Snbt.string(data, "name", ""), fingerprint, quests, unknown);
    }

    /**
     * The parties in FTB Teams' files, each with an owner and its members. The player names found
     * along the way are put into {@code names}.
     */
    static List<Foreign.Party> parties(Path world, Map<UUID, String> names) {
        List<Foreign.Party> out = new ArrayList<>();
        Path dir = world.resolve("ftbteams");
        // The player files give the names, read before the parties that use them.
        for (Path p : snbt(dir.resolve("player"))) {
            Map<String, Object> data = file(p);
            UUID id = uuid(Snbt.string(data, "id", ""));
            String name = Snbt.string(data, "player_name", "");
            if (id != null && !name.isBlank()) {
                names.put(id, name);
            }
        }
        // Each party file is one party: its properties name it, its ranks place its members.
        for (Path p : snbt(dir.resolve("party"))) {
            Map<String, Object> data = file(p);
            UUID id = uuid(Snbt.string(data, "id", ""));
            if (id == null) continue;
            Map<String, Object> properties = Snbt.map(data.get("properties"));
            Map<UUID, Foreign.Member> members = new LinkedHashMap<>();
            UUID owner = null;
            for (Map.Entry<String, Object> rank : Snbt.map(data.get("ranks")).entrySet()) {
                UUID who = uuid(rank.getKey());
                String what = String.valueOf(rank.getValue()).toLowerCase(Locale.ROOT);
                // Any other rank leaves the player out of the party.
                if (who == null || !(what.equals("owner") || what.equals("officer") || what.equals("member"))) continue;
                // A player without a known name shows the start of their uuid.
                members.put(who, new Foreign.Member(names.getOrDefault(who, who.toString().substring(0, 8)),
                        what.equals("officer")));
                // If several players hold the owner rank, the last one in the ranks' order wins.
                if (what.equals("owner")) owner = who;
            }
            if (owner == null || members.isEmpty()) continue; // no owner, no party
            String color = Snbt.string(properties, "ftbteams:color", "");
            int rgb = -1;
            // Only "#RRGGBB" gives a color, for example "#FF8000" gives 16744448. Anything else
            // stays -1.
            try { if (color.startsWith("#") && color.length() == 7) rgb = Integer.parseInt(color.substring(1), 16); }
            catch (NumberFormatException ignored) { rgb = -1; }
            out.add(new Foreign.Party(id, Snbt.string(properties, "ftbteams:display_name", ""), rgb, owner, members));
        }
        return out;
    }

    private static List<Path> snbt(Path dir) {
        // A missing folder, or one that cannot be listed, gives no files.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".snbt"))
                    .sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Map<String, Object> file(Path path) {
        try {
            // An unreadable or unparsable file gives an empty map, so every lookup falls back to
            // its default.
            return Snbt.map(Snbt.parse(Files.readString(path, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Map.of();
        }
    }

    private static long value(@Nullable Object v) {
        return v instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * A value that is not a number gives -1, which every caller treats as out of range.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A uuid written with or without dashes, or null. */
    static @Nullable UUID uuid(String text) {
        String s = text.trim();
        // 32 characters get dashes added, for example "123e4567e89b12d3a456426614174000" becomes
        // "123e4567-e89b-12d3-a456-426614174000". Any other length than 36 then gives null.
        if (s.length() == 32) {
            s = s.substring(0, 8) + '-' + s.substring(8, 12) + '-' + s.substring(12, 16)
                    + '-' + s.substring(16, 20) + '-' + s.substring(20);
        }
        try {
            return s.length() == 36 ? UUID.fromString(s) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private FtbProgress() {}
}

package dev.galvimex.slate.server.storage;

import com.google.gson.JsonParseException;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.service.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Everything Slate keeps for one world: a record per player in {@code players/<uuid>.json}, an
 * index of everyone in {@code names.json}, and the warps in {@code warps.json}. Changes are
 * collected and saved together some time after the first of them.
 */
public final class WorldStore {

    /** How long after the first unsaved change the changes are written. */
    public static final long SAVE_AFTER_MS = 4_000L;

    /** How many records of players who are not held are kept in memory. */
    public static final int CACHE = 128;

    /** How long before a record that could not be read is read again. See {@link #unreadable}. */
    private static final long RETRY_MS = 10_000L;

    /** What Slate knows about anyone it has a record of, without reading the record. */
    public static final class Known {
        public UUID id = new UUID(0, 0);
        public String name = "";
        public String nick = "";
        public long firstSeen;
        public long lastSeen;
        public long sessions;
        public long afkTicks;
        /** Whether their stats are hidden. */
        public boolean statsHidden;
        public boolean vanished;

        /** When their mute, ban or freeze ends ({@code -1} for never); 0 where there is none. */
        public long mutedUntil;
        public long bannedUntil;
        public long frozenUntil;
        /** How many punishments their record holds. */
        public int punishments;
        public long punishedAt;

        /** The roles whose grants have not expired. */
        public List<String> roles = new ArrayList<>();
        /** When the first of the timed grants runs out; 0 where none is timed. */
        public long rolesUntil;

        public boolean muted(long now) { return holds(mutedUntil, now); }
        public boolean banned(long now) { return holds(bannedUntil, now); }
        public boolean frozen(long now) { return holds(frozenUntil, now); }

        private static boolean holds(long until, long now) {
            return until == -1 || until > now;
        }

        /** The nick if there is one, else the name. */
        public String shownName() {
            return nick == null || nick.isEmpty() ? name : nick;
        }

        /** Whether every field but the id matches. */
        boolean same(Known other) {
            return name.equals(other.name)
                && nick.equals(other.nick)
                && firstSeen == other.firstSeen
                && lastSeen == other.lastSeen
                && sessions == other.sessions
                && afkTicks == other.afkTicks
                && statsHidden == other.statsHidden
                && vanished == other.vanished
                && rolesUntil == other.rolesUntil
                && mutedUntil == other.mutedUntil
                && bannedUntil == other.bannedUntil
                && frozenUntil == other.frozenUntil
                && punishments == other.punishments
                && punishedAt == other.punishedAt
                && roles.equals(other.roles);
        }
    }

    private static final class NamesFile {
        int version = 1;
        List<Known> players = new ArrayList<>();
    }

    private final @Nullable Path dir;

    /** Records that are held open, see {@link #open}. */
    private final Map<UUID, PlayerRecord> held = new HashMap<>();

    /** Records that are not held, least recently used first. */
    private final LinkedHashMap<UUID, PlayerRecord> cache = new LinkedHashMap<>(64, 0.75f, true);

    /** Everyone Slate has a record of, in a {@link ConcurrentHashMap} so it can be read from other threads. */
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final Map<String, UUID> byName = new HashMap<>();
    private final Map<String, UUID> byNick = new HashMap<>();

    private final Set<UUID> dirty = new LinkedHashSet<>();
    /**
     * The text of records handed to the saver and not yet written, read in place of the file
     * meanwhile.
     */
    private final Map<UUID, String> writing = new ConcurrentHashMap<>();

    /**
     * Players whose file could not be read when they joined; their record of this visit is never
     * saved, so the file is left as it is.
     */
    private final Set<UUID> unsaved = new HashSet<>();
    /** When reading each record last failed. */
    private final Map<UUID, Long> unreadable = new HashMap<>();

    private WarpList warps = new WarpList();

    private boolean namesDirty;
    private boolean warpsDirty;
    /** When the first change since the last saving was made. */
    private long dirtySince;

    public WorldStore(@Nullable Path dir) {
        this.dir = dir;
    }

    public @Nullable Path dir() {
        return dir;
    }

    // ---- what is known of anyone ---------------------------------------------------------

    public Collection<Known> all() {
        return Collections.unmodifiableCollection(known.values());
    }

    public int size() {
        return known.size();
    }

    public @Nullable Known known(@Nullable UUID id) {
        return id == null ? null : known.get(id);
    }

    /** Who is called this: the account name first, then the nick. */
    public @Nullable UUID idOf(@Nullable String name) {
        if (name == null || name.isEmpty()) return null;
        String key = name.toLowerCase(Locale.ROOT);
        UUID id = byName.get(key);
        return id != null ? id : byNick.get(key);
    }

    /** Who joined under this name. */
    public @Nullable UUID idOfAccount(@Nullable String name) {
        return name == null || name.isEmpty() ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether {@link #record} can answer for this one without reading the disk. */
    public boolean inMemory(UUID id) {
        // An id that is not in the index also counts as in memory, because record answers null for
        // it at once without touching the disk.
        return held.containsKey(id) || cache.containsKey(id) || !known.containsKey(id);
    }

    /** Whether {@code plain} is the name or nick of someone other than {@code except}. */
    public boolean nameTaken(String plain, UUID except) {
        String key = plain.toLowerCase(Locale.ROOT);
        UUID byNameId = byName.get(key);
        UUID byNickId = byNick.get(key);
        return (byNameId != null && !byNameId.equals(except))
            || (byNickId != null && !byNickId.equals(except));
    }

    // ---- records -------------------------------------------------------------------------

    /**
     * The record of this one, read from the disk if it is not in memory; {@code null} if they are
     * unknown or their file could not be read.
     */
    public @Nullable PlayerRecord record(@Nullable UUID id) {
        if (id == null) return null;
        PlayerRecord rec = held.get(id);
        if (rec != null) return rec;
        rec = cache.get(id);
        if (rec != null) return rec;
        if (!known.containsKey(id)) return null;

        // A file that failed to read is not tried again until RETRY_MS have passed.
        long now = System.currentTimeMillis();
        Long failed = unreadable.get(id);
        // The check now >= failed keeps a clock that went backwards from blocking retries: then
        // the wait is dropped and the file is read again at once.
        if (failed != null && now >= failed && now - failed < RETRY_MS) return null;

        try {
            rec = read(id);
        } catch (IOException e) {
            // Only the first failure in a row is logged; later retries that fail again just move
            // the time on, so a broken file does not fill the log every RETRY_MS.
            if (unreadable.put(id, now) == null) {
                SlateServer.LOGGER.error("[Slate Server] {} could not be read ({}). It is left as it is and "
                    + "tried again later; until then the player counts as unknown", file(id), e.toString());
            }
            return null;
        }
        unreadable.remove(id);
        // A known player with no file, or with a file that was copied aside, gets a new record
        // filled from the index so their name and stats are kept.
        if (rec == null) rec = fresh(id, known.get(id));
        remember(rec);
        return rec;
    }

    /** Opens and holds the record of a player who joins, reading it or starting a new one. */
    public PlayerRecord open(UUID id, String name, long now) {
        PlayerRecord rec = held.get(id);
        if (rec != null) return rec;
        // A cached record is taken out of the cache here because from now on it lives in held; the
        // same record must never be in both maps.
        rec = cache.remove(id);
        if (rec == null) {
            try {
                rec = read(id);
                unreadable.remove(id);
            } catch (IOException e) {
                // The file is left alone, and the record of this visit is not saved over it.
                unsaved.add(id);
                SlateServer.LOGGER.error("[Slate Server] {} could not be read ({}). It is left as it is: {} plays "
                    + "this visit on an empty record that is not saved, and the file is read again "
                    + "when they next come in", file(id), e.toString(), name);
            }
        }
        if (rec == null) {
            rec = fresh(id, known.get(id));
            // firstSeen is set only when neither the file nor the index has it, so a player who
            // comes back keeps their first visit.
            if (rec.firstSeen == 0) rec.firstSeen = now;
        }
        held.put(id, rec);
        if (!name.isEmpty()) rec.name = name;
        touch(rec, now);
        return rec;
    }

    /** Lets go of {@code id}; its record moves to the cache unless it is not to be saved. */
    public void release(UUID id) {
        PlayerRecord rec = held.remove(id);
        if (rec == null) return;
        // A record standing in for an unreadable file is dropped.
        if (unsaved.remove(id)) return;
        remember(rec);
    }

    /** Whether the player's record is held, see {@link #open}. */
    public boolean holds(UUID id) {
        return held.containsKey(id);
    }

    private void remember(PlayerRecord rec) {
        cache.put(rec.id, rec);
        if (cache.size() <= CACHE) return;
        // Changed records stay until they have been saved.
        for (Iterator<Map.Entry<UUID, PlayerRecord>> it = cache.entrySet().iterator(); it.hasNext() && cache.size() > CACHE; ) {
            if (!dirty.contains(it.next().getKey())) it.remove();
        }
    }

    /** A new record, filled from the index entry where there is one. */
    private static PlayerRecord fresh(UUID id, @Nullable Known info) {
        PlayerRecord rec = new PlayerRecord();
        rec.id = id;
        if (info != null) {
            rec.name = info.name;
            rec.nick = info.nick;
            rec.firstSeen = info.firstSeen;
            rec.lastSeen = info.lastSeen;
            rec.sessions = info.sessions;
            rec.afkTicks = info.afkTicks;
            rec.statsHidden = info.statsHidden;
        }
        return rec;
    }

    /** Records that {@code rec} has been changed and is to be saved, and updates its index entry. */
    public void touch(PlayerRecord rec, long now) {
        // A record standing in for an unreadable file is never saved. See open.
        if (unsaved.contains(rec.id)) return;
        // dirtySince only moves on the first change after a save, so steady changes cannot push
        // the save back forever: the save comes SAVE_AFTER_MS after the first one.
        if (dirty.isEmpty() && !namesDirty && !warpsDirty) dirtySince = System.currentTimeMillis();
        dirty.add(rec.id);
        index(rec, now);
    }

    /**
     * Refreshes {@code rec}'s entry in the index Slate keeps of everyone, derived from the
     * record itself. Called with the record just changed, and again for every one read when the
     * names are made again.
     */
    private void index(PlayerRecord rec, long now) {
        Known entry = new Known();
        entry.id = rec.id;
        entry.name = rec.name;
        entry.nick = rec.nick;
        entry.firstSeen = rec.firstSeen;
        entry.lastSeen = rec.lastSeen;
        entry.sessions = rec.sessions;
        entry.afkTicks = rec.afkTicks;
        entry.statsHidden = rec.statsHidden;
        entry.vanished = rec.vanished;
        entry.mutedUntil = until(rec.active(Punishment.Kind.MUTE, now));
        entry.bannedUntil = until(rec.active(Punishment.Kind.BAN, now));
        entry.frozenUntil = until(rec.active(Punishment.Kind.FREEZE, now));
        entry.punishments = rec.punishments.size();
        // Punishments are assumed to be in the order they were added, so the last one gives the
        // time of the most recent.
        entry.punishedAt = rec.punishments.isEmpty() ? 0 : rec.punishments.get(rec.punishments.size() - 1).at;
        // Only grants that have not expired count; rolesUntil is the earliest timed expiry.
        for (Role.Grant grant : rec.roles) {
            if (grant.expired(now)) continue;
            if (!entry.roles.contains(grant.role)) entry.roles.add(grant.role);
            if (grant.expiresAt > 0) {
                // Example: grants ending at 500 and 300 and one with no end (0) give rolesUntil
                // 300; the grant with no end does not count.
                entry.rolesUntil = entry.rolesUntil == 0 ? grant.expiresAt : Math.min(entry.rolesUntil, grant.expiresAt);
            }
        }

        Known old = known.get(rec.id);
        // An unchanged entry needs no saving.
        if (old != null && old.same(entry)) return;
        if (old != null) {
            // The two-argument remove only drops the key if it still points at this id, so a name
            // that has since passed to someone else keeps its link.
            byName.remove(old.name.toLowerCase(Locale.ROOT), rec.id);
            if (!old.nick.isEmpty()) byNick.remove(Text.plainNick(old.nick).toLowerCase(Locale.ROOT), rec.id);
        }
        known.put(rec.id, entry);
        link(entry);
        if (dirty.isEmpty() && !namesDirty && !warpsDirty) dirtySince = System.currentTimeMillis();
        namesDirty = true;
    }

    private void link(Known info) {
        if (!info.name.isEmpty()) byName.put(info.name.toLowerCase(Locale.ROOT), info.id);
        if (!info.nick.isEmpty()) byNick.put(Text.plainNick(info.nick).toLowerCase(Locale.ROOT), info.id);
    }

    /** {@code -1} for one without an end, the end for one with an end, 0 for none. */
    private static long until(@Nullable Punishment punishment) {
        // A punishment whose expiresAt is 0 is one that never ends, so here it turns into -1 and 0
        // means no punishment at all.
        return punishment == null ? 0 : punishment.expiresAt == 0 ? -1 : punishment.expiresAt;
    }

    // ---- warps ---------------------------------------------------------------------------

    public List<Warp> warps() {
        return warps.warps;
    }

    public @Nullable Warp warp(@Nullable String name) {
        if (name == null) return null;
        for (Warp w : warps.warps) if (w.name.equalsIgnoreCase(name)) return w;
        return null;
    }

    public void addWarp(Warp warp) {
        warps.warps.add(warp);
        touchWarps();
    }

    public void removeWarp(Warp warp) {
        warps.warps.remove(warp);
        touchWarps();
    }

    public @Nullable Place spawn() {
        return warps.spawn;
    }

    public void spawn(@Nullable Place place) {
        warps.spawn = place;
        touchWarps();
    }

    /** Marks the warps changed, for changes made to them from outside. */
    public void touchWarps() {
        if (dirty.isEmpty() && !namesDirty && !warpsDirty) dirtySince = System.currentTimeMillis();
        warpsDirty = true;
    }

    // ---- i/o -----------------------------------------------------------------------------

    /** Built from a {@link UUID}, so the name holds no directory separators. */
    private Path file(UUID id) {
        // Only call this when dir is not null; every caller checks dir first.
        return dir.resolve("players").resolve(id + ".json");
    }

    /**
     * The player's record, or {@code null} where there is none or the file was no record and was
     * copied aside. A record still being written is read from {@link #writing} instead of the disk.
     */
    private @Nullable PlayerRecord read(UUID id) throws IOException {
        if (dir == null) return null;
        Path file = file(id);
        String json = writing.get(id);
        if (json == null) {
            // A missing file is not an error: the player simply has no record yet and read returns
            // null.
            if (!Files.isRegularFile(file)) return null;
            try {
                json = text(file);
            } catch (NoSuchFileException gone) {
                return null;
            }
        }
        try {
            PlayerRecord rec = JsonConfig.GSON.fromJson(json, PlayerRecord.class);
            // Gson gives null for empty or whitespace-only text; this throw sends that case to the
            // copy-aside path like any other bad file.
            if (rec == null) throw new JsonParseException("the file is empty");
            rec.sanitize();
            rec.id = id;
            return rec;
        } catch (RuntimeException e) {
            // Text from writing that fails to parse also leads here, and then the copy is made of
            // whatever file is on the disk.
            Path kept = keepAside(file);
            // If the bad file could not be kept, it is reported as unreadable, not treated as
            // absent, so a new record is never saved over it.
            if (kept == null) throw new IOException("it is no record, and could not be copied aside", e);
            SlateServer.LOGGER.error("[Slate Server] {} is no record; it was kept as {} and the player starts with a new record", file, kept.getFileName(), e);
            return null;
        }
    }

    /** The text of {@code file} as UTF-8, read once more if the first read fails for any reason but a missing file. */
    private static String text(Path file) throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException gone) {
            throw gone;
        } catch (IOException first) {
            // The second read is not caught: if it fails too, its exception goes to the caller and
            // the first one is dropped.
            bytes = Files.readAllBytes(file);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Copies a broken file aside as {@code .broken}, {@code .broken.2} and so on; {@code null} if that could not be done. */
    private static @Nullable Path keepAside(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            // At most 99 copies are tried (.broken up to .broken.99); once all of them exist, null
            // is returned and the file counts as unreadable.
            for (int n = 1; n < 100; n++) {
                Path copy = file.resolveSibling(file.getFileName() + (n == 1 ? ".broken" : ".broken." + n));
                // NOFOLLOW_LINKS counts even a broken link as taken, and Files.copy without
                // REPLACE_EXISTING never overwrites an existing copy.
                if (!Files.exists(copy, LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(file, copy);
                    return copy;
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            SlateServer.LOGGER.warn("[Slate Server] {} could not be copied aside: {}", file, e.toString());
            return null;
        }
    }

    /** {@link #keepAside}, saying what came of it for a log line. */
    private static String keptAs(Path file) {
        Path kept = keepAside(file);
        return kept == null ? "it could not be copied aside" : "it was kept as " + kept.getFileName();
    }

    /** Reads the names and the warps, making the names again from the players' files where needed. */
    public void load(long now) {
        if (dir == null) return;

        Path names = dir.resolve("names.json");
        boolean rebuilt = false;
        if (Files.isRegularFile(names)) {
            try {
                NamesFile namesFile = JsonConfig.GSON.fromJson(Files.readString(names, StandardCharsets.UTF_8), NamesFile.class);
                if (namesFile == null || namesFile.players == null) throw new IOException("the file is empty");
                for (Known k : namesFile.players) adopt(k);
            } catch (Exception e) {
                SlateServer.LOGGER.error("[Slate Server] {} could not be read; {} and it is made again from the players' files", names, keptAs(names), e);
                // Entries adopted before the failure are thrown away, so the rebuilt index holds
                // only what the players' files say.
                known.clear();
                byName.clear();
                byNick.clear();
                rebuilt = rebuild(now);
            }
        } else {
            rebuilt = rebuild(now);
        }

        Path warpsFile = dir.resolve("warps.json");
        if (Files.isRegularFile(warpsFile)) {
            try {
                WarpList warpList = JsonConfig.GSON.fromJson(Files.readString(warpsFile, StandardCharsets.UTF_8), WarpList.class);
                if (warpList == null) throw new IOException("the file is empty");
                warpList.sanitize();
                Set<String> seen = new LinkedHashSet<>();
                // Warps with invalid names and later warps that repeat a name in another case are
                // dropped; the first one read for each name is kept.
                warpList.warps.removeIf(warp -> Text.name(warp.name) == null || !seen.add(warp.name.toLowerCase(Locale.ROOT)));
                warps = warpList;
            } catch (Exception e) {
                SlateServer.LOGGER.error("[Slate Server] {} could not be read; {} and the server starts without warps", warpsFile, keptAs(warpsFile), e);
                warps = new WarpList();
            }
        }

        dirty.clear();
        warpsDirty = false;
        // A rebuilt index exists only in memory, so it is marked for saving; an index read from
        // names.json matches the disk and is not.
        namesDirty = rebuilt;
        if (rebuilt) dirtySince = System.currentTimeMillis();
    }

    /** Adopts an entry read from {@code names.json}, unless it has no id or that id is already known. */
    private void adopt(@Nullable Known info) {
        // For a repeated id in names.json the first entry wins.
        if (info == null || info.id == null || known.containsKey(info.id)) return;
        if (info.name == null) info.name = "";
        if (info.nick == null) info.nick = "";
        if (info.roles == null) info.roles = new ArrayList<>();
        known.put(info.id, info);
        link(info);
    }

    /**
     * Builds the index again out of the files of the players themselves. Nothing is written by
     * this; that is left to the next saving.
     *
     * @return whether at least one file was read, so that {@code names.json} is to be saved.
     */
    private boolean rebuild(long now) {
        Path players = dir.resolve("players");
        if (!Files.isDirectory(players)) return false;
        int n = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(players, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                UUID id;
                try {
                    // The glob makes sure the name ends in .json, so cutting off the last five
                    // characters leaves just the id.
                    id = UUID.fromString(name.substring(0, name.length() - ".json".length()));
                } catch (IllegalArgumentException e) {
                    // Not one of the players' files: a stray.
                    continue;
                }
                PlayerRecord rec;
                try {
                    rec = read(id);
                } catch (IOException e) {
                    SlateServer.LOGGER.error("[Slate Server] {} could not be read ({}) and is not in the index that was made", file, e.toString());
                    continue;
                }
                if (rec == null) continue;
                // index also adds the entry to known, so record can later find these players.
                index(rec, now);
                n++;
            }
        } catch (IOException e) {
            SlateServer.LOGGER.warn("[Slate Server] the players' files could not be listed: {}", e.toString());
        }
        if (n > 0) SlateServer.LOGGER.info("[Slate Server] names.json was made again from {} players' files", n);
        return n > 0;
    }

    /** Called once a tick; saves what has been changed if it has been so for {@link #SAVE_AFTER_MS}. */
    public void tick(Saver saver) {
        if (!namesDirty && !warpsDirty && dirty.isEmpty()) return;
        // Wall-clock time is used here, matching dirtySince; a clock that goes backwards only
        // delays the save.
        if (System.currentTimeMillis() - dirtySince < SAVE_AFTER_MS) return;
        save(saver);
    }

    /** Writes whatever has been changed through {@code saver}. */
    public void save(Saver saver) {
        // No directory: nothing is ever written, and the changes are dropped.
        if (dir == null) {
            dirty.clear();
            namesDirty = false;
            warpsDirty = false;
            return;
        }
        if (!dirty.isEmpty()) {
            for (UUID id : dirty) {
                PlayerRecord rec = held.get(id);
                if (rec == null) rec = cache.get(id);
                // A dirty record that is no longer in memory cannot be written, and its change is
                // lost here; remember never evicts dirty entries, so this only comes up when
                // something else removes them.
                if (rec == null) continue;
                String json = JsonConfig.GSON.toJson(rec);
                // The text goes into writing before the saver is handed it, so a read that happens
                // while the file is still being replaced gets this text instead of a half-written
                // or old file.
                writing.put(id, json);
                saver.text(file(id), json);
                // Once the file is written, it is read from the disk again.
                saver.run(() -> writing.remove(id, json));
            }
            dirty.clear();
        }
        if (namesDirty) {
            // The flags are cleared before the write is queued, so a change made while the saver
            // works marks them again and is saved next time.
            namesDirty = false;
            NamesFile f = new NamesFile();
            // The entries are copied into a list now, but the Known objects are shared; index
            // always swaps in a new Known and never edits one in place, so the queued list is not
            // changed.
            f.players.addAll(known.values());
            saver.write(dir.resolve("names.json"),
                    tmp -> Files.writeString(tmp, JsonConfig.GSON.toJson(f), StandardCharsets.UTF_8));
        }
        if (warpsDirty) {
            warpsDirty = false;
            saver.text(dir.resolve("warps.json"), JsonConfig.GSON.toJson(warps));
        }
    }

    /** Whether something is to be written on the next saving. */
    public boolean pending() {
        return namesDirty || warpsDirty || !dirty.isEmpty();
    }
}

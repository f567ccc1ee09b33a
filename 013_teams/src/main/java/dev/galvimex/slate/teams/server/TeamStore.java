/*
 * Holds every team in memory together with lookup indexes by member, name key, tag key, invitee
 * and requester, plus a two-way map between player ids and their latest names. Every change to an
 * indexed field goes through a mutation method that updates the team and its indexes together,
 * then calls touch, which drops the team's cached JSON and marks the store dirty. load fills the
 * store from teams.json by passing each sanitized team through adopt, then reads players.json and
 * finally re-records member names. tick calls save once the delay has passed, and save writes only
 * the files whose flag is set, through the given Saver.
 */
package dev.galvimex.slate.teams.server;

import com.google.gson.reflect.TypeToken;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Team persistence and the lookup indexes over it: teams live in {@code teams.json}, known player
 * names in {@code players.json}. Indexes are rebuilt on load, not trusted from disk; changes are
 * written after {@link #SAVE_AFTER_MS} of quiet.
 */
public final class TeamStore {
    /**
     * Measured from the first change after the last save, not from the latest one, so a steady
     * stream of changes is still written about every 5 s.
     */
    static final long SAVE_AFTER_MS = 5_000L;
    /**
     * When null, nothing is persisted: load returns at once and save only clears the dirty flags.
     */
    @Nullable
    private final Path dir;

    /** on-disk layout of teams.json */
    private static final class TeamsFile {
        /**
         * save writes the version as a literal 1 in the text it builds, and load does not check
         * this field.
         */
        int version = 1;
        List<TeamData> teams = new ArrayList<>();
    }

    /**
     * Insertion order is kept, so all() and the team order in teams.json follow the order in which
     * teams were added.
     */
    private final Map<UUID, TeamData> teams = new LinkedHashMap<>();
    /**
     * One team per player; adopt drops members already indexed, while addMember simply overwrites
     * the entry.
     */
    private final Map<UUID, TeamData> byMember = new HashMap<>();
    /**
     * Keys come from key(); solo teams are never entered.
     */
    private final Map<String, TeamData> byName = new HashMap<>();
    private final Map<String, TeamData> byTag = new HashMap<>();
    /**
     * Invitee to the ids of inviting teams; unlink deletes a set once it is empty, so the key set
     * holds only players with an open invite.
     */
    private final Map<UUID, Set<UUID>> invitedBy = new HashMap<>();
    private final Map<UUID, Set<UUID>> askedOf = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Keys are only lower-cased, not whitespace-normalized as in key().
     */
    private final Map<String, UUID> idsByName = new HashMap<>();
    /** per-team serialized JSON, dropped whenever the team changes and rebuilt on the next save */
    private final Map<UUID, String> written = new HashMap<>();
    private boolean dirty;
    private boolean playersDirty;
    /**
     * Shared by both flags: it is set only when neither flag was already set.
     */
    private long dirtySince;

    TeamStore(@Nullable Path dir) { this.dir = dir; }

    public Collection<TeamData> all() { return Collections.unmodifiableCollection(teams.values()); }

    int size() { return teams.size(); }

    @Nullable
    public TeamData get(@Nullable UUID id) { return id == null ? null : teams.get(id); }

    @Nullable
    public TeamData ofPlayer(@Nullable UUID player) { return player == null ? null : byMember.get(player); }

    @Nullable
    TeamData named(@Nullable String name) { return name == null ? null : byName.get(key(name)); }

    @Nullable
    TeamData tagged(@Nullable String tag) { return tag == null || tag.isEmpty() ? null : byTag.get(key(tag)); }

    /** ids of the teams that invited this player */
    Set<UUID> invitersOf(UUID player) {
        Set<UUID> s = invitedBy.get(player);
        return s == null ? Set.of() : s;
    }

    /** players with ANY open invite right now */
    List<UUID> invited() {
        // A copy, so callers can remove invites while walking it.
        return invitedBy.isEmpty() ? List.of() : new ArrayList<>(invitedBy.keySet());
    }

    /** team ids this player already asked - so a re-request checks one set, not every team's requests */
    Set<UUID> askedBy(UUID player) {
        Set<UUID> s = askedOf.get(player);
        return s == null ? Set.of() : s;
    }

    /**
     * Example: "  Red   Foxes " becomes "red foxes", so names differing only in case or spacing
     * clash.
     */
    static String key(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    // ---- mutation: the ONLY legal way to change indexed fields ----

    void add(TeamData team) {
        // put replaces any team already indexed under the same name, tag or member; adopt settles
        // clashes before calling this.
        teams.put(team.id, team);
        if (!team.solo) {
            byName.put(key(team.name), team);
            if (!team.tag.isEmpty()) byTag.put(key(team.tag), team);
        }
        for (TeamData.Member m : team.members) byMember.put(m.id, team);
        for (TeamData.Invite i : team.invites)
            invitedBy.computeIfAbsent(i.player, k -> new HashSet<>()).add(team.id);
        for (TeamData.Request r : team.requests)
            askedOf.computeIfAbsent(r.player, k -> new HashSet<>()).add(team.id);
        touch(team);
    }

    void remove(TeamData team) {
        // Two-argument removes below leave an entry alone if it now points at a different team.
        teams.remove(team.id);
        // drop only the index entries this team owns
        byName.remove(key(team.name), team);
        if (!team.tag.isEmpty()) byTag.remove(key(team.tag), team);
        for (TeamData.Member m : team.members) byMember.remove(m.id, team);
        for (TeamData.Invite i : team.invites) unlink(invitedBy, i.player, team.id);
        for (TeamData.Request r : team.requests) unlink(askedOf, r.player, team.id);
        written.remove(team.id);
        markDirty();
    }

    /** rebuild byName for an in-place rename; solo teams stay out of the name index */
    void rename(TeamData team, String name) {
        // The old entry must be removed before the name changes, since its key is derived from the
        // current name.
        byName.remove(key(team.name), team);
        team.name = name;
        if (!team.solo) byName.put(key(name), team);
        touch(team);
    }

    void retag(TeamData team, String tag) {
        // Solo teams are never indexed by tag, even when given one.
        if (!team.tag.isEmpty()) byTag.remove(key(team.tag), team);
        team.tag = tag;
        if (!tag.isEmpty() && !team.solo) byTag.put(key(tag), team);
        touch(team);
    }

    /** a former solo team joins the index */
    void becomeTeam(TeamData team, String name, String tag) {
        // No clash check is made here; the given name and tag replace any existing index entries.
        team.solo = false;
        team.name = name;
        team.tag = tag;
        byName.put(key(name), team);
        if (!tag.isEmpty()) byTag.put(key(tag), team);
        touch(team);
    }

    void addMember(TeamData team, TeamData.Member member) {
        // The player's old byMember entry is overwritten, not removed from the previous team's
        // member list.
        team.members.add(member);
        byMember.put(member.id, team);
        touch(team);
    }

    @Nullable
    TeamData.Member removeMember(TeamData team, UUID player) {
        TeamData.Member m = team.member(player);
        if (m == null) return null;
        team.members.remove(m);
        byMember.remove(player, team);
        touch(team);
        return m;
    }

    void addInvite(TeamData team, TeamData.Invite invite) {
        // At most one invite per player per team; a repeat invite replaces the old one, and the
        // index set ignores the duplicate id.
        team.invites.removeIf(i -> i.player.equals(invite.player));
        team.invites.add(invite);
        invitedBy.computeIfAbsent(invite.player, k -> new HashSet<>()).add(team.id);
        touch(team);
    }

    @Nullable
    TeamData.Invite removeInvite(TeamData team, UUID player) {
        TeamData.Invite found = null;
        for (TeamData.Invite i : team.invites) if (i.player.equals(player)) { found = i; break; }
        if (found == null) return null;
        team.invites.remove(found);
        unlink(invitedBy, player, team.id);
        touch(team);
        return found;
    }

    void addRequest(TeamData team, TeamData.Request request) {
        team.requests.removeIf(r -> r.player.equals(request.player));
        team.requests.add(request);
        askedOf.computeIfAbsent(request.player, k -> new HashSet<>()).add(team.id);
        touch(team);
    }

    @Nullable
    TeamData.Request removeRequest(TeamData team, UUID player) {
        TeamData.Request found = null;
        for (TeamData.Request r : team.requests) if (r.player.equals(player)) { found = r; break; }
        if (found == null) return null;
        team.requests.remove(found);
        unlink(askedOf, player, team.id);
        touch(team);
        return found;
    }

    /**
     * Empty sets are removed so that invited() returns only players who still have an open invite.
     */
    private static void unlink(Map<UUID, Set<UUID>> index, UUID player, UUID team) {
        Set<UUID> s = index.get(player);
        if (s == null) return;
        s.remove(team);
        if (s.isEmpty()) index.remove(player);
    }

    /** call after any field mutation on a team obtained from the store */
    void touch(TeamData team) {
        // Without dropping the cached JSON, save would write the team's state as it was before
        // this change.
        written.remove(team.id);
        markDirty();
    }

    private void markDirty() {
        // Example: a change at 0 s sets dirtySince to 0; a change at 3 s leaves it, and a tick at
        // 5 s saves both.
        if (!dirty && !playersDirty) dirtySince = System.currentTimeMillis();
        dirty = true;
    }

    /** records the latest known name of a player */
    void remember(UUID id, String name) {
        if (name == null || name.isEmpty()) return;
        String old = names.put(id, name);
        // An unchanged name neither touches the indexes nor marks players.json dirty.
        if (name.equals(old)) return;
        // Two-argument remove keeps the entry if that lower-case name now belongs to a different
        // id.
        if (old != null) idsByName.remove(old.toLowerCase(Locale.ROOT), id);
        idsByName.put(name.toLowerCase(Locale.ROOT), id);
        if (!dirty && !playersDirty) dirtySince = System.currentTimeMillis();
        playersDirty = true;
    }

    @Nullable
    String nameOf(UUID id) { return names.get(id); }

    @Nullable
    UUID idOf(String name) { return name == null ? null : idsByName.get(name.toLowerCase(Locale.ROOT)); }

    Collection<String> knownNames() { return Collections.unmodifiableCollection(names.values()); }

    void load() {
        if (dir == null) return;
        Path file = dir.resolve("teams.json");
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                TeamsFile f = JsonConfig.GSON.fromJson(r, TeamsFile.class);
                if (f != null && f.teams != null) {
                    // Teams are adopted in file order, so earlier teams win member, name and tag
                    // clashes.
                    for (TeamData t : f.teams) if (t != null) adopt(t.sanitize());
                }
            } catch (Exception e) {
                // The copy keeps the unreadable contents, because the next save rewrites
                // teams.json from memory.
                keepAside(file);
                SlateTeams.LOGGER.error("[Slate Teams] {} could not be read; it was kept as teams.json.broken and the server starts without teams",
                        file, e);
            }
        }
        Path players = dir.resolve("players.json");
        if (Files.isRegularFile(players)) {
            try (Reader r = Files.newBufferedReader(players, StandardCharsets.UTF_8)) {
                // The anonymous TypeToken subclass keeps the generic Map<String, String> type for
                // Gson.
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> m = JsonConfig.GSON.fromJson(r, type);
                if (m != null) {
                    for (Map.Entry<String, String> e : m.entrySet()) {
                        try {
                            remember(UUID.fromString(e.getKey()), e.getValue());
                        } catch (IllegalArgumentException ignored) {
                            // entries whose key is not a UUID are skipped
                        }
                    }
                }
            } catch (Exception e) {
                SlateTeams.LOGGER.warn("[Slate Teams] {} could not be read: {}", players, e.toString());
            }
        }
        // Runs after players.json, so names stored on members replace those read from that file.
        for (TeamData t : teams.values()) {
            for (TeamData.Member m : t.members) remember(m.id, m.name);
        }
        // remember and add set these flags during loading; clearing them stops an immediate save
        // of unchanged data.
        dirty = false;
        playersDirty = false;
    }

    /** admits a team read from disk: members already in another team or listed twice are dropped,
     *  exactly one owner is kept, and name/tag clashes are resolved */
    private void adopt(TeamData t) {
        // Members already claimed by an earlier team are dropped first, then repeats within this
        // team.
        t.members.removeIf(m -> byMember.containsKey(m.id));
        Set<UUID> seen = new HashSet<>();
        t.members.removeIf(m -> !seen.add(m.id));
        // A team left with no members, or whose id is already loaded, is skipped.
        if (t.members.isEmpty() || teams.containsKey(t.id)) {
            SlateTeams.LOGGER.warn("[Slate Teams] the team \"{}\" in teams.json has no members of its own (or its id twice) and was left out",
                    t.name);
            return;
        }
        TeamData.Member owner = null;
        for (TeamData.Member m : t.members) {
            if (m.rank != Rank.OWNER) continue;
            if (owner == null) { owner = m; continue; }
            // Only the first owner found keeps the rank; any later owner becomes ADMIN.
            m.rank = Rank.ADMIN;
        }
        // With no owner, the first remaining member is promoted.
        if (owner == null) t.members.get(0).rank = Rank.OWNER;
        if (t.solo && t.members.size() > 1) t.solo = false;
        if (t.solo) {
            t.tag = "";
            if (t.name.isBlank()) t.name = t.members.get(0).name;
        } else {
            // Example: if "Foxes" is taken, the team becomes "Foxes 2", or "Foxes 3" if that is
            // taken too.
            String base = t.name.isBlank() ? "Team" : t.name.trim();
            String name = base;
            int n = 2;
            while (byName.containsKey(key(name))) {
                name = base + " " + n;
                n++;
            }
            t.name = name;
        }
        // A clashing tag is cleared rather than numbered.
        if (!t.tag.isEmpty() && byTag.containsKey(key(t.tag))) t.tag = "";
        // Invites and requests for players who are already members are discarded.
        t.invites.removeIf(i -> t.isMember(i.player));
        t.requests.removeIf(r -> t.isMember(r.player));
        add(t);
    }

    /** best effort: keeps a copy of an unreadable file next to it */
    static void keepAside(Path file) {
        try {
            // Any failure to copy is ignored, since loading goes on without the file anyway.
            Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    void tick(Saver saver) {
        if ((dirty || playersDirty) && System.currentTimeMillis() - dirtySince >= SAVE_AFTER_MS) save(saver);
    }

    void save(Saver saver) {
        if (dir == null) {
            dirty = false;
            playersDirty = false;
            return;
        }
        if (dirty) {
            dirty = false;
            // The initial capacity is an estimate of 2 KB per team.
            StringBuilder sb = new StringBuilder(4096 + teams.size() * 2048);
            // The file is built by hand so that each unchanged team's cached JSON can be pasted in
            // as it is.
            sb.append("{\n  \"version\": 1,\n  \"teams\": [\n");
            boolean first = true;
            for (TeamData t : teams.values()) {
                if (!first) sb.append(",\n");
                first = false;
                // unchanged teams reuse their cached JSON
                sb.append(written.computeIfAbsent(t.id, id -> JsonConfig.GSON.toJson(t)));
            }
            sb.append("\n  ]\n}\n");
            saver.text(dir.resolve("teams.json"), sb.toString());
        }
        if (playersDirty) {
            playersDirty = false;
            Map<String, String> out = new LinkedHashMap<>();
            // UUIDs become string keys; order follows the HashMap, so it may differ between saves.
            for (Map.Entry<UUID, String> e : names.entrySet()) out.put(e.getKey().toString(), e.getValue());
            saver.text(dir.resolve("players.json"), JsonConfig.GSON.toJson(out));
        }
    }
}

package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_268;
import net.minecraft.class_269;

/**
 * The vanilla scoreboard teams, kept in step with the real ones, so team-aware rendering that follows
 * vanilla teams (tab-list colors, colored names) works with Slate Teams.
 *
 * Only scoreboard teams recognizable by the slate_ name prefix are ever removed; our teams left behind
 * are reused by name on the next syncAll(), never duplicated.
 */
final class ScoreboardMirror {
    /**
     * Full match only, so names like "slate_foo" or anything longer are never swept. UUID toString
     * is lowercase hex, so every nameOf() result matches, e.g. id 3f2a9c1e-… gives slate_3f2a9c1e.
     */
    private static final Pattern OURS = Pattern.compile("slate_[0-9a-f]{8}");

    private final TeamService teams;

    ScoreboardMirror(TeamService teams) {
        this.teams = teams;
    }

    // Slate Teams must be live and the scoreboardTeams option on.
    private boolean on() {
        return teams.live && teams.cfg().scoreboardTeams;
    }

    // Our scoreboard team names are NOT player-chosen -- slate_ plus the first 8 hex digits of the team UUID.
    static String nameOf(TeamData t) {
        // Depends only on the id, so renaming a team keeps the same scoreboard team.
        return "slate_" + t.id.toString().substring(0, 8);
    }

    // Reuse-by-name + sweep: the name prefix lets us recognize and reuse OUR teams across restarts instead
    // of duplicating them.
    void syncAll() {
        // Live-gated: the data is discarded after shutdown, and we must not treat that as "every team was
        // deleted".
        if (!teams.live) return;
        class_269 board = teams.server.method_3845();
        Set<String> wanted = new HashSet<>();
        // With the option off, wanted stays empty and the sweep below removes every slate_ team.
        if (on()) {
            for (TeamData t : teams.store.all()) {
                // Skipped solo teams never enter wanted, so a leftover mirror of one is swept too.
                if (t.solo) continue; // solo teams are not mirrored
                wanted.add(nameOf(t));
                update(t);
            }
        }
        // sweep leftover teams of ours with no backing data while the feature is ON; with it OFF every
        // ours-team is leftover and removed
        for (class_268 pt : new ArrayList<>(board.method_1159())) {
            if (OURS.matcher(pt.method_1197()).matches() && !wanted.contains(pt.method_1197())) {
                board.method_1191(pt);
            }
        }
    }

    // Sync one team's real state into its mirror: create the scoreboard team if missing, then make name,
    // prefix (rendered [TAG] first, in the team color), and friendly-fire flag match, and add missing
    // members while dropping stale ones. Members already on a scoreboard team that is not ours stay there.
    void update(TeamData t) {
        // Turning the option off stops updates but does not remove mirrors; the next syncAll()
        // sweep does that.
        if (!on() || t.solo) return;
        class_269 board = teams.server.method_3845();
        String name = nameOf(t);
        class_268 pt = board.method_1153(name);
        if (pt == null) {
            pt = board.method_1171(name);
        }
        class_2561 display = class_2561.method_43470(t.name);
        // setters only when changed -- setting fires a network update, and updates run on any member change
        if (!pt.method_1140().equals(display)) pt.method_1137(display);
        // An empty tag gives an empty prefix; tag "RED" gives "[RED] ", colored with the
        // formatting nearest to the team's RGB color.
        class_2561 prefix = t.tag.isEmpty() ? class_2561.method_43473() : class_2561.method_43470("[" + t.tag + "] ")
                .method_27696(class_2583.field_24360.method_10977(Names.nearestFormatting(t.color)));
        if (!pt.method_1144().equals(prefix)) pt.method_1138(prefix);
        if (pt.method_1205() != t.friendlyFire) pt.method_1135(t.friendlyFire);
        // membership: add missing, drop stale (works whether or not the player is online)
        Set<String> members = new HashSet<>();
        for (TeamData.Member m : t.members) {
            // Membership is by name, so members with no known name cannot be mirrored and are
            // skipped.
            if (!m.name.isEmpty()) members.add(m.name);
        }
        // snapshot the member names BEFORE removing -- removing while iterating the live view would throw
        // ConcurrentModificationException
        for (String have : new ArrayList<>(pt.method_1204())) {
            if (!members.contains(have)) {
                board.method_1157(have, pt);
            }
        }
        for (String member : members) {
            class_268 current = board.method_1164(member);
            // Already on this team: nothing to send.
            if (current == pt) continue;
            // Never relocate a member already on a NON-Slate scoreboard team.
            if (current != null && !OURS.matcher(current.method_1197()).matches()) continue;
            // Reached only for players with no team or a slate_ team, so a player left on another
            // Slate mirror is moved here.
            board.method_1172(member, pt);
        }
    }

    // Name-based membership makes a rename orphan the old name's entry -- clear it.
    void rename(TeamData t, String oldName, String newName) {
        if (!on()) return;
        class_269 board = teams.server.method_3845();
        class_268 pt = board.method_1153(nameOf(t));
        // No-op when the old name is not on this team, so a repeated rename call changes nothing.
        if (pt != null && pt.method_1204().contains(oldName)) {
            board.method_1157(oldName, pt);
        }
    }

    /**
     * Also clears mirrors of solo teams, though update() never creates them.
     */
    void remove(TeamData t) {
        // not `on()`: with the option already switched off, gating on it would orphan the mirror.
        // Only `live` gates here, matching syncAll()'s own early-return: when live we always clean up.
        if (!teams.live) return;
        class_269 board = teams.server.method_3845();
        class_268 pt = board.method_1153(nameOf(t));
        if (pt != null) {
            board.method_1191(pt);
        }
    }
}

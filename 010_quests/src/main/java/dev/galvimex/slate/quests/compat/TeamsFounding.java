package dev.galvimex.slate.quests.compat;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.server.Foreign;
import dev.galvimex.slate.teams.api.TeamsApi;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.server.Actor;
import dev.galvimex.slate.teams.server.Names;
import dev.galvimex.slate.teams.server.OpResult;
import dev.galvimex.slate.teams.server.TeamService;
import dev.galvimex.slate.teams.server.TeamsServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Makes Slate Teams teams of converted parties: the leader founds or keeps a team, the
 * other members join it, and the party's officers are promoted in it.
 */
public final class TeamsFounding {

    /**
     * Each party made a team where it can be; the result maps party id to team id. Does
     * nothing when Slate Teams' service is not running.
     */
    public static Map<UUID, UUID> found(MinecraftServer server, Collection<Foreign.Party> parties) {
        Map<UUID, UUID> out = new HashMap<>();
        TeamService service = TeamsServer.service();
        // An empty map, not null. Callers can always iterate the result.
        if (service == null) return out;
        for (Foreign.Party party : parties) {
            try {
                UUID team = found(service, party);
                // A party with no team made for it is left out of the map rather than mapped to
                // null.
                if (team != null) out.put(party.id(), team);
            } catch (RuntimeException e) {
                // One party's failure is logged, and the remaining parties are still founded.
                SlateQuests.LOGGER.warn("[Slate Quests] the party \"{}\" could not be made a team: {}",
                        party.name(), e.toString());
            }
        }
        return out;
    }

    /** One party; the team it is, or null when none could be made for it. */
    private static UUID found(TeamService service, Foreign.Party party) {
        Foreign.Member leader = party.members().get(party.owner());
        // A party whose owner is not among its members gets no team.
        if (leader == null) return null;
        // The leader acts as admin, so the create, privacy and promote calls are made with admin
        // rights.
        Actor owner = Actor.fake(party.owner(), leader.name(), "minecraft:overworld", 0, 0).asAdmin();

        // The leader's team, if there is one.
        TeamData team = TeamsApi.teamOf(party.owner());
        boolean made = false;
        if (team == null) {
            String name = Names.team(party.name());
            // The party colour is passed only when it is not negative. A negative colour gives the
            // team none.
            OpResult r = name == null ? null
                    : service.create(owner, name, "", party.color() < 0 ? null : party.color());
            int n = 1;
            // Failing the party's name, the leader's name, then a name from the party id,
            // numbered from the second try on.
            while ((r == null || !r.ok()) && n <= 9) {
                // The leader's name is cut to 20 characters before the number, so the suffix is
                // kept.
                name = Names.team(cut(leader.name(), 20) + (n == 1 ? "" : " " + n));
                // The fallback uses the first 8 characters of the party UUID, for example "Party
                // 1a2b3c4d 3".
                if (name == null) name = "Party " + party.id().toString().substring(0, 8) + (n == 1 ? "" : " " + n);
                r = service.create(owner, name, "", party.color() < 0 ? null : party.color());
                n++;
            }
            // Read back rather than taken from the OpResult, so a team the leader got by any path
            // counts.
            team = TeamsApi.teamOf(party.owner());
            if (team == null) return null;
            made = true;
        } else {
            // Already a team with someone outside the party: left as it is.
            for (TeamData.Member m : team.members) {
                if (!party.members().containsKey(m.id)) {
                    SlateQuests.LOGGER.info("[Slate Quests] the leader of the party \"{}\" is in the team \"{}\" with others: the party's progress stays with each of its members",
                            party.name(), team.name);
                    // A mixed team is never merged, so no outsider shares a converted party's
                    // progress.
                    return null;
                }
            }
        }

        UUID id = team.id;
        Privacy before = team.privacy;
        boolean opened = false;
        for (var m : party.members().entrySet()) {
            // Members already in any team are skipped. A party member is never moved out of
            // another team.
            if (m.getKey().equals(party.owner()) || TeamsApi.teamOf(m.getKey()) != null) continue;
            // The team is opened while members join, and set back afterwards.
            if (!opened && before != Privacy.OPEN) { service.setPrivacy(owner, Privacy.OPEN); opened = true; }
            OpResult join = service.join(Actor.fake(m.getKey(), m.getValue().name(),
                    "minecraft:overworld", 0, 0), id);
            // Only members who really joined are promoted.
            if (join.ok() && m.getValue().officer()) service.promote(owner, m.getKey());
            if (!join.ok())
                SlateQuests.LOGGER.info("[Slate Quests] {} of the party \"{}\" did not get into the team ({}): their progress stays their own",
                        m.getValue().name(), party.name(), join.code());
        }
        // A team made here ends invite-only. A team that already existed gets its earlier privacy
        // back.
        if (opened) service.setPrivacy(owner, made ? Privacy.INVITE : before);
        return id;
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private TeamsFounding() {}
}

/*
 * Builds the list of people in the camp scene from the current team view, then tracks which slice
 * of it the yard shows and which person is selected. `refresh` rebuilds the list. `yard`, `turn`
 * and `reveal` move the slice start, and `yard` clamps it against whatever list is current, so
 * call `refresh` before `yard`. The selection is kept as an id, so it outlives refreshes.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The people of the camp: members, requests and invites, in display order,
 * with the slice shown in the yard and the chosen person.
 */
final class CampRoster {

    /**
     * Index of the first person shown in the yard. `turn` can push it past the end; the next
     * `yard` call pulls it back.
     */
    private int first;
    /**
     * Id of the selected person. It may no longer be in the list, and then `chosenPerson` returns
     * null.
     */
    @Nullable private UUID chosen;
    private List<CampScene.Person> all = List.of();

    /** Ranks wear the theme's own colours - a palette change recolours them. */
    private static int rankColor(Rank rank, Palette p) {
        return switch (rank) {
            case OWNER -> p.warning();
            case ADMIN -> p.accent();
            case MODERATOR -> p.success();
            default -> p.textMuted();
        };
    }

    void refresh() {
        Palette p = Theme.current().palette();
        List<CampScene.Person> out = new ArrayList<>();
        TeamData t = TeamsView.team();
        // With no team there is at most one entry, the player alone, and only when the view is
        // available.
        if (t == null) {
            if (TeamsView.available())
                out.add(new CampScene.Person(TeamsView.self(), TeamsView.selfName(), CampScene.Kind.ALONE,
                        true, TeamsView.personal() != null
                        ? TeamsText.t("solo.share") : TeamsText.shared("state.no_team"),
                        p.textDim(), false));
            all = out;
            return;
        }
        List<TeamData.Member> members = new ArrayList<>(t.members);
        // Higher rank ordinals come first because of the negation. Within a rank, online members
        // come before offline ones, since false sorts before true. Ties are then broken by name,
        // ignoring case.
        members.sort(Comparator
                .comparing((TeamData.Member m) -> -m.rank.ordinal())
                .thenComparing(m -> !TeamsView.online(m.id))
                .thenComparing(m -> m.name, String.CASE_INSENSITIVE_ORDER));
        for (TeamData.Member m : members)
            out.add(new CampScene.Person(m.id, m.name, CampScene.Kind.MEMBER, TeamsView.online(m.id),
                    TeamsText.rank(m.rank), rankColor(m.rank, p), m.rank == Rank.OWNER));
        for (TeamData.Request r : t.requests)
            out.add(new CampScene.Person(r.player, r.playerName, CampScene.Kind.REQUEST, true,
                    OverhaulTeams.t("yard.asks"), p.warning(), false));
        for (TeamData.Invite i : t.invites)
            out.add(new CampScene.Person(i.player, i.playerName, CampScene.Kind.INVITE, true,
                    OverhaulTeams.t("yard.invited"), p.textDim(), false));
        all = out;
    }

    List<CampScene.Person> all() { return all; }

    /** The slice standing in the yard, with the start clamped so up to {@code fitting} people show. */
    List<CampScene.Person> yard(int fitting) {
        // Example: 10 people, fitting 4, first 8 gives min(8, 6) = 6, so people 6 to 9 show. With
        // fewer people than fit, first becomes 0.
        first = Math.max(0, Math.min(first, Math.max(0, all.size() - fitting)));
        return all.subList(first, Math.min(all.size(), first + fitting));
    }

    int first() { return first; }

    boolean canTurn(int direction, int fitting) {
        return direction < 0 ? first > 0 : first + fitting < all.size();
    }

    void turn(int direction, int fitting) {
        if (!canTurn(direction, fitting)) return;
        // The step is fitting minus 1, so one person stays on screen across turns; with fitting 4
        // the start moves by 3. The start is left unclamped here.
        first += direction * Math.max(1, fitting - 1);
    }

    @Nullable
    UUID chosen() { return chosen; }

    void choose(@Nullable UUID id) { chosen = id; }

    @Nullable
    CampScene.Person chosenPerson() {
        if (chosen == null) return null;
        for (CampScene.Person p : all) if (p.id().equals(chosen)) return p;
        return null;
    }

    /** Move the yard so the given person stands in it. */
    void reveal(UUID id, int fitting) {
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i).id().equals(id)) continue;
            if (i < first || i >= first + fitting)
                first = Math.max(0, Math.min(i, Math.max(0, all.size() - fitting)));
            return;
        }
    }
}

/*
 * Answers, for a team id, the team's name and colour, whether the local player ranks as moderator
 * or above, and draws its flag, all from the single team held by TeamsState. A null id stands for
 * that current team; any other id resolves only if it matches the current team, and otherwise the
 * methods fall back.
 */
package dev.galvimex.slate.crafting.team.client;

import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.client.ui.kit.BannerArt;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.UUID;

import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

final class TeamsView {
    /** Name und Farbe eines Teams. */
    record Look(String name, int color) {}

    @Nullable
    private static TeamData team(@Nullable UUID id) {
        TeamData t = TeamsState.team();
        // An id that differs from the current team's id gives null, the same result as having no
        // team.
        return t != null && (id == null || id.equals(t.id)) ? t : null;
    }

    static Look look(@Nullable UUID id) {
        TeamData t = team(id);
        // The fallback has an empty name and a fixed colour. A team colour is forced opaque:
        // 0x3366CC becomes 0xFF3366CC.
        return t == null ? new Look("", 0xFFD9805E)
                : new Look(t.name, 0xFF000000 | t.color);
    }

    /** Wahr, wenn wir im Team mindestens Moderator sind. */
    static boolean officer(@Nullable UUID id) {
        TeamData t = team(id);
        // No team or no rank for the local player gives false.
        Rank rank = t == null ? null : t.rankOf(TeamsState.self());
        return rank != null && rank.atLeast(Rank.MODERATOR);
    }

    /** Zeichnet die Flagge des Teams; falsch, wenn es keins gibt. */
    static boolean flag(class_332 g, @Nullable UUID id, float x, float y, float w) {
        TeamData t = team(id);
        if (t == null) return false;
        BannerArt.flag(g, t.banner, x, y, w, 1F);
        return true;
    }

    private TeamsView() {}
}

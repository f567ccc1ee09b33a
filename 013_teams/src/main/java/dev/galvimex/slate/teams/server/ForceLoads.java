package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/** Force-loaded claim chunks: holds or releases each forced claim's ticket according to the
 *  config and to whether its team has anyone online. */
final class ForceLoads {

    private final TeamService teams;

    ForceLoads(final TeamService teams) {
        this.teams = teams;
    }

    /** Should this forced claim be held loaded right now? Claims off in the config means no. */
    private boolean wanted(final ClaimMap.Claim c, @Nullable final UUID leaving) {
        if (!c.forced || !teams.cfg().claims) {
            return false;
        }
        if (!teams.cfg().forceLoadOnlyWhileOnline) {
            return true;
        }
        // The leaving player is excluded, so the last member disconnecting counts as zero online
        // and the claim is released.
        return teams.onlineCount(c.team, leaving) > 0;
    }

    void apply(final ClaimMap.Dim d, final long chunk, final ClaimMap.Claim c, @Nullable final UUID leaving) {
        if (wanted(c, leaving)) {
            hold(d, chunk, c);
        } else {
            release(d, chunk, c);
        }
    }

    /** Re-evaluate every forced claim one team owns. {@code leaving} is a player who is
     *  disconnecting and must not be counted as online. */
    void refresh(final TeamData t, @Nullable final UUID leaving) {
        // A team with no forced claims returns at once and touches no world.
        final List<ClaimMap.Entry> forced = teams.claims.forcedOf(t.id);
        if (forced.isEmpty()) {
            return;
        }
        for (final ClaimMap.Entry e : forced) {
            apply(e.dim(), e.chunk(), e.claim(), leaving);
        }
    }

    /** Re-evaluate every forced claim of every team, over a copy of the current list. */
    void refreshAll(@Nullable final UUID leaving) {
        // The outer list is copied because apply reports held changes back to the claim map while
        // this loop is walking it.
        for (final List<ClaimMap.Entry> list : new ArrayList<>(teams.claims.allForced())) {
            for (final ClaimMap.Entry e : list) {
                apply(e.dim(), e.chunk(), e.claim(), leaving);
            }
        }
    }

    private void hold(final ClaimMap.Dim d, final long chunk, final ClaimMap.Claim c) {
        // Holding twice is a no-op because held is set only once a ticket has been added; when the
        // mod is not live the claim stays unheld so a later refresh can pick it up.
        if (c.held || !teams.live) {
            return;
        }
        final class_3218 level = teams.server.method_3847(d.key);
        // A chunk already force-loaded by something else is left alone and not marked held, so
        // release never removes a force this class did not add.
        if (level == null || level.method_17984().contains(chunk)) {
            return;
        }
        level.method_17988(class_1923.method_8325(chunk), class_1923.method_8332(chunk), true);
        c.held = true;
        teams.claims.heldChanged();
    }

    void release(final ClaimMap.Dim d, final long chunk, final ClaimMap.Claim c) {
        if (!c.held) {
            return;
        }
        // The flag is cleared and the change reported before the live check, so the saved held
        // state is correct even when the world cannot be reached.
        c.held = false;
        teams.claims.heldChanged();
        if (!teams.live) {
            return;
        }
        // The dimension may no longer exist.
        final class_3218 l = teams.server.method_3847(d.key);
        if (l != null) {
            l.method_17988(class_1923.method_8325(chunk), class_1923.method_8332(chunk), false);
        }
    }

    /** The server is stopping. Only the online-gated mode releases its tickets here; in
     *  always-on mode the forces are left as they are. */
    void stopping() {
        if (!teams.cfg().forceLoadOnlyWhileOnline) {
            return;
        }
        for (final List<ClaimMap.Entry> list : new ArrayList<>(teams.claims.allForced())) {
            for (final ClaimMap.Entry e : list) {
                release(e.dim(), e.chunk(), e.claim());
            }
        }
    }
}

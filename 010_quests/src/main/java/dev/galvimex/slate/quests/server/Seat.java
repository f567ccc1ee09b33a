package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Where one player's quest progress lives on the server: their own, and the team's.
 */
final class Seat {

    final UUID id;
    final String name;
    /** Null when no player is attached to this seat. */
    @Nullable ServerPlayer player;

    /**
     * Team-synced quests read from team and all others from own; see holder.
     */
    Holder own;
    Holder team;

    final Set<String> open = new HashSet<>();
    final Set<String> looking = new HashSet<>();
    final Set<String> observing = new HashSet<>();
    /**
     * Keyed by trigger reference, with a count per reference.
     */
    final Map<TriggerIndex.Ref, Integer> gazes = new HashMap<>();
    final Set<String> finished = new HashSet<>();
    int actionsSince;
    int actions;

    /** The seat's progress as the rules read it, answered from the engine. */
    final Rules.Progress progress;

    Seat(UUID id, String name, @Nullable ServerPlayer player, QuestEngine engine) {
        this.id = id;
        this.name = name;
        this.player = player;
        this.progress = new Rules.Progress() {

            @Override
            public boolean done(String quest) {
                QuestProgress p = engine.peek(Seat.this, quest);
                return p != null && p.done;
            }

            @Override
            public boolean everDone(String quest) {
                QuestProgress p = engine.peek(Seat.this, quest);
                // A quest counts as ever done while it is done or after it has been completed at
                // least once and reset.
                return p != null && (p.done || p.times > 0);
            }

            @Override
            public boolean started(String quest) {
                QuestProgress p = engine.peek(Seat.this, quest);
                // A startedAt of zero means it was never started, so a quest that is done or was
                // completed before still counts as started.
                return p != null && (p.done || p.times > 0 || p.startedAt != 0L);
            }

            @Override
            public long task(String quest, int task) {
                QuestProgress p = engine.peek(Seat.this, quest);
                return p == null ? 0L : p.task(task);
            }

            @Override
            public boolean claimable(String quest) {
                BookIndex.Entry entry = engine.index().get(quest);
                // An unknown quest has no progress, so it is never claimable.
                QuestProgress p = entry == null ? null : engine.peek(Seat.this, quest);
                // Auto-claimed and advancement quests never wait for a claim, even when they are
                // done.
                if (p == null || !p.done || entry.quest().autoClaim || entry.quest().isAdvancement()) {
                    return false;
                }
                // Read as a bit set of the quest's rewards not yet handed out.
                long unclaimed = engine.unclaimed(Seat.this, entry, p);
                // Only rewards that are not handed out at once need claiming.
                return (unclaimed & ~QuestEngine.atOnce(entry.quest())) != 0L;
            }
        };
    }

    /** The holder a quest's progress lives in: the team's for team-synced quests, the player's own otherwise. */
    Holder holder(BookIndex.Entry entry) {
        // Any sync other than TEAM uses the player's own holder.
        return entry.sync() == Quest.Sync.TEAM ? team : own;
    }
}

package dev.galvimex.slate.quests.api;

import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.server.QuestsServer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The quest engine as API: progress calls other mods can make, plus events fired on completion
 * and rewards.
 */
public final class QuestsApi {

    /** Add to a task's progress. */
    public static int progress(ServerPlayer player, String task, long amount) {
        // Returns whatever the server reports for the task; the meaning of the int is defined
        // there.
        return QuestsServer.apiProgress(player, task, amount);
    }

    /** Add to every open task whose counter matches the name. */
    public static long count(ServerPlayer player, String name, long amount) {
        return QuestsServer.apiCount(player, name, amount);
    }

    /** Add to one task of one quest. */
    public static boolean progress(ServerPlayer player, String quest, String task, long amount) {
        return QuestsServer.apiProgress(player, quest, task, amount);
    }

    /** Whether the server is running a quest book. */
    public static boolean running() {
        // False before a book is loaded or when quests are off; callers should check this before
        // relying on progress.
        return QuestsServer.book() != null;
    }

    /** The quest's status for this player. */
    public static Rules.Status status(ServerPlayer player, String quest) {
        return QuestsServer.apiStatus(player, quest);
    }

    /** Whether the quest is done for this player. */
    public static boolean done(ServerPlayer player, String quest) {
        // Depends on status() never returning null for a quest key.
        return status(player, quest).done();
    }

    /** Fires when a quest finishes. */
    public static final Event<QuestListener> QUEST_DONE = new Event<>("QUESTS_QUEST_DONE");

    /** Fires when a whole chapter finishes. */
    public static final Event<ChapterListener> CHAPTER_DONE = new Event<>("QUESTS_CHAPTER_DONE");

    /** Fires for a reward. */
    public static final Event<RewardListener> REWARD = new Event<>("QUESTS_REWARD");

    /** A quest finished. */
    @FunctionalInterface
    public interface QuestListener { void done(ServerPlayer player, String questKey); }

    /** A chapter finished. */
    @FunctionalInterface
    public interface ChapterListener { void done(ServerPlayer player, String chapterId); }

    /** A reward is due. */
    @FunctionalInterface
    public interface RewardListener {
        /**
         * The reward arrives as serialized NBT text, which listeners must parse themselves.
         */
        void reward(ServerPlayer player, String questKey, String rewardNbt);
    }

    private QuestsApi() {}

}

package dev.galvimex.slate.quests.model;

/**
 * One quest's progress. Claimed rewards are kept as a 64-bit bitmask.
 */
public final class QuestState {
    /** {@code chapter/quest}. */
    public String key = "";
    /** Progress numerator per task, index-aligned with the quest's task list. */
    public long[] tasks = new long[0];

    public boolean done;
    public long doneAt;
    /** Who completed it. */
    public String doneBy = "";

    /** Bit n set means reward n has been claimed. */
    public long claimed;

    /** Completions so far, for repeatables. */
    public int times;
    /** When a repeatable becomes available again. */
    public long readyAt;

    /** The quest has been marked as started. */
    public boolean started;

    public QuestState() {
    }

    public QuestState(String key) {
        this.key = key;
    }

    public long task(int index) {
        // Out-of-range or missing entries read as 0, so a state saved before tasks were added
        // still works.
        return tasks != null && index >= 0 && index < tasks.length ? tasks[index] : 0;
    }

    public boolean claimed(int reward) {
        // Only the first 64 rewards have a bit, so any reward index outside 0..63 always reads as
        // unclaimed.
        return reward >= 0 && reward < 64 && (claimed & (1L << reward)) != 0;
    }

    /**
     * Something is waiting to be collected. Auto-claim quests and rewards granted at once never
     * count.
     */
    public boolean claimable(Quest quest) {
        if (!done || quest.autoClaim || quest.isAdvancement()) return false;
        // Rewards past index 63 can never be marked claimed, so they are left out here rather than
        // being claimable forever.
        for (int i = 0; i < quest.rewards.size() && i < 64; i++) {
            if (!claimed(i) && !quest.rewards.get(i).atOnce()) return true;
        }
        return false;
    }

    /** Has progress begun. */
    public boolean begun() {
        // A repeatable that has been completed before counts as begun even after its task progress
        // resets.
        if (done || times > 0 || started) return true;
        if (tasks != null) for (long t : tasks) if (t > 0) return true;
        return false;
    }

    public QuestState sanitize() {
        if (key == null) key = "";
        if (tasks == null) tasks = new long[0];
        if (doneBy == null) doneBy = "";
        return this;
    }
}

package dev.galvimex.slate.quests.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * the progress of one holder - a player on his own, or a team - kept in memory while it is loaded.
 */
final class Holder {

	final UUID id;
	final Map<String, QuestProgress> quests = new HashMap<>();
	final Set<String> members = new HashSet<>();
	final Map<String, Long> counters = new HashMap<>();
	long emergencyAt;
	/** the seats holding this loaded; it is released only when there are none. */
	final List<Seat> seats = new ArrayList<>();
	/** whether this differs from what was last saved. */
	boolean dirty;
	/**
	 * whether this is in the save queue; kept apart from dirty so a holder is queued once however
	 * often it changes.
	 */
	boolean queued;
	/**
	 * the time of the first change since the last save, which sets when the queued save runs.
	 */
	long dirtyAt;
	final Set<String> changed = new LinkedHashSet<>();
	final Set<String> resting = new HashSet<>();
	Map<TriggerIndex.Ref, Best> levels = new HashMap<>();
	Map<TriggerIndex.Ref, Best> looking = new HashMap<>();

	/**
	 * a value together with the seat it came from, kept per trigger ref.
	 */
	static final class Best {long value; Seat seat; Best(long value, Seat seat) { this.value = value; this.seat = seat; }}

	Holder(UUID id) {
		this.id = id;
	}

	/** never creates one; null when the holder has no progress on that quest. */
	@Nullable
	QuestProgress get(String key) {
		return quests.get(key);
	}

	/** the progress on that quest, created when there is none yet. */
	QuestProgress progress(String key) {
		// asking creates an entry, so read-only callers use get to avoid adding empty progress.
		return quests.computeIfAbsent(key, k -> new QuestProgress());
	}

	/** the value, or 0 when it was never set. */
	long counter(String name) {
		Long v = counters.get(name);
		return v == null ? 0 : v;
	}

	boolean done(String key) {
		QuestProgress p = quests.get(key);
		return p != null && p.done;
	}
}

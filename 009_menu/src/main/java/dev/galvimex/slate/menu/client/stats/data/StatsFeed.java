package dev.galvimex.slate.menu.client.stats.data;

import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.stats.AfkClock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2799;
import net.minecraft.class_310;
import net.minecraft.class_3469;
import net.minecraft.class_634;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the stats a screen shows up to date: the local player's numbers
 * from the game's own counter and from a provider's extras, or the
 * built-in sample in preview, and optionally another player's numbers
 * from the provider.
 *
 * <p>The version bumps whenever what is shown changes, so a section can
 * rebuild only when there is something new. Answers arrive
 * asynchronously, and answers addressed to a subject that has since
 * been replaced are discarded.
 */
public final class StatsFeed {

    /** How often the numbers are asked for again. */
    public static final long REFRESH_MS = 3_000L;

    /** How long a wait may take before it counts as slow. */
    public static final long SLOW_MS = 5_000L;

    private final boolean preview;
    private final class_3469 counter;
    private final UUID selfId;
    private final String selfName;

    /** The local player's own numbers. */
    private StatsData self = StatsData.EMPTY;
    /**
     * Whether the game has answered the local request at least once; until then, and while no
     * numbers are read, the local view counts as loading.
     */
    private boolean answered;
    private long lastAskMs;
    /**
     * Start of the current wait, reset on open, on resume and on each change of subject; slow()
     * measures from here.
     */
    private long waitingSinceMs;

    /** The provider's extras for the local player; null until it answers. */
    private @Nullable Map<String, Long> serverExtras;
    /** When the provider was first asked for the local player's extras. */
    private long extrasAskedMs;
    /** Whether the locally counted away time is part of the local player's numbers. */
    private boolean selfAfkLocal;

    /** The other player being shown, if any, and that player's numbers. */
    private @Nullable StatsLink.PlayerRef subject;
    private StatsData other = StatsData.EMPTY;
    private boolean otherAnswered;
    /** Whether the answer was there and found nothing — distinct from not having come yet. */
    private boolean otherMissing;
    private long otherAskMs;

    /** Bumps for every borrowed subject so answers for the one before it can be told. */
    private int subjectToken;
    private int version;
    /** Set while asking is stopped. */
    private boolean closed;

    public StatsFeed(class_3469 counter, boolean preview) {
        class_310 mc = class_310.method_1551();
        this.counter = counter;
        this.preview = preview;
        selfId = localId();
        selfName = mc.field_1724 != null ? mc.field_1724.method_7334().getName() : mc.method_1548().method_1676();
        if (preview) {
            self = SampleStats.self();
            answered = true;
        } else {
            self = read();
        }
    }

    /**
     * The local player's id: the player's when in a world, otherwise the
     * session's profile id.
     */
    public static UUID localId() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_5667() : mc.method_1548().method_44717();
    }

    /** Asks for the numbers right away. */
    public void open() {
        waitingSinceMs = System.currentTimeMillis();
        ask();
    }

    /** Asks again when the refresh interval has passed. */
    public void tick() {
        if (closed) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastAskMs >= REFRESH_MS) {
            ask();
        }
        if (subject != null && now - otherAskMs >= REFRESH_MS) {
            askOther();
        }
    }

    private void ask() {
        lastAskMs = System.currentTimeMillis();
        if (preview) {
            return; // the sample never changes and nothing answers for it
        }
        class_634 handler = class_310.method_1551().method_1562();
        if (handler != null) {
            // Asks the server for a statistics packet.
            handler.method_52787(new class_2799(class_2799.class_2800.field_12775));
        }
        provider().ifPresent(stats -> {
            // Kept at the first ask only, so the SLOW_MS grace for the local away time runs from
            // the first request, not from the latest refresh.
            if (extrasAskedMs == 0) {
                extrasAskedMs = lastAskMs;
            }
            try {
                stats.stats(selfId, result -> {
                    if (closed) {
                        return;
                    }
                    // An empty answer must not erase one that was already showing.
                    if (result.isEmpty() && serverExtras != null) {
                        return;
                    }
                    Map<String, Long> incoming = result.map(StatsLink.Snapshot::extras).orElse(null);
                    // A missing answer becomes an empty map rather than null, so later empty
                    // answers are dropped and the local away time can take over.
                    serverExtras = incoming == null ? Map.of() : new LinkedHashMap<>(incoming);
                    refreshSelf();
                });
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.warn("[Slate Menu] the server's statistics could not be asked for: {}", e.toString());
            }
        });
    }

    /** The game's statistics arrived; produce the local player's own numbers. */
    public void onGameStats() {
        if (preview || closed) {
            return;
        }
        // Taken before answered is set, so only the first game answer can force a version bump
        // below.
        boolean first = !answered;
        answered = true;
        refreshSelf();
        if (first && subject == null) {
            // The first answer ends the wait even when no number moved.
            version++;
        }
    }

    /** Produces the local player's numbers and notes whether anything visible moved. */
    private StatsData refreshSelfUnused() {
        return self;
    }

    private void refreshSelf() {
        StatsData fresh = read();
        boolean changed = !fresh.sameNumbers(self);
        self = fresh;
        // While another player is shown, local changes do not bump the version, because they are
        // not on screen.
        if (changed && subject == null) {
            version++;
        }
    }

    /** The local player's numbers, with the provider's extras and the local away time. */
    private StatsData read() {
        Map<String, Long> extras = new LinkedHashMap<>();
        if (serverExtras != null) {
            extras.putAll(serverExtras);
        }
        selfAfkLocal = localAfk();
        if (selfAfkLocal) {
            extras.put("afk_ticks", AfkClock.awayTicks());
        }
        StatsData data = StatsData.of(counter, selfId, selfName, extras);
        // With no session count from the provider, it is estimated from the
        // number of times the game was left.
        if (!extras.containsKey("sessions") && !data.isEmpty()) {
            // With no leave count the estimate is 1; each time the game was left adds one session.
            extras.put("sessions", data.custom("leave_game") + 1);
            return data.withExtras(extras);
        }
        return data;
    }

    /**
     * Whether the locally counted away time is used: only when the
     * provider's answer lacks one, or there is no provider, or the
     * provider has not answered within {@link #SLOW_MS}.
     */
    private boolean localAfk() {
        if (preview || !AfkClock.counting()) {
            return false;
        }
        if (serverExtras != null) {
            // The provider answered; when it sends away time, that is used.
            return !serverExtras.containsKey("afk_ticks");
        }
        // The local away time also stands in once the provider is slow: asked at 10000 and still
        // silent at 15000 or later turns it on.
        return provider().isEmpty() || extrasAskedMs > 0
                && System.currentTimeMillis() - extrasAskedMs >= SLOW_MS;
    }

    /** Shows {@code player}'s numbers instead, whole; {@code null} shows the local player's again. */
    public void view(@Nullable StatsLink.PlayerRef player) {
        // Asking for the local player's own id is treated as going back to the local numbers.
        StatsLink.PlayerRef next = player != null && player.id().equals(selfId) ? null : player;
        // Nothing happens when the shown player stays the same, so the answer already there is
        // kept.
        if (next == null && subject == null || next != null && subject != null && next.id().equals(subject.id())) {
            return;
        }
        subject = next;
        // Any callback still waiting carries the old token and is ignored from now on.
        subjectToken++;
        other = StatsData.EMPTY;
        otherAnswered = false;
        otherMissing = false;
        waitingSinceMs = System.currentTimeMillis();
        version++;
        if (next != null) {
            askOther();
        }
    }

    private void askOther() {
        otherAskMs = System.currentTimeMillis();
        StatsLink.PlayerRef who = subject;
        if (who == null) {
            return;
        }
        // Captured now, so the answer can later be matched against whichever subject is current
        // when it arrives.
        int token = subjectToken;
        Optional<StatsLink.Provider> stats = provider();
        if (stats.isEmpty()) {
            // With no provider there is nothing to wait for, so this counts as an answer that
            // found nothing.
            otherAnswered = true;
            otherMissing = true;
            version++;
            return;
        }
        try {
            stats.get().stats(who.id(), result -> {
                if (closed || token != subjectToken) {
                    return; // a subject that has been replaced
                }
                boolean was = otherAnswered;
                otherAnswered = true;
                if (result.isEmpty()) {
                    // Bumps only when the missing state is new, so repeated empty answers do not
                    // rebuild the screen.
                    if (!otherMissing || !was) {
                        version++;
                    }
                    otherMissing = true;
                    return;
                }
                StatsData fresh = StatsData.of(result.get());
                // Bumps on the first answer, on recovery from missing, or when a number moved.
                if (!was || otherMissing || !fresh.sameNumbers(other)) {
                    version++;
                }
                otherMissing = false;
                other = fresh;
            });
        } catch (RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] a player's statistics could not be asked for: {}", e.toString());
            // A failed request is shown as missing rather than left loading forever.
            otherAnswered = true;
            otherMissing = true;
            version++;
        }
    }

    /** Whether these numbers are the built-in sample rather than the player's own. */
    public boolean preview() {
        return preview;
    }

    /** The installed provider, or empty when looking it up fails. */
    public static Optional<StatsLink.Provider> provider() {
        try {
            return StatsLink.provider();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public UUID selfId() {
        return selfId;
    }

    public String selfName() {
        return selfName;
    }

    /** The borrowed player, when there is one. */
    public @Nullable StatsLink.PlayerRef subject() {
        return subject;
    }

    /** Who the numbers on screen speak of. */
    public String shownName() {
        return subject != null ? subject.name() : selfName;
    }

    /** Whose head belongs with them. */
    public UUID shownId() {
        return subject != null ? subject.id() : selfId;
    }

    public StatsData shown() {
        return subject != null ? other : self;
    }

    /** The local player's own numbers, whatever is being looked at. */
    public StatsData self() {
        return self;
    }

    /** Whether the numbers for the player on screen have not come yet. */
    public boolean loading() {
        // In preview the local view never loads; otherwise it loads until the game answers, unless
        // numbers were already read.
        return subject != null ? !otherAnswered : !preview && !answered && self.isEmpty();
    }

    /** Whether an answer came back and found nothing for the player on screen. */
    public boolean missing() {
        return subject != null && otherAnswered && otherMissing;
    }

    /** Whether the numbers have been loading for at least {@link #SLOW_MS}. */
    public boolean slow() {
        return loading() && System.currentTimeMillis() - waitingSinceMs >= SLOW_MS;
    }

    /** Whether the local numbers have been answered; always so for the sample. */
    public boolean answered() {
        return preview || answered;
    }

    public int version() {
        return version;
    }

    /** Whether the local player's locally counted away time is shown. */
    public boolean ownAfk() {
        return subject == null && selfAfkLocal;
    }

    /** Stops asking. */
    public void close() {
        closed = true;
    }

    /** Starts asking again right away after {@link #close()}. */
    public void resume() {
        if (!closed) {
            return;
        }
        closed = false;
        waitingSinceMs = System.currentTimeMillis();
        ask();
        if (subject != null) {
            askOther();
        }
    }
}

package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Everything about the signed-in player, in one piece: homes, where they
 * were, their toggles, cooldowns, pending request and kits.
 */
public final class SelfState {

    public String nick = "";
    public List<Home> homes = new ArrayList<>();

    public @Nullable Place back;
    public boolean backIsDeath;
    public @Nullable Place death;
    public long deathAt;

    public boolean afk;

    public boolean vanished;
    public boolean god;
    public boolean fly;
    /** Whether a moderator has frozen the player in place. */
    public boolean frozen;
    public long mutedUntil;
    public boolean acceptsRequests = true;
    public boolean statsHidden;
    /** Letters waiting in the mailbox. */
    public int unreadMail;

    public Map<String, Long> cooldowns = new LinkedHashMap<>();

    /** A request still waiting on an answer, if any. */
    public @Nullable String pending;
    public long pendingAt;

    public List<Kit.View> kits = new ArrayList<>();

    /** The stored cooldown value for a key, or zero if there is none. */
    public long cooldown(String kitName) {
        // Absent and zero look the same to callers.
        Long until = cooldowns.get(kitName);
        return until == null ? 0 : until;
    }

    /**
     * Same repair pattern as PlayerRecord: null lists become empty, null entries are removed, then
     * each entry is sanitized.
     */
    public SelfState sanitize() {
        if (nick == null) nick = "";
        if (homes == null) homes = new ArrayList<>();
        homes.removeIf(h -> h == null);
        for (Home h : homes) h.sanitize();
        if (back != null) back.sanitize();
        if (death != null) death.sanitize();
        if (cooldowns == null) cooldowns = new LinkedHashMap<>();
        cooldowns.values().removeIf(v -> v == null);
        if (kits == null) kits = new ArrayList<>();
        kits.removeIf(k -> k == null);
        for (Kit.View k : kits) k.sanitize();
        return this;
    }
}

package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Everything slate_server remembers about one player, on the server: where they
 * last were, where home is, who they are to us, what they have taken.
 */
public final class PlayerRecord {

    /**
     * Bounds on nickname length; this class does not check them itself, so whatever sets nick
     * must.
     */
    public static final int NICK_MIN = 3;
    public static final int NICK_MAX = 16;
    public static final int MAIL_TEXT_MAX = 256;
    public static final int NOTE_MAX = 256;

    /** A note a staffer filed on a player. */
    public static final class Note {
        public UUID by = new UUID(0, 0);
        public String byName = "";
        public String text = "";
        public long at;

        /**
         * Fills nulls left by a loaded file with the same defaults a fresh note has, so readers
         * never null-check.
         */
        public Note sanitize() {
            if (by == null) by = new UUID(0, 0);
            if (byName == null) byName = "";
            if (text == null) text = "";
            return this;
        }
    }

    /** A letter left for a player. */
    public static final class Mail {
        public String id = "";
        public UUID from = new UUID(0, 0);
        public String fromName = "";
        public String text = "";
        public long at;
        public boolean read;

        public Mail sanitize() {
            if (id == null) id = "";
            if (from == null) from = new UUID(0, 0);
            if (fromName == null) fromName = "";
            if (text == null) text = "";
            return this;
        }
    }

    /**
     * The all-zero UUID is the placeholder for "no id"; sanitize restores it when the field loads
     * as null.
     */
    public UUID id = new UUID(0, 0);
    public String name = "";
    public String nick = "";
    public long firstSeen;
    public long lastSeen;
    public long sessions;
    /** Ticks spent afk, all time. */
    public long afkTicks;
    /**
     * Defaults to showing stats; only an explicit true hides them.
     */
    public boolean statsHidden = false;

    public List<Home> homes = new ArrayList<>();
    /** Where /back leads: before the last teleport, or the last death. */
    public @Nullable Place back;
    public boolean backIsDeath;
    public @Nullable Place death;
    public long deathAt;

    public @Nullable Place lastPlace;

    public boolean acceptsRequests = true;

    /**
     * Keyed by name, value is a stored timestamp; insertion order is kept so saved files stay
     * stable between writes.
     */
    public Map<String, Long> cooldowns = new LinkedHashMap<>();
    public List<String> kitsTaken = new ArrayList<>();

    /** Roles granted to this player. */
    public List<Role.Grant> roles = new ArrayList<>();

    public List<Mail> mail = new ArrayList<>();

    /** Bans, mutes, warnings and the rest, in the order they were given. */
    public List<Punishment> punishments = new ArrayList<>();

    /** Notes the staff have filed on this player. */
    public List<Note> notes = new ArrayList<>();

    public boolean vanished;
    public boolean god;
    public boolean fly;

    /** The nickname, if set. Otherwise, the name. */
    public String shownName() {
        // An empty nick counts as unset, the same as null, so clearing a nickname means setting it
        // to "".
        return nick == null || nick.isEmpty() ? name : nick;
    }

    /**
     * Home names match case-insensitively with a root-locale lowercase, so "Base" and "base" are
     * one home; the first match in list order wins.
     */
    public @Nullable Home home(String homeName) {
        String key = homeName.toLowerCase(Locale.ROOT);
        for (Home h : homes) if (h.name.toLowerCase(Locale.ROOT).equals(key)) return h;
        return null;
    }

    /** The newest punishment of this kind that is still active, or null. */
    public @Nullable Punishment active(Punishment.Kind kind, long now) {
        // Walks newest to oldest because punishments are appended in order given, so the first hit
        // is the latest active one.
        for (int i = punishments.size() - 1; i >= 0; i--) {
            Punishment p = punishments.get(i);
            if (p.kind == kind && p.active(now)) return p;
        }
        return null;
    }

    public int unreadMail() {
        int n = 0;
        for (Mail m : mail) if (!m.read) n++;
        return n;
    }

    /**
     * Run after loading: replaces null collections, drops null entries, then sanitizes each
     * survivor. Order matters, since sanitizing a null entry would throw.
     */
    public PlayerRecord sanitize() {
        if (id == null) id = new UUID(0, 0);
        if (name == null) name = "";
        if (nick == null) nick = "";
        if (homes == null) homes = new ArrayList<>();
        homes.removeIf(h -> h == null);
        for (Home h : homes) h.sanitize();
        if (back != null) back.sanitize();
        if (death != null) death.sanitize();
        if (lastPlace != null) lastPlace.sanitize();
        if (cooldowns == null) cooldowns = new LinkedHashMap<>();
        // Removing through values() deletes the whole entry, so a key with a null value
        // disappears.
        cooldowns.values().removeIf(v -> v == null);
        if (kitsTaken == null) kitsTaken = new ArrayList<>();
        if (roles == null) roles = new ArrayList<>();
        roles.removeIf(g -> g == null);
        for (Role.Grant g : roles) g.sanitize();
        if (mail == null) mail = new ArrayList<>();
        mail.removeIf(m -> m == null);
        for (Mail m : mail) m.sanitize();
        if (punishments == null) punishments = new ArrayList<>();
        punishments.removeIf(p -> p == null);
        for (Punishment p : punishments) p.sanitize();
        if (notes == null) notes = new ArrayList<>();
        notes.removeIf(n -> n == null);
        for (Note n : notes) n.sanitize();
        return this;
    }
}

package dev.galvimex.slate.bridge.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Recent chat lines per sender, so a line that was typed can be matched with
 * how it came back: as server chat, as a system message, or carried inside
 * another line.
 *
 * <p>Lines expire after {@link #KEEP_MS}, and at most {@link #MAX} are kept.
 */
public final class ChatLines {
    /** How long a line is kept waiting for its partner. */
    private static final long KEEP_MS = 5_000;
    private static final int MAX = 256;

    /** Who typed a line, and what they typed. */
    public record Said(UUID sender, String text) {}

    /** Stands in for a line observed without a sender. */
    private static final UUID NOBODY = new UUID(0, 0);

    /** Which channel a line left on, or whether it left at all. */
    private enum State {
        /** Seen in the input box, not yet seen anywhere it was delivered. */
        TYPED,
        /** Delivered as server chat. */
        SENT_AS_CHAT,
        /** Delivered as a system message. */
        SENT_AS_SYSTEM;
    }

    private static final class Line {
        final UUID sender;
        /** The sender's name for a typed line; empty for a line seen delivered. */
        final String name;
        final String text;
        final long at = System.currentTimeMillis();
        State state;

        Line(UUID sender, String name, String text, State state) {
            this.sender = sender;
            this.name = name;
            this.text = text;
            this.state = state;
        }
    }

    private final List<Line> lines = new ArrayList<>();

    /** The player typed this. */
    public synchronized void typed(UUID sender, String name, String text) {
        prune();
        lines.add(new Line(sender, name, text, State.TYPED));
    }

    /**
     * A chat message from the server reached the player.
     *
     * @return {@code false} if the same line was already seen as a system
     *         message, {@code true} otherwise.
     */
    public synchronized boolean chat(@Nullable UUID sender, String signed, String shown) {
        prune();
        // Lines with no sender are grouped under NOBODY, so they can still match one another.
        UUID who = sender == null ? NOBODY : sender;

        // A system message with either form of the text settles this send. Both the signed and the
        // shown text are compared.
        Line went = find(who, State.SENT_AS_SYSTEM, signed, shown);
        if (went != null) {
            lines.remove(went); // One observation per send. A second view of it is not another send.
            return false;
        }

        Line typed = find(who, State.TYPED, signed, shown);
        if (typed != null) lines.remove(typed); // Settled now. It may not wait for another.

        // Recorded so a later system copy of the same line is recognised as a duplicate.
        lines.add(new Line(who, "", shown, State.SENT_AS_CHAT));
        return true;
    }

    /**
     * A system message reached the player.
     *
     * @return {@code false} if the same line was already seen as server chat,
     *         {@code true} otherwise.
     */
    public synchronized boolean systemChat(@Nullable UUID sender, String shown) {
        prune();
        UUID who = sender == null ? NOBODY : sender;

        // A system message has only shown text, so it is compared against itself twice.
        Line went = find(who, State.SENT_AS_CHAT, shown, shown);
        if (went != null) {
            lines.remove(went);
            return false;
        }

        Line typed = find(who, State.TYPED, shown, shown);
        if (typed != null) lines.remove(typed); // Settled now. It may not wait for another.

        lines.add(new Line(who, "", shown, State.SENT_AS_SYSTEM));
        return true;
    }

    /**
     * Finds a typed line that the given line carries, and marks it as sent.
     *
     * @param shownName the name shown for a sender
     * @param told      which senders may be matched
     */
    @Nullable
    public synchronized Said carried(String line, Function<UUID, String> shownName,
                                     Predicate<UUID> told) {
        prune();
        for (Line l : lines) {
            if (l.state != State.TYPED) continue;
            if (!carries(line, l.text, l.name, shownName.apply(l.sender))) continue;

            // The sender filter is checked after matching. A typed line from a sender not told
            // stays waiting for another line.
            if (!told.test(l.sender)) continue;

            // Spent: a typed line is carried once.
            l.state = State.SENT_AS_SYSTEM;
            return new Said(l.sender, l.text);
        }
        return null;
    }

    /** Forgets every line. */
    public synchronized void clear() {
        lines.clear();
    }

    /**
     * Does the line that went out carry the one that was typed? It must end
     * with the typed text, preceded by one of the given names.
     */
    static boolean carries(String line, String typed, String... names) {
        String l = plain(line);
        String t = plain(typed);
        if (t.isEmpty()) return false;

        // The typed text must come after something and end the line, give or take two characters.
        int at = l.lastIndexOf(t);
        // at must be at least 1, so something comes before the typed text. At most two trailing
        // characters are allowed, such as closing punctuation.
        if (at <= 0 || l.length() - (at + t.length()) > 2) return false;

        // A match that starts in the middle of a word is not the typed text.
        if (Character.isLetterOrDigit(l.charAt(at - 1))
                && Character.isLetterOrDigit(t.charAt(0))) return false;

        String before = l.substring(0, at).toLowerCase(Locale.ROOT);
        for (String name : names) {
            String n = name == null ? "" : plain(name).toLowerCase(Locale.ROOT);
            // The name only has to appear somewhere before the text, compared case-insensitively.
            // Null or empty names never match.
            if (!n.isEmpty() && before.contains(n)) return true;
        }
        return false;
    }

    /** Drops colour codes and collapses whitespace. */
    private static String plain(String s) {
        // Drops both § and & colour and format codes, so coloured and plain forms of a line
        // compare equal.
        return s.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "").replaceAll("\\s+", " ").trim();
    }

    @Nullable
    private Line find(UUID sender, State state, String text, String orText) {
        for (Line l : lines) {
            if (l.state != state || !l.sender.equals(sender)) continue;
            if (l.text.equals(text) || l.text.equals(orText)) return l;
        }
        return null;
    }

    private void prune() {
        long now = System.currentTimeMillis();
        Iterator<Line> it = lines.iterator();
        while (it.hasNext()) {
            // Lines are in insertion order, but expired ones are removed wherever they are.
            if (now - it.next().at > KEEP_MS) it.remove();
        }
        while (lines.size() >= MAX) lines.remove(0);
    }
}

package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_5250;

/** Outcome of a mutating {@link TeamService} call, sent to the client as the stable {@code code}
 *  in {@link TeamsNet.Result}, with short format args. */
public record OpResult(boolean ok, String code, List<String> args) {

    /** Caps on the number of args and on the length of each. */
    private static final int MAX_ARGS = 8;
    private static final int MAX_ARG = 256;

    public static final OpResult OK = new OpResult(true, "ok", List.of());

    public static OpResult ok(final Object... args) {
        // OK and ok() both use the code "ok"; only the args differ.
        return new OpResult(true, "ok", strings(args));
    }

    public static OpResult fail(final String code, final Object... args) {
        return new OpResult(false, code, strings(args));
    }

    /** The result as the network payload answering a request. */
    public TeamsNet.Result payload(final int request) {
        return new TeamsNet.Result(request, ok, code, args);
    }

    /** The result as the player reads it. */
    public class_5250 message() {
        return Msg.tr("slate_teams.result." + code, args.toArray());
    }

    /** An arg as a number, or 0 if it is missing or not a number. */
    public int number(final int index) {
        if (index < 0 || index >= args.size()) {
            return 0;
        }
        try {
            // Args are always strings, so a number passed in is read back here; anything else
            // gives 0.
            return Integer.parseInt(args.get(index));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> strings(final Object[] args) {
        if (args.length == 0) {
            return List.of();
        }
        // Args beyond the eighth are dropped silently, and each one is cut at 256 chars, so a long
        // name may arrive truncated.
        final List<String> out = new ArrayList<>(Math.min(args.length, MAX_ARGS));
        for (final Object a : args) {
            if (out.size() >= MAX_ARGS) {
                break;
            }
            // Every arg travels as a string, cut to MAX_ARG characters.
            String text = String.valueOf(a);
            if (text.length() > MAX_ARG) {
                text = text.substring(0, MAX_ARG);
            }
            out.add(text);
        }
        // The copy is unmodifiable, so the record's args cannot be changed after it is built.
        return List.copyOf(out);
    }
}

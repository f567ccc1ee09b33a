package dev.galvimex.slate.shops.service;

import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_5250;

/**
 * A service operation's outcome. The code names the message; the arguments
 * fill its holes, at most eight of them, each cut to 256 characters.
 */
public record OpResult(boolean ok, String code, List<String> args) {
    private static final int MAX_ARGS = 8;
    private static final int MAX_ARG = 256;

    public static final OpResult DONE = new OpResult(true, "ok", List.of());

    public static OpResult ok(Object... args) {
        return new OpResult(true, "ok", strings(args));
    }

    public static OpResult fail(String code, Object... args) {
        return new OpResult(false, code, strings(args));
    }

    public ShopsNet.Result payload(int request) {
        return new ShopsNet.Result(request, ok, code, args);
    }

    /** The player's reading: a confirmation on success, the explanation on refusal. */
    public class_5250 message(String op) {
        // Success reads by operation name, refusal by result code, so the two key families must
        // both exist in the language file.
        return ok
                ? Msg.tr("slate_shops.done." + op, args.toArray())
                : Msg.tr("slate_shops.result." + code, args.toArray());
    }

    public String arg(int index) {
        // Out of range gives an empty string instead of throwing, so callers can read optional
        // arguments blindly.
        return index >= 0 && index < args.size() ? args.get(index) : "";
    }

    private static List<String> strings(Object[] args) {
        // No arguments share one immutable empty list.
        if (args.length == 0) return List.of();
        List<String> out = new ArrayList<>(Math.min(args.length, MAX_ARGS));
        for (Object a : args) {
            // Arguments beyond the eighth are dropped; an over-long one keeps its first 256
            // characters, so a 300-character name arrives as 256.
            if (out.size() >= MAX_ARGS) break;
            String s = String.valueOf(a);
            out.add(s.length() > MAX_ARG ? s.substring(0, MAX_ARG) : s);
        }
        return List.copyOf(out);
    }
}

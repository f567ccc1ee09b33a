package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * What an operation on the service produced: whether it worked, the code a message is rendered from,
 * its arguments, and anything it answered with.
 *
 * <p>The code and the arguments are the whole of the rendering: the message is the translation
 * key {@code slate_server.result.<code>} filled with the arguments.
 *
 * @param code the outcome, such as {@code "ok"} or {@code "warmup"}
 */
public record OpResult(boolean ok, String code, List<String> args, @Nullable Object data) {

    /** Most arguments an answer may carry; any more are dropped. */
    private static final int MAX_ARGS = 8;

    /** Longest any one argument may be; longer ones are cut. */
    private static final int MAX_ARG = 256;

    /** A success with no arguments and no data. */
    public static final OpResult OK = new OpResult(true, "ok", List.of(), null);

    /**
     * @param args the arguments of the message this answer renders to
     * @return a success
     */
    public static OpResult ok(Object... args) {
        // Arguments go through strings, so at most 8 survive, each cut to 256 chars.
        return new OpResult(true, "ok", strings(args), null);
    }

    /**
     * @param code the outcome, naming the message to show
     * @param args the arguments of that message
     * @return a failure
     */
    public static OpResult fail(String code, Object... args) {
        return new OpResult(false, code, strings(args), null);
    }

    /**
     * @param seconds the warm-up
     * @return a success whose code is {@code "warmup"}, carrying the seconds to wait
     */
    public static OpResult warmup(int seconds) {
        // Built directly rather than through strings. One short decimal argument, for example "5".
        return new OpResult(true, "warmup", List.of(Integer.toString(seconds)), null);
    }

    /**
     * @param data what the operation produced
     * @return a success carrying its answer
     */
    public static OpResult answer(Object data) {
        // An answer carries data but no arguments.
        return new OpResult(true, "ok", List.of(), data);
    }

    /** The payload that answers request {@code id} with this. */
    public ServerNet.Result payload(int id) {
        // Only the id, ok, code and args are sent. data never goes into the payload.
        return new ServerNet.Result(id, ok, code, args);
    }

    /** Renders the answer to a message: the code names it and the arguments fill it. */
    public class_5250 message() {
        // The key is built from code, so every code used needs a slate_server.result entry in the
        // language file.
        return Msg.tr("slate_server.result." + code, args.toArray());
    }

    /** The argument at {@code index}, or the empty string when there is none. */
    public String arg(int index) {
        // A negative or too-large index gives "" rather than throwing.
        return index >= 0 && index < args.size() ? args.get(index) : "";
    }

    /** The answer as {@code type}, or {@code null} when it is not of that type. */
    @Nullable
    public <T> T data(Class<T> type) {
        // A null data gives null for any type.
        return type.isInstance(data) ? type.cast(data) : null;
    }

    /** Whatever the operation produced, or {@code null}. */
    @Nullable
    public Object data() {
        return data;
    }

    /** The arguments as strings, no more than {@link #MAX_ARGS} and each cut to {@link #MAX_ARG}. */
    private static List<String> strings(Object[] args) {
        if (args.length == 0) {
            return List.of();
        }
        List<String> out = new ArrayList<>(Math.min(args.length, MAX_ARGS));
        for (Object arg : args) {
            // Extra arguments are dropped silently. From 10 arguments, only the first 8 are kept.
            if (out.size() >= MAX_ARGS) {
                break;
            }
            String s = String.valueOf(arg);
            out.add(s.length() > MAX_ARG ? s.substring(0, MAX_ARG) : s);
        }
        // The result is immutable, so callers cannot change args afterwards.
        return List.copyOf(out);
    }
}

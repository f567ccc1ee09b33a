/*
 * Defines the six custom payloads that the Slate server feature exchanges, and wires them into
 * SlateNetwork. register() must run before any of them can travel. It binds Action as the only
 * client-to-server type, whose handler passes it with its sender to ServerRuntime.onAction. It
 * binds Result, State, Reply, Notice and Open as server-to-client types, which ClientSide hands to
 * ServerActions, ServerState or ServerClient. Each record pairs a TYPE id made by Slate.id with a
 * CODEC built from its components in declaration order, and returns TYPE from method_56479, which
 * send uses to check per player that the payload may go out.
 */
package dev.galvimex.slate.server.net;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.service.ServerRuntime;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_8710.class_9154;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class ServerNet {

    /**
     * Equals 1,048,576, passed as the argument to the codec for the byte-array data field in both
     * State and Reply, so the two records share one value.
     */
    private static final int MAX_BYTES = 1 << 20;

    /**
     * Read and written only inside the synchronized register, so once it is true every later call
     * returns before touching SlateNetwork and each payload type is registered at most once.
     */
    private static boolean registered;

    /**
     * Handlers are registered in the order listed; each server-to-client handler calls ClientSide
     * only when SlatePlatform reports a client, so where isClient() is false those handlers do
     * nothing with the payload.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        SlateNetwork net = SlateNetwork.get();

        net.register(Action.TYPE, Action.CODEC, Flow.C2S, (payload, ctx) -> {
            // An Action whose context has a null sender is ignored, so ServerRuntime.onAction is
            // only ever called with a non-null sender.
            if (ctx.sender() != null) ServerRuntime.onAction(ctx.sender(), payload);
        });
        net.register(Result.TYPE, Result.CODEC, Flow.S2C, (payload, ctx) -> {
            if (client()) ClientSide.result(payload);
        });
        net.register(State.TYPE, State.CODEC, Flow.S2C, (payload, ctx) -> {
            if (client()) ClientSide.state(payload);
        });
        net.register(Reply.TYPE, Reply.CODEC, Flow.S2C, (payload, ctx) -> {
            if (client()) ClientSide.reply(payload);
        });
        net.register(Notice.TYPE, Notice.CODEC, Flow.S2C, (payload, ctx) -> {
            if (client()) ClientSide.notice(payload);
        });
        net.register(Open.TYPE, Open.CODEC, Flow.S2C, (payload, ctx) -> {
            if (client()) ClientSide.open(payload);
        });
    }

    private static boolean client() {
        return SlatePlatform.get().isClient();
    }

    /**
     * Takes the type from the payload itself through method_56479 and sends only if SlateNetwork
     * says this player can receive that type; otherwise the payload is dropped with no error or
     * return value, so callers cannot tell a sent payload from a skipped one.
     */
    public static void send(class_3222 player, class_8710 payload) {
        SlateNetwork net = SlateNetwork.get();
        if (net.canSendToPlayer(player, payload.method_56479())) net.sendToPlayer(player, payload);
    }

    /**
     * Checks State.TYPE alone, so it says nothing about the other server-to-client types, which
     * send still checks one by one.
     */
    public static boolean has(class_3222 player) {
        return SlateNetwork.get().canSendToPlayer(player, State.TYPE);
    }

    /**
     * The codec writes request, then op, then args, and decodes in the same order through the
     * canonical constructor Action::new, so reordering or adding components means changing the
     * codec to match.
     */
    public record Action(int request, String op, class_2487 args) implements class_8710 {
        public static final class_9154<Action> TYPE = new class_9154<>(Slate.id("server_action"));
        public static final class_9139<ByteBuf, Action> CODEC = class_9139.method_56436(
                class_9135.field_48550, Action::request,
                class_9135.method_56364(48), Action::op,
                class_9135.field_48556, Action::args,
                Action::new);

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * With four components this codec is built through method_56905, where the three-field records
     * use method_56436 and the two-field ones method_56435.
     */
    public record Result(int request, boolean ok, String code, List<String> args) implements class_8710 {
        public static final class_9154<Result> TYPE = new class_9154<>(Slate.id("server_result"));
        public static final class_9139<ByteBuf, Result> CODEC = class_9139.method_56905(
                class_9135.field_48550, Result::request,
                class_9135.field_48547, Result::ok,
                class_9135.method_56364(64), Result::code,
                class_9135.method_56364(256)
                        .method_56433(class_9135.method_58000(8)), Result::args,
                Result::new);

        /**
         * The code "ok" is the same text as ServerOps.OK, and args is an empty immutable list.
         */
        public static Result ok(int request) {
            return new Result(request, true, "ok", List.of());
        }

        /**
         * The varargs are copied into an immutable List.of, so a null element in args throws
         * NullPointerException; for example fail(7, "cooldown", "12") gives Result(7, false,
         * "cooldown", ["12"]).
         */
        public static Result fail(int request, String code, String... args) {
            return new Result(request, false, code, List.of(args));
        }

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The constants below give values for kind, and on the client the whole record goes to
     * ServerState.onState.
     */
    public record State(String kind, byte[] data) implements class_8710 {
        public static final String HELLO = "hello";
        public static final String SELF = "self";
        public static final String WARPS = "warps";
        public static final String REQUESTS = "requests";
        public static final String ONLINE = "online";
        public static final String MAIL = "mail";
        public static final String DASHBOARD = "dashboard";

        public static final class_9154<State> TYPE = new class_9154<>(Slate.id("server_state"));
        public static final class_9139<ByteBuf, State> CODEC = class_9139.method_56435(
                class_9135.method_56364(32), State::kind,
                class_9135.method_56895(MAX_BYTES), State::data,
                State::new);

        /**
         * Builds data by passing value through JsonWire.encode; for example State.of(SELF, x)
         * gives kind "self" with x's encoded bytes.
         */
        public static State of(String kind, Object value) {
            return new State(kind, JsonWire.encode(value));
        }

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Like Action it carries an int request and an op string, and like State its data is filled by
     * JsonWire.encode in of; on the client it goes to ServerActions.onReply.
     */
    public record Reply(int request, String op, byte[] data) implements class_8710 {
        public static final class_9154<Reply> TYPE = new class_9154<>(Slate.id("server_reply"));
        public static final class_9139<ByteBuf, Reply> CODEC = class_9139.method_56436(
                class_9135.field_48550, Reply::request,
                class_9135.method_56364(48), Reply::op,
                class_9135.method_56895(MAX_BYTES), Reply::data,
                Reply::new);

        public static Reply of(int request, String op, Object value) {
            return new Reply(request, op, JsonWire.encode(value));
        }

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The constants give values for key; key, args and color reach ServerState.onNotice on the
     * client unchanged, as the codec carries them.
     */
    public record Notice(String key, List<String> args, int color) implements class_8710 {
        public static final String TPA_RECEIVED = "tpa_received";
        public static final String TPAHERE_RECEIVED = "tpahere_received";
        public static final String TPA_ACCEPTED = "tpa_accepted";
        public static final String TPA_DENIED = "tpa_denied";
        public static final String TPA_EXPIRED = "tpa_expired";
        public static final String CANCELLED_MOVED = "cancelled_moved";
        public static final String CANCELLED_HURT = "cancelled_hurt";
        public static final String MAIL_RECEIVED = "mail_received";
        public static final String ROLE_GRANTED = "role_granted";
        public static final String ROLE_REVOKED = "role_revoked";
        public static final String KIT_RECEIVED = "kit_received";
        public static final String MUTED = "muted";
        public static final String UNMUTED = "unmuted";
        public static final String WARNED = "warned";
        public static final String FROZEN = "frozen";
        public static final String UNFROZEN = "unfrozen";
        public static final String DEATH_PLACE = "death_place";

        public static final class_9154<Notice> TYPE = new class_9154<>(Slate.id("server_notice"));
        public static final class_9139<ByteBuf, Notice> CODEC = class_9139.method_56436(
                class_9135.method_56364(64), Notice::key,
                class_9135.method_56364(256)
                        .method_56433(class_9135.method_58000(8)), Notice::args,
                class_9135.field_49675, Notice::color,
                Notice::new);

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * what is one of the constants below and arg is a free string, and the client passes both to
     * ServerClient.onOpen.
     */
    public record Open(String what, String arg) implements class_8710 {
        public static final String HUB = "hub";
        public static final String ADMIN = "admin";
        public static final String STATS = "stats";
        public static final String RULES = "rules";

        public static final class_9154<Open> TYPE = new class_9154<>(Slate.id("server_open"));
        public static final class_9139<ByteBuf, Open> CODEC = class_9139.method_56435(
                class_9135.method_56364(32), Open::what,
                class_9135.method_56364(128), Open::arg,
                Open::new);

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Reached only from the server-to-client handlers after the client() check, so these forwards
     * run only on a client platform.
     */
    private static final class ClientSide {
        static void result(Result p) {
            ServerActions.onResult(p);
        }

        static void reply(Reply p) {
            ServerActions.onReply(p);
        }

        static void state(State p) {
            ServerState.onState(p);
        }

        static void notice(Notice p) {
            ServerState.onNotice(p);
        }

        static void open(Open p) {
            ServerClient.onOpen(p);
        }
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ServerNet() {
    }
}

package dev.galvimex.slate.teams.net;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.ClaimsUpdate;
import dev.galvimex.slate.teams.model.PingData;
import dev.galvimex.slate.teams.model.TeammateState;
import dev.galvimex.slate.teams.server.TeamsServer;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The Teams wire protocol. Every packet is a data record carrying its codec, registered through
 * {@link SlateNetwork}. The client-to-server {@link Action} is handed to {@link TeamsServer#onAction};
 * the server-to-client payloads are passed to {@link TeamsState} or {@link TeamActions} on the client.
 */
public final class TeamsNet {

    /** Size cap for the byte-array payload fields. */
    private static final int MAX_STATE_BYTES = 1 << 20;

    private static boolean registered;

    /** Registers every Teams payload and handler. Calling it again does nothing. */
    public static synchronized void register() {
        // The flag is checked and set under the class lock, so a repeated or concurrent call
        // returns before any payload type is registered a second time.
        if (registered) return;
        registered = true;
        SlateNetwork net = SlateNetwork.get();

        // C2S: an action, handed to the server when it has a sending player.
        net.register(Action.TYPE, Action.CODEC, Flow.C2S, (pkt, ctx) -> {
            // An action with no sending player is dropped without a reply, so no Result is ever
            // sent for its request id.
            if (ctx.sender() != null) TeamsServer.onAction(ctx.sender(), pkt);
        });

        // S2C: applied only when running on the client.
        net.register(Hello.TYPE,     Hello.CODEC,     Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.hello(pkt); });
        net.register(MyTeam.TYPE,    MyTeam.CODEC,    Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.myTeam(pkt); });
        net.register(Directory.TYPE, Directory.CODEC, Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.directory(pkt); });
        net.register(Invites.TYPE,   Invites.CODEC,   Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.invites(pkt); });
        net.register(Teammates.TYPE, Teammates.CODEC, Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.teammates(pkt); });
        net.register(Claims.TYPE,    Claims.CODEC,    Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.claims(pkt); });
        net.register(Ping.TYPE,      Ping.CODEC,      Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.ping(pkt); });
        net.register(Result.TYPE,    Result.CODEC,    Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.result(pkt); });
        net.register(Notice.TYPE,    Notice.CODEC,    Flow.S2C, (pkt, ctx) -> { if (client()) ClientSide.notice(pkt); });
    }

    private static boolean client() { return SlatePlatform.get().isClient(); }

    // --------------------------------------------------------------- server sends

    /** Sends the payload only if the player's client can receive its type. */
    public static void send(class_3222 player, class_8710 payload) {
        SlateNetwork net = SlateNetwork.get();
        // When the client cannot receive this payload type, the payload is skipped silently, with
        // no error and no retry.
        if (net.canSendToPlayer(player, payload.method_56479())) net.sendToPlayer(player, payload);
    }

    /** Whether the player's client can receive the Teams {@link Hello} payload. */
    public static boolean has(class_3222 player) {
        // Hello stands in for the whole Teams protocol here; a client that registered Hello is
        // taken to support Teams at all.
        return SlateNetwork.get().canSendToPlayer(player, Hello.TYPE);
    }

    private TeamsNet() { }

    /* ======================= C2S ======================= */

    /** An action. {@code op} is a {@link TeamOps} constant, {@code request} an id echoed in the {@link Result}. */
    public record Action(int request, String op, class_2487 args) implements class_8710 {
        public static final class_8710.class_9154<Action> TYPE = new class_8710.class_9154(Slate.id("teams_action"));
        /**
         * The codec fields are written and read in the order listed, so both sides must agree on
         * this order; moving one changes the byte layout.
         */
        public static final class_9139<ByteBuf, Action> CODEC = class_9139.method_56436(
                class_9135.field_48550, Action::request,
                class_9135.method_56364(48), Action::op,
                class_9135.field_48556, Action::args,
                Action::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /* ====================== S2C: state ====================== */

    /** Server-to-client handshake info, as a byte blob. */
    public record Hello(byte[] info) implements class_8710 {
        public static final class_8710.class_9154<Hello> TYPE = new class_8710.class_9154(Slate.id("teams_hello"));
        /**
         * MAX_STATE_BYTES is 1 << 20, that is 1,048,576 bytes, and caps each blob field on its
         * own.
         */
        public static final class_9139<ByteBuf, Hello> CODEC = class_9135.method_56895(MAX_STATE_BYTES)
                .method_56432(Hello::new, Hello::info);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** The recipient's own team, as a byte blob. */
    public record MyTeam(byte[] team) implements class_8710 {
        public static final class_8710.class_9154<MyTeam> TYPE = new class_8710.class_9154(Slate.id("teams_my_team"));
        public static final class_9139<ByteBuf, MyTeam> CODEC = class_9135.method_56895(MAX_STATE_BYTES)
                .method_56432(MyTeam::new, MyTeam::team);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** The team directory, as a byte blob (cap {@link #MAX_STATE_BYTES}). */
    public record Directory(byte[] teams) implements class_8710 {
        public static final class_8710.class_9154<Directory> TYPE = new class_8710.class_9154(Slate.id("teams_directory"));
        public static final class_9139<ByteBuf, Directory> CODEC = class_9135.method_56895(MAX_STATE_BYTES)
                .method_56432(Directory::new, Directory::teams);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** The player's pending invites and their own pending requests. */
    public record Invites(byte[] invites, byte[] requested) implements class_8710 {
        public static final class_8710.class_9154<Invites> TYPE = new class_8710.class_9154(Slate.id("teams_invites"));
        /**
         * Each of the two blobs has its own cap, so one Invites payload can carry up to 2 ×
         * 1,048,576 bytes of blob data.
         */
        public static final class_9139<ByteBuf, Invites> CODEC = class_9139.method_56435(
                class_9135.method_56895(MAX_STATE_BYTES), Invites::invites,
                class_9135.method_56895(MAX_STATE_BYTES), Invites::requested,
                Invites::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /* ====================== S2C: teammates, claims, pings ====================== */

    /** Teammate states, at most 512 per packet. */
    public record Teammates(List<TeammateState> states) implements class_8710 {
        public static final class_8710.class_9154<Teammates> TYPE = new class_8710.class_9154(Slate.id("teams_teammates"));
        /**
         * The list limit of 512 applies to one packet; a sender with more teammate states has to
         * split them over several Teammates payloads.
         */
        public static final class_9139<ByteBuf, Teammates> CODEC = TeammateState.CODEC
                .method_56433(class_9135.method_58000(512))
                .method_56432(Teammates::new, Teammates::states);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** A claims update. */
    public record Claims(ClaimsUpdate update) implements class_8710 {
        public static final class_8710.class_9154<Claims> TYPE = new class_8710.class_9154(Slate.id("teams_claims"));
        public static final class_9139<ByteBuf, Claims> CODEC = ClaimsUpdate.CODEC.method_56432(Claims::new, Claims::update);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** A ping. */
    public record Ping(PingData ping) implements class_8710 {
        public static final class_8710.class_9154<Ping> TYPE = new class_8710.class_9154(Slate.id("teams_ping"));
        public static final class_9139<ByteBuf, Ping> CODEC = PingData.CODEC.method_56432(Ping::new, Ping::ping);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /* ====================== S2C: feedback ====================== */

    /** Outcome of an action: which request it answers, whether it succeeded, the result code, and its args. */
    public record Result(int request, boolean ok, String code, List<String> args) implements class_8710 {
        public static final class_8710.class_9154<Result> TYPE = new class_8710.class_9154(Slate.id("teams_result"));
        /**
         * Field order here is the wire order: request, ok, code, then the args list, and args is
         * limited in both count and string length.
         */
        public static final class_9139<ByteBuf, Result> CODEC = class_9139.method_56905(
                class_9135.field_48550, Result::request,
                class_9135.field_48547, Result::ok,
                class_9135.method_56364(64), Result::code,
                class_9135.method_56364(256).method_56433(class_9135.method_58000(8)), Result::args,
                Result::new);
        public static Result ok(int request) {
            // A success always carries the OK code and an empty, immutable args list.
            return new Result(request, true, TeamOps.OK, List.of());
        }
        public static Result fail(int request, String code, String... args) {
            // List.of copies the varargs into an immutable list and throws NullPointerException if
            // any arg or the array itself is null; callers must pass non-null strings.
            return new Result(request, false, code, List.of(args));
        }
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** A standalone message: a {@code key} with its args and a {@code color}. */
    public record Notice(String key, List<String> args, int color) implements class_8710 {
        public static final class_8710.class_9154<Notice> TYPE = new class_8710.class_9154(Slate.id("teams_notice"));
        /**
         * Same key and args limits as Result.code and Result.args, followed by the color int.
         */
        public static final class_9139<ByteBuf, Notice> CODEC = class_9139.method_56436(
                class_9135.method_56364(64), Notice::key,
                class_9135.method_56364(256).method_56433(class_9135.method_58000(8)), Notice::args,
                class_9135.field_49675, Notice::color,
                Notice::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** Client-side handlers for the server-to-client payloads. */
    private static final class ClientSide {
        /**
         * Each handler only forwards the payload; all state changes happen in TeamsState, and
         * Result goes to TeamActions so it can be matched against the request id.
         */
        static void hello(Hello p) { TeamsState.onHello(p); }
        static void myTeam(MyTeam p) { TeamsState.onMyTeam(p); }
        static void directory(Directory p) { TeamsState.onDirectory(p); }
        static void invites(Invites p) { TeamsState.onInvites(p); }
        static void teammates(Teammates p) { TeamsState.onTeammates(p); }
        static void claims(Claims p) { TeamsState.onClaims(p); }
        static void ping(Ping p) { TeamsState.onPing(p); }
        static void result(Result p) { TeamActions.onResult(p); }
        static void notice(Notice p) { TeamsState.onNotice(p); }
    }
}

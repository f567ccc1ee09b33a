/*
 * Declares the five custom payloads of the shops screen and wires them into the core network:
 * clients send Action, and the server answers with Result, State, Notice and Open. register()
 * installs one handler per type. The Action handler passes the sending player to ShopsRuntime.
 * Each server-to-client handler first checks that the platform is a client, then forwards to the
 * ClientSide holder. send() and has() gate outgoing packets on whether the player can receive that
 * type.
 */
package dev.galvimex.slate.shops.net;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ShopsClient;
import dev.galvimex.slate.shops.client.ShopsState;
import dev.galvimex.slate.shops.service.ShopsRuntime;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The wire for the shops screen.
 *
 * <p>{@link State} carries JSON bytes rather than a field-by-field encoding.
 */
public final class ShopsNet {

    /** Upper bound on a {@link State} payload. */
    public static final int MAX_BYTES = 1 << 20;

    /**
     * Guards register() so that a second call is a no-op; it is read and written only under the
     * class lock that the synchronized method holds.
     */
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        registered = true;

        SlateNetwork net = SlateNetwork.get();

        // Actions arriving without a sender are ignored rather than passed to ShopsRuntime.
        net.register(Action.TYPE, Action.CODEC, Flow.C2S, (Action p, NetContext ctx) -> {
            if (ctx.sender() != null) ShopsRuntime.onAction(ctx.sender(), p);
        });

        // Each S2C handler does nothing unless SlatePlatform reports a client, so a side that is
        // not a client drops these packets silently.
        net.register(Result.TYPE, Result.CODEC, Flow.S2C, (Result p, NetContext ctx) -> {
            if (client()) ClientSide.result(p);
        });
        net.register(State.TYPE, State.CODEC, Flow.S2C, (State p, NetContext ctx) -> {
            if (client()) ClientSide.state(p);
        });
        net.register(Notice.TYPE, Notice.CODEC, Flow.S2C, (Notice p, NetContext ctx) -> {
            if (client()) ClientSide.notice(p);
        });
        net.register(Open.TYPE, Open.CODEC, Flow.S2C, (Open p, NetContext ctx) -> {
            if (client()) ClientSide.open(p);
        });
    }

    /**
     * Asked on every S2C packet rather than cached.
     */
    private static boolean client() {
        return SlatePlatform.get().isClient();
    }

    /** Sends {@code payload} to {@code player} only if the player can receive its type. */
    public static void send(class_3222 player, class_8710 payload) {
        SlateNetwork net = SlateNetwork.get();
        // The check uses the payload's own type from method_56479, so a player whose side has not
        // registered that type is simply skipped.
        if (net.canSendToPlayer(player, payload.method_56479())) net.sendToPlayer(player, payload);
    }

    /** Whether this player can receive {@link State}. */
    public static boolean has(class_3222 player) {
        // Uses State.TYPE as the probe, so this reports readiness for State only; send() checks
        // the other types per packet.
        return SlateNetwork.get().canSendToPlayer(player, State.TYPE);
    }

    /**
     * No instances; everything is static.
     */
    private ShopsNet() {}

    // --- datagrams ----------------------------------------------------------

    /**
     * Client → server: one action, by name, with its arguments as NBT.
     */
    public record Action(int request, String op, class_2487 args) implements class_8710 {

        public static final class_8710.class_9154<Action> TYPE =
                new class_8710.class_9154<>(Slate.id("shops_action"));

        /**
         * Fields are written and read in the listed order (request, op, args), and the decoded
         * values feed Action::new, so reordering the pairs changes the wire layout and must happen
         * on both sides.
         */
        public static final class_9139<ByteBuf, Action> CODEC = class_9139.method_56436(
                class_9135.field_48550, Action::request,
                class_9135.method_56364(32), Action::op,
                class_9135.field_48556, Action::args, Action::new);

        /**
         * Each payload returns its own TYPE here, which send() uses to check that the player can
         * receive it.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: whether an {@link Action} was allowed, and if not, the reason. */
    public record Result(int request, boolean ok, String code, List<String> args) implements class_8710 {

        public static final class_8710.class_9154<Result> TYPE =
                new class_8710.class_9154<>(Slate.id("shops_result"));

        /**
         * Same pattern with four fields in the order request, ok, code, args; Result carries the
         * same request field that Action does.
         */
        public static final class_9139<ByteBuf, Result> CODEC = class_9139.method_56905(
                class_9135.field_48550, Result::request,
                class_9135.field_48547, Result::ok,
                class_9135.method_56364(48), Result::code,
                class_9135.method_56364(256).method_56433(class_9135.method_58000(8)), Result::args,
                Result::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: a "kind" and a JSON-encoded value. */
    public record State(String kind, byte[] data) implements class_8710 {

        public static final String HELLO = "hello";
        public static final String CATALOGUE = "catalogue";
        public static final String SELF = "self";

        public static final class_8710.class_9154<State> TYPE =
                new class_8710.class_9154<>(Slate.id("shops_state"));

        /**
         * The byte-array codec is given 1 << 20, the same figure as MAX_BYTES, but that constant
         * is not referenced here, so changing one does not change the other.
         */
        public static final class_9139<ByteBuf, State> CODEC = class_9139.method_56435(
                class_9135.method_56364(32), State::kind,
                class_9135.method_56895(1 << 20), State::data,
                State::new);

        /** Wrap a value as the JSON payload for {@code kind}. */
        public static State of(String kind, Object value) {
            // Encodes eagerly: the JSON bytes are fixed when the State is built, so later changes
            // to value are not reflected in it.
            return new State(kind, JsonWire.encode(value));
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Server → client: something happened to this player.
     *
     * @param key One of the constants below.
     * @param args Arguments to it.
     */
    public record Notice(String key, List<String> args) implements class_8710 {

        /**
         * SHOP_SOLD and SHOP_BOUGHT share their strings with Wallet.KIND_SHOP_SOLD and
         * KIND_SHOP_BOUGHT, though they are used in separate fields.
         */
        public static final String SHOP_SOLD = "shop_sold";
        public static final String SHOP_BOUGHT = "shop_bought";
        public static final String PAID = "paid";
        public static final String BALANCE_SET = "balance_set";

        public static final class_8710.class_9154<Notice> TYPE =
                new class_8710.class_9154<>(Slate.id("shops_notice"));

        public static final class_9139<ByteBuf, Notice> CODEC = class_9139.method_56435(
                class_9135.method_56364(48), Notice::key,
                class_9135.method_56364(256).method_56433(class_9135.method_58000(8)), Notice::args,
                Notice::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → client: open this view. */
    public record Open(String what, String arg) implements class_8710 {

        public static final String BROWSE = "browse";
        public static final String MINE = "mine";
        public static final String WALLET = "wallet";
        public static final String ADMIN = "admin";
        /** Open one shop by id. */
        public static final String SHOP = "shop";

        public static final class_8710.class_9154<Open> TYPE =
                new class_8710.class_9154<>(Slate.id("shops_open"));

        public static final class_9139<ByteBuf, Open> CODEC = class_9139.method_56435(
                class_9135.method_56364(32), Open::what,
                class_9135.method_56364(64), Open::arg, Open::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Client-side handlers, kept in a nested class so client classes are only touched when a
     * handler runs on the client.
     */
    private static final class ClientSide {
        /**
         * Within ShopsNet, ShopsActions, ShopsState and ShopsClient are named only in these four
         * forwarders.
         */
        static void result(Result p) { ShopsActions.onResult(p); }
        static void state(State p) { ShopsState.onState(p); }
        static void notice(Notice p) { ShopsState.onNotice(p); }
        static void open(Open p) { ShopsClient.onOpen(p); }
    }
}

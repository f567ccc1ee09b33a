/*
 * Registers the team pin payloads with the Slate network and defines how each is encoded. A client
 * sends Ask requests, which the server hands to TeamPinsServer.onAsk whenever the packet has a
 * sender. The server sends Answer, Reset, Put and Gone, and a client passes them on to
 * TeamPinsClient through the nested ClientSide class. Before sending, send and has check that the
 * player's client accepts the payload type.
 */
package dev.galvimex.slate.crafting.team;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.NetContext;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.crafting.team.client.TeamPinsClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The network payloads of team pins, one request from the client and four messages
 * from the server. Server messages are only sent to players that can receive them.
 */
public final class TeamPinsNet {
	/**
	 * 1048576 is 1024 × 1024, so a Put may carry at most 1 MiB of pin data.
	 */
	private static final int MAX_BYTES = 1048576;
	/**
	 * The op names are at most 10 characters, within the 16-character bound Ask's codec puts on
	 * op.
	 */
	public static final String OP_PIN_RECIPE = "pin_recipe";
	public static final String OP_PIN_TREE = "pin_tree";
	public static final String OP_UNPIN = "unpin";
	/**
	 * Set inside the synchronized register so a second call returns early, since each payload type
	 * is registered only once.
	 */
	private static boolean registered;

	static synchronized void register() {
		if (registered) return;
		registered = true;
		SlateNetwork net = SlateNetwork.get();
		// Requests with no sending player are dropped instead of being passed to the server logic.
		net.register(Ask.TYPE, Ask.CODEC, Flow.C2S,
				(Ask p, NetContext ctx) -> {if (ctx.sender() != null) TeamPinsServer.onAsk(ctx.sender(), p);});
		net.register(Reset.TYPE, Reset.CODEC, Flow.S2C,
				(Reset p, NetContext ctx) -> {if (client()) ClientSide.reset(p);});
		net.register(Put.TYPE, Put.CODEC, Flow.S2C,
				(Put p, NetContext ctx) -> {if (client()) ClientSide.put(p);});
		net.register(Gone.TYPE, Gone.CODEC, Flow.S2C,
				(Gone p, NetContext ctx) -> {if (client()) ClientSide.gone(p);});
		net.register(Answer.TYPE, Answer.CODEC, Flow.S2C,
				(Answer p, NetContext ctx) -> {if (client()) ClientSide.answer(p);});
	}

	/**
	 * Server-to-client handlers check this first, so a process that is not a client never reaches
	 * TeamPinsClient.
	 */
	private static boolean client() {return SlatePlatform.get().isClient();}

	/**
	 * When the player's client does not accept this payload type, nothing is sent and nothing is
	 * reported.
	 */
	static void send(class_3222 player, class_8710 payload) {
		SlateNetwork net = SlateNetwork.get();
		// Only sent when the player's client can receive this payload type.
		if (net.canSendToPlayer(player, payload.method_56479())) net.sendToPlayer(player, payload);
	}

	/** Whether this player may be sent team pins at all. */
	static boolean has(class_3222 player) {
		// Reset stands in for the whole set: a player who can receive it is treated as able to
		// receive team pins.
		return SlateNetwork.get().canSendToPlayer(player, Reset.TYPE);
	}

	private TeamPinsNet() {}

	/**
	 * The codec encodes the fields in the order listed. subject's 256-character bound equals
	 * PinRules.MAX_ID, and tree's byte bound is PinRules.MAX_TREE_BYTES, which is 30,000.
	 */
	public record Ask(int request, String op, String team, String subject, byte[] tree, int steps) implements class_8710 {
		public static final class_8710.class_9154<Ask> TYPE = new class_8710.class_9154(Slate.id("crafting_pins_ask"));
		public static final class_9139<ByteBuf, Ask> CODEC = class_9139.method_58025(
				class_9135.field_48550, Ask::request,
				class_9135.method_56364(16), Ask::op,
				class_9135.method_56364(64), Ask::team,
				class_9135.method_56364(256), Ask::subject,
				class_9135.method_56895(PinRules.MAX_TREE_BYTES), Ask::tree,
				class_9135.field_48550, Ask::steps,
				Ask::new);

		public class_8710.class_9154<? extends class_8710> method_56479() {return TYPE;}
	}

	/**
	 * code holds up to 32 characters, which fits every PinRules refusal code; the longest,
	 * "unknown_recipe", has 14.
	 */
	public record Answer(int request, boolean ok, String code) implements class_8710 {
		public static final class_8710.class_9154<Answer> TYPE = new class_8710.class_9154(Slate.id("crafting_pins_answer"));
		public static final class_9139<ByteBuf, Answer> CODEC = class_9139.method_56436(
				class_9135.field_48550, Answer::request,
				class_9135.field_48547, Answer::ok,
				class_9135.method_56364(32), Answer::code,
				Answer::new);

		public class_8710.class_9154<? extends class_8710> method_56479() {return TYPE;}
	}

	/**
	 * Both strings are bounded at 64 characters, and a UUID's text form, 36 characters, fits.
	 */
	public record Reset(String world, String team) implements class_8710 {
		public static final class_8710.class_9154<Reset> TYPE = new class_8710.class_9154(Slate.id("crafting_pins_reset"));
		public static final class_9139<ByteBuf, Reset> CODEC = class_9139.method_56435(
				class_9135.method_56364(64), Reset::world,
				class_9135.method_56364(64), Reset::team,
				Reset::new);

		public class_8710.class_9154<? extends class_8710> method_56479() {return TYPE;}
	}

	/** The pins payload is bounded by {@link #MAX_BYTES}. */
	public record Put(boolean sync, byte[] pins) implements class_8710 {
		public static final class_8710.class_9154<Put> TYPE = new class_8710.class_9154(Slate.id("crafting_pins_put"));
		public static final class_9139<ByteBuf, Put> CODEC = class_9139.method_56435(
				class_9135.field_48547, Put::sync,
				class_9135.method_56895(MAX_BYTES), Put::pins,
				Put::new);

		public class_8710.class_9154<? extends class_8710> method_56479() {return TYPE;}
	}

	public record Gone(String id) implements class_8710 {
		public static final class_8710.class_9154<Gone> TYPE = new class_8710.class_9154(Slate.id("crafting_pins_gone"));
		/**
		 * A single bounded string is mapped straight to and from the record.
		 */
		public static final class_9139<ByteBuf, Gone> CODEC = class_9135.method_56364(64).method_56432(Gone::new, Gone::id);

		public class_8710.class_9154<? extends class_8710> method_56479() {return TYPE;}
	}

	/**
	 * Runs only on a client, so TeamPinsClient is only reached there.
	 */
	private static final class ClientSide {
		static void reset(Reset p) {TeamPinsClient.onReset(p);}

		static void put(Put p) {TeamPinsClient.onPut(p);}

		static void gone(Gone p) {TeamPinsClient.onGone(p);}

		static void answer(Answer p) {TeamPinsClient.onAnswer(p);}
	}
}

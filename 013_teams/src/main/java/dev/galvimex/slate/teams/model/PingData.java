package dev.galvimex.slate.teams.model;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * A quick ping: a spot or entity in a dimension.
 *
 * @param by        who pinged
 * @param dimension where it points
 * @param x         x of the spot
 * @param y         y of the spot
 * @param z         z of the spot
 * @param kind      one of {@link #KIND_HERE} ..
 * @param entity    the pinged entity's network id, {@code -1} for spots
 */
public record PingData(UUID by, String dimension, double x, double y, double z, int kind, int entity) {

	/** A generic "here". */
	public static final int KIND_HERE = 0;
	/** Danger. */
	public static final int KIND_DANGER = 1;
	/** Loot. */
	public static final int KIND_LOOT = 2;
	/** "Going there". */
	public static final int KIND_GOING = 3;
	/** Help. */
	public static final int KIND_HELP = 4;

	/** Number of kinds. */
	public static final int KINDS = 5;

	/** How long a ping lives. */
	public static final long LIFE_MS = 9000L;

	/** The key of a kind; unknown kinds read as "here". */
	public static String kindKey(int kind) {
		// KINDS must stay one more than the highest KIND_ constant so that loops over kinds reach
		// every case here.
		return switch (kind) {
			case KIND_DANGER -> "danger";
			case KIND_LOOT -> "loot";
			case KIND_GOING -> "going";
			case KIND_HELP -> "help";
			default -> "here";
		};
	}

	/** The wire codec. */
	public static final class_9139<ByteBuf, PingData> CODEC = new class_9139<ByteBuf, PingData>() {
		@Override
		public PingData decode(ByteBuf buf) {
			return new PingData(
					class_4844.field_48453.decode(buf),
					class_9135.method_56364(128).decode(buf),
					buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readUnsignedByte(),
					class_9135.field_48550.decode(buf) - 1);
		}

		@Override
		public void encode(ByteBuf buf, PingData p) {
			class_4844.field_48453.encode(buf, p.by);
			class_9135.method_56364(128).encode(buf, p.dimension);
			// Only the low 8 bits of kind are sent; any kind outside 0..255 arrives changed, and
			// kindKey reads unknown kinds as "here".
			buf.writeDouble(p.x).writeDouble(p.y).writeDouble(p.z).writeByte(p.kind & 0xFF);
			// entity ids are non-negative; -1 ("a spot") maps to 0 so varint never sees a negative
			class_9135.field_48550.encode(buf, Math.max(-1, p.entity) + 1);
		}
	};
}

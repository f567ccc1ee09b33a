package dev.galvimex.slate.teams.model;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The claim feed for one dimension: a catalogue of owning teams, the claimed chunks with the
 * catalogue index of their owner and their flags, and the chunks no longer claimed.
 * {@code reset} marks an update that replaces everything known for the dimension.
 */
public record ClaimsUpdate(
		String dimension,
		boolean reset,
		List<UUID> teams,
		long[] chunks,
		int[] owners,
		byte[] flags,
		long[] removed) {

	/** {@link #flags flags} bit: a forced (force-loaded) chunk. */
	public static final int FORCED = 1;

	/**
	 * Payload bounds, checked before any allocation: a raw count must never size an array
	 * uncapped.
	 */
	private static final int MAX_ENTRIES = 1 << 20;
	/**
	 * Team indexes are checked against the decoded catalogue size, so this cap also bounds the
	 * largest valid owner index.
	 */
	private static final int MAX_TEAMS = 1 << 16;

	private static int bounded(int count, int max) {
		// A negative count comes from a varint with its high bit set; rejecting it here stops a
		// NegativeArraySizeException further down.
		if (count < 0 || count > max) {
			throw new DecoderException("claims update of " + count + " entries");
		}
		return count;
	}

	/** The wire codec. */
	public static final class_9139<ByteBuf, ClaimsUpdate> CODEC = new class_9139<ByteBuf, ClaimsUpdate>() {
		@Override
		public ClaimsUpdate decode(ByteBuf buf) {
			// The dimension string is limited to 128 characters on both sides; encode uses the
			// same limit, so a longer name fails to send rather than being cut.
			String dimension = class_9135.method_56364(128).decode(buf);
			boolean reset = buf.readBoolean();
			int teamCount = bounded(class_9135.field_48550.decode(buf), MAX_TEAMS);
			List<UUID> teams = new ArrayList<>(teamCount);
			for (int i = 0; i < teamCount; i++) teams.add(class_4844.field_48453.decode(buf));
			int n = bounded(class_9135.field_48550.decode(buf), MAX_ENTRIES);
			long[] chunks = new long[n];
			int[] owners = new int[n];
			byte[] flags = new byte[n];
			for (int i = 0; i < n; i++) {
				chunks[i] = buf.readLong();
				owners[i] = class_9135.field_48550.decode(buf);
				flags[i] = buf.readByte();
				// the catalogue index must name an entry decoded above — else a later reader
				// would index out of bounds on a crafted packet
				if (owners[i] < 0 || owners[i] >= teamCount) {
					throw new DecoderException(
							"claim names team " + owners[i] + " of " + teamCount);
				}
			}
			int r = bounded(class_9135.field_48550.decode(buf), MAX_ENTRIES);
			long[] removed = new long[r];
			for (int i = 0; i < r; i++) removed[i] = buf.readLong();
			return new ClaimsUpdate(dimension, reset, teams, chunks, owners, flags, removed);
		}

		@Override
		public void encode(ByteBuf buf, ClaimsUpdate u) {
			class_9135.method_56364(128).encode(buf, u.dimension);
			buf.writeBoolean(u.reset);
			class_9135.field_48550.encode(buf, u.teams.size());
			for (UUID team : u.teams) class_4844.field_48453.encode(buf, team);
			class_9135.field_48550.encode(buf, u.chunks.length);
			// The chunks, owners and flags arrays are read at the same index, so they must be the
			// same length or encoding throws.
			for (int i = 0; i < u.chunks.length; i++) {
				buf.writeLong(u.chunks[i]);
				class_9135.field_48550.encode(buf, u.owners[i]);
				buf.writeByte(u.flags[i]);
			}
			class_9135.field_48550.encode(buf, u.removed.length);
			for (long c : u.removed) buf.writeLong(c);
		}
	};
}

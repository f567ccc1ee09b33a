package dev.galvimex.slate.teams.model;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * A teammate's live state.
 *
 * @param id        the player
 * @param dimension the dimension they are in
 * @param x         x position
 * @param y         y position
 * @param z         z position
 * @param yaw       horizontal viewing angle
 * @param health    current health
 * @param maxHealth their maximum health
 * @param armor     the armor value, clamped to 0..255 on the wire
 * @param food      the food level, clamped to 0..255 on the wire
 * @param flags     {@link #DEAD} | {@link #SNEAKING} | {@link #ALLY} combined
 */
public record TeammateState(
		UUID id,
		String dimension,
		float x, float y, float z,
		float yaw,
		float health, float maxHealth,
		int armor,
		int food,
		int flags) {

	/** The player is dead. */
	public static final int DEAD = 1;
	/** The player is sneaking. */
	public static final int SNEAKING = 2;
	/** The player is an ally. */
	public static final int ALLY = 4;

	/** {@code true} when the player is dead. */
	public boolean dead() {
		return (flags & DEAD) != 0;
	}

	/** {@code true} when the player is sneaking. */
	public boolean sneaking() {
		return (flags & SNEAKING) != 0;
	}

	/** {@code true} when the player is an ally. */
	public boolean ally() {
		return (flags & ALLY) != 0;
	}

	/** The wire codec. */
	public static final class_9139<ByteBuf, TeammateState> CODEC = new class_9139<ByteBuf, TeammateState>() {
		@Override
		public TeammateState decode(ByteBuf buf) {
			return new TeammateState(
					class_4844.field_48453.decode(buf),
					class_9135.method_56364(128).decode(buf),
					buf.readFloat(), buf.readFloat(), buf.readFloat(),
					buf.readFloat(),
					buf.readFloat(), buf.readFloat(),
					buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte());
		}

		@Override
		public void encode(ByteBuf buf, TeammateState s) {
			class_4844.field_48453.encode(buf, s.id);
			class_9135.method_56364(128).encode(buf, s.dimension);
			buf.writeFloat(s.x).writeFloat(s.y).writeFloat(s.z).writeFloat(s.yaw)
					.writeFloat(s.health).writeFloat(s.maxHealth);
			// Armor and food are clamped rather than masked, so 300 is sent as 255, not 44.
			buf.writeByte(Math.max(0, Math.min(255, s.armor)))
					.writeByte(Math.max(0, Math.min(255, s.food)))
					.writeByte(s.flags & 0xFF);
		}
	};
}

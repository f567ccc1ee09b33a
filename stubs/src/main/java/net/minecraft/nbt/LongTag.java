// Stand-in for Minecraft's LongTag: an NBT long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    /**
     * Each call builds a new tag in this stub, unlike Minecraft, which hands back shared cached
     * instances for small values, so identity checks (==) between equal tags can differ.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(this.data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public int sizeInBytes() {
        return 16;
    }

    @Override
    public long getAsLong() {
        return (long) this.data;
    }

    @Override
    public int getAsInt() {
        return (int) this.data;
    }

    @Override
    public short getAsShort() {
        return (short) ((int) this.data & 0xFFFF);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) this.data & 0xFF);
    }

    @Override
    public double getAsDouble() {
        return this.data;
    }

    @Override
    public float getAsFloat() {
        return (float) this.data;
    }

    @Override
    public Number getAsNumber() {
        return this.data;
    }

    @Override
    public String getAsString() {
        return this.data + "L";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof LongTag that && this.data == that.data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.data);
    }
}

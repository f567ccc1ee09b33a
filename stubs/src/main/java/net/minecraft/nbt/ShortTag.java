// Stand-in for Minecraft's ShortTag: an NBT short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) {
        this.data = data;
    }

    /**
     * Each call builds a new tag in this stub, unlike Minecraft, which hands back shared cached
     * instances for small values, so identity checks (==) between equal tags can differ.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(this.data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public int sizeInBytes() {
        return 10;
    }

    @Override
    public long getAsLong() {
        return (long) this.data;
    }

    @Override
    public int getAsInt() {
        return this.data;
    }

    @Override
    public short getAsShort() {
        return (short) (this.data & 0xFFFF);
    }

    @Override
    public byte getAsByte() {
        return (byte) (this.data & 0xFF);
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
        return this.data + "s";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ShortTag that && this.data == that.data;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(this.data);
    }
}

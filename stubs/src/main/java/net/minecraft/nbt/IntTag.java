// Stand-in for Minecraft's IntTag: an NBT int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    /**
     * A new tag on each call in this stub, whereas Minecraft returns cached instances for values
     * from -128 to 1024.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public int sizeInBytes() {
        return 12;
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
        return this.data + "";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof IntTag that && this.data == that.data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.data);
    }
}

// Stand-in for Minecraft's DoubleTag: an NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always a new tag in this stub; Minecraft returns its shared zero instance for 0.0.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(this.data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public int sizeInBytes() {
        return 16;
    }

    @Override
    public long getAsLong() {
        // Truncates toward zero in this stub, so -1.5 gives -1; Minecraft floors first and gives
        // -2.
        return (long) this.data;
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(this.data);
    }

    @Override
    public short getAsShort() {
        return (short) ((int) Math.floor(this.data) & 0xFFFF);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) Math.floor(this.data) & 0xFF);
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
        return this.data + "d";
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DoubleTag that && this.data == that.data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.data);
    }
}

// Stand-in for Minecraft's NbtOps: NBT as a DataFixerUpper data format, so tags can be handed to the
// data fixer inside a Dynamic.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    /**
     * Only empty() is defined in this stub; Minecraft's NbtOps implements the full DynamicOps
     * conversions.
     */
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

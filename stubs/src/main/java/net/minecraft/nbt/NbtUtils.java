// Stand-in for Minecraft's NbtUtils: block states and UUIDs to and from their NBT forms.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /**
     * The state a {@code Name}/{@code Properties} tag names: air when the name is missing or unknown;
     * properties the block lacks, or values it does not allow, are passed over.
     */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        BlockState air = Blocks.AIR.defaultBlockState();
        if (!tag.contains("Name", Tag.TAG_STRING)) {
            return air;
        }
        // A name that does not parse gives air in this stub, unlike Minecraft, which parses the
        // name with a call that throws on an invalid id.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) {
            return air;
        }
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            return air;
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            for (String key : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(key);
                if (property != null) {
                    // A value the property does not allow is dropped silently here, unlike
                    // Minecraft, which logs a warning before keeping the state unchanged.
                    state = setValue(state, property, properties.getString(key));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        }
        int[] ints = array.getAsIntArray();
        return new UUID((long) ints[0] << 32 | ints[1] & 4294967295L, (long) ints[2] << 32 | ints[3] & 4294967295L);
    }
}

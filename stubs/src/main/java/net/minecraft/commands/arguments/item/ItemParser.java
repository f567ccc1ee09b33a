// Stand-in for Minecraft's ItemParser: reads {@code id} or {@code id[component=value,...]}.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemParser {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Unknown item '" + id + "'"));

    public record ItemResult(Holder<Item> item, DataComponentPatch components) {}

    private final HolderLookup.Provider registries;

    public ItemParser(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public ItemResult parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != '[' && !Character.isWhitespace(reader.peek())) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.ITEM.containsKey(location)) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader, id);
        }
        CompoundTag values = new CompoundTag();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            TagParser parser = new TagParser(reader);
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int keyStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != '=') reader.skip();
                String key = reader.getString().substring(keyStart, reader.getCursor()).trim();
                reader.expect('=');
                reader.skipWhitespace();
                // Any key is stored with its raw tag value here; Minecraft rejects unknown
                // component types, decodes each value with its type's codec and also reads !name
                // removals, which this loop does not.
                values.put(key.contains(":") ? key : "minecraft:" + key, parser.readValue());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return new ItemResult(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.get(location)),
                new DataComponentPatch(values));
    }
}

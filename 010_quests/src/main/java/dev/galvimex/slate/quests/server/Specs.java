package dev.galvimex.slate.quests.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * How a task or reward names things, read once.
 *
 * <p>An item spec is one of: an id ({@code minecraft:apple}), an id with data
 * ({@code minecraft:apple[minecraft:damage=3]}), a tag ({@code #c:ingots/iron}), a whole mod
 * ({@code @create}), anything ({@code *}), an FTB Filter System expression
 * ({@code ftbfilter:...}), or an "any of these" list joined by {@code " | "}, as
 * {@code ftb.FtbItems} writes them. A {@link Named} is an id or a {@code #tag}.
 */
final class Specs {

    private Specs() {}

    /** One stack of the item a spec names, with its data; EMPTY when the spec names no single item. */
    static ItemStack stack(String spec, HolderLookup.Provider registries, int count) {
        for (String one : alternatives(spec)) {
            if (one.isEmpty() || one.startsWith("#") || one.startsWith("@") || one.equals("*")) continue;
            int open = one.indexOf('[');
            ResourceLocation id = ResourceLocation.tryParse(open < 0 ? one : one.substring(0, open));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id.toString());
            tag.putInt("count", Math.max(1, count));
            CompoundTag data = open < 0 ? null : components(one.substring(open));
            if (data != null && !data.isEmpty()) tag.put("components", data);
            ItemStack made = ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY);
            if (!made.isEmpty()) return made;
        }
        return ItemStack.EMPTY;
    }

    /** Reads an item spec; an empty spec matches nothing. */
    static ItemSpec item(String spec, HolderLookup.Provider registries) {
        List<Predicate<ItemStack>> any = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        boolean wide = false;
        for (String one : alternatives(spec)) {
            if (one.isEmpty()) continue;
            if (one.equals("*")) {
                any.add(stack -> true);
                wide = true;
            } else if (one.startsWith("ftbfilter:")) {
                Predicate<ItemStack> filter = Mods.filter(one.substring("ftbfilter:".length()), registries);
                if (filter != null) any.add(filter);
                wide = true;
            } else if (one.startsWith("@")) {
                String mod = one.substring(1).trim().toLowerCase(Locale.ROOT);
                any.add(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(mod));
                wide = true;
            } else if (one.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(one.substring(1).trim());
                if (tag == null) continue;
                TagKey<Item> key = TagKey.create(Registries.ITEM, tag);
                any.add(stack -> BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()).is(key));
                wide = true;
            } else {
                int open = one.indexOf('[');
                ResourceLocation id = ResourceLocation.tryParse(open < 0 ? one : one.substring(0, open));
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                Item item = BuiltInRegistries.ITEM.get(id);
                CompoundTag data = open < 0 ? null : components(one.substring(open));
                items.add(item);
                any.add(stack -> stack.is(item) && (data == null || carriesData(stack, data, registries)));
            }
        }
        return new ItemSpec(spec, any, wide ? null : items);
    }

    /** Reads an id or a {@code #tag}; null when it names nothing readable. */
    static @Nullable Named named(String spec) {
        String s = spec.trim();
        if (s.isEmpty()) return null;
        boolean tag = s.startsWith("#");
        ResourceLocation id = ResourceLocation.tryParse(tag ? s.substring(1) : s);
        return id == null ? null : new Named(id, tag);
    }

    /**
     * What an item spec names. {@link #items} lists the single items when the spec names only
     * those; null when it reaches wider (tags, mods, filters, anything).
     */
    static final class ItemSpec implements Predicate<ItemStack> {
        final String spec;
        private final List<Predicate<ItemStack>> any;
        final @Nullable List<Item> items;

        ItemSpec(String spec, List<Predicate<ItemStack>> any, @Nullable List<Item> items) {
            this.spec = spec;
            this.any = any;
            this.items = items;
        }

        /** Whether the stack is of what the spec names, data included. */
        boolean carries(ItemStack stack) {
            return test(stack);
        }

        @Override
        public boolean test(ItemStack stack) {
            if (stack.isEmpty()) return false;
            for (Predicate<ItemStack> one : any) {
                if (one.test(stack)) return true;
            }
            return false;
        }

        boolean isEmpty() {
            return any.isEmpty();
        }
    }

    /** An id or a tag of some registry. */
    record Named(ResourceLocation id, boolean tag) {

        <T> boolean matches(Holder<T> holder, ResourceKey<? extends Registry<T>> registry) {
            return tag ? holder.is(TagKey.create(registry, id)) : holder.is(id);
        }

        @Override
        public String toString() {
            return tag ? "#" + id : id.toString();
        }
    }

    /** The members of an "any of these" list; a filter expression is kept whole. */
    private static List<String> alternatives(String spec) {
        String s = spec == null ? "" : spec.trim();
        if (s.startsWith("ftbfilter:")) return List.of(s);
        List<String> out = new ArrayList<>();
        for (String one : s.split(" \\| ")) out.add(one.trim());
        return out;
    }

    /** {@code [a=x,b=y]} as a compound of component values; null when it does not read. */
    private static @Nullable CompoundTag components(String bracket) {
        String inner = bracket.endsWith("]") ? bracket.substring(1, bracket.length() - 1) : bracket.substring(1);
        StringBuilder snbt = new StringBuilder("{");
        int depth = 0;
        char quote = 0;
        int start = 0;
        boolean first = true;
        for (int i = 0; i <= inner.length(); i++) {
            char c = i < inner.length() ? inner.charAt(i) : ',';
            if (quote != 0) {
                if (c == '\\') i++;
                else if (c == quote) quote = 0;
                continue;
            }
            if (c == '"' || c == '\'') quote = c;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (c == ',' && depth == 0) {
                String part = inner.substring(start, Math.min(i, inner.length())).trim();
                start = i + 1;
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                String key = part.substring(0, eq).trim();
                if (!key.contains(":")) key = "minecraft:" + key;
                if (!first) snbt.append(',');
                first = false;
                snbt.append('"').append(key).append("\":").append(part.substring(eq + 1).trim());
            }
        }
        try {
            return TagParser.parseTag(snbt.append('}').toString());
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Whether the stack carries each component value the spec names. */
    private static boolean carriesData(ItemStack stack, CompoundTag wanted, HolderLookup.Provider registries) {
        if (wanted.isEmpty()) return true;
        Tag saved = stack.save(registries);
        CompoundTag has = saved instanceof CompoundTag c ? c.getCompound("components") : new CompoundTag();
        for (String key : wanted.getAllKeys()) {
            Tag want = wanted.get(key);
            Tag got = has.get(key);
            if (got == null || !(got.equals(want) || got.getAsString().equals(want.getAsString()))) return false;
        }
        return true;
    }
}

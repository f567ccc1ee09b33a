package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the things the editor can offer: items, blocks, mobs and their tags, glyphs,
 * advancements, stats, dimensions, biomes, structures, loot tables, quests, chapters,
 * pictures and fluids. Each entry carries its own stack, glyph or drawn icon, so the
 * same picker shows an item, a tag and a quest alike.
 *
 * <p>Lists are cached for as long as the connection and the language stay the same.
 * The quest and chapter lists are never cached and are rebuilt on every request.
 */
final class Catalog {
    enum Kind {
        ITEMS, ITEM_TAGS, GLYPHS,
        BLOCKS, BLOCK_TAGS,
        MOBS, MOB_TAGS,
        ADVANCEMENTS,
        /** The stats of the stat type given as the argument. */
        STATS,
        DIMENSIONS, BIOMES,
        STRUCTURES, LOOT,
        QUESTS, CHAPTERS,
        /** Block textures, by their {@code block/} path. */
        BACKDROPS,
        /** Item textures, by their full texture location. */
        IMAGES,
        /** Source fluids, and the fluid tags. */
        FLUIDS, FLUID_TAGS;

        /** Whether this kind is shown as a grid of squares rather than rows of text. */
        boolean grid() {
            return this == ITEMS || this == GLYPHS || this == BLOCKS || this == BACKDROPS
                    || this == IMAGES;
        }
    }

    /**
     * One pickable item. {@code stack} is what is drawn when it is a thing; {@code
     * glyph} is a flat icon for quests and the like; {@code drawable} is a picture.
     */
    static final class Entry {
        /** What goes into the book: a resource id, a {@code #tag}, or {@code <stat type>/<stat>}. */
        final String value;
        /** What the player reads. */
        final String name;
        /** The id shown under the name, so two namesakes are still tellable apart. */
        final String id;
        final ItemStack stack;
        @Nullable
        final Icon glyph;
        @Nullable
        final QuestIcons.Drawable drawable;
        private final String search;
        private final String mod;

        Entry(String value, String name, String id, ItemStack stack,
                @Nullable Icon glyph, @Nullable QuestIcons.Drawable drawable) {
            this(value, name, id, stack, glyph, drawable, "");
        }

        Entry(String value, String name, String id, ItemStack stack,
                @Nullable Icon glyph, @Nullable QuestIcons.Drawable drawable,
                String also) {
            this.value = value;
            this.name = name;
            this.id = id;
            this.stack = stack;
            this.glyph = glyph;
            this.drawable = drawable;
            // Name, id and the extra text are joined with spaces and lowered once here, so every
            // keystroke in the search box only does substring checks.
            this.search = (name + " " + id + " " + also).toLowerCase(Locale.ROOT);
            int colon = id.indexOf(':');
            // The mod part is the namespace before the first colon, without a leading '#', so
            // "#minecraft:logs" gives "minecraft"; an id with no colon, or one starting with it,
            // gets an empty mod that only a bare "@" matches.
            this.mod = colon > 0
                    ? id.substring(id.charAt(0) == '#' ? 1 : 0, colon).toLowerCase(Locale.ROOT)
                    : "";
        }

        /** Draws the picture centred on ({@code cx}, {@code cy}), {@code size} pixels wide. */
        void draw(GuiGraphics g, int cx, int cy, int size, int tint) {
            // The stack wins over the drawable and the glyph, so an entry with both an item and a
            // glyph shows the item.
            if (!stack.isEmpty()) {
                g.pose().pushPose();
                // Items render at 16 pixels from their top-left corner, so the pose is moved to
                // the square's corner and scaled by size/16; a size of 32 doubles it.
                g.pose().translate(cx - size / 2f, cy - size / 2f, 0);
                g.pose().scale(size / 16f, size / 16f, 1);
                g.renderFakeItem(stack, 0, 0);
                g.pose().popPose();
                return;
            }
            if (drawable != null) {
                drawable.draw(g, cx, cy, size, tint);
                return;
            }
            if (glyph != null) {
                // The glyph is always 12 pixels, centred by the fixed 6-pixel offset, whatever
                // size is asked for.
                Icons.draw(g, glyph, cx - 6, cy - 6, 12, tint);
            }
        }

        boolean hasPicture() {
            return !stack.isEmpty() || drawable != null || glyph != null;
        }
    }

    private static final Map<String, List<Entry>> CACHE = new HashMap<>();
    /** The connection the cache was built against: a different one or another language is a fresh list. */
    @Nullable
    private static Object cachedFor;
    @Nullable
    private static String cachedLanguage;

    /** The list for this kind, built once per connection and language. */
    static List<Entry> of(Kind kind, String arg) {
        // Quests and chapters change while they are being edited, so they are never cached.
        if (kind == Kind.QUESTS || kind == Kind.CHAPTERS) return make(kind, arg);
        Minecraft mc = Minecraft.getInstance();
        Object world = mc.getConnection();
        String language = mc.getLanguageManager().getSelected();
        // The connection is compared by identity: reconnecting, even to the same server, yields a
        // new listener and so drops every cached list.
        if (world != cachedFor || !language.equals(cachedLanguage)) {
            CACHE.clear();
            cachedFor = world;
            cachedLanguage = language;
        }
        // The argument is part of the key, so each stat type keeps its own list; kinds that ignore
        // the argument still cache once per distinct argument passed.
        return CACHE.computeIfAbsent(kind.name() + "|" + arg, k -> make(kind, arg));
    }

    /**
     * Filters a list by a search box. A word starting with {@code @} keeps only that
     * mod's entries, so long lists narrow down in one stroke.
     */
    static List<Entry> find(List<Entry> all, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // An empty or blank query returns the given list itself, not a copy.
        if (q.isEmpty()) return all;
        String[] words = q.split("\\s+");
        List<Entry> out = new ArrayList<>();
        for (Entry e : all) {
            boolean match = true;
            for (String word : words) {
                // Every word must match (AND); an "@" word tests only the mod part, other words
                // test the whole search text, and a bare "@" keeps everything.
                if (word.startsWith("@")
                        ? !e.mod.contains(word.substring(1))
                        : !e.search.contains(word)) {
                    match = false;
                    break;
                }
            }
            if (match) out.add(e);
        }
        return out;
    }

    private static List<Entry> make(Kind kind, String arg) {
        try {
            return switch (kind) {
            case ITEMS -> items();
            case ITEM_TAGS -> tags(BuiltInRegistries.ITEM, true);
            case GLYPHS -> glyphs();
            case BLOCKS -> blocks(false);
            case BLOCK_TAGS -> tags(BuiltInRegistries.BLOCK, false);
            case MOBS -> mobs();
            case MOB_TAGS -> tags(BuiltInRegistries.ENTITY_TYPE, false);
            case ADVANCEMENTS -> advancements();
            case STATS -> stats(arg);
            case DIMENSIONS -> dimensions();
            case BIOMES -> biomes();
            case STRUCTURES -> structures();
            case LOOT -> loot();
            case QUESTS -> quests();
            case CHAPTERS -> chapters();
            case BACKDROPS -> blocks(true);
            case IMAGES -> images();
            case FLUIDS -> fluids();
            case FLUID_TAGS -> tags(BuiltInRegistries.FLUID, false);
            };
        } catch (RuntimeException e) {
            SlateQuests.LOGGER.warn(
                    "[Slate Quests] the editor could not list {}: {}", kind, e.toString());
            return List.of();
        }
    }

    private static List<Entry> items() {
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            out.add(new Entry(id, item.getDescription().getString(), id,
                    new ItemStack(item), null, null));
        }
        return out;
    }

    private static List<Entry> blocks(boolean textures) {
        List<Entry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            Item item = block.asItem();
            ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            // Backdrops keep air-like entries only if a texture exists; the plain block list below
            // instead drops any path named "air".
            if (textures) {
                ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                        key.getNamespace(), "textures/block/" + key.getPath() + ".png");
                // Blocks with no texture at the plain block path are left out of the backdrop
                // list, so multi-face blocks whose textures have suffixed names do not appear.
                if (mc.getResourceManager().getResource(texture).isEmpty()) continue;
                String value = key.getNamespace() + ":block/" + key.getPath();
                out.add(new Entry(value, block.getName().getString(), value,
                        stack, Icon.BLOCK, null));
                continue;
            }
            if (key.getPath().equals("air")) continue;
            out.add(new Entry(key.toString(), block.getName().getString(), key.toString(),
                    stack, Icon.BLOCK, null));
        }
        return out;
    }

    /**
     * Every item texture present in the loaded resources, looked up under
     * {@code textures/item/} first, then {@code textures/block/}.
     */
    private static List<Entry> images() {
        List<Entry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            // Item folder first; the break stops at the first texture found, so an item never
            // appears twice.
            for (String folder : new String[] { "item", "block" }) {
                ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                        key.getNamespace(), "textures/" + folder + "/" + key.getPath() + ".png");
                if (mc.getResourceManager().getResource(texture).isEmpty()) continue;
                out.add(new Entry(texture.toString(), item.getDescription().getString(),
                        texture.toString(), new ItemStack(item), null, null));
                break;
            }
        }
        return out;
    }

    private static List<Entry> fluids() {
        List<Entry> out = new ArrayList<>();
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            // Only source fluids are kept, so each fluid shows once and not also as its flowing
            // form.
            if (fluid == Fluids.EMPTY || !fluid.isSource(fluid.defaultFluidState())) continue;
            String id = BuiltInRegistries.FLUID.getKey(fluid).toString();
            Block block = fluid.defaultFluidState().createLegacyBlock().getBlock();
            // Fluids whose legacy block is air have no block name, so a readable form of the id
            // stands in.
            String name = block == Blocks.AIR ? ItemSpecs.readable(id)
                    : block.getName().getString();
            Item bucket = fluid.getBucket();
            out.add(new Entry(id, name, id,
                    bucket == Items.AIR ? ItemStack.EMPTY : new ItemStack(bucket),
                    Icon.CLOUD, null));
        }
        out.sort(Comparator.comparing(e -> e.name));
        return out;
    }

    private static List<Entry> mobs() {
        List<Entry> out = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            SpawnEggItem egg = SpawnEggItem.byId(type);
            out.add(new Entry(id, type.getDescription().getString(), id,
                    egg == null ? ItemStack.EMPTY : new ItemStack(egg), Icon.SWORD, null));
        }
        // Mobs with a spawn egg sort before those without (false before true), then by name.
        out.sort(Comparator.comparing((Entry e) -> e.stack.isEmpty())
                .thenComparing(e -> e.name));
        return out;
    }

    private static <T> List<Entry> tags(Registry<T> registry, boolean items) {
        List<Entry> out = new ArrayList<>();
        registry.getTagNames().forEach(tag -> {
            String value = "#" + tag.location();
            out.add(new Entry(value, ItemSpecs.readable(tag.location().toString()), value,
                    ItemStack.EMPTY, Icon.TAG, items ? QuestIcons.of(value) : null));
        });
        out.sort(Comparator.comparing(e -> e.id));
        return out;
    }

    private static List<Entry> glyphs() {
        List<Entry> out = new ArrayList<>();
        for (Icon icon : Icon.values()) {
            String value = "icon:" + icon.name().toLowerCase(Locale.ROOT);
            out.add(new Entry(value, ItemSpecs.readable(icon.name().toLowerCase(Locale.ROOT)),
                    value, ItemStack.EMPTY, icon, null));
        }
        return out;
    }

    /** Every stat of the given stat type, sorted by name; empty if the type is unknown. */
    private static List<Entry> stats(String typeId) {
        List<Entry> out = new ArrayList<>();
        ResourceLocation id = ResourceLocation.tryParse(typeId);
        // An unparsable or unknown stat type id leaves the list empty rather than failing.
        StatType<?> type = id == null ? null : BuiltInRegistries.STAT_TYPE.get(id);
        if (type == null) return out;
        Registry<?> registry = type.getRegistry();
        for (Object key : registry.keySet()) {
            String value = typeId + "/" + key;
            // The stat's registry is keyed by resource locations, so each key is cast back to look
            // up its object for the icon.
            Object thing = registry.get((ResourceLocation) key);
            // The icon is the item itself, the block's item, or the mob's spawn egg, whichever
            // applies; anything else draws only the signal glyph.
            ItemStack stack = thing instanceof Item i && i != Items.AIR ? new ItemStack(i)
                    : thing instanceof Block b && b.asItem() != Items.AIR
                            ? new ItemStack(b.asItem())
                    : thing instanceof EntityType<?> e && SpawnEggItem.byId(e) != null
                            ? new ItemStack(SpawnEggItem.byId(e))
                    : ItemStack.EMPTY;
            out.add(new Entry(value, QuestText.statName(value).getString(),
                    key.toString(), stack, Icon.SIGNAL, null));
        }
        out.sort(Comparator.comparing(e -> e.name));
        return out;
    }

    /** Every stat type id, those ending in {@code :custom} first, the rest alphabetically. */
    static List<String> statTypes() {
        List<String> out = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.STAT_TYPE.keySet()) out.add(id.toString());
        // Ids ending in ":custom" map to false and so sort first; the rest follow in plain string
        // order.
        out.sort(Comparator.comparing((String s) -> !s.endsWith(":custom"))
                .thenComparing(s -> s));
        return out;
    }

    /** The integrated server, or null when there is none to ask. */
    @Nullable
    private static MinecraftServer host() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    private static List<Entry> loot() {
        Set<String> ids = new TreeSet<>();
        MinecraftServer host = host();
        if (host != null) {
            for (ResourceLocation id : host.reloadableRegistries()
                    .getKeys(Registries.LOOT_TABLE)) {
                ids.add(id.toString());
            }
        }
        // Both an absent server and a server reporting no loot tables fall back to the built-in
        // list.
        if (ids.isEmpty()) {
            // Without a server, fall back to the loot tables the game ships.
            for (ResourceKey<?> key : BuiltInLootTables.all()) ids.add(key.location().toString());
        }
        return named(new ArrayList<>(ids), Icon.PACK);
    }

    private static List<Entry> structures() {
        Set<String> ids = new TreeSet<>();
        MinecraftServer host = host();
        if (host != null) {
            host.registryAccess().registry(Registries.STRUCTURE).ifPresent(r -> {
                for (ResourceLocation id : r.keySet()) ids.add(id.toString());
            });
        }
        // The same fallback applies here: no server, or an empty structure registry, uses the keys
        // declared on the built-in structures class.
        if (ids.isEmpty()) ids.addAll(constants(BuiltinStructures.class));
        return named(new ArrayList<>(ids), Icon.MAP);
    }

    /**
     * Every advancement, with its display icon.
     *
     * <p>The definitions come from the integrated server when there is one, otherwise
     * from the client's advancement tree. Those with an icon sort first.
     */
    private static List<Entry> advancements() {
        List<Entry> out = new ArrayList<>();
        MinecraftServer host = host();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (host != null) {
            for (AdvancementHolder h : host.getAdvancements().getAllAdvancements()) {
                out.add(advancement(h.id().toString(), h.value().display()));
            }
        } else if (connection != null) {
            for (AdvancementNode node : connection.getAdvancements().getTree().nodes()) {
                out.add(advancement(node.holder().id().toString(),
                        node.advancement().display()));
            }
        }
        // Advancements with an icon sort first, then by id; those without a display, often recipe
        // unlocks, sink to the end.
        out.sort(Comparator.comparing((Entry e) -> e.stack.isEmpty())
                .thenComparing(e -> e.id));
        return out;
    }

    private static Entry advancement(String id, Optional<DisplayInfo> display) {
        String name = display.map(d -> d.getTitle().getString()).orElseGet(
                () -> ItemSpecs.readable(id));
        return new Entry(id, name, id,
                display.map(d -> d.getIcon().copy()).orElse(ItemStack.EMPTY),
                Icon.TROPHY, null);
    }

    /** Every world the client has been told about, plus the three built in. */
    private static List<Entry> dimensions() {
        // The three built-in worlds come first even without a connection; the insertion-ordered
        // set keeps them at the top and drops duplicates the server also reports.
        Set<String> ids = new LinkedHashSet<>(List.of(
                "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            for (ResourceKey<Level> key : connection.levels()) {
                ids.add(key.location().toString());
            }
        }
        return named(new ArrayList<>(ids), Icon.WORLD);
    }

    /**
     * The biomes in the connection's registries, or the built-in constants when none
     * are known, sorted by id.
     */
    private static List<Entry> biomes() {
        Set<String> ids = new LinkedHashSet<>();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.registryAccess().registry(Registries.BIOME).ifPresent(r -> {
                for (ResourceLocation id : r.keySet()) ids.add(id.toString());
            });
        }
        if (ids.isEmpty()) ids.addAll(constants(Biomes.class));
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort(Comparator.naturalOrder());
        return named(sorted, Icon.MAP);
    }

    /** The static keys a class declares, for registries with nothing to read at runtime. */
    private static List<String> constants(Class<?> holder) {
        List<String> out = new ArrayList<>();
        for (Field f : holder.getDeclaredFields()) {
            // Only public static fields typed as resource keys are read; others would need access
            // rights or an instance.
            if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) {
                continue;
            }
            if (!ResourceKey.class.isAssignableFrom(f.getType())) continue;
            try {
                out.add(((ResourceKey<?>) f.get(null)).location().toString());
            } catch (IllegalAccessException | RuntimeException ignored) {
                // A constant that will not read out is simply left off the list.
            }
        }
        out.sort(Comparator.naturalOrder());
        return out;
    }

    private static List<Entry> named(List<String> ids, Icon glyph) {
        List<Entry> out = new ArrayList<>();
        for (String id : ids) {
            out.add(new Entry(id, ItemSpecs.readable(id), id, ItemStack.EMPTY, glyph, null));
        }
        return out;
    }

    /**
     * Every quest outside read-only chapters, drawn with its own icon. The chapter's
     * title is searchable as well.
     */
    private static List<Entry> quests() {
        List<Entry> out = new ArrayList<>();
        BookIndex index = QuestsState.index();
        if (index == null) return out;
        for (BookIndex.Entry e : index.all()) {
            // Quests in read-only chapters are skipped so the picker never offers one that cannot
            // be edited.
            if (e.chapter().readOnly) continue;
            out.add(new Entry(e.key(), QuestText.title(e).getString(), e.key(),
                    ItemStack.EMPTY, Icon.QUEST, QuestIcons.of(e),
                    QuestText.title(e.chapter()).getString()));
        }
        return out;
    }

    private static List<Entry> chapters() {
        List<Entry> out = new ArrayList<>();
        QuestBook book = QuestsState.book();
        if (book == null) return out;
        for (Chapter c : book.chapters.values()) {
            if (c.readOnly) continue;
            out.add(new Entry(c.id, QuestText.title(c).getString(), c.id,
                    ItemStack.EMPTY, Icon.QUEST, QuestIcons.of(c.icon)));
        }
        return out;
    }

    /**
     * What the player is carrying: the selected stack, the offhand, then the rest of
     * the inventory, each value listed once.
     *
     * <p>The value is the item's id. With {@code blocksOnly}, it is the id of the block
     * the item places instead, and items without one are skipped. With {@code whole},
     * a stack with changed components is written out with them through {@code ItemInput}.
     */
    static List<Entry> carried(boolean whole, boolean blocksOnly) {
        List<Entry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return out;
        Inventory inv = mc.player.getInventory();
        List<ItemStack> stacks = new ArrayList<>();
        // Selected stack first, then the offhand, then the whole inventory; the selected stack
        // shows up again in the inventory and is dropped by the seen set.
        stacks.add(inv.getSelected());
        stacks.addAll(inv.offhand);
        stacks.addAll(inv.items);
        Set<String> seen = new LinkedHashSet<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String value = id;
            if (blocksOnly) {
                // Use the block the item places; items that place none are skipped.
                Block block = Block.byItem(stack.getItem());
                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
                // Items that place no block map to air, which is how they are recognised and
                // skipped.
                if (key.getPath().equals("air")) continue;
                value = key.toString();
            } else if (whole && !stack.getComponentsPatch().isEmpty()) {
                try {
                    value = new ItemInput(
                            stack.getItemHolder(), stack.getComponentsPatch())
                            .serialize(mc.player.registryAccess());
                } catch (RuntimeException ignored) {
                    // Falls back to the plain id.
                }
            }
            // Duplicates are dropped by value, so two stacks of one item merge, but stacks with
            // different components stay apart under "whole".
            if (!seen.add(value)) continue;
            // A count of one is drawn so the picker shows no stack size.
            ItemStack one = stack.copyWithCount(1);
            out.add(new Entry(value, stack.getHoverName().getString(), value, one, null, null));
        }
        return out;
    }

    private Catalog() {}
}

package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The editor's pickers, fed by {@link Catalog}, and the check of whether a typed value
 * is readable for a given {@link What}.
 */
final class Pickers {
    /** What a field accepts: the catalogs it draws from and the glyph it wears. */
    enum What {
        /** An icon's spec: stacks, glyphs, textures, item tags. */
        ICON(Catalog.Kind.ITEMS, Catalog.Kind.ITEM_TAGS, Catalog.Kind.GLYPHS),
        /** An item: a registered item, a tag, or a wildcard. */
        ITEM(Catalog.Kind.ITEMS, Catalog.Kind.ITEM_TAGS),
        /** A reward stack. */
        GIFT(Catalog.Kind.ITEMS),
        BLOCK(Catalog.Kind.BLOCKS, Catalog.Kind.BLOCK_TAGS),
        MOB(Catalog.Kind.MOBS, Catalog.Kind.MOB_TAGS),
        ADVANCEMENT(Catalog.Kind.ADVANCEMENTS),
        STAT(Catalog.Kind.STATS),
        DIMENSION(Catalog.Kind.DIMENSIONS),
        BIOME(Catalog.Kind.BIOMES),
        STRUCTURE(Catalog.Kind.STRUCTURES),
        LOOT(Catalog.Kind.LOOT),
        QUEST(Catalog.Kind.QUESTS),
        CHAPTER(Catalog.Kind.CHAPTERS),
        BACKDROP(Catalog.Kind.BACKDROPS),
        IMAGE(Catalog.Kind.IMAGES),
        FLUID(Catalog.Kind.FLUIDS, Catalog.Kind.FLUID_TAGS);

        /** The catalogs the picker draws from. */
        final List<Catalog.Kind> kinds;

        /**
         * Kept as an unmodifiable list in declaration order, so pickers draw from the catalogs in
         * the order listed.
         */
        What(final Catalog.Kind... kinds) {
            this.kinds = List.of(kinds);
        }

        /** The lower-case name, used as a key. */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** True for the icon, item, gift and block fields. */
        boolean carried() {
            return this == ICON || this == ITEM || this == GIFT || this == BLOCK;
        }

        /** The glyph the field wears. */
        Icon glyph() {
            return switch (this) {
                case BLOCK, BACKDROP -> Icon.BLOCK;
                case MOB -> Icon.SWORD;
                case ADVANCEMENT -> Icon.TROPHY;
                case STAT -> Icon.SIGNAL;
                case DIMENSION -> Icon.WORLD;
                case BIOME, STRUCTURE -> Icon.MAP;
                case LOOT -> Icon.PACK;
                case QUEST, CHAPTER -> Icon.QUEST;
                case IMAGE -> Icon.IMAGE;
                case FLUID -> Icon.CLOUD;
                default -> Icon.SEARCH;
            };
        }
    }

    /** Opens a picker over {@code what}'s catalogs, handing the applied value to {@code onPick}. */
    static void open(final What what, final String current, final Consumer<String> onPick) {
        new PickerPopup(what, current, onPick).show();
    }

    /** True when {@code text} is blank or reads as a value of the kind {@code what} accepts. */
    static boolean readable(final What what, final String text) {
        // A null or all-whitespace value counts as readable, so an empty field is never flagged.
        final String s = text == null ? "" : text.trim();
        if (s.isEmpty()) {
            return true;
        }
        try {
            return switch (what) {
                // Each prefix selects its own check: "icon:" names an Icon constant, "texture:"
                // and "#" need only a parsable id, and anything else must yield at least one
                // stack.
                case ICON -> s.startsWith("icon:") ? glyph(s.substring(5))
                    : s.startsWith("texture:") ? id(s.substring(8))
                    : s.startsWith("#") ? id(s.substring(1)) : !ItemSpecs.stacks(s).isEmpty();
                // A leading "*" passes as a wildcard with no further check; a "#" tag only has to
                // parse, while a plain item must also be registered.
                case ITEM -> s.startsWith("*") || (s.startsWith("#") ? id(ItemSpecs.idOf(s))
                    : BuiltInRegistries.ITEM.containsKey(parse(ItemSpecs.idOf(s))));
                case GIFT -> !ItemSpecs.stacks(s).isEmpty();
                case BLOCK -> s.startsWith("#") ? id(s.substring(1)) : BuiltInRegistries.BLOCK.containsKey(parse(s));
                case MOB -> s.startsWith("#") ? id(s.substring(1)) : BuiltInRegistries.ENTITY_TYPE.containsKey(parse(s));
                case STAT -> QuestText.stat(s) != null;
                // Biomes and structures are checked only for id syntax, with or without a leading
                // "#", since no registry lookup is made here.
                case BIOME, STRUCTURE -> id(s.startsWith("#") ? s.substring(1) : s);
                case QUEST -> QuestsState.entry(s) != null;
                // Null when no book is loaded, so a chapter is unreadable until one is.
                case CHAPTER -> { final QuestBook book = QuestsState.book(); yield book != null && book.chapter(s) != null; }
                case FLUID -> s.startsWith("#") ? id(s.substring(1)) : BuiltInRegistries.FLUID.containsKey(parse(s));
                default -> id(s);
            };
        } catch (final RuntimeException e) {
            return false;
        }
    }

    private static boolean id(final String s) {
        return ResourceLocation.tryParse(s.trim()) != null;
    }

    /**
     * Throws instead of returning null so a malformed id drops into the catch in readable and
     * gives false.
     */
    private static ResourceLocation parse(final String s) {
        final ResourceLocation id = ResourceLocation.tryParse(s.trim());
        if (id == null) {
            throw new IllegalArgumentException(s);
        }
        return id;
    }

    /**
     * Matching is case-insensitive: "icon:sword" and "icon:SWORD" both resolve to the same
     * constant.
     */
    private static boolean glyph(final String name) {
        try {
            Icon.valueOf(name.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    private Pickers() {
    }
}

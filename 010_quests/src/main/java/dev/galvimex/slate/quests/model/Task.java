package dev.galvimex.slate.quests.model;

import java.util.Locale;

/**
 * One objective. Only the fields for its {@link #type} get read, and the rest keep their defaults.
 */
public final class Task {
    /** Holding {@link #count} of an item. */
    public static final String ITEM = "item";
    public static final String CRAFT = "craft";
    public static final String KILL = "kill";
    public static final String BREAK = "break";
    public static final String PLACE = "place";
    public static final String ADVANCEMENT = "advancement";
    public static final String STAT = "stat";
    public static final String XP = "xp";
    public static final String LOCATION = "location";
    /** Gazing at something for {@link #seconds}. */
    public static final String OBSERVE = "observe";
    /** Filled in with the checkmark. */
    public static final String CHECKMARK = "checkmark";
    /** Completing another quest, possibly in another chapter. */
    public static final String QUEST = "quest";
    /** Completing every quest in a chapter. */
    public static final String CHAPTER = "chapter";

    public static final String TEAM = "team";
    public static final String CUSTOM = "custom";

    /** Holding {@link #count} of a fluid ({@link #fluid} = id). */
    public static final String FLUID = "fluid";
    public static final String ENERGY = "energy";
    public static final String STAGE = "stage";
    public static final String COUNTER = "counter";

    public String type = "";
    public String title = "";
    public String icon = "";
    /** Progress goal; for an observed task, the seconds in ticks. */
    public long count = 1;
    /** The task is drawn and tracked like any other, but never blocks the quest. */
    public boolean optional;

    /** A registry id. */
    public String item = "";

    public boolean consume;

    public String entity = "";
    /** Optional display name a killed mob must carry. */
    public String name = "";

    public String block = "";
    public String advancement = "";
    public String criterion = "";
    public String stat = "";

    public String dimension = "";
    public String biome = "";
    public String structure = "";

    /** Centre of the trigger, and how near the player has to be. */
    public int x;
    public int y;
    public int z;
    public int radius;

    /** Or a box centred on that point. All three positive to use it. */
    public int sizeX;

    public int sizeY;
    public int sizeZ;
    public boolean points;
    /** For {@code observe}. */
    public int seconds = 1;

    /** The quest a {@code quest} task is waiting on, as {@code chapter/quest}. */
    public String quest = "";
    public String chapter = "";

    /** {@code fluid}: the fluid id. */
    public String fluid = "";

    public String value = "";

    public boolean is(String kind) {
        return kind.equals(type);
    }

    /** Completed by a click. */
    public boolean manual() {
        // Consuming item, xp and fluid tasks need a click to hand the goods in; checkmark and
        // energy are always clicked.
        return is(CHECKMARK) || is(ENERGY) || (consume && (is(ITEM) || is(XP) || is(FLUID)));
    }

    /** Whether the trigger is a box rather than a radius around a point. */
    public boolean box() {
        // A box needs all three sizes positive; if any one is 0 the point and radius are used
        // instead.
        return sizeX > 0 && sizeY > 0 && sizeZ > 0;
    }

    public void sanitize() {
        if (title == null) title = "";
        if (icon == null) icon = "";
        if (item == null) item = "";
        if (entity == null) entity = "";
        if (name == null) name = "";
        if (block == null) block = "";
        if (advancement == null) advancement = "";
        if (criterion == null) criterion = "";
        if (stat == null) stat = "";
        if (dimension == null) dimension = "";
        if (biome == null) biome = "";
        if (structure == null) structure = "";
        if (quest == null) quest = "";
        if (chapter == null) chapter = "";
        if (fluid == null) fluid = "";
        if (value == null) value = "";
        // With no type given, it is inferred from the first non-empty target field in this order.
        // A task with no location data at all falls back to a checkmark; any dimension, biome,
        // structure, radius or full box makes it a location.
        if (type == null || type.isBlank()) {
            type = !item.isEmpty() ? ITEM : !entity.isEmpty() ? KILL
                    : !advancement.isEmpty() ? ADVANCEMENT : !stat.isEmpty() ? STAT
                    : !block.isEmpty() ? BREAK : !quest.isEmpty() ? QUEST
                    : !chapter.isEmpty() ? CHAPTER : !fluid.isEmpty() ? FLUID
                    : dimension.isEmpty() && biome.isEmpty() && structure.isEmpty()
                    && radius <= 0 && !box() ? CHECKMARK : LOCATION;
        }
        // The match in is is exact, so types are trimmed and lowercased first.
        type = type.trim().toLowerCase(Locale.ROOT);
        if (count < 1) count = 1;
        if (seconds < 0) seconds = 0;
        // Negative sizes become 0 so that box() stays false for them.
        if (sizeX < 0) sizeX = 0;
        if (sizeY < 0) sizeY = 0;
        if (sizeZ < 0) sizeZ = 0;
        // These types are met once or not at all, so any goal other than 1 is forced down to 1.
        if (is(ADVANCEMENT) || is(LOCATION) || is(CHECKMARK) || is(QUEST) || is(CHAPTER) || is(STAGE)) count = 1;
        // Observe goals are kept in ticks at 20 per second, so 3 seconds gives a count of 60. A
        // seconds value of 0 still gives a goal of 1.
        if (is(OBSERVE)) count = Math.max(1, seconds * 20L);
    }
}

package dev.galvimex.slate.quests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A thing handed over when a quest completes. Group types hold {@link #choices}.
 */
public final class Reward {
    public static final String ITEM = "item";
    public static final String XP = "xp";
    public static final String COMMAND = "command";
    public static final String LOOT = "loot";
    public static final String CHOICE = "choice";
    public static final String RANDOM = "random";
    public static final String TEAM_XP = "team_xp";
    public static final String ADVANCEMENT = "advancement";
    public static final String ALL = "all";

    public static final String TOAST = "toast";
    public static final String STAGE = "stage";
    public static final String COUNTER = "counter";
    public static final String CURRENCY = "currency";
    public static final String CUSTOM = "custom";

    public String type = "";
    public String title = "";
    public String icon = "";

    /** {@code item} */
    public String item = "";

    public int count = 1;
    /** Randomised extra on top of {@link #count}. */
    public int bonus;

    /** {@code xp}: points, or levels when {@link #levels} is set. */
    public int xp;

    public boolean levels;
    /** {@code command}: the command line. */
    public String command = "";
    public int level;
    /** {@code toast}, {@code stage}: the text shown or the stage set. */
    public String text = "";

    /** {@code loot} */
    public String loot = "";

    /** {@code advancement} */
    public String advancement = "";
    public String criterion = "";

    /** Group children. */
    public List<Reward> choices = new ArrayList<>();

    /** {@code random}: relative weight. */
    public int weight = 1;
    /** {@code random}: how many entries are granted. */
    public int rolls = 1;
    /** {@code random}: weight of granting nothing at all. */
    public int empty;

    /** A string operand whose meaning depends on {@link #type}. */
    public String value = "";

    public boolean remove;

    /** For {@code item} and {@code xp}: grant to every member rather than the claimer. */
    public boolean team;

    /** Grant as soon as the quest completes, without anyone having to click the gift. */
    public boolean auto;

    /** Hidden rewards are granted alongside the auto ones but never drawn as gifts at all. */
    public boolean hidden;

    /** Excluded from {@code all} and {@code random}. */
    public boolean excluded;

    public boolean is(String kind) {
        return kind.equals(type);
    }

    /** Groups own their children's gift. Everything else is a gift in itself. */
    public boolean group() {
        // Choice, random and all hold their gift themselves and draw their children from choices.
        return is(CHOICE) || is(RANDOM) || is(ALL);
    }

    /** Granted up front rather than claimed. */
    public boolean atOnce() {
        // Auto and hidden rewards are both handed out at completion, so claimable never counts
        // them.
        return auto || hidden;
    }

    public void sanitize() {
        if (title == null) title = "";
        if (icon == null) icon = "";
        if (item == null) item = "";
        if (command == null) command = "";
        if (text == null) text = "";
        if (loot == null) loot = "";
        if (advancement == null) advancement = "";
        if (criterion == null) criterion = "";
        if (value == null) value = "";
        if (choices == null) choices = new ArrayList<>();
        choices.removeIf(c -> c == null);
        for (Reward c : choices) c.sanitize();
        // With no type given, it is inferred from the first non-empty payload field in this order;
        // an empty reward becomes xp. The choice test works because the children were already
        // sanitised above.
        if (type == null || type.isBlank()) {
            type = !item.isEmpty() ? ITEM : !command.isEmpty() ? COMMAND
                    : !loot.isEmpty() ? LOOT : !advancement.isEmpty() ? ADVANCEMENT
                    : !choices.isEmpty() ? CHOICE : XP;
        }
        // Types are compared exactly by is, so they are trimmed and lowercased here; "Item "
        // matches ITEM.
        type = type.trim().toLowerCase(Locale.ROOT);
        if (count < 1) count = 1;
        if (bonus < 0) bonus = 0;
        if (weight < 1) weight = 1;
        if (rolls < 1) rolls = 1;
        if (empty < 0) empty = 0;
        // Level is kept to 0..4; anything outside resets to 0, not to the nearest bound.
        if (level < 0 || level > 4) level = 0;
        if (xp < 0) xp = 0;
    }
}

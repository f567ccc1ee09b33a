/*
 * Maps task and reward kind strings to picker lists, icons and starting values, and strips the
 * fields a kind does not use. task and reward build a fresh object, set the few defaults their
 * kind needs and then run sanitize; tidy works on an existing object, blanking unused fields and
 * trimming strings before the same sanitize. copy gives an independent object by writing it to
 * JSON with the book's Gson and parsing it back, and counts says whether a task kind has a number
 * to count.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.List;

/**
 * Picking and templating for tasks and rewards: which list a kind belongs to, which
 * icon it wears, a sensible starting value for a new one, and the tidying that keeps
 * a draft free of fields the chosen kind does not use.
 */
final class Kinds {

    /**
     * "custom" has no case of its own in taskIcon, so it falls to the default CODE icon.
     */
    static final List<String> TASKS = List.of(
            "item", "craft", "kill", "break", "place", "advancement", "stat", "xp",
            "location", "observe", "checkmark", "quest", "chapter", "team", "custom",
            "fluid", "energy", "stage", "counter");
    /**
     * "advancement" has no case in rewardIcon, so it gets the default TROPHY icon.
     */
    static final List<String> REWARDS = List.of(
            "item", "xp", "command", "loot", "choice", "random", "team_xp",
            "advancement", "all", "toast", "stage", "counter", "currency", "custom");
    /**
     * "members" is the value task("team") starts with.
     */
    static final List<String> TEAM_VALUES = List.of("members", "claims", "level");

    /**
     * Any kind not listed, including "custom" or an unknown string, gets CODE; "quest" and
     * "chapter" share one icon.
     */
    static Icon taskIcon(String tool) {
        return switch (tool) {
            case "item" -> Icon.PACK;
            case "craft" -> Icon.HAMMER;
            case "kill" -> Icon.SWORD;
            case "break" -> Icon.CHISEL;
            case "place" -> Icon.BLOCK;
            case "advancement" -> Icon.TROPHY;
            case "stat" -> Icon.SIGNAL;
            case "xp" -> Icon.SPARKLE;
            case "location" -> Icon.COMPASS;
            case "observe" -> Icon.EYE;
            case "checkmark" -> Icon.CHECK;
            case "quest", "chapter" -> Icon.QUEST;
            case "team" -> Icon.TEAM;
            case "fluid" -> Icon.CLOUD;
            case "energy" -> Icon.BOLT;
            case "stage" -> Icon.TAG;
            case "counter" -> Icon.HASH;
            default -> Icon.CODE;
        };
    }

    static Icon rewardIcon(String type) {
        return switch (type) {
            case "item" -> Icon.PACK;
            case "xp" -> Icon.SPARKLE;
            case "command" -> Icon.TERMINAL;
            case "loot" -> Icon.FOLDER;
            case "choice" -> Icon.LIST;
            case "random" -> Icon.QUESTION;
            case "team_xp" -> Icon.TEAM;
            case "all" -> Icon.LAYERS;
            case "toast" -> Icon.BELL;
            case "stage" -> Icon.TAG;
            case "counter" -> Icon.HASH;
            case "currency" -> Icon.STAR;
            case "custom" -> Icon.CODE;
            default -> Icon.TROPHY;
        };
    }

    /** A task of the chosen kind, with the few fields that kind cannot do without set. */
    static Task task(String tool) {
        Task task = new Task();
        task.type = tool;
        // Only team, observe, xp, fluid and energy get defaults here; every other field keeps what
        // a new Task holds, and sanitize runs after them so it sees these values.
        if (tool.equals("team")) {
            task.value = "members";
            task.count = 2;
        }
        if (tool.equals("observe")) task.seconds = 3;
        if (tool.equals("xp")) task.count = 5;
        if (tool.equals("fluid")) {
            task.fluid = "minecraft:water";
            task.count = 1000;
            task.consume = true;
        }
        if (tool.equals("energy")) task.count = 10_000;
        task.sanitize();
        return task;
    }

    /** A reward of the chosen kind, with its defaults set. */
    static Reward reward(String tool) {
        Reward reward = new Reward();
        reward.type = tool;
        if (tool.equals("xp")) reward.xp = 50;
        if (tool.equals("team_xp")) reward.xp = 25;
        if (tool.equals("currency")) reward.count = 10;
        reward.sanitize();
        return reward;
    }

    /** A deep copy, made through JSON. */
    static Task copy(Task task) {
        // The result is built from the JSON text, so editing it leaves the source untouched; only
        // what GSON writes comes through the round trip.
        return BookJson.GSON.fromJson(BookJson.GSON.toJson(task), Task.class);
    }

    static Reward copy(Reward reward) {
        return BookJson.GSON.fromJson(BookJson.GSON.toJson(reward), Reward.class);
    }

    /**
     * Clears the fields the task's kind does not use, and trims its strings.
     */
    static Task tidy(Task task) {
        // observe sets both needsBlock and needsEntity, so an observe task keeps both its block
        // and its entity.
        String type = task.type;
        boolean needsItem = type.equals("item") || type.equals("craft");
        boolean needsBlock = type.equals("break") || type.equals("place") || type.equals("observe");
        boolean needsEntity = type.equals("kill") || type.equals("observe");
        boolean needsPlace = type.equals("location");

        if (!needsItem) task.item = "";
        if (!needsBlock) task.block = "";
        if (!needsEntity) task.entity = "";
        if (!type.equals("advancement")) task.advancement = "";
        if (!type.equals("stat")) task.stat = "";
        // All place fields reset together: coordinates and sizes to 0, and dimension, biome and
        // structure to empty.
        if (!needsPlace) {
            task.x = 0; task.y = 0; task.z = 0;
            task.sizeX = 0; task.sizeY = 0; task.sizeZ = 0;
            task.radius = 0; task.dimension = ""; task.biome = ""; task.structure = "";
        }
        if (!type.equals("xp")) task.points = false;
        // consume survives only for item, xp and fluid; seconds falls back to 1, not 0, for other
        // kinds, while task("observe") starts it at 3.
        if (!type.equals("item") && !type.equals("xp") && !type.equals("fluid")) task.consume = false;
        if (!type.equals("observe")) task.seconds = 1;
        if (!type.equals("quest")) task.quest = "";
        if (!type.equals("chapter")) task.chapter = "";
        // value is kept by four kinds: team, custom, stage and counter.
        if (!type.equals("team") && !type.equals("custom")
                && !type.equals("stage") && !type.equals("counter")) task.value = "";
        if (!type.equals("kill")) task.name = "";
        if (!type.equals("advancement")) task.criterion = "";
        if (!type.equals("fluid")) task.fluid = "";

        // Trimming runs after the clearing, so a cleared field stays empty; title is trimmed for
        // every kind.
        task.name = task.name.trim();
        task.criterion = task.criterion.trim();
        task.title = task.title.trim();
        task.sanitize();
        return task;
    }

    static Reward tidy(Reward reward) {
        String type = reward.type;
        if (!type.equals("item")) { reward.item = ""; reward.bonus = 0; }
        // count falls back to 1 outside item, counter and currency, so reward("currency") keeps
        // its 10 through a tidy.
        if (!type.equals("item") && !type.equals("counter") && !type.equals("currency")) reward.count = 1;
        if (!type.equals("xp") && !type.equals("team_xp")) reward.xp = 0;
        if (!type.equals("xp")) reward.levels = false;
        if (!type.equals("command")) { reward.command = ""; reward.level = 0; }
        if (!type.equals("command") && !type.equals("toast")) reward.text = "";
        if (!type.equals("loot")) reward.loot = "";
        if (!type.equals("advancement")) { reward.advancement = ""; reward.criterion = ""; }
        // choices are kept only when reward.group() returns true.
        if (!reward.group()) reward.choices.clear();
        if (!type.equals("random")) { reward.rolls = 1; reward.empty = 0; }
        if (!type.equals("stage") && !type.equals("counter") && !type.equals("custom")) reward.value = "";
        if (!type.equals("stage")) reward.remove = false;

        reward.value = reward.value.trim();
        reward.criterion = reward.criterion.trim();
        reward.title = reward.title.trim();
        // Each nested choice is tidied by its own type before the outer sanitize, recursing as
        // deep as choices nest.
        for (Reward choice : reward.choices) tidy(choice);
        reward.sanitize();
        return reward;
    }

    /** Whether a task of this kind has a number to count. */
    static boolean counts(String type) {
        // Seven kinds have no count; every other string, including "custom" or an unknown kind,
        // returns true.
        return !type.equals("advancement") && !type.equals("location") && !type.equals("checkmark")
                && !type.equals("quest") && !type.equals("chapter") && !type.equals("observe")
                && !type.equals("stage");
    }

    private Kinds() {}
}

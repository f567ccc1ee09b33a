package dev.galvimex.slate.quests.client.text;

import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/** Turns authored text into {@link Component}s: {@code &}-codes become section-sign formatting codes, and a
 *  whole value of {@code {key}} renders as a translatable. Valid codes are {@code &} plus any of
 *  {@code 0-9 a-f k l m n o r} (either case); {@code &&} is a literal {@code &}. */
public final class QuestText {
    public static MutableComponent text(@Nullable String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        // A whole value in braces names a lang key; only single tokens without spaces, so prose that
        // happens to contain braces stays literal
        if (s.length() > 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}' && s.indexOf(' ') < 0)
            return Component.translatable(s.substring(1, s.length() - 1));
        return Component.literal(codes(s));
    }

    /** Swaps valid code ampersands for § (the vanilla formatting sign) and {@code &&} for {@code &}; anything
     *  else — a URL, {@code Ms. &}, an invalid code — passes through untouched. */
    public static String codes(String s) {
        // Fast path: without an ampersand the input string is returned as is, with no copy.
        if (s.indexOf('&') < 0) return s;
        var out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing ampersand has no following character and falls through to be appended
            // literally.
            if (c == '&' && i + 1 < s.length()) {
                char n = Character.toLowerCase(s.charAt(i + 1));
                // Checked before the code table so "&&a" becomes the literal "&a" and not a
                // formatting code.
                if (n == '&') { out.append('&'); i++; continue; }
                // The code letter is lower-cased, so "&A" and "&a" both emit "§a".
                if ("0123456789abcdefklmnor".indexOf(n) >= 0) { out.append('§').append(n); i++; continue; }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static Component title(QuestBook book) { return text(book.title); }

    public static Component title(Chapter chapter) {
        // A blank chapter title shows the chapter id so the chapter is never unnamed.
        return text(chapter.title.isBlank() ? chapter.id : chapter.title);
    }

    public static Component title(Quest quest) {
        if (!quest.title.isBlank()) return text(quest.title);
        // no authored title: name it for the first task's subject; a gateway without tasks falls back to
        // the title of the tree it opens
        if (!quest.tasks.isEmpty()) return subject(quest.tasks.get(0));
        if (quest.isGateway()) {
            var book = QuestsState.book();
            var sub = book == null ? null : book.chapter(quest.subtree);
            if (sub != null) return title(sub);
        }
        return Component.translatable("slate_quests.quest.untitled");
    }

    public static Component title(BookIndex.Entry entry) { return title(entry.quest()); }

    public static Component secret() { return Component.translatable("slate_quests.quest.secret"); }

    public static Component status(Rules.Status status) {
        return Component.translatable("slate_quests.status." + status.name().toLowerCase(java.util.Locale.ROOT));
    }

    public static Component sync(BookIndex.Entry entry) {
        return Component.translatable(entry.sync() == dev.galvimex.slate.quests.model.Quest.Sync.TEAM
            ? "slate_quests.sync.team" : "slate_quests.sync.player");
    }

    public static String count(int done, int total) { return done + " / " + total; }

    /** The "Needs …" line for a card: the quest's unfinished prerequisites when it has any, otherwise those
     *  of its chapter or tree; null when nothing is outstanding. */
    public static @Nullable Component needs(BookIndex.Entry entry) {
        // Quest prerequisites win; the chapter or tree prerequisites are only consulted when none
        // of the quest's own remain unfinished.
        String names = names(entry.deps()), key = "slate_quests.card.needs";
        if (names.isEmpty()) {
            names = names(BookStats.needs(entry.chapter()));
            key = entry.chapter().isSubtree()
                ? "slate_quests.card.tree_needs" : "slate_quests.card.chapter_needs";
        }
        return names.isEmpty() ? null : Component.translatable(key, names);
    }

    private static String names(List<String> keys) {
        var b = new StringBuilder();
        int more = 0;
        for (var key : keys) {
            // requirements already done are not listed
            if (QuestsState.progress().everDone(key)) continue;
            var e = QuestsState.entry(key);
            if (e == null) continue;
            // Once the text passes 60 characters, later names are counted instead of listed; the
            // name that crosses the limit is still written in full, so the result can run somewhat
            // past 60.
            if (b.length() > 60) { more++; continue; }
            if (!b.isEmpty()) b.append(", ");
            // hidden quests, and locked secret ones, stay redacted here as on their cards
            var s = QuestsState.status(key);
            // && binds tighter than ||: any hidden quest is redacted, and a locked one only when
            // its visibility is secret.
            boolean secret = s == Rules.Status.HIDDEN
                || s == Rules.Status.LOCKED
                    && e.quest().visibility == dev.galvimex.slate.quests.model.Quest.Visibility.SECRET;
            b.append((secret ? secret() : title(e)).getString());
        }
        if (more > 0) b.append(" +").append(more);
        return b.toString();
    }

    /** A duration in days, hours, minutes or seconds, rounded up to whole seconds; minutes and seconds
     *  below a larger unit are zero-padded. */
    public static Component span(long ms) {
        // Rounds up, so 1 ms shows as one second; a negative input is clamped to zero.
        long s = Math.max(0, (ms + 999) / 1000);
        // Days carry the leftover hours, e.g. 90000 s gives 1 day and 1 hour.
        if (s >= 86400) return Component.translatable("slate_quests.time.days", s / 86400, s % 86400 / 3600);
        if (s >= 3600) return Component.translatable("slate_quests.time.hours",
            s / 3600, String.format(java.util.Locale.ROOT, "%02d", s % 3600 / 60));
        if (s >= 60) return Component.translatable("slate_quests.time.minutes",
            s / 60, String.format(java.util.Locale.ROOT, "%02d", s % 60));
        return Component.translatable("slate_quests.time.seconds", s);
    }

    /** How long ago an epoch-ms timestamp was, in rough words: now, minutes, hours or days. */
    public static Component ago(long epochMs) {
        // A timestamp in the future is clamped to zero and reads as now.
        long s = Math.max(0, (System.currentTimeMillis() - epochMs) / 1000);
        if (s < 60) return Component.translatable("slate_quests.ago.now");
        // The singular key is used below 120 s, so 119 s still reads as one minute since 119 / 60
        // is 1.
        if (s < 3600) return Component.translatable(s < 120 ? "slate_quests.ago.minute" : "slate_quests.ago.minutes", s / 60);
        if (s < 86400) return Component.translatable(s < 7200 ? "slate_quests.ago.hour" : "slate_quests.ago.hours", s / 3600);
        return Component.translatable(s < 172800 ? "slate_quests.ago.day" : "slate_quests.ago.days", s / 86400);
    }

    /** A task line — the authored title, or a human sentence naming the subject (item names, entity names,
     *  quest/chapter titles resolved against the local book). */
    public static Component label(Task task) {
        if (!task.title.isBlank()) return text(task.title);
        var what = subject(task);
        return switch (task.type) {
            case "item" -> Component.translatable(task.consume
                ? "slate_quests.task.item.consume" : "slate_quests.task.item", task.count, what);
            case "craft" -> Component.translatable("slate_quests.task.craft", task.count, what);
            case "kill" -> task.name.isBlank()
                ? Component.translatable("slate_quests.task.kill", task.count, what)
                : Component.translatable("slate_quests.task.kill.named", task.count, what, task.name);
            case "fluid" -> Component.translatable(task.consume
                ? "slate_quests.task.fluid.consume" : "slate_quests.task.fluid", amount(task.count), what);
            case "energy" -> Component.translatable("slate_quests.task.energy",
                String.format(java.util.Locale.ROOT, "%,d", task.count));
            case "stage" -> Component.translatable("slate_quests.task.stage", what);
            case "counter" -> Component.translatable("slate_quests.task.counter", what, task.count);
            case "break" -> Component.translatable("slate_quests.task.break", task.count, what);
            case "place" -> Component.translatable("slate_quests.task.place", task.count, what);
            case "advancement" -> task.criterion.isBlank()
                ? Component.translatable("slate_quests.task.advancement", what)
                : Component.translatable("slate_quests.task.advancement.criterion",
                    what, ItemSpecs.readable(task.criterion));
            case "stat" -> Component.translatable("slate_quests.task.stat", what,
                statCount(task.stat, task.count));
            case "xp" -> Component.translatable(task.points
                ? (task.consume ? "slate_quests.task.xp.points.consume" : "slate_quests.task.xp.points")
                : (task.consume ? "slate_quests.task.xp.levels.consume" : "slate_quests.task.xp.levels"), task.count);
            case "location" -> Component.translatable("slate_quests.task.location", what);
            case "observe" -> Component.translatable("slate_quests.task.observe", what);
            case "checkmark" -> Component.translatable("slate_quests.task.checkmark");
            case "quest" -> Component.translatable("slate_quests.task.quest", what);
            case "chapter" -> Component.translatable("slate_quests.task.chapter", what);
            case "team" -> Component.translatable("slate_quests.task.team."
                + (task.value.isBlank() ? "members" : task.value), task.count);
            // Unknown types show only the subject, without a count.
            default -> what;
        };
    }

    /** The thing a task is about: the first of its item, fluid, entity, block, quest, chapter, advancement,
     *  stat, structure, biome, dimension, area or value that is set. */
    public static Component subject(Task task) {
        if (!task.item.isBlank()) return ItemSpecs.name(task.item);
        if (!task.fluid.isBlank()) return fluid(task.fluid);
        if (!task.entity.isBlank()) return entity(task.entity);
        if (!task.block.isBlank()) return block(task.block);
        var book = QuestsState.book();
        if (!task.quest.isBlank()) {
            var q = book == null ? null : book.quest(task.quest);
            return q == null ? Component.literal(task.quest) : title(q);
        }
        if (!task.chapter.isBlank()) {
            var c = book == null ? null : book.chapter(task.chapter);
            return c == null ? Component.literal(task.chapter) : title(c);
        }
        if (!task.advancement.isBlank()) return Component.literal(ItemSpecs.readable(task.advancement));
        if (!task.stat.isBlank()) return statName(task.stat);
        if (!task.structure.isBlank()) return Component.literal(ItemSpecs.readable(task.structure));
        if (!task.biome.isBlank()) return Component.literal(ItemSpecs.readable(task.biome));
        if (!task.dimension.isBlank()) return Component.literal(ItemSpecs.readable(task.dimension));
        // The box corners are inclusive: the far corner is origin plus size minus one, so a size
        // of 1 names one block.
        if (task.box()) return Component.literal(task.x + ", " + task.y + ", " + task.z
            + " – " + (task.x + task.sizeX - 1) + ", " + (task.y + task.sizeY - 1) + ", " + (task.z + task.sizeZ - 1));
        if (task.radius > 0) return Component.literal(task.x + ", " + task.y + ", " + task.z);
        if (!task.value.isBlank()) return Component.literal(ItemSpecs.readable(task.value));
        // A task with no subject names its type, and a blank type reads as a checkmark.
        return Component.translatable("slate_quests.task." + (task.type.isBlank() ? "checkmark" : task.type) + ".name");
    }

    /** A fluid named by its block form. Tags, unknown ids and fluids without a block degrade to
     *  readable(). */
    private static Component fluid(String spec) {
        if (spec.startsWith("#")) return Component.translatable("slate_quests.any", ItemSpecs.readable(spec.substring(1)));
        var id = ResourceLocation.tryParse(spec);
        var fluid = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.FLUID.getOptional(id).orElse(null);
        if (fluid == null) return Component.literal(ItemSpecs.readable(spec));
        var block = fluid.defaultFluidState().createLegacyBlock().getBlock();
        // A fluid whose legacy block is air has no block name of its own, so the spec is shown in
        // readable form.
        return block == net.minecraft.world.level.block.Blocks.AIR
            ? Component.literal(ItemSpecs.readable(spec)) : block.getName();
    }

    /** A fluid measure: whole buckets when it is an exact multiple of 1000 mB, otherwise grouped
     *  millibuckets. */
    public static Component amount(long millibuckets) {
        // 1500 mB is not a whole multiple and shows as "1,500" millibuckets; 2000 mB shows as 2
        // buckets.
        return millibuckets >= 1000 && millibuckets % 1000 == 0
            ? Component.translatable(millibuckets == 1000 ? "slate_quests.amount.bucket" : "slate_quests.amount.buckets",
                millibuckets / 1000)
            : Component.translatable("slate_quests.amount.mb",
                String.format(java.util.Locale.ROOT, "%,d", millibuckets));
    }

    private static Component entity(String spec) {
        if (spec.startsWith("#")) return Component.translatable("slate_quests.any", ItemSpecs.readable(spec.substring(1)));
        var id = ResourceLocation.tryParse(spec);
        var type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        return type == null ? Component.literal(ItemSpecs.readable(spec)) : type.getDescription();
    }

    private static Component block(String spec) {
        if (spec.startsWith("#")) return Component.translatable("slate_quests.any", ItemSpecs.readable(spec.substring(1)));
        var id = ResourceLocation.tryParse(spec);
        var block = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block == null ? Component.literal(ItemSpecs.readable(spec)) : block.getName();
    }

    /** Progress text "counted / goal", capped at the goal; empty for goals of one or less. Stats use their
     *  own format, fluids and energy grouped digits. */
    public static Component count(Task task, long counted) {
        // Goals of one or less show no counter, since done or not done is all there is to show.
        if (task.count <= 1) return Component.empty();
        // Overshoot is capped, so 12 counted against a goal of 10 shows "10 / 10".
        long at = Math.min(counted, task.count);
        if (task.is("stat")) {
            var stat = stat(task.stat);
            // An unresolvable stat falls through to the plain number format.
            if (stat != null) return Component.literal(
                stat.format(toInt(at)) + " / " + stat.format(toInt(task.count)));
        }
        if (task.is("fluid")) return Component.translatable("slate_quests.amount.mb",
            String.format(java.util.Locale.ROOT, "%,d / %,d", at, task.count));
        if (task.is("energy")) return Component.literal(
            String.format(java.util.Locale.ROOT, "%,d / %,d", at, task.count));
        return Component.literal(at + " / " + task.count);
    }

    /** A note for a task, or null: that a sequential quest holds it back, that its item filters cannot be
     *  checked here, or that it is optional. */
    public static @Nullable Component note(Quest quest, Task task, int index, QuestState state) {
        // The sequential hold is reported first, ahead of the filter and optional notes.
        if (quest.sequential && !Rules.taskOpen(quest, state.tasks, index))
            return Component.translatable("slate_quests.task.note.sequential");
        if (task.is("item") || task.is("craft")) for (var part : ItemSpecs.split(task.item))
            if (ItemSpecs.isFilter(part) && !ItemSpecs.filtersKnown())
                return Component.translatable("slate_quests.task.note.filter");
        return task.optional ? Component.translatable("slate_quests.task.note.optional") : null;
    }

    /** A stat spec ("minecraft:custom/minecraft:play_time") resolved against the stat type registry and the
     *  type's own registry. Null on anything malformed or unknown. */
    public static @Nullable Stat<?> stat(@Nullable String spec) {
        if (spec == null || spec.isBlank()) return null;
        // The slash is searched from the colon onward, so in
        // "minecraft:custom/minecraft:play_time" the split falls after "custom".
        int slash = spec.indexOf('/', Math.max(0, spec.indexOf(':')));
        if (slash < 0) return null;
        var typeId = ResourceLocation.tryParse(spec.substring(0, slash).trim());
        var valueId = ResourceLocation.tryParse(spec.substring(slash + 1).trim());
        if (typeId == null || valueId == null) return null;
        var type = net.minecraft.core.registries.BuiltInRegistries.STAT_TYPE.get(typeId);
        return type == null ? null : statOf(type, valueId);
    }

    /** Resolves {@code valueId} against {@code type}'s registry and returns its stat, or null if absent. */
    @Nullable
    private static <T> Stat<T> statOf(StatType<T> type, ResourceLocation valueId) {
        // The key is checked first so an unknown id yields null rather than whatever the registry
        // hands back for a missing key.
        if (!type.getRegistry().containsKey(valueId)) return null;
        var value = type.getRegistry().get(valueId);
        return value == null ? null : type.get(value);
    }

    /** A stat's human name: custom stats read their {@code stat.} lang key; block, item and entity stats
     *  name the thing together with the stat type. Unresolvable specs degrade to readable(). */
    public static Component statName(String spec) {
        var stat = stat(spec);
        if (stat == null) return Component.literal(ItemSpecs.readable(spec));
        var value = stat.getValue();
        // Custom stats hold a ResourceLocation as their value; "minecraft:play_time" reads the key
        // "stat.minecraft.play_time".
        if (value instanceof ResourceLocation id)
            return Component.translatable("stat." + id.toString().replace(':', '.'));
        var thing = value instanceof net.minecraft.world.level.block.Block b ? b.getName()
            : value instanceof net.minecraft.world.item.Item i ? i.getDescription()
            : value instanceof EntityType<?> e ? e.getDescription()
            : Component.literal(String.valueOf(value));
        return Component.translatable("slate_quests.task.stat.of", thing, stat.getType().getDisplayName());
    }

    /** A count in the stat's own format ("10h 18m", "12.5 km"), or the raw number when the spec does not
     *  resolve. */
    public static String statCount(String spec, long count) {
        var stat = stat(spec);
        return stat == null ? Long.toString(count) : stat.format(toInt(count));
    }

    /**
     * Stat formatting takes an int, so longs are clamped to the int range rather than wrapped.
     */
    private static int toInt(long n) { return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, n)); }

    public static Component label(Reward reward) {
        if (!reward.title.isBlank()) return text(reward.title);
        return switch (reward.type) {
            case "all" -> Component.translatable("slate_quests.reward.all", reward.choices.size());
            // A bonus shows a range from count to count plus bonus; a single item with no bonus
            // shows only its name.
            case "item" -> reward.bonus > 0
                ? Component.translatable("slate_quests.reward.item.bonus",
                    reward.count, reward.count + reward.bonus, ItemSpecs.name(reward.item))
                : reward.count > 1
                ? Component.translatable("slate_quests.reward.item", reward.count, ItemSpecs.name(reward.item))
                : ItemSpecs.name(reward.item);
            case "xp" -> Component.translatable(
                reward.levels ? "slate_quests.reward.xp.levels" : "slate_quests.reward.xp.points", reward.xp);
            case "command" -> Component.translatable("slate_quests.reward.command");
            case "loot" -> Component.translatable("slate_quests.reward.loot");
            case "choice" -> Component.translatable("slate_quests.reward.choice", reward.choices.size());
            case "random" -> reward.rolls > 1
                ? Component.translatable("slate_quests.reward.random.rolls", reward.rolls)
                : Component.translatable("slate_quests.reward.random");
            case "toast" -> reward.text.isBlank()
                ? Component.translatable("slate_quests.reward.toast") : text(reward.text);
            case "currency" -> Component.translatable("slate_quests.reward.currency", reward.count);
            case "stage" -> Component.translatable(reward.remove
                ? "slate_quests.reward.stage.remove" : "slate_quests.reward.stage", ItemSpecs.readable(reward.value));
            case "counter" -> Component.translatable("slate_quests.reward.counter",
                reward.count, ItemSpecs.readable(reward.value));
            case "team_xp" -> Component.translatable("slate_quests.reward.team_xp", reward.xp);
            case "advancement" -> Component.translatable("slate_quests.reward.advancement",
                ItemSpecs.readable(reward.advancement));
            case "custom" -> Component.translatable("slate_quests.reward.custom", ItemSpecs.readable(reward.value));
            default -> Component.literal(reward.type);
        };
    }

    private QuestText() {}
}

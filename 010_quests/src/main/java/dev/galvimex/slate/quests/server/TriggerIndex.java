package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Every task of the book, read once and filed by what sets it off: the engine asks
 * "which open tasks does breaking this block count for" without walking the book.
 *
 * <p>Tasks whose target cannot be read are listed in {@link #unreadable}, one line each as
 * {@code <chapter>/<quest> task <n>: <why>}; they stay in place (so task indexes hold) but are
 * never set off by the game.
 */
final class TriggerIndex {

    /**
     * Shared empty result. Being zero-length, it can go to every caller, and it also serves as the
     * type argument for toArray.
     */
    private static final Ref[] NONE = new Ref[0];

    /** One task of one quest, with its target read. */
    static final class Ref {
        final String key;
        final BookIndex.Entry entry;
        /**
         * Position in the quest's task list, counted from 0. Messages in unreadable count from 1.
         */
        final int index;
        final Task task;
        /** For item, craft and consumed tasks: what counts. */
        @Nullable Specs.ItemSpec item;
        /** For stat tasks. */
        @Nullable Stat<?> stat;
        /** The advancement, or the dimension of a location task. */
        @Nullable ResourceLocation id;
        /** What an observe, kill, break, place or fluid task names. */
        @Nullable Specs.Named thing;
        /** Whether an observe task looks at a block rather than an entity. */
        boolean block;
        /**
         * For location tasks. Each stays null when the task leaves that part blank.
         */
        @Nullable Specs.Named biome;
        @Nullable Specs.Named structure;

        Ref(String key, BookIndex.Entry entry, int index, Task task) {
            this.key = key;
            this.entry = entry;
            this.index = index;
            this.task = task;
        }

        @Override
        public String toString() {
            return key + "#" + index;
        }
    }

    /** One quest's tasks: all of them in order, those read by polling, and those watched by gaze. */
    static final class Tasks {
        /**
         * Indexed by task position, with one entry per task, readable or not.
         */
        final Ref[] all;
        /**
         * Stat, advancement, location, stage, counter and team tasks, plus fluid and XP tasks that
         * are kept rather than handed in.
         */
        final Ref[] looked;
        final Ref[] observed;

        Tasks(Ref[] all, Ref[] looked, Ref[] observed) {
            this.all = all;
            this.looked = looked;
            this.observed = observed;
        }
    }

    /**
     * Refs filed by the thing that sets them off. Refs naming one thing are filed under it; refs
     * naming a tag (or anything) are tested against each thing asked about, and the answer kept
     * until {@link #forget}.
     */
    static final class ByThing<T> {
        /**
         * Wraps a thing as a holder so tag specs can be tested against it.
         */
        private final Function<T, Holder<T>> holder;
        private final ResourceKey<? extends Registry<T>> registry;
        private final Map<T, List<Ref>> exact = new HashMap<>();
        private final List<Ref> wide = new ArrayList<>();
        /**
         * Answers by thing. They depend on tags, so they hold only until forget.
         */
        private final Map<T, Ref[]> asked = new HashMap<>();

        ByThing(Function<T, Holder<T>> holder, ResourceKey<? extends Registry<T>> registry) {
            this.holder = holder;
            this.registry = registry;
        }

        void add(T thing, Ref ref) {
            exact.computeIfAbsent(thing, k -> new ArrayList<>()).add(ref);
        }

        void addWide(Ref ref) {
            wide.add(ref);
        }

        /** The refs this thing sets off; never null. */
        Ref[] of(T thing) {
            // A null thing is answered with NONE before the cache, so null is never a key.
            if (thing == null) return NONE;
            Ref[] known = asked.get(thing);
            if (known != null) return known;
            // A copy, so adding wide refs never grows the exact list.
            List<Ref> out = new ArrayList<>(exact.getOrDefault(thing, List.of()));
            if (!wide.isEmpty()) {
                // Done once per uncached thing, and only when some wide ref has to be tested.
                Holder<T> h = holder.apply(thing);
                for (Ref r : wide) {
                    // Item refs without a single item are narrowed by the stack, by whoever asks.
                    if (r.thing == null || r.thing.matches(h, registry)) out.add(r);
                }
            }
            // toArray with a zero-length array allocates one of the right size. Empty answers
            // share NONE.
            Ref[] made = out.isEmpty() ? NONE : out.toArray(NONE);
            // Empty answers are cached too, so a thing matching nothing is not tested again.
            asked.put(thing, made);
            return made;
        }

        boolean isEmpty() {
            return exact.isEmpty() && wide.isEmpty();
        }

        void forget() {
            asked.clear();
        }
    }

    final List<String> unreadable = new ArrayList<>();
    /**
     * One filing per trigger. A consumed item task is filed in none of them, so holding the item
     * never sets it off.
     */
    final ByThing<EntityType<?>> kills = new ByThing<>(
            type -> BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type), Registries.ENTITY_TYPE);
    final ByThing<Item> crafted = new ByThing<>(BuiltInRegistries.ITEM::wrapAsHolder, Registries.ITEM);
    final ByThing<Item> held = new ByThing<>(BuiltInRegistries.ITEM::wrapAsHolder, Registries.ITEM);
    final ByThing<Block> breaks = new ByThing<>(BuiltInRegistries.BLOCK::wrapAsHolder, Registries.BLOCK);
    final ByThing<Block> places = new ByThing<>(BuiltInRegistries.BLOCK::wrapAsHolder, Registries.BLOCK);

    private final Map<String, Tasks> tasks = new HashMap<>();
    private final Map<String, List<Ref>> customs = new HashMap<>();
    /**
     * Keyed by the quest key as resolved against the waiting task's chapter.
     */
    private final Map<String, List<Ref>> questTasks = new HashMap<>();
    /**
     * Keyed by the chapter id exactly as the task writes it.
     */
    private final Map<String, List<Ref>> chapterTasks = new HashMap<>();
    /**
     * A LinkedHashSet, so a chapter naming the same quest twice is listed once, in chapter order.
     */
    private final Map<String, Set<String>> requiredBy = new HashMap<>();
    private final Map<String, List<String>> looseTrees = new HashMap<>();

    TriggerIndex(BookIndex index, HolderLookup.Provider registries) {
        for (BookIndex.Entry e : index.all()) {
            List<Task> list = e.quest().tasks;
            Ref[] all = new Ref[list.size()];
            List<Ref> looked = new ArrayList<>();
            List<Ref> observed = new ArrayList<>();
            // Every task gets a Ref even when its target cannot be read, so ref(key, n) lines up
            // with the quest's own list.
            for (int i = 0; i < all.length; i++) {
                Ref r = new Ref(e.key(), e, i, list.get(i));
                all[i] = r;
                read(r, registries, looked, observed);
            }
            tasks.put(e.key(), new Tasks(all, looked.toArray(NONE), observed.toArray(NONE)));
        }
        for (Chapter c : index.book().chapters.values()) {
            for (String required : c.requires) {
                // Keyed by the requirement as resolved against this chapter's id.
                requiredBy.computeIfAbsent(Ids.resolve(c.id, required), k -> new LinkedHashSet<>()).add(c.id);
            }
            // A subtree without a gateway opens along with its parent chapter.
            if (c.isSubtree() && index.gateways(c.id).isEmpty()) {
                looseTrees.computeIfAbsent(c.parent, k -> new ArrayList<>()).add(c.id);
            }
        }
    }

    /** Reads one task's target and files it by its trigger. */
    private void read(Ref r, HolderLookup.Provider registries, List<Ref> looked, List<Ref> observed) {
        Task t = r.task;
        switch (t.type) {
            case Task.ITEM -> {
                // Null when the spec reads empty. items() has already reported it, so the task is
                // filed nowhere.
                r.item = items(r, t.item, registries);
                if (r.item != null && !t.consume) file(held, r, r.item);
            }
            case Task.CRAFT -> {
                r.item = items(r, t.item, registries);
                if (r.item != null) file(crafted, r, r.item);
            }
            case Task.KILL -> thing(kills, r, t.entity, BuiltInRegistries.ENTITY_TYPE, "entity");
            case Task.BREAK -> thing(breaks, r, t.block, BuiltInRegistries.BLOCK, "block");
            case Task.PLACE -> thing(places, r, t.block, BuiltInRegistries.BLOCK, "block");
            case Task.OBSERVE -> {
                // A non-blank block name makes this a block observation; otherwise the entity name
                // is used.
                r.block = !t.block.isBlank();
                String what = r.block ? t.block : t.entity;
                r.thing = Specs.named(what);
                // A tag is accepted without checking. A single id must exist in the block or
                // entity registry.
                boolean known = r.thing != null && (r.thing.tag() || (r.block
                        ? BuiltInRegistries.BLOCK.containsKey(r.thing.id())
                        : BuiltInRegistries.ENTITY_TYPE.containsKey(r.thing.id())));
                if (!known) bad(r, "nothing to look at (\"" + what + "\")");
                else observed.add(r);
            }
            case Task.STAT -> {
                r.stat = stat(t.stat);
                if (r.stat == null) bad(r, "no statistic \"" + t.stat + "\"");
                else looked.add(r);
            }
            case Task.ADVANCEMENT -> {
                // Trimmed before parsing. A blank name is refused whatever tryParse makes of it.
                r.id = ResourceLocation.tryParse(t.advancement.trim());
                if (r.id == null || t.advancement.isBlank()) bad(r, "no advancement \"" + t.advancement + "\"");
                else looked.add(r);
            }
            case Task.LOCATION -> {
                // Dimension, biome and structure are each optional. A task with all three blank is
                // still read as fine and polled.
                boolean ok = true;
                if (!t.dimension.isBlank()) {
                    r.id = ResourceLocation.tryParse(t.dimension.trim());
                    ok = r.id != null;
                }
                if (!t.biome.isBlank()) {
                    r.biome = Specs.named(t.biome);
                    ok &= r.biome != null;
                }
                if (!t.structure.isBlank()) {
                    r.structure = Specs.named(t.structure);
                    ok &= r.structure != null;
                }
                if (!ok) bad(r, "a place that cannot be read");
                else looked.add(r);
            }
            case Task.FLUID -> {
                r.thing = Specs.named(t.fluid);
                r.block = true;
                // && binds tighter than ||: refused when nothing was read, or when a single id is
                // not a registered fluid. Tags pass.
                if (r.thing == null || !r.thing.tag() && !BuiltInRegistries.FLUID.containsKey(r.thing.id())) {
                    bad(r, "no fluid \"" + t.fluid + "\"");
                } else if (!t.consume) {
                    // A fluid task that is handed in is read but not polled.
                    looked.add(r);
                }
            }
            case Task.XP -> {
                if (!t.consume) looked.add(r);
            }
            // Polled with no target to read.
            case Task.STAGE, Task.COUNTER, Task.TEAM -> looked.add(r);
            // Keyed by the task's value exactly as written.
            case Task.CUSTOM -> customs.computeIfAbsent(t.value, k -> new ArrayList<>()).add(r);
            case Task.QUEST -> questTasks.computeIfAbsent(Ids.resolve(r.entry.chapter().id, t.quest), k -> new ArrayList<>()).add(r);
            case Task.CHAPTER -> chapterTasks.computeIfAbsent(t.chapter, k -> new ArrayList<>()).add(r);
            // Filed nowhere; nothing here sets these off.
            case Task.CHECKMARK, Task.ENERGY -> { }
            // Reported, but the Ref stays in the quest's list so task positions hold.
            default -> bad(r, "an unknown kind \"" + t.type + "\"");
        }
    }

    private @Nullable Specs.ItemSpec items(Ref r, String spec, HolderLookup.Provider registries) {
        Specs.ItemSpec read = Specs.item(spec, registries);
        if (read.isEmpty()) {
            bad(r, "no item \"" + spec + "\"");
            return null;
        }
        return read;
    }

    private static void file(ByThing<Item> by, Ref r, Specs.ItemSpec spec) {
        // No fixed item list: the ref is tested against every item asked about.
        if (spec.items == null) {
            by.addWide(r);
        } else {
            // One spec can file the same ref under several items.
            for (Item item : spec.items) by.add(item, r);
        }
    }

    /** Files a kill, break or place ref under the thing it names; an empty name counts any. */
    private <T> void thing(ByThing<T> by, Ref r, String name, Registry<T> registry, String what) {
        // r.thing stays null, which ByThing.of counts as matching everything.
        if (name.isBlank()) {
            by.addWide(r);
            return;
        }
        r.thing = Specs.named(name);
        if (r.thing == null) {
            bad(r, "no " + what + " \"" + name + "\"");
        } else if (r.thing.tag()) {
            by.addWide(r);
        } else if (!registry.containsKey(r.thing.id())) {
            // A single id unknown to the registry is reported and filed nowhere.
            bad(r, "no " + what + " \"" + name + "\"");
        } else {
            by.add(registry.get(r.thing.id()), r);
        }
    }

    /** {@code <stat type>/<stat>}, as the book writes statistics. */
    private static @Nullable Stat<?> stat(String name) {
        // "minecraft:mined/minecraft:stone" gives type minecraft:mined and value minecraft:stone.
        // With no slash, slash + 1 is 0, so "jump" reads as minecraft:custom / minecraft:jump.
        // Only the first slash splits.
        int slash = name.indexOf('/');
        ResourceLocation type = ResourceLocation.tryParse(slash < 0 ? "minecraft:custom" : name.substring(0, slash).trim());
        ResourceLocation value = ResourceLocation.tryParse(name.substring(slash + 1).trim());
        if (type == null || value == null || !BuiltInRegistries.STAT_TYPE.containsKey(type)) return null;
        return stat(BuiltInRegistries.STAT_TYPE.get(type), value);
    }

    /**
     * Captures T so the registry entry and type.get agree. A value the type's registry lacks gives
     * null rather than a default entry.
     */
    private static <T> @Nullable Stat<T> stat(StatType<T> type, ResourceLocation value) {
        Registry<T> registry = type.getRegistry();
        return registry.containsKey(value) ? type.get(registry.get(value)) : null;
    }

    private void bad(Ref r, String why) {
        // For example "ch/q task 3: ..." for index 2.
        unreadable.add(r.key + " task " + (r.index + 1) + ": " + why);
    }

    /** The quest's tasks, or null for a quest the book does not have. */
    @Nullable Tasks tasks(String key) {
        return tasks.get(key);
    }

    /** One task of a quest, or null. */
    @Nullable Ref ref(String key, int task) {
        Tasks t = tasks.get(key);
        // A negative or too-large task number gives null instead of throwing.
        return t == null || task < 0 || task >= t.all.length ? null : t.all[task];
    }

    /** Custom tasks of that name, which other mods count through the API. */
    Iterable<Ref> customs(String name) {
        // Empty for a name no task uses. Otherwise the index's own list.
        return customs.getOrDefault(name, List.of());
    }

    /** The {@code quest} tasks waiting on this quest. */
    Iterable<Ref> questTasks(String questKey) {
        return questTasks.getOrDefault(questKey, List.of());
    }

    /** The {@code chapter} tasks waiting on this chapter. */
    Iterable<Ref> chapterTasks(String chapterId) {
        return chapterTasks.getOrDefault(chapterId, List.of());
    }

    /** The chapters that require this quest. */
    Iterable<String> requiredBy(String questKey) {
        return requiredBy.getOrDefault(questKey, Set.of());
    }

    /** The subtrees without a gateway that open along with this chapter. */
    Iterable<String> looseTrees(String chapterId) {
        return looseTrees.getOrDefault(chapterId, List.of());
    }

    /** Drops what was worked out from tags, after the datapacks changed. */
    void forget() {
        kills.forget();
        crafted.forget();
        held.forget();
        breaks.forget();
        places.forget();
    }
}

package dev.galvimex.slate.quests.server.adv;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.server.BookDoor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * Turns an advancement tree into a Slate chapter, recording in the account what could not be
 * carried over as it was.
 */
public final class AdvConverter {

    /** The longest description still kept as a one-line subtitle. */
    private static final int SUBTITLE_MAX = 72;

    /** The most tasks one converted quest may hold. */
    private static final int MAX_TASKS = 64;

    /** The most rewards one converted quest keeps. */
    private static final int MAX_REWARDS = 64;

    /** More recipe rewards than this are rolled into one "all" reward. */
    private static final int RECIPES_APART = 12;

    /** A layout wider or taller than this is focused on its root quest. */
    private static final float FOCUS_W = 16.0F;
    private static final float FOCUS_H = 9.0F;

    /** What one conversion produced, and the account of it. */
    public record Made(Chapter chapter, AdvAccount account) {}

    private final MinecraftServer server;
    private final HolderLookup.Provider registries;
    private final AdvCriteria criteria;

    public AdvConverter(MinecraftServer server) {
        this.server = server;
        this.registries = server.registryAccess();
        this.criteria = new AdvCriteria(server);
    }

    /** The default chapter id for a root: its namespace, then its path past any {@code /root}. */
    public static String chapterId(ResourceLocation root) {
        String path = root.getPath();
        if (path.endsWith("/root")) {
            path = path.substring(0, path.length() - "/root".length());
        } else if (path.equals("root")) {
            path = "";
        }
        return valid(root.getNamespace() + (path.isEmpty() ? "" : "_" + path), "advancements");
    }

    /** Lowercases to the ids the store accepts; over-long is cut and disambiguated by hash. */
    static String valid(String text, String fallback) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        String id = sb.toString();
        if (id.isEmpty()) {
            id = fallback;
        }
        if (id.length() > 64) {
            // Past 64 characters the id keeps its first 55, a dash and the 8 hex digits of the
            // input's hash: 55 + 1 + 8 = 64. The hash is taken of the raw text, so two long inputs
            // that share a prefix still tend to differ.
            id = id.substring(0, 55) + "-" + String.format("%08x", text.hashCode());
        }
        return id;
    }

    /** The quest id for one advancement: path-derived, namespaced when foreign, unique in the tree. */
    private static String questId(ResourceLocation root, ResourceLocation id, Set<String> used) {
        String path = id.getPath();
        int slash = root.getPath().lastIndexOf('/');
        String folder = slash < 0 ? "" : root.getPath().substring(0, slash + 1);
        if (!folder.isEmpty() && path.startsWith(folder) && path.length() > folder.length()) {
            path = path.substring(folder.length());
        }
        String base = path.replace('/', '.');
        if (!id.getNamespace().equals(root.getNamespace())) {
            base = id.getNamespace() + "." + base;
        }
        base = valid(base, "quest");
        String out = base;
        for (int n = 2; !used.add(out); n++) {
            String tail = "_" + n;
            // The base is trimmed so the numbered id stays within 64 characters; a 63-character
            // base taking "_12" is cut to 61 first. The loop stops at the first suffix the set has
            // not yet seen, and that suffix is added to the set.
            out = (base.length() + tail.length() > 64 ? base.substring(0, 64 - tail.length()) : base) + tail;
        }
        return out;
    }

    /**
     * Converts the tree rooted at {@code root}. Every node with display info becomes a quest;
     * the root's quest is the anchor of the chapter.
     */
    public Made convert(AdvancementNode root, AdvOptions options, String chapterId, String title) {
        ResourceLocation rootId = root.holder().id();
        DisplayInfo rootDisplay = root.advancement().display().orElseThrow();
        AdvAccount account = new AdvAccount();
        account.root = rootId.toString();
        account.chapter = chapterId;

        Chapter c = new Chapter();
        c.id = chapterId;
        c.title = title.isBlank() ? line(rootDisplay.getTitle(), options.keys, rootId.getPath()) : title;
        c.subtitle = line(rootDisplay.getDescription(), options.keys, "");
        c.icon = icon(rootDisplay.getIcon(), "minecraft:book");
        c.backdrop = rootDisplay.getBackground().map(ResourceLocation::toString).orElse("");
        c.shape = Quest.Shape.ROUNDED;
        c.sync = options.advancementKind() ? Quest.Sync.PLAYER : Quest.Sync.TEAM;
        account.title = c.title;

        Set<String> used = new HashSet<>();
        Deque<AdvancementNode> nodes = new ArrayDeque<>();
        Deque<String> parents = new ArrayDeque<>();
        nodes.push(root);
        parents.push("");
        float ox = rootDisplay.getX();
        float oy = rootDisplay.getY();
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        String first = "";
        while (!nodes.isEmpty()) {
            AdvancementNode node = nodes.pop();
            String parent = parents.pop();
            DisplayInfo d = node.advancement().display().orElse(null);
            if (d == null) {
                // The parent id is not replaced here, so this node's children take the nearest
                // visible ancestor as their dependency. An invisible root leaves them with no
                // parent at all.
                account.skipped++; // a node without display info; its children hang off its parent
            } else {
                Quest q = quest(rootId, node, d, parent, options, used, account);
                // a visible quest under a parent that is not visible follows the parent's visibility
                Quest above = parent.isEmpty() ? null : c.quest(parent);
                if (above != null && !options.free() && q.visibility == Quest.Visibility.VISIBLE
                        && above.visibility != Quest.Visibility.VISIBLE) {
                    q.visibility = Quest.Visibility.FOLLOW;
                }
                // Positions are measured from the root, so the root sits at 0,0. For that reason
                // the bounds can start at zero and still include it.
                q.x = tidy((d.getX() - ox) * options.spacing);
                q.y = tidy((d.getY() - oy) * options.spacing);
                minX = Math.min(minX, q.x);
                minY = Math.min(minY, q.y);
                maxX = Math.max(maxX, q.x);
                maxY = Math.max(maxY, q.y);
                // first is only set when the root has display info. convert() requires that
                // anyway, since orElseThrow on the root display fails without it.
                if (node == root) {
                    first = q.id;
                    if (!options.advancementKind()) {
                        q.shape = Quest.Shape.HEXAGON; // the root quest wears the anchor shape
                        q.size = 1.4F;
                    }
                }
                c.quests.add(q);
                parent = q.id;
            }

            // children are pushed last-first so siblings pop in their sorted order
            List<AdvancementNode> children = new ArrayList<>();
            for (AdvancementNode child : node.children()) {
                children.add(child);
            }
            // Siblings are ordered top to bottom, then left to right, and then by id, so equal
            // positions still give the same order on every run.
            children.sort(Comparator
                    .comparingDouble((AdvancementNode n) -> n.advancement().display().map(DisplayInfo::getY).orElse(0F))
                    .thenComparingDouble(n -> n.advancement().display().map(DisplayInfo::getX).orElse(0F))
                    .thenComparing(n -> n.holder().id().toString()));
            for (int i = children.size() - 1; i >= 0; i--) {
                nodes.push(children.get(i));
                parents.push(parent);
            }
        }

        // a layout wider or taller than one view is focused on the root quest
        if (maxX - minX > FOCUS_W || maxY - minY > FOCUS_H) {
            c.focus = first;
        }
        // This runs before the unreadable check, so the book judges the quests as they will be
        // stored.
        c.sanitize();

        // quests the book cannot read fall back to their whole advancement as the one task
        for (String unreadable : BookDoor.unreadable(c)) {
            Quest q = c.quest(unreadable);
            if (q == null) {
                continue;
            }
            // The first tag is the advancement id added in quest(). A quest without tags is left
            // as it is.
            String id = tagged(q);
            if (id.isEmpty()) {
                continue;
            }
            // This must come before the re-keep below, or the quest would be counted once under
            // its first diagnosis and again as kept.
            wasCounted(account, q); // undo its earlier count so it is not counted twice
            q.tasks.clear();
            q.anyTask = false;
            q.tasks.add(advancement(id, ""));
            account.kept++;
            account.mark(q.id, "kept", "unreadable");
        }
        // The totals are recounted from the final quests, because keeps and fallbacks may have
        // replaced tasks after they were first counted.
        account.quests = c.quests.size();
        account.tasks = 0;
        account.rewards = 0;
        for (Quest q : c.quests) {
            account.tasks += q.tasks.size();
            account.rewards += q.rewards.size();
        }
        return new Made(c, account);
    }

    /** Forgets what one quest was counted as, so a later diagnosis does not count it twice. */
    private static void wasCounted(AdvAccount account, Quest q) {
        String mark = account.marks.remove(q.id);
        account.why.remove(q.id);
        // A quest with no mark was counted as translated, because only the translated path in
        // tasks() skips mark().
        if (mark == null) {
            account.translated--;
        } else if ("partly".equals(mark)) {
            account.partly--;
        } else {
            account.kept--;
        }
    }

    private static String tagged(Quest q) {
        return q.tags.isEmpty() ? "" : q.tags.get(0);
    }

    private static float tidy(float v) {
        // Rounding is to hundredths, so 1.234 becomes 1.23. A result of -0.0 is turned into 0 so
        // it does not print with a minus sign.
        float r = Math.round(v * 100F) / 100F;
        return r == 0F ? 0F : r;
    }

    /** Transcribes one node into a quest, with its tasks and rewards. */
    private Quest quest(ResourceLocation rootId, AdvancementNode node, DisplayInfo d, String parent,
            AdvOptions options, Set<String> used, AdvAccount account) {
        ResourceLocation id = node.holder().id();
        Advancement advancement = node.advancement();
        Quest q = new Quest();
        q.id = questId(rootId, id, used);
        q.title = line(d.getTitle(), options.keys, id.getPath());

        // a short single-line description is the subtitle; anything longer is the description
        String said = d.getDescription().getString().strip();
        // The strip and length check use the plain text. A line that qualifies here is still
        // written through line(), so it may end up stored as a key.
        if (said.length() <= SUBTITLE_MAX && said.indexOf('\n') < 0) {
            q.subtitle = line(d.getDescription(), options.keys, "");
        } else if (options.keys && key(d.getDescription()) != null) {
            q.description.add("{" + key(d.getDescription()) + "}");
        } else {
            for (String paragraph : said.split("\n")) {
                q.description.add(rich(paragraph));
            }
        }
        q.icon = icon(d.getIcon(), "");
        q.frame = d.getType() == AdvancementType.GOAL ? Quest.Frame.GOAL
                : d.getType() == AdvancementType.CHALLENGE ? Quest.Frame.CHALLENGE : Quest.Frame.TASK;
        if (options.advancementKind()) {
            q.kind = Quest.Kind.ADVANCEMENT;
        } else if (q.frame == Quest.Frame.GOAL) {
            q.shape = Quest.Shape.DIAMOND;
            q.size = 1.2F;
        } else if (q.frame == Quest.Frame.CHALLENGE) {
            q.shape = Quest.Shape.STAR;
            q.size = 1.4F;
        }
        if (!parent.isEmpty()) {
            q.deps.add(parent);
        }
        q.looseDeps = options.free();
        if (d.isHidden()) {
            // With loose dependencies a hidden quest has nothing to reveal it, so it becomes
            // invisible rather than hidden.
            q.visibility = options.free() ? Quest.Visibility.INVISIBLE : Quest.Visibility.HIDDEN;
            account.hidden++;
        }
        q.silent = !d.shouldShowToast() && !d.shouldAnnounceChat();
        q.tags.add(id.toString());

        tasks(q, id, advancement, options, account);
        if (options.rewards) {
            q.rewards.addAll(rewards(advancement.rewards()));
        }
        return q;
    }

    /** A task done by the advancement itself, or by one of its criteria when one is named. */
    private static Task advancement(String id, String criterion) {
        Task t = new Task();
        t.type = "advancement";
        t.advancement = id;
        t.criterion = criterion;
        return t;
    }

    /** Translates the requirements into tasks, or keeps the advancement itself as the task. */
    private void tasks(Quest q, ResourceLocation id, Advancement advancement, AdvOptions options,
            AdvAccount account) {
        String name = id.toString();
        List<List<String>> groups = advancement.requirements().requirements();
        if (!options.translate()) {
            keep(q, name, account, "off");
            return;
        }
        if (groups.isEmpty()) {
            keep(q, name, account, "no_criteria");
            return;
        }

        // When every group holds one criterion, all of them are required, each on its own.
        boolean single = true;
        for (List<String> group : groups) {
            if (group.size() != 1) {
                single = false;
            }
        }

        List<Task> tasks = new ArrayList<>();
        List<String> missed = new ArrayList<>(); // the triggers staying as triggers, for the account
        int own = 0; // criteria said as tasks of their own
        int left = 0; // criteria kept as advancement tasks: triggers
        boolean any = false;
        if (single) {
            for (List<String> group : groups) {
                String criterion = group.get(0);
                AdvCriteria.Piece piece = piece(advancement, criterion);
                if (piece.said()) {
                    tasks.addAll(piece.tasks());
                    own++;
                } else {
                    tasks.add(advancement(name, criterion));
                    missed.add(piece.why());
                    left++;
                }
            }
        } else if (groups.size() == 1) {
            any = true;
            for (String criterion : groups.get(0)) {
                AdvCriteria.Piece piece = piece(advancement, criterion);
                // a criterion said with no tasks settles the whole any-of
                if (piece.said() && piece.tasks().isEmpty()) {
                    // Every earlier task and count is dropped. own=1 keeps the result from reading
                    // as a trigger-only advancement, so the quest ends up with no tasks and is
                    // counted as translated.
                    tasks.clear();
                    any = false;
                    own = 1;
                    left = 0;
                    missed.clear();
                    break;
                }
                // An any-of can only take a criterion that maps to exactly one task. If it mapped
                // to several, the alternative could not be expressed as one choice.
                if (piece.said() && piece.tasks().size() == 1) {
                    tasks.add(piece.tasks().get(0));
                    own++;
                } else {
                    tasks.add(advancement(name, criterion));
                    // a criterion said as several tasks is recorded by its trigger
                    missed.add(piece.said() ? trigger(advancement, criterion) : piece.why());
                    left++;
                }
            }
        } else {
            // several groups: a one-criterion group is read alone, a larger one must be an either-of
            for (List<String> group : groups) {
                if (group.size() == 1) {
                    AdvCriteria.Piece piece = piece(advancement, group.get(0));
                    if (piece.said()) {
                        tasks.addAll(piece.tasks());
                        own++;
                    } else {
                        tasks.add(advancement(name, group.get(0)));
                        missed.add(piece.why());
                        left++;
                    }
                    continue;
                }
                // Any group that cannot be made an either-of gives up the whole translation, even
                // when groups before it were already read.
                Task either = either(advancement, group);
                if (either == null) {
                    keep(q, name, account, "requirements");
                    return;
                }
                tasks.add(either);
                own++;
            }
        }
        // The limit is checked before triggers are recorded, so a quest kept as too_many leaves no
        // trigger entries behind.
        if (tasks.size() > MAX_TASKS) {
            keep(q, name, account, "too_many");
            return;
        }
        for (String trigger : missed) {
            account.trigger(trigger);
        }
        // Nothing translated: a lone trigger or an any-of keeps the whole advancement, while
        // several required triggers stay as their separate criteria.
        if (own == 0 && left > 0) {
            if (left == 1 || any) {
                keep(q, name, account, "trigger");
                return;
            }
            q.tasks.addAll(tasks);
            account.kept++;
            account.mark(q.id, "kept", "trigger");
            return;
        }
        q.tasks.addAll(tasks);
        // A lone remaining task needs no any-of flag.
        q.anyTask = any && tasks.size() > 1;
        if (left > 0) {
            account.partly++;
            account.mark(q.id, "partly", "trigger");
        } else {
            account.translated++;
        }
    }

    /** Kept as the advancement it was, with the reason recorded for the diagnosis. */
    private void keep(Quest q, String advancement, AdvAccount account, String why) {
        q.tasks.clear();
        q.anyTask = false;
        q.tasks.add(advancement(advancement, ""));
        account.kept++;
        account.mark(q.id, "kept", why);
    }

    /** What one criterion is, asked of the class that understands it. */
    private AdvCriteria.Piece piece(Advancement advancement, String name) {
        Criterion<?> criterion = advancement.criteria().get(name);
        return criterion == null ? AdvCriteria.Piece.cannot("unknown") : criteria.read(criterion);
    }

    /** The trigger id of a criterion, for the account. */
    private static String trigger(Advancement advancement, String name) {
        Criterion<?> criterion = advancement.criteria().get(name);
        return criterion == null ? "unknown" : AdvCriteria.triggerId(criterion);
    }

    /** An either-of of item criteria of one kind and count, or {@code null}. */
    @Nullable
    private Task either(Advancement advancement, List<String> group) {
        StringBuilder spec = new StringBuilder();
        String type = null;
        long count = -1;
        for (String name : group) {
            AdvCriteria.Piece piece = piece(advancement, name);
            // Every member must be one item or craft task of the same type and count. The items
            // are joined with " | ", so for example "a | b" with count 1.
            if (!piece.said() || piece.tasks().size() != 1) {
                return null;
            }
            Task t = piece.tasks().get(0);
            if (!t.is("item") && !t.is("craft")) {
                return null;
            }
            if ((type != null && !type.equals(t.type)) || (count >= 0 && count != t.count)) {
                return null;
            }
            type = t.type;
            count = t.count;
            if (spec.length() > 0) {
                spec.append(" | ");
            }
            spec.append(t.item);
        }
        // A group with no members leaves type unset, and the either-of cannot be built.
        if (type == null) {
            return null;
        }
        Task t = new Task();
        t.type = type;
        t.item = spec.toString();
        t.count = count;
        return t;
    }

    /** Transcribes the rewards. Recipe grants are collected and rolled into one "all" when many. */
    private List<Reward> rewards(AdvancementRewards given) {
        List<Reward> out = new ArrayList<>();
        if (given.experience() > 0) {
            Reward r = new Reward();
            r.type = "xp";
            r.xp = given.experience();
            out.add(r);
        }
        for (ResourceKey<LootTable> table : given.loot()) {
            Reward r = new Reward();
            r.type = "loot";
            r.loot = table.location().toString();
            out.add(r);
        }

        // One command per recipe, iconed by the recipe's result; more than RECIPES_APART of them
        // are rolled into a single "all" reward.
        List<Reward> recipes = new ArrayList<>();
        for (ResourceLocation recipe : given.recipes()) {
            Reward r = new Reward();
            r.type = "command";
            r.command = "recipe give {player} " + recipe;
            r.title = "{slate_quests.adv.reward.recipe}";
            RecipeHolder<?> holder = server.getRecipeManager().byKey(recipe).orElse(null);
            // When the recipe is not known to the server, the stack is empty and the icon falls
            // back to the knowledge book.
            ItemStack result = holder == null ? ItemStack.EMPTY : holder.value().getResultItem(registries);
            r.icon = result.isEmpty() ? "minecraft:knowledge_book"
                    : BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
            recipes.add(r);
        }
        // Thirteen or more recipes become one reward whose choices are the separate commands.
        // Twelve or fewer stay apart.
        if (recipes.size() > RECIPES_APART) {
            Reward all = new Reward();
            all.type = "all";
            all.title = "{slate_quests.adv.reward.recipes}";
            all.icon = "minecraft:knowledge_book";
            all.choices.addAll(recipes); // the same command lines, granted as one
            out.add(all);
        } else {
            out.addAll(recipes);
        }

        given.function().ifPresent(function -> {
            Reward r = new Reward();
            r.type = "command";
            r.command = "function " + function.getId();
            r.title = "{slate_quests.adv.reward.function}";
            r.icon = "minecraft:command_block";
            out.add(r);
        });

        // The cut keeps the earliest rewards, so xp and loot come first and a function reward is
        // the first to be lost.
        if (out.size() > MAX_REWARDS) {
            out.subList(MAX_REWARDS, out.size()).clear();
        }
        return out;
    }

    /** The bare translation key when the line shipped under one (so it may stay a key). */
    @Nullable
    private static String key(Component c) {
        // Only a plain key with no arguments and no siblings counts. Anything with a fallback
        // text, an empty key or a space in it is not returned as a key.
        if (c.getContents() instanceof TranslatableContents t && t.getArgs().length <= 0
                && c.getSiblings().isEmpty()) {
            if (t.getFallback() == null && !t.getKey().isEmpty() && t.getKey().indexOf(' ') < 0) {
                return t.getKey();
            }
            return null;
        }
        return null;
    }

    /** One display line in a form that survives {@code &} and will not re-read as a key. */
    private static String line(Component c, boolean keys, String fallback) {
        String key = keys ? key(c) : null;
        if (key != null) {
            return "{" + key + "}";
        }
        String s = c.getString().replace('\n', ' ').strip();
        if (s.isEmpty()) {
            return fallback;
        }
        // Ampersands are doubled so the stored text shows them literally.
        s = s.replace("&", "&&");
        if (s.length() > 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}'
                && s.indexOf(' ') < 0) {
            s = s + " "; // a braced one-word line would re-read as a translation key
        }
        return s;
    }

    /** A line of prose escaped so the rich text reader prints it as written. */
    private static String rich(String line) {
        StringBuilder sb = new StringBuilder(line.length() + 8);
        String s = line.strip();
        // Only the first character after stripping is checked for these markers.
        if (!s.isEmpty() && "#-•!".indexOf(s.charAt(0)) >= 0) {
            sb.append('\\'); // a leading sigil would start a bullet or a heading
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("\\*_~`[{&".indexOf(c) >= 0) {
                sb.append('\\'); // markup characters are escaped
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The display icon with its components, or the bare item id when it has none, when the
     * serialized form is too long, or when the serializer fails on the stack.
     */
    private String icon(ItemStack stack, String fallback) {
        if (stack.isEmpty()) {
            return fallback;
        }
        String plain = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (stack.getComponentsPatch().isEmpty()) {
            return plain;
        }
        try {
            String spec = new ItemInput(stack.getItemHolder(), stack.getComponentsPatch()).serialize(registries);
            // A serialized form longer than 1024 characters is dropped in favour of the bare item
            // id.
            return spec.length() > 1024 ? plain : spec;
        } catch (RuntimeException e) {
            return plain;
        }
    }
}

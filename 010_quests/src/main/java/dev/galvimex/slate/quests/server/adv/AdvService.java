package dev.galvimex.slate.quests.server.adv;

import com.google.gson.JsonObject;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.server.BookDoor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * What a conversion does to the book: which advancement trees are in the world, where a tree has
 * already become a chapter, and writing the quests of one or of several at once - taking back
 * the last conversion as a whole.
 */
public final class AdvService {
    public static final String NO_TREE = "no_tree";
    public static final String NOTHING_TO_UNDO = "nothing_to_undo";
    public static final String EDITED_SINCE = "edited_since";
    public static final String BAD_ID = "bad_id";
    /** Two of the trees of one batch would make the same chapter. */
    public static final String ID_TWICE = "id_twice";
    /** The answer to a tree with thousands of advancements is too big for the wire. */
    public static final String TOO_BIG = "too_big";

    private static final int UNDO_STEPS = 8;

    /** The answer the book shows at once. */
    public static final class Trees {
        public List<AdvTrees.Tree> trees = new ArrayList<>();
        /** Every group in the book, id to name. */
        public Map<String, String> groups = new LinkedHashMap<>();
        /** The chapters the last conversion wrote, which an undo would take back. */
        public List<String> undo = new ArrayList<>();
    }

    /** One tree as the options would make it. */
    public static final class Preview {
        public Chapter chapter = new Chapter();
        public AdvAccount account = new AdvAccount();
        /** Whether such a chapter already stands, or the tree would be made as a copy. */
        public boolean exists;
    }

    /** What a conversion gave. */
    public static final class Done {
        public List<AdvAccount> accounts = new ArrayList<>();
    }

    public record Result(boolean ok, String code, List<String> args, @Nullable Object data) {
        static Result ok(Object data, String... args) { return new Result(true, "ok", List.of(args), data); }
        static Result fail(String code, String... args) { return new Result(false, code, List.of(args), null); }
    }

    /** One chapter as the conversion found it, and as the conversion left it. */
    private record Was(String id, @Nullable String before, @Nullable String keptBefore, String written) {}

    /** What one conversion changed, so that it can be taken back whole. */
    private record Step(List<Was> chapters, @Nullable List<QuestBook.Group> groupsBefore, @Nullable String groupsAfter) {}

    // The last conversions, newest first; forgotten when the server changes.
    private static final Deque<Step> UNDO = new ArrayDeque<>();
    private static @Nullable MinecraftServer undoOf;

    private static Deque<Step> steps(MinecraftServer server) {
        // A new server instance, such as a new world in the same process, drops every remembered
        // undo so that none reaches into another book.
        if (undoOf != server) { UNDO.clear(); undoOf = server; }
        return UNDO;
    }

    public static Trees trees(MinecraftServer server) {
        Trees out = new Trees();
        QuestBook book = BookDoor.book();
        // The stored roots tell which standing chapter a tree was converted into before.
        Map<String, String> made = new LinkedHashMap<>();
        Map<String, AdvStore.Kept> kept = AdvStore.all();
        for (Map.Entry<String, AdvStore.Kept> k : kept.entrySet()) {
            // The book must still hold the chapter; if one root was kept under several chapters,
            // the first in the store wins.
            if (book != null && book.chapter(k.getKey()) != null) made.putIfAbsent(k.getValue().root, k.getKey());
        }
        for (AdvancementNode root : AdvTrees.roots(server)) {
            AdvTrees.Tree t = AdvTrees.describe(server, root);
            t.exists = book != null && book.chapter(t.chapter) != null;
            String chapter = made.get(t.root);
            if (chapter != null) {
                t.converted = chapter;
                // kept.get(chapter) is never null here, because made only holds ids taken from
                // kept.
                t.options = kept.get(chapter).options;
            }
            out.trees.add(t);
        }
        if (book != null) for (QuestBook.Group g : book.groups) out.groups.put(g.id, g.title);
        Step last = steps(server).peek();
        if (last != null) for (Was w : last.chapters()) out.undo.add(w.id());
        return out;
    }

    /** One chapter of a conversion, fully placed, for the preview and for the writing alike. */
    private record Plan(AdvancementNode root, String id, @Nullable Chapter standing, Chapter chapter, Chapter converted, AdvAccount account) {}

    /**
     * The chapter one tree becomes, without writing anything. Returns null, with the
     * problem filled in, when it cannot be made.
     */
    private static @Nullable Plan plan(AdvConverter converter, AdvancementNode root, AdvOptions options,
                                       QuestBook book, Set<String> taken, String[] problem) {
        ResourceLocation rootId = root.holder().id();
        AdvOptions.Name name = options.names.get(rootId.toString());
        String id = name != null && !name.id.isEmpty() ? name.id : AdvConverter.chapterId(rootId);
        if (!Ids.valid(id)) {
            problem[0] = BAD_ID;
            problem[1] = id;
            return null;
        }
        // A merge never goes into a chapter that some other tree made; it becomes a copy instead.
        Chapter standing = book.chapter(id);
        // Without a store entry, the root's id among a quest's tags counts as proof that this tree
        // made the chapter.
        boolean foreign = standing != null && AdvOptions.MERGE.equals(options.exists) && !madeFrom(standing, rootId);
        boolean copy = standing != null && (AdvOptions.COPY.equals(options.exists) || foreign);
        if (copy) {
            // `_2`, `_3` - the first that is free, in the book and in this batch.
            String base = id.replaceFirst("_\\d+$", "");
            for (int n = 2; book.chapter(id) != null || taken.contains(id); n++) {
                String tail = "_" + n;
                // Ids are capped at 64 characters by cutting the base, so with base "a" the tail
                // "_10" gives "a_10".
                id = (base.length() + tail.length() > 64 ? base.substring(0, 64 - tail.length()) : base) + tail;
            }
        }
        // taken holds every id of the batch so far, so two trees that resolve to the same chapter
        // fail before anything is written.
        if (!taken.add(id)) { problem[0] = ID_TWICE; problem[1] = id; return null; }

        AdvConverter.Made made = converter.convert(root, options, id, name == null ? "" : name.title);
        Chapter chapter = made.chapter();
        AdvAccount account = made.account();
        // Without a group named, a standing chapter keeps its group; it always keeps its place.
        chapter.group = options.group.isEmpty() && standing != null ? standing.group : options.group;
        if (standing != null) chapter.order = standing.order;
        chapter = BookDoor.cleaned(chapter);

        if (copy) { account.mode = "copy"; return new Plan(root, id, null, chapter, chapter, account); }
        if (standing == null) { account.mode = "new"; return new Plan(root, id, null, chapter, chapter, account); }
        if (AdvOptions.REPLACE.equals(options.exists)) {
            // The whole chapter is the tree, not what was once made of it: replaced means gone.
            account.mode = "replaced";
            return new Plan(root, id, standing, chapter, chapter, account);
        }
        account.mode = "merged";
        AdvStore.Kept kept = AdvStore.read(id);
        JsonObject baseChapter = kept == null ? null : kept.chapter;
        // The three-way merge uses the bare conversion kept from last time as its base; with no
        // base it has only the standing chapter and the new one.
        Chapter merged = BookDoor.cleaned(AdvMerge.merge(baseChapter, standing, chapter, account));
        // converted stays the bare conversion and is what gets stored, not the merged result.
        return new Plan(root, id, standing, merged, chapter, account);
    }

    /** Whether a chapter stands as the conversion of this very root - by the store or by the tag. */
    private static boolean madeFrom(Chapter chapter, ResourceLocation root) {
        AdvStore.Kept k = AdvStore.read(chapter.id);
        if (k != null) return root.toString().equals(k.root);
        for (Quest q : chapter.quests) if (q.tags.contains(root.toString())) return true;
        return false;
    }

    /** What the options would make of one tree, and what it would do to the book. */
    public static Result preview(MinecraftServer server, String root, AdvOptions options) {
        QuestBook book = BookDoor.book();
        if (book == null) return Result.fail("disabled");
        options.sanitize();
        List<AdvancementNode> found = AdvTrees.find(server, root);
        if (found.size() != 1) return Result.fail(NO_TREE, root);
        String[] problem = new String[2];
        Plan plan = plan(new AdvConverter(server), found.get(0), options, book, new HashSet<>(), problem);
        if (plan == null) return Result.fail(problem[0], problem[1]);
        Preview out = new Preview();
        out.chapter = plan.chapter();
        out.account = plan.account();
        // A copy has no standing chapter but still counts as existing, so the book can show that a
        // chapter of that id is already there.
        out.exists = plan.standing() != null || AdvOptions.COPY.equals(plan.account().mode);
        return Result.ok(out);
    }

    /**
     * Write the quests of every tree the roots name - one chapter each, under one group if
     * one is named. The whole batch is planned before anything is written. A failure
     * mid-write leaves what was already written.
     */
    public static Result convert(MinecraftServer server, List<String> rootList, AdvOptions options) {
        QuestBook book = BookDoor.book();
        if (book == null) return Result.fail("disabled");
        options.sanitize();
        // Present, and each at most once, whatever was named twice.
        List<AdvancementNode> roots = new ArrayList<>();
        for (String r : rootList) {
            List<AdvancementNode> found = AdvTrees.find(server, r);
            if (found.isEmpty()) return Result.fail(NO_TREE, r);
            // One name can match several roots; contains keeps each node once across the whole
            // list.
            for (AdvancementNode n : found) if (!roots.contains(n)) roots.add(n);
        }
        if (roots.isEmpty()) return Result.fail(NO_TREE, "");
        if (!options.group.isEmpty() && !Ids.valid(options.group)) return Result.fail(BAD_ID, options.group);

        AdvConverter converter = new AdvConverter(server);
        List<Plan> plans = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        String[] problem = new String[2];
        for (AdvancementNode root : roots) {
            Plan p = plan(converter, root, options, book, taken, problem);
            if (p == null) return Result.fail(problem[0], problem[1]);
            plans.add(p);
        }
        String code = "";
        // The group first: the chapters have to know that it is there.
        List<QuestBook.Group> groupsBefore = null;
        String groupsAfter = null;
        // The undo keeps groupsBefore only when this batch creates the group; with an existing
        // group it is left untouched.
        if (!options.group.isEmpty() && book.group(options.group) == null) {
            groupsBefore = new ArrayList<>(book.groups);
            QuestBook.Group made = new QuestBook.Group();
            made.id = options.group;
            // Without a title, the group is named after the mod of the first root and takes the
            // icon of its first chapter.
            made.title = options.groupTitle.isEmpty() ? AdvTrees.modName(roots.get(0).holder().id().getNamespace()) : options.groupTitle;
            made.icon = plans.get(0).chapter().icon;
            List<QuestBook.Group> groups = new ArrayList<>(book.groups);
            groups.add(made);
            code = BookDoor.groups(groups);
            if (!"ok".equals(code)) return Result.fail(code);
            groupsAfter = BookJson.GSON.toJson(book.groups);
        }
        // The next free place in the group's order, for every chapter that does not keep one.
        int order = -1;
        // Subtrees do not count; with no chapters in the group, order stays -1 and the first new
        // chapter gets 0.
        for (Chapter c : book.chapters.values()) if (!c.isSubtree() && c.group.equals(options.group)) order = Math.max(order, c.order);

        List<Was> done = new ArrayList<>();
        Done out = new Done();
        String failed = null;
        for (Plan plan : plans) {
            Chapter chapter = plan.chapter();
            // Standing chapters kept their place in plan; only new ones and copies take the next
            // free slot.
            if (plan.standing() == null) chapter.order = ++order;
            String before = plan.standing() == null ? null : BookJson.GSON.toJson(plan.standing());
            // The store's text is read before put, so the undo can put back exactly what it held,
            // including nothing.
            String keptBefore = AdvStore.text(plan.id());
            code = BookDoor.put(chapter);
            if (!"ok".equals(code)) { failed = code; break; }
            Chapter written = book.chapter(plan.id());
            // written is the chapter as the book holds it after put; undo compares against this
            // text to notice later edits.
            done.add(new Was(plan.id(), before, keptBefore, BookJson.GSON.toJson(written == null ? chapter : written)));
            AdvStore.Kept kept = new AdvStore.Kept();
            kept.root = plan.root().holder().id().toString();
            kept.at = System.currentTimeMillis();
            kept.options = options;
            // The bare conversion, not what the merge wrote: the next merge aligns against it to find what the operator has changed.
            kept.chapter = AdvMerge.tree(plan.converted());
            AdvStore.write(plan.id(), kept);
            out.accounts.add(plan.account());
            SlateQuests.LOGGER.info("[Slate Quests] the advancement tree {} is the chapter {} ({}): {} quests, {} with tasks of their own, {} partly, {} kept the advancement{}",
                    kept.root, plan.id(), plan.account().mode,
                    plan.account().quests, plan.account().translated, plan.account().partly, plan.account().kept,
                    (plan.account().triggers.isEmpty() ? "" : " (no task for: " + plan.account().triggersInWords(8) + ")")
                            + (plan.account().changes.isEmpty() ? "" : "; the merge changed " + String.join(", ", plan.account().changes)));
        }
        // Even a conversion that failed half way changed something: the undo has to know, or it
        // would take back less than was done.
        if (!done.isEmpty() || groupsBefore != null) {
            Deque<Step> steps = steps(server);
            steps.push(new Step(done, groupsBefore, groupsAfter));
            while (steps.size() > UNDO_STEPS) steps.removeLast();
        }
        // On failure the store and book keep the chapters written so far, and the step above lets
        // undo take them back.
        if (failed != null) return Result.fail(failed);
        int quests = 0, kept = 0;
        for (AdvAccount a : out.accounts) { quests += a.quests; kept += a.kept; }
        return Result.ok(out, Integer.toString(out.accounts.size()), Integer.toString(quests),
                Integer.toString(kept), out.accounts.get(0).chapter);
    }

    /**
     * Take back the last conversion. If any of its chapters was edited since, nothing
     * is taken back.
     */
    public static Result undo(MinecraftServer server) {
        QuestBook book = BookDoor.book();
        if (book == null) return Result.fail("disabled");
        Deque<Step> steps = steps(server);
        Step step = steps.peek();
        if (step == null) return Result.fail(NOTHING_TO_UNDO);
        for (Was w : step.chapters()) {
            Chapter now = book.chapter(w.id());
            // Checked for every chapter before anything changes, so an edited chapter leaves the
            // whole step untouched; a chapter that has since been removed does not block.
            if (now != null && !BookJson.GSON.toJson(now).equals(w.written())) return Result.fail(EDITED_SINCE, w.id());
        }
        // The step is popped before writing; if a write below fails, the chapters already restored
        // stay restored and the step is gone.
        steps.pop();
        int n = 0;
        String code;
        // Newest first, so that a tree twice over is left as it was before.
        for (int i = step.chapters().size() - 1; i >= 0; i--) {
            Was w = step.chapters().get(i);
            code = "ok";
            if (w.before() == null) {
                // A chapter the conversion created is removed; if it is already gone, nothing
                // needs doing.
                if (book.chapter(w.id()) != null) code = BookDoor.remove(w.id());
            } else {
                Chapter before = BookJson.GSON.fromJson(w.before(), Chapter.class);
                // The id is set from the record, not from the stored JSON, so the restored chapter
                // lands under the same key.
                before.id = w.id();
                code = BookDoor.put(before.sanitize());
            }
            if (!"ok".equals(code)) return Result.fail(code);
            // The store goes back to what it held before the conversion.
            AdvStore.restore(w.id(), w.keptBefore());
            n++;
        }
        // The groups are only taken back if the conversion is the last thing to have touched them.
        if (step.groupsBefore() != null && BookJson.GSON.toJson(book.groups).equals(step.groupsAfter())) {
            BookDoor.groups(step.groupsBefore());
        }
        SlateQuests.LOGGER.info("[Slate Quests] the last conversion of advancement trees was taken back ({} chapter(s))", n);
        return Result.ok(null, Integer.toString(n));
    }

    /** Drop every remembered undo whose chapters all lie under this id prefix. */
    static void forget(MinecraftServer server, String prefix) {
        // Steps with no chapters are never dropped, because allMatch on an empty list would always
        // match.
        steps(server).removeIf(s -> !s.chapters().isEmpty()
                && s.chapters().stream().allMatch(w -> w.id().startsWith(prefix)));
    }

    private AdvService() {}
}

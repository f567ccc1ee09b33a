/*
 * Builds the quest inspector as a series of collapsible sections: title and icon, tasks, rewards,
 * description, look, dependencies, subtree, behaviour and position. Each section's controls are
 * added only when `f.section` reports it open, and they show values read from the passed quest.
 * Every control writes back through `s.edit(id, …)`, so the lambda runs on whatever quest holds
 * that id at commit time rather than on the snapshot `q`. Several controls appear only when
 * another value allows them, such as cooldown for repeatable quests. The edits those other values
 * depend on (visibility, repeatable, dependency mode and list changes) pass `true` as the last
 * argument.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Sections of the quest inspector. */
final class QuestForm {

    /** Choices for {@code sync}; "chapter" follows the chapter's setting and is stored as {@code null}. */
    private static final List<String> SYNC = List.of("chapter", "team", "player");

    /**
     * Fills the form for one quest. It does nothing when the session has no working chapter or no
     * book, because several sections read chapter defaults or look up chapters.
     */
    static void build(Form f, EditSession s, Quest q) {
        Chapter work = s.work();
        QuestBook book = s.book();
        if (work == null || book == null) return;
        String id = q.id;
        // The full key is used for index and canvas lookups, while the bare id is what edits are
        // addressed by.
        String key = s.key(id);

        // The third argument is the item count for list sections and 0 for sections that hold
        // plain fields.
        if (f.section("quest", Tr.t("section.quest"), 0)) {
            EditField title = f.text("title", q.title, 256, v -> title(s, id, v));
            // A blank title shows the title the quest would display instead as a hint.
            if (q.title.isBlank()) title.hint(QuestText.title(q));
            f.first(title);
            f.text("subtitle", q.subtitle, 256, v -> s.edit(id, null, x -> x.subtitle = v.trim(), false));
            // The supplier gives the icon currently shown for the quest, taken from the book index
            // through the key.
            f.icon("icon", q.icon, Pickers.What.ICON, () -> shownIcon(key),
                    v -> s.edit(id, null, x -> x.icon = v.trim(), false));
        }

        if (f.section("tasks", Tr.t("section.tasks"), q.tasks.size())) tasks(f, s, q);
        if (f.section("rewards", Tr.t("section.rewards"), q.rewards.size())) rewards(f, s, q);
        // The inline area commits with `false` and the full-screen dialog with `true`; both copy
        // the lines into a new list so the quest never holds the form's list.
        if (f.section("text", Tr.t("section.text"), 0)) text(f, s, QuestText.title(q), q.description,
                lines -> s.edit(id, null, x -> x.description = new ArrayList<>(lines), false),
                lines -> s.edit(id, null, x -> x.description = new ArrayList<>(lines), true));

        if (f.section("look", Tr.t("section.look"), 0)) {
            // The chapter's shape is passed along, presumably as the default when the quest sets
            // none.
            f.shape("shape", q.shape, true, work.shape, v -> s.edit(id, null, x -> x.shape = v, false));
            // Dragging resizes the live node; the commit makes the edit.
            f.slider("size", 0.5, 4.0, 0.1, q.size, v -> "× " + EditorTool.fmt((float) v),
                    v -> preview(s, key, (float) v), v -> s.edit(id, null, x -> x.size = (float) v, false));
            f.choice("frame", Arrays.asList(Quest.Frame.values()), q.frame, v -> Tr.value("frame", v),
                    v -> s.edit(id, null, x -> x.frame = v, false));
            f.choice("kind", Arrays.asList(Quest.Kind.values()), q.kind, v -> Tr.value("kind", v),
                    v -> s.edit(id, null, x -> x.kind = v, true));
            // Unlike size, icon scale passes no live callback, so dragging previews nothing until
            // the value is committed.
            f.slider("iconScale", 0.25, 4.0, 0.05, q.iconScale, v -> "× " + EditorTool.fmt((float) v), null,
                    v -> s.edit(id, null, x -> x.iconScale = (float) v, false));
        }

        if (f.section("deps", Tr.t("section.deps"), q.deps.size())) deps(f, s, q);
        if (f.section("tree", Tr.t("section.tree"), 0)) tree(f, s, q);

        if (f.section("behaviour", Tr.t("section.behaviour"), 0)) {
            // A null sync means "follow the chapter"; other values are lower-cased enum names so
            // they match `SYNC`, e.g. `TEAM` becomes "team" and choosing "team" maps back through
            // `valueOf("TEAM")`.
            String sync = q.sync == null ? "chapter" : q.sync.name().toLowerCase(Locale.ROOT);
            // The "chapter" choice is labelled with the chapter's own sync value so the inherited
            // setting is visible.
            f.dropdown("sync", SYNC, sync,
                    v -> v.equals("chapter") ? Tr.t("v.sync.chapter", Tr.value("sync", work.sync)) : Tr.value("sync", v),
                    v -> s.edit(id, null, x -> x.sync = v.equals("chapter") ? null
                            : Quest.Sync.valueOf(v.toUpperCase(Locale.ROOT)), false));
            f.dropdown("visibility", Arrays.asList(Quest.Visibility.values()), q.visibility,
                    v -> Tr.value("visibility", v), v -> s.edit(id, null, x -> x.visibility = v, true));
            // The reveal threshold only applies to invisible quests.
            if (q.visibility == Quest.Visibility.INVISIBLE)
                f.number("revealTasks", q.revealTasks, 0L, 64L, v -> s.edit(id, null, x -> x.revealTasks = v.intValue(), false));
            f.toggle("hideDetails", q.hideDetails, v -> s.edit(id, null, x -> x.hideDetails = v, false));
            f.toggle("hideText", q.hideText, v -> s.edit(id, null, x -> x.hideText = v, false));
            f.text("guide", q.guide, 256, v -> s.edit(id, null, x -> x.guide = v.trim(), false)).hint(Tr.t("guide.hint"));
            f.toggle("optional", q.optional, v -> s.edit(id, null, x -> x.optional = v, false));
            f.toggle("repeatable", q.repeatable, v -> s.edit(id, null, x -> x.repeatable = v, true));
            // Cooldown is offered only for repeatable quests; its upper bound, 31,536,000 seconds,
            // is 365 × 86,400, i.e. one year.
            if (q.repeatable) f.number("cooldownSeconds", q.cooldownSeconds, 0L, 31_536_000L,
                    v -> s.edit(id, null, x -> x.cooldownSeconds = v.intValue(), false));
            f.toggle("silent", q.silent, v -> s.edit(id, null, x -> x.silent = v, false));
            // The lower bound of -1 sits below the otherwise non-negative range.
            f.number("teamXp", q.teamXp, -1L, 1_000_000L, v -> s.edit(id, null, x -> x.teamXp = v.intValue(), false));
            // Tags are shown comma-joined and re-parsed on commit, so spacing the user types is
            // normalised.
            f.text("tags", String.join(", ", q.tags), 512, v -> s.edit(id, null, x -> x.tags = tags(v), false));
        }

        // Both coordinates pass through `EditorOps.tidy` before they are stored.
        if (f.section("place", Tr.t("section.place"), 0))
            f.pair("x", q.x, v -> s.edit(id, null, x -> x.x = EditorOps.tidy(v), false),
                   "y", q.y, v -> s.edit(id, null, x -> x.y = EditorOps.tidy(v), false));
    }

    /** Comma-separated input → a clean unique tag list. */
    private static List<String> tags(String typed) {
        // Splits on commas, drops blank pieces and keeps the first of any trimmed duplicates in
        // typed order. For example "a, b,,a , c" gives [a, b, c], and an empty input gives an
        // empty list. The duplicate check is case-sensitive.
        List<String> out = new ArrayList<>();
        for (String word : typed.split(",")) {
            if (!word.isBlank() && !out.contains(word.trim())) out.add(word.trim());
        }
        return out;
    }

    private static QuestIcons.Drawable shownIcon(String key) {
        BookIndex.Entry e = QuestsState.entry(key);
        // When the key has no index entry the null is cast so the String overload of
        // `QuestIcons.of` is chosen.
        return e == null ? QuestIcons.of((String) null) : QuestIcons.of(e);
    }

    /** Resizes the live node on the canvas without making an edit. */
    private static void preview(EditSession s, String key, float size) {
        QuestCanvas canvas = s.canvas();
        // No canvas or no node for the key simply skips the preview.
        NodeView n = canvas == null ? null : canvas.graph().node(key);
        if (n != null) n.size = size;
    }

    /**
     * Retitle the quest. A fresh quest also takes an id derived from the title, within the same change.
     */
    static void title(EditSession s, String id, String value) {
        // The trimmed title is stored. Because lambdas cannot assign a local, a one-slot array
        // carries the new id out of the change.
        String title = value.trim();
        String[] renamed = {null};
        // Selection is read before the change runs, while the quest is still known by its old id.
        boolean chosen = s.selection.has(id);
        s.change(null, () -> {
            Quest x = s.quest(id);
            if (x == null) return;
            x.title = title;
            // Only a fresh quest is re-identified, and an empty title leaves its id alone.
            if (!s.isFresh(id) || title.isEmpty()) return;
            // The slug of the title is made unique within the working chapter, with no extra ids
            // excluded.
            String to = EditorOps.freeQuestId(s.work(), Ids.slug(title, id), Set.of());
            // No rename happens if the derived id equals the current one or looks like a generated
            // id.
            if (to.equals(id) || EditorOps.generated(to)) return;
            EditorOps.reId(s.work(), id, to);
            renamed[0] = to;
        }, false);
        // The session is told of the rename only after the change has finished, passing whether
        // the quest was selected.
        if (renamed[0] != null) s.renamed(id, renamed[0], chosen);
    }

    static void text(Form f, EditSession s, Component of, List<String> lines,
                     Consumer<List<String>> typed, Consumer<List<String>> edited) {
        // The preview box is 56 high at full width, and the text area is narrowed by the
        // scrollbar's room and sized for six lines.
        Bits.RichBox box = new Bits.RichBox(f.width, 56, lines, Tr.t("text.preview.empty"));
        TextArea area = new TextArea(f.width - TextArea.barRoom(), TextArea.heightFor(6),
                Tr.t("text.hint"), Tr.field("description"));
        area.set(TextArea.join(lines));
        // Typing only refreshes the preview; the quest changes only when the area commits.
        area.typing(text -> box.set(TextArea.split(text)));
        area.onCommit(text -> typed.accept(TextArea.split(text)));
        f.stop("description", area);
        f.row(area);
        f.row(box);
        // The dialog opens with the area's current text, so uncommitted typing carries into it,
        // and its result goes to `edited`.
        f.button("description.open", Tr.t("text.open"), Icon.FULLSCREEN,
                () -> new TextDialog(Tr.t("text.of", of), TextArea.split(area.getValue()), edited).show())
                .tip(Tr.t("text.open.tip"));
    }

    /** Task list, followed by the quest-level any/sequential toggles. */
    private static void tasks(Form f, EditSession s, Quest q) {
        String id = q.id;

        if (q.tasks.isEmpty())
            f.note(Tr.t(q.isGateway() ? "tasks.none.gateway" : "tasks.none"));
        for (int i = 0; i < q.tasks.size(); i++) {
            // A per-row copy of the index is kept for the row's lambdas.
            int at = i;
            Task task = q.tasks.get(i);
            Bits.ListRow row = new Bits.ListRow(f.width, QuestIcons.of(task), QuestText.label(task), null,
                    () -> new TaskDialog(task, false, changed -> s.edit(id, null, x -> {
                        // The index is checked against the live list because it may have shrunk
                        // since the row was built.
                        if (at < x.tasks.size()) x.tasks.set(at, changed);
                    }, true)).show());
            // Move-up is null on the first row and move-down null on the last, so those buttons
            // are left out.
            row.actions(at > 0 ? () -> s.edit(id, null, x -> Collections.swap(x.tasks, at, at - 1), true) : null,
                    at < q.tasks.size() - 1 ? () -> s.edit(id, null, x -> Collections.swap(x.tasks, at, at + 1), true) : null,
                    () -> s.edit(id, null, x -> { if (at < x.tasks.size()) x.tasks.remove(at); }, true));
            row.tip(Tr.t("row.task.tip", Tr.value("task", task.type)));
            f.stop("task." + i, row);
            f.row(row);
        }

        // The button is held in an array so its own click handler can read its position.
        SlateButton[] add = new SlateButton[1];
        add[0] = f.button("task.add", Tr.t("task.add"), Icon.PLUS, () -> {
            List<MenuPopup.Item> items = new ArrayList<>();
            for (String type : Kinds.TASKS)
                items.add(MenuPopup.Item.of(Tr.value("task", type), Kinds.taskIcon(type),
                        () -> new TaskDialog(Kinds.task(type), true,
                                made -> s.edit(id, null, x -> x.tasks.add(made), true)).show()));
            // The type menu opens one pixel below the button and matches its width.
            Popups.open(new MenuPopup(add[0].getX(), add[0].getY() + add[0].getHeight() + 1, items,
                    add[0].getWidth()));
        });
        // Adding is disabled once a quest has 64 tasks.
        add[0].active = q.tasks.size() < 64;

        // The any and sequential toggles appear only when there are at least two tasks.
        if (q.tasks.size() > 1) f.toggle("anyTask", q.anyTask, v -> s.edit(id, null, x -> x.anyTask = v, false));
        if (q.tasks.size() > 1) f.toggle("sequential", q.sequential, v -> s.edit(id, null, x -> x.sequential = v, false));
    }

    private static void rewards(Form f, EditSession s, Quest q) {
        String id = q.id;
        // Rewards follow the same row, move, remove and add pattern as tasks.
        if (q.rewards.isEmpty()) f.note(Tr.t("rewards.none"));
        for (int i = 0; i < q.rewards.size(); i++) {
            int at = i;
            Reward reward = q.rewards.get(i);
            // Team rewards get a short marker as the row's note.
            Bits.ListRow row = new Bits.ListRow(f.width, QuestIcons.of(reward), QuestText.label(reward),
                    reward.team ? Tr.t("reward.team.short") : null,
                    () -> new RewardDialog(reward, false, false, 0, changed -> s.edit(id, null, x -> {
                        if (at < x.rewards.size()) x.rewards.set(at, changed);
                    }, true)).show());
            row.actions(at > 0 ? () -> s.edit(id, null, x -> Collections.swap(x.rewards, at, at - 1), true) : null,
                    at < q.rewards.size() - 1 ? () -> s.edit(id, null, x -> Collections.swap(x.rewards, at, at + 1), true) : null,
                    () -> s.edit(id, null, x -> { if (at < x.rewards.size()) x.rewards.remove(at); }, true));
            row.tip(Tr.t("row.reward.tip", Tr.value("reward", reward.type)));
            f.stop("reward." + i, row);
            f.row(row);
        }

        SlateButton[] add = new SlateButton[1];
        add[0] = f.button("reward.add", Tr.t("reward.add"), Icon.PLUS, () -> {
            List<MenuPopup.Item> items = new ArrayList<>();
            for (String type : Kinds.REWARDS)
                items.add(MenuPopup.Item.of(Tr.value("reward", type), Kinds.rewardIcon(type),
                        () -> new RewardDialog(Kinds.reward(type), true, false, 0,
                                made -> s.edit(id, null, x -> x.rewards.add(made), true)).show()));
            Popups.open(new MenuPopup(add[0].getX(), add[0].getY() + add[0].getHeight() + 1, items,
                    add[0].getWidth()));
        });
        // Adding is disabled once a quest has 64 rewards.
        add[0].active = q.rewards.size() < 64;

        // Auto-claim is not offered for advancement quests.
        if (!q.rewards.isEmpty() && !q.isAdvancement())
            f.toggle("autoClaim", q.autoClaim, v -> s.edit(id, null, x -> x.autoClaim = v, false));
    }

    private static void deps(Form f, EditSession s, Quest q) {
        Chapter work = s.work();
        String id = q.id;

        if (q.deps.isEmpty()) f.note(Tr.t("deps.none"));
        for (int i = 0; i < q.deps.size(); i++) {
            String dep = q.deps.get(i);
            // The stored dependency is resolved against the working chapter, so same-chapter ones
            // are looked up in the working copy and others in the book index.
            String depKey = Ids.resolve(work.id, dep);
            boolean here = Ids.chapterOf(depKey).equals(work.id);
            Quest other = here ? work.quest(Ids.questOf(depKey)) : null;
            BookIndex.Entry entry = QuestsState.entry(depKey);

            // The label prefers the working quest, then the index entry, then the raw stored
            // string. The note is empty for same-chapter dependencies, names the chapter for
            // others, and marks the dependency gone when neither lookup succeeds.
            Component label = other != null ? QuestText.title(other)
                    : entry != null ? QuestText.title(entry) : Component.literal(dep);
            Component note = other != null ? null
                    : entry != null ? QuestText.title(entry.chapter()) : Tr.t("deps.gone");
            QuestIcons.Drawable icon = entry != null ? QuestIcons.of(entry) : QuestIcons.glyph(Icon.WARNING);

            // Clicking selects a same-chapter quest or goes to the other chapter; a missing
            // dependency does nothing.
            Bits.ListRow row = new Bits.ListRow(f.width, icon, label, note, () -> {
                if (other != null) EditorMenus.choose(s, other.id);
                else if (entry != null) s.goTo(entry.chapter().id);
            });
            // Removal is by value, so it still works if the list order changed since the row was
            // built.
            row.actions(null, null, () -> s.edit(id, null, x -> x.deps.remove(dep), true));
            row.removeTip(Tr.t("deps.remove"));
            f.stop("dep." + i, row);
            f.row(row);
        }

        f.button("dep.add", Tr.t("deps.add"), Icon.PLUS,
                () -> Pickers.open(Pickers.What.QUEST, "", picked -> wait(s, id, picked)))
                .tip(Tr.t("deps.add.tip"));

        // The mode choice appears only with two or more dependencies.
        if (q.deps.size() > 1) {
            f.choice("depMode", Arrays.asList(Quest.DepMode.values()), q.depMode, v -> Tr.value("depmode", v),
                    v -> s.edit(id, null, x -> x.depMode = v, true));
            if (q.depMode == Quest.DepMode.ANY) {
                // The shown minimum is clamped to the dependency count and limited to 1..count;
                // for example a stored 5 with three dependencies shows 3.
                f.number("minDeps", Math.min(q.minDeps, q.deps.size()), 1L, q.deps.size(),
                        v -> s.edit(id, null, x -> x.minDeps = v.intValue(), false));
            }
        }
        if (!q.deps.isEmpty()) {
            f.toggle("hideLines", q.hideLines, v -> s.edit(id, null, x -> x.hideLines = v, false));
            f.toggle("looseDeps", q.looseDeps, v -> s.edit(id, null, x -> x.looseDeps = v, false));
            f.toggle("depsStarted", q.depsStarted, v -> s.edit(id, null, x -> x.depsStarted = v, false));
        }
        // These two fields are always shown, even without dependencies.
        f.toggle("hideOutLines", q.hideOutLines, v -> s.edit(id, null, x -> x.hideOutLines = v, false));
        f.number("maxDependents", q.maxDependents, 0L, 256L, v -> s.edit(id, null, x -> x.maxDependents = v.intValue(), false));
    }

    /** Adds the picked quest as a dependency; a same-chapter link that would loop, point at itself or repeat is refused. */
    private static void wait(EditSession s, String id, String picked) {
        Chapter work = s.work();
        // A blank pick or one not found in the book index is ignored.
        if (work == null || picked.isBlank() || QuestsState.entry(picked) == null) return;

        boolean here = Ids.chapterOf(picked).equals(work.id);
        // A same-chapter pick is stored as the bare quest id, a pick from another chapter as its
        // full key.
        String ref = here ? Ids.questOf(picked) : picked;
        if (here) {
            // Link checks run only within the working chapter; each refusal gives its own notice.
            EditorOps.Link can = EditorOps.canLink(work, ref, id);
            if (can != EditorOps.Link.OK) {
                s.notice(Tr.t(can == EditorOps.Link.CIRCLE ? "link.circle"
                        : can == EditorOps.Link.SELF ? "link.self" : "link.exists"));
                return;
            }
        }
        // Adding a dependency that is already there does nothing.
        s.edit(id, null, x -> { if (!x.deps.contains(ref)) x.deps.add(ref); }, true);
    }

    /** Subtree section: make or pick a chapter for a gateway quest, or show the linked one. */
    private static void tree(Form f, EditSession s, Quest q) {
        QuestBook book = s.book();
        String id = q.id;

        // A quest without a subtree gets a note and buttons to make a new chapter or adopt an
        // existing one.
        if (!q.isGateway()) {
            f.note(Tr.t("tree.none"));
            f.buttons("tree.make", Tr.t("tree.make"), Icon.PLUS, () -> s.makeGateway(id),
                    "tree.pick", Tr.t("tree.pick"), Icon.SEARCH,
                    () -> Pickers.open(Pickers.What.CHAPTER, "", picked -> s.adoptTree(id, picked)), false);
            return;
        }

        // A missing subtree chapter is shown by its raw id with a warning icon and the "gone"
        // note.
        Chapter tree = book.chapter(q.subtree);
        Component label = tree == null ? Component.literal(q.subtree) : QuestText.title(tree);
        Component note = tree == null ? Tr.t("deps.gone") : Tr.t("tree.count", tree.quests.size());
        Bits.ListRow row = new Bits.ListRow(f.width, tree == null ? QuestIcons.glyph(Icon.WARNING) : QuestIcons.of(tree.icon),
                label, note, () -> s.enter(s.key(id)));
        // Removing the link stores an empty string.
        row.actions(null, null, () -> s.edit(id, null, x -> x.subtree = "", true));
        row.removeTip(Tr.t("tree.remove"));
        row.tip(Tr.t("tree.open.tip"));
        f.stop("tree", row);
        f.row(row);

        // False is labelled as a tab and true as inside.
        f.choice("inline", List.of(Boolean.FALSE, Boolean.TRUE), q.inline,
                v -> Tr.value("inline", v ? "inside" : "tab"),
                v -> s.edit(id, null, x -> x.inline = v, false));
        // The closing note differs for a gateway with no tasks.
        f.note(Tr.t(q.tasks.isEmpty() ? "tree.note.done" : "tree.note"));
    }

    /**
     * Holds only static builders, so it cannot be instantiated.
     */
    private QuestForm() {}
}

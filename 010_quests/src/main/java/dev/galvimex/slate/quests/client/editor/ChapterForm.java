/*
 * Builds the editor form sections for a selected chapter and, through book(), for the quest book
 * itself: its title, emergency rewards, groups and an outline of its chapters. Each section's body
 * runs only when f.section returns true for its key. Fields show values read from the chapter or
 * book passed in. Chapter edits go through s.change on the chapter returned by s.work(), and book
 * edits go through s.changeHead on a head object. Clickable rows are registered with f.stop under
 * a key before being added with f.row. GroupDialog edits a private copy of a group and hands it to
 * a callback that writes title and icon back by index.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.Trees;
import dev.galvimex.slate.quests.client.view.Backdrops;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The form sections for a selected {@link Chapter}: what it is, its look, when
 * it opens, its file — and, when no chapter is selected, the book itself. */
final class ChapterForm {
    /** The backdrops a chapter can name outright — the texture one is picked by path. */
    private static final List<String> BACKDROPS = List.of("stars", "grid", "meadow", "cave",
            "nether", "end", "ocean", "parchment", "workshop", "texture");

    /**
     * Draws nothing when the session has no book. Displayed values are read from c, but every
     * write lands on s.work(), so c is only the source of what is shown.
     */
    static void chapter(Form f, EditSession s, Chapter c) {
        QuestBook book = s.book();
        if (book == null) return;

        if (f.section("chapter", Tr.t("section.chapter"), 0)) {
            f.first(f.text("chapter.title", c.title, 256,
                    v -> s.change(null, () -> s.work().title = v.trim(), false)));
            f.text("chapter.subtitle", c.subtitle, 256,
                    v -> s.change(null, () -> s.work().subtitle = v.trim(), false));
            // The preview supplier reads s.work() each time it is asked and passes null on when
            // there is no working chapter.
            f.icon("chapter.icon", c.icon, Pickers.What.ICON,
                    () -> QuestIcons.of(s.work() == null ? null : s.work().icon),
                    v -> s.change(null, () -> s.work().icon = v.trim(), false));
            // A subtree chapter shows its parent as a row in place of the group dropdown. When the
            // parent id does not resolve, the row shows a warning glyph and the raw id, and
            // clicking it does nothing.
            if (c.isSubtree()) {
                Chapter parent = book.chapter(c.parent);
                f.label(Tr.field("chapter.parent"));
                Bits.ListRow row = new Bits.ListRow(f.width,
                        parent == null ? QuestIcons.glyph(Icon.WARNING) : QuestIcons.of(parent.icon),
                        parent == null ? Component.literal(c.parent) : QuestText.title(parent),
                        null, parent == null ? null : () -> s.goTo(parent.id));
                row.tip(Tr.tip("chapter.parent"));
                f.stop("chapter.parent", row);
                f.row(row);
            } else {
                // The book's groups, plus "none" — and this chapter's own group even
                // when no group of the book carries that id.
                List<String> groups = new ArrayList<>();
                // The empty string stands for "no group" and is named by groupName.
                groups.add("");
                for (QuestBook.Group g : book.groups) groups.add(g.id);
                // For example, if c.group is "misc" and no book group has that id, "misc" is
                // appended so the dropdown can still show the current choice.
                if (!groups.contains(c.group)) groups.add(c.group);
                f.dropdown("chapter.group", groups, c.group, id -> groupName(book, id),
                        v -> s.change(null, () -> s.work().group = v, false));
            }
        }

        if (f.section("chapter.text", Tr.t("section.chapter.text"), 0)) {
            // Both callbacks copy the lines into a new ArrayList, so the working chapter never
            // holds the list passed in. They differ only in the last flag given to s.change.
            QuestForm.text(f, s, QuestText.title(c), c.description,
                    lines -> s.change(null, () -> s.work().description = new ArrayList<>(lines), false),
                    lines -> s.change(null, () -> s.work().description = new ArrayList<>(lines), true));
        }

        if (f.section("chapter.look", Tr.t("section.chapter.look"), 0)) {
            // Unlike the other fields, a colour change is routed through s.soon under the key
            // "accent" instead of being applied directly.
            f.color("chapter.accent", c.accent, Theme.current().accent(),
                    hex -> s.soon("accent", () -> s.change("accent", () -> s.work().accent = hex, false)));
            // A texture path is not a kind, so it gets a kind of its own to sit in the
            // dropdown — choosing it is what opens the picker for the path.
            boolean texture = Backdrops.kind(c.backdrop) == Backdrops.Kind.TEXTURE;
            // Worked cases: a blank backdrop gives "stars"; "ocean" stays "ocean"; a path whose
            // kind is TEXTURE gives "texture"; a name that is neither listed nor a texture falls
            // back to "stars".
            String named = texture ? "texture"
                    : c.backdrop.isBlank() || !BACKDROPS.contains(c.backdrop) ? "stars" : c.backdrop;
            f.dropdown("chapter.backdrop", BACKDROPS, named, v -> Tr.value("backdrop", v), v -> {
                // Any named backdrop is written straight away. Choosing "texture" opens the picker
                // instead, prefilled with the current path only when the backdrop is already a
                // texture. A blank pick leaves the backdrop unchanged.
                if (!v.equals("texture")) {
                    s.change(null, () -> s.work().backdrop = v, true);
                    return;
                }
                Pickers.open(Pickers.What.BACKDROP, texture ? c.backdrop : "",
                        picked -> { if (!picked.isBlank()) s.change(null, () -> s.work().backdrop = picked.trim(), true); });
            });
            // The path field appears only once the backdrop already is a texture path.
            if (texture) {
                f.pick("chapter.texture", c.backdrop, Pickers.What.BACKDROP,
                        v -> { if (!v.isBlank()) s.change(null, () -> s.work().backdrop = v.trim(), false); });
            }
            f.shape("chapter.shape", c.shape, false, c.shape,
                    v -> s.change(null, () -> s.work().shape = v, false));
        }

        if (f.section("chapter.rules", Tr.t("section.chapter.rules"), 0)) {
            f.choice("chapter.sync", Arrays.asList(Quest.Sync.values()), c.sync,
                    v -> Tr.value("sync", v), v -> s.change(null, () -> s.work().sync = v, false));
            // Hidden and unlisted are offered for top-level chapters only.
            if (!c.isSubtree()) {
                f.toggle("chapter.hidden", c.hidden,
                        v -> s.change(null, () -> s.work().hidden = v, false));
            }
            if (!c.isSubtree()) {
                f.toggle("chapter.unlisted", c.unlisted,
                        v -> s.change(null, () -> s.work().unlisted = v, false));
            }
            // The focus is stored as a bare quest id within this chapter, but it is shown as a
            // full key built with Ids.key.
            f.pick("chapter.focus", c.focus.isEmpty() ? "" : Ids.key(c.id, c.focus),
                    Pickers.What.QUEST, v -> {
                        String picked = v.trim();
                        // The pick is kept only if it names an existing quest of this same
                        // chapter. Picking a quest from another chapter, or clearing the field,
                        // sets the focus to "".
                        boolean here = !picked.isEmpty() && Ids.chapterOf(picked).equals(c.id)
                                && c.quest(Ids.questOf(picked)) != null;
                        s.change(null, () -> s.work().focus = here ? Ids.questOf(picked) : "", false);
                    });

            f.label(Tr.field("chapter.requires"));
            if (c.requires.isEmpty()) {
                f.note(Tr.t(c.isSubtree() ? "requires.none.tree" : "requires.none"));
            }
            for (int i = 0; i < c.requires.size(); i++) {
                String need = c.requires.get(i);
                // Each requirement is resolved against this chapter's id. An unresolved one shows
                // a warning glyph, the raw text and the "gone" note, and has no navigation.
                BookIndex.Entry entry = QuestsState.entry(Ids.resolve(c.id, need));
                Bits.ListRow row = new Bits.ListRow(f.width,
                        entry == null ? QuestIcons.glyph(Icon.WARNING) : QuestIcons.of(entry),
                        entry == null ? Component.literal(need) : QuestText.title(entry),
                        entry == null ? Tr.t("deps.gone") : QuestText.title(entry.chapter()),
                        entry == null ? null : () -> s.goTo(entry.chapter().id));
                // Removal is by value, so it drops the first entry in the working list equal to
                // need, not the entry at index i.
                row.actions(null, null, () -> s.change(null, () -> s.work().requires.remove(need)));
                f.stop("requires." + i, row);
                f.row(row);
            }
            // Only ids that resolve to a known quest are added, and never twice.
            f.button("requires.add", Tr.t("requires.add"), Icon.PLUS, () -> Pickers.open(
                    Pickers.What.QUEST, "", picked -> {
                        // The picked id is stored as given, and only if QuestsState knows it. The
                        // duplicate check runs inside the change, against the working list.
                        if (picked.isBlank() || QuestsState.entry(picked) == null) return;
                        s.change(null, () -> {
                            if (!s.work().requires.contains(picked)) s.work().requires.add(picked);
                        });
                    })).tip(Tr.tip("chapter.requires"));
        }

        if (f.section("chapter.file", Tr.t("section.chapter.file"), 0)) {
            // Clicking the id row opens the rename prompt.
            Bits.ListRow file = new Bits.ListRow(f.width, QuestIcons.glyph(Icon.FOLDER),
                    Component.literal(c.id), Tr.t("chapter.id.rename"),
                    () -> renameChapter(s, c));
            file.tip(Tr.tip("chapter.id"));
            f.stop("chapter.id", file);
            f.row(file);
            // Only top-level chapters get up and down buttons, each shifting the chapter one place
            // with s.moveChapter.
            if (!c.isSubtree()) {
                f.buttons("chapter.up", Tr.t("chapter.up"), Icon.ARROW_UP,
                        () -> s.moveChapter(c.id, -1),
                        "chapter.down", Tr.t("chapter.down"), Icon.ARROW_DOWN,
                        () -> s.moveChapter(c.id, 1), false);
            }
            // Duplicate and delete are method references on the session, so they act on whatever
            // chapter the session holds, not on c.
            f.buttons("chapter.duplicate", Tr.t("chapter.duplicate"), Icon.DUPLICATE, s::duplicateChapter,
                    "chapter.delete", Tr.t("chapter.delete"), Icon.TRASH, s::deleteChapter, true);
        }
    }

    /**
     * Returns the "none" label for "", the raw id for a group the book does not have, and
     * otherwise the group's title.
     */
    private static Component groupName(QuestBook book, String id) {
        if (id.isEmpty()) return Tr.t("v.group.none");
        QuestBook.Group g = book.group(id);
        return g == null ? Component.literal(id) : QuestText.text(g.title);
    }

    /**
     * The validator looks up the book again each time it runs and treats an id as taken when the
     * chapters map has it as a key. An accepted id goes to s.renameChapter.
     */
    private static void renameChapter(EditSession s, Chapter c) {
        new Prompt(Tr.t("chapter.rename.title"), Icon.EDIT, Tr.t("chapter.rename.body"), c.id,
                Tr.t("rename.ok"), id -> wrongId(id, c.id, other -> {
                    QuestBook book = s.book();
                    return book != null && book.chapters.containsKey(other);
                }), s::renameChapter).show();
    }

    /** Why {@code id} cannot name a chapter or a group, or null when it can: empty, not
     * a valid id, or already taken by another — the one exception being
     * {@code current} itself, which stays as it is. */
    @Nullable
    static Component wrongId(String id, String current, Predicate<String> taken) {
        // Checks run in order: empty, then invalid, then taken. Renaming "intro" to "intro"
        // passes, because an id equal to current skips the taken test even though the map holds
        // it.
        if (id.isEmpty()) return Tr.t("id.empty");
        if (!Ids.valid(id)) return Tr.t("id.invalid");
        if (!id.equals(current) && taken.test(id)) return Tr.t("id.taken");
        return null;
    }

    /**
     * Mirrors chapter(), but every write goes through s.changeHead as a lambda on the head object
     * h.
     */
    static void book(Form f, EditSession s) {
        QuestBook book = s.book();
        if (book == null) return;

        if (f.section("book", Tr.t("section.book"), 0)) {
            f.first(f.text("book.title", book.title, 256,
                    v -> s.changeHead(null, h -> h.title = v.trim(), false)));
            f.text("book.subtitle", book.subtitle, 256,
                    v -> s.changeHead(null, h -> h.subtitle = v.trim(), false));
            f.toggle("book.closed", book.closed, v -> s.changeHead(null, h -> h.closed = v, false));
            if ("ftbquests".equals(book.source)) f.note(Tr.t("book.source.ftb"));
        }

        if (f.section("emergency", Tr.t("section.emergency"), book.emergency.size())) {
            if (book.emergency.isEmpty()) f.note(Tr.t("emergency.none"));
            for (int i = 0; i < book.emergency.size(); i++) {
                // at captures the row's index. Both the edit and the remove callback write by that
                // index and do nothing once it is past the end of the head's list. The reward
                // dialog is limited to the "item" and "xp" kinds.
                int at = i;
                Reward r = book.emergency.get(i);
                Bits.ListRow row = new Bits.ListRow(f.width, QuestIcons.of(r), QuestText.label(r), null,
                        () -> new RewardDialog(r, false, false, 1, changed -> s.changeHead(null,
                                h -> { if (at < h.emergency.size()) h.emergency.set(at, changed); }, true))
                                .only("item", "xp").show());
                row.actions(null, null, () -> s.changeHead(null,
                        h -> { if (at < h.emergency.size()) h.emergency.remove(at); }, true));
                f.stop("emergency." + i, row);
                f.row(row);
            }
            // A new emergency reward is built as an "item" reward holding the trimmed picked id. A
            // blank pick adds nothing.
            SlateButton more = f.button("emergency.add", Tr.t("emergency.add"), Icon.PLUS,
                    () -> Pickers.open(Pickers.What.GIFT, "", picked -> {
                        if (picked.isBlank()) return;
                        s.changeHead(null, h -> {
                            Reward made = Kinds.reward("item");
                            made.item = picked.trim();
                            h.emergency.add(made);
                        }, true);
                    }));
            // The add button is disabled once the list holds 27 rewards. The cooldown field shows
            // only when there is at least one reward, accepts 0 to 31,536,000 seconds, and is
            // stored as an int.
            more.active = book.emergency.size() < 27;
            if (!book.emergency.isEmpty()) {
                f.number("book.emergencyCooldown", book.emergencyCooldownSeconds, 0L, 31_536_000L,
                        v -> s.changeHead(null, h -> h.emergencyCooldownSeconds = v.intValue(), false));
            }
        }

        if (f.section("groups", Tr.t("section.groups"), book.groups.size())) {
            if (book.groups.isEmpty()) f.note(Tr.t("groups.none"));
            for (int i = 0; i < book.groups.size(); i++) {
                int at = i;
                QuestBook.Group g = book.groups.get(i);
                // Counts only editable top-level chapters whose group equals this group's id.
                // Read-only and subtree chapters are left out.
                int members = 0;
                for (Chapter c : book.chapters.values()) {
                    if (!c.readOnly && !c.isSubtree() && g.id.equals(c.group)) members++;
                }
                Bits.ListRow row = new Bits.ListRow(f.width,
                        g.icon.isBlank() ? QuestIcons.glyph(Icon.FOLDER) : QuestIcons.of(g.icon),
                        QuestText.text(g.title), Component.literal(Integer.toString(members)),
                        () -> new GroupDialog(g, changed -> s.changeHead(null, h -> {
                            // Only title and icon are copied back from the dialog's draft, so a
                            // group's id never changes here.
                            if (at >= h.groups.size()) return;
                            h.groups.get(at).title = changed.title;
                            h.groups.get(at).icon = changed.icon;
                        }, true)).show());
                // The up action is null for the first group and the down action null for the last.
                // Each swaps the group with its neighbour in the head's list, and delete asks via
                // askDeleteGroup.
                row.actions(at > 0 ? () -> s.changeHead(null, h -> Collections.swap(h.groups, at, at - 1), true) : null,
                        at < book.groups.size() - 1 ? () -> s.changeHead(null, h -> Collections.swap(h.groups, at, at + 1), true) : null,
                        () -> s.askDeleteGroup(g));
                row.tip(Tr.t("groups.row.tip"));
                f.stop("group." + i, row);
                f.row(row);
            }
            f.button("group.add", Tr.t("groups.add"), Icon.PLUS,
                    () -> new Prompt(Tr.t("groups.new.title"), Icon.FOLDER, Tr.t("groups.new.body"), "",
                            Tr.t("create.ok"), name -> name.isEmpty() ? Tr.t("id.empty") : null,
                            name -> s.changeHead(null, h -> {
                                QuestBook.Group g = new QuestBook.Group();
                                g.id = EditorOps.free(EditorOps.validId(name, "group"),
                                        id -> {
                                            for (QuestBook.Group x : h.groups) if (x.id.equals(id)) return true;
                                            return false;
                                        });
                                g.title = name;
                                h.groups.add(g);
                            }, true)).show());
        }

        // The outline: every editable chapter, each group under its own heading, subtree
        // branches indented beneath the top-level chapter they grow from.
        int own = 0;
        // own counts the editable chapters. It serves as the section's count and decides the empty
        // note.
        for (Chapter c : book.chapters.values()) if (!c.readOnly) own++;
        if (f.section("outline", Tr.t("section.outline"), own)) {
            if (own == 0) f.note(Tr.t("outline.none"));
            // The chapter being edited, marked in the outline.
            Chapter work = s.work();
            // group holds the last heading printed. Starting at null forces a heading before the
            // first chapter, and a new heading follows each change of group between consecutive
            // top chapters. A group whose chapters are not adjacent therefore gets more than one
            // heading.
            String group = null;

            for (Chapter top : book.topChapters()) {
                if (top.readOnly) continue;
                if (!top.group.equals(group)) {
                    group = top.group;
                    f.label(groupName(book, group));
                }
                // at is the top chapter's place among its siblings. If indexOf returns -1, neither
                // the up nor the down action is offered.
                List<Chapter> row = EditorOps.siblings(book, top);
                int at = row.indexOf(top);
                for (Trees.Branch branch : Trees.branches(book, top)) {
                    Chapter c = branch.chapter();
                    if (c.readOnly) continue;
                    Bits.ListRow line = new Bits.ListRow(f.width, QuestIcons.of(c.icon),
                            QuestText.title(c), Component.literal(Integer.toString(c.quests.size())),
                            () -> s.goTo(c.id));
                    // Indent is 8 per depth level, capped at depth 4: depth 2 gives 16, and depth
                    // 6 gives 32.
                    line.marked(work != null && c.id.equals(work.id))
                            .indent(Math.min(4, branch.depth()) * 8);
                    // Only the top of a tree moves — a branch has no place of its own.
                    if (branch.depth() == 0) {
                        line.actions(at > 0 ? () -> s.moveChapter(c.id, -1) : null,
                                at >= 0 && at < row.size() - 1 ? () -> s.moveChapter(c.id, 1) : null, null);
                    }
                    line.tip(Tr.t("outline.row.tip"));
                    f.stop("outline." + c.id, line);
                    f.row(line);
                }
            }

            SlateButton add = f.button("chapter.new", Tr.t("chapter.new"), Icon.PLUS, () -> newChapter(s));
            add.tip(Tr.t("chapter.new.tip"));

            f.toggle("book.advancements", book.advancements,
                    v -> s.changeHead(null, h -> h.advancements = v, false));
        }
    }

    /** Asks for the new chapter's id and creates a blank chapter under it. */
    static void newChapter(EditSession s) {
        // The prompt rejects only an empty id. Everything else is left to s.newChapter.
        new Prompt(Tr.t("chapter.new.title"), Icon.QUEST, Tr.t("chapter.new.body"), "",
                Tr.t("create.ok"), name -> name.isEmpty() ? Tr.t("id.empty") : null,
                s::newChapter).show();
    }

    /** Edits a chapter group's title and icon; who falls under it is read off every
     * chapter's own group id. */
    private static final class GroupDialog extends EditorDialog {
        /** This dialog's own copy, edited in place and handed over whole on save. */
        private final QuestBook.Group draft = new QuestBook.Group();
        private final Consumer<QuestBook.Group> onDone;

        /**
         * Copies id, title and icon into the draft, so the group passed in is not edited while the
         * dialog is open.
         */
        GroupDialog(QuestBook.Group group, Consumer<QuestBook.Group> onDone) {
            super(Tr.t("groups.edit"), Icon.FOLDER, 240);
            draft.id = group.id;
            draft.title = group.title;
            draft.icon = group.icon;
            this.onDone = onDone;
            button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
            button(Tr.t("dialog.done"), SlateButton.Variant.PRIMARY, this::submit);
        }

        @Override
        protected void fill(Form f) {
            // The title is stored as typed and trimmed only on submit, while the icon is trimmed
            // on each change.
            f.first(f.text("group.title", draft.title, 256, v -> draft.title = v));
            f.icon("group.icon", draft.icon, Pickers.What.ICON, () -> QuestIcons.of(draft.icon),
                    v -> draft.icon = v.trim());
        }

        @Override
        protected void submit() {
            // A blank title is refused with the "id.empty" message and the dialog stays open.
            if (draft.title.isBlank()) { fail(Tr.t("id.empty")); return; }
            close();
            draft.title = draft.title.trim();
            // The consumer receives the draft object itself, after the dialog has closed.
            onDone.accept(draft);
        }
    }

    /**
     * There are only static members, so no instances are made.
     */
    private ChapterForm() {}
}

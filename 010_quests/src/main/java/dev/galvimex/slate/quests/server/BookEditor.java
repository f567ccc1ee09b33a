/*
 * Applies client edits to the quest book held by a QuestEngine: a payload is decoded, trimmed by
 * the clean overloads, written under the book directory, and then put into the in-memory book,
 * whose revision is bumped before clients are sent the new data. Head, chapter and delete edits
 * write to disk before the in-memory book changes, and the head edit also restores its old fields
 * if the write fails. Renames work the other way round: the static renameChapter and renameQuest
 * overloads rewrite the in-memory book and return the ids of the chapters they touched, write
 * persists those chapters, and tell repacks and broadcasts them. The same rewrite is also handed
 * to FtbAuto as a function to apply to another book. Before a chapter is saved, levels caps the
 * permission levels of command rewards.
 */
package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.net.QuestsNet;
import dev.galvimex.slate.quests.server.ftb.FtbAuto;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Editor writes to the book: heads, chapters, deletions, renames, and the
 * cleanup that guards every save from a client. A static toolbox over
 * {@link QuestEngine}.
 */
final class BookEditor {

    /**
     * Never instantiated; every member is static.
     */
    private BookEditor() {
    }

    /** Writes the head of the book; chapters and progress are untouched. */
    static QuestEngine.Outcome editHead(QuestEngine engine, Path dir, byte[] packed) {
        // A null decode is answered as an invalid request before anything in the book is touched.
        QuestBook head = JsonWire.decode(BookJson.GSON, packed, QuestBook.class);
        if (head == null) {
            return QuestEngine.Outcome.fail("invalid");
        }
        // The head is trimmed and its groups de-duplicated before any of its fields reach the live
        // book.
        clean(head);
        QuestBook book = engine.book();
        // Swap in the fields the head owns, persist, and roll back on failure.
        String title = book.title;
        String subtitle = book.subtitle;
        List<QuestBook.Group> groups = book.groups;
        boolean advancements = book.advancements;
        boolean closed = book.closed;
        List<Reward> emergency = book.emergency;
        int cooldown = book.emergencyCooldownSeconds;
        long revision = book.revision;
        book.title = head.title;
        book.subtitle = head.subtitle;
        book.groups = head.groups;
        book.advancements = head.advancements;
        book.closed = head.closed;
        book.emergency = head.emergency;
        book.emergencyCooldownSeconds = head.emergencyCooldownSeconds;
        // Each revision is strictly greater than the last even if the clock stalls or runs
        // backwards: with an old revision of 1000 and a clock reading of 900, the new revision is
        // 1001.
        book.revision = Math.max(book.revision + 1, System.currentTimeMillis());
        try {
            BookJson.saveHead(dir, book);
        } catch (IOException e) {
            SlateQuests.LOGGER.error("[Slate Quests] the head of the book could not be written to {}: {}", dir, e.toString());
            book.title = title;
            book.subtitle = subtitle;
            book.groups = groups;
            book.advancements = advancements;
            book.closed = closed;
            book.emergency = emergency;
            book.emergencyCooldownSeconds = cooldown;
            book.revision = revision;
            return QuestEngine.Outcome.fail(WRITE_FAILED);
        }
        // Repacking and sending the book to each seat happen only after a successful save.
        engine.repack("");
        for (Seat s : engine.seats()) {
            engine.sendBook(s);
        }
        return QuestEngine.Outcome.OK;
    }

    /** Writes a chapter under the id the request names, ignoring one in the body. */
    static QuestEngine.Outcome editChapter(QuestEngine engine, Path dir, String id, byte[] packed) {
        // The id comes from the request, not the body, and it is checked before the body is
        // decoded.
        if (!Ids.valid(id)) {
            return QuestEngine.Outcome.fail("invalid");
        }
        Chapter chapter = JsonWire.decode(BookJson.GSON, packed, Chapter.class);
        if (chapter == null) {
            return QuestEngine.Outcome.fail("invalid");
        }
        // The id is set before clean runs, so clean's checks that the parent and quest subtrees do
        // not point at their own chapter compare against the requested id.
        chapter.id = id;
        clean(chapter);
        // The chapter currently stored under this id is the baseline for levels; for a new chapter
        // it is null, so every command above the editor level is capped.
        levels(chapter, engine.book().chapter(id));
        try {
            // The file is saved before the map changes, so a failed save leaves the in-memory
            // chapter as it was.
            BookJson.saveChapter(dir, chapter);
        } catch (IOException e) {
            SlateQuests.LOGGER.error("[Slate Quests] the chapter {} could not be written to {}: {}", id, dir, e.toString());
            return QuestEngine.Outcome.fail(WRITE_FAILED);
        }
        QuestBook book = engine.book();
        book.chapters.put(id, chapter);
        book.revision = Math.max(book.revision + 1, System.currentTimeMillis());
        engine.repack(id);
        engine.tellAll(new QuestsNet.ChapterData(id, engine.packed(chapter)));
        engine.book(book);
        return QuestEngine.Outcome.OK;
    }

    /** Deletes a chapter's file and drops it from the book. */
    static QuestEngine.Outcome deleteChapter(QuestEngine engine, Path dir, String id) {
        QuestBook book = engine.book();
        // An unknown id fails before any file is touched.
        if (!book.chapters.containsKey(id)) {
            return QuestEngine.Outcome.fail("no_such_chapter");
        }
        try {
            BookJson.deleteChapter(dir, id);
        } catch (IOException e) {
            SlateQuests.LOGGER.error("[Slate Quests] the chapter {} could not be deleted from {}: {}", id, dir, e.toString());
            return QuestEngine.Outcome.fail(WRITE_FAILED);
        }
        // Only after the file is gone is the chapter dropped from memory and clients told it is
        // gone.
        book.chapters.remove(id);
        book.revision = Math.max(book.revision + 1, System.currentTimeMillis());
        engine.repack(id);
        engine.tellAll(new QuestsNet.ChapterGone(id));
        engine.book(book);
        return QuestEngine.Outcome.OK;
    }

    /**
     * Renames a chapter and follows every reference to it. Dependencies,
     * descriptions, subtree roots, and task targets in the other chapters move
     * with the chapter and its quests.
     */
    static QuestEngine.Outcome renameChapter(QuestEngine engine, Path dir, String id, String to) {
        QuestBook book = engine.book();
        if (!book.chapters.containsKey(id)) {
            return QuestEngine.Outcome.fail("no_such_chapter");
        }
        if (!Ids.valid(to)) {
            return QuestEngine.Outcome.fail("invalid");
        }
        // Renaming a chapter to its own id succeeds without writing anything; the earlier checks
        // still reject an unknown id or an invalid target.
        if (id.equals(to)) {
            return QuestEngine.Outcome.OK;
        }
        if (book.chapters.containsKey(to)) {
            return QuestEngine.Outcome.fail("id_taken");
        }
        // The in-memory rename happens before any file is written, so if the write fails the
        // memory and clients keep the new name and only the outcome reports write_failed.
        Set<String> changed = renameChapter(book, id, to);
        // The old id is passed as the file to delete, and write deletes it only after every
        // touched chapter has been saved.
        boolean written = write(dir, book, changed, id);
        book.revision = Math.max(book.revision + 1, System.currentTimeMillis());
        // Clients first drop the old id; tell then sends the chapter under its new id, which
        // renameChapter always puts in the changed set.
        engine.tellAll(new QuestsNet.ChapterGone(id));
        tell(engine, book, changed);
        // Keys are remapped by prefix: renaming "intro" to "start" turns "intro/boss" into
        // "start/boss" and leaves "intro2/boss" alone, because the prefix includes the slash.
        engine.renamed(key -> {
            String from = id + "/";
            return key.startsWith(from) ? to + "/" + key.substring(from.length()) : key;
        });
        // The function applies the same rename to another book only if that book has the old id
        // and not the new one; otherwise it reports that no chapters changed.
        FtbAuto.renamedChapter(dir, id, to,
                base -> base.chapters.containsKey(id) && !base.chapters.containsKey(to)
                        ? renameChapter(base, id, to)
                        : Set.of());
        return written ? QuestEngine.Outcome.OK : QuestEngine.Outcome.fail(WRITE_FAILED);
    }

    /**
     * Renames a quest across the book: dependencies, task links, and
     * descriptions all follow the change in every chapter.
     */
    static QuestEngine.Outcome renameQuest(QuestEngine engine, Path dir, String key, String to) {
        QuestBook book = engine.book();
        Chapter chapter = book.chapter(Ids.chapterOf(key));
        // The key is split into its chapter and quest parts, and both must exist.
        if (chapter == null || chapter.quest(Ids.questOf(key)) == null) {
            return QuestEngine.Outcome.fail("no_such_quest");
        }
        if (!Ids.valid(to)) {
            return QuestEngine.Outcome.fail("invalid");
        }
        if (Ids.questOf(key).equals(to)) {
            return QuestEngine.Outcome.OK;
        }
        // A clash is checked only inside the quest's own chapter, because the renamed key is
        // scoped to that chapter.
        if (chapter.quest(to) != null) {
            return QuestEngine.Outcome.fail("id_taken");
        }
        Set<String> changed = renameQuest(book, key, to);
        // No file is deleted, because the chapter keeps its name.
        boolean written = write(dir, book, changed, null);
        book.revision = Math.max(book.revision + 1, System.currentTimeMillis());
        tell(engine, book, changed);
        String renamed = Ids.key(chapter.id, to);
        // Only the exact old key is remapped; keys of other quests are left as they are.
        engine.renamed(k -> k.equals(key) ? renamed : k);
        // As with chapters, the rename is repeated in the other book only when that book has the
        // quest under its old id and the new id is free there.
        FtbAuto.renamedQuest(dir, key, renamed, base -> {
            Chapter home = base.chapter(chapter.id);
            return home != null && home.quest(Ids.questOf(key)) != null
                    && home.quest(to) == null
                            ? renameQuest(base, key, to)
                            : Set.of();
        });
        return written ? QuestEngine.Outcome.OK : QuestEngine.Outcome.fail(WRITE_FAILED);
    }

    /** Writes the chapters a rename touched, and drops the renamed chapter's file by its old name. */
    private static boolean write(Path dir, QuestBook book, Set<String> chapters, @Nullable String gone) {
        try {
            // A chapter id missing from the book is skipped. If a save fails, the remaining saves
            // and the delete are skipped, so the old file stays on disk.
            for (String id : chapters) {
                Chapter c = book.chapter(id);
                if (c != null) {
                    BookJson.saveChapter(dir, c);
                }
            }
            if (gone != null) {
                BookJson.deleteChapter(dir, gone);
            }
            return true;
        } catch (IOException e) {
            SlateQuests.LOGGER.error("[Slate Quests] a rename could not be written to {}: {}", dir, e.toString());
            return false;
        }
    }

    /** Repacks the changed chapters and sends them to every client. */
    private static void tell(QuestEngine engine, QuestBook book, Set<String> chapters) {
        for (String id : chapters) {
            Chapter c = book.chapter(id);
            if (c == null) {
                continue;
            }
            // Each chapter is repacked before its packed form is sent.
            engine.repack(id);
            engine.tellAll(new QuestsNet.ChapterData(id, engine.packed(c)));
        }
    }

    /** Renames a chapter throughout the book and reports the chapters it touched. */
    static Set<String> renameChapter(QuestBook book, String id, String to) {
        // The chapter is looked up before the map is rebuilt; every caller first makes sure the id
        // exists.
        Chapter renamed = book.chapters.get(id);
        // A LinkedHashMap keeps the chapters' order, so a rename rebuilds the
        // map instead of replacing a key in place.
        Map<String, Chapter> next = new LinkedHashMap<>();
        for (var e : book.chapters.entrySet()) {
            next.put(e.getKey().equals(id) ? to : e.getKey(), e.getValue());
        }
        book.chapters = next;
        // The chapter's own id field is updated to match its new key.
        renamed.id = to;
        Set<String> changed = new LinkedHashSet<>();
        // The new id is always reported, even when no other chapter refers to it, so the renamed
        // chapter is always saved and sent.
        changed.add(to);
        // The slash keeps a rename of "intro" from matching references under "intro2/".
        String from = id + "/";
        String into = to + "/";
        for (Chapter c : book.chapters.values()) {
            boolean touched = false;
            if (id.equals(c.parent)) {
                c.parent = to;
                touched = true;
            }
            touched |= prefix(c.requires, from, into);
            // Replacing the "{quest:intro/" prefix rewrites the links to every quest of the
            // renamed chapter at once.
            touched |= links(c.description, "{quest:" + from, "{quest:" + into);
            for (Quest q : c.quests) {
                if (id.equals(q.subtree)) {
                    q.subtree = to;
                    touched = true;
                }
                touched |= prefix(q.deps, from, into);
                touched |= links(q.description, "{quest:" + from, "{quest:" + into);
                for (Task t : q.tasks) {
                    // Task quest targets follow by prefix; task chapter targets must match the old
                    // id exactly.
                    if (t.quest.startsWith(from)) {
                        t.quest = into + t.quest.substring(from.length());
                        touched = true;
                    }
                    if (id.equals(t.chapter)) {
                        t.chapter = to;
                        touched = true;
                    }
                }
            }
            if (touched) {
                changed.add(c.id);
            }
        }
        return changed;
    }

    /** Renames a quest key throughout the book and reports the chapters it touched. */
    static Set<String> renameQuest(QuestBook book, String key, String to) {
        String chapterId = Ids.chapterOf(key);
        String old = Ids.questOf(key);
        String renamed = Ids.key(chapterId, to);
        Chapter home = book.chapter(chapterId);
        // The home chapter and the quest are assumed to exist; both callers check this before
        // calling.
        home.quest(old).id = to;
        Set<String> changed = new LinkedHashSet<>();
        changed.add(chapterId);
        for (Chapter c : book.chapters.values()) {
            // A bare reference back to the renamed quest points at it only
            // from its own chapter, so it follows only there.
            boolean same = c == home;
            // Renaming "a/x" to "y" turns "a/x" into "a/y" in every chapter, while a bare "x"
            // becomes "y" only in chapter a, because in chapter b a bare "x" means b's own quest.
            boolean touched = exact(c.requires, key, renamed, same ? old : null, to);
            // The closing brace is part of the pattern, so a link "{quest:a/x2}" is not touched
            // when "a/x" is renamed.
            touched |= links(c.description, "{quest:" + key + "}", "{quest:" + renamed + "}");
            for (Quest q : c.quests) {
                touched |= exact(q.deps, key, renamed, same ? old : null, to);
                touched |= links(q.description, "{quest:" + key + "}", "{quest:" + renamed + "}");
                for (Task t : q.tasks) {
                    if (t.quest.equals(key)) {
                        t.quest = renamed;
                        touched = true;
                    } else if (same && t.quest.equals(old)) {
                        t.quest = to;
                        touched = true;
                    }
                }
            }
            if (touched) {
                changed.add(c.id);
            }
        }
        return changed;
    }

    /**
     * Rewrites in place each reference that starts with from and reports whether any reference
     * changed.
     */
    private static boolean prefix(List<String> refs, String from, String into) {
        boolean touched = false;
        for (int i = 0; i < refs.size(); i++) {
            String r = refs.get(i);
            if (r.startsWith(from)) {
                refs.set(i, into + r.substring(from.length()));
                touched = true;
            }
        }
        return touched;
    }

    /** {@code bare} is the quest's bare id, followed only within its own chapter; null skips it. */
    private static boolean exact(List<String> refs, String key, String renamed, @Nullable String bare, String bareRenamed) {
        boolean touched = false;
        for (int i = 0; i < refs.size(); i++) {
            String r = refs.get(i);
            if (r.equals(key)) {
                refs.set(i, renamed);
                touched = true;
            } else if (bare != null && r.equals(bare)) {
                refs.set(i, bareRenamed);
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Replaces every occurrence in each line and reports whether any line changed.
     */
    private static boolean links(List<String> lines, String from, String into) {
        boolean touched = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.contains(from)) {
                lines.set(i, line.replace(from, into));
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Caps the permission level of command rewards that did not exist before
     * at the configured editor level, clamped to 2..4. Commands already present
     * in the standing chapter at the same level keep it.
     */
    private static void levels(Chapter arriving, @Nullable Chapter standing) {
        // The configured level is clamped: 1 becomes 2 and 6 becomes 4.
        int editors = Math.max(2, Math.min(4, QuestsServerConfig.get().editorPermissionLevel));
        Set<String> granted = new java.util.HashSet<>();
        if (standing != null) {
            for (Quest q : standing.quests) {
                for (Reward r : q.rewards) {
                    // Every command the standing chapter already holds, including those inside
                    // nested choices, is collected as granted.
                    granted(r, granted, 0);
                }
            }
        }
        for (Quest q : arriving.quests) {
            for (Reward r : q.rewards) {
                // Each arriving reward is checked against that set, nested choices included.
                hold(r, granted, editors, 0);
            }
        }
    }

    /** Records the command rewards a chapter is already allowed to hold. */
    private static void granted(Reward r, Set<String> into, int depth) {
        if (r.is("command") && r.level > 0) {
            // The key combines the level and the trimmed command, so a command counts as granted
            // only at the same level; spaces at the ends of the command do not matter.
            into.add(r.level + "\n" + r.command.trim());
        }
        // Recursion stops at depth 4, which is deeper than the nesting clean allows.
        if (depth < 4) {
            for (Reward c : r.choices) {
                granted(c, into, depth + 1);
            }
        }
    }

    /** Caps new command entries above the editor level; commands already granted keep theirs. */
    private static void hold(Reward r, Set<String> granted, int editors, int depth) {
        // For example, with an editor level of 2, a new level-4 command is lowered to 2, while a
        // level-4 "say hi" already present at level 4 is left alone. Levels at or below the editor
        // level are never changed.
        if (r.is("command") && r.level > editors && !granted.contains(r.level + "\n" + r.command.trim())) {
            r.level = editors;
        }
        if (depth < 4) {
            for (Reward c : r.choices) {
                hold(c, granted, editors, depth + 1);
            }
        }
    }

    /** Caps for trimming every client-supplied field before a save touches disk. */
    private static final int MAX_QUESTS = 4096;
    private static final int MAX_TASKS = 64;
    private static final int MAX_REWARDS = 64;
    private static final int MAX_CHOICES = 1024;
    private static final int MAX_LINES = 1024;
    private static final int MAX_REFS = 256;
    private static final int MAX_GROUPS = 128;
    private static final int MAX_DECORATIONS = 4096;
    private static final int MAX_TAGS = 64;

    /**
     * Maximum lengths, in characters, for titles, description lines and icon or item specs.
     */
    private static final int TITLE = 256;
    private static final int LINE = 4096;
    private static final int SPEC = 2048;

    static void clean(QuestBook head) {
        // sanitize runs first; the caps below then apply to whatever it leaves.
        head.sanitize();
        head.title = cut(head.title, TITLE);
        head.subtitle = cut(head.subtitle, TITLE);
        // The list is truncated before duplicates are removed, so fewer than 128 groups may
        // remain.
        if (head.groups.size() > MAX_GROUPS) {
            head.groups.subList(MAX_GROUPS, head.groups.size()).clear();
        }
        Set<String> seen = new HashSet<>();
        var it = head.groups.iterator();
        while (it.hasNext()) {
            QuestBook.Group g = it.next();
            if (!Ids.valid(g.id)) {
                // An invalid id is replaced by its slug; if that slug is empty, the group is
                // dropped just below.
                g.id = Ids.slug(g.id, "");
            }
            // When ids repeat, the first group keeps the id and later ones are removed.
            if (g.id.isEmpty() || !seen.add(g.id)) {
                it.remove();
                continue;
            }
            g.title = cut(g.title, TITLE);
            g.icon = cut(g.icon, SPEC);
        }
        // Emergency rewards keep only item and xp types, at most 27 of them.
        head.emergency.removeIf(reward -> !reward.is("item") && !reward.is("xp"));
        if (head.emergency.size() > 27) {
            head.emergency.subList(27, head.emergency.size()).clear();
        }
        for (Reward r : head.emergency) {
            // Cleaning starts at depth 3, so emergency rewards keep no nested choices.
            clean(r, 3);
        }
    }

    /** Sanitizes a chapter in place and returns it. */
    static Chapter clean(Chapter c) {
        c.sanitize();
        c.title = cut(c.title, TITLE);
        c.subtitle = cut(c.subtitle, TITLE);
        lines(c.description);
        c.icon = cut(c.icon, SPEC);
        c.group = cut(c.group, 64);
        // The accent must be "#" followed by six hex digits: "#ff00aa" is kept, while "ff00aa" is
        // cleared.
        if (!c.accent.isEmpty() && !c.accent.matches("#[0-9a-fA-F]{6}")) {
            c.accent = "";
        }
        c.backdrop = cut(c.backdrop, SPEC);
        // A parent that is invalid or names the chapter itself is cleared.
        if (!c.parent.isEmpty() && (!Ids.valid(c.parent) || c.parent.equals(c.id))) {
            c.parent = "";
        }
        refs(c.requires);
        if (c.quests.size() > MAX_QUESTS) {
            c.quests.subList(MAX_QUESTS, c.quests.size()).clear();
        }
        // Valid ids are collected first so that a fresh slug never takes an id used by a later
        // quest.
        Set<String> ids = new HashSet<>();
        for (Quest q : c.quests) {
            if (Ids.valid(q.id)) {
                ids.add(q.id);
            }
        }
        // Keep the first quest under each valid id; invalid or duplicate ids
        // get a fresh slug that no other quest uses.
        Set<String> taken = new HashSet<>();
        for (Quest q : c.quests) {
            // A quest with an invalid id, or a valid id already kept for an earlier quest, gets a
            // new slug; if the slug is already used, the suffixes _2, _3 and so on are tried in
            // turn. Short-circuiting means an invalid id is never added to taken.
            if (!Ids.valid(q.id) || !taken.add(q.id)) {
                String base = Ids.slug(q.id, "quest");
                String id = base;
                int n = 2;
                while (ids.contains(id) || taken.contains(id)) {
                    id = base + "_" + (n++);
                }
                q.id = id;
                taken.add(id);
            }
            // The chapter id is passed so a quest's subtree cannot point back at its own chapter.
            clean(q, c.id);
        }
        if (c.decorations.size() > MAX_DECORATIONS) {
            c.decorations.subList(MAX_DECORATIONS, c.decorations.size()).clear();
        }
        for (Chapter.Decoration d : c.decorations) {
            d.type = cut(d.type, 32);
            d.text = cut(d.text, LINE);
            d.image = cut(d.image, SPEC);
            d.color = cut(d.color, 16);
            d.x = finite(d.x);
            d.y = finite(d.y);
            d.w = finite(d.w);
            d.h = finite(d.h);
            // A scale that is non-finite or not positive becomes 1, and the scale is capped at 16.
            // Alpha is clamped to 0..1. The remainder keeps the sign of the rotation, so -370
            // becomes -10.
            d.scale = (Float.isFinite(d.scale) && d.scale > 0) ? Math.min(d.scale, 16f) : 1f;
            d.alpha = Float.isFinite(d.alpha) ? Math.max(0f, Math.min(1f, d.alpha)) : 1f;
            d.rotation = Float.isFinite(d.rotation) ? d.rotation % 360f : 0f;
            if (d.hover.size() > 32) {
                d.hover.subList(32, d.hover.size()).clear();
            }
            d.hover.replaceAll(l -> cut(l, 256));
            d.link = cut(d.link, LINE);
            d.requires = cut(d.requires, 160);
        }
        c.focus = cut(c.focus, 64);
        return c;
    }

    private static void clean(Quest q, String chapterId) {
        q.title = cut(q.title, TITLE);
        q.subtitle = cut(q.subtitle, TITLE);
        lines(q.description);
        q.icon = cut(q.icon, SPEC);
        // Positions go through finite, so they are never NaN and stay within ±100000.
        q.x = finite(q.x);
        q.y = finite(q.y);
        if (!Float.isFinite(q.size)) {
            q.size = 1f;
        }
        refs(q.deps);
        // minDeps is capped at the size limit of the dependency list.
        if (q.minDeps > MAX_REFS) {
            q.minDeps = MAX_REFS;
        }
        if (!q.subtree.isEmpty() && (!Ids.valid(q.subtree) || q.subtree.equals(chapterId))) {
            q.subtree = "";
        }
        if (q.tags.size() > MAX_TAGS) {
            q.tags.subList(MAX_TAGS, q.tags.size()).clear();
        }
        q.tags.replaceAll(tag -> cut(tag, 64));
        if (q.tasks.size() > MAX_TASKS) {
            q.tasks.subList(MAX_TASKS, q.tasks.size()).clear();
        }
        for (Task t : q.tasks) {
            t.type = cut(t.type, 32);
            t.title = cut(t.title, TITLE);
            t.icon = cut(t.icon, SPEC);
            // Item specs allow 8 × 2048 = 16384 characters.
            t.item = cut(t.item, SPEC * 8);
            t.entity = cut(t.entity, TITLE);
            t.block = cut(t.block, TITLE);
            t.advancement = cut(t.advancement, TITLE);
            t.stat = cut(t.stat, TITLE);
            t.dimension = cut(t.dimension, TITLE);
            t.biome = cut(t.biome, TITLE);
            t.structure = cut(t.structure, TITLE);
            t.quest = cut(t.quest, 160);
            t.chapter = cut(t.chapter, 64);
            t.value = cut(t.value, TITLE);
            t.name = cut(t.name, TITLE);
            t.criterion = cut(t.criterion, TITLE);
            t.fluid = cut(t.fluid, TITLE);
            // A negative radius is raised to 0.
            if (t.radius < 0) {
                t.radius = 0;
            }
        }
        q.guide = cut(q.guide, TITLE);
        if (!Float.isFinite(q.iconScale)) {
            q.iconScale = 1f;
        }
        if (q.rewards.size() > MAX_REWARDS) {
            q.rewards.subList(MAX_REWARDS, q.rewards.size()).clear();
        }
        for (Reward r : q.rewards) {
            clean(r, 0);
        }
        // Team XP below -1 is raised to -1.
        if (q.teamXp < -1) {
            q.teamXp = -1;
        }
    }

    /** Nested choices are dropped from depth 3 on. */
    private static void clean(Reward r, int depth) {
        r.type = cut(r.type, 32);
        r.title = cut(r.title, TITLE);
        r.icon = cut(r.icon, SPEC);
        r.item = cut(r.item, SPEC);
        r.command = cut(r.command, LINE);
        r.loot = cut(r.loot, TITLE);
        r.advancement = cut(r.advancement, TITLE);
        r.criterion = cut(r.criterion, TITLE);
        r.text = cut(r.text, LINE);
        r.value = cut(r.value, TITLE);
        // Quest rewards start at depth 0, so a reward at depth 3 loses its choices, and at most
        // four levels of nesting remain.
        if (depth >= 3) {
            r.choices.clear();
        }
        // The cap is applied before recursing, so only the choices that are kept get cleaned.
        if (r.choices.size() > MAX_CHOICES) {
            r.choices.subList(MAX_CHOICES, r.choices.size()).clear();
        }
        for (Reward c : r.choices) {
            clean(c, depth + 1);
        }
    }

    private static void lines(java.util.List<String> lines) {
        if (lines.size() > MAX_LINES) {
            lines.subList(MAX_LINES, lines.size()).clear();
        }
        lines.replaceAll(l -> cut(l, LINE));
    }

    private static void refs(java.util.List<String> refs) {
        if (refs.size() > MAX_REFS) {
            refs.subList(MAX_REFS, refs.size()).clear();
        }
        // References are trimmed before they are cut, and any that end up empty, such as
        // whitespace-only ones, are removed.
        refs.replaceAll(r -> cut(r.trim(), 160));
        refs.removeIf(String::isEmpty);
    }

    private static String cut(@Nullable String s, int max) {
        // A null becomes "", so every field passed through cut ends up non-null.
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    private static float finite(float v) {
        // NaN and infinities become 0, and other values are clamped to ±100000.
        return Float.isFinite(v) ? Math.max(-100_000f, Math.min(100_000f, v)) : 0f;
    }

    /** Failure code for a save that could not be written. */
    static final String WRITE_FAILED = "write_failed";
}

/*
 * Converts an FTB Quests book, already parsed by FtbBook, into a Slate QuestBook, together with a
 * plain-text report, a short summary, translations in Slate's keys and an id memory that a later
 * run reads back. A first pass over the chapters hands out every group, chapter and quest id
 * before anything is built, and fills lookup maps such as questKeys and chapterIds. A second pass
 * then builds chapters through chapter(), quest(), link(), image(), task() and reward(), so
 * dependencies, links and jumps can reach quests of any chapter. The first pass also writes
 * NUL-prefixed marker entries into the source maps, and the second pass reads them back.
 * Everything that does not convert exactly is filed under one of four note maps, which feed the
 * counts, the report and the summary.
 */
package dev.galvimex.slate.quests.server.ftb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/** Reads an FTB Quests book and converts what there is to convert. */
public final class FtbImport {

    /** What came out: the converted book and what was said about it on the way. Not saved here. */
    public record Result(QuestBook book, List<String> report, List<String> summary, Counts counts, IdMap ids,
                         Map<String, Map<String, Object>> translations, String hash, FtbBook.Format format, Map<String, String> moved) {

        /** Everything that neither landed nor vanished. */
        public int unconverted() {
            // Only the approximated tally is returned; the needsMod, rewritten and left tallies
            // are not added in.
            return counts.approximated;
        }
    }

    /**
     * Tallies kept by one conversion; each field is a plain public int that convert() and the
     * methods it calls increment or set.
     */
    public static final class Counts {
        /**
         * Raised as the source is walked. groups only counts groups that had a title and were
         * written, and tables is set once from the size of src.tables.
         */
        public int chapters, groups, quests, tasks, rewards, tables, links, images;
        /**
         * Summed from the finished book after book.sanitize(), so they count what survived
         * sanitizing, link quests and their tasks included.
         */
        public int writtenQuests, writtenTasks, writtenRewards;
        /**
         * Totals of the places listed under every kind in the approx, needs, turned and left note
         * maps, computed by total() at the end of convert().
         */
        public int approximated, needsMod, rewritten, left;
    }

    /** The ids converting assigned last time (ftbId -> slateId). A conversion that remembers them keeps them, so progress and renames do not come apart. */
    public static final class IdMap {
        /**
         * FTB chapter id to the Slate chapter id. Every map here is a TreeMap, so the id file is
         * written in sorted key order.
         */
        public Map<String, String> chapters = new TreeMap<>();
        /**
         * FTB quest id, or quest-link id, to the full "chapter/quest" key that the quest was
         * given.
         */
        public Map<String, String> quests = new TreeMap<>();
        /**
         * FTB task id to "chapter/quest#index", where index is the task's position in the quest's
         * task list.
         */
        public Map<String, String> tasks = new TreeMap<>();
        /**
         * FTB reward id to "chapter/quest#index". After the 64-reward fold in quest(), every index
         * above 63 is repointed to #63.
         */
        public Map<String, String> rewards = new TreeMap<>();
        /**
         * FTB group id to the Slate group id; only groups with a title get an entry.
         */
        public Map<String, String> groups = new TreeMap<>();
        /** Slate ids that once stood for something else. The next conversion does not get to hand one of these out again, so a quest that comes back can never be a different quest's progress. */
        public Set<String> retired = new TreeSet<>();

        /** A file comes from outside: what an older version wrote, something edited by hand. Everything kept from here is used as it is, so the file is pulled into shape once, and afterwards comparisons, copies and empty checks are safe. */
        public IdMap sanitize() {
            // Each missing map is replaced by an empty one, so convert(), reserve() and keep() can
            // call get() and values() without null checks.
            if (chapters == null) chapters = new TreeMap<>();
            if (quests == null) quests = new TreeMap<>();
            if (tasks == null) tasks = new TreeMap<>();
            if (rewards == null) rewards = new TreeMap<>();
            if (groups == null) groups = new TreeMap<>();
            // Built as a new set, so a null entry read from the file is dropped rather than
            // carried into stands().
            Set<String> cleaned = new TreeSet<>();
            if (retired != null) for (String id : retired) if (id != null) cleaned.add(id);
            retired = cleaned; // Gson sets a missing field itself, a present null literally: `null` in the file must not lead to a null entry, and with that not to a crash further down.
            // Returns this so callers can chain it, as convert() and ids() do.
            return this;
        }
    }

    /**
     * How many places kinds() lists under one kind of note before it cuts the rest down to a
     * single "... and N more" line.
     */
    private static final int PLACES = 60;

    /**
     * The parsed book. Its chapter and quest maps are written into by convert() with the
     * "\0slate", "\0taken" and "\0kept" markers.
     */
    private final FtbBook src;
    /** The conversion that was there before; null on a first conversion. */
    private final @Nullable IdMap before;
    /**
     * data is the book-level map of the source. words is the one language map the book is
     * converted in, chosen by the constructor.
     */
    private final Map<String, Object> data, words;
    /**
     * Item reader. It shares this converter's note maps through the Notes adapter built in the
     * constructor.
     */
    private final FtbItems items;
    /**
     * Text converter for descriptions. It resolves links through linkTarget, so it only finds
     * quests once the first pass of convert() has filled questKeys.
     */
    private final FtbText text;

    /**
     * Handed out in Result as the same object, not as a copy.
     */
    private final Counts counts = new Counts();
    /**
     * The id memory this conversion writes; it becomes Result.ids and, through write(),
     * ftb-ids.json.
     */
    private final IdMap ids = new IdMap();
    /** FTB id of a quest -> "chapter/quest". */
    private final Map<String, String> questKeys = new HashMap<>();
    /**
     * FTB id to Slate id for chapters and groups. Lookups into them uppercase the key first, as
     * dependency and link lookups do.
     */
    private final Map<String, String> chapterIds = new HashMap<>(), groupIds = new HashMap<>();
    /**
     * Raw source maps by FTB id. link() reads target quests from questsById; dependencies and
     * linkTarget() read chapters from chaptersById.
     */
    private final Map<String, Map<String, Object>> questsById = new HashMap<>(), chaptersById = new HashMap<>();
    /**
     * The quest's title as read, before FtbText.text. link() reuses it for the link's own title.
     */
    private final Map<String, String> questTitles = new HashMap<>();
    /** The crate's string id -> the table's id (for converting "open the crate as a reward"). */
    private final Map<String, String> crateTables = new HashMap<>();

    /**
     * Findings the book states that Slate can only approximate, keyed by the kind of finding. Each
     * LinkedHashMap keeps kinds in the order they were first seen, so the report lists them that
     * way.
     */
    private final Map<String, List<String>> approx = new LinkedHashMap<>();
    /**
     * Things that convert as they are but work only where another mod is installed.
     */
    private final Map<String, List<String>> needs = new LinkedHashMap<>();
    /**
     * Things said another way in Slate's terms, with nothing lost.
     */
    private final Map<String, List<String>> turned = new LinkedHashMap<>();
    /**
     * Properties with no meaning in Slate's book; the report lists them without places.
     */
    private final Map<String, List<String>> left = new LinkedHashMap<>();

    /** Chapters and quests that exist beside the book and are not this book's to hand out. */
    private final Set<String> standingChapters = new HashSet<>();
    /**
     * Chapter id to the bare quest ids standing in that chapter. The first pass adds them to that
     * chapter's taken set, so no quest of this book gets one of those names.
     */
    private final Map<String, Set<String>> standingQuests = new HashMap<>();
    /** Quest keys of the last conversion that changed: old key -> new key. */
    private final Map<String, String> moved = new TreeMap<>();

    /**
     * True when the book had no title of its own; set by convert() and read by report().
     */
    private boolean untitled;

    /**
     * Standing ids are registered before anything is given out. Ids retired by the last conversion
     * are registered the same way, so they are never handed out again.
     */
    private FtbImport(FtbBook src, @Nullable IdMap before, java.util.Collection<String> standing) {
        this.src = src;
        this.before = before;
        for (String id : standing) stands(id);
        // Retired chapter ids are bare, so they block a chapter name; retired quest keys block
        // only that quest in that chapter.
        if (before != null) for (String id : before.retired) stands(id);
        // The book-level map; bookSettings() and the preset and default lookups read it.
        this.data = src.data;
        // The book's own locale is preferred, then en_us, then the first language the map yields,
        // and with no language at all an empty map, so words() and lines() always have a map to
        // read.
        Map<String, Object> own = src.lang.get(src.locale());
        this.words = own != null ? own : src.lang.containsKey("en_us") ? src.lang.get("en_us")
                : src.lang.isEmpty() ? Map.of() : src.lang.values().iterator().next();
        // Routes the three kinds of note raised by FtbItems and FtbText into this converter's own
        // maps, so they land in the same counts and report.
        FtbItems.Notes notes = new FtbItems.Notes() {
            @Override public void approx(String kind, String place) { note(approx, kind, place); }
            @Override public void turn(String kind, String place) { note(turned, kind, place); }
            @Override public void needs(String kind, String place) { note(needs, kind, place); }
        };
        // The item reader is told the item version of the source and whether its format is other
        // than LANG.
        this.items = new FtbItems(src.itemVersion(), src.format != FtbBook.Format.LANG, notes);
        // linkTarget is passed as a method reference, so text links are resolved against whatever
        // questKeys holds when paragraphs() runs, which is during the second pass.
        this.text = new FtbText(notes, this::linkTarget);
    }

    /** @return the conversion, or {@code null} if the folder holds no FTB Quests book at all. */
    public static @Nullable Result read(java.nio.file.Path folder) throws java.io.IOException {
        // Without an id memory every id is made fresh from titles and file names.
        return read(folder, null);
    }

    /** Converting again: the ids that came out before are kept, so a chapter that was renamed stays what it was. */
    public static @Nullable Result read(java.nio.file.Path folder, @Nullable IdMap before) throws java.io.IOException {
        // FtbBook.read returns null when the folder holds no book; that null is passed straight
        // through.
        FtbBook book = FtbBook.read(folder);
        return book == null ? null : convert(book, before);
    }

    public static Result convert(FtbBook book, @Nullable IdMap before) {
        // No ids are treated as standing beside the book.
        return convert(book, before, java.util.List.of());
    }

    /** @param standing the ids that already stand beside this book: a file with one of those names is not taken. */
    public static Result convert(FtbBook book, @Nullable IdMap before, java.util.Collection<String> standing) {
        // The memory is sanitized before the constructor reads before.retired. A new instance is
        // made for every call because all the maps and counts accumulate.
        return new FtbImport(book, before == null ? null : before.sanitize(), standing).convert();
    }

    /** @param id a chapter id, or a full quest key: a bare chapter claims its name, a quest claims only itself. */
    private void stands(String id) {
        // An id without a slash is a chapter and claims its whole name; an id with a slash is
        // split with Ids.chapterOf and Ids.questOf and claims one quest name inside that chapter.
        if (id.indexOf('/') < 0) standingChapters.add(id);
        else standingQuests.computeIfAbsent(Ids.chapterOf(id), k -> new HashSet<>()).add(Ids.questOf(id));
    }

    // ===== main =====

    public static void main(String[] args) throws java.io.IOException {
        // Both the source folder and the target folder are needed; with fewer arguments only the
        // usage line is printed.
        if (args.length < 2) {
            System.out.println("usage: FtbImport <ftbquests folder> <folder to write to>");
            return;
        }
        // The target folder's ftb-ids.json, when present, is read first, so running the tool again
        // over the same folder keeps the ids it gave out before.
        java.nio.file.Path into = java.nio.file.Path.of(args[1]);
        Result r = read(java.nio.file.Path.of(args[0]), ids(into));
        // null here means FtbBook.read found no book, so nothing is written.
        if (r == null) {
            System.out.println("no FTB Quests book in " + args[0]);
            return;
        }
        // The summary is printed only after every file has been written.
        write(into, r);
        for (String line : r.summary()) System.out.println(line);
    }

    /** Writes the book, its translations, the report and the id memory into the folder. */
    public static void write(java.nio.file.Path into, Result result) throws java.io.IOException {
        // The chapters folder is created first; put() also creates parents, but the head is saved
        // before any chapter file exists.
        java.nio.file.Files.createDirectories(into.resolve("chapters"));
        BookJson.saveHead(into, result.book());
        // One file per chapter, named by its id. compact() leaves the id out of the file and drops
        // fields equal to their defaults.
        for (Chapter c : result.book().chapters.values())
            put(into.resolve("chapters").resolve(c.id + ".json"), compact(c) + "\n");
        // The lang folder is created only when there is at least one translation to write.
        for (var e : result.translations().entrySet()) {
            java.nio.file.Files.createDirectories(into.resolve("lang"));
            put(into.resolve("lang").resolve(e.getKey() + ".json"), BookJson.PRETTY.toJson(e.getValue()) + "\n");
        }
        put(into.resolve("ftb-report.txt"), String.join("\n", result.report()) + "\n");
        // The id memory that ids() reads back on the next run.
        put(into.resolve("ftb-ids.json"), BookJson.PRETTY.toJson(result.ids()) + "\n");
    }

    /**
     * The two file names that write() produces; ids() reads the one named IDS.
     */
    public static final String REPORT = "ftb-report.txt";
    public static final String IDS = "ftb-ids.json";

    /** The conversion that last wrote this folder, or nothing. */
    public static @Nullable IdMap ids(java.nio.file.Path dir) {
        // A missing file means no earlier conversion, so null is returned and fresh ids are made.
        java.nio.file.Path file = dir.resolve(IDS);
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try {
            // A file whose JSON is empty yields a null map, which is also treated as no earlier
            // conversion.
            IdMap map = BookJson.GSON.fromJson(java.nio.file.Files.readString(file, StandardCharsets.UTF_8), IdMap.class);
            return map == null ? null : map.sanitize();
        } catch (Exception e) {
            return null;
        }
    }

    /** Written to a temporary file first and then moved over, so a book that is being read never comes out half one. */
    static void put(java.nio.file.Path file, String text) throws java.io.IOException {
        java.nio.file.Files.createDirectories(file.getParent());
        // The temporary file sits beside the target with ".tmp" added, so the move stays on the
        // same file system.
        java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        java.nio.file.Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            // An atomic replace is tried first.
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.io.IOException e) {
            // If the file system refuses the atomic move with an IOException, a plain replacing
            // move is made instead.
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ===== conversion =====

    private Result convert() {
        // Every unreadable file of the source is reported as approximated, one place per file.
        for (String bad : src.unreadable)
            note(approx, "A file of the book that could not be read (what was in it is missing here)", bad);

        QuestBook book = new QuestBook();
        // The book's own title is looked up through words() with the book-level data, so a title
        // in the data wins over the language file.
        String title = words("file", "0000000000000001", data);
        untitled = title.isBlank();
        // A blank title becomes a translation-key reference, so each player sees the game's own
        // wording; report() mentions this.
        book.title = untitled ? "{slate_quests.title}" : FtbText.text(title);
        book.source = "ftbquests";
        // disable_gui in the book's data becomes the book's closed flag; the default is false.
        book.closed = Snbt.flag(data, "disable_gui", false);

        // Every table is counted, whether or not a reward draws from it.
        counts.tables = src.tables.size();
        for (var t : src.tables.entrySet()) {
            Map<String, Object> crate = Snbt.map(t.getValue().get("loot_crate"));
            // Only tables with a loot_crate entry are mapped. The crate's string_id defaults to
            // the table id in lower case; crate() resolves crate items through this map.
            if (!crate.isEmpty()) crateTables.put(Snbt.string(crate, "string_id", t.getKey().toLowerCase(Locale.ROOT)), t.getKey());
        }

        // Group ids share one taken set. Ids kept from the last run are claimed first, so a new
        // group cannot take an old group's id.
        Set<String> taken = new HashSet<>();
        Map<String, String> groupsKept = reserve(src.groups, before == null ? null : before.groups, taken);
        for (var group : src.groups) {
            String ftbId = FtbBook.id(group);
            String groupTitle = FtbText.text(words("chapter_group", ftbId, group));
            if (groupTitle.isBlank()) continue; // a group without a title is not written
            QuestBook.Group out = new QuestBook.Group();
            // A group with no kept id gets a slug of its title, falling back to its lowercased FTB
            // id, made unique by free().
            out.id = groupsKept.containsKey(ftbId) ? groupsKept.get(ftbId) : free(slug(groupTitle, ftbId.toLowerCase(Locale.ROOT)), taken);
            out.title = groupTitle;
            groupIds.put(ftbId, out.id);
            ids.groups.put(ftbId, out.id);
            book.groups.add(out);
            counts.groups++;
        }

        // Chapters have their own taken set: kept ids first, then standing chapters, then new
        // names in source order.
        Set<String> chapterTaken = new HashSet<>();
        Map<String, String> chaptersKept = reserve(src.chapters, before == null ? null : before.chapters, chapterTaken);
        chapterTaken.addAll(standingChapters); // never hand a name that stands beside the book to one of this book's chapters
        // First names and keys are given out before any chapter is converted: cross-chapter links and jumps have to find their target, however the chapters are listed.
        for (var chapter : src.chapters) {
            String ftbId = FtbBook.id(chapter);
            // The chapter's file name, or its FTB id when there is none, in lower case. A name
            // that is not a valid id is slugged, with "chapter" as the fallback.
            String named = Snbt.string(chapter, "filename", ftbId).toLowerCase(Locale.ROOT);
            String wanted = Ids.valid(named) ? named : Ids.slug(named, "chapter");
            String slateId = chaptersKept.containsKey(ftbId) ? chaptersKept.get(ftbId) : free(wanted, chapterTaken);
            chapterIds.put(ftbId, slateId);
            chaptersById.put(ftbId, chapter);
            ids.chapters.put(ftbId, slateId);
            // Marks the source map with the chosen id; chapter() reads it back as the chapter's
            // id.
            chapter.put("\0slate", slateId);

            // Each chapter has its own quest namespace. keep() claims the remembered ids of quests
            // and of links first, then standing quests of this chapter are added.
            Set<String> questTaken = new HashSet<>();
            Map<String, String> again = new HashMap<>();
            for (Object q : Snbt.list(chapter.get("quests"))) keep(FtbBook.id(Snbt.map(q)), slateId, questTaken, again);
            for (Object l : Snbt.list(chapter.get("quest_links"))) keep(FtbBook.id(Snbt.map(l)), slateId, questTaken, again);
            // Standing quests are added after keep(), so they block only new names and not ids
            // kept from the last run.
            questTaken.addAll(standingQuests.getOrDefault(slateId, Set.of()));

            for (Object q : Snbt.list(chapter.get("quests"))) {
                Map<String, Object> quest = Snbt.map(q);
                String questId = FtbBook.id(quest);
                // Quests without an FTB id get no key, and chapter() skips them the same way, so
                // every quest it builds has a "\0slate" marker.
                if (questId.isEmpty()) continue;
                String questTitle = words("quest", questId, quest);
                // A remembered id wins; otherwise the title is slugged, with the lowercased FTB id
                // as fallback, and free() appends _2, _3 and so on until the name is unused in
                // this chapter.
                String slug = again.containsKey(questId) ? again.get(questId)
                        : free(slug(questTitle, questId.toLowerCase(Locale.ROOT)), questTaken);
                quest.put("\0slate", slug);
                String ours = Ids.key(slateId, slug);
                // From here on a dependency, link, image or text reference to this FTB id resolves
                // to this key.
                questKeys.put(questId, ours);
                questsById.put(questId, quest);
                questTitles.put(questId, questTitle);
                ids.quests.put(questId, ours);
                String was = before == null ? null : before.quests.get(questId);
                // A quest whose key changed since the last run, for example after moving to
                // another chapter, is recorded old key to new key in moved.
                if (was != null && !was.equals(ours)) moved.put(was, ours);
            }
            // The taken set and the kept ids are stashed in the source map, so link() can give out
            // link ids in the second pass without clashing with quest ids.
            chapter.put("\0taken", questTaken);
            chapter.put("\0kept", again);
        }

        // Second pass. Every id is known now, so a quest can depend on a quest of a chapter that
        // comes later in the list.
        for (var chapter : src.chapters) {
            Chapter c = chapter(chapter);
            // Chapters are keyed by their Slate id and sanitized as they are added.
            book.chapters.put(c.id, c.sanitize());
            counts.chapters++;
        }

        // Book-level settings are read after the chapters, and the whole book is sanitized once at
        // the end.
        bookSettings(book);
        book.sanitize();

        // The written counts are taken after sanitizing, so they reflect what the book really
        // holds.
        for (Chapter c : book.chapters.values())
            for (Quest q : c.quests) {
                counts.writtenQuests++;
                counts.writtenTasks += q.tasks.size();
                counts.writtenRewards += q.rewards.size();
            }
        counts.approximated = total(approx);
        counts.needsMod = total(needs);
        counts.rewritten = total(turned);
        counts.left = total(left);

        // Only a run with a memory retires anything: the old retired ids plus every chapter id and
        // quest key that the last run gave out.
        if (before != null) {
            ids.retired.addAll(before.retired);
            ids.retired.addAll(before.chapters.values());
            ids.retired.addAll(before.quests.values());
            // An id this conversion gave away again is not retired any longer: this book has it, and would be silenced by its own import otherwise.
            ids.retired.removeAll(new HashSet<>(ids.chapters.values()));
            ids.retired.removeAll(new HashSet<>(ids.quests.values()));
        }
        // The report and summary are built after all counts are final; translations need the
        // finished id maps.
        return new Result(book, report(book), summary(book), counts, ids, translations(book), src.hash, src.format, moved);
    }

    /** Keeps the ids given before: first come, first kept, and an id already taken is not kept twice. */
    private static Map<String, String> reserve(List<Map<String, Object>> things, @Nullable Map<String, String> was, Set<String> taken) {
        // Returns FTB id to kept id; ids that are not kept are simply absent, and the caller then
        // makes a new one.
        Map<String, String> kept = new HashMap<>();
        if (was == null) return kept;
        for (Map<String, Object> thing : things) {
            String ftbId = FtbBook.id(thing);
            // For example, if a hand-edited memory maps two chapters to "mines", the first in
            // source order keeps it, taken.add fails for the second, and the second gets a fresh
            // id. Invalid ids are never kept.
            String id = was.get(ftbId);
            if (id != null && Ids.valid(id) && taken.add(id)) kept.put(ftbId, id);
        }
        return kept;
    }

    /** Takes over a quest's id only where it now belongs in the same chapter: a quest that came from another chapter is given a new one. */
    private void keep(String ftbId, String chapterId, Set<String> taken, Map<String, String> again) {
        // The remembered key must still be in this chapter and its quest part must be valid and
        // unused; a quest moved to another chapter gets a new id and turns up in moved.
        String was = before == null ? null : before.quests.get(ftbId);
        if (was != null && Ids.chapterOf(was).equals(chapterId) && Ids.valid(Ids.questOf(was)) && taken.add(Ids.questOf(was)))
            again.put(ftbId, Ids.questOf(was));
    }

    private void bookSettings(QuestBook book) {
        // The emergency items become the book's emergency rewards.
        for (Object e : Snbt.list(data.get("emergency_items"))) {
            FtbItems.Item item = items.read(e, "the book's emergency items");
            if (item.isEmpty() || item.filter()) continue; // a wildcard is no stackable thing to keep
            Reward r = new Reward();
            r.type = "item";
            r.item = item.full();
            // The item count is a long; it is clamped to int before storing.
            r.count = (int) Math.min(Integer.MAX_VALUE, item.count());
            r.sanitize();
            book.emergency.add(r);
        }
        // The cooldown is converted to seconds by duration(), with 300 when the data has none, and
        // clamped to int.
        book.emergencyCooldownSeconds = (int) Math.min(Integer.MAX_VALUE, duration(data.get("emergency_items_cooldown"), 300));

        // The remaining settings have no Slate equivalent. Each is noted once against the place
        // "book", and only when set to something other than FTB's default.
        if (data.containsKey("icon"))
            left("The book's own icon (Slate's book is opened by a key, a hub entry and a button that are the same for every book)", "book");
        if (Snbt.flag(data, "drop_loot_crates", false))
            note(approx, "Loot crates that drop from mobs (not converted: a crate is an item of FTB Quests, and Slate Quests adds no items to the game so that it stays optional on either side)", "book");

        if (Snbt.flag(data, "pause_game", false))
            left("pause_game (whether a screen pauses the game is the same for every screen of Slate)", "book");
        if (!Snbt.string(data, "lock_message", "").isBlank())
            left("lock_message (a locked quest says what it waits for, by name, in every layout)", "book");
        // The place text carries the configured delay, so the report shows the value that was
        // dropped.
        if (Snbt.number(data, "detection_delay", 20) != 20)
            left("detection_delay (how often items are looked for is the server's setting checkIntervalTicks, not the book's)", "book: " + Snbt.number(data, "detection_delay", 20));
        if (data.containsKey("show_lock_icons") && !Snbt.flag(data, "show_lock_icons", true))
            left("show_lock_icons off (a locked quest is drawn dimmed with a lock in every layout)", "book");
        if (Snbt.flag(data, "drop_book_on_death", false))
            left("drop_book_on_death (Slate's book is not an item)", "book");
        if (Snbt.flag(data, "hide_excluded_quests", false))
            left("hide_excluded_quests (a quest a fork has shut is shown locked, with the reason)", "book");
        if (Snbt.flag(data, "default_quest_disable_jei", false))
            left("default_quest_disable_jei (the book does not open a recipe viewer by itself)", "book");
        if (Snbt.flag(data, "suppress_all_autoclaiming", false))
            left("suppress_all_autoclaiming (a switch for testing a book in FTB Quests)", "book");
        if (data.containsKey("grid_scale"))
            left("grid_scale (the grid of FTB's editor; Slate's editor has its own, and quests keep the places they have)", "book");
        if (Snbt.flag(data, "verify_on_load", false))
            left("verify_on_load (FTB Quests checking its own book as it loads; here tools/quests/ValidateBook checks a book)", "book");
        // The no-drop chance is noted only when crates drop at all.
        if (data.containsKey("loot_crate_no_drop"))
            if (Snbt.flag(data, "drop_loot_crates", false))
                left("loot_crate_no_drop (how often a mob drops no crate; crates do not drop here)", "book");
    }

    /** A duration as FTB Quests writes one: seconds, or a number and an h, m or d behind it. */
    private static long duration(@Nullable Object value, long fallback) {
        // A number is taken as seconds; a negative one becomes 0.
        if (value instanceof Number n) return Math.max(0, n.longValue());
        if (value instanceof String s && !s.isBlank()) {
            // Every non-digit is stripped before parsing and the unit is read from the last
            // character: "2h" gives 7200, "30m" gives 1800, "1d" gives 86400, "45" gives 45.
            String t = s.trim().toLowerCase(Locale.ROOT);
            try {
                long n = Long.parseLong(t.replaceAll("[^0-9]", ""));
                return t.endsWith("h") ? n * 3600 : t.endsWith("m") ? n * 60 : t.endsWith("d") ? n * 86400 : n;
            } catch (NumberFormatException e) { return fallback; }
        }
        return fallback;
    }

    // ===== quests =====

    /** The value a specific quest sets, else the value the chapter sets for it, else the fallback. */
    private static boolean tri(Map<String, Object> quest, String key, Map<String, Object> chapter, String chapterKey, boolean fallback) {
        // Only a Boolean or a Number counts as set; any other value in the quest falls through to
        // the chapter, then to the fallback.
        if (quest.get(key) instanceof Boolean || quest.get(key) instanceof Number) return Snbt.flag(quest, key, fallback);
        // An empty chapterKey skips the chapter level. Passing an empty quest map with a real
        // chapter key, as quest() does for consume_items, gives chapter-then-default.
        if (!chapterKey.isEmpty() && (chapter.get(chapterKey) instanceof Boolean || chapter.get(chapterKey) instanceof Number))
            return Snbt.flag(chapter, chapterKey, fallback);
        return fallback;
    }

    private Chapter chapter(Map<String, Object> from) {
        Chapter c = new Chapter();
        String ftbId = FtbBook.id(from);
        // The id handed out in the first pass of convert().
        c.id = (String) from.get("\0slate");
        String title = FtbText.text(words("chapter", ftbId, from));
        // Example: "&6Mines" has code index 6, so the accent becomes FtbText.COLORS[6] and the
        // title "Mines". A title of two characters or fewer is kept as it is.
        if (title.length() > 2 && title.charAt(0) == '&') {
            // FTB tints a title by starting it with a formatting code: the code becomes the chapter's accent colour.
            int code = "0123456789abcdef".indexOf(Character.toLowerCase(title.charAt(1)));
            if (code >= 0) { c.accent = FtbText.COLORS[code]; title = title.substring(2); }
        }
        // A chapter without a title shows its id.
        c.title = title.isBlank() ? c.id : title;
        List<String> subtitle = lines("chapter", ftbId, "chapter_subtitle", from, "subtitle");
        // The first line is the subtitle and every further line feeds the description.
        if (!subtitle.isEmpty()) {
            c.subtitle = FtbText.text(subtitle.get(0));
            c.description = text.paragraphs(subtitle.subList(1, subtitle.size()), c.id);
        }
        c.icon = items.icon(from.get("icon"), c.id);
        // A chapter without a readable icon shows a book.
        if (c.icon.isEmpty()) c.icon = "minecraft:book";
        // The group name is uppercased to match the FTB id key. A missing, non-string or untitled
        // group gives "", meaning no group.
        c.group = groupIds.getOrDefault(from.get("group") instanceof String s ? s.toUpperCase(Locale.ROOT) : "", "");
        c.order = (int) Snbt.number(from, "order_index", 0);

        // shape() returns null for "default", blank or unknown names, so the chapter's shape falls
        // back to the book's, which defaults to "circle", and finally to CIRCLE.
        Quest.Shape shape = shape(Snbt.string(from, "default_quest_shape", ""));
        Quest.Shape bookShape = shape(Snbt.string(data, "default_quest_shape", "circle"));
        c.shape = shape != null ? shape : bookShape != null ? bookShape : Quest.Shape.CIRCLE;
        c.unlisted = Snbt.flag(from, "always_invisible", false);

        if (Snbt.number(from, "default_min_width", 0) > 0)
            left("default_min_width / min_width (the width of FTB's quest window; Slate's sheet has one width in every layout)", c.id);
        if (Snbt.flag(from, "disable_toast", false))
            note(approx, "A chapter that is finished without a notice (here: the chapter's banner shows; every player can switch it off)", c.id);

        // Same skip as in the first pass, so every quest built here was given an id there.
        for (Object q : Snbt.list(from.get("quests"))) {
            Map<String, Object> quest = Snbt.map(q);
            if (FtbBook.id(quest).isEmpty()) continue;
            c.quests.add(quest(quest, c, from));
        }
        // Links come after quests and share the chapter's taken set, so a link id can never repeat
        // a quest id in the same chapter.
        @SuppressWarnings("unchecked") Set<String> taken = (Set<String>) from.get("\0taken");
        @SuppressWarnings("unchecked") Map<String, String> kept = (Map<String, String>) from.get("\0kept");
        for (Object l : Snbt.list(from.get("quest_links"))) link(Snbt.map(l), c, taken, kept);

        int order = 0;
        // The index counts from 0 and is only used to name an empty picture in a note.
        for (Object i : Snbt.list(from.get("images"))) image(Snbt.map(i), c, order++);

        // The focus is kept only when the autofocus quest belongs to this chapter; it is stored as
        // the bare quest id.
        String focus = questKeys.get(Snbt.string(from, "autofocus_id", "").toUpperCase(Locale.ROOT));
        if (focus != null && Ids.chapterOf(focus).equals(c.id)) c.focus = Ids.questOf(focus);
        return c;
    }

    private Quest quest(Map<String, Object> from, Chapter chapter, Map<String, Object> ch) {
        Quest q = new Quest();
        String ftbId = FtbBook.id(from);
        q.id = (String) from.get("\0slate");
        // The full key of this quest, used as the place of every note and as the prefix of task
        // and reward ids.
        String where = chapter.id + "/" + q.id;
        counts.quests++;

        // Title and subtitle prefer the quest's own fields; the description prefers the language
        // file (see words() and lines()).
        q.title = FtbText.text(words("quest", ftbId, from));
        q.subtitle = FtbText.text(first(lines("quest", ftbId, "quest_subtitle", from, "subtitle")));
        q.description = text.paragraphs(lines("quest", ftbId, "quest_desc", from, "description"), where);
        q.icon = items.icon(from.get("icon"), where);

        q.x = (float) Snbt.decimal(from, "x", 0);
        q.y = (float) Snbt.decimal(from, "y", 0);
        // The quest's own size, else its preset's, else the chapter's default.
        Map<String, Object> preset = Snbt.map(Snbt.map(data.get("presets")).get(Snbt.string(from, "preset", Snbt.string(ch, "preset", Snbt.string(data, "preset", "")))));
        // Size falls from the quest to its preset to the chapter default and then to 1; a value of
        // zero or below counts as unset. Example: size 0 and preset size 2.0 give 2.0.
        double size = Snbt.decimal(from, "size", 0);
        if (size <= 0) size = Snbt.decimal(preset, "size", 0);
        if (size <= 0) size = Snbt.decimal(ch, "default_quest_size", 0);
        if (size <= 0) size = 1;
        // A size outside 0.5 to 4 is noted; the value is stored as read here.
        if (size < 0.5 || size > 4.0)
            note(approx, "A quest larger or smaller than a node can be here (here: the nearest size between 0.5 and 4)", where + ": " + size);
        q.size = (float) size;
        // The quest's own shape, unless it says "default": then its preset's.
        String shapeName = Snbt.string(from, "shape", "");
        // A blank or "default" shape defers to the preset's shape; shape() gives null when neither
        // names a known shape.
        q.shape = shape(shapeName.isBlank() || shapeName.equals("default") ? Snbt.string(preset, "shape", "") : shapeName);
        q.iconScale = (float) Snbt.decimal(from, "icon_scale", 1.0);

        q.optional = Snbt.flag(from, "optional", false);
        // Each tri() call lets the quest's own setting override the chapter default of the same
        // meaning, with false when neither sets it.
        q.hideLines = tri(from, "hide_dependency_lines", ch, "default_hide_dependency_lines", false);
        q.hideOutLines = Snbt.flag(from, "hide_dependent_lines", false);
        q.repeatable = tri(from, "can_repeat", ch, "default_repeatable_quest", false);
        // The repeat cooldown is clamped to 0 through Integer.MAX_VALUE before the cast.
        q.cooldownSeconds = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Snbt.number(from, "repeat_cooldown", 0)));
        q.silent = Snbt.flag(from, "disable_toast", false);
        q.hideText = tri(from, "hide_text_until_complete", ch, "hide_text_until_complete", false);
        q.hideDetails = tri(from, "hide_details_until_startable", ch, "hide_quest_details_until_startable", false);
        q.sequential = tri(from, "require_sequential_tasks", ch, "require_sequential_tasks", false);
        // A negative limit becomes 0.
        q.maxDependents = (int) Math.max(0, Snbt.number(from, "max_completable_dependents", 0));

        q.guide = Snbt.string(from, "guide_page", "").trim();
        if (!q.guide.isEmpty())
            note(needs, "A page of a guide book (kept: the quest's sheet opens it where Patchouli is installed)", where + ": " + q.guide);

        // invisible takes precedence, then hiding until dependencies are complete, then until they
        // are visible; a quest with none of these keeps Quest's default visibility.
        if (Snbt.flag(from, "invisible", false)) {
            q.visibility = Quest.Visibility.INVISIBLE;
            // How many tasks reveal an invisible quest; a negative count becomes 0.
            q.revealTasks = (int) Math.max(0, Snbt.number(from, "invisible_until_tasks", 0));
        }
        else if (tri(from, "hide_until_deps_complete", ch, "hide_quest_until_deps_complete", false)) q.visibility = Quest.Visibility.HIDDEN;
        else if (tri(from, "hide_until_deps_visible", ch, "hide_quest_until_deps_visible", false)) q.visibility = Quest.Visibility.FOLLOW;

        // Only non-blank string tags are kept.
        for (Object t : Snbt.list(from.get("tags")))
            if (t instanceof String s && !s.isBlank()) q.tags.add(s);

        // ---- what it waits for ----
        String requirement = Snbt.string(from, "dependency_requirement", "all_completed");
        // Every requirement starting with "one_" means any one dependency suffices.
        boolean one = requirement.startsWith("one_");
        for (Object d : Snbt.list(from.get("dependencies"))) {
            // Dependencies are matched in upper case against the quest keys made in the first
            // pass.
            String dep = String.valueOf(d).toUpperCase(Locale.ROOT);
            String key = questKeys.get(dep);
            if (key != null) {
                // A dependency in the same chapter is stored by its bare quest id; one in another
                // chapter by its full key. Duplicates are skipped.
                String named = Ids.chapterOf(key).equals(chapter.id) ? Ids.questOf(key) : key;
                if (!q.deps.contains(named)) q.deps.add(named);
                continue;
            }
            // A dependency on a chapter id expands into that chapter's non-optional quests,
            // leaving out this quest itself so it cannot wait on itself.
            if (chaptersById.containsKey(dep)) {
                // A whole chapter: every quest of it that is not optional.
                List<String> all = new ArrayList<>();
                for (Object o : Snbt.list(chaptersById.get(dep).get("quests"))) {
                    Map<String, Object> other = Snbt.map(o);
                    String otherKey = questKeys.get(FtbBook.id(other));
                    if (otherKey != null && !Snbt.flag(other, "optional", false) && !otherKey.equals(where)) all.add(otherKey);
                }
                if (one)
                    // "any one of the chapter's quests" has no switch here, so the chapter's quests count one by one
                    note(approx, "A quest that opens when one of several things is done, one of them a whole chapter (here: the chapter's quests count one by one)", where + ": " + chapterIds.get(dep));
                else {
                    note(turned, "A quest that waits for a whole chapter (here: for every quest of that chapter that is not optional)", where + ": " + chapterIds.get(dep) + " (" + all.size() + ")");
                }
                // The expanded quests are added with the same duplicate check, so a quest named
                // both directly and through its chapter appears once.
                for (String k : all) if (!q.deps.contains(k)) q.deps.add(k);
                continue;
            }
            // Anything neither a quest nor a chapter of the book is dropped and noted with the raw
            // value.
            note(approx, "A dependency on something that is not in the book (left out: it could never have been done)", where + ": " + d);
        }
        long min = Snbt.number(from, "min_required_dependencies", 0);
        // Example: five dependencies with min_required_dependencies 3 give ANY with minDeps 3. A
        // minimum of 5 or more leaves the mode as it was, and a "one_" requirement sets minDeps 1
        // unless a valid minimum overrides it.
        if (one) { q.depMode = Quest.DepMode.ANY; q.minDeps = 1; }
        if (min > 0 && min < q.deps.size()) { q.depMode = Quest.DepMode.ANY; q.minDeps = (int) min; }
        q.depsStarted = requirement.endsWith("_started"); // "_started" is the variant that counts having begun, not the one that counts having finished

        // ---- settings that have no equal here ----
        String mode = Snbt.string(from, "progression_mode", Snbt.string(ch, "progression_mode", Snbt.string(data, "progression_mode", "default")));
        if (mode.equals("flexible"))
            note(approx, "Flexible progression: tasks that count before the quest is open (here: a task counts once its quest is open; what is looked for, as items held, counts at that moment)", where);
        if (Snbt.number(from, "min_width", 0) > 0)
            left("default_min_width / min_width (the width of FTB's quest window; Slate's sheet has one width in every layout)", where);
        if (from.containsKey("dep_control_pts") && !Snbt.list(from.get("dep_control_pts")).isEmpty())
            left("dep_control_pts (bends in dependency lines; lines here run straight from quest to quest)", where);
        if (from.containsKey("disable_recipe_mod") || from.containsKey("disable_jei"))
            left("disable_recipe_mod (the book does not open a recipe viewer by itself)", where);
        if (Snbt.flag(from, "ignore_reward_blocking", false))
            left("ignore_reward_blocking (Slate has no switch that blocks a team's rewards, so nothing is exempt from it)", where);
        if (Snbt.flag(from, "hide_lock_icon", false)) left("hide_lock_icon (a locked quest is drawn dimmed with a lock in every layout)", where);

        // ---- tasks ----
        boolean consumeDefault = tri(Map.of(), "", ch, "consume_items", Snbt.flag(data, "default_consume_items", false));
        for (Object t : Snbt.list(from.get("tasks"))) {
            Map<String, Object> task = Snbt.map(t);
            counts.tasks++;
            // counts.tasks rises for every source task, whatever type it turns out to be.
            q.tasks.add(task(task, where, consumeDefault));
            String taskId = FtbBook.id(task);
            // Example: the second task of quest "mines/first" gets "mines/first#1". Tasks without
            // an FTB id are converted but not remembered.
            if (!taskId.isEmpty()) ids.tasks.put(taskId, where + "#" + (q.tasks.size() - 1));
        }

        // ---- rewards ----
        for (Object r : Snbt.list(from.get("rewards"))) {
            Map<String, Object> reward = Snbt.map(r);
            counts.rewards++;
            // Rewards inside the quest are built with inTable false, so auto-claim, team and
            // exclusion settings are read for them.
            q.rewards.add(reward(reward, where, false));
            String rewardId = FtbBook.id(reward);
            if (!rewardId.isEmpty()) ids.rewards.put(rewardId, where + "#" + (q.rewards.size() - 1));
        }
        // More than 64 rewards: the 64th gives all the rest at once.
        if (q.rewards.size() > 64) {
            Reward rest = new Reward();
            rest.type = "all";
            rest.choices = new ArrayList<>(q.rewards.subList(63, q.rewards.size()));
            // The ids of the rewards folded into the 64th point at it.
            for (var e : ids.rewards.entrySet())
                if (e.getValue().startsWith(where + "#") && Integer.parseInt(e.getValue().substring(e.getValue().lastIndexOf('#') + 1)) > 63)
                    e.setValue(where + "#63");
            // The copy was taken on the line above, so clearing this view does not empty the
            // combined reward's choices.
            q.rewards.subList(63, q.rewards.size()).clear();
            q.rewards.add(rest);
            note(turned, "A quest with more than 64 rewards (here: the 64th gives all the rest at once)", where);
        }
        return q;
    }

    /** A quest link: the same quest standing in two places. A task here that completes the other quest, and a quest of its own to be found. */
    private void link(Map<String, Object> from, Chapter chapter, Set<String> taken, Map<String, String> kept) {
        counts.links++;
        // The linked quest's FTB id, uppercased to match questKeys.
        String linked = Snbt.string(from, "linked_quest", "").toUpperCase(Locale.ROOT);
        String key = questKeys.get(linked);
        String ftbId = FtbBook.id(from);

        Quest q = new Quest();
        // A remembered id wins. Otherwise "link_" plus the target's quest id, or the link's own
        // lowercased FTB id when the target is unknown, made unique in the chapter.
        q.id = kept.containsKey(ftbId) ? kept.get(ftbId) : free("link_" + (key == null ? ftbId.toLowerCase(Locale.ROOT) : Ids.questOf(key)), taken);
        String where = chapter.id + "/" + q.id;
        // The link is remembered in ids.quests like a quest, so its id survives the next
        // conversion.
        if (!ftbId.isEmpty()) ids.quests.put(ftbId, where);
        q.x = (float) Snbt.decimal(from, "x", 0);
        q.y = (float) Snbt.decimal(from, "y", 0);
        // A link never holds back anything and gives no notice of its own when done.
        q.optional = true;
        q.silent = true;

        // An unknown target still produces a quest, without a task, so the chapter keeps the node
        // where the link stood.
        if (key == null) {
            // A link to a quest the book does not have: an empty quest stands in its place.
            q.title = "?";
            q.icon = "icon:question";
            chapter.quests.add(q);
            note(approx, "A link to a quest that is not in the book (here: an empty quest in its place)", where + ": " + linked);
            return;
        }
        // The target map is present, because questKeys and questsById are filled together in the
        // first pass.
        Map<String, Object> target = questsById.get(linked);
        q.title = FtbText.text(questTitles.getOrDefault(linked, ""));
        // The link's own icon, size and shape are used when it has them; otherwise the target's.
        q.icon = items.icon(from.containsKey("icon") ? from.get("icon") : target.get("icon"), where);
        double size = Snbt.decimal(from, "size", 0);
        if (size <= 0) size = Snbt.decimal(target, "size", 0);
        q.size = (float) (size <= 0 ? 1 : size);
        q.shape = shape(Snbt.string(from, "shape", Snbt.string(target, "shape", "")));

        // The single task completes when the linked quest does; this is the extra written task
        // report() counts for each link that found its quest.
        Task t = new Task();
        t.type = "quest";
        t.quest = key;
        t.sanitize();
        q.tasks.add(t);
        chapter.quests.add(q);
        note(turned, "A link to a quest of another chapter (here: a quest of its own that is done when that one is; it is optional and gives nothing)", where + " -> " + key);
    }

    private void image(Map<String, Object> from, Chapter chapter, int index) {
        counts.images++;
        String image = Snbt.string(from, "image", "");
        Chapter.Decoration d = new Chapter.Decoration();
        d.type = "image";
        // The texture name is converted by FtbItems.texture; a blank name stays "".
        d.image = image.isBlank() ? "" : FtbItems.texture(image);
        d.w = (float) Snbt.decimal(from, "width", 1);
        d.h = (float) Snbt.decimal(from, "height", 1);
        d.x = (float) Snbt.decimal(from, "x", 0);
        d.y = (float) Snbt.decimal(from, "y", 0);
        // A picture placed by its corner is held by its middle here.
        if (Snbt.flag(from, "corner", false)) { d.x += d.w / 2; d.y += d.h / 2; }
        d.rotation = (float) Snbt.decimal(from, "rotation", 0);
        d.order = (int) Snbt.number(from, "order", 0);
        // A numeric colour whose RGB is pure white is treated as no tint; any other is written as
        // "#RRGGBB", so 0xFF0000 gives "#FF0000". A string colour gets a "#" prefix when it lacks
        // one.
        if (from.get("color") instanceof Number n && (n.intValue() & 0xFFFFFF) != 0xFFFFFF)
            d.color = String.format("#%06X", n.intValue() & 0xFFFFFF);
        else if (from.get("color") instanceof String s && !s.isBlank()) d.color = s.startsWith("#") ? s : "#" + s;
        // Alpha runs 0 to 255 in the source and 0 to 1 here: the default 255 gives 1.0 and 128
        // gives about 0.502, clamped to the range.
        d.alpha = (float) Math.max(0, Math.min(1, Snbt.decimal(from, "alpha", 255) / 255.0));
        Object hover = from.get("hover");
        if (hover instanceof String s) {
            // Hover text is one string split into lines or a list; blank lines are dropped and
            // each line goes through words(), so bare translation keys become references.
            for (String line : s.split("\n")) if (!line.isBlank()) d.hover.add(words(line));
        } else for (Object h : Snbt.list(hover)) if (!String.valueOf(h).isBlank()) d.hover.add(words(String.valueOf(h)));
        // FTB's dev flag marks a picture shown only in the editor.
        d.editorOnly = Snbt.flag(from, "dev", false);

        // A picture that waits for a quest shows once it is done; one that waits for something not in the book always shows.
        Object dependency = from.get("dependency");
        // A numeric dependency is formatted as 16 uppercase hex digits to match FTB ids; a string
        // is uppercased. Blank, all-zero or "-1" values mean no dependency.
        String needsQuest = dependency instanceof Number n ? String.format("%016X", n.longValue())
                : dependency instanceof String s ? s.toUpperCase(Locale.ROOT) : "";
        if (!needsQuest.isBlank() && !needsQuest.matches("0+") && !needsQuest.equals("-1")) {
            String key = questKeys.get(needsQuest);
            if (key != null) d.requires = key;
            else note(approx, "A picture that shows once something is done that is not a quest of the book (here: it always shows)", chapter.id + ": " + image);
        }

        // Click targets: a link, or another quest or chapter of the book.
        String click = Snbt.string(from, "click", "").trim();
        // A click_action replaces the plain click value. URL-typed or untyped actions give their
        // data; quest or object types become "#id"; any other type becomes "type:data", which then
        // falls to the command note.
        Map<String, Object> action = Snbt.map(from.get("click_action"));
        if (!action.isEmpty()) {
            String kind = Snbt.string(action, "type", "").toLowerCase(Locale.ROOT);
            String value = Snbt.string(action, "data", "").trim();
            click = kind.contains("url") || kind.isEmpty() ? value : kind.contains("quest") || kind.contains("object") ? "#" + value : kind + ":" + value;
        }
        if (!click.isEmpty()) {
            // Only http and https links are kept as links.
            if (click.startsWith("http://") || click.startsWith("https://")) d.link = click;
            else if (click.startsWith("#")) {
                // A "#" target resolves to a quest key first, then to "chapter:" plus a chapter
                // id; anything else is noted and the picture gets no link.
                String id = click.substring(1).toUpperCase(Locale.ROOT);
                if (questKeys.containsKey(id)) d.link = questKeys.get(id);
                else if (chapterIds.containsKey(id)) d.link = "chapter:" + chapterIds.get(id);
                else note(approx, "A picture whose click leads to something that is not in the book (here: it is not clicked)", chapter.id + ": " + click);
            } else
                note(approx, "A picture whose click runs a command or a script (here: it is not clicked)", chapter.id + ": " + click);
        }

        // Position locking is an editor setting and is only noted.
        if (Snbt.flag(from, "position_locked", false))
            left("position_locked (the editor here moves a picture only when it is dragged on purpose)", chapter.id);
        chapter.decorations.add(d);

        // Words on the picture become a label over its middle.
        String onImage = Snbt.string(from, "text_on_image", "").trim();
        if (!onImage.isEmpty()) {
            // The label copies the picture's centre, visibility condition, editor-only flag and
            // rotation, and takes the next order number so it sits one above the picture.
            Chapter.Decoration label = new Chapter.Decoration();
            label.type = "label";
            label.text = FtbText.text(onImage);
            label.x = d.x;
            label.y = d.y;
            label.order = d.order + 1;
            label.requires = d.requires; // what the words stood behind, they stand behind still
            label.editorOnly = d.editorOnly;
            // The words keep the picture's angle.
            label.rotation = d.rotation;
            chapter.decorations.add(label);
            // A label has no alignment of its own: one that was not centred is noted.
            if (from.containsKey("text_h_align") || from.containsKey("text_v_align") || from.containsKey("text_inset")) {
                String h = Snbt.string(from, "text_h_align", "center");
                String v = Snbt.string(from, "text_v_align", "center");
                if (!h.equals("center") || !v.equals("center"))
                    note(approx, "Words on a picture set to one of its edges (here: over its middle)", chapter.id + ": " + onImage);
            }
            // Every label made from picture text is noted as rewritten, besides any alignment
            // note.
            note(turned, "Words written on a picture (here: a label over its middle)", chapter.id + ": " + onImage);
        }
        // A picture without image and without words is kept, and noted.
        if (image.isBlank() && onImage.isEmpty())
            note(approx, "A picture that names no texture (kept, and shows nothing)", chapter.id + " #" + (index + 1));
    }

    /** A line that looks like a translation key becomes a reference to it; anything else is text. */
    private static String words(String line) {
        String s = line.trim();
        // The pattern needs lowercase words joined by at least one dot: "quest.mine.hint" becomes
        // "{quest.mine.hint}", while "Go mine!" goes through FtbText.text.
        return s.matches("[a-z0-9_]+(\\.[a-z0-9_]+)+") ? "{" + s + "}" : FtbText.text(s);
    }

    // ===== tasks =====

    private Task task(Map<String, Object> from, String where, boolean consumeDefault) {
        String type = Snbt.string(from, "type", "");
        // A namespaced type is cut down to its bare name, so "ftbquests:item" and "item" convert
        // the same way.
        if (type.startsWith("ftbquests:")) type = type.substring("ftbquests:".length());
        Task t = new Task();
        t.title = FtbText.text(words("task", FtbBook.id(from), from));
        // The task icon is set only when the task names one; itemTask() may fill an empty icon
        // from the item.
        t.icon = from.containsKey("icon") ? items.icon(from.get("icon"), where) : "";
        t.optional = Snbt.flag(from, "optional_task", false);

        switch (type) {
            case "item" -> itemTask(from, t, where, consumeDefault);
            case "xp" -> {
                t.type = "xp";
                t.count = Math.max(1, Snbt.number(from, "value", 1));
                t.points = Snbt.flag(from, "points", false);
                // XP tasks are marked as consuming.
                t.consume = true;
            }
            case "advancement" -> { t.type = "advancement"; t.advancement = Snbt.string(from, "advancement", ""); t.criterion = Snbt.string(from, "criterion", "").trim(); }
            case "checkmark" -> t.type = "checkmark";
            case "kill" -> {
                t.type = "kill";
                String tag = Snbt.string(from, "entityTypeTag", Snbt.string(from, "entity_type_tag", "")).trim();
                // An entity tag, under either spelling of its key, wins over a single entity and
                // gets a "#" prefix when it lacks one.
                t.entity = !tag.isBlank() ? (tag.startsWith("#") ? tag : "#" + tag) : Snbt.string(from, "entity", "");
                t.count = Math.max(1, Snbt.number(from, "value", 1));
                t.name = Snbt.string(from, "custom_name", "").trim();
                // Mob-data filters are dropped and noted.
                if (!Snbt.string(from, "nbt_filter", "").isBlank())
                    note(approx, "A kill task that asks for mobs with certain data (here: any mob of the kind)", where + ": " + t.entity);
            }
            case "stat" -> {
                t.type = "stat";
                t.stat = stat(Snbt.string(from, "stat", ""), where);
                t.count = Math.max(1, Snbt.number(from, "value", 1));
            }
            // A numeric dim is a 1.12 dimension and is translated by dimension(); otherwise the
            // dimension string is taken as written.
            case "dimension" -> { t.type = "location"; t.dimension = from.containsKey("dim") ? dimension(Snbt.number(from, "dim", 0), where) : Snbt.string(from, "dimension", ""); }
            case "biome" -> { t.type = "location"; t.biome = Snbt.string(from, "biome", ""); }
            case "structure" -> { t.type = "location"; t.structure = Snbt.string(from, "structure", ""); }
            case "location" -> {
                t.type = "location";
                // With ignore_dimension set, the dimension stays unset.
                if (!Snbt.flag(from, "ignore_dimension", false))
                    t.dimension = from.containsKey("dim") ? dimension(Snbt.number(from, "dim", 0), where) : Snbt.string(from, "dimension", "");
                List<Object> at = Snbt.list(from.get("position")), size = Snbt.list(from.get("size"));
                // A position and a size of exactly three numbers each are used first; otherwise
                // separate x, y, z and w, h, d keys, and only when w is present. Every size is at
                // least 1.
                if (at.size() == 3 && size.size() == 3) {
                    t.x = (int) num(at.get(0)); t.y = (int) num(at.get(1)); t.z = (int) num(at.get(2));
                    t.sizeX = (int) Math.max(1, num(size.get(0))); t.sizeY = (int) Math.max(1, num(size.get(1))); t.sizeZ = (int) Math.max(1, num(size.get(2)));
                } else if (from.containsKey("w")) {
                    t.x = (int) Snbt.number(from, "x", 0); t.y = (int) Snbt.number(from, "y", 0); t.z = (int) Snbt.number(from, "z", 0);
                    t.sizeX = (int) Math.max(1, Snbt.number(from, "w", 1)); t.sizeY = (int) Math.max(1, Snbt.number(from, "h", 1)); t.sizeZ = (int) Math.max(1, Snbt.number(from, "d", 1));
                }
            }
            case "observation" -> observation(from, t, where);
            case "fluid" -> {
                t.type = "fluid";
                Object fluid = from.get("fluid");
                Map<String, Object> map = Snbt.map(fluid);
                // The fluid is a bare string or a map holding id or fluid.
                String id = fluid instanceof String s ? s.trim() : Snbt.string(map, "id", Snbt.string(map, "fluid", "")).trim();
                // A legacy book names a fluid without a namespace: it is looked for under minecraft:, and noted.
                if (!id.isEmpty() && id.indexOf(':') < 0 && src.format == FtbBook.Format.LEGACY) {
                    note(approx, "A fluid named as 1.12 named them (here: looked for under minecraft: by that name; set its id in the editor)", where + ": " + id);
                    id = "minecraft:" + id.toLowerCase(Locale.ROOT);
                }
                t.fluid = id;
                // The amount is read from the fluid map, then from the task, with 1000 as default
                // and at least 1. Fluid tasks are marked as consuming.
                t.count = Math.max(1, Snbt.number(map, "amount", Snbt.number(from, "amount", 1000)));
                t.consume = true;
                // Fluid components or NBT are dropped and noted.
                if (!Snbt.map(map.get("components")).isEmpty() || !Snbt.string(from, "nbt", "").isBlank())
                    note(approx, "A fluid with data (here: the fluid, whatever its data)", where + ": " + id);
            }
            case "gamestage", "stage" -> {
                t.type = "stage";
                t.value = Snbt.string(from, "stage", "").trim();
                // Team stages are converted as player stages and noted.
                if (Snbt.flag(from, "team_stage", false))
                    note(approx, "A stage of the whole team (here: a stage of the player; a team's quest is done when any member has it)", where + ": " + t.value);
            }
            case "custom" -> {
                t.type = "custom";
                // Keyed by the task's FTB id, under ftb:.
                t.value = "ftb:" + FtbBook.id(from).toLowerCase(Locale.ROOT);
                // The goal is max_progress, else value, else 1, and at least 1.
                t.count = Math.max(1, Snbt.number(from, "max_progress", Snbt.number(from, "value", 1)));
                note(needs, "A custom task, which a script of the pack finished (here: finished by /slatequests task or QuestsApi.progress under the name given)", where + ": " + t.value);
            }
            default -> {
                // Any type ending in key_value that names a key becomes a counter on that key.
                if (type.endsWith("key_value") && !Snbt.string(from, "key", "").isBlank()) {
                    // A counter task: one value kept under a name.
                    t.type = "counter";
                    t.value = Snbt.string(from, "key", "").trim();
                    t.count = Math.max(1, Snbt.number(from, "value", 1));
                }
                else if (type.endsWith("energy") || type.equals("fe") || type.equals("tr_energy")) {
                    t.type = "energy";
                    t.count = Math.max(1, Snbt.number(from, "value", 1));
                    if (Snbt.number(from, "max_input", 0) > 0)
                        left("max_input of an energy task (how fast a Task Screen block took energy in; here it is handed in at once)", where);
                } else {
                    t.type = "custom";
                    // An unknown type becomes a custom task named by its key, else its type, else
                    // "unknown".
                    t.value = !Snbt.string(from, "key", "").isBlank() ? Snbt.string(from, "key", "") : type.isBlank() ? "unknown" : type;
                    t.count = Math.max(1, Snbt.number(from, "value", 1));
                    note(approx, "A task of the type \"" + type + "\", which no mod here knows (here: a custom task, finished by /slatequests task or by another mod)", where + ": " + t.value);
                }
            }
        }
        // Every task, whatever its type, is sanitized before returning.
        t.sanitize();
        return t;
    }

    private void itemTask(Map<String, Object> from, Task t, String where, boolean consumeDefault) {
        List<FtbItems.Item> read = new ArrayList<>();
        // A list under "items" wins; otherwise the single "item".
        if (from.containsKey("items")) for (Object o : Snbt.list(from.get("items"))) read.add(items.read(o, where));
        else read.add(items.read(from.get("item"), where));
        read.removeIf(FtbItems.Item::isEmpty); // an empty placeholder in a list counts for nothing, and must not make the task "fit anything"
        // Legacy books match data exactly when ignore_nbt is 0. Newer books match exactly when
        // match_components is anything but "none" or match_nbt is set.
        String components = Snbt.string(from, "match_components", "none").toLowerCase(Locale.ROOT);
        // A legacy book says ignore_nbt; a newer one says how components match, or match_nbt.
        boolean exact = src.format == FtbBook.Format.LEGACY ? Snbt.number(from, "ignore_nbt", 0) == 0
                : !components.equals("none") || Snbt.flag(from, "match_nbt", false);
        if (components.equals("strict"))
            note(approx, "An item that has to match in all its data (here: in the data the book names; other data may differ)", where);
        List<String> specs = new ArrayList<>();

        for (FtbItems.Item item : read) {
            // A wildcard filter, or an exact match, uses the item with its data; otherwise the
            // plain spec. The same spec is added once.
            String spec = item.filter() || exact ? item.full() : item.spec();
            if (!specs.contains(spec)) specs.add(spec);
            // The icon takes the first real item whose data-bearing form differs from its plain
            // spec, when matching is not exact.
            if (t.icon.isEmpty() && !item.filter() && !item.full().equals(item.spec()) && !exact)
                t.icon = item.full().length() > 200 ? "" : item.full(); // the icon shows the item with its data, unless that is very long
        }

        // A crafting-only task becomes a craft task and never consumes.
        boolean crafting = Snbt.flag(from, "only_from_crafting", false);
        t.type = crafting ? "craft" : "item";
        // Alternatives are joined with " | ".
        t.item = String.join(" | ", specs);
        long count = Snbt.number(from, "count", 0);
        // Without a task count the largest item count is used, at least 1. Example: items of 4 and
        // 16 give a count of 16.
        if (count <= 0) for (FtbItems.Item item : read) count = Math.max(count, item.count());
        t.count = Math.max(1, count);
        // The task's own consume_items, if set, overrides the default passed in from quest().
        t.consume = !crafting && tri(from, "consume_items", Map.of(), "", consumeDefault);

        if (crafting) note(turned, "An item task that only counts what is crafted (here: a craft task)", where);
        if (Snbt.flag(from, "task_screen_only", false))
            note(approx, "A task that only takes items from a Task Screen block (here: from the player, like the others; Slate Quests adds no blocks)", where);
        // With no readable item the task becomes a checkmark of count 1 that consumes nothing,
        // titled "?" when it has no title.
        if (t.item.isEmpty()) {
            note(approx, "An item task whose item could not be read (here: a checkmark to tick off)", where);
            t.type = "checkmark";
            if (t.title.isBlank()) t.title = "?";
            t.count = 1;
            t.consume = false;
        }
    }

    private void observation(Map<String, Object> from, Task t, String where) {
        t.type = "observe";
        String kind = Snbt.string(from, "observation_type", "").toLowerCase(Locale.ROOT);
        // Without a named type, the kind is stored as a number: its place in the list below.
        if (kind.isEmpty() || !from.containsKey("observation_type")) {
            String[] kinds = {"block", "block_tag", "block_state", "block_entity", "block_entity_type", "entity_type", "entity_type_tag"};
            long n = Snbt.number(from, "observe_type", 0);
            kind = n >= 0 && n < kinds.length ? kinds[(int) n] : "block";
        }
        String what = Snbt.string(from, "to_observe", "").trim();
        switch (kind) {
            case "block" -> t.block = what;
            case "block_tag" -> t.block = what.startsWith("#") ? what : "#" + what;
            case "entity_type" -> t.entity = what;
            case "entity_type_tag" -> t.entity = what.startsWith("#") ? what : "#" + what;
            default -> {
                // A block in one state, or a block entity: the block is looked at, what its data says is not.
                if (what.indexOf('[') > 0) what = what.substring(0, what.indexOf('['));
                if (what.indexOf('{') > 0) what = what.substring(0, what.indexOf('{'));
                t.block = what;
                note(approx, "An observation of a block in one state or of a block entity (here: of the block)", where + ": " + kind + " " + what);
            }
        }
        // Ticks are turned into seconds rounding up: 30 ticks give (30+19)/20 = 2 seconds and are
        // noted; 40 ticks give 2 and are not.
        long ticks = Math.max(0, Snbt.number(from, "timer", 0));
        t.seconds = (int) Math.min(Integer.MAX_VALUE, (ticks + 19) / 20);
        if (ticks % 20 != 0)
            note(approx, "A look for a time that is not whole seconds (here: the next whole second)", where + ": " + ticks + " ticks");
    }

    /** A statistic as this game names it; a dotted 1.12 name is written into the custom category. */
    private String stat(String ftb, String where) {
        String s = ftb.trim();
        // Example: "stat.mineBlock" becomes "mine_block", since each capital turns into "_" plus
        // lower case and each dot into "_", giving "minecraft:custom/minecraft:mine_block".
        if (s.startsWith("stat.")) {
            StringBuilder snake = new StringBuilder();
            for (char c : s.substring("stat.".length()).toCharArray())
                if (Character.isUpperCase(c)) snake.append('_').append(Character.toLowerCase(c));
                else snake.append(c == '.' ? '_' : c);
            note(approx, "A statistic named as 1.12 named them (here: the custom statistic of that name, if this game has one)", where + ": " + s);
            return "minecraft:custom/minecraft:" + snake;
        }
        // A name with a slash is kept as a category/stat pair; any other goes into the custom
        // category.
        return s.indexOf('/') >= 0 ? s : "minecraft:custom/" + s;
    }

    /** A 1.12 dimension number as this game's id; other numbers get a placeholder id. */
    private String dimension(long number, String where) {
        // Only 0, -1 and 1 have a known id.
        if (number == 0) return "minecraft:overworld";
        if (number == -1) return "minecraft:the_nether";
        if (number == 1) return "minecraft:the_end";
        note(approx, "A dimension known only by its 1.12 number (here: a place task that names the number; set the dimension's id in the editor)", where + ": " + number);
        // Example: -7 gives "legacy:dimension_m7" and 7 gives "legacy:dimension_7".
        return "legacy:dimension_" + (number < 0 ? "m" + -number : Long.toString(number));
    }

    // ===== rewards =====

    private Reward reward(Map<String, Object> from, String where, boolean inTable) {
        // With no type given, the presence of an item key makes it an item reward.
        String type = Snbt.string(from, "type", from.containsKey("item") ? "item" : "");
        if (type.startsWith("ftbquests:")) type = type.substring("ftbquests:".length());
        Reward r = new Reward();
        r.title = FtbText.text(words("reward", FtbBook.id(from), from));
        if (from.containsKey("icon")) r.icon = items.icon(from.get("icon"), where);

        // Entries of a reward table are drawn, not claimed, so none of these claim settings is
        // read for them.
        if (!inTable) {
            r.team = tri(from, "team_reward", Map.of(), "", Snbt.flag(data, "default_reward_team", false));
            // "default" defers to the book's setting, which itself defaults to "disabled".
            // "enabled" and "no_toast" claim by themselves; "invisible" hides the reward.
            String auto = Snbt.string(from, "auto", "default");
            if (auto.equals("default")) auto = Snbt.string(data, "default_autoclaim_rewards", "disabled");
            // enabled and no_toast both claim the reward by themselves.
            r.auto = auto.equals("enabled") || auto.equals("no_toast");
            r.hidden = auto.equals("invisible");
            r.excluded = Snbt.flag(from, "exclude_from_claim_all", false);

            if (Snbt.flag(from, "ignore_reward_blocking", false))
                left("ignore_reward_blocking (Slate has no switch that blocks a team's rewards, so nothing is exempt from it)", where);
            if (from.containsKey("disable_reward_screen_blur"))
                left("disable_reward_screen_blur (a setting of FTB's own reward window)", where);
        }

        switch (type) {
            case "item" -> {
                // An item reward that is a loot crate gives draws from the crate's table.
                Object raw = from.get("item");
                FtbItems.Item item = items.read(raw, where);
                // crate() gives a table id only for a loot-crate item whose crate name maps to a
                // table; anything else is an ordinary item.
                String crate = crate(raw);
                if (crate != null && src.tables.containsKey(crate)) {
                    Map<String, Object> table = src.tables.get(crate);
                    table(table, r, where, "random");
                    // The draws are the table's loot_size times the crate count, at least 1:
                    // loot_size 2 and three crates give 6.
                    r.rolls = (int) Math.max(1, Snbt.number(table, "loot_size", 1) * Math.max(1, Snbt.number(from, "count", item.count())));
                    note(turned, "A loot crate as a reward (here: the draws from its table that opening it gave; Slate Quests adds no items to the game)", where);
                } else {
                    r.type = "item";
                    // A wildcard item names no single item, so it stores "" and is noted below.
                    r.item = item.filter() ? "" : item.full();
                    r.count = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Snbt.number(from, "count", item.count())));
                    // random_bonus is clamped to 0 through Integer.MAX_VALUE.
                    r.bonus = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Snbt.number(from, "random_bonus", 0)));
                    if (Snbt.flag(from, "only_one", false))
                        note(approx, "An item reward that is only given to someone who has none of the item (here: always given)", where);
                    if (r.item.isEmpty()) {
                        note(approx, "An item reward that names no single item (kept, and gives nothing until an item is set in the editor)", where);
                        if (r.title.isBlank()) r.title = "?";
                    }
                }
            }
            // XP points default to 100 and XP levels to 5, both clamped to 0 or more.
            case "xp" -> { r.type = "xp"; r.xp = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Snbt.number(from, "xp", 100))); }
            case "xp_levels" -> { r.type = "xp"; r.xp = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Snbt.number(from, "xp_levels", 5))); r.levels = true; }
            case "command" -> {
                r.type = "command";
                r.command = command(Snbt.string(from, "command", Snbt.string(from, "player_command", "")), where);
                // The permission level defaults to 4 when elevate_perms is set and 0 otherwise,
                // clamped to 0 through 4.
                r.level = (int) Math.max(0, Math.min(4, Snbt.number(from, "permission_level", Snbt.flag(from, "elevate_perms", false) ? 4 : 0)));
                r.text = FtbText.text(Snbt.string(from, "feedback_message", ""));
                // Noted only when silent was turned off and the reward has no text of its own to
                // show instead.
                if (from.containsKey("silent") && !Snbt.flag(from, "silent", true) && r.text.isEmpty())
                    left("silent off on a command reward (what the command itself answers is not shown to the player; a line of the book's own can be: the reward's text)", where);
            }
            case "advancement" -> { r.type = "advancement"; r.advancement = Snbt.string(from, "advancement", ""); r.criterion = Snbt.string(from, "criterion", "").trim(); }
            case "random", "loot", "choice", "all_table" -> {
                // The table's contents become what the reward gives.
                Map<String, Object> inline = Snbt.map(from.get("table_data"));
                // An inline table_data wins. Otherwise table_id, else table: a number is formatted
                // as 16 hex digits and a string uppercased.
                Object ref = from.containsKey("table_id") ? from.get("table_id") : from.get("table");
                String tableId = ref instanceof Number n ? String.format("%016X", n.longValue())
                        : ref instanceof String s ? s.toUpperCase(Locale.ROOT) : "";
                Map<String, Object> table = !inline.isEmpty() ? inline : src.tables.get(tableId);
                // A numeric reference that found nothing is tried again: as a position in a legacy
                // book, then by comparing ids without leading zeros, so a key "AB" matches the
                // number 171 formatted as "00000000000000AB".
                if (table == null && ref instanceof Number n) {
                    // A legacy book names a table by its position; otherwise the id is matched without its leading zeros.
                    List<Map<String, Object>> all = new ArrayList<>(src.tables.values());
                    if (src.format == FtbBook.Format.LEGACY && n.intValue() >= 0 && n.intValue() < all.size()) table = all.get(n.intValue());
                    for (var e : src.tables.entrySet())
                        if (table == null && e.getKey().replaceFirst("^0+", "").equals(tableId.replaceFirst("^0+", ""))) table = e.getValue();
                }

                // choice stays choice, all_table becomes all, and random and loot become random.
                String kind = type.equals("choice") ? "choice" : type.equals("all_table") ? "all" : "random";
                // A missing table keeps the reward as an empty one of that kind, titled "?" when
                // it has none.
                if (table == null) {
                    r.type = kind;
                    if (r.title.isBlank()) r.title = "?";
                    note(approx, "A reward from a reward table that is not in the book (kept, and gives nothing)", where + ": " + tableId);
                } else {
                    table(table, r, where, kind);
                    // A loot reward draws the table's loot_size times, clamped to 1 through 64.
                    if (type.equals("loot")) r.rolls = (int) Math.max(1, Math.min(64, Snbt.number(table, "loot_size", 1)));
                }
            }
            case "toast" -> { r.type = "toast"; r.text = FtbText.text(Snbt.string(from, "description", "")); }
            // A stage reward can also remove the stage instead of granting it.
            case "gamestage", "stage" -> { r.type = "stage"; r.value = Snbt.string(from, "stage", "").trim(); r.remove = Snbt.flag(from, "remove", false); }
            case "currency" -> {
                r.type = "currency";
                // The amount is at least 1.
                r.count = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Snbt.number(from, "amount", 1)));
                note(needs, "Money as a reward (kept: handed out where FTB Library and a mod that keeps money are installed, and said plainly where they are not)", where + ": " + r.count);
            }
            case "custom" -> {
                r.type = "custom";
                // The value is "ftb:" plus the reward's lowercased FTB id.
                r.value = "ftb:" + FtbBook.id(from).toLowerCase(Locale.ROOT); // keyed by the reward's FTB id, under ftb:
                note(needs, "A custom reward, which a script of the pack handed out (here: handed to whoever listens for it, QuestsApi.REWARD, under the name given)", where + ": " + r.value);
            }
            default -> {
                // A key_value type naming a key becomes a counter reward that adds value to that
                // key, at least 1.
                if (type.endsWith("key_value") && !Snbt.string(from, "key", "").isBlank()) {
                    r.type = "counter";
                    r.value = Snbt.string(from, "key", "").trim();
                    r.count = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Snbt.number(from, "value", 1)));
                    // Noted only when ignore is present and turned off.
                    if (from.containsKey("ignore") && !Snbt.flag(from, "ignore", true))
                        note(approx, "A counter reward that only counts for quests open at that moment (here: the counter keeps what is added, whenever its quests open)", where + ": " + r.value);
                } else {
                    r.type = "custom";
                    // An unknown type is kept as a custom reward named by its type, or "unknown"
                    // when blank.
                    r.value = type.isBlank() ? "unknown" : type;
                    note(approx, "A reward of the type \"" + type + "\", which no mod here knows (kept as a custom reward: handed to whoever listens for it, and gives nothing by itself)", where);
                }
            }
        }
        // Every reward, table entries included, is sanitized before returning.
        r.sanitize();
        return r;
    }

    /** The id of the reward table a loot-crate item stands for, or null when the item is no crate at all. */
    private @Nullable String crate(@Nullable Object item) {
        Map<String, Object> map = Snbt.map(item);
        // Only the crate item id counts.
        if (!Snbt.string(map, "id", "").equals("ftbquests:lootcrate")) return null;
        // The crate is named in a component of its own, or in the older stack data.
        String name = Snbt.string(Snbt.map(map.get("components")), "ftbquests:loot_crate",
                Snbt.string(Snbt.map(map.get("tag")), "type", ""));
        // The crate name is mapped through crateTables, built in convert() from each table's
        // string_id; an unknown name gives null.
        return crateTables.get(name);
    }

    private void table(Map<String, Object> table, Reward r, String where, String kind) {
        List<Object> entries = Snbt.list(table.get("rewards"));
        // A table that only names one of the game's loot tables converts to a loot-table reward: the game draws it.
        String lootTable = Snbt.string(table, "loot_table_id", "").trim();
        if (!lootTable.isEmpty() && entries.isEmpty()) {
            r.type = "loot";
            r.loot = lootTable;
            // The reward's own title and icon win; the table's are used only to fill gaps.
            if (r.title.isBlank()) r.title = FtbText.text(words("reward_table", FtbBook.id(table), table));
            if (r.icon.isBlank() && table.containsKey("icon")) r.icon = items.icon(table.get("icon"), where);
            note(turned, "A reward table that draws from one of the game's loot tables (here: a roll of that loot table)", where + ": " + lootTable);
            return;
        }
        // Weights are converted together, so their relations stay as they were.
        double emptyWeight = Snbt.decimal(table, "empty_weight", 0);
        int scale = 1;
        for (Object e : entries) scale = Math.max(scale, scale(Snbt.decimal(Snbt.map(e), "weight", 1)));
        scale = Math.max(scale, scale(emptyWeight));

        r.type = kind;
        for (Object e : entries) {
            Map<String, Object> entry = Snbt.map(e);
            // Entries are converted with inTable true, so they carry no claim settings of their
            // own.
            Reward choice = reward(entry, where, true);
            // Every weight is rounded and raised to at least 1, so no entry drops out of the draw.
            choice.weight = (int) Math.max(1, Math.round(Snbt.decimal(entry, "weight", 1) * scale));
            r.choices.add(choice);
        }
        // The empty weight is the share of draws that give nothing.
        if (kind.equals("random")) r.empty = (int) Math.max(0, Math.round(emptyWeight * scale));

        String tableId = FtbBook.id(table);
        if (r.title.isBlank()) r.title = FtbText.text(words("reward_table", tableId, table));
        if (r.icon.isBlank() && table.containsKey("icon")) r.icon = items.icon(table.get("icon"), where);
        if (Snbt.flag(table, "hide_tooltip", false))
            note(approx, "A reward table that keeps what is in it to itself (here: the reward's tooltip lists it)", where);
        // Large choice lists are kept whole and only noted.
        if (r.choices.size() > 64 && kind.equals("choice"))
            note(approx, "A choice of more than 64 things (all are kept; the list to pick from is long)", where + ": " + r.choices.size());
        // The crate side of a table is noted once per table this method converts.
        if (table.containsKey("loot_crate"))
            left("loot_crate of a reward table (a crate is an item of FTB Quests; Slate Quests adds no items. The table itself is converted wherever a reward draws from it)", "table " + tableId);
    }

    /** The smallest factor of 1, 10 or 100 that makes the weight a whole number, else 1000. */
    private static int scale(double weight) {
        // Checked from 1 up: 3 gives 1, 2.5 gives 10, 0.25 gives 100, and 0.125 gives 1000 and
        // becomes 125.
        if (weight == Math.rint(weight)) return 1;
        if (weight * 10 == Math.rint(weight * 10)) return 10;
        if (weight * 100 == Math.rint(weight * 100)) return 100;
        return 1000;
    }

    // ===== shared =====

    /** FTB's substitutions become the ones this game answers to; {quest} keeps meaning this quest. */
    private String command(String ftb, String where) {
        String c = ftb.trim();
        // A leading slash is dropped, so "/give @p diamond" becomes "give {player} diamond".
        if (c.startsWith("/")) c = c.substring(1);
        // {x}, {y} and {z} become "~". {quest} becomes this quest's full key and {chapter} its
        // chapter id.
        return c.replace("{p}", "{player}").replace("@p", "{player}")
                .replace("{x}", "~").replace("{y}", "~").replace("{z}", "~")
                .replace("{long_team_id}", "{team_id}")
                .replace("{member_count}", "{members}").replace("{online_member_count}", "{online}")
                .replace("{quest}", where).replace("{chapter}", Ids.chapterOf(where));
    }

    /** A shape by FTB's name; {@code null} for the names that say "use the book or chapter's". */
    private static @Nullable Quest.Shape shape(String ftb) {
        // Unknown names also give null, so the caller's fallback applies to them too.
        return switch (ftb.trim().toLowerCase(Locale.ROOT)) {
            case "circle" -> Quest.Shape.CIRCLE;
            case "square" -> Quest.Shape.SQUARE;
            case "rsquare" -> Quest.Shape.ROUNDED;
            case "diamond" -> Quest.Shape.DIAMOND;
            case "pentagon" -> Quest.Shape.PENTAGON;
            case "hexagon" -> Quest.Shape.HEXAGON;
            case "octagon" -> Quest.Shape.OCTAGON;
            case "gear" -> Quest.Shape.GEAR;
            case "heart" -> Quest.Shape.HEART;
            case "none" -> Quest.Shape.NONE;
            default -> null;
        };
    }

    /** The title of a thing: its own if it has one, else whatever its language file says. */
    private String words(String kind, String id, Map<String, Object> own) {
        // The thing's own title wins. Otherwise the key kind.id.title in the chosen language, for
        // example "quest.<FTB id>.title"; a missing or non-string value gives "".
        String title = Snbt.string(own, "title", "");
        if (!title.isBlank()) return title;
        Object v = words.get(kind + "." + id + ".title");
        return v instanceof String s ? s : "";
    }

    /** Long text: the language file's first, else the thing's own field, line by line. */
    private List<String> lines(String kind, String id, String field, Map<String, Object> own, String ownField) {
        // Here the language file wins over the thing's own field, the opposite of words(). The key
        // is kind.id.field.
        Object v = words.get(kind + "." + id + "." + field);
        if (v == null) v = own.get(ownField);
        return strings(v);
    }

    private static List<String> strings(@Nullable Object v) {
        List<String> out = new ArrayList<>();
        // One string is one line; a list gives one line per element, each turned into text with
        // String.valueOf.
        if (v instanceof String s) out.add(s);
        else for (Object line : Snbt.list(v)) out.add(String.valueOf(line));
        return out;
    }

    private static String first(List<String> lines) {
        // The first line, or "" when there is none.
        return lines.isEmpty() ? "" : lines.get(0);
    }

    /** An id made from a title; a bare translation key is cut down to its middle part; failing that the fallback. */
    private static String slug(String title, String fallback) {
        // The title is formatted and then stripped to plain text before any id is made from it.
        String t = FtbText.plain(FtbText.text(title)).trim();
        // A translation key wrapped back into braces is an id.
        if (t.length() > 2 && t.charAt(0) == '{' && t.charAt(t.length() - 1) == '}' && t.indexOf(' ') < 0)
            t = t.substring(1, t.length() - 1).replaceFirst("^(quests?|ftbquests)\\.", "").replaceFirst("\\.(title|name)$", "");
        return Ids.slug(t, fallback);
    }

    private @Nullable String linkTarget(String ftbId) {
        // A quest resolves to its key.
        String quest = questKeys.get(ftbId);
        if (quest != null) return quest;
        Map<String, Object> chapter = chaptersById.get(ftbId);
        // An id that is neither quest nor chapter gives null.
        if (chapter == null) return null;
        // FTB points at a chapter; there is no such thing here. Whatever one lands will show, the autofocus quest first.
        String focus = questKeys.get(Snbt.string(chapter, "autofocus_id", "").toUpperCase(Locale.ROOT));
        // A chapter resolves to its autofocus quest, else its first quest that was given a key,
        // else null.
        if (focus != null) return focus;
        for (Object q : Snbt.list(chapter.get("quests"))) {
            String key = questKeys.get(FtbBook.id(Snbt.map(q)));
            if (key != null) return key;
        }
        return null;
    }

    private static double num(Object v) {
        // A non-number element of a position or size list counts as 0.
        return v instanceof Number n ? n.doubleValue() : 0;
    }

    /** The wanted id, or a numbered free one next to it. */
    private static String free(String wanted, Set<String> taken) {
        String id = wanted;
        int n = 2;
        // taken.add both tests and records the id. Example: "mine" already taken gives "mine_2",
        // then "mine_3".
        while (!taken.add(id)) {
            String suffix = "_" + n;
            // Long names are cut so name and suffix stay within 64 characters: a 64-character name
            // becomes 62 characters plus "_2".
            id = (wanted.length() + suffix.length() > 64 ? wanted.substring(0, 64 - suffix.length()) : wanted) + suffix;
            n++;
        }
        return id;
    }

    /** The other translations of the book, in Slate's keys: everything converted is renamed to the id the book has by now. */
    private Map<String, Map<String, Object>> translations(QuestBook book) {
        Map<String, Map<String, Object>> out = new TreeMap<>();
        for (var locale : src.lang.entrySet()) {
            // Compared by identity: the map the book was converted in is already in the book, so
            // only the other languages are written.
            if (locale.getValue() == words) continue; // own language: already in the book
            Map<String, Object> made = new TreeMap<>();
            for (var e : locale.getValue().entrySet()) {
                // Only keys of exactly three dotted parts, kind.id.field, are used; entries with
                // no text are skipped.
                String[] parts = e.getKey().split("\\.");
                if (parts.length != 3) continue;
                String id = parts[1].toUpperCase(Locale.ROOT);
                String field = parts[2];
                List<String> lines = strings(e.getValue());
                if (lines.isEmpty()) continue;
                switch (parts[0]) {
                    // Each kind is renamed through the id maps of this run; anything whose FTB id
                    // was not converted is left out.
                    case "file" -> { if (field.equals("title")) made.put("book.title", FtbText.text(lines.get(0))); }
                    case "chapter_group" -> { if (groupIds.containsKey(id) && field.equals("title")) made.put("group." + groupIds.get(id) + ".title", FtbText.text(lines.get(0))); }
                    case "chapter" -> {
                        String chapter = chapterIds.get(id);
                        if (chapter == null) break;
                        if (field.equals("title")) {
                            String title = FtbText.text(lines.get(0));
                            // The colour prefix is stripped here just as chapter() strips it, so
                            // translated titles match the converted one.
                            if (title.length() > 2 && title.charAt(0) == '&'
                                    && "0123456789abcdef".indexOf(Character.toLowerCase(title.charAt(1))) >= 0)
                                title = title.substring(2); // the colour became the accent colour; the words are the title
                            made.put("chapter." + chapter + ".title", title);
                        } else if (field.equals("chapter_subtitle")) {
                            made.put("chapter." + chapter + ".subtitle", FtbText.text(lines.get(0)));
                            if (lines.size() > 1) made.put("chapter." + chapter + ".description",
                                    text.paragraphs(lines.subList(1, lines.size()), chapter));
                        }
                    }
                    case "quest" -> {
                        String key = questKeys.get(id);
                        if (key == null) break;
                        if (field.equals("title")) made.put("quest." + key + ".title", FtbText.text(lines.get(0)));
                        else if (field.equals("quest_subtitle")) made.put("quest." + key + ".subtitle", FtbText.text(lines.get(0)));
                        else if (field.equals("quest_desc")) made.put("quest." + key + ".description", text.paragraphs(lines, key));
                    }
                    // The "#" of a task or reward id becomes ".": "mines/first#1" gives
                    // "task.mines/first.1.title".
                    case "task" -> { if (ids.tasks.containsKey(id) && field.equals("title")) made.put("task." + ids.tasks.get(id).replace('#', '.') + ".title", FtbText.text(lines.get(0))); }
                    case "reward" -> { if (ids.rewards.containsKey(id) && field.equals("title")) made.put("reward." + ids.rewards.get(id).replace('#', '.') + ".title", FtbText.text(lines.get(0))); }
                    default -> { }
                }
            }
            // Languages that produced nothing are left out.
            if (!made.isEmpty()) out.put(locale.getKey(), made);
        }
        return out;
    }

    private static void note(Map<String, List<String>> into, String kind, String place) {
        // Adds the place under its kind, creating the kind's list on first use.
        into.computeIfAbsent(kind, k -> new ArrayList<>()).add(place);
    }

    private void left(String what, String place) {
        // Left-behind notes all go to the left map.
        note(left, what, place);
    }

    private static int total(Map<String, List<String>> notes) {
        int n = 0;
        // Counts places, not kinds: two kinds with three places each give 6.
        for (List<String> places : notes.values()) n += places.size();
        return n;
    }

    // ===== reporting =====

    private List<String> summary(QuestBook book) {
        List<String> out = new ArrayList<>();
        // First line: what was read; second line: what was written.
        out.add(counts.chapters + " chapters, " + counts.quests + " quests, " + counts.tasks + " tasks, "
                + counts.rewards + " rewards, " + counts.groups + " groups from " + src.dir + " (" + src.format.words + ")");
        out.add("written: " + book.chapters.size() + " chapters, " + counts.writtenQuests + " quests ("
                + counts.links + " of them were links), " + counts.writtenTasks + " tasks, "
                + counts.writtenRewards + " rewards; approximated: " + counts.approximated
                + ", need another mod: " + counts.needsMod);
        // Then one line per kind for the approximated and needs-a-mod notes; rewritten and
        // left-behind kinds appear only in the report.
        for (var e : approx.entrySet()) out.add("approximated: " + e.getValue().size() + " x " + e.getKey());
        for (var e : needs.entrySet()) out.add("needs a mod: " + e.getValue().size() + " x " + e.getKey());
        return out;
    }

    /** The notes by kind, each with the places concerned when asked for. */
    private static void kinds(List<String> out, Map<String, List<String>> kinds, boolean places) {
        for (var e : kinds.entrySet()) {
            // A blank line separates kinds.
            out.add("");
            out.add(e.getValue().size() + " x " + e.getKey());
            if (!places) continue;
            List<String> where = e.getValue();
            // Example: 75 places list the first 60 and end with "... and 15 more".
            for (int i = 0; i < where.size() && i < PLACES; i++) out.add("    " + where.get(i));
            if (where.size() > PLACES) out.add("    ... and " + (where.size() - PLACES) + " more");
        }
    }

    private List<String> report(QuestBook book) {
        List<String> out = new ArrayList<>();
        out.add("Slate Quests: an FTB Quests book, converted");
        out.add("");
        out.add("From:    " + src.dir);
        out.add("Format:  FTB Quests " + src.format.words);
        out.add("Book:    " + (untitled ? "no title of its own: it is called what the game calls a quest book, in each player's language" : "\"" + FtbText.plain(book.title) + "\""));
        out.add("Source fingerprint: " + src.hash);
        out.add("");
        out.add("READ      " + counts.chapters + " chapters in " + counts.groups + " groups, " + counts.quests
                + " quests, " + counts.tasks + " tasks, " + counts.rewards + " rewards, " + counts.links
                + " quest links, " + counts.images + " pictures, " + counts.tables + " reward tables");
        out.add("WRITTEN   " + book.chapters.size() + " chapters in " + book.groups.size() + " groups, "
                + counts.writtenQuests + " quests (" + counts.quests + " quests and " + counts.links + " links), "
                + counts.writtenTasks + " tasks (" + counts.tasks + " and one for each link that found its quest), "
                + counts.writtenRewards + " rewards");
        // Read quests plus links, minus written quests. Example: 10 quests and 2 links read and 11
        // written give 1 dropped. Every difference here is clamped at 0.
        int dropped = (counts.quests + counts.links) - counts.writtenQuests;
        out.add("DROPPED   " + Math.max(0, dropped) + " quests, "
                + Math.max(0, counts.tasks - counts.writtenTasks) + " tasks, "
                + Math.max(0, counts.rewards - counts.writtenRewards) + " rewards");
        out.add("");
        out.add("APPROXIMATED        " + counts.approximated + "   the book says something Slate cannot say exactly; the nearest thing was made");
        out.add("NEEDS ANOTHER MOD   " + counts.needsMod + "   converted as it is; works where that mod is installed and says so where it is not");
        out.add("WRITTEN ANOTHER WAY " + counts.rewritten + "   the same thing in Slate's words; nothing lost");
        out.add("LEFT BEHIND         " + counts.left + "   properties that have no meaning in Slate's book, with why");
        // The joined-lines note appears only when FtbText joined at least one line.
        if (text.joined > 0) {
            out.add("");
            out.add(text.joined + " lines of descriptions were joined to the line before them: FTB keeps a description line by line,");
            out.add("and text that was wrapped by hand is one paragraph here. A line of 60 letters or more is taken to run on.");
        }
        out.add("");
        out.add("Chapters keep their file names as ids; quests have ids made from their titles. " + IDS + " beside this file");
        out.add("says which FTB id became which quest, task and reward: the next conversion of this book keeps those ids, so");
        out.add("progress and what was edited in Slate's editor stay with their quests. Progress made in FTB Quests is carried");
        out.add("over by the same list (once per world).");
        out.add("");
        // When nothing was approximated the report says so in one line instead of listing kinds.
        if (approx.isEmpty()) out.add("APPROXIMATED: nothing. Everything in the book had an equal here.");
        else {
            out.add("APPROXIMATED (" + counts.approximated + "), by kind, with the quests concerned:");
            kinds(out, approx, true);
        }
        if (!needs.isEmpty()) {
            out.add("");
            out.add("NEEDS ANOTHER MOD (" + counts.needsMod + "):");
            kinds(out, needs, true);
        }
        if (!turned.isEmpty()) {
            out.add("");
            out.add("WRITTEN ANOTHER WAY (" + counts.rewritten + "):");
            kinds(out, turned, true);
        }
        if (!left.isEmpty()) {
            out.add("");
            out.add("LEFT BEHIND (" + counts.left + "): properties of FTB Quests that have no meaning in Slate's book. Nothing a player does differs.");
            // Left-behind kinds are listed without places.
            kinds(out, left, false);
        }
        return out;
    }

    // ===== the book as it is written =====

    /** What a fresh chapter, quest, task, reward and decoration hold: a field equal to its default is left out of the file. */
    private static final JsonObject CHAPTER_DEFAULTS = BookJson.GSON.toJsonTree(new Chapter()).getAsJsonObject();
    /**
     * Each default is taken once at class load by serializing a freshly constructed instance with
     * BookJson.GSON.
     */
    private static final JsonObject QUEST_DEFAULTS = BookJson.GSON.toJsonTree(new Quest()).getAsJsonObject();
    private static final JsonObject TASK_DEFAULTS = BookJson.GSON.toJsonTree(new Task()).getAsJsonObject();
    private static final JsonObject REWARD_DEFAULTS = BookJson.GSON.toJsonTree(new Reward()).getAsJsonObject();
    private static final JsonObject DECORATION_DEFAULTS = BookJson.GSON.toJsonTree(new Chapter.Decoration()).getAsJsonObject();

    /** What is written into a chapter's own file: the chapter without its id and without the fields that hold their defaults. */
    public static String compact(Chapter chapter) {
        // Pretty-printed JSON of the pruned tree.
        return BookJson.PRETTY.toJson(compactTree(chapter));
    }

    public static JsonObject compactTree(Chapter chapter) {
        // The chapter is serialized whole first, then pruned in place.
        JsonObject c = BookJson.GSON.toJsonTree(chapter).getAsJsonObject();
        c.remove("id"); // the file is named by it
        // Tasks and rewards are pruned inside each quest before the quest itself is compared with
        // its defaults.
        each(c, "quests", q -> {
            each(q, "tasks", t -> prune(t, TASK_DEFAULTS));
            each(q, "rewards", FtbImport::pruneReward);
            // A quest's place is always written, even at the origin.
            JsonElement x = q.get("x"), y = q.get("y");
            // x and y are taken out before pruning and put back afterwards, so a quest at the
            // origin still writes its place.
            prune(q, QUEST_DEFAULTS);
            if (x != null) q.add("x", x);
            if (y != null) q.add("y", y);
        });
        each(c, "decorations", d -> prune(d, DECORATION_DEFAULTS));
        // The chapter is pruned last, after its lists were pruned; a list is dropped only when it
        // equals the default.
        prune(c, CHAPTER_DEFAULTS);
        return c;
    }

    private static void pruneReward(JsonObject r) {
        // Choices are pruned first, recursively, so nested table entries lose their defaults too.
        each(r, "choices", FtbImport::pruneReward);
        prune(r, REWARD_DEFAULTS);
    }

    private static void each(JsonObject parent, String field, java.util.function.Consumer<JsonObject> what) {
        // An absent or non-array field is skipped, and so is any element that is not an object.
        if (!(parent.get(field) instanceof JsonArray array)) return;
        for (JsonElement e : array) if (e.isJsonObject()) what.accept(e.getAsJsonObject());
    }

    private static void prune(JsonObject object, JsonObject defaults) {
        // A key missing from the defaults gives null, which never equals a present value, so such
        // keys are kept.
        object.entrySet().removeIf(e -> e.getValue().equals(defaults.get(e.getKey())));
    }
}

package dev.galvimex.slate.quests.server.ftb;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.server.Foreign;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Converts an FTB Quests book into Slate's quest book, at a server start or on command, and carries the progress made
 * in FTB Quests over to the players and teams here.
 *
 * <p>A server whose quest book is its own keeps it: the conversion is then written beside it, and a command makes it the
 * server's book. A book that was converted before is converted again only when the FTB book has changed, and then what
 * was edited in Slate's book since is brought together with the new conversion, see {@link FtbMerge}.</p>
 */
public final class FtbAuto {

	/** The file beside a book that records what it was converted from. */
	public static final String STATE = "ftb-source.json";
	/** Where the converter keeps what it created, so the next conversion can be brought together with what was edited. */
	private static final String BASE = "ftb-base";
	/** What progress has already been carried over, file by file. */
	private static final String PROGRESS = "ftb-progress.json";
	/** The folder beside the book where every replaced book's own copy of itself stays. */
	private static final String BACKUPS = "quests-backups";
	/** How many of a book's previous selves are kept. */
	private static final int BACKUPS_KEPT = 10;

	/** What is known of a converted book. */
	public static final class State {
		/** The fingerprint of the book the conversion was made of. */
		public String hash = "";
		/** The fingerprint of its files. */
		public String quick = "";
		/** The folder the book was taken from. */
		public String folder = "";
		/** The book's format. */
		public String format = "";
		public long at;
		public int chapters;
		public int quests;
		public int tasks;
		public int rewards;
		/** How many things were approximated, and how many need another mod. */
		public int approximated;
		public int needsMod;
		/** What has been found out and not yet said to anyone: "converted", "updated", "beside", "progress". */
		public List<String> untold = new ArrayList<>();
		/** What the last carrying-over of progress counted. */
		public int progressHolders;
		public int progressQuests;
		public int progressTeams;

		/** Gson may return null for any field, so every one is replaced by its value. */
		State sanitize() {
			if (hash == null) hash = "";
			if (quick == null) quick = "";
			if (folder == null) folder = "";
			if (format == null) format = "";
			if (untold == null) untold = new ArrayList<>();
			return this;
		}
	}

	/** What one step said about itself, as a message and as a command's result. */
	public record Done(boolean ok, String key, String english, Object[] args) {
		static Done ok(final String key, final String english, final Object... a) {
			return new Done(true, key, english, a);
		}

		static Done fail(final String key, final String english, final Object... a) {
			return new Done(false, key, english, a);
		}

		public MutableComponent message() {
			return Foreign.msg(key, english, args);
		}
	}

	/** The folder FTB Quests keeps its book in. */
	public static Path ftbDir() {
		return SlatePlatform.get().configDir().resolve("ftbquests");
	}

	/** Where a conversion is kept when the server has a quest book of its own. */
	public static Path besideDir() {
		return Foreign.bookDir().resolveSibling("quests-ftb");
	}

	// CONVERTING AT A SERVER START

	/** Converts the FTB Quests book at a server start when that is on. Never fails a server start: a failure is logged and
	 *  the server keeps the book it has. */
	public static void atStart(final MinecraftServer server) {
		progressDue = true;
		// The legacy item ids are installed whatever becomes of the book.
		LegacyItems.install();
		if (!QuestsServerConfig.get().ftbConvert) return;
		try {
			final Path from = ftbDir();
			if (FtbBook.locate(from) == null) return;
			final Done done = convert(from, false);
			if (done != null) SlateQuests.LOGGER.info("[Slate Quests] {}", done.message().getString());
		} catch (final Throwable t) {
			SlateQuests.LOGGER.error("[Slate Quests] the FTB Quests book could not be converted; the server keeps the book it has", t);
		}
	}

	/**
	 * Converting the book, done or declined. Converted again when the book has changed since.
	 *
	 * @param from  the book, or the folder beneath which it may stand
	 * @param force convert what has not changed, too, and say so when there is nothing to convert
	 * @return what was said, or null when nothing is to be said and nothing was to be done
	 */
	@Nullable
	public static Done convert(final Path from, final boolean force) throws IOException {
		final Prepared made = prepare(from, force);
		return made == null ? null : install(made);
	}

	/**
	 * A conversion brought together with what was edited in the book that was there, ready to be written by
	 * {@link #install}, or only what there is to be said when there is nothing to write.
	 */
	public static final class Prepared {
		/** What there is to be said, without a conversion about to be put in place. */
		@Nullable
		private final Done said;
		/** The folder the book would be put in. */
		private final Path into;
		/** Where the FTB book was found. */
		private final Path located;
		/** Whether the book goes to the server's quest book or beside it. */
		private final boolean server;
		/** Whether this converts again over an earlier conversion. */
		private final boolean again;
		/** What was known of the book that was there. */
		@Nullable
		private final State known;
		/** The book as it stands now, and its converted form. */
		private final FtbBook book;
		private final String quick;
		private final FtbImport.Result result;
		/** The book that would be installed: the conversion, brought together with what was edited. */
		private final QuestBook made;
		private final List<String> extra;

		private Prepared(final Done said) {
			this(said, null, null, false, false, null, null, "", null, null, List.of());
		}

		private Prepared(@Nullable Done said, Path into, Path located, boolean server, boolean again,
						 @Nullable State known, FtbBook book, String quick, FtbImport.Result result,
						 QuestBook made, List<String> extra) {
			this.said = said;
			this.into = into;
			this.located = located;
			this.server = server;
			this.again = again;
			this.known = known;
			this.book = book;
			this.quick = quick;
			this.result = result;
			this.made = made;
			this.extra = extra;
		}
	}

	/** Prepares a conversion without putting it in place: the book converted and brought together with what was edited, and
	 *  what will be said about it. The book is not written; only an unchanged book's file fingerprint may be. */
	@Nullable
	public static synchronized Prepared prepare(final Path from, final boolean force) throws IOException {
		final Path located = FtbBook.locate(from);
		if (located == null) {
			return new Prepared(Done.fail("slate_quests.command.import.none",
					"No FTB Quests book was found in %s (its chapters folder is missing).", shown(from)));
		}
		final Path bookDir = Foreign.bookDir();
		// A book that is neither a conversion nor the bundled example is the server's own and is not touched.
		final State state = state(bookDir);
		// A book is treated as ours when it has a state file, when no book stands there, or when
		// it is the bundled example unchanged. Only a book that is none of these is the server's
		// own, and it is left alone.
		final boolean ours = state != null || !standing(bookDir) || example(bookDir);
		// Unless forced, a conversion next to the server's own book goes beside it.
		final Path into = ours || force ? bookDir : besideDir();
		final State known = into.equals(bookDir) ? state : state(into);
		final String quick = FtbBook.quick(located);
		// Unchanged files: nothing is read and nothing is written.
		if (!force && known != null && known.quick.equals(quick)) return null;
		final FtbBook book = FtbBook.read(from);
		if (book == null) return null;
		int questsThere = 0;
		for (final Map<String, Object> chapter : book.chapters) questsThere += Snbt.list(chapter.get("quests")).size();
		if (questsThere == 0) {
			return force
					? new Prepared(Done.fail("slate_quests.command.import.empty","The FTB Quests book in %s has no quests.", shown(located)))
					: null;
		}
		// The same book under changed files: only the files' fingerprint is brought up to date.
		if (!force && known != null && known.hash.equals(book.hash)) {
			known.quick = quick;
			write(into, known);
			return null;
		}
		// The identifiers of an earlier conversion, which the new one keeps.
		final FtbImport.IdMap before = FtbImport.ids(into);
		final QuestBook current = standing(into) ? BookJson.load(into) : null;
		// Existing chapter and quest keys are passed only when there is both an earlier id table
		// and a current book. They stop new FTB quests from taking ids already used in Slate's
		// book.
		final FtbImport.Result result = FtbImport.convert(book, before, before != null && current != null
				? keys(current) : List.of());
		QuestBook made = result.book();
		final List<String> extra = new ArrayList<>();
		// A book converted again is brought together with the book being played, by way of the earlier conversion kept
		// beside it. Without that earlier conversion the new one stands as it is.
		final boolean again = known != null && current != null && BookJson.exists(into);
		if (again) {
			final Path base = into.resolve(BASE);
			if (BookJson.exists(base)) {
				final FtbMerge.Tally tally = new FtbMerge.Tally();
				// This is a three-way merge: the plain conversion kept under BASE is the common
				// ancestor, current holds the edits made in Slate, and the new conversion holds
				// the FTB changes.
				made = FtbMerge.merge(BookJson.load(base), current, result.book(), tally);
				extra.add("");
				extra.add("CONVERTED AGAIN: the FTB book had changed. What was edited in Slate's book since the last conversion was kept.");
				extra.add("  chapters added " + tally.chaptersAdded + ", removed " + tally.chaptersRemoved
						+ "; quests added " + tally.questsAdded + ", removed " + tally.questsRemoved);
				extra.add("  fields brought up to the FTB book: " + tally.fieldsUpdated + "; fields kept as edited in Slate: " + tally.fieldsKept);
				for (final String note : tally.notes) extra.add("  " + note);
			} else {
				extra.add("");
				extra.add("CONVERTED AGAIN: the FTB book had changed. No record of the last conversion was found beside the book, so edits made");
				extra.add("in Slate's book could not be told apart and the new conversion stands as it is.");
			}
		}
		return new Prepared(null, into, located, into.equals(bookDir), again, known, book, quick, result, made, extra);
	}

	/** Puts a prepared conversion in place: the old book kept as a backup, the new one written, and what was said. */
	public static synchronized Done install(final Prepared p) throws IOException {
		if (p.said != null) return p.said;
		final Path into = p.into;
		final List<String> extra = new ArrayList<>(p.extra);
		String told = "converted";
		// Quests that now stand in another chapter carry what was done in them along, when the book is the server's.
		final Map<String, String> follow = new HashMap<>();
		if (p.server) {
			// Progress is carried over only for the server's own book, since only that book holds
			// players' progress.
			for (final Map.Entry<String, String> e : p.result.moved().entrySet()) {
				// A move is followed only when the old key is gone from the merged book and the
				// new key is in it. A quest that Slate kept under its old key, or that was
				// deleted, keeps its progress where it is.
				if (p.made.quest(e.getKey()) == null && p.made.quest(e.getValue()) != null) follow.put(e.getKey(), e.getValue());
			}
		}
		// The book that stands there is backed up first.
		if (standing(into)) {
			final String backup = backup(into);
			if (p.again) {
				extra.add("  the book as it was before: " + backup);
				told = "updated";
			} else {
				extra.add("");
				extra.add("The book that stood in " + into + " before was kept as " + backup + ".");
			}
		}
		if (!follow.isEmpty()) {
			extra.add("  " + follow.size() + " quests stand in another chapter of the FTB book than before: what was done in them goes with them");
		}
		install(into, p.result, p.made, extra);
		// Renames are handed on only after the new book is written, so the progress follows to
		// keys that now exist.
		Foreign.renamed(follow);
		if (!p.server) told = "beside";
		// Remembered, to be told to whoever edits the quests.
		final State next = new State();
		next.hash = p.book.hash;
		next.quick = p.quick;
		next.folder = p.located.toString();
		next.format = p.book.format.words;
		next.at = System.currentTimeMillis();
		next.chapters = p.made.chapters.size();
		next.quests = p.made.questCount();
		next.tasks = p.result.counts().writtenTasks;
		next.rewards = p.result.counts().writtenRewards;
		next.approximated = p.result.counts().approximated;
		next.needsMod = p.result.counts().needsMod;
		// The counts of progress carried over stay, and news of it not yet told is still to be told.
		if (p.known != null) {
			next.progressHolders = p.known.progressHolders;
			next.progressQuests = p.known.progressQuests;
			next.progressTeams = p.known.progressTeams;
			for (final String s : p.known.untold) if (s.equals("progress")) next.untold.add(s);
		}
		next.untold.add(told);
		write(into, next);
		// Only the newest backups are kept.
		thin(into.resolveSibling(BACKUPS));
		for (final String line : p.result.summary()) SlateQuests.LOGGER.info("[Slate Quests] FTB Quests: {}", line);
		return notice(told, next, into);
	}

	/** Every chapter id and every chapter/quest key of a book. */
	private static Set<String> keys(final QuestBook book) {
		final Set<String> out = new HashSet<>();
		for (final Chapter c : book.chapters.values()) {
			out.add(c.id);
			for (final Quest q : c.quests) out.add(c.id + "/" + q.id);
		}
		return out;
	}

	/** Writes a book into a folder with its report and identifiers, and keeps the plain conversion beside it in
	 *  {@link #BASE} for the next conversion to be brought together with. */
	private static void install(final Path into, final FtbImport.Result result, final QuestBook made,
								final List<String> extra) throws IOException {
		final Path chapters = into.resolve("chapters");
		// Chapter files the new book no longer has are removed.
		if (Files.isDirectory(chapters)) try (Stream<Path> s = Files.list(chapters)) {
			for (final Path p : s.toList()) {
				final String name = p.getFileName().toString();
				// A chapter file is removed only when it ends in .json and its name without the
				// 5-character ".json" names no chapter in the new book. Other files are left.
				if (name.endsWith(".json") && !made.chapters.containsKey(name.substring(0, name.length() - 5))) Files.deleteIfExists(p);
			}
		}
		// The language files are written afresh.
		clear(into.resolve("lang"));
		final List<String> report = new ArrayList<>(result.report());
		report.addAll(extra);
		FtbImport.write(into, new FtbImport.Result(made, report, result.summary(), result.counts(), result.ids(),
				result.translations(), result.hash(), result.format(), result.moved()));
		final Path base = into.resolve(BASE);
		// Only .json files are cleared, so a chapter dropped from the conversion does not linger
		// in the base.
		clear(base.resolve("chapters"));
		// The kept base stores the plain conversion, not the merged book. The next merge must
		// compare against what FTB produced, not against Slate's edits.
		BookJson.saveHead(base, result.book());
		for (final Chapter c : result.book().chapters.values()) {
			FtbImport.put(base.resolve("chapters").resolve(c.id + ".json"), FtbImport.compact(c) + "\n");
		}
	}

	/** Deletes the .json files that stand directly in a folder. */
	private static void clear(final Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> s = Files.list(dir)) {
			for (final Path p : s.toList()) {
				if (Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json")) Files.deleteIfExists(p);
			}
		}
	}

	/** Copies a book's folder, except {@link #BASE}, into a new folder named by the time beside it, and returns where. */
	private static String backup(final Path dir) throws java.io.IOException {
		// Same-second or repeated imports can form the same timestamp; suffix them so the step never stumbles on a
		// folder created a moment ago.
		final Path root = dir.resolveSibling(BACKUPS);
		Path to = root.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
		int n = 2;
		while (Files.exists(to)) to = root.resolve(to.getFileName() + "-" + n++);
		Files.createDirectories(to);
		try (Stream<Path> s = Files.walk(dir)) {
			for (final Path p : s.toList()) {
				final Path rel = dir.relativize(p);
				// The empty relative path is the folder itself, which the new backup folder
				// already stands for. The kept conversion under BASE is left out of every backup.
				if (rel.toString().isEmpty() || rel.startsWith(BASE)) continue;
				if (Files.isDirectory(p)) Files.createDirectories(to.resolve(rel.toString()));
				else if (Files.isRegularFile(p)) Files.copy(p, to.resolve(rel.toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to.toString();
	}

	/** Removes backups beyond {@link #BACKUPS_KEPT}, the oldest first: only folders named like backups are touched. */
	private static void thin(final Path root) {
		if (!Files.isDirectory(root)) return;
		try {
			final List<Path> ours;
			try (Stream<Path> s = Files.list(root)) {
				ours = s.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
						&& p.getFileName().toString().matches("\\d{8}-\\d{6}(-\\d+)*"))
					.sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
			}
			// Everything but the newest BACKUPS_KEPT names is removed. The timestamp names sort by
			// time when compared as text, so the oldest come first; with 12 backups, the first 2
			// go and 10 stay. With 10 or fewer, Math.max keeps the count at 0.
			for (final Path old : ours.subList(0, Math.max(0, ours.size() - BACKUPS_KEPT))) {
				try (Stream<Path> s = Files.walk(old)) {
					// The walk is reversed so a folder's files are deleted before the folder
					// itself, which must be empty before it can be removed.
					for (final Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
				}
			}
		} catch (final IOException e) {
			SlateQuests.LOGGER.warn("[Slate Quests] older backups of the book in {} could not be removed: {}", root, e.toString());
		}
	}

	/** Whether a book stands in a folder: its head file, or any .json file in its chapters or lang folder. A folder that
	 *  cannot be listed counts as a book. */
	private static boolean standing(final Path dir) {
		if (BookJson.exists(dir)) return true;
		for (final String part : List.of("chapters", "lang")) {
			final Path folder = dir.resolve(part);
			if (Files.isDirectory(folder)) try (Stream<Path> s = Files.list(folder)) {
				if (s.anyMatch(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))) return true;
			} catch (final IOException e) {
				// An unreadable folder counts as a book, for the reason given above.
				return true;
			}
		}
		return false;
	}

	/** Whether the folder holds the bundled example book, unchanged. */
	private static boolean example(final Path dir) {
		try {
			final QuestBook bundled = BookJson.loadBundled();
			final QuestBook here = BookJson.load(dir);
			// An empty bundled book never counts as the example; otherwise an empty folder could
			// match it.
			if (bundled.chapters.isEmpty() || !bundled.chapters.keySet().equals(here.chapters.keySet())
					|| !bundled.title.equals(here.title)) return false;
			for (final Chapter c : bundled.chapters.values()) {
				// Chapters are compared by their Gson text, so any edit at all makes the book the
				// server's own.
				if (!BookJson.GSON.toJson(c).equals(BookJson.GSON.toJson(here.chapter(c.id)))) return false;
			}
			return true;
		} catch (final RuntimeException e) {
			return false;
		}
	}

	/**
	 * Carries a chapter renamed in Slate's editor into the table of identifiers and the conversion kept beside the book,
	 * so that the next conversion of the FTB book knows it by its new id.
	 */
	public static void renamedChapter(final Path dir, final String id, final String to,
									  final Function<QuestBook, Set<String>> inBase) {
		final FtbImport.IdMap ids = FtbImport.ids(dir);
		// Nothing happens when the book has no id table or the chapter was never a conversion's.
		// Chapters made only in Slate need no following.
		if (ids == null || !ids.chapters.containsValue(id)) return;
		// The FTB chapter id keeps pointing to the chapter under its new name.
		ids.chapters.replaceAll((ftb, chapter) -> chapter.equals(id) ? to : chapter);
		final String from = id + "/";
		final String into = to + "/";
		// Quest keys are "chapter/quest", so every key under the old chapter prefix moves to the
		// new one. For example, "a/one" becomes "b/one" when "a" is renamed to "b".
		follow(dir, ids, id, key -> key.startsWith(from) ? into + key.substring(from.length()) : key, inBase);
	}

	/** Carries a quest renamed in Slate's editor into the table of identifiers, with every task and reward of it, and into
	 *  the conversion kept beside the book. */
	public static void renamedQuest(final Path dir, final String key, final String now,
									final Function<QuestBook, Set<String>> inBase) {
		final FtbImport.IdMap ids = FtbImport.ids(dir);
		if (ids == null || !ids.quests.containsValue(key)) return;
		follow(dir, ids, null, k -> k.equals(key) ? now : k, inBase);
	}

	/** Rewrites the keys in the table of identifiers after a rename and saves it, then rewrites the chapters of the kept
	 *  conversion that {@code inBase} changed, and deletes the file of a chapter that went by another id. */
	private static void follow(final Path dir, final FtbImport.IdMap ids, @Nullable final String gone,
							   final UnaryOperator<String> keys,
							   final Function<QuestBook, Set<String>> inBase) {
		try {
			ids.quests.replaceAll((ftb, key) -> keys.apply(key));
			for (final Map<String, String> places : List.of(ids.tasks, ids.rewards)) {
				places.replaceAll((ftb, at) -> {
					final int hash = at.lastIndexOf('#');
					// Task and reward places are "questKey#index". Only the part before the last
					// '#' is renamed. For example, "a/one#1" becomes "a/first#1".
					return hash < 0 ? at : keys.apply(at.substring(0, hash)) + at.substring(hash);
				});
			}
			FtbImport.put(dir.resolve("ftb-ids.json"), BookJson.PRETTY.toJson(ids) + "\n");
			final Path base = dir.resolve(BASE);
			if (!BookJson.exists(base)) return;
			final QuestBook kept = BookJson.load(base);
			for (final String id : inBase.apply(kept)) {
				final Chapter c = kept.chapter(id);
				if (c != null) FtbImport.put(base.resolve("chapters").resolve(c.id + ".json"), FtbImport.compact(c) + "\n");
			}
			// The chapter file under the old id is deleted after the new one is written, so a
			// failure part way never leaves the base with neither file.
			if (gone != null) Files.deleteIfExists(base.resolve("chapters").resolve(gone + ".json"));
		} catch (final Exception e) {
			SlateQuests.LOGGER.warn("[Slate Quests] a rename could not be carried into what the conversion left beside the book in {} ({}): the next conversion of the FTB book will not know what was renamed", dir, e.toString());
		}
	}

	/** The state of a book, or null when it is unknown. */
	@Nullable
	public static State state(final Path dir) {
		final Path file = dir.resolve(STATE);
		if (!Files.isRegularFile(file)) return null;
		try {
			// Gson returns null for an empty file, and a file that cannot be parsed gives null
			// too. Both count as a book with no known state.
			final State s = BookJson.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
			return s == null ? null : s.sanitize();
		} catch (final Exception e) {
			return null;
		}
	}

	private static void write(final Path dir, final State state) {
		try {
			FtbImport.put(dir.resolve(STATE), BookJson.PRETTY.toJson(state) + "\n");
		} catch (final IOException e) {
			SlateQuests.LOGGER.warn("[Slate Quests] {} could not be written: {}", dir.resolve(STATE), e.toString());
		}
	}

	// CARRYING PROGRESS ACROSS, AND REMEMBERING WHICH FILES WERE READ

	private static boolean progressDue;

	/** Carries progress over once the world's files can be found, at the first tick of the server. */
	public static void firstTick(final MinecraftServer server) {
		if (!progressDue) return;
		// The flag is cleared first, so the carry-over runs at most once per start, even if it
		// throws.
		progressDue = false;
		if (!QuestsServerConfig.get().ftbProgress) return;
		try {
			final Done done = progress(server, false);
			if (done != null) SlateQuests.LOGGER.info("[Slate Quests] {}", done.message().getString());
		} catch (final Throwable t) {
			SlateQuests.LOGGER.error("[Slate Quests] progress made in FTB Quests could not be carried over", t);
		}
	}

	/**
	 * Carries the progress made under FTB Quests in this world over to the players and teams here. A team file that cannot
	 * be read is tried again at the next start.
	 *
	 * @param force carry over again even what was carried before
	 * @return what was said, or null when nothing is to be said and nothing was done
	 */
	@Nullable
	public static Done progress(final MinecraftServer server, final boolean force) throws IOException {
		final Path bookDir = Foreign.bookDir();
		final QuestBook book = Foreign.book();
		final BookIndex index = Foreign.index();
		final State state = state(bookDir);
		// Only a converted book with its table of identifiers can take progress.
		final FtbImport.IdMap ids = FtbImport.ids(bookDir);
		if (book == null || index == null || state == null || ids == null) {
			return force
					? Done.fail("slate_quests.command.import.progress.no_book","The server's quest book is not a converted FTB Quests book, so there is nothing to carry progress into.")
					: null;
		}
		final Path world = server.getWorldPath(LevelResource.ROOT);
		final Map<UUID, Path> files = FtbProgress.files(world);
		if (files.isEmpty()) {
			return force
					? Done.fail("slate_quests.command.import.progress.none","This world has no progress of FTB Quests (no ftbquests folder in it).")
					: null;
		}
		final Path markerFile = world.resolve("slate").resolve("quests").resolve(PROGRESS);
		final Map<String, String> taken = marker(markerFile);
		final Map<UUID, Path> todo = new LinkedHashMap<>();
		for (final Map.Entry<UUID, Path> e : files.entrySet()) {
			// A team file already recorded in the marker is skipped unless forced. Files that
			// could not be read were never recorded, so they are tried again.
			if (force || !taken.containsKey(e.getKey().toString())) todo.put(e.getKey(), e.getValue());
		}
		if (todo.isEmpty()) return null;
		// FTB Teams' parties, and the player names found with them.
		final Map<UUID, String> names = new HashMap<>();
		final Map<UUID, Foreign.Party> parties = new HashMap<>();
		for (final Foreign.Party p : FtbProgress.parties(world, names)) parties.put(p.id(), p);
		// Teams are founded only for the parties whose files are carried over now.
		final List<Foreign.Party> founding = new ArrayList<>();
		// Teams are founded only for parties whose files are carried over this time, so parties
		// carried over before are not founded a second time.
		for (final UUID id : todo.keySet()) if (parties.containsKey(id)) founding.add(parties.get(id));
		final Map<UUID, UUID> teams = QuestsServerConfig.get().teamProgress
				? Foreign.foundTeams(server, founding) : Map.of();
		int holders = 0;
		int quests = 0;
		int done = 0;
		int unknown = 0;
		int unread = 0;
		int became = 0;
		int alone = 0;
		int apart = 0;
		for (final Map.Entry<UUID, Path> e : todo.entrySet()) {
			final Foreign.Party party = parties.get(e.getKey());
			// A party's file is read for all its members, a player's own file for that player.
			final FtbProgress.Team team = FtbProgress.read(e.getKey(), e.getValue(), ids, index,
					party == null ? List.of(e.getKey()) : party.members().keySet());
			if (team == null) {
				unread++;
				continue;
			}
			unknown += team.unknown();
			if (!team.quests().isEmpty()) {
				int in = 0;
				int out = 0;
				if (party == null) {
					quests += Foreign.absorb(e.getKey(), team.quests());
					holders++;
				} else {
					// Members in the party's new team share its progress; the others keep it as their own.
					final UUID slate = teams.get(e.getKey());
					for (final UUID member : party.members().keySet()) {
						// A member counts as in the team only when Slate now holds them under that
						// very team. Anyone placed elsewhere gets the progress as their own below.
						if (slate != null && slate.equals(Foreign.holderOf(member))) {
							in++;
						} else {
							quests += Foreign.absorb(member, team.quests());
							holders++;
							out++;
						}
					}
					if (in > 0) {
						// The team takes the party's progress once, however many members joined
						// it.
						quests += Foreign.absorb(slate, team.quests());
						holders++;
						became++;
						apart += out;
					} else {
						alone++;
					}
				}
				for (final Foreign.Quest q : team.quests()) if (q.done()) done++;
			}
			// A file is marked as taken even when it named no quests, so an empty file is not read
			// again at every start.
			taken.put(e.getKey().toString(), team.fingerprint());
		}
		// A TreeMap writes the keys in sorted order, so the marker file stays the same from run to
		// run.
		FtbImport.put(markerFile, BookJson.PRETTY.toJson(new TreeMap<>(taken)) + "\n");
		final List<String> lines = new ArrayList<>();
		lines.add("");
		lines.add("PROGRESS carried over from FTB Quests (" + world + ", "
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "):");
		lines.add("  " + todo.size() + " team files read, " + holders + " holders of progress here took them in: "
				+ quests + " quests with progress, " + done + " of them done");
		lines.add("  " + became + " parties of FTB Teams became teams of Slate Teams"
				+ (alone > 0 ? "; " + alone + " parties did not (no Slate Teams, teams that do not share their quests on this server, a leader who is in a team with others, or the team could not be founded): each member keeps the party's progress as their own" : ""));
		if (apart > 0) lines.add("  " + apart + " members of those parties are not in their party's team (it had no room for them, or they have another team): each keeps the party's progress as their own");
		if (unknown > 0) lines.add("  " + unknown + " entries named a quest, task or reward that is not in the book any more and were left out");
		if (unread > 0) lines.add("  " + unread + " team files could not be read and were left as they are (they are tried again at the next start)");
		try {
			// The report is appended to, so each carry-over adds its own section under the
			// conversion's report.
			Files.writeString(bookDir.resolve("ftb-report.txt"), String.join("\n", lines) + "\n",
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (final IOException ex) {
			SlateQuests.LOGGER.warn("[Slate Quests] the report could not be added to: {}", ex.toString());
		}
		state.progressHolders = holders;
		// progressQuests stores the count of done quests, not of quests with progress, to match
		// the "quests done" notice.
		state.progressQuests = done;
		state.progressTeams = became;
		if (!state.untold.contains("progress")) state.untold.add("progress");
		write(bookDir, state);
		// Told at once to the editors who are online.
		tell(server);
		return notice("progress", state, bookDir);
	}

	/** The team files already carried over, each with its fingerprint. */
	private static Map<String, String> marker(final Path file) {
		final Map<String, String> out = new HashMap<>();
		if (!Files.isRegularFile(file)) return out;
		try {
			final Map<?, ?> read = BookJson.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Map.class);
			// An unreadable marker gives an empty map, so every file is carried over again rather
			// than none.
			if (read != null) for (final Map.Entry<?, ?> e : read.entrySet()) out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		} catch (final Exception ignored) {
		}
		return out;
	}

	// SAYING WHAT IS OPEN, TO WHOEVER WILL READ IT

	/** A path relative to the game's folder when it lies inside it, else the path as it is. */
	public static String shown(final Path path) {
		try {
			final Path game = SlatePlatform.get().gameDir().toAbsolutePath().normalize();
			final Path full = path.toAbsolutePath().normalize();
			// The game folder itself is shown as an absolute path. Backslashes become '/' so
			// messages read the same on every system.
			if (full.startsWith(game) && !full.equals(game)) return game.relativize(full).toString().replace('\\', '/');
		} catch (final RuntimeException ignored) {
		}
		return path.toString();
	}

	/** The message for one kind of news about a book. */
	private static Done notice(final String what, final State s, final Path dir) {
		final String report = shown(dir.resolve("ftb-report.txt"));
		return switch (what) {
			case "updated" -> Done.ok("slate_quests.ftb.updated","The FTB Quests book had changed and was converted again: %s chapters, %s quests. What was edited in Slate's book was kept, and a backup of the book as it was. Report: %s",
					s.chapters, s.quests, report);
			case "beside" -> Done.ok("slate_quests.ftb.beside","An FTB Quests book was found and converted (%s chapters, %s quests), but this server has a quest book of its own, which was not touched. The conversion is in %s; \"/slatequests import ftb install\" makes it the server's book.",
					s.chapters, s.quests, shown(dir));
			case "progress" -> Done.ok("slate_quests.ftb.progress","Progress made in FTB Quests was carried over: %s teams and players, %s quests done; %s parties of FTB Teams became teams.",
					s.progressHolders, s.progressQuests, s.progressTeams);
			default -> Done.ok("slate_quests.ftb.converted","The FTB Quests book was converted into Slate's quest book: %s chapters, %s quests, %s tasks, %s rewards; %s things were approximated, %s need another mod. Report: %s",
					s.chapters, s.quests, s.tasks, s.rewards, s.approximated, s.needsMod, report);
		};
	}

	/** Tells the editors online what has not been told yet about the server's book and the one beside it. */
	public static void tell(final MinecraftServer server) {
		for (final Path dir : List.of(Foreign.bookDir(), besideDir())) {
			final State state = state(dir);
			if (state == null || state.untold.isEmpty()) continue;
			// With no editor online it stays untold, for the next one who joins.
			boolean anyone = false;
			// Editors are checked first, so notices stay pending until one of them is online.
			for (final ServerPlayer player : server.getPlayerList().getPlayers()) if (Foreign.mayEdit(player)) anyone = true;
			if (!anyone) continue;
			for (final String what : state.untold) {
				final Component line = Component.literal("[Slate Quests] ").withStyle(ChatFormatting.GOLD)
						.append(notice(what, state, dir).message().withStyle(ChatFormatting.WHITE));
				Foreign.tellEditors(server, line);
			}
			// Notices are cleared and saved only after they were sent.
			state.untold.clear();
			write(dir, state);
		}
	}

	/** Says, when someone who edits the quests arrives, what has been found out and not said till then. */
	public static void joined(final ServerPlayer player) {
		try {
			if (player.getServer() != null && Foreign.mayEdit(player)) tell(player.getServer());
		} catch (final Throwable t) {
			SlateQuests.LOGGER.warn("[Slate Quests] the notice about the converted book could not be given: {}", t.toString());
		}
	}

	// STATUS

	/** What there is to be said about the FTB Quests book now. */
	public static List<Done> status() {
		final List<Done> out = new ArrayList<>();
		final Path from = ftbDir();
		final Path located = FtbBook.locate(from);
		out.add(located == null
				? Done.ok("slate_quests.ftb.status.none","No FTB Quests book in %s.", shown(from))
				: Done.ok("slate_quests.ftb.status.found","FTB Quests book: %s", shown(located)));
		final State state = state(Foreign.bookDir());
		if (state != null) {
			out.add(Done.ok("slate_quests.ftb.status.converted","The server's book is a conversion of it: %s chapters, %s quests, %s approximated, %s need another mod. Up to date: %s",
					state.chapters, state.quests, state.approximated, state.needsMod,
					word(located != null && state.quick.equals(FtbBook.quick(located)), "yes", "no")));
		} else if (state(besideDir()) != null) {
			out.add(Done.ok("slate_quests.ftb.status.beside","The server has a book of its own; the conversion is kept beside it in %s.", shown(besideDir())));
		} else {
			out.add(Done.ok("slate_quests.ftb.status.not","The server's book is not a conversion of an FTB Quests book."));
		}
		out.add(Done.ok("slate_quests.ftb.status.mod","FTB Quests is %s. Converting by itself: %s. Carrying progress over: %s.",
				word(SlatePlatform.get().isModLoaded("ftbquests"), "installed", "missing"),
				word(QuestsServerConfig.get().ftbConvert, "on", "off"),
				word(QuestsServerConfig.get().ftbProgress, "on", "off")));
		return out;
	}

	// THE SELF-CHECK

	/**
	 * Checks the conversion and the carrying-over of progress on books written into a temporary folder, which is removed
	 * afterwards.
	 */
	public static List<String> selfCheck(final Consumer<Boolean> each) {
		final List<String> failures = new ArrayList<>();
		final BiConsumer<String, Boolean> is = (what, ok) -> {
			each.accept(ok);
			if (!ok) failures.add(what);
		};
		Path tmp = null;
		try {
			tmp = Files.createTempDirectory("slate-quests-ftb");
			final Path old = tmp.resolve("old").resolve("quests");
			FtbImport.put(old.resolve("data.snbt"), """
				{
					version: 13
					emergency_items: [{ id: "minecraft:bread", Count: 4b }]
					emergency_items_cooldown: 120
				}
				""");
			final String one = """
						{
							id: "01"
							title: "%s"
							x: 0.0d
							y: 0.0d
							description: ["{image:mod:textures/x.png width:100 height:50}", "{@pagebreak}"]
							tasks: [{ id: "11", type: "item", item: "minecraft:stone", count: %dL }]
							rewards: [{ id: "21", type: "item", item: "minecraft:apple", count: 2 }, { id: "22", type: "xp", xp: 10, team_reward: true }]
						}
				""";
			final String two = """
						{
							id: "02"
							title: "Two"
							x: 2.0d
							y: 0.0d
							dependencies: ["01"]
							tasks: [{ id: "12", type: "checkmark" }]
						}
				""";
			final String three = """
						{
							id: "03"
							title: "Three"
							x: 4.0d
							y: 0.0d
							tasks: [{ id: "13", type: "checkmark" }]
						}
				""";
			final String head = """
				{
					id: "0A"
					filename: "a"
					title: "Alpha"
					quests: [
				""";
			final String tail = "\t]\n}\n";
			FtbImport.put(old.resolve("chapters").resolve("a.snbt"),
					head + String.format(one, "One", 4) + two + tail);
			final FtbBook first = FtbBook.read(tmp.resolve("old"));
			is.accept("a book with its words in the chapter files is read as the format of 1.16 to 1.20",
					first != null && first.format == FtbBook.Format.INLINE);
			if (first == null) return failures;
			// A first conversion has no earlier ids.
			FtbImport.Result r1 = FtbImport.convert(first, null);
			QuestBook base = r1.book();
			is.accept("its quests have ids from their titles",
					base.quest("a/one") != null && base.quest("a/two") != null);
			is.accept("a picture and a page break in a description are written in Slate's marks",
					base.quest("a/one") != null && base.quest("a/one").description.equals(
							List.of("![](mod:textures/x.png){w=100 h=50}", "---")));
			is.accept("the emergency items and their rest carry over",
					base.emergency.size() == 1 && base.emergency.get(0).item.contains("bread")
							&& base.emergency.get(0).count == 4 && base.emergencyCooldownSeconds == 120);

			// Converted again, after edits in Slate's book and changes in FTB's.
			QuestBook current = copy(base);
			current.quest("a/one").icon = "minecraft:diamond";
			final Quest mine = new Quest();
			mine.id = "mine";
			mine.title = "Mine";
			current.chapter("a").quests.add(mine);
			current.chapter("a").quests.removeIf(q -> q.id.equals("two"));

			FtbImport.put(old.resolve("chapters").resolve("a.snbt"),
					head + String.format(one, "Uno", 8) + two + three + tail);
			final FtbBook second = FtbBook.read(tmp.resolve("old"));
			FtbImport.Result r2 = FtbImport.convert(second, r1.ids());
			is.accept("a book that changed has another fingerprint", !second.hash.equals(first.hash));
			is.accept("converted again, a quest keeps its id whatever its title has become",
					r2.book().quest("a/one") != null && r2.book().quest("a/one").title.equals("Uno"));

			FtbMerge.Tally tally = new FtbMerge.Tally();
			QuestBook merged = FtbMerge.merge(base, current, r2.book(), tally);
			final Quest m = merged.quest("a/one");
			is.accept("brought together: what was edited in Slate stays",
					m != null && m.icon.equals("minecraft:diamond"));
			is.accept("brought together: what changed in FTB's book arrives",
					m != null && m.title.equals("Uno") && m.tasks.size() == 1 && m.tasks.get(0).count == 8L);
			is.accept("brought together: a quest written in Slate stays, a new one of FTB's is added",
					merged.quest("a/mine") != null && merged.quest("a/three") != null);
			is.accept("brought together: a quest deleted in Slate stays deleted, and the report says so",
					merged.quest("a/two") == null && tally.notes.stream().anyMatch(n -> n.contains("a/two")));
			is.accept("brought together: what was done is counted",
					tally.questsAdded == 1 && tally.fieldsKept >= 1 && tally.fieldsUpdated >= 2);

			// A book nobody edited is converted again without changing at all.
			final FtbMerge.Tally none = new FtbMerge.Tally();
			final QuestBook same = FtbMerge.merge(base, copy(base), r2.book(), none);
			is.accept("a book nobody edited becomes the new conversion",
					BookJson.GSON.toJson(same.chapter("a")).equals(BookJson.GSON.toJson(r2.book().chapter("a")))
							&& none.fieldsKept == 0);

			// What is left beside the book follows a quest renamed in Slate's editor, and the next conversion finds it.
			final Path kept = tmp.resolve("slate");
			install(kept, r1, r1.book(), List.of());
			renamedQuest(kept, "a/one", "a/first", b -> {
				b.quest("a/one").id = "first";
				return Set.of("a");
			});
			final FtbImport.IdMap renamed = FtbImport.ids(kept);
			is.accept("a quest renamed in Slate's editor goes by its new id in what the conversion left beside the book",
					renamed != null && "a/first".equals(renamed.quests.get("01"))
							&& "a/first#0".equals(renamed.tasks.get("11"))
							&& "a/first#1".equals(renamed.rewards.get("22"))
							&& "a/two".equals(renamed.quests.get("02"))
							&& BookJson.load(kept.resolve(FtbAuto.BASE)).quest("a/first") != null
							&& BookJson.load(kept.resolve(FtbAuto.BASE)).quest("a/one") == null);
			is.accept("and the next conversion finds it there",
					renamed != null && FtbImport.convert(FtbBook.read(tmp.resolve("old")), renamed).book().quest("a/first") != null);

			// A chapter moved to another file name, a new chapter under its old one, a quest moved between them, and
			// new quests whose titles match quests that are or were there.
			final String mineToo = """
						{
							id: "04"
							title: "Mine"
							x: 6.0d
							y: 0.0d
							tasks: [{ id: "14", type: "checkmark" }]
						}
				""";
			final String threeAgain = """
						{
							id: "05"
							title: "Three"
							x: 8.0d
							y: 0.0d
							tasks: [{ id: "15", type: "checkmark" }]
						}
				""";
			final String alpha = """
				{
					id: "0A"
					filename: "alpha"
					title: "Alpha"
					quests: [
				""";
			final String beta = """
				{
					id: "0B"
					filename: "a"
					title: "Beta"
					quests: [
				""";
			FtbImport.put(old.resolve("chapters").resolve("alpha.snbt"),
					alpha + String.format(one, "Uno", 8) + mineToo + tail);
			FtbImport.put(old.resolve("chapters").resolve("a.snbt"),
					beta + two + tail);
			FtbImport.Result later = FtbImport.convert(FtbBook.read(tmp.resolve("old")), r2.ids(), keys(merged));
			is.accept("a chapter keeps its id whatever a new chapter is called",
					"a".equals(later.ids().chapters.get("0A")) && "a_2".equals(later.ids().chapters.get("0B")));
			is.accept("a new quest of FTB's does not take the id of a quest written in Slate's book",
					"a/mine_2".equals(later.ids().quests.get("04")) && later.book().quest("a/mine") == null);
			is.accept("a quest that stands in another chapter now is known to have moved",
					"a_2/two".equals(later.moved().get("a/two")) && later.moved().size() == 1);
			is.accept("what a quest that is gone went by is remembered",
					later.ids().retired.contains("a/three") && later.ids().retired.contains("a/two")
							&& !later.ids().retired.contains("a/one"));
			FtbImport.put(old.resolve("chapters").resolve("alpha.snbt"),
					alpha + String.format(one, "Uno", 8) + mineToo + threeAgain + tail);
			FtbImport.Result latest = FtbImport.convert(FtbBook.read(tmp.resolve("old")), later.ids());
			is.accept("and is not given to a new quest that happens to be called the same",
					"a/three_2".equals(latest.ids().quests.get("05")) && latest.ids().retired.contains("a/three"));

			// Progress: a party's file, FTB Teams' files of a player and of the party, and a player's own file.
			final UUID p1 = new UUID(1L, 1L);
			final UUID p2 = new UUID(1L, 2L);
			final UUID p3 = new UUID(1L, 3L);
			final UUID party = new UUID(9L, 9L);
			final Path world = tmp.resolve("world");
			final String undashed1 = p1.toString().replace("-", "");
			final String undashed3 = p3.toString().replace("-", "");
			// A claim by this id is no player's own.
			final String nobody = "0".repeat(32);
			FtbImport.put(world.resolve("ftbquests").resolve(party + ".snbt"), """
				{
					version: 1
					name: "The Crew"
					task_progress: {
						11: 3L
						FFFF: 2L
					}
					started: { 01: 5L }
					completed: { 02: 9L, 12: 9L, 0A: 9L }
					claimed_rewards: {
						"%s:21": 7L
						"%s:22": 8L
					}
				}
				""".formatted(undashed1, nobody));
			FtbImport.put(world.resolve("ftbteams").resolve("player").resolve(p1 + ".snbt"), """
				{
					id: "%s"
					type: "player"
					player_name: "Ada"
				}
				""".formatted(p1));
			FtbImport.put(world.resolve("ftbteams").resolve("party").resolve(party + ".snbt"), """
				{
					id: "%s"
					type: "party"
					ranks: {
						%s: "owner"
						%s: "officer"
						%s: "invited"
					}
					properties: {
						"ftbteams:display_name": "The Crew"
						"ftbteams:color": "#5968FF"
					}
				}
				""".formatted(party, p1, p2, p3));
			final Map<UUID, Path> testFiles = FtbProgress.files(world);
			is.accept("a world's FTB Quests files are found by team",
					testFiles.size() == 1 && testFiles.containsKey(party));
			FtbProgress.Team team = FtbProgress.read(party, testFiles.get(party),
					r2.ids(), new BookIndex(r2.book()), List.of(p1, p2));
			is.accept("a team's file is read", team != null && team.quests().size() == 2);
			if (team != null && team.quests().size() == 2) {
				final Foreign.Quest q1 = team.quests().get(0);
				final Foreign.Quest q2 = team.quests().get(1);
				is.accept("a task's count comes over by the task it became",
						q1.key().equals("a/one") && q1.tasks().length == 1 && q1.tasks()[0] == 3L
								&& !q1.done() && q1.startedAt() == 5L);
				is.accept("a done quest is done",
						q2.key().equals("a/two") && q2.done() && q2.doneAt() == 9L);
				is.accept("a reward claimed by a player is that player's claim, one claimed for the team the team's",
						Long.valueOf(1L).equals(q1.claims().get(p1.toString())) && q1.teamClaims() == 2L);
				is.accept("what names nothing in the book any more is counted and left out", team.unknown() == 1);
			}
			final Map<UUID, String> names = new HashMap<>();
			final List<Foreign.Party> parties = FtbProgress.parties(world, names);
			// The color 5859583 is "#5968FF" read as a hexadecimal number.
			is.accept("FTB Teams' parties are read: name, colour, leader, officers; the invited are no members",
					parties.size() == 1 && parties.get(0).name().equals("The Crew")
							&& parties.get(0).color() == 5859583
							&& parties.get(0).owner().equals(p1)
							&& parties.get(0).members().size() == 2
							&& parties.get(0).members().get(p2).officer()
							&& "Ada".equals(names.get(p1))
							&& parties.get(0).members().get(p1).name().equals("Ada"));

			// A player's own file: what they claimed is their own claim, what was claimed for the team the team's.
			final Path own = world.resolve("ftbquests").resolve(p3 + ".snbt");
			FtbImport.put(own, """
				{
					version: 1
					completed: { 01: 9L }
					claimed_rewards: {
						"%s:21": 7L
						"%s:22": 8L
					}
				}
				""".formatted(undashed3, nobody));
			final FtbProgress.Team alone = FtbProgress.read(p3, own, r2.ids(), new BookIndex(r2.book()), List.of(p3));
			is.accept("in a player's own file, what they claimed is their own claim and what is a team's the team's",
					alone != null && alone.quests().size() == 1
							&& alone.quests().get(0).done() && Long.valueOf(1L).equals(
							alone.quests().get(0).claims().get(p3.toString())) && alone.quests().get(0).teamClaims() == 2L);

			// The book of 1.12: a folder for each chapter, and items written as an id, a count and a meta.
			final Path legacy = tmp.resolve("legacy").resolve("normal");
			FtbImport.put(legacy.resolve("file.snbt"), """
				{
					version: 9,
					emergency_items_cooldown: "5m"
				}
				""");
			FtbImport.put(legacy.resolve("chapters").resolve("index.snbt"), """
				{
					index: [
						"aaaa0001"
					]
				}
				""");
			FtbImport.put(legacy.resolve("chapters").resolve("aaaa0001").resolve("chapter.snbt"), """
				{
					title: "Old Days",
					icon: "minecraft:stone 1 2"
				}
				""");
			FtbImport.put(legacy.resolve("chapters").resolve("aaaa0001").resolve("00000001.snbt"), """
				{
					x: 1.0d,
					y: 2.0d,
					title: "Planks",
					description: "A line under it",
					text: [
						"Long ago"
					],
					tasks: [{
						uid: "0000aaaa",
						type: "item",
						items: [{
							item: "minecraft:planks 3 1"
						}, {
							id: "minecraft:bone",
							Count: 1b
						}]
					}, {
						uid: "0000aaab",
						type: "dimension",
						dim: -1
					}]
				}
				""");
			final FtbBook third = FtbBook.read(tmp.resolve("legacy"));
			is.accept("a book with a folder a chapter is read as the format of 1.12",
					third != null && third.format == FtbBook.Format.LEGACY);
			if (third != null) {
				final FtbImport.Result r3 = FtbImport.convert(third, null);
				final Quest planks = r3.book().quest("aaaa0001/planks");
				is.accept("its quests are converted: place, title, the line under it, its text",
						planks != null && planks.x == 1.0f && planks.y == 2.0f
								&& planks.subtitle.equals("A line under it")
								&& planks.description.equals(List.of("Long ago")));
				is.accept("an item written as \"id count meta\" is an item to look for, several of them any of them",
						planks != null && planks.tasks.size() == 2 && planks.tasks.get(0).is("item")
								&& planks.tasks.get(0).item.contains("planks")
								&& planks.tasks.get(0).item.contains(" | minecraft:bone")
								&& planks.tasks.get(0).count == 3L);
				is.accept("a dimension by its old number has its name",
						planks != null && planks.tasks.size() == 2
								&& planks.tasks.get(1).dimension.equals("minecraft:the_nether"));
				// 5 minutes is 300 seconds.
				is.accept("a rest written as \"5m\" is five minutes",
						r3.book().emergencyCooldownSeconds == 300);
			}

			// An item filter: items and tags are kept, an old tag by its new name.
			FtbItems items = new FtbItems(3465, true, new FtbItems.Notes() {
				@Override public void approx(String kind, String place) {}
				@Override public void turn(String kind, String place) {}
				@Override public void needs(String kind, String place) {}
			});
			is.accept("a filter of items and tags is written out, an old common tag by its new name",
					items.filter("or(item(minecraft:coal)item_tag(forge:ingots/iron))", "x")
							.equals("minecraft:coal | #c:ingots/iron"));
			is.accept("a filter that asks more is kept in its own words for FTB Filter System",
					items.filter("and(item_tag(c:ores)not(item(minecraft:coal_ore)))", "x").startsWith("ftbfilter:and("));
		} catch (final Throwable t) {
			each.accept(false);
			failures.add("the FTB converter's own checks: stopped by " + t);
			SlateQuests.LOGGER.error("[Slate Quests] selftest: the FTB converter's checks threw", t);
		} finally {
			// The temporary folder is removed however the checks ended, deepest files first.
			if (tmp != null) try (Stream<Path> s = Files.walk(tmp)) {
				for (final Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
			} catch (final IOException ignored) {
			}
		}
		return failures;
	}

	/** A deep copy of a book. */
	private static QuestBook copy(final QuestBook book) {
		// Each chapter is copied on its own by BookJson.copy.
		final QuestBook c = BookJson.GSON.fromJson(BookJson.GSON.toJson(book), QuestBook.class);
		// Chapters are replaced with BookJson.copy after the Gson round trip, so each chapter is
		// its own copy.
		for (final Chapter chapter : book.chapters.values()) c.chapters.put(chapter.id, BookJson.copy(chapter));
		return c.sanitize();
	}

	private static Component word(final boolean which, final String yes, final String no) {
		final String w = which ? yes : no;
		// "missing" is shown as "not installed" in its English fallback; the other words are shown
		// as they are.
		return Foreign.msg("slate_quests.word." + w, w.equals("missing") ? "not installed" : w);
	}

	private FtbAuto() {
	}
}

/*
 * Reads and writes a quest book stored as a folder. book.json holds the QuestBook head, and each
 * chapters/<id>.json holds one Chapter whose id comes from its file name. Loading never throws:
 * unreadable parts are logged and then replaced by defaults or left out, and sanitize() fills the
 * gaps. Saving writes each file to a .tmp sibling and renames it over the target. A second loader
 * reads an example book from the jar's resources, taking its chapter order from the head's
 * chapters list.
 */
package dev.galvimex.slate.quests.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import dev.galvimex.slate.quests.SlateQuests;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * (De)serialisation of the book folder. Tolerant when reading: missing fields take
 * their defaults, unknown fields are ignored, and enums read in any case.
 */
public final class BookJson {
	/**
	 * Returning null for non-enum types lets Gson use its default adapters. Names are keyed in
	 * lower case, so "Team", "TEAM" and " team " all read as TEAM. An unknown name reads as null,
	 * which sanitize() can replace with a default.
	 */
	private static final TypeAdapterFactory ENUMS = new TypeAdapterFactory() {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> raw = type.getRawType();
			if (!raw.isEnum()) {
				return null;
			}

			Map<String, T> byName = new HashMap<>();
			for (Object c : raw.getEnumConstants()) {
				byName.put(((Enum<?>) c).name().toLowerCase(Locale.ROOT), (T) c);
			}

			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					if (value == null) {
						out.nullValue();
					} else {
						out.value(((Enum<?>) value).name().toLowerCase(Locale.ROOT));
					}
				}

				@Override
				public T read(JsonReader in) throws IOException {
					if (in.peek() == JsonToken.NULL) {
						in.nextNull();
						return null;
					}
					String name = in.nextString().trim().toLowerCase(Locale.ROOT);
					return byName.get(name);
				}
			};
		}
	};

	/**
	 * GSON is compact and used for reads and deep copies; PRETTY is used for the files written to
	 * disk.
	 */
	public static final Gson GSON = new GsonBuilder()
			.registerTypeAdapterFactory(ENUMS)
			.disableHtmlEscaping()
			.create();

	public static final Gson PRETTY = new GsonBuilder()
			.registerTypeAdapterFactory(ENUMS)
			.disableHtmlEscaping()
			.setPrettyPrinting()
			.create();

	/** The chapter list read from the bundled book's head file. */
	private static final class BundledHead {
		/**
		 * Parsed from the same head text as the QuestBook, only to recover the ordered list of
		 * chapter ids.
		 */
		List<String> chapters = new ArrayList<>();
	}

	private BookJson() {
	}

	/** True when the folder holds a book.json. */
	public static boolean exists(Path dir) {
		return Files.isRegularFile(dir.resolve("book.json"));
	}

	/** Loads the head and every chapter. A missing head is a valid empty book. */
	public static QuestBook load(Path dir) {
		QuestBook book = null;

		Path head = dir.resolve("book.json");
		if (Files.isRegularFile(head)) {
			try (Reader r = Files.newBufferedReader(head, StandardCharsets.UTF_8)) {
				book = GSON.fromJson(r, QuestBook.class);
			} catch (Exception e) {
				SlateQuests.LOGGER.error("[Slate Quests] {} cannot be read: {}", head, e.toString());
			}
		}

		if (book == null) {
			book = new QuestBook();
		}

		// Runs before any chapter is added, on a head read from disk or on a fresh empty book.
		book.sanitize();

		Path chapters = dir.resolve("chapters");
		if (Files.isDirectory(chapters)) {
			List<Path> files = new ArrayList<>();
			try (Stream<Path> s = Files.list(chapters)) {
				// Sorting gives a stable load order, and the .json suffix filter ignores .tmp
				// files left by an interrupted write.
				s.filter(p -> p.getFileName().toString().endsWith(".json"))
						.sorted()
						.forEach(files::add);
			} catch (IOException e) {
				SlateQuests.LOGGER.error("[Slate Quests] {} cannot be listed: {}", chapters, e.toString());
			}

			for (Path file : files) {
				String name = file.getFileName().toString();
				try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					Chapter c = GSON.fromJson(r, Chapter.class);
					if (c == null) {
						continue;
					}

					// the file name is the id
					c.id = name.substring(0, name.length() - ".json".length());
					if (!Ids.valid(c.id)) {
						SlateQuests.LOGGER.warn("[Slate Quests] {} is skipped: a chapter's file name has lower case letters, digits and _ - . only", file);
						continue;
					}

					// put replaces any chapter with the same id already in the map.
					book.chapters.put(c.id, c.sanitize());
				} catch (Exception e) {
					// one unreadable chapter must not lose the book
					SlateQuests.LOGGER.error("[Slate Quests] the chapter {} cannot be read and is left out: {}", file, e.toString());
				}
			}
		}

		return book;
	}

	/** Writes the head file alone. */
	public static void saveHead(Path dir, QuestBook book) throws IOException {
		write(dir.resolve("book.json"), PRETTY.toJson(book));
	}

	/** Writes one chapter file alone. */
	public static void saveChapter(Path dir, Chapter chapter) throws IOException {
		write(dir.resolve("chapters").resolve(chapter.id + ".json"), PRETTY.toJson(chapter));
	}

	/** Removes a deleted chapter's file. */
	public static void deleteChapter(Path dir, String chapterId) throws IOException {
		// Invalid ids are ignored, which keeps the resolved path inside the chapters folder.
		if (Ids.valid(chapterId)) {
			Files.deleteIfExists(dir.resolve("chapters").resolve(chapterId + ".json"));
		}
	}

	/** Writes the entire book, each file through an atomic rename. */
	public static void save(Path dir, QuestBook book) throws IOException {
		// A failure partway through leaves the files already written in place and stops at the
		// exception.
		saveHead(dir, book);
		for (Chapter c : book.chapters.values()) {
			saveChapter(dir, c);
		}
	}

	private static void write(Path file, String json) throws IOException {
		Files.createDirectories(file.getParent());
		// The temporary file sits beside the target so the move stays on one file system. If
		// atomic moves are unsupported, Files.move throws AtomicMoveNotSupportedException.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, json + "\n", StandardCharsets.UTF_8);
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The example book shipped in the mod jar. */
	private static final String BUNDLED = "/slate_quests/examples/";

	public static QuestBook loadBundled() {
		QuestBook book = null;
		BundledHead head = null;

		String json = resource(BUNDLED + "book.json");
		if (json != null) {
			try {
				book = GSON.fromJson(json, QuestBook.class);
				// The same text is parsed a second time, only for its ordered chapter list.
				head = GSON.fromJson(json, BundledHead.class);
			} catch (Exception e) {
				SlateQuests.LOGGER.error("[Slate Quests] the bundled book cannot be read: {}", e.toString());
			}
		}

		if (book == null) {
			book = new QuestBook();
		}

		book.sanitize();

		if (head != null && head.chapters != null) {
			for (String id : head.chapters) {
				// Ids are checked before they are built into a resource path.
				if (!Ids.valid(id)) {
					continue;
				}

				String text = resource(BUNDLED + "chapters/" + id + ".json");
				if (text == null) {
					SlateQuests.LOGGER.warn("[Slate Quests] the bundled chapter {} is missing", id);
					continue;
				}

				try {
					Chapter c = GSON.fromJson(text, Chapter.class);
					if (c == null) {
						continue;
					}

					// The listed id wins over any id stored in the chapter file.
					c.id = id;
					book.chapters.put(id, c.sanitize());
				} catch (Exception e) {
					SlateQuests.LOGGER.error("[Slate Quests] the bundled chapter {} cannot be read: {}", id, e.toString());
				}
			}
		}

		return book;
	}

	@Nullable
	private static String resource(String path) {
		// A null stream means the resource is absent; a read failure also returns null, so callers
		// treat both cases the same way.
		try (InputStream in = BookJson.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}

			try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[8192];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = r.read(buffer)) > 0) {
					sb.append(buffer, 0, n);
				}
				return sb.toString();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Deep copy through the format itself. */
	public static Chapter copy(Chapter chapter) {
		// Round-tripping through JSON drops transient fields, so the copy's readOnly is always
		// false; sanitize() runs after the id is restored.
		Chapter c = GSON.fromJson(GSON.toJson(chapter), Chapter.class);
		c.id = chapter.id;
		return c.sanitize();
	}

	/** Deep copy of a single quest. */
	public static Quest copy(Quest quest) {
		// The same JSON round trip as the chapter copy, for a single quest.
		Quest q = GSON.fromJson(GSON.toJson(quest), Quest.class);
		q.sanitize();
		return q;
	}
}

package dev.galvimex.slate.quests.server.ftb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * A whole book on disk: its data file, its chapter groups, its chapters, its reward tables and its words, read the same way from any of the three formats.
 */
public final class FtbBook {

    /** The item data version of a 1.12 book. */
    public static final int DATA_1_12 = 1343;
    /** The item data version of every newer book. */
    public static final int DATA_1_20 = 3465;

    /** How a book is laid out on disk. */
    public enum Format {
        /** Words in the lang folder. */
        LANG("1.21 (words in the lang folder)"),
        /** Words written into each chapter file. */
        INLINE("1.16 to 1.20 (words in the chapter files)"),
        /** A folder per chapter, a file per quest. */
        LEGACY("1.12 (a folder per chapter)");

        public final String words;

        Format(final String words) {
            this.words = words;
        }
    }

    public final Path dir;
    public final Format format;
    /** data.snbt (file.snbt in the legacy format), in full. */
    public final Map<String, Object> data;

    /** The chapter groups, in their order. */
    public final List<Map<String, Object>> groups = new ArrayList<>();
    /** The chapters, in their order. */
    public final List<Map<String, Object>> chapters = new ArrayList<>();
    /** The reward tables, by id. */
    public final Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
    /** The words, by locale and by the id they are keyed under. */
    public final Map<String, Map<String, Object>> lang = new TreeMap<>();
    /** The files that would not read, each with what is wrong with them. The book is given without them. */
    public final List<String> unreadable = new ArrayList<>();
    /** A SHA-256 over the relative path and contents of every file read. */
    public final String hash;

    private final MessageDigest digest;

    private FtbBook(Path dir, Format format) throws IOException {
        this.dir = dir;
        this.format = format;
        // Every Java platform is required to provide SHA-256, so this is only a checked exception
        // turned into an IOException.
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The data file is hashed first, so the digest follows a fixed order: data file, then
        // chapters, tables and words as each reader reaches them.
        this.data = file(dir.resolve(format == Format.LEGACY ? "file.snbt" : "data.snbt"));
        if (format == Format.LEGACY) readLegacy();
        else readModern();
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        this.hash = hex.toString();
    }

    /** Where the book is, from the folder a command was given: it may be the book itself, its quests/ folder, or the normal/ one. */
    public static @Nullable Path locate(Path folder) {
        // The first of the three places that has a chapters folder and a data file or chapter
        // content wins.
        for (Path dir : List.of(folder, folder.resolve("quests"), folder.resolve("normal"))) {
            if (!Files.isDirectory(dir.resolve("chapters"))) continue;
            if (Files.isRegularFile(dir.resolve("data.snbt")) || Files.isRegularFile(dir.resolve("file.snbt")) || hasChapters(dir)) {
                return dir;
            }
        }
        return null;
    }

    private static boolean hasChapters(Path dir) {
        try (Stream<Path> s = Files.list(dir.resolve("chapters"))) {
            return s.anyMatch(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".snbt"));
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads the book where a command pointed at it, or null when there is no book there at all. Files that would not read are listed in {@link #unreadable}. */
    public static @Nullable FtbBook read(Path folder) throws IOException {
        Path dir = locate(folder);
        if (dir == null) return null;
        // A chapters/index.snbt, or a file.snbt with no data.snbt beside it, marks the 1.12
        // layout; otherwise a lang folder decides between the two newer ones.
        boolean legacy = Files.isRegularFile(dir.resolve("chapters").resolve("index.snbt"))
                || (!Files.isRegularFile(dir.resolve("data.snbt")) && Files.isRegularFile(dir.resolve("file.snbt")));
        boolean lang = Files.isDirectory(dir.resolve("lang"));
        return new FtbBook(dir, legacy ? Format.LEGACY : lang ? Format.LANG : Format.INLINE);
    }

    /** The book's hash, or null when there is nothing to read. It reads the whole book. */
    public static @Nullable String hashOf(Path folder) {
        try {
            FtbBook book = read(folder);
            return book == null ? null : book.hash;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * What a book looks like without hashing it: the path, size and modification time of every .snbt file, folded into a short string.
     *
     * <p>This is not an identity anyone can rely on ({@code touch} changes it).
     */
    public static String quick(Path dir) {
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> s = Files.walk(dir)) {
            // Files are sorted so the same book always gives the same string, whatever order the
            // file system lists them in.
            for (Path p : s.filter(q -> Files.isRegularFile(q) && q.getFileName().toString().endsWith(".snbt")).sorted().toList()) {
                sb.append(dir.relativize(p).toString().replace('\\', '/')).append(':')
                        .append(Files.size(p)).append(':').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
            }
        } catch (IOException e) {
            // An unreadable folder gives the empty string, which differs from any string the line
            // below can produce.
            return "";
        }
        // The length is added to the 32-bit String hash to make two different books less likely to
        // look the same.
        return Integer.toHexString(sb.toString().hashCode()) + "-" + sb.length();
    }

    public int itemVersion() {
        return format == Format.LEGACY ? DATA_1_12 : DATA_1_20;
    }

    public String locale() {
        return Snbt.string(data, "fallback_locale", "en_us").toLowerCase(Locale.ROOT);
    }

    private void readModern() throws IOException {
        for (Object g : Snbt.list(file(dir.resolve("chapter_groups.snbt")).get("chapter_groups"))) {
            Map<String, Object> group = Snbt.map(g);
            // Groups without an id are dropped; ids are upper-cased so later lookups can compare
            // them directly.
            if (!id(group).isEmpty()) groups.add(upper(group));
        }
        for (Path p : snbtFiles(dir.resolve("chapters"))) {
            Map<String, Object> chapter = file(p);
            if (chapter.isEmpty()) continue;
            upper(chapter);
            // A chapter with no id takes its file name, upper-cased; example: chapters/mining.snbt
            // gives MINING.
            if (id(chapter).isEmpty()) chapter.put("id", stem(p).toUpperCase(Locale.ROOT));
            if (Snbt.string(chapter, "filename", "").isBlank()) chapter.put("filename", stem(p));
            chapters.add(chapter);
        }
        for (Path p : snbtFiles(dir.resolve("reward_tables"))) {
            Map<String, Object> table = file(p);
            if (table.isEmpty()) continue;
            upper(table);
            if (id(table).isEmpty()) table.put("id", stem(p).toUpperCase(Locale.ROOT));
            tables.put(id(table), table);
        }
        Path langDir = dir.resolve("lang");
        if (!Files.isDirectory(langDir)) return;
        try (Stream<Path> s = Files.list(langDir)) {
            for (Path p : s.sorted().toList()) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (Files.isRegularFile(p) && name.endsWith(".snbt")) {
                    // A lang file and a lang folder for the same locale are merged into one map;
                    // whichever comes later in sorted order wins on a shared key.
                    lang.computeIfAbsent(name.substring(0, name.length() - 5), k -> new LinkedHashMap<>()).putAll(file(p));
                } else if (Files.isDirectory(p)) {
                    Map<String, Object> words = lang.computeIfAbsent(name, k -> new LinkedHashMap<>());
                    try (Stream<Path> files = Files.walk(p)) {
                        // Nested folders are walked in sorted path order so an overridden key
                        // always resolves the same way.
                        for (Path f : files.filter(q -> q.getFileName().toString().endsWith(".snbt")).sorted().toList()) {
                            words.putAll(file(f));
                        }
                    }
                }
            }
        }
    }

    private void readLegacy() throws IOException {
        Path chapterDir = dir.resolve("chapters");
        List<String> order = new ArrayList<>();
        for (Object o : Snbt.list(file(chapterDir.resolve("index.snbt")).get("index"))) {
            order.add(String.valueOf(o).toLowerCase(Locale.ROOT));
        }
        List<Path> folders = new ArrayList<>();
        try (Stream<Path> s = Files.list(chapterDir)) {
            s.filter(Files::isDirectory).sorted().forEach(folders::add);
        }
        // The sort is stable: folders named in the index keep its order, and those missing from it
        // go last in name order.
        folders.sort((a, b) -> Integer.compare(place(order, a), place(order, b)));
        int n = 0;
        for (Path folder : folders) {
            Map<String, Object> chapter = file(folder.resolve("chapter.snbt"));
            String name = folder.getFileName().toString();
            // In this layout the folder name is the chapter's id and file name, whatever
            // chapter.snbt says.
            chapter.put("id", name.toUpperCase(Locale.ROOT));
            chapter.put("filename", name.toLowerCase(Locale.ROOT));
            // order_index is rebuilt from the sorted position, 0, 1, 2 and so on, so it always
            // matches the order of chapters.
            chapter.put("order_index", new Snbt.Num(Integer.toString(n), n));
            n++;
            // The 1.12 description becomes the newer subtitle, the same renaming as for quests
            // below.
            if (chapter.get("description") != null) chapter.put("subtitle", chapter.remove("description"));
            List<Object> quests = new ArrayList<>();
            for (Path q : snbtFiles(folder)) {
                if (q.getFileName().toString().equals("chapter.snbt")) continue;
                Map<String, Object> quest = file(q);
                if (quest.isEmpty()) continue;
                quest.put("id", stem(q).toUpperCase(Locale.ROOT));
                // Both keys are removed before either is put back, so the old text is not lost
                // when it moves into description.
                Object subtitle = quest.remove("description");
                Object text = quest.remove("text");
                if (subtitle != null) quest.put("subtitle", subtitle);
                if (text != null) quest.put("description", text);
                // An existing hide_until_deps_visible is left as it is and the old hide key is
                // kept alongside it.
                if (quest.containsKey("hide") && !quest.containsKey("hide_until_deps_visible")) {
                    quest.put("hide_until_deps_visible", quest.remove("hide"));
                }
                for (String list : List.of("tasks", "rewards")) {
                    for (Object item : Snbt.list(quest.get(list))) {
                        Map<String, Object> entry = Snbt.map(item);
                        // Old task and reward ids were under uid; they are moved to id before
                        // upper() runs, so they get upper-cased too.
                        if (entry.containsKey("uid") && !entry.containsKey("id")) entry.put("id", entry.remove("uid"));
                    }
                }
                upper(quest);
                quests.add(quest);
            }
            chapter.put("quests", quests);
            chapters.add(chapter);
        }
        Path tableDir = dir.resolve("reward_tables");
        for (Path p : snbtFiles(tableDir)) {
            // index.snbt only lists the tables and is not a table itself.
            if (p.getFileName().toString().equals("index.snbt")) continue;
            Map<String, Object> table = file(p);
            if (table.isEmpty()) continue;
            table.put("id", stem(p).toUpperCase(Locale.ROOT));
            tables.put(id(table), table);
        }
    }

    private static int place(List<String> order, Path folder) {
        int at = order.indexOf(folder.getFileName().toString().toLowerCase(Locale.ROOT));
        // A folder missing from the index sorts after every indexed one.
        return at < 0 ? Integer.MAX_VALUE : at;
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        return name.endsWith(".snbt") ? name.substring(0, name.length() - 5) : name;
    }

    static String id(Map<String, Object> map) {
        return Snbt.string(map, "id", "").toUpperCase(Locale.ROOT);
    }

    private static Map<String, Object> upper(Map<String, Object> map) {
        // Only string ids are upper-cased; numeric ids are left as parsed.
        if (map.get("id") instanceof String s) map.put("id", s.toUpperCase(Locale.ROOT));
        for (String list : List.of("quests", "quest_links", "tasks", "rewards", "images")) {
            // Recurses into the nested lists that carry ids of their own, so every id in the book
            // ends up in upper case.
            for (Object o : Snbt.list(map.get(list))) if (o instanceof Map) upper((Map<String, Object>) o);
        }
        return map;
    }

    private List<Path> snbtFiles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".snbt")).sorted().toList();
        }
    }

    private Map<String, Object> file(Path path) {
        if (!Files.isRegularFile(path)) return new LinkedHashMap<>();
        try {
            byte[] bytes = Files.readAllBytes(path);
            // The relative path with forward slashes goes into the hash, so the same book hashes
            // alike on Windows and elsewhere and a renamed file changes the hash.
            digest.update(dir.relativize(path).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
            digest.update(bytes);
            Object parsed = Snbt.parse(new String(bytes, StandardCharsets.UTF_8));
            // A file whose top level is not a compound is read as empty but still counts toward
            // the hash.
            return parsed instanceof Map ? new LinkedHashMap<>(Snbt.map(parsed)) : new LinkedHashMap<>();
        } catch (Exception e) {
            // Any read or parse failure is recorded and the file read as empty, so one bad file
            // does not lose the rest of the book.
            unreadable.add(dir.relativize(path) + ": " + e.getMessage());
            return new LinkedHashMap<>();
        }
    }
}

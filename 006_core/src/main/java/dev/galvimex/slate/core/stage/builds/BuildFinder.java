package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.Slate;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the build files in a folder and tells which set's build a file is: by its name first, and
 * by what the file holds when the name does not say.
 * <p>
 * Everything read out of a file is remembered against that file's size and modification time, so
 * an unchanged file is not read twice.
 */
public final class BuildFinder {

    private record Known(long size, FileTime time, @Nullable BuildPeek.Signature signature) {}

    private static final Map<Path, Known> KNOWN = new ConcurrentHashMap<>();

    private static final Set<Path> LOOKING = ConcurrentHashMap.newKeySet();

    /** Bumped when a file has been read in the background with a result, and when a file is adopted. */
    private static final AtomicInteger CHANGES = new AtomicInteger();

    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    private BuildFinder() {
    }

    /** A counter that grows whenever what the folder holds may have changed. */
    public static int changes() {
        return CHANGES.get();
    }

    public static String extension(final Path file) {
        final String name = file.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        // A dot at index 0 means a hidden name such as ".nbt", which has no extension; the result
        // is in lower case.
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean buildFile(final Path file) {
        return BuildSpec.EXTENSIONS.contains(extension(file));
    }

    /** The name in lower case with everything that is not a letter or a digit taken out of it. */
    static String plain(final String name) {
        final StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = Character.toLowerCase(name.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Whether a file carries one of this set's names: forgiving of case, of anything that is not a
     * letter or a digit, and of up to three trailing digits, and of nothing else.
     */
    public static boolean namedAs(final BuildSpec spec, final String fileName) {
        final int dot = fileName.lastIndexOf('.');
        // A leading dot is kept as part of the base, in line with extension.
        final String base = plain(dot > 0 ? fileName.substring(0, dot) : fileName);
        if (base.isEmpty()) {
            return false;
        }
        final List<String> names = new ArrayList<>();
        names.add(plain(spec.baseName()));
        // The scene's namespace and the spec's file name put together, e.g. "slate" and "hall"
        // give "slatehall".
        names.add(plain(spec.scene().method_12836() + spec.file()));
        final String scenePath = spec.scene().method_12832();
        // The last path segment of the scene id, or the whole path when there is no slash.
        names.add(plain(scenePath.substring(scenePath.lastIndexOf('/') + 1)));
        if (spec.download() != null) {
            for (final String n : spec.download().names()) {
                names.add(plain(n));
            }
        }
        for (final String n : names) {
            // An empty name is skipped, since every base starts with it and it would match any
            // file.
            if (n.isEmpty() || !base.startsWith(n)) {
                continue;
            }
            // What is left over may only be a short copy number.
            final String rest = base.substring(n.length());
            // Up to three digits: "hall2" and "hall001" match "hall", but "hall1234" and "hallway"
            // do not.
            if (rest.isEmpty() || rest.chars().allMatch(Character::isDigit) && rest.length() <= 3) {
                return true;
            }
        }
        return false;
    }

    /** Every build file in a folder, newest first. */
    public static List<Path> files(final Path dir) {
        final List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (final Path p : stream) {
                if (buildFile(p) && Files.isRegularFile(p)) {
                    out.add(p);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Whatever was listed before the failure is still used.
        }
        // A file whose time cannot be read counts as time 0 and sorts last.
        out.sort(Comparator.comparing(BuildFinder::time).reversed());
        return out;
    }

    private static FileTime time(final Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException e) {
            return FileTime.fromMillis(0);
        }
    }

    /** The set's build among the files in a folder, or null when none is known to be it yet. */
    @Nullable
    public static Path inFolder(final BuildSpec spec, final Path dir) {
        final List<Path> files = files(dir);
        // By name first, without opening any file.
        for (final Path p : files) {
            // A match by name wins over any match by content, even in an older file.
            if (namedAs(spec, p.getFileName().toString())) {
                return p;
            }
        }
        // Then by what is in them; files not read yet are read in the background and can match on a later call.
        final BuildSpec.Match match = spec.download() == null ? null : spec.download().match();
        if (match != null) {
            for (final Path p : files) {
                final BuildPeek.Signature s = known(p);
                if (s != null && match.matches(s)) {
                    // The log line is written once per spec file and path, not on every call that
                    // finds it again.
                    if (SAID.add(spec.file() + "|" + p)) {
                        Slate.LOGGER.info("[Slate] scene build {}: {} is it (known by what is in it: {})",
                                spec.baseName(), p.getFileName(), s);
                    }
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * What is in the file if it is already known for the file as it is now; otherwise the file is
     * read in the background and null is returned at once.
     */
    @Nullable
    private static BuildPeek.Signature known(final Path file) {
        // An entry is used only while the file keeps the same size and modification time.
        final Known k = KNOWN.get(file);
        if (k != null && fresh(file, k)) {
            return k.signature();
        }
        // add fails while a read of this file is already queued, so one file is never read twice
        // at the same time.
        if (LOOKING.add(file)) {
            BuildWork.POOL.execute(() -> {
                try {
                    // A read that ends with no signature does not bump the counter, since it
                    // cannot make a match.
                    if (signature(file) != null) {
                        CHANGES.incrementAndGet();
                    }
                } finally {
                    LOOKING.remove(file);
                }
            });
        }
        return null;
    }

    private static boolean fresh(final Path file, final Known k) {
        try {
            return Files.size(file) == k.size() && Files.getLastModifiedTime(file).equals(k.time());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * What is in the file, read once per size and modification time. A file that cannot be read is
     * remembered as having no signature until it changes.
     */
    @Nullable
    public static BuildPeek.Signature signature(final Path file) {
        try {
            final long size = Files.size(file);
            final FileTime time = Files.getLastModifiedTime(file);
            final Known k = KNOWN.get(file);
            if (k != null && k.size() == size && k.time().equals(time)) {
                return k.signature();
            }
            BuildPeek.Signature s = null;
            // Empty files and files over 96 MiB are not read.
            if (size > 0 && size <= 100663296L) {
                try {
                    s = BuildPeek.read(file);
                } catch (IOException | RuntimeException ignored) {
                }
            }
            // A failed or skipped read is stored as null too, so it is not tried again until the
            // file changes.
            KNOWN.put(file, new Known(size, time, s));
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    /** Which set's build a file is: by name when it has one, by what is in it when it does not. */
    @Nullable
    public static BuildSpec identify(final Path file, final List<BuildSpec> specs) {
        // Only regular files with a build extension are looked at.
        if (!buildFile(file) || !Files.isRegularFile(file)) {
            return null;
        }
        for (final BuildSpec s : specs) {
            if (namedAs(s, file.getFileName().toString())) {
                return s;
            }
        }
        final BuildPeek.Signature sig = signature(file);
        if (sig == null) {
            return null;
        }
        for (final BuildSpec s : specs) {
            final BuildSpec.Match m = s.download() == null ? null : s.download().match();
            if (m != null && m.matches(sig)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Copies a file into the config folder under this set's name and returns where it now is.
     * <p>
     * The copy is written to a {@code .part} file first and then moved onto the final name,
     * atomically where the file system allows it.
     */
    public static Path adopt(final BuildSpec spec, final Path source) throws IOException {
        final Path dir = BuildSpec.configDir();
        Files.createDirectories(dir);
        final String ext = extension(source);
        final Path target = dir.resolve(spec.fileName(ext.isEmpty() ? "nbt" : ext));
        // A source that already is the target is returned without copying it onto itself.
        if (source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
            return target;
        }
        final Path part = dir.resolve(target.getFileName() + ".part");
        Files.copy(source, part, StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A file system that cannot move atomically still gets the plain move; if that fails
            // too, the .part file is left behind.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
        CHANGES.incrementAndGet();
        return target;
    }
}

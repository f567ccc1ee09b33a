package dev.galvimex.slate.core.media;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Something a chat line carries besides its words: a picture at a web address or one sent as a blob.
 * {@link MediaCache} fetches and decodes it.
 *
 * @param kind  what it is
 * @param id    a stable key for it, the same for the same source
 * @param url   where it is fetched from
 * @param bytes its size when known, 0 otherwise
 */
public record Attachment(Kind kind, String id, String url, int bytes) {

    /**
     * Whether plain web links get a preview (a title, an author and a picture asked from the
     * site); read by {@link LinkPreviews}.
     */
    public static volatile boolean embedLinks = true;

    /** What an attachment is. */
    public enum Kind {
        /** A picture fetched from a web address. */
        IMAGE_URL,
        /** A picture sent as a blob over Slate's blob stream, named by the blob's id. */
        IMAGE_BLOB
    }

    /** The embeddable media link (a video or a Spotify object) that {@link #url} is, or null when it is none. */
    public @Nullable MediaLink link() {
        return MediaLink.of(url);
    }

    /**
     * How a chat line names an attachment in its words: {@code [image #id]} for a picture sent as
     * a blob. {@code durationMs} is a clip's length; pictures have none.
     */
    public static String token(Kind kind, String id, int durationMs) {
        // Only blob pictures have a token. Asking for the token of a picture at a web address
        // throws.
        return switch (kind) {
            case IMAGE_BLOB -> "[image #" + id + "]";
            case IMAGE_URL -> throw new IllegalArgumentException("a picture at a web address is named by its link");
        };
    }

    /**
     * A file name that is safe to show and to save under: the last part of a path, without
     * control characters or the brackets and hash that chat tokens use, at most 60 characters
     * (the extension kept); "file" when nothing is left.
     */
    public static String safeName(String name) {
        String n = name == null ? "" : name;
        // Either separator counts, so both kinds of path lose their folders. With no separator the
        // whole name stays.
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[\\p{Cntrl}\\[\\]#]", "").trim();
        if (n.length() > 60) {
            int dot = n.lastIndexOf('.');
            // The extension is kept only when the dot is not the first character and the extension
            // is at most 10 characters with the dot. Example: a 70-character name ending ".png"
            // keeps 56 characters plus ".png", 60 in all.
            String ext = dot > 0 && n.length() - dot <= 10 ? n.substring(dot) : "";
            n = n.substring(0, 60 - ext.length()).trim() + ext;
        }
        return n.isEmpty() ? "file" : n;
    }

    /** The id of the picture at {@code url}: "url-" and the first 16 hex digits of its SHA-256. */
    public static String idForUrl(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            // The first 8 bytes of the hash give 16 hex digits, so the same URL always gives the
            // same id.
            return "url-" + HexFormat.of().formatHex(hash, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}

package dev.galvimex.slate.core.media;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Something a chat line carries besides its words: for now a picture at a web address.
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
        IMAGE_URL
    }

    /** The id of the picture at {@code url}: "url-" and the first 16 hex digits of its SHA-256. */
    public static String idForUrl(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            return "url-" + HexFormat.of().formatHex(hash, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}

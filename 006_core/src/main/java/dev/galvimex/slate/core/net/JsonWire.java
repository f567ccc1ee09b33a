package dev.galvimex.slate.core.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Packs objects for the wire as gzipped JSON bytes, and unpacks them with a size cap.
 */
public final class JsonWire {

    /** The shared gson, without html escaping. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Largest unpacked size that decoding accepts. */
    public static final int MAX_UNPACKED = 8 * 1024 * 1024;

    /** Packs with {@link #GSON}. */
    public static byte[] encode(final Object value) {
        return encode(GSON, value);
    }

    /** Packs to gzipped JSON bytes. */
    public static byte[] encode(final Gson gson, final Object value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        // Closing the writer also closes the gzip stream, which writes the trailer; the bytes are
        // read only after the try block for that reason.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(out), StandardCharsets.UTF_8)) {
            gson.toJson(value, w);
        } catch (final IOException e) {
            /* Writing to a byte array cannot fail; this branch is for the compiler. */
            throw new IllegalStateException("cannot pack " + value.getClass().getSimpleName(), e);
        }
        return out.toByteArray();
    }

    /** Unpacks with {@link #GSON}, or {@code null} if it does not parse as the expected shape. */
    public static @Nullable <T> T decode(final @Nullable byte[] bytes, final Class<T> type) {
        return decode(GSON, bytes, type);
    }

    /**
     * Unpacks gzipped JSON bytes. Returns {@code null} for missing or empty input, and for
     * input that is corrupt, too large, or does not parse.
     */
    public static @Nullable <T> T decode(
        final Gson gson, final @Nullable byte[] bytes, final Class<T> type
    ) {
        // Missing and empty input both count as absent, not as a parse error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // The cap wraps the gzip stream, so it bounds the unpacked bytes rather than the
        // compressed input.
        try (Reader r = new InputStreamReader(
            new Capped(new GZIPInputStream(new ByteArrayInputStream(bytes)), MAX_UNPACKED),
            StandardCharsets.UTF_8
        )) {
            // Gson may also return null here, for example when the payload is the JSON literal
            // null.
            return gson.fromJson(r, type);
        } catch (final IOException | JsonParseException e) {
            // Corrupt gzip, input over the cap and malformed JSON all collapse to null, so callers
            // cannot tell them apart.
            return null;
        }
    }

    /** Fails the read once more than the limit has been unpacked. */
    private static final class Capped extends FilterInputStream {
        /**
         * Counts down and may go negative; reading at the exact limit still succeeds, and one byte
         * past it fails.
         */
        private long left;

        Capped(final java.io.InputStream in, final long limit) {
            super(in);
            this.left = limit;
        }

        @Override
        public int read() throws IOException {
            final int b = super.read();
            if (b >= 0 && --this.left < 0) throw new IOException("payload unpacks to more than the limit");
            return b;
        }

        @Override
        public int read(final byte[] buffer, final int off, final int len) throws IOException {
            final int n = super.read(buffer, off, len);
            // A bulk read that crosses the limit fails as a whole, even though part of it was
            // within the limit.
            if (n > 0 && (this.left -= n) < 0) throw new IOException("payload unpacks to more than the limit");
            return n;
        }
    }

    private JsonWire() {}
}

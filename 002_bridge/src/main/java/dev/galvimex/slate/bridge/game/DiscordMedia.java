package dev.galvimex.slate.bridge.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.discord.Js;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the pictures, videos, stickers and GIFs a Discord message carries, and turns the
 * things that can be shown into something a Minecraft client can render.
 *
 * <p>Media comes from three places: a message's {@code attachments}, the {@code embeds} Discord
 * built from a pasted link, and {@code sticker_items}. Links to GIF hosts (Tenor, Giphy, Klipy,
 * Imgur) are turned into guesses at the GIF file behind them.
 *
 * <p>Two things come out of this: {@link Item}s to announce, and a way to turn those into
 * {@link Fetched} bytes.
 */
public final class DiscordMedia {

    /** The kinds of media a message can carry. */
    public enum Kind {
        /** A still picture. */
        IMAGE,

        /** An animated GIF. */
        GIF,

        /** A video, named but never shown. */
        VIDEO,

        /** Anything else Discord sent. */
        FILE,

        /** A sticker that rides along as a picture, or a Lottie sticker that can only be named. */
        STICKER
    }

    /** The longest side a still may keep; larger ones are scaled down. */
    public static final int MAX_SIDE = 1280;

    /** The largest width or height accepted for a GIF. */
    public static final int MAX_GIF_SIDE = 2048;

    /**
     * The most pixels an image may declare before it is decoded, so a small download that
     * claims a huge size is rejected before memory is allocated for it.
     */
    public static final long MAX_PIXELS = 40_000_000L;

    /**
     * One piece of media a message carries.
     *
     * @param link       the page Discord linked to, or the attachment itself
     * @param candidates remote URLs to fetch, most likely to be a usable file first
     */
    public record Item(Kind kind, String name, String link, List<String> candidates,
                       long size, boolean spoiler, String source) {

        /** Whether the item can be shown rather than merely named. */
        public boolean inline() {
            return !spoiler && !candidates.isEmpty()
                    && (kind == Kind.IMAGE || kind == Kind.GIF || kind == Kind.STICKER);
        }
    }

    /** A piece of media with whatever turned up behind it. */
    public record Fetched(Item item, @Nullable byte[] bytes, boolean gif, String note) {
        /** The bytes, or {@code null} when nothing could be fetched. */
        public @Nullable byte[] bytes() {
            return bytes;
        }
    }

    /** A Tenor media file URL: prefix, id, format code and file name. */
    private static final Pattern TENOR_MEDIA = Pattern.compile(
            "^(https?://[^\\s?#]*/)([A-Za-z0-9_-]+?)(AAA[A-Za-z0-9]{2})/([^/?#]+?)\\.(?:mp4|gif|png|webm|webp)(?:[?#].*)?$");

    /** A Tenor page link. */
    private static final Pattern TENOR_PAGE = Pattern.compile(
            "https?://(?:www\\.)?tenor\\.com/(?:[a-z]{2}(?:-[A-Z]{2})?/)?view/\\S+",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern TENOR_GIF_IN_PAGE = Pattern.compile(
            "https://media\\d?\\.tenor\\.com/[A-Za-z0-9_/.-]+?\\.gif");

    /** The id following Giphy's path conventions — {@code gifs/} is optionally slugged. */
    private static final Pattern GIPHY_ID = Pattern.compile(
            "(?:giphy\\.com/gifs/(?:[\\w-]*-)?|giphy\\.com/media/(?:v1\\.[^/]+/)?|i\\.giphy\\.com/(?:media/)?|giphy\\.com/embed/)([A-Za-z0-9]{6,40})",
            Pattern.CASE_INSENSITIVE);

    /** An Imgur video link, whose GIF sits at the same path with a {@code .gif} ending. */
    private static final Pattern IMGUR_VIDEO = Pattern.compile(
            "^(https?://i\\.imgur\\.com/[A-Za-z0-9]+)\\.(?:mp4|gifv)(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);

    /** A Klipy page link. */
    private static final Pattern KLIPY_PAGE = Pattern.compile(
            "^https?://(?:www\\.)?klipy\\.com?/", Pattern.CASE_INSENSITIVE);

    private static final Pattern GIF_FILE = Pattern.compile(
            "^https?://[^\\s?#]+\\.gif(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);

    /** A direct link to a PNG, JPEG or GIF written out as text. */
    private static final Pattern IMAGE_LINK = Pattern.compile(
            "https?://\\S+?\\.(png|jpe?g|gif)(?:\\?\\S*)?(?=\\s|$)", Pattern.CASE_INSENSITIVE);

    private static final Pattern ANY_LINK = Pattern.compile("https?://[^\\s<>]+");

    private DiscordMedia() {
    }

    /**
     * Every piece of media a Discord message carries, attachments and stickers first, then
     * whatever its embeds unfurled.
     */
    public static List<Item> collect(JsonObject message, String cdn) {
        List<Item> out = new ArrayList<>();
        for (JsonElement e : Js.arr(message, "attachments")) {
            JsonObject a = Js.obj(e);
            if (a == null) {
                continue;
            }
            String name = Js.str(a, "filename");
            String type = Js.str(a, "content_type").toLowerCase(Locale.ROOT);
            String url = Js.str(a, "url");
            if (url.isEmpty()) {
                continue;
            }

            String lower = name.toLowerCase(Locale.ROOT);
            boolean gif = type.startsWith("image/gif") || lower.endsWith(".gif");

            Kind kind = gif ? Kind.GIF
                    : type.startsWith("image/") || lower.matches(".*\\.(png|jpe?g)") ? Kind.IMAGE
                    : type.startsWith("video/") || lower.matches(".*\\.(mp4|webm|mov)") ? Kind.VIDEO
                    : Kind.FILE;

            // Discord's proxy URL is tried first, the original file after it.
            List<String> candidates = new ArrayList<>();
            if (kind == Kind.IMAGE || kind == Kind.GIF) {
                if (!Js.str(a, "proxy_url").isEmpty()) {
                    candidates.add(Js.str(a, "proxy_url"));
                }
                candidates.add(url);
            }
            // Only images and GIFs get candidates. Videos and files have an empty list, so
            // inline() is false for them. A name starting with spoiler_ (any case) marks a
            // spoiler, which is also never shown.
            out.add(new Item(kind, name.isEmpty() ? "file" : name, url, dedupe(candidates),
                    Js.num(a, "size", -1L), lower.startsWith("spoiler_"), "attachment"));
        }

        for (JsonElement e : Js.arr(message, "sticker_items")) {
            JsonObject s = Js.obj(e);
            if (s == null) {
                continue;
            }
            String id = Js.str(s, "id");
            // A sticker without format_type is treated as format 1 and fetched as PNG. Format 4 is
            // fetched as .gif and becomes a GIF item.
            int format = (int) Js.num(s, "format_type", 1L);
            String name = Js.str(s, "name");
            if (id.isEmpty()) {
                continue;
            }
            // Format 3 is Lottie: it is not served as an image, so it can be named but not shown.
            List<String> candidates = format == 3 ? List.of()
                    : List.of(cdn + "/stickers/" + id + (format == 4 ? ".gif" : ".png") + "?size=160");
            out.add(new Item(format == 4 ? Kind.GIF : Kind.STICKER, name,
                    cdn + "/stickers/" + id + ".png", candidates, -1, false, "sticker"));
        }

        for (JsonElement e : Js.arr(message, "embeds")) {
            Item it = embed(Js.obj(e));
            // Embeds are dropped when an earlier item already has the same link, such as an
            // attachment that was also unfurled.
            if (it != null && out.stream().noneMatch(o -> o.link().equals(it.link()))) {
                out.add(it);
            }
        }
        return out;
    }

    /** The media a single embed points at, if it points at any. */
    static @Nullable Item embed(@Nullable JsonObject em) {
        if (em == null) {
            return null;
        }
        String type = Js.str(em, "type");
        String url = Js.str(em, "url");
        JsonObject thumb = Js.obj(em, "thumbnail");
        JsonObject video = Js.obj(em, "video");
        JsonObject image = Js.obj(em, "image");
        String provider = Js.str(Js.obj(em, "provider"), "name").toLowerCase(Locale.ROOT);

        // GIF embeds, and Klipy pages that carry a video or thumbnail, become GIF candidates,
        // with the proxy's PNG stills and the thumbnail as fallbacks.
        if (type.equals("gifv") || (KLIPY_PAGE.matcher(url).find() && (video != null || thumb != null))) {
            // gifCandidates returns a new mutable list, so the fallbacks can be appended after the
            // predicted GIF files. Empty fallbacks are removed by dedupe.
            List<String> candidates = gifCandidates(provider, url,
                    Js.str(video, "url"), Js.str(thumb, "url"), Js.str(image, "url"));
            candidates.add(asPng(Js.str(thumb, "proxy_url")));
            candidates.add(asPng(Js.str(video, "proxy_url")));
            candidates.add(Js.str(thumb, "url"));
            List<String> all = dedupe(candidates);
            // The item's link falls back to the first candidate when the embed has no url, so
            // collect's link comparison still has something to match.
            return all.isEmpty() ? null
                    : new Item(Kind.GIF, name(url, "gif"), url.isEmpty() ? all.get(0) : url,
                    all, -1, false, "embed");
        }

        return switch (type) {
            case "image" -> {
                String src = !Js.str(thumb, "url").isEmpty() ? Js.str(thumb, "url")
                        : !Js.str(image, "url").isEmpty() ? Js.str(image, "url") : url;
                if (src.isEmpty()) {
                    yield null;
                }
                boolean gif = src.toLowerCase(Locale.ROOT).contains(".gif");
                // A GIF is fetched from its source only; a still may come from the proxy first.
                List<String> candidates = gif ? dedupe(List.of(src))
                        : dedupe(List.of(Js.str(thumb, "proxy_url"), src));
                yield new Item(gif ? Kind.GIF : Kind.IMAGE, name(src, gif ? "gif" : "image"),
                        url.isEmpty() ? src : url, candidates, -1, false, "embed");
            }
            case "rich" -> {
                String src = Js.str(image, "url");
                if (src.isEmpty()) {
                    yield null;
                }
                boolean gif = src.toLowerCase(Locale.ROOT).contains(".gif");
                yield new Item(gif ? Kind.GIF : Kind.IMAGE, name(src, "image"), src,
                        dedupe(List.of(Js.str(image, "proxy_url"), src)), -1, false, "embed");
            }
            case "video" -> url.isEmpty() ? null
                    : new Item(Kind.VIDEO, name(url, "video"), url, List.of(), -1, false, "embed");
            default -> null;
        };
    }

    /** The files a provider's embed implies, in the order worth trying. */
    static List<String> gifCandidates(String provider, String... urls) {
        Set<String> out = new LinkedHashSet<>();
        for (String u : urls) {
            if (u == null || u.isEmpty()) {
                continue;
            }

            Matcher t = TENOR_MEDIA.matcher(u);
            // The group positions are fixed by TENOR_MEDIA: 1 is the prefix, 2 the id, 3 the
            // format code (replaced below), and 4 the file name.
            if (t.matches() && (provider.contains("tenor") || u.contains("tenor.com"))) {
                // The same Tenor id under each of these format codes, asked for as a GIF.
                for (String code : new String[]{"AAAAC", "AAAAd", "AAAAM"}) {
                    // Every format code is given a .gif ending, whatever extension the source had.
                    // The LinkedHashSet drops repeats while keeping trial order.
                    out.add(t.group(1) + t.group(2) + code + "/" + t.group(4) + ".gif");
                }
                continue;
            }

            Matcher g = GIPHY_ID.matcher(u);
            // find is used rather than matches, so the Giphy id may sit anywhere in the URL. The
            // provider or URL must also mention giphy, so an unrelated link that happens to match
            // is ignored.
            if (g.find() && (provider.contains("giphy") || u.toLowerCase(Locale.ROOT).contains("giphy"))) {
                String id = g.group(1);
                out.add("https://media.giphy.com/media/" + id + "/giphy.gif");
                out.add("https://media.giphy.com/media/" + id + "/giphy-downsized.gif");
                out.add("https://media.giphy.com/media/" + id + "/200w.gif");
                continue;
            }

            Matcher i = IMGUR_VIDEO.matcher(u);
            if (i.matches()) {
                out.add(i.group(1) + ".gif");
                continue;
            }

            // A URL that none of the hosts claimed is kept only if it already is a .gif file.
            if (GIF_FILE.matcher(u).matches()) {
                out.add(u);
            }
        }
        return new ArrayList<>(out);
    }

    /** Adds {@code format=png} to a proxy URL, asking for a still frame. */
    static String asPng(String proxyUrl) {
        if (proxyUrl.isEmpty()) {
            return "";
        }
        char last = proxyUrl.charAt(proxyUrl.length() - 1);
        // A query separator is added only when needed. For example, "a" becomes "a?format=png",
        // "a?x=1" becomes "a?x=1&format=png", and "a?" becomes "a?format=png".
        return proxyUrl + (proxyUrl.indexOf('?') < 0 ? "?"
                : last == '?' || last == '&' ? "" : "&") + "format=png";
    }

    /**
     * Media linked rather than uploaded: bare image and GIF URLs, Tenor pages, and links to
     * GIF hosts. Links already among {@code known} are skipped.
     */
    public static List<Item> fromLinks(String content, List<Item> known) {
        List<Item> out = new ArrayList<>();
        Matcher m = ANY_LINK.matcher(content);
        while (m.find()) {
            String url = m.group();
            // Duplicate links within the same message are skipped, as are links collect already
            // found.
            if (known.stream().anyMatch(k -> k.link().equals(url))
                    || out.stream().anyMatch(k -> k.link().equals(url))) {
                continue;
            }

            Matcher img = IMAGE_LINK.matcher(url);
            if (img.matches()) {
                boolean gif = img.group(1).equalsIgnoreCase("gif");
                // A .gif link may still map to a host's predicted files. When it does not, the
                // link itself is the only candidate.
                List<String> from = gif ? gifCandidates("", url) : List.of();
                out.add(new Item(gif ? Kind.GIF : Kind.IMAGE, name(url, "image"), url,
                        from.isEmpty() ? List.of(url) : from, -1, false, "link"));
                continue;
            }

            if (TENOR_PAGE.matcher(url).matches()) {
                // The page is fetched later and searched for the GIF it shows.
                out.add(new Item(Kind.GIF, "tenor.gif", url, List.of("tenor-page:" + url), -1, false, "link"));
                continue;
            }

            // Any other link a GIF host's file can be predicted from.
            List<String> inline = gifCandidates("", url);
            if (!inline.isEmpty()) {
                out.add(new Item(Kind.GIF, name(url, "gif"), url, inline, -1, false, "link"));
            }
        }
        return out;
    }

    /** Whether a message contains any link at all. */
    public static boolean mayPreview(String content) {
        return content != null && ANY_LINK.matcher(content).find();
    }

    private static List<String> dedupe(List<String> urls) {
        Set<String> out = new LinkedHashSet<>();
        for (String u : urls) {
            // Null and blank entries are dropped here, so callers can pass missing JSON fields
            // straight in. First-seen order is kept.
            if (u != null && !u.isBlank()) {
                out.add(u);
            }
        }
        return new ArrayList<>(out);
    }

    /** A short file name recoverable from a URL, or the fallback. */
    static String name(String url, String fallback) {
        if (url == null || url.isEmpty()) {
            return fallback;
        }
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int slash = path.lastIndexOf('/');
        String last = slash >= 0 ? path.substring(slash + 1) : path;
        // Names longer than 60 characters fall back to the default name.
        return last.isEmpty() || last.length() > 60 ? fallback : last;
    }

    /**
     * Fetches one piece of media, trying each candidate in turn. A failure comes back as a
     * readable note instead of an exception.
     *
     * @param maxBytes the largest GIF or still returned
     */
    public static Fetched fetch(HttpClient http, UrlGuard guard, Item item, int maxBytes, String userAgent) {
        // Spoilers, videos, files and items with no candidates are never downloaded.
        if (!item.inline()) {
            return new Fetched(item, null, false, "not shown inline");
        }
        String why = "nothing to fetch";
        for (String c : expand(http, guard, item.candidates(), userAgent)) {
            try {
                boolean wantGif = item.kind() == Kind.GIF;
                byte[] raw = download(http, guard, c,
                        wantGif ? maxBytes : Math.max(maxBytes, 12 * 1024 * 1024), userAgent);
                if (raw == null) {
                    why = "larger than " + (maxBytes / 1024) + " KB";
                    continue;
                }

                if (isGif(raw)) {
                    // Only the download cap was raised for stills. A GIF larger than maxBytes is
                    // refused outright, since it is never re-encoded.
                    if (raw.length > maxBytes) {
                        why = "GIF larger than " + (maxBytes / 1024) + " KB";
                        continue;
                    }
                    // Bytes 6-9 of a GIF header are the logical screen width and height,
                    // little-endian. For example, bytes 0x40 0x01 give 0x40 | 0x01 << 8 = 320.
                    // isGif guarantees at least seven bytes, so a six-to-nine byte body can throw
                    // here; the catch below turns that into a note.
                    int gw = (raw[6] & 0xff) | ((raw[7] & 0xff) << 8);
                    int gh = (raw[8] & 0xff) | ((raw[9] & 0xff) << 8);
                    if (gw <= 0 || gh <= 0 || gw > 2048 || gh > 2048) {
                        why = "GIF of " + gw + " x " + gh;
                        continue;
                    }
                    return new Fetched(item, raw, true, "");
                }

                byte[] still = still(raw, maxBytes);
                if (still == null) {
                    why = "not a picture Minecraft can show";
                    continue;
                }
                return new Fetched(item, still, false, "");
            } catch (Exception e) {
                why = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            }
        }
        return new Fetched(item, null, false, why);
    }

    /** Resolves the {@code tenor-page:} pointers into the file each page carries. */
    private static List<String> expand(HttpClient http, UrlGuard guard,
                                       List<String> candidates, String userAgent) {
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (!c.startsWith("tenor-page:")) {
                out.add(c);
                continue;
            }
            try {
                // Tenor pages are capped at 2 MB. A page over that is skipped rather than failing
                // the whole item.
                byte[] page = download(http, guard, c.substring("tenor-page:".length()),
                        2 * 1024 * 1024, userAgent);
                if (page == null) {
                    continue;
                }
                Matcher m = TENOR_GIF_IN_PAGE.matcher(new String(page, StandardCharsets.UTF_8));
                if (m.find()) {
                    out.addAll(gifCandidates("tenor", m.group()));
                }
            } catch (Exception ignored) {
                // the page is a guess; a miss costs this candidate, not the item
            }
        }
        return out;
    }

    /**
     * Downloads a URL, following up to four redirects. {@code null} means the body was larger
     * than {@code cap}. Every address is checked before connecting, including each redirect's
     * destination.
     */
    static @Nullable byte[] download(HttpClient http, UrlGuard guard, String url, int cap, String userAgent)
            throws IOException, InterruptedException {
        String at = url;
        // Four hops means the original request plus at most three redirects are followed. The
        // fourth redirect response ends in "too many redirects".
        for (int hop = 0; hop < 4; hop++) {
            if (!guard.allowed(at)) {
                throw new IOException("not fetched from " + hostOf(at) + " (not a public address)");
            }

            HttpRequest req = HttpRequest.newBuilder(URI.create(at))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", userAgent)
                    .GET().build();
            HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = res.body()) {
                int status = res.statusCode();
                // The body of a redirect is not read. try-with-resources closes it before the next
                // hop.
                if (status >= 300 && status < 400) {
                    String next = res.headers().firstValue("location").orElse("");
                    if (next.isEmpty()) {
                        throw new IOException("HTTP " + status + " without a location");
                    }
                    // A relative Location is resolved against the current address. The next hop
                    // goes back through guard.allowed before connecting.
                    at = URI.create(at).resolve(next).toString();
                    continue;
                }
                if (status != 200) {
                    throw new IOException("HTTP " + status);
                }
                long declared = res.headers().firstValueAsLong("content-length").orElse(-1);
                // A declared length over cap is refused before reading. A missing or false header
                // is still caught by the running count below.
                if (declared > cap) {
                    return null;
                }

                ByteArrayOutputStream buf = new ByteArrayOutputStream(
                        (int) Math.max(8192, Math.min(declared, cap)));
                byte[] chunk = new byte[16384];
                int n;
                // read returns -1 at end of stream. Checking before the write keeps the buffer
                // from ever holding more than cap bytes, even when no Content-Length was sent.
                while ((n = in.read(chunk)) > 0) {
                    if (buf.size() + n > cap) {
                        return null;
                    }
                    buf.write(chunk, 0, n);
                }
                return buf.toByteArray();
            }
        }
        throw new IOException("too many redirects");
    }

    private static String hostOf(String url) {
        try {
            return String.valueOf(URI.create(url).getHost());
        } catch (Exception e) {
            return "?";
        }
    }

    /** GIF87a and GIF89a. */
    public static boolean isGif(byte[] b) {
        // This checks only the first four bytes, "GIF8". It requires more than six bytes so the
        // header that fetch reads next is at least partly there.
        return b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8';
    }

    /** A PNG begins with {@code \x89PNG}. */
    static boolean isPng(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** A JPEG begins with {@code FF D8}. */
    static boolean isJpeg(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /** A decodable picture small enough to show, as bytes. {@code null} when it is not one. */
    static @Nullable byte[] still(byte[] raw, int maxBytes) throws IOException {
        // Read only the declared size first, so an oversized image is rejected before it is decoded.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
            // createImageInputStream can return null when no stream provider fits, and then no
            // reader can be asked.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // Seeking forward only and ignoring metadata lets the reader learn the size from
                // the header without decoding pixels. The reader is disposed before the full
                // decode below.
                reader.setInput(in, true, true);
                // The product is taken in long, so two sides near Integer.MAX_VALUE cannot
                // overflow. A 10000 x 5000 image is 50,000,000 pixels, over MAX_PIXELS, and is
                // refused.
                long pixels = (long) reader.getWidth(0) * reader.getHeight(0);
                if (pixels <= 0 || pixels > MAX_PIXELS) {
                    return null;
                }
            } finally {
                reader.dispose();
            }
        }

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(raw));
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();

        // A PNG or JPEG within the byte and side limits passes through unchanged; anything
        // else is scaled down and re-encoded until it fits.
        if ((isPng(raw) || isJpeg(raw)) && raw.length <= maxBytes && Math.max(w, h) <= MAX_SIDE) {
            return raw;
        }

        // The scale is capped at 1.0 so small images are never enlarged. A 2560 x 1440 image
        // starts at 0.5, giving 1280 x 720.
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(w, h));
        boolean alpha = img.getColorModel().hasAlpha();
        // Each pass shrinks by 0.7: 1.0, 0.7, 0.49, 0.343, 0.24, 0.168, 0.118. That is at most
        // seven attempts before giving up with null.
        for (double s = scale; s > 0.1; s *= 0.7) {
            // The rounded sides are clamped to at least 1, because a very thin image could
            // otherwise round to a zero-sized BufferedImage.
            int tw = Math.max(1, (int) Math.round(w * s));
            int th = Math.max(1, (int) Math.round(h * s));
            BufferedImage scaled = new BufferedImage(tw, th,
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(img, 0, 0, tw, th, null);
            g.dispose();

            // JPEG cannot hold transparency, so images with alpha stay PNG. That means only the
            // shrinking reduces their size, not the quality setting.
            byte[] out = alpha ? png(scaled) : jpeg(scaled, 0.85f);
            if (out.length <= maxBytes) {
                return out;
            }
        }
        return null;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            return png(img);
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}

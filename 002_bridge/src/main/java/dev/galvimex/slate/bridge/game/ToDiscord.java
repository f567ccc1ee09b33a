/*
 * Converts game chat, emotes and events into Discord webhook posts. chat first runs the text
 * through class_124.method_539. It then replaces voice and image tokens, and after that file
 * tokens, with uploads taken from PublicBlobs or with italic placeholders. Next it folds spaces,
 * can turn @names into member mentions via DiscordCache, converts emoji and cuts the text to
 * MAX_CONTENT. event wraps a single line in a coloured embed. payload turns any Post into the
 * webhook JSON and lets only the collected user ids ping. username and escape clean text that is
 * echoed as a name or inside a placeholder.
 */
package dev.galvimex.slate.bridge.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.BridgeConfig;
import dev.galvimex.slate.bridge.discord.DiscordCache;
import dev.galvimex.slate.bridge.discord.DiscordRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;

import org.jetbrains.annotations.Nullable;

/**
 * Slate and the game into Discord, as pure functions that build JSON bodies without touching Discord
 * or the game state directly.
 */
public final class ToDiscord {
    /**
     * Longest content a Post carries; cut trims anything longer to exactly this many characters,
     * the last being an ellipsis.
     */
    public static final int MAX_CONTENT = 2000;

    /** Everything one message needs to go through a webhook. */
    public record Post(String content, List<DiscordRest.Upload> files, @Nullable JsonArray embeds,
                       List<String> pingUsers) {
        /**
         * A post counts as empty when its text is blank, it has no files and its embeds are null
         * or empty.
         */
        public boolean empty() {
            return content.isBlank() && files.isEmpty() && (embeds == null || embeds.isEmpty());
        }

        public @Nullable JsonArray embeds() {
            return embeds;
        }
    }

    public enum Event {
        /**
         * RGB colours written into the embed's color field by event.
         */
        JOIN(0x5CB176), LEAVE(0xE0A458), DEATH(0xE5484D), ADVANCEMENT(0xF1C40F),
        CHALLENGE(0xA155D6), START(0x5CB176), STOP(0xE5484D);

        public final int color;

        Event(int color) {
            this.color = color;
        }
    }

    /** A voice or image token, with the clip's duration when it's audio. */
    private static final Pattern TOKEN = Pattern.compile(
            "\\[(voice|image)(?: (\\d+):(\\d{2}))? #([0-9a-f]{8})\\]");

    /** A file-attachment token. */
    private static final Pattern FILE_TOKEN = Pattern.compile("\\[file ([^\\[\\]#]{1,60}?) #([0-9a-f]{8})\\]");

    /** One chat message, built for a webhook. */
    public static Post chat(String text, @Nullable UUID sender, @Nullable PublicBlobs blobs,
                            DiscordCache cache, BridgeConfig cfg) {
        // A null result becomes the empty string, so both token loops always work on a non-null
        // string.
        String s = class_124.method_539(text);
        if (s == null) s = "";

        List<DiscordRest.Upload> files = new ArrayList<>();
        StringBuilder out = new StringBuilder(s.length());
        Matcher t = TOKEN.matcher(s);
        // last marks where the previous token ended, so the text between tokens is copied
        // verbatim; voices numbers the ogg file names.
        int last = 0;
        int voices = 0;
        while (t.find()) {
            out.append(s, last, t.start());
            last = t.end();
            // A blob is looked up only when both a store and a sender are given, keyed by the
            // sender and the token's 8-hex id.
            PublicBlobs.Blob b = blobs == null || sender == null ? null : blobs.take(sender, t.group(4));
            // The uploads list is capped at 10 and shared by images, voice clips and file tokens,
            // so once ten files are queued every further token falls back to text.
            boolean goes = b != null && cfg.mediaToDiscord && files.size() < 10;
            if (t.group(1).equals("voice")) {
                // A voice token uploads only when the blob is itself a voice clip and
                // OggOpus.fromClip returns bytes. Otherwise a placeholder keeps the duration from
                // groups 2 and 3, e.g. "[voice 0:07 #…]" becomes "🎤 *voice message 0:07*".
                byte[] ogg = goes && b.kind().equals("voice") ? OggOpus.fromClip(b.bytes()) : null;
                if (ogg != null) {
                    files.add(new DiscordRest.Upload(OggOpus.fileName(voices++), "audio/ogg", ogg));
                } else {
                    out.append("\uD83C\uDFA4 *voice message")
                            .append(t.group(2) != null ? " " + t.group(2) + ":" + t.group(3) : "")
                            .append("*");
                }
            } else if (goes && !b.kind().equals("voice")) {
                files.add(new DiscordRest.Upload(imageName(b.bytes(), files.size()), contentType(b.bytes()),
                        b.bytes()));
            } else {
                out.append("*[image]*");
            }
        }
        out.append(s, last, s.length());
        s = out.toString();

        // File tokens are handled in a second pass over the output of the first, and their uploads
        // count against the same 10-file cap.
        StringBuilder out2 = new StringBuilder(s.length());
        Matcher f = FILE_TOKEN.matcher(s);
        last = 0;
        while (f.find()) {
            out2.append(s, last, f.start());
            last = f.end();
            PublicBlobs.Blob b = blobs == null || sender == null ? null : blobs.take(sender, f.group(2));
            // The trimmed name becomes the upload filename unchanged; only the text fallback
            // escapes markdown in it.
            String name = f.group(1).trim();
            if (b != null && cfg.filesToDiscord && files.size() < 10) {
                files.add(new DiscordRest.Upload(name, "application/octet-stream", b.bytes()));
            } else {
                out2.append("*[file: ").append(escape(name)).append("]*");
            }
        }
        out2.append(s, last, s.length());
        // Removing tokens leaves doubled spaces, so every run of two or more spaces becomes one
        // before trimming.
        s = out2.toString().replaceAll(" {2,}", " ").trim();

        List<String> pings = new ArrayList<>();
        // pings collects the member ids that payload later lists as the only allowed mentions.
        if (cfg.mentionDiscordUsers) s = mentions(s, cache, pings);

        s = Emoji.toDiscord(s);
        // Truncation comes last, after mentions and emoji conversion, which can both change the
        // length.
        return new Post(cut(s), files, null, pings);
    }

    /** Italic form of an emote line, or empty if there is nothing to show. */
    public static String emote(String text) {
        String s = class_124.method_539(text);
        // Literal asterisks are escaped so they cannot close the italics early; blank input gives
        // "", so callers can skip it.
        return s == null || s.isBlank() ? "" : "*" + s.trim().replace("*", "\\*") + "*";
    }

    /** Turns `@name` from Slate into a Discord mention by looking up names in the cache. */
    static String mentions(String s, DiscordCache cache, List<String> pings) {
        // Text without any @ is returned untouched, without reading the cache.
        if (s.indexOf('@') < 0) return s;
        List<String> known = cache.memberNames();
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An @ counts only at the start or after a non-letter/digit, so "a@b" is left alone.
            if (c == '@' && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
                String best = null;
                var who = (DiscordCache.Member) null;
                // The longest candidate that resolves to a cached member wins. With members "al"
                // and "al bo", "@al bo hi" offers "al bo", "al" and the word run "al", and "al bo"
                // is chosen when it resolves.
                for (String candidate : candidates(s, i + 1, known)) {
                    var m = cache.memberNamed(candidate);
                    if (m != null && (best == null || candidate.length() > best.length())) {
                        best = candidate;
                        who = m;
                    }
                }
                if (who != null) {
                    out.append("<@").append(who.id()).append('>');
                    // Each id is pinged once, and at most 20 distinct ids are collected per
                    // message.
                    if (!pings.contains(who.id()) && pings.size() < 20) pings.add(who.id());
                    // Advancing by the name's length while i is on the @ leaves i on the name's
                    // last character, and the loop's i++ moves past it.
                    i += best.length();
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Name-shaped runs after the `@` sign. */
    private static List<String> candidates(String s, int at, List<String> known) {
        var out = new ArrayList<String>();
        // Known names match case-insensitively and must be followed by a non-letter/digit or the
        // end of the text. Each candidate keeps the casing it has in the message.
        String rest = s.substring(at).toLowerCase(Locale.ROOT);
        for (String name : known) {
            if (name.isEmpty()) continue;
            String n = name.toLowerCase(Locale.ROOT);
            if (rest.startsWith(n)
                    && (rest.length() == n.length() || !Character.isLetterOrDigit(rest.charAt(n.length())))) {
                out.add(s.substring(at, at + n.length()));
            }
        }
        // The run of 2 to 32 word characters or dots after the @ is also tried, so names absent
        // from memberNames can still resolve through memberNamed.
        Matcher w = WORD.matcher(s.substring(at));
        if (w.find()) out.add(w.group());
        return out;
    }

    private static final Pattern WORD = Pattern.compile("^[\\w.]{2,32}");

    /** An event such as a join, leave, death or advancement, carried as a single embed. */
    public static Post event(Event kind, String words, @Nullable String faceUrl) {
        var author = new JsonObject();
        // Names longer than 250 characters keep their first 247 plus "...", which is exactly 250.
        author.addProperty("name", words.length() > 250 ? words.substring(0, 247) + "..." : words);
        if (faceUrl != null && !faceUrl.isBlank()) author.addProperty("icon_url", faceUrl);
        var embed = new JsonObject();
        embed.add("author", author);
        embed.addProperty("color", kind.color);
        var embeds = new JsonArray();
        embeds.add(embed);
        // Event posts carry no text, files or pings, only the one embed.
        return new Post("", List.of(), embeds, List.of());
    }

    /** The webhook body for a {@link Post}. */
    public static JsonObject payload(Post post, @Nullable String username, @Nullable String avatarUrl) {
        var o = new JsonObject();
        if (!post.content().isBlank()) o.addProperty("content", post.content());
        if (post.embeds() != null && !post.embeds().isEmpty()) o.add("embeds", post.embeds());
        if (username != null) o.addProperty("username", username);
        if (avatarUrl != null && !avatarUrl.isBlank()) o.addProperty("avatar_url", avatarUrl);

        var allowed = new JsonObject();
        // An empty parse list stops Discord from resolving any mention in the text by itself, so
        // only the ids listed under users can ping.
        allowed.add("parse", new JsonArray());
        if (!post.pingUsers().isEmpty()) {
            var users = new JsonArray();
            for (String id : post.pingUsers()) users.add(id);
            allowed.add("users", users);
        }
        o.add("allowed_mentions", allowed);

        if (!post.files().isEmpty()) {
            var attachments = new JsonArray();
            // Attachment ids are the positions 0..n-1 in post.files(), each paired with that
            // file's quoted name.
            for (int i = 0; i < post.files().size(); i++) {
                var a = new JsonObject();
                a.addProperty("id", i);
                a.addProperty("filename", DiscordRest.quoteName(post.files().get(i).name()));
                attachments.add(a);
            }
            o.add("attachments", attachments);
        }
        return o;
    }

    /** Display name for a webhook message: no mentions, fits the length limits. */
    public static String username(String raw) {
        String s = raw == null ? "" : class_124.method_539(raw);
        if (s == null) s = "";
        // @, #, : and triple backticks are removed and whitespace is collapsed to single spaces.
        s = s.replace("@", "").replace("#", "").replace(":", "").replace("```", "")
                .replaceAll("\\s+", " ").trim();
        // Reserved words are broken up with look-alike letters.
        s = s.replaceAll("(?i)discord", "disc\u043erd").replaceAll("(?i)clyde", "cl\u0443de");
        // A name that cleans to nothing becomes "Player"; the result is capped at 80 characters.
        if (s.isEmpty()) s = "Player";
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    static String cut(String s) {
        // A 2500-character text keeps its first 1999 characters plus "…", which makes 2000.
        return s.length() <= MAX_CONTENT ? s : s.substring(0, MAX_CONTENT - 1) + "\u2026";
    }

    /** Escape Discord's markdown so an echoed message does not trigger formatting. */
    public static String escape(String s) {
        // Each of \ * _ ` ~ | > [ ] ( ) gets a backslash in front of it.
        return s.replaceAll("([\\\\*_`~|>\\[\\]()])", "\\\\$1");
    }

    /** A name matching the content, so Discord treats it correctly. */
    private static String imageName(byte[] b, int index) {
        // index is zero-based: 0 gives "image", 1 gives "image2".
        String base = index == 0 ? "image" : "image" + (index + 1);
        // GIF is checked before JPEG; any other content is named .png, while contentType falls
        // back to application/octet-stream when the bytes are not PNG either.
        return DiscordMedia.isGif(b) ? base + ".gif"
                : DiscordMedia.isJpeg(b) ? base + ".jpg" : base + ".png";
    }

    private static String contentType(byte[] b) {
        return DiscordMedia.isGif(b) ? "image/gif"
                : DiscordMedia.isJpeg(b) ? "image/jpeg"
                : DiscordMedia.isPng(b) ? "image/png" : "application/octet-stream";
    }

    private ToDiscord() {
    }
}

package dev.galvimex.slate.bridge.game;

import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.discord.Js;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Discord avatar URLs, and a bounded LRU cache of their still PNG renditions,
 * keyed by URL.
 */
public final class Avatars {
    private static final int KEEP = 256;

    /** A fetched avatar: a short id derived from its URL, and its PNG bytes. */
    public record Avatar(String id, byte[] bytes) {}

    /**
     * Access order plus removeEldestEntry makes this an LRU map: every get moves an entry to the
     * end, and the least recently used entry is dropped once there are more than KEEP entries.
     */
    private final Map<String, Avatar> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Avatar> eldest) {
            return size() > KEEP;
        }
    };

    /**
     * Where Discord serves this user's avatar from, with no network call:
     * the server-specific avatar if there is one, then the user's own, then
     * a default embed avatar.
     */
    public static String url(String cdn, @Nullable JsonObject author, @Nullable JsonObject member, String guildId) {
        String id = Js.str(author, "id");
        String own = Js.str(member, "avatar");
        if (!own.isEmpty() && !guildId.isEmpty() && !id.isEmpty()) {
            return cdn + "/guilds/" + guildId + "/users/" + id + "/avatars/" + own + ".png?size=64";
        }
        String avatar = Js.str(author, "avatar");
        if (!avatar.isEmpty() && !id.isEmpty()) {
            return cdn + "/avatars/" + id + "/" + avatar + ".png?size=64";
        }
        long index;
        try {
            String disc = Js.str(author, "discriminator");
            // An empty or "0" discriminator takes six default avatars chosen from the id's
            // timestamp bits. Otherwise the discriminator mod 5 picks one, so "1234" gives index
            // 4. An id that will not parse falls back to index 0.
            index = disc.isEmpty() || disc.equals("0")
                    ? (Long.parseLong(id) >> 22) % 6   // the new usernames
                    : Long.parseLong(disc) % 5;        // the old ones
        } catch (NumberFormatException e) { index = 0; }
        // abs keeps a negative remainder from a negative parsed value out of the path.
        return cdn + "/embed/avatars/" + Math.abs(index) + ".png";
    }

    /** Null when the avatar cannot be downloaded or turned into a still image. */
    public @Nullable Avatar get(HttpClient http, UrlGuard guard, String url, String userAgent) {
        // The lock is held only for lookups and puts. Two threads missing at once may both
        // download, and the later put wins.
        synchronized (cache) {
            Avatar known = cache.get(url);
            if (known != null) return known;
        }
        try {
            // Downloads are capped at 512 KiB, and the still image at 256 KiB. A failure at any
            // step returns null and caches nothing, so it is tried again next time.
            byte[] raw = DiscordMedia.download(http, guard, url, 512 * 1024, userAgent);
            if (raw == null) return null;
            byte[] png = DiscordMedia.still(raw, 256 * 1024);
            if (png == null) return null;
            Avatar a = new Avatar(idOf(url), png);
            synchronized (cache) { cache.put(url, a); }
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /** A short hex id for the URL, stable across runs. */
    static String idOf(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            // Only the first four digest bytes are used, which gives eight hex characters.
            return String.format("%02x%02x%02x%02x", d[0] & 255, d[1] & 255, d[2] & 255, d[3] & 255);
        } catch (Exception e) {
            // If SHA-1 is unavailable, the string hash is used instead. It is also eight hex
            // characters and stable across runs.
            return "%08x".formatted(url.hashCode());
        }
    }
}

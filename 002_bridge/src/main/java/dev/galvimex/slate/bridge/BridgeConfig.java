/*
 * Holds the bridge's settings as public fields filled from a JSON config file, and sanitize
 * normalises them so channel ids, webhooks, text fields and numeric limits keep fixed shapes. A
 * single JsonConfig is created lazily by file(). get() returns the object it currently holds, and
 * reload() loads again and then sanitizes. allChannels and eventTargets derive channel lists from
 * the two stored lists. effectiveToken resolves the token from the stored value or an environment
 * variable.
 */
package dev.galvimex.slate.bridge;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BridgeConfig {

    public enum Integrated {
        /** Run whenever a world is open — the default. */
        ALWAYS,
        /** Run only for "Open to LAN" worlds, never local singleplayer. */
        LAN,
        /** Never run in an integrated server. */
        NEVER;

        /**
         * Trims and upper-cases before valueOf, so " lan " gives LAN; any text valueOf rejects
         * falls back to ALWAYS, and so does a null argument, because the NullPointerException from
         * trim is caught too.
         */
        static Integrated parse(String s) {
            try {
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                return ALWAYS;
            }
        }
    }

    public boolean enabled = true;

    public String token = "";

    /**
     * Channel ids kept as strings; after sanitize each is digits only, at most 20 long and unique,
     * in first-seen order.
     */
    public List<String> channels = new ArrayList<>();
    public List<String> eventChannels = new ArrayList<>();

    /**
     * Keyed by channel id; after sanitize the keys are digit-only and the values trimmed and
     * non-blank, in insertion order.
     */
    public Map<String, String> webhooks = new LinkedHashMap<>();

    /**
     * Kept as free text so any loaded value survives; integrated() parses it and sanitize rewrites
     * it to the matching enum name.
     */
    public String integratedServer = Integrated.ALWAYS.name();

    public String presence = "{online}/{max} playing";

    public boolean chatToDiscord = true;
    public boolean joinLeave = true;
    public boolean deaths = true;
    public boolean advancements = true;
    public boolean serverStartStop = true;
    public boolean mediaToDiscord = true;

    public boolean filesToDiscord = true;

    public String discordName = "{name}";

    private static final String AVATAR_URL = "https://mc-heads.net/avatar/{skin}/64";

    /**
     * sanitize turns an avatarUrl equal to this template back into AVATAR_URL.
     */
    private static final String AVATAR_URL_BY_ACCOUNT = "https://mc-heads.net/avatar/{uuid}/64";

    public String avatarUrl = AVATAR_URL;

    public boolean mentionDiscordUsers = true;

    public String webhookName = "Slate Discord Bridge";

    public boolean chatToMinecraft = true;
    public boolean mediaToMinecraft = true;
    public int maxMediaKb = 3072;

    public String tag = "Discord";

    public boolean roleColors = true;
    public boolean ignoreBots = true;

    public int embedWaitMs = 2500;
    public int maxLines = 6;

    public Integrated integrated() {
        return Integrated.parse(integratedServer == null ? "" : integratedServer);
    }

    /** Stored token first, then the {@code SLATE_BRIDGE_TOKEN} env fallback; "Bot " prefix stripped. */
    public String effectiveToken() {
        // Example: "  Bot abc " trims to "Bot abc" and returns "abc"; the environment value is
        // only trimmed, with no prefix stripping, and an unset variable gives an empty string.
        String t = token == null ? "" : token.trim();
        if (!t.isEmpty()) return t.startsWith("Bot ") ? t.substring(4).trim() : t;
        String env = System.getenv("SLATE_BRIDGE_TOKEN");
        return env == null ? "" : env.trim();
    }

    /**
     * Main channels come first, then event channels not yet present, in a new list; e.g. [1,2] and
     * [2,3] give [1,2,3].
     */
    public List<String> allChannels() {
        List<String> out = new ArrayList<>(channels);
        for (String id : eventChannels) if (!out.contains(id)) out.add(id);
        return out;
    }

    /** Event targets — the event channels when configured, the main channels otherwise. */
    public List<String> eventTargets() {
        // Returns the field's own list, not a copy.
        return eventChannels.isEmpty() ? channels : eventChannels;
    }

    /**
     * Mutates this object in place and returns it for chaining; it runs after the first load in
     * file(), in reload(), in copy() and after each settings edit.
     */
    public BridgeConfig sanitize() {
        if (token == null) token = "";
        channels = ids(channels);
        eventChannels = ids(eventChannels);
        Map<String, String> hooks = new LinkedHashMap<>();
        if (webhooks != null) {
            // Keys that reduce to the same digits collapse, and the later entry overwrites the
            // earlier; entries with no usable id or a blank value are dropped.
            for (Map.Entry<String, String> e : webhooks.entrySet()) {
                String id = digits(e.getKey());
                if (!id.isEmpty() && e.getValue() != null && !e.getValue().isBlank()) {
                    hooks.put(id, e.getValue().trim());
                }
            }
        }
        webhooks = hooks;
        integratedServer = integrated().name();
        if (presence == null) presence = "";
        if (discordName == null || discordName.isBlank()) discordName = "{name}";
        if (avatarUrl == null) avatarUrl = "";
        if (avatarUrl.trim().equals(AVATAR_URL_BY_ACCOUNT)) avatarUrl = AVATAR_URL;
        if (webhookName == null || webhookName.isBlank()) webhookName = "Slate Discord Bridge";
        if (tag == null) tag = "";
        // Clamps each limit: maxMediaKb to 64..8192, embedWaitMs to 0..10000, maxLines to 1..30;
        // e.g. maxLines 0 becomes 1 and 50 becomes 30.
        maxMediaKb = Math.max(64, Math.min(maxMediaKb, 8192));
        embedWaitMs = Math.max(0, Math.min(embedWaitMs, 10_000));
        maxLines = Math.max(1, Math.min(maxLines, 30));
        return this;
    }

    /** A detached, sanitized copy. */
    public BridgeConfig copy() {
        // The JSON round trip through GSON gives a copy that shares no list or map with this
        // object.
        return JsonConfig.GSON.fromJson(JsonConfig.GSON.toJson(this), BridgeConfig.class).sanitize();
    }

    private static List<String> ids(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String s : raw) {
            String id = digits(s);
            if (!id.isEmpty() && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Keeps every character that Character.isDigit accepts and returns empty when more than 20
     * remain; e.g. "<#12-34>" gives "1234".
     */
    static String digits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) sb.append(s.charAt(i));
        }
        return sb.length() > 20 ? "" : sb.toString();
    }

    private static JsonConfig<BridgeConfig> file;

    /**
     * Lazy, synchronized creation; only the first call sanitizes the freshly loaded object.
     */
    public static synchronized JsonConfig<BridgeConfig> file() {
        if (file == null) {
            file = JsonConfig.of("bridge", BridgeConfig.class, BridgeConfig::new);
            file.get().sanitize();
        }
        return file;
    }

    public static BridgeConfig get() {
        return file().get();
    }

    /**
     * Re-runs load on the shared JsonConfig, then sanitizes and returns the object it now holds.
     */
    public static synchronized BridgeConfig reload() {
        file().load();
        return file.get().sanitize();
    }
}

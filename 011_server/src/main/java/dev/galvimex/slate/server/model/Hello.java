package dev.galvimex.slate.server.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the server tells a client it has let in: its features, permissions, roles, rules and links. */
public final class Hello {

    /** Player homes. */
    public static final String HOMES = "homes";
    /** The server's shared destinations. */
    public static final String WARPS = "warps";
    /** The server's spawn point. */
    public static final String SPAWN = "spawn";
    /** Returning to a previous place. */
    public static final String BACK = "back";
    /** Teleport requests. */
    public static final String REQUESTS = "requests";
    /** Teleporting somewhere at random. */
    public static final String RANDOM_TELEPORT = "random_teleport";
    /** Who is afk. */
    public static final String AFK = "afk";
    /** Mail between players. */
    public static final String MAIL = "mail";
    /** The names a player wears. */
    public static final String NICKNAMES = "nicknames";
    /** Kits. */
    public static final String KITS = "kits";
    /** A player's statistics. */
    public static final String STATS = "stats";
    /** The rankings. */
    public static final String RANKINGS = "rankings";
    /** The staff chat. */
    public static final String STAFF_CHAT = "staff_chat";
    /** Hydration. */
    public static final String THIRST = "thirst";

    /** The version of this message's format. */
    public static final int PROTOCOL = 1;

    /**
     * Defaults to this build's version; a peer's value is left for the receiver to compare.
     */
    public int protocol = PROTOCOL;
    /** The services this server offers. */
    public List<String> features = new ArrayList<>();
    /** The permission nodes this player holds, so the client can show only what it can carry out. */
    public List<String> may = new ArrayList<>();
    /** The quantitative nodes in force, in whole numbers. */
    public Map<String, Integer> numbers = new LinkedHashMap<>();
    /** The roles in use here. */
    public List<Role.Tag> roles = new ArrayList<>();
    /** The community rules for the menu. */
    public List<String> rules = new ArrayList<>();
    /** What the server links to. */
    public List<ServerRules.Link> links = new ArrayList<>();
    /** The rankings this server puts on the menu, in the order to show them. */
    public List<String> featuredRankings = new ArrayList<>();
    /** Whether maintenance is on now. */
    public boolean maintenance;

    /** Whether a service is on. */
    public boolean feature(String name) {
        return features.contains(name);
    }

    /** Whether this player is trusted with a node. Presentation, not security. */
    public boolean may(String node) {
        // List lookup, so a check costs time in proportion to the node count.
        return may.contains(node);
    }

    /** The number for a node, or the fallback when the server gave none. */
    public int number(String node, int fallback) {
        Integer n = numbers.get(node);
        // A node the server sent without a number falls back the same as a missing one.
        return n == null ? fallback : n;
    }

    /** Repairs a hello that did not come off this server. Never throws. */
    public Hello sanitize() {
        if (features == null) features = new ArrayList<>();
        features.removeIf(f -> f == null);
        if (may == null) may = new ArrayList<>();
        may.removeIf(n -> n == null);
        if (numbers == null) numbers = new LinkedHashMap<>();
        // Removing through values() deletes the whole entry from the map.
        numbers.values().removeIf(v -> v == null);
        if (roles == null) roles = new ArrayList<>();
        roles.removeIf(r -> r == null);
        for (Role.Tag t : roles) t.sanitize();
        if (rules == null) rules = new ArrayList<>();
        rules.removeIf(r -> r == null);
        if (links == null) links = new ArrayList<>();
        // Links that are incomplete or not http(s) are dropped before their URLs are trimmed.
        links.removeIf(link -> link == null || link.name == null || link.url == null
                || !web(link.url));
        // Safe to dereference here because null URLs were removed just above.
        for (ServerRules.Link l : links) l.url = l.url.trim();
        if (featuredRankings == null) featuredRankings = new ArrayList<>();
        featuredRankings.removeIf(k -> k == null);
        return this;
    }

    /** Whether a URL is an http or https address with an authority. */
    public static boolean web(String url) {
        try {
            // Trimmed first so that surrounding spaces do not make the URI invalid.
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getRawAuthority() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}

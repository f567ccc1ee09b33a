package dev.galvimex.slate.teams.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

// "Server land": the land of the server itself, with its own name, color, banner and rules, kept in a
// JSON file. With nothing configured its rules equal closed(): every flag maximal-restrictive.
public final class ServerLand {
    static final String DEFAULT_NAME = "Spawn";
    static final int DEFAULT_COLOR = 0x9FB6D9;
    static final int NAME_MAX = 24;

    // Every rule a server land is made of.
    public static final List<String> RULES = List.of(
        "build", "interact", "containers", "entities", "explosions",
        "mobGriefing", "fireSpread", "pvp");

    // The rules whose value is an access level rather than a flag.
    private static final List<String> WHO = List.of("build", "interact", "containers", "entities");

    // The server land's record; its id is the fixed SERVER_LAND id, never a player team's.
    public final TeamData data = new TeamData();

    // Null when parsed without a file; nothing is saved then.
    @Nullable
    private final Path file;

    private boolean dirty;
    private long dirtySince;

    ServerLand(@Nullable Path file) {
        this.file = file;
        // Defaults first; load() then overrides only the fields the file provides.
        data.id = TeamSummary.SERVER_LAND;
        data.name = DEFAULT_NAME;
        data.color = DEFAULT_COLOR;
        data.banner = new BannerData("light_gray");
        data.land = closed();
    }

    // The fully-closed default.
    static LandRules closed() {
        LandRules r = new LandRules();
        // For the server land MEMBERS stands for nobody: get() reports every non-EVERYONE value as
        // "nobody".
        r.build = Access.MEMBERS;
        r.interact = Access.MEMBERS;
        r.containers = Access.MEMBERS;
        r.entities = Access.MEMBERS;
        r.explosions = false;
        r.mobGriefing = false;
        r.fireSpread = false;
        r.pvp = false;
        return r;
    }

    // The one rule-setting door, shared by the load path and the command: the access flags edit ONLY
    // within {nobody, everyone}, with "none", "members" and "allies" read as nobody.
    // Returns false for a rule outside RULES or an unrecognized access word.
    static boolean set(LandRules land, String rule, String value) {
        if (!RULES.contains(rule)) return false;
        // Case and surrounding spaces are ignored, e.g. " Everyone " sets EVERYONE.
        String word = value.trim().toLowerCase(Locale.ROOT);
        // Flag rules pass the lowercased word straight to LandPins.
        if (!WHO.contains(rule)) return LandPins.set(land, rule, word);
        if (word.equals("everyone")) return LandPins.set(land, rule, Access.EVERYONE.name());
        if (word.equals("nobody") || word.equals("none") || word.equals("members") || word.equals("allies")) {
            return LandPins.set(land, rule, Access.MEMBERS.name());
        }
        return false;
    }

    // The same vocabulary back, so the file reports what is enforced.
    static String get(LandRules land, String rule) {
        String value = LandPins.get(land, rule);
        if (!WHO.contains(rule)) return value;
        return value.equals(Access.EVERYONE.name()) ? "everyone" : "nobody";
    }

    void load() {
        // A missing file is not an error: the defaults set in the constructor stay.
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            take(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Fail closed: a file that will not parse falls back to the closed default.
            data.land = closed();
            SlateTeams.LOGGER.error("[Slate Teams] {} could not be read; server land keeps its defaults (closed to everyone)", file, e);
        }
    }

    // One parser for load() and read(). It throws on malformed JSON; the caller decides what that means.
    private void take(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonElement name = root.get("name");
        JsonElement color = root.get("color");
        JsonElement banner = root.get("banner");
        JsonElement rules = root.get("rules");

        if (name != null && name.isJsonPrimitive()) {
            String n = Names.line(name.getAsString(), NAME_MAX);
            // A name that comes out empty keeps the current name.
            if (!n.isEmpty()) data.name = n;
        }
        // Keeps 24-bit RGB only, e.g. 0xFF9FB6D9 becomes 0x9FB6D9. A non-numeric string throws
        // here, which load() handles like malformed JSON.
        if (color != null && color.isJsonPrimitive()) data.color = color.getAsInt() & 0xFFFFFF;
        if (banner != null && banner.isJsonObject()) {
            BannerData b = JsonConfig.GSON.fromJson(banner, BannerData.class);
            if (b != null) {
                b.sanitize();
                data.banner = b;
            }
        }
        // Rules start closed; unknown rule names are ignored, and only known rules with readable values
        // change anything.
        LandRules land = closed();
        if (rules != null && rules.isJsonObject()) {
            for (String rule : RULES) {
                JsonElement value = rules.getAsJsonObject().get(rule);
                if (value != null && value.isJsonPrimitive()) set(land, rule, value.getAsString());
            }
        }
        data.land = land;
    }

    // ---- persistence: debounced like the stash ----

    // The edit lives in memory at once; only the disk write is deferred.
    void touch() {
        // dirtySince marks the first unsaved edit; later edits don't push it back, so steady edits
        // still save about 5 seconds after the first.
        if (!dirty) dirtySince = System.currentTimeMillis();
        dirty = true;
    }

    void tick(Saver saver) {
        if (dirty && System.currentTimeMillis() - dirtySince >= 5_000) save(saver);
    }

    void save(Saver saver) {
        if (!dirty) return;
        // Cleared even with no file, so tick() stops trying.
        dirty = false;
        if (file != null) saver.text(file, json());
    }

    String json() {
        JsonObject root = new JsonObject();
        root.addProperty("name", data.name);
        root.addProperty("color", data.color);
        root.add("banner", JsonConfig.GSON.toJsonTree(data.banner));
        JsonObject rules = new JsonObject();
        for (String rule : RULES) {
            String value = get(data.land, rule);
            // Access rules are written as their word, flags as JSON booleans; any flag value other
            // than "true" is written as false.
            if (WHO.contains(rule)) rules.addProperty(rule, value);
            else rules.addProperty(rule, Boolean.parseBoolean(value));
        }
        root.add("rules", rules);
        return JsonConfig.GSON.toJson(root);
    }

    // The exact parse the file gets, without a filesystem.
    static ServerLand read(String json) {
        ServerLand land = new ServerLand(null);
        land.take(json);
        return land;
    }
}

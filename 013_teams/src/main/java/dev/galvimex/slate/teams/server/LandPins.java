/*
 * Turns config lines of the form rule=value into optional per-rule overrides and layers them over
 * a team's own land rules. parse fills one nullable field per rule and records each pinned name.
 * Each getter returns the pinned value when there is one and the team is not server land;
 * otherwise it returns the team's value. claimRank is the exception and is pinned for server land
 * too. effective uses the getters to build a merged LandRules, and the static canonical, set, get
 * and bool helpers convert between rule names, text and LandRules fields.
 */
package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.Access;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Land rules pinned by the server config (pinnedLandRules), laid over each team's own rules.
 *  Server land keeps its own rules, except for claimRank. */
public final class LandPins {

    /** Every rule that can be pinned. */
    public static final List<String> RULES = List.of("build", "interact", "containers", "entities", "explosions", "mobGriefing", "fireSpread", "pvp", "claimRank");

    /**
     * A null field means the rule is not pinned; any non-null value overrides the team's own
     * setting.
     */
    @Nullable private Access build;
    @Nullable private Access interact;
    @Nullable private Access containers;
    @Nullable private Access entities;
    @Nullable private Boolean explosions;
    @Nullable private Boolean mobGriefing;
    @Nullable private Boolean fireSpread;
    @Nullable private Boolean pvp;
    @Nullable private Rank claimRank;
    /**
     * Canonical rule names in the order they first appeared, each listed once; when it is empty,
     * effective skips building a copy.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * A null list gives a LandPins with nothing pinned, so every getter falls through to the
     * team's own rules.
     */
    public static LandPins parse(@Nullable final List<String> lines) {
        final LandPins parsed = new LandPins();
        if (lines == null) {
            return parsed;
        }
        // Values are parsed into a scratch LandRules through set, then copied out per rule.
        final LandRules scratch = new LandRules();
        for (final String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // A line with no '=' gets a null rule and is logged; for "Fire_Spread = off" the name
            // canonicalises to fireSpread and the value "off" trims to a string that bool reads as
            // false.
            final int eq = line.indexOf('=');
            final String rule = eq < 0 ? null : canonical(line.substring(0, eq));
            final String value = eq < 0 ? "" : line.substring(eq + 1).trim();
            // A rejected line is skipped without touching parsed, so an earlier valid line for the
            // same rule keeps its pin.
            if (rule == null || !set(scratch, rule, value)) {
                SlateTeams.LOGGER.warn("[Slate Teams] pinnedLandRules: \"{}\" is not a rule with a value it can have (rules: {})", line, RULES);
                continue;
            }
            // canonical only returns entries of RULES and set has accepted the value, so the
            // default branch is only reached for claimRank.
            switch (rule) {
                case "build" -> parsed.build = scratch.build;
                case "interact" -> parsed.interact = scratch.interact;
                case "containers" -> parsed.containers = scratch.containers;
                case "entities" -> parsed.entities = scratch.entities;
                case "explosions" -> parsed.explosions = scratch.explosions;
                case "mobGriefing" -> parsed.mobGriefing = scratch.mobGriefing;
                case "fireSpread" -> parsed.fireSpread = scratch.fireSpread;
                case "pvp" -> parsed.pvp = scratch.pvp;
                default -> parsed.claimRank = scratch.claimRank;
            }
            // A repeated rule overwrites the field with the later value but stays in names once.
            if (!parsed.names.contains(rule)) {
                parsed.names.add(rule);
            }
        }
        return parsed;
    }

    public List<String> names() {
        return names;
    }

    /** Whether the server pins this rule. */
    public boolean pins(final String rule) {
        return names.contains(rule);
    }

    /** Pins apply to player teams, not to server land. */
    private static boolean teams(final TeamData t) {
        // Server land is recognised by comparing the team's id with TeamSummary.SERVER_LAND.
        return !TeamSummary.SERVER_LAND.equals(t.id);
    }

    public Access build(final TeamData t) {
        return build != null && teams(t) ? build : t.land.build;
    }

    public Access interact(final TeamData t) {
        return interact != null && teams(t) ? interact : t.land.interact;
    }

    public Access containers(final TeamData t) {
        return containers != null && teams(t) ? containers : t.land.containers;
    }

    public Access entities(final TeamData t) {
        return entities != null && teams(t) ? entities : t.land.entities;
    }

    public boolean explosions(final TeamData t) {
        return explosions != null && teams(t) ? explosions : t.land.explosions;
    }

    public boolean mobGriefing(final TeamData t) {
        return mobGriefing != null && teams(t) ? mobGriefing : t.land.mobGriefing;
    }

    public boolean fireSpread(final TeamData t) {
        return fireSpread != null && teams(t) ? fireSpread : t.land.fireSpread;
    }

    public boolean pvp(final TeamData t) {
        return pvp != null && teams(t) ? pvp : t.land.pvp;
    }

    /**
     * Unlike the other getters, this one does not check teams(t), so a pinned claimRank also
     * applies to server land.
     */
    public Rank claimRank(final TeamData t) {
        return claimRank != null ? claimRank : t.land.claimRank;
    }

    /** The team's rules with the pins applied, as a copy; the team's own rules when nothing
     *  is pinned. */
    public LandRules effective(final TeamData t) {
        // With no pins, this returns the team's own LandRules object rather than a copy, so writes
        // to the result change the team.
        if (names.isEmpty()) {
            return t.land;
        }
        final LandRules r = new LandRules();
        r.build = build(t);
        r.interact = interact(t);
        r.containers = containers(t);
        r.entities = entities(t);
        r.explosions = explosions(t);
        r.mobGriefing = mobGriefing(t);
        r.fireSpread = fireSpread(t);
        r.pvp = pvp(t);
        r.claimRank = claimRank(t);
        return r;
    }

    /** The rule name as RULES spells it, ignoring case, underscores and dashes. Null for an
     *  unknown rule. */
    @Nullable
    public static String canonical(@Nullable final String rule) {
        if (rule == null) {
            return null;
        }
        // For example, "mob-griefing" becomes "mobgriefing", which matches the lower-cased
        // "mobGriefing" from RULES.
        final String key = rule.trim().replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
        for (final String r : RULES) {
            if (r.toLowerCase(Locale.ROOT).equals(key)) {
                return r;
            }
        }
        return null;
    }

    /** Write one value onto LandRules. Returns false for a value the rule can't take. */
    public static boolean set(final LandRules rules, final String rule, final String value) {
        // The rule is matched exactly, so callers pass a canonical name; an unknown name falls to
        // the default and returns false without changing rules.
        switch (rule) {
            case "build", "interact", "containers", "entities" -> {
                // A null result from Access.parse means the text is not an access level, and the
                // value is rejected.
                final Access a = Access.parse(value, null);
                if (a == null) {
                    return false;
                }
                // This switch is only reached for the four access rules, so its default branch is
                // entities.
                switch (rule) {
                    case "build" -> rules.build = a;
                    case "interact" -> rules.interact = a;
                    case "containers" -> rules.containers = a;
                    default -> rules.entities = a;
                }
                return true;
            }
            case "explosions", "mobGriefing", "fireSpread", "pvp" -> {
                final Boolean b = bool(value);
                if (b == null) {
                    return false;
                }
                // This switch is only reached for the four boolean rules, so its default branch is
                // pvp.
                switch (rule) {
                    case "explosions" -> rules.explosions = b;
                    case "mobGriefing" -> rules.mobGriefing = b;
                    case "fireSpread" -> rules.fireSpread = b;
                    default -> rules.pvp = b;
                }
                return true;
            }
            case "claimRank" -> {
                final Rank r = Rank.parse(value, null);
                if (r == null) {
                    return false;
                }
                rules.claimRank = r;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** A rule's value as text. */
    public static String get(final LandRules rules, final String rule) {
        // Access and Rank values are written by their enum name and booleans as true or false; an
        // unknown rule gives an empty string.
        return switch (rule) {
            case "build" -> rules.build.name();
            case "interact" -> rules.interact.name();
            case "containers" -> rules.containers.name();
            case "entities" -> rules.entities.name();
            case "explosions" -> String.valueOf(rules.explosions);
            case "mobGriefing" -> String.valueOf(rules.mobGriefing);
            case "fireSpread" -> String.valueOf(rules.fireSpread);
            case "pvp" -> String.valueOf(rules.pvp);
            case "claimRank" -> rules.claimRank.name();
            default -> "";
        };
    }

    @Nullable
    private static Boolean bool(final String value) {
        // The value is trimmed and compared case-insensitively, so "ON", " yes " and "1" all read
        // as true; any other text gives null.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1" -> Boolean.TRUE;
            case "false", "off", "no", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Instances only come from parse.
     */
    private LandPins() {}
}

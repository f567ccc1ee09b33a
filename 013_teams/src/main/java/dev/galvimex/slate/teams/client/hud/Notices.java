/*
 * Turns a team notice into a Slate toast. Nothing is shown when notices are off in the config or
 * the key is null or blank. The title and optional body come from translation keys built from the
 * notice key, with a generic title when the key has no translation. The notice key also picks the
 * toast's icon and the page its click opens.
 */
package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Raises team notices as Slate toasts: the icon and the page to open follow
 * from the notice key, the words live in the language file, and a rank id in
 * the arguments shows its translated name.
 */
final class Notices {

    static void show(TeamsState.NoticeView n) {
        if (!TeamsConfig.get().notices || n.key() == null || n.key().isBlank()) return;
        String key = n.key();
        String base = "slate_teams.notice." + key;
        // Null args become an empty array, so formatting and the fallback body check still work.
        Object[] args = n.args() == null ? new Object[0] : n.args().toArray();
        // Rank ids with a translation show their display name; other args stay
        // plain text.
        for (int i = 0; i < args.length; i++) {
            // Only a non-empty string of at most 16 characters is swapped, and only when a
            // matching rank translation exists.
            if (args[i] instanceof String s && !s.isEmpty() && s.length() <= 16
                    && class_1074.method_4663("slate_teams.rank." + s))
                args[i] = class_2561.method_43471("slate_teams.rank." + s);
        }
        class_5250 title;
        class_2561 body;
        if (class_1074.method_4663(base)) {
            title = class_2561.method_43469(base, args);
            // The body is left null unless a ".body" translation exists alongside the title.
            body = class_1074.method_4663(base + ".body") ? class_2561.method_43469(base + ".body", args) : null;
        } else {
            title = class_2561.method_43471("slate_teams.hud.notice.unknown");
            // This reads the original string args, not the swapped rank text. For example, args
            // ["a", "b"] give the body "a, b".
            body = args.length == 0 ? null : class_2561.method_43470(String.join(", ", n.args()));
        }
        // Only the RGB bits are tested, so 0xFF000000 leaves the title untinted. The colour passes
        // through HudDraw.readable before use.
        if ((n.color() & 0xFFFFFF) != 0) {
            int tint = HudDraw.readable(n.color()) & 0xFFFFFF;
            title.method_27694(style -> style.method_36139(tint));
        }
        SlateToasts.show(title, body, icon(key), () -> TeamsClient.open(page(key)));
    }

    private static Icon icon(String key) {
        return switch (key) {
            case "invited", "declined" -> Icon.INVITE;
            case "request" -> Icon.BELL;
            case "joined", "accepted" -> Icon.FRIENDS;
            case "left" -> Icon.EXIT;
            case "kicked", "denied" -> Icon.BLOCKED;
            case "promoted" -> Icon.ARROW_UP;
            case "demoted" -> Icon.ARROW_DOWN;
            case "transferred" -> Icon.CROWN;
            case "ally", "ally_mutual", "unally" -> Icon.SHIELD;
            case "level" -> Icon.STAR_FILLED;
            case "disbanded" -> Icon.WARNING;
            // Substring checks run in order, so a key holding both "claim" and "home" gets the map
            // icon.
            default -> key.contains("claim") || key.contains("land") ? Icon.MAP
                    : key.contains("waypoint") ? Icon.PIN
                    : key.contains("home") ? Icon.HOME
                    : key.contains("quest") || key.contains("chapter") ? Icon.QUEST
                    : Icon.TEAM;
        };
    }

    /** The page a notice leads to. */
    private static String page(String key) {
        return switch (key) {
            case "invited", "disbanded", "kicked", "denied", "level" -> "overview";
            case "joined", "left", "promoted", "demoted", "transferred", "request", "accepted", "declined" -> "members";
            case "ally", "ally_mutual", "unally" -> "allies";
            // The "ally" test runs before the land test, so a key holding both "ally" and "claim"
            // leads to allies.
            default -> key.contains("ally") ? "allies"
                    : key.contains("claim") || key.contains("land") ? "land"
                    : key.contains("waypoint") ? "waypoints" : "overview";
        };
    }

    private Notices() {}
}

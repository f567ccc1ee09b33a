package dev.galvimex.slate.menu.client.tablist;

import dev.galvimex.slate.core.event.SlateEvents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * The player list on demand, for looking at without a server full of players:
 * {@code -Dslate.tabListPreview=N} draws N fake rows over the HUD while in a world with no screen
 * open, and {@code -Dslate.tabListPreviewScore=hearts|number} adds a value column.
 *
 * <p>The names and skins are invented and the list draws at {@link #Z}; everything else is
 * {@link SlateTabList#draw}'s.
 */
public final class TabListPreview {

    /** Depth the preview is drawn at, above the rest of the HUD. */
    private static final float Z = 6000f;

    private static final String[] NAMES = {
            "Steve", "Alex", "xX_DragonSlayer_Xx", "Notch", "jeb_", "Dinnerbone",
            "Mo", "TheLegend27", "pixel_painter", "Sunny", "a_really_long_username",
            "Kai", "Herobrine", "Zuri", "Makena", "redstone_wiz", "Noor", "Efe",
            "Grumm", "Ari"};

    /** Ping spread across every bar band. */
    private static final int[] PINGS = {24, 58, 9, 112, 176, 41, 260, 85, 430, 33, 740, 1280};

    private static final String[] TEAMS = {"", "admin", "builder"};

    private record Fake(String name, int team, int ping, boolean spectator, boolean self, int score) {
    }

    public static void register() {
        // Capped at 80 rows; a missing or non-positive property registers nothing.
        int n = Math.min(Integer.getInteger("slate.tabListPreview", 0), 80);
        if (n <= 0) return;

        SlateEvents.HUD_RENDER.register((g, partialTick) -> {
            class_310 mc = class_310.method_1551();
            // Only in a world with no screen open and the HUD shown.
            if (mc.field_1724 == null || mc.field_1755 != null || mc.field_1690.field_1842) return;

            // The push and the pop in finally stay paired even if draw throws, so the matrix stack
            // is left balanced.
            g.method_51448().method_22903();
            g.method_51448().method_46416(0f, 0f, Z);
            try {
                SlateTabList.draw(g, model(mc, n), 1f);
            } finally {
                g.method_51448().method_22909();
            }
        });
    }

    private static SlateTabList.Model model(class_310 mc, int n) {
        String asked = System.getProperty("slate.tabListPreviewScore", "");
        SlateTabList.Score score = "hearts".equalsIgnoreCase(asked) ? SlateTabList.Score.HEARTS
                : "number".equalsIgnoreCase(asked) ? SlateTabList.Score.NUMBER : SlateTabList.Score.NONE;

        List<Fake> fakes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The local player stands in for the first row, so that head is a real one.
            boolean self = i == 0;
            String name = self ? mc.method_1548().method_1676()
                    : i <= NAMES.length ? NAMES[i - 1] : "Player" + i;
            // Roughly every fifth row goes to each team, and the rest to none.
            int team = i % 5 == 1 ? 1 : i % 5 == 3 ? 2 : 0;
            // Row 2 has no reading, which shows the unknown ping state.
            int ping = i == 2 ? -1 : PINGS[i % PINGS.length];
            // Hearts between 1 and 20 half-hearts; numbers below 2500.
            int value = score == SlateTabList.Score.HEARTS ? 20 - (i * 7) % 20 : (i * 731) % 2500;
            // The last row is a spectator unless it is also the only row.
            fakes.add(new Fake(name, team, ping, !self && i == n - 1, self, value));
        }

        // Spectators last, teams grouped, alphabetical inside.
        fakes.sort(Comparator.comparing(Fake::spectator)
                .thenComparing(f -> TEAMS[f.team()])
                .thenComparing(Fake::name, String::compareToIgnoreCase));

        List<SlateTabList.Row> rows = new ArrayList<>(n);
        for (var f : fakes) {
            class_5250 name = class_2561.method_43470(f.name());
            if (f.team() == 1) {
                name = class_2561.method_43473().method_27693("[Admin] ").method_10852(name)
                        .method_27692(class_124.field_1061);
            } else if (f.team() == 2) {
                name = class_2561.method_43473().method_27693("[Builder] ").method_10852(name)
                        .method_27692(class_124.field_1075);
            }
            if (f.spectator()) name = name.method_27692(class_124.field_1056);

            // Offline-mode identities: the default skin for the offline UUID of that name.
            class_2960 skin = f.self() ? mc.field_1724.method_52814().comp_1626()
                    : class_1068.method_4648(UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + f.name()).getBytes(StandardCharsets.UTF_8))).comp_1626();

            class_2561 value = score == SlateTabList.Score.NONE || f.spectator() ? null
                    : score == SlateTabList.Score.HEARTS ? class_2561.method_43470(SlateTabList.hearts(f.score()))
                    : SlateTabList.plainNumbers().method_55457(f.score());

            // The two names the game draws upside down.
            boolean flipped = "Dinnerbone".equals(f.name()) || "Grumm".equals(f.name());
            // Every fake shows its hat layer, which is what the real list does for a player with
            // no entity in range.
            rows.add(new SlateTabList.Row(name, skin, true, flipped,
                    f.spectator(), f.self(), f.ping(), value));
        }

        class_2561 header = class_2561.method_43473().method_27693("Welcome to ")
                .method_10852(class_2561.method_43470("Hollowbrook").method_27692(class_124.field_1065))
                .method_27693("\nSurvival, season 3");
        class_2561 footer = class_2561.method_43470("play.hollowbrook.example  \u00B7  20.0 TPS");

        // The count is n, the same as the rows, so it never goes above them the way a server's
        // count may.
        return new SlateTabList.Model(class_2561.method_43470("Hollowbrook"), n, header, footer, rows, score);
    }

    private TabListPreview() {
    }
}

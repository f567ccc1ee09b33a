/*
 * Checks the player-facing commands of the server module, typed by named players who join the
 * shared game on their first line. Away status, nicknames, mail, kits, counters and rankings,
 * personal containers, rules and help pages are mostly checked by comparing printed chat lines
 * with exact texts. The join message and the rotating announcements are set through client rule
 * actions instead. Each test uses player names that no other test in this class uses, so a
 * player's state is only what that test gave them.
 */
package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.server.client.ServerActions;

import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The people jobs, typed by players: idle, nicknames, mail, kits, player info, containers, rules and help. */
class PeopleJobsTest {

    @Test
    void goingAwayIsToldToEveryone() {
        Game.as("Gil", "tick");
        // Gil is online first, so Hal's /afk has another player to reach; the check is Gil's copy
        // of the message.
        String away = Game.as("Hal", "/afk");
        assertTrue(away.contains("[system @Gil] Hal is away."), away);
        Game.later(3);
        assertTrue(Game.as("Hal", "/afk").contains("[system @Gil] Hal is back."));
    }

    @Test
    void aNicknameNeedsColourPermissionAndIsShownInstead() {
        // "&cIdy" holds a colour code and Ida lacks the colour permission, so it is refused; plain
        // "Idy" is accepted, and /playtime then names the player by the nickname.
        assertEquals("[error] That nickname is not allowed (3 to 16 characters, colours need the permission).",
                Game.as("Ida", "/nick &cIdy"));
        assertEquals("[system] You are now known as Idy.", Game.as("Ida", "/nick Idy"));
        assertTrue(Game.as("Ida", "/playtime").startsWith("[system] Idy has played"));
    }

    @Test
    void mailIsSentReadAndCleared() {
        Game.as("Kim", "tick");
        // Kim is already online, so the new-mail notice reaches her at once.
        assertTrue(Game.as("Jon", "/mail send Kim see you at the market").contains("[system @Kim] New mail from Jon."));
        String box = Game.as("Kim", "/mail read");
        assertTrue(box.contains("Mail (1, 1 unread):") && box.contains("Jon") && box.contains("see you at the market"), box);
        assertEquals("[system] Deleted 1 letters.", Game.as("Kim", "/mail clear"));
    }

    @Test
    void aKitIsMadeFromTheInventoryAndClaimedOnce() {
        Game.in("give diamond 3");
        // Dev holds three diamonds, so the kit is saved with one stack and a one-hour wait; Lou
        // gets exactly three diamonds and is refused a second claim.
        assertEquals("[system] Kit gems saved with 1 stacks.", Game.in("/kit create gems 1h"));
        assertEquals("[system] You took the kit gems.", Game.as("Lou", "/kit gems"));
        assertEquals(3, Game.player("Lou").getInventory().items.stream().filter(i -> i.is(Items.DIAMOND))
                .mapToInt(i -> i.getCount()).sum());
        assertTrue(Game.as("Lou", "/kit gems").startsWith("[error] You can take that kit again in"));
        // The operator's /kit give still succeeds for Lou while Lou's own claim is waiting.
        assertTrue(Game.in("/kit give Lou gems").endsWith("[system] Gave the kit gems to Lou."));
        assertEquals("[system] Kit gems deleted.", Game.in("/kit delete gems"));
    }

    @Test
    void seenPlaytimeStatsAndRankingsReadTheCounters() {
        // Forty ticks run while Max is online before the counters are read; the playtime pattern
        // accepts any whole number of seconds.
        Game.as("Max", "tick 40");
        assertTrue(Game.as("Ned", "/seen Max").startsWith("[system] Max is online, for"));
        assertTrue(Game.as("Max", "/playtime").matches("(?s)\\[system] Max has played \\d+s.*"));
        String stats = Game.as("Max", "/stats");
        assertTrue(stats.contains("Playtime:") && stats.contains("Visits: 1") && !stats.contains("slate_server."), stats);
        String top = Game.as("Max", "/top playtime");
        assertTrue(top.startsWith("[system] Top Playtime") && top.contains("Max"), top);
        // Every board a bare /top names titles its ranking in words.
        String hint = Game.as("Max", "/top");
        // A bare /top ends with "Rankings: " and a comma-separated list of boards; the 10 skipped
        // characters are that label, and each board's output must start with "Top " and hold no
        // untranslated slate_server. key.
        for (String board : hint.substring(hint.lastIndexOf("Rankings: ") + 10).split(", ")) {
            String ranked = Game.as("Max", "/top " + board);
            assertTrue(ranked.startsWith("[system] Top ") && !ranked.contains("slate_server."), ranked);
        }
    }

    @Test
    void personalContainersOpenForThosePermitted() {
        var before = Game.player("Dev").containerMenu;
        Game.as("Oli", "/trash");
        // /trash opens a menu for Oli other than the inventory, but /enderchest is unknown to him,
        // while Dev opens the ender chest and then the workbench, each replacing the menu before
        // it.
        assertNotSame(Game.player("Oli").inventoryMenu, Game.player("Oli").containerMenu);
        assertTrue(Game.as("Oli", "/enderchest").contains("Unknown command"));
        Game.in("/enderchest");
        assertNotSame(before, Game.player("Dev").containerMenu);
        var chest = Game.player("Dev").containerMenu;
        Game.in("/workbench");
        assertNotSame(chest, Game.player("Dev").containerMenu);
    }

    @Test
    void rulesAndHelpAnswerPlayersWithoutTheMod() {
        assertEquals("[system] This server has no rules written down.", Game.as("Pia", "/rules"));
        String help = Game.as("Pia", "/slateserver help");
        // Pia's first help page lists /home, leaves out staff commands such as /mute, and offers
        // only a Next link; page 2 has both links, and the operator also gets a Staff commands
        // link.
        assertTrue(help.contains("/home [name] - go to a home") && !help.contains("/mute") && help.contains("[system] [Next]"), help);
        assertTrue(Game.as("Pia", "/slateserver help 2").contains("[system] [Previous] [Next]"));
        assertTrue(Game.in("/slateserver help").contains("[system] [Next] [Staff commands]"));
        assertTrue(Game.in("/slateserver help staff").contains("/mute <player> [time] [reason] - mute a player"));
        assertEquals("[system] Slate Server 1.0.0 (protocol 1)", Game.as("Pia", "/slateserver version"));
    }

    @Test
    void theJoinMessageGreetsAndTheAnnouncementsTakeTurns() {
        Game.get();
        // The rules are set through client actions and take effect after the following ticks; the
        // finally block empties the join message and announcements so no other test sees them.
        ServerActions.ruleSet("joinMessage", List.of("Welcome, %player%!"), null);
        ServerActions.ruleSet("announcements", List.of("Vote for the map", "Read the /rules"), null);
        ServerActions.ruleSet("announcementMinutes", 1, null);
        Game.in("tick 2");
        try {
            // Kai joins on the "as Kai" line itself, so its output is read directly; Game.as would
            // return only the output of the line run after it.
            String joined = String.join("\n", Game.get().input("as Kai"));
            assertTrue(joined.contains("Welcome, Kai!"), joined);
            // With announcementMinutes at 1, each 60 seconds on the clock brings the next
            // announcement in list order.
            Game.later(60);
            assertTrue(Game.in("tick 20").contains("[system @Kai] [Server] Vote for the map"));
            Game.later(60);
            assertTrue(Game.in("tick 20").contains("[system @Kai] [Server] Read the /rules"));
        } finally {
            ServerActions.ruleSet("joinMessage", List.of(), null);
            ServerActions.ruleSet("announcements", List.of(), null);
            Game.in("tick 2");
        }
    }
}

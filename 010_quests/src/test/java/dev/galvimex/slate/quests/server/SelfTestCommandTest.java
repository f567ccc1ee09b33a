/*
 * Runs the quests module's built-in self tests the way an operator types them and passes only when
 * the printed summary reports some checks passed and none failed.
 */
package dev.galvimex.slate.quests.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.quests.Game;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The module's own self tests, run through their commands as an operator types them. */
class SelfTestCommandTest {

    @Test
    void selftestReportsNoFailure() {
        List<String> out = Game.in("/slatequests selftest");
        // The pattern's [1-9][0-9]* needs at least one passed check, so "0 passed, 0 failed" fails
        // too; out::toString puts every printed line into the failure message.
        assertTrue(out.stream().anyMatch(l -> l.matches(".*Self-test: [1-9][0-9]* passed, 0 failed\\..*")), out::toString);
    }

    @Test
    void converterSelftestReportsNoFailureAlsoWhenItPlaysTheQuests() {
        for (String mode : new String[] {"survival", "creative"}) {
            // The converter self test runs once in survival and once in creative, since its checks
            // play the quests and may depend on the mode.
            Game.in("/gamemode " + mode);
            List<String> out = Game.in("/slatequests convert selftest");
            assertTrue(out.stream().anyMatch(l -> l.matches(".*Converter self-test: [1-9][0-9]* passed, 0 failed\\..*")), out::toString);
        }
        // Survival is restored so later tests in the same game do not start in creative.
        Game.in("/gamemode survival");
    }
}

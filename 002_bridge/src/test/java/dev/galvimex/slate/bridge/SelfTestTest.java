/*
 * Types the bridge's self-test as an admin would, then ticks the game until its one report line
 * appears.
 */
package dev.galvimex.slate.bridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The bridge's own self-test, run as an admin types it, reports no failure. */
class SelfTestTest {
    @Test
    void selftestCommandReportsNoFailure() {
        List<String> printed = new ArrayList<>(Game.in("/bridge selftest"));
        printed.addAll(Game.tickUntil(120, p -> p.stream().anyMatch(l -> l.contains("self-test:"))));
        String report = printed.stream().filter(l -> l.contains("self-test:")).findFirst().orElse("no report");
        // The report must show at least one passing check with no leading zero, and exactly zero
        // failures; the "no report" fallback never matches.
        assertTrue(report.matches(".* [1-9]\\d* passed, 0 failed"), String.join("\n", printed));
    }
}

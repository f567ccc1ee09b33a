package dev.galvimex.slate.crafting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.DevHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The tree and team self checks, opened by their ids through the dev harness, with Dev and Bob in one team; then
 * two of the tree's shots (J27), saved as pictures.
 */
class SelfChecksTest {
    @Test
    void treeAndTeamChecksReportNoFailure() throws Exception {
        // These properties must be set before Game.get, because the harness reads them when the
        // game starts. If the game already started in this JVM, they have no effect.
        System.setProperty("slate.autoScreens", "slate_crafting:tree.check, slate_crafting:team.check,"
                + " slate_crafting:tree.sample, slate_crafting:tree.planner");
        Path dir = Files.createTempDirectory("slate-crafting-shots");
        System.setProperty("slate.autoDir", dir.toString());
        PrintStream was = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The harness reports on standard error, so the stream is captured with autoflush so each
        // report is in the log before it is searched.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Game.get();
            assertTrue(DevHarness.active());
            // The loop runs at most 20 rounds of 10 ticks, which is 200 ticks, and stops as soon
            // as the harness reports done.
            for (int i = 0; i < 20 && !log.toString(StandardCharsets.UTF_8).contains("harness: done"); i++) Game.in("tick 10");
        } finally {
            // Standard error is restored even when the wait or an assertion throws.
            System.setErr(was);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        // The real trees and the indexes ran (over 100 checks), and the team check's real tree and Team page (50).
        assertCounts(out, "tree self-check", 100);
        assertCounts(out, "team pins self-check", 50);
        for (String shot : new String[] {"tree.sample", "tree.planner"}) {
            // Each shot is saved under screenshots/ with the slate_crafting_ prefix, and an empty
            // file fails the check.
            assertTrue(Files.size(dir.resolve("screenshots/slate_crafting_" + shot + ".png")) > 0, out);
        }
    }

    private static void assertCounts(String log, String check, int least) {
        // This matches a line such as "tree self-check: 120 passed, 0 failed". Only the first such
        // line is checked.
        Matcher m = Pattern.compile(check + ": (\\d+) passed, (\\d+) failed").matcher(log);
        assertTrue(m.find(), log);
        assertTrue(Integer.parseInt(m.group(1)) >= least && m.group(2).equals("0"), m.group());
    }
}

package dev.galvimex.slate.crafting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.DevHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The tree and team self checks, opened by their ids through the dev harness, with Dev and Bob in one team. */
class SelfChecksTest {
    @Test
    void treeAndTeamChecksReportNoFailure() throws Exception {
        System.setProperty("slate.autoScreens", "slate_crafting:tree.check, slate_crafting:team.check");
        System.setProperty("slate.autoDir", Files.createTempDirectory("slate-crafting-shots").toString());
        PrintStream was = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Game.get();
            assertTrue(DevHarness.active());
            for (int i = 0; i < 20 && !log.toString(StandardCharsets.UTF_8).contains("team pins self-check: "); i++) Game.in("tick 10");
        } finally {
            System.setErr(was);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        // The real trees and the indexes ran (over 100 checks), and the team check's real tree and Team page (50).
        assertCounts(out, "tree self-check", 100);
        assertCounts(out, "team pins self-check", 50);
    }

    private static void assertCounts(String log, String check, int least) {
        Matcher m = Pattern.compile(check + ": (\\d+) passed, (\\d+) failed").matcher(log);
        assertTrue(m.find(), log);
        assertTrue(Integer.parseInt(m.group(1)) >= least && m.group(2).equals("0"), m.group());
    }
}

package dev.galvimex.slate.quests.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.quests.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The in-book editor's own self check, opened by its screen id as the dev harness opens it. */
class EditorCheckTest {
    /**
     * The editor's screen ids are read once when the client starts, so the switch must be set
     * before Game.get() first starts it.
     */
    @BeforeAll
    static void start() {
        // The editor's screen ids are registered only with this switch on, at the client's start.
        System.setProperty("slate.quests.editorShots", "true");
        Game.get();
        Game.in("tick 5");
    }

    @Test
    void editorSelfCheckReportsNoFailure() throws InterruptedException {
        Function<Screen, Screen> check = CoreActions.SCREEN_FACTORIES.get("slate_quests:editor/check");
        assertTrue(check != null && QuestsState.canEdit(), "the operator may edit and the check is registered");
        // The check reports on stderr, so stderr is captured here and restored in the finally
        // block.
        PrintStream was = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        Minecraft mc = Minecraft.getInstance();
        try {
            // GUI scale 1, as on a full-size window: the check's gestures need the map beside the panel.
            mc.getWindow().setGuiScale(1);
            mc.setScreen(check.apply(null));
            // The check starts about 600 ms after the screen opens, on a client tick.
            for (int i = 0; i < 40 && !log.toString(StandardCharsets.UTF_8).contains("editor self-check:"); i++) {
                Thread.sleep(100);
                Game.in("tick");
            }
        } finally {
            System.setErr(was);
            // Scale 2 is put back even if the check throws, so later tests start from the usual
            // layout.
            mc.getWindow().setGuiScale(2);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        // (?s) lets .* cross line breaks. The check must pass at least one step, so a run of zero
        // steps also fails.
        assertTrue(out.matches("(?s).*editor self-check: [1-9][0-9]* passed, 0 failed.*"), out);
    }
}

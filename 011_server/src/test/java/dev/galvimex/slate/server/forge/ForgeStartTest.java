package dev.galvimex.slate.server.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.server.client.ServerActions;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

/**
 * The game under Forge: core's @Mod forwards Forge's events to SlateEvents; slate_server's @Mod adds its
 * commands, and its actions travel Forge's network.
 */
public class ForgeStartTest {

    @Test
    void coreHearsTheStartAndTheServerCommandRuns() throws Exception {
        // The body is public and takes the loader's name, so any loader's test can run the same
        // checks.
        startAndRunACommandAndAnAction("forge");
    }

    /** Starts the game under the loader, types a command and sends an action over the loader's network. */
    public static void startAndRunACommandAndAnAction(String loader) throws Exception {
        // Registered before the launch, otherwise the start and Dev's join would go unheard.
        List<String> heard = new ArrayList<>();
        SlateEvents.SERVER_STARTED.register(server -> heard.add("started"));
        SlateEvents.PLAYER_JOINED.register(player -> heard.add("joined " + player.getGameProfile().getName()));
        Launcher game = Launcher.launch("--loader", loader,
                "--world", Files.createTempDirectory("slate-" + loader).resolve("world").toString());
        try {
            // Exactly these two events, in this order.
            assertEquals(List.of("started", "joined Dev"), heard);
            List<String> printed = game.input("/slateserver version");
            assertTrue(printed.size() == 1 && printed.get(0).startsWith("[system]") && printed.get(0).contains("1.0.0"),
                    printed.toString());
            // The server's hello reaches the client; then an action crosses the loader's network, is done and answered.
            game.input("tick");
            List<String> codes = new ArrayList<>();
            ServerActions.homeSet("porch", null, 0xFF5555, r -> codes.add(r.code()));
            // Two ticks carry the action to the server and its answer back.
            game.input("tick 2");
            assertEquals(List.of("ok"), codes);
        } finally {
            // The game is shut down even when an assertion fails.
            game.input("quit");
        }
    }
}

package dev.galvimex.slate.server.neoforge;

import dev.galvimex.slate.server.forge.ForgeStartTest;

import org.junit.jupiter.api.Test;

/**
 * The game under NeoForge: core's @Mod forwards NeoForge's events to SlateEvents; slate_server's @Mod adds its
 * commands, and its actions travel NeoForge's network.
 */
class NeoForgeStartTest {

    @Test
    void coreHearsTheStartAndTheServerCommandRuns() throws Exception {
        // The same start, command and action as the Forge test, run under the NeoForge loader.
        ForgeStartTest.startAndRunACommandAndAnAction("neoforge");
    }
}

package dev.galvimex.slate.hud.neoforge;

import dev.galvimex.slate.hud.forge.HudForgeStartTest;

import org.junit.jupiter.api.Test;

/** The game under NeoForge: slate_hud's @Mod puts its parts in NeoForge's HUD, where the game's own draw nothing here. */
class HudNeoForgeStartTest {

    @Test
    void theHealthRowIsDrawnInTheHudsPlace() throws Exception {
        // The same check as under Forge, with the loader name "neoforge".
        HudForgeStartTest.healthRowFollowsTheSetting("neoforge");
    }
}

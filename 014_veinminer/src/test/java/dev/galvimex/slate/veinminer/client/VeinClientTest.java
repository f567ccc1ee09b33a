/*
 * Tests the vein miner's client against the one game that Game starts per process, playing as Dev.
 * They send network state, press keys, scroll, aim the crosshair at dirt, draw the HUD and edit
 * both configs. Client state and configs persist across tests, so the reset after each test lets
 * go of the aim, turns a still-on toggle off, and puts activation back to HOLD and the shape back
 * to shapeless. Tests that edit server rules or the config file restore them in finally blocks.
 */
package dev.galvimex.slate.veinminer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.veinminer.Game;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.server.VeinServer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client side of the module in the stand-in game, as Dev plays. */
class VeinClientTest {

    /**
     * Game.client() launches the shared game on first use, so the field's initialiser starts it.
     */
    private final Minecraft mc = Game.client();

    @AfterEach
    void reset() {
        Game.letGo();
        // Under TOGGLE, a mode left on stays on, so the key is pressed once more to turn it off;
        // HOLD needs no press.
        if (VeinClient.wanted() && VeinClientConfig.get().activation() == VeinClientConfig.Activation.TOGGLE) {
            Game.in("key key.slate_veinminer.activate");
        }
        VeinClientConfig.edit(c -> {
            c.activation = "HOLD";
            c.shape = "shapeless";
        });
        Game.in("tick");
    }

    @Test
    void networkCarriesTheStateUpAndTheRulesDown() {
        assertTrue(ClientRules.heard() && ClientRules.allowed(), "the rules reach the client");
        // The fields follow Game.arm: armed, shape ordinal 2, and 2 as the facing, north's data
        // value; a tick is needed before the server has handled the packet.
        SlateNetwork.get().sendToServer(new VeinNet.State(true, 2, false, false, 2, false));
        Game.in("tick");
        assertTrue(VeinServer.active(Game.dev()));
        SlateNetwork.get().sendToServer(new VeinNet.State(false, 0, false, false, 0, false));
        Game.in("tick");
        assertFalse(VeinServer.active(Game.dev()));
    }

    @Test
    void activationKeyTogglesAndTheWheelCyclesTheShape() {
        VeinClientConfig.edit(c -> c.activation = "TOGGLE");
        Game.in("key key.slate_veinminer.activate");
        Game.in("tick");
        assertTrue(VeinClient.active() && VeinServer.active(Game.dev()));
        // Scrolling down moves on one shape and keeps the wheel from the hotbar.
        assertTrue(VeinClient.onScroll(-1.0));
        assertEquals(VeinShape.TUNNEL_1X2, VeinClient.shape());
        Game.in("key key.slate_veinminer.activate");
        assertFalse(VeinClient.active());
        // Once the mode is off, the scroll is not used, so the hotbar keeps the wheel.
        assertFalse(VeinClient.onScroll(-1.0));
    }

    @Test
    void previewScansTheVeinUnderTheCrosshair() {
        BlockHitResult hit = Game.aimAtDirt(5);
        Game.in("tick");
        assertTrue(VeinPreview.hasTarget());
        // The five blocks of the dirt row make up the whole vein the preview counts.
        assertEquals(5, VeinPreview.count());
        assertEquals(hit.getBlockPos(), VeinPreview.origin());
    }

    @Test
    void hudShowsThePillWhileWanted() throws Exception {
        // With nothing aimed at and the mode off, the HUD draws no visible pixel.
        assertEquals(0, drawn(hud()));
        Game.aimAtDirt(3);
        Game.in("tick");
        hud();
        // The pill is checked on a frame drawn 250 ms of wall clock after a first one.
        Thread.sleep(250);
        assertTrue(drawn(hud()) > 0);
    }

    @Test
    void clientConfigIsReadSanitized() throws Exception {
        Path file = VeinClientConfig.file().file();
        // A null marks a file that did not exist, so finally deletes it instead of writing it
        // back.
        String before = Files.exists(file) ? Files.readString(file) : null;
        int version = VeinClientConfig.version();
        try {
            Files.writeString(file, "{\"shape\": \"COLUMN\", \"previewStyle\": \"glow\", \"maxPreview\": 0}");
            VeinClientConfig.reload();
            VeinClientConfig c = VeinClientConfig.get();
            // The sanitised read lowercases "COLUMN" to "column", replaces the unknown style
            // "glow" with "OUTLINE" and raises maxPreview from 0 to 1.
            assertEquals(List.of("column", "OUTLINE", 1), List.of(c.shape, c.previewStyle, c.maxPreview));
            assertTrue(VeinClientConfig.version() > version);
        } finally {
            if (before != null) Files.writeString(file, before);
            else Files.delete(file);
            VeinClientConfig.reload();
        }
    }

    @Test
    void settingsTabEditsTheLocalServerRules() {
        SettingsTabs.Tab tab = SettingsTabs.find("gameplay/veinminer").orElseThrow();
        // The binding is found by id across every section of the tab.
        Binding maxBlocks = tab.sections().get().stream().flatMap(s -> s.bindings().stream())
                .filter(b -> b.id().equals("slate_veinminer:server.maxBlocks")).findFirst().orElseThrow();
        assertTrue(maxBlocks.enabled(), "a world this client runs is its own to edit");
        try {
            maxBlocks.set(10);
            assertEquals(10, VeinServerConfig.get().maxBlocks);
        } finally {
            // Puts maxBlocks back to 64, the value other tests expect.
            maxBlocks.set(64);
        }
        // The hub path for this tab must map to a factory that builds a screen.
        assertNotNull(CoreActions.SCREEN_FACTORIES.get("slate_config:hub/gameplay/veinminer").apply(null));
    }

    @Test
    void serverRulesAreSentAgainWhenTheyChange() {
        List<VeinNet.Rules> got = new ArrayList<>();
        // The recorder still passes each Rules to ClientRules.accept, so the client keeps working,
        // and finally puts back the plain handler.
        VeinNet.onClientRules(r -> {
            got.add(r);
            ClientRules.accept(r);
        });
        try {
            VeinServerConfig.edit(c -> c.maxBlocks = 20);
            Game.in("tick 20");
            // Over 20 ticks, a single change must send exactly one Rules message, and its JSON
            // data carries the new limit of 20.
            assertEquals(1, got.size());
            assertEquals(20, JsonWire.decode(got.get(0).data(), VeinServerConfig.class).maxBlocks);
        } finally {
            VeinServerConfig.edit(c -> c.maxBlocks = 64);
            Game.in("tick 20");
            VeinNet.onClientRules(ClientRules::accept);
        }
    }

    @Test
    void devFlagsForceTheStyleAndTheActivation() {
        // forceStyle=fill is given on the game's command line.
        assertEquals(VeinClientConfig.Style.FILL, VeinClientConfig.get().style());
        // forceActive is cleared again by Game.letGo in the reset after the test.
        System.setProperty("slate.veinminer.forceActive", "true");
        Game.in("tick");
        assertTrue(VeinClient.active());
    }

    private BufferedImage hud() {
        // Draws the HUD into a fresh GuiGraphics and flushes it so the image holds the finished
        // frame.
        GuiGraphics g = new GuiGraphics(mc);
        VeinHud.render(g, 0f);
        g.flush();
        return g.image();
    }

    private static int drawn(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) >>> 24) != 0) n++;
        return n;
    }
}

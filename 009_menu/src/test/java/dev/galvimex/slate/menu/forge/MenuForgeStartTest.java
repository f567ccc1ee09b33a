package dev.galvimex.slate.menu.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.menu.client.infohud.InfoHud;
import dev.galvimex.slate.menu.client.infohud.InfoHudConfig;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

/**
 * The game under Forge: slate_menu's @Mod starts the module, whose info overlay key reaches Forge's key mappings and
 * turns the overlay on at the client tick.
 */
class MenuForgeStartTest {

    @Test
    void infoOverlayKeyTurnsTheOverlayOn() throws Exception {
        Launcher game = Launcher.launch("--loader", "forge",
                "--world", Files.createTempDirectory("slate-menu-forge").resolve("world").toString());
        try {
            // The key ships unbound: it is bound first, as in the game's controls screen.
            InfoHud.TOGGLE_KEY.setKey(InputConstants.getKey("key.keyboard.h"));
            // The key lookup is rebuilt so the new binding is found.
            KeyMapping.resetMapping();
            // The key press writes no output line.
            assertTrue(game.input("key key.slate_infohud.toggle").isEmpty());
            assertTrue(InfoHudConfig.get().enabled);
            // Turning the overlay on also saves it to infohud.json.
            String saved = Files.readString(JsonConfig.dir().resolve("infohud.json"));
            assertTrue(saved.contains("\"enabled\": true"), saved);
        } finally {
            // The game is quit even when an assertion fails.
            game.input("quit");
        }
    }
}

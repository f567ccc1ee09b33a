/*
 * Starts the game under the Forge loader with a new temporary world folder and opens the config
 * hub with null arguments. It then checks the shown screen type, the platform type, and that
 * slate_config's required mods include slate.
 */
package dev.galvimex.slate.config.forge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.config.SlateConfig;
import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.hub.ConfigHubScreen;

import java.nio.file.Files;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The game under Forge: slate_config's @Mod registers the hub, whose mod facts come from Forge's mod list. */
class ConfigForgeStartTest {

  @Test
  void theHubOpensAndReadsTheModListOfForge() throws Exception {
    Launcher game = Launcher.launch("--loader", "forge",
        "--world", Files.createTempDirectory("slate-config-forge").resolve("world").toString());
    try {
      Minecraft.getInstance().setScreen(SlateConfigApi.hub(null, null));
      assertInstanceOf(ConfigHubScreen.class, Minecraft.getInstance().screen);
      assertInstanceOf(ForgeConfigPlatform.class, SlateConfig.platform());
      assertTrue(SlateConfig.platform().modFacts().requires().get("slate_config").contains("slate"));
    } finally {
      // Runs in finally, so the launched game is told to quit even when an assertion fails.
      game.input("quit");
    }
  }
}

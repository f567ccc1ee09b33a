package dev.galvimex.slate.hud.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.hud.HudConfig;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The game under Forge: slate_hud's @Mod puts its parts in Forge's HUD, where the game's own draw nothing here. */
public class HudForgeStartTest {

    @Test
    void theHealthRowIsDrawnInTheHudsPlace() throws Exception {
        healthRowFollowsTheSetting("forge");
    }

    /** Starts the game under the loader and draws the HUD with the health row off, then on. */
    public static void healthRowFollowsTheSetting(String loader) throws Exception {
        // The temporary folder holds both the world and the screenshots.
        Path dir = Files.createTempDirectory("slate-hud-" + loader);
        Launcher game = Launcher.launch("--loader", loader, "--world", dir.resolve("world").toString());
        try {
            Minecraft.getInstance().player.setHealth(10);
            // Off comes first so the off shot is taken before the row has ever been enabled in
            // this session.
            HudConfig.edit(c -> c.health = false);
            assertFalse(healthRowInked(game, dir.resolve("off.png")));
            HudConfig.edit(c -> c.health = true);
            assertTrue(healthRowInked(game, dir.resolve("on.png")));
        } finally {
            // Sent in finally so the launched game ends even when an assertion fails.
            game.input("quit");
        }
    }

    /** Whether the row of hearts (GUI scale 2: left of centre, 39 above the bottom) has anything drawn on it. */
    private static boolean healthRowInked(Launcher game, Path file) throws Exception {
        game.input("shot " + file);
        BufferedImage image = ImageIO.read(file.toFile());
        // The screenshot is at GUI scale 2, so the GUI centre is a quarter of the image width. For
        // example, a 1920-pixel shot gives a GUI 960 wide, centre 480, and the row's left edge at
        // 389.
        int left = image.getWidth() / 4 - 91;
        // Half the image height is the GUI height, so this is 39 GUI pixels above the bottom.
        int top = image.getHeight() / 2 - 39;
        // The row's box is 81 by 9 GUI pixels.
        for (int x = left; x < left + 81; x++) {
            for (int y = top; y < top + 9; y++) {
                // Each GUI pixel covers 2×2 image pixels; the centre one is sampled, and any
                // non-zero alpha byte counts as drawn.
                if (image.getRGB(x * 2 + 1, y * 2 + 1) >>> 24 != 0) return true;
            }
        }
        return false;
    }
}

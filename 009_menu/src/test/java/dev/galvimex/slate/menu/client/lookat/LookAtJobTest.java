/*
 * Checks the look-at plate on a shared launched game. A zombie set as the crosshair hit becomes
 * the look target and is painted on the HUD. A team that never shows name tags removes it, and so
 * does an empty hit. Then the settings tab is opened in the config hub and its Name row is
 * clicked. The switched-off value is checked both in memory and in the saved file.
 */
package dev.galvimex.slate.menu.client.lookat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.ui.OptionPageBase;
import dev.galvimex.slate.core.widget.SlateScrollPanel;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The look-at plate, on the stand-in game: the mob under the crosshair, read each tick and painted on the HUD; its settings tab. */
class LookAtJobTest {

    /**
     * Temporary folder holding the world and the screenshot.
     */
    private static Path dir;
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("slate-menu-lookat");
        game = Launcher.launch("--world", dir.resolve("world").toString());
    }

    @Test
    void mobUnderTheCrosshairGetsThePlateUnlessItsTeamHidesItsName() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // A new zombie placed three blocks along z from the player. hitResult is set by hand
        // instead of by aiming.
        Zombie zombie = new Zombie(EntityType.ZOMBIE, mc.level);
        zombie.moveTo(mc.player.getX(), mc.player.getY(), mc.player.getZ() + 3, 0F, 0F);
        mc.level.addFreshEntity(zombie);
        mc.hitResult = new EntityHitResult(zombie, zombie.position());
        assertSame(zombie, LookTarget.of(mc));
        // Two ticks let the per-tick reading pick up the zombie before the shot.
        game.input("tick 2");
        // The HUD callback paints the plate (LookAt.init registered it when the module started).
        assertTrue(game.input("shot " + dir.resolve("lookat.png")).get(0).startsWith("[shot]"));
        // A team that never shows its members' names hides the plate too.
        PlayerTeam team = mc.level.getScoreboard().addPlayerTeam("hidden");
        team.setNameTagVisibility(Team.Visibility.NEVER);
        // The zombie joins by its scoreboard name and the hit is left unchanged, so the null below
        // comes from the team alone.
        mc.level.getScoreboard().addPlayerToTeam(zombie.getScoreboardName(), team);
        assertNull(LookTarget.of(mc));
        // With no hit at all, there is no target either.
        mc.hitResult = null;
        assertNull(LookTarget.of(mc));
    }

    @Test
    void settingsTabInTheConfigHubSwitchesALineAndSavesIt() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(LookAtSettingsTab.screen(null));
        // The hub's leaf is the open page, and it must be the look-at page under the interface
        // group.
        OptionPageBase page = (OptionPageBase) ((ConfigHubScreen) mc.screen).leaf();
        assertEquals("interface/look_at", page.id());
        // Focuses the Name row before its widget is searched for.
        page.focusRow("slate_lookat:name");
        // Searches each scroll panel's children for the widget labelled Name and clicks its
        // centre. One click must leave the line off, so the value is expected to be on beforehand.
        for (GuiEventListener list : mc.screen.children()) {
            if (!(list instanceof SlateScrollPanel panel)) continue;
            for (GuiEventListener c : panel.children()) {
                if (c instanceof AbstractWidget w && w.getMessage().getString().equals("Name")) {
                    game.input("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2));
                }
            }
        }
        assertFalse(LookAtConfig.get().name);
        // The click also saved the file, whose JSON must now hold the name line as false.
        assertTrue(Files.readString(LookAtConfig.file().file()).contains("\"name\": false"));
        mc.setScreen(null);
    }
}

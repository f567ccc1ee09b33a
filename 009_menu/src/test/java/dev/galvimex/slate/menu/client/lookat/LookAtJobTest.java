package dev.galvimex.slate.menu.client.lookat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.junit.jupiter.api.Test;

/** The look-at plate: the mob under the crosshair, read each tick and painted on the HUD, on the stand-in game. */
class LookAtJobTest {

    @Test
    void mobUnderTheCrosshairGetsThePlateUnlessItsTeamHidesItsName() throws Exception {
        Path dir = Files.createTempDirectory("slate-menu-lookat");
        Launcher game = Launcher.launch("--world", dir.resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, mc.level);
        zombie.moveTo(mc.player.getX(), mc.player.getY(), mc.player.getZ() + 3, 0F, 0F);
        mc.level.addFreshEntity(zombie);
        mc.hitResult = new EntityHitResult(zombie, zombie.position());
        assertSame(zombie, LookTarget.of(mc));
        game.input("tick 2");
        // The HUD callback paints the plate (LookAt.init registered it when the module started).
        assertTrue(game.input("shot " + dir.resolve("lookat.png")).get(0).startsWith("[shot]"));
        // A team that never shows its members' names hides the plate too.
        PlayerTeam team = mc.level.getScoreboard().addPlayerTeam("hidden");
        team.setNameTagVisibility(Team.Visibility.NEVER);
        mc.level.getScoreboard().addPlayerToTeam(zombie.getScoreboardName(), team);
        assertNull(LookTarget.of(mc));
        mc.hitResult = null;
        assertNull(LookTarget.of(mc));
    }
}

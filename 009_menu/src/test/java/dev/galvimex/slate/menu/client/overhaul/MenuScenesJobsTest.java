/*
 * Exercises the menu scenes on one shared launched game. Every offered title scene is dressed onto
 * its own Stage, and the pause diorama cuts the ground under the player into a block grid. Pause
 * and shot harness ids from CoreActions.SCREEN_FACTORIES change the player's mount and the menu
 * skin. The sample play data is checked world by world and server by server. Finally, the start-up
 * window reads a pack's JSON dressing and falls back to the factory scene when a font cannot be
 * had. Each stage made here is closed once its checks are done.
 */
package dev.galvimex.slate.menu.client.overhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.client.loading.scene.Assets;
import dev.galvimex.slate.menu.client.loading.scene.LoadingScene;
import dev.galvimex.slate.menu.client.loading.scene.PackWindow;
import dev.galvimex.slate.menu.client.loading.scene.StartupScene;
import dev.galvimex.slate.menu.client.overhaul.pause.Diorama;
import dev.galvimex.slate.menu.client.overhaul.title.OverhaulTitleScreen;
import dev.galvimex.slate.menu.client.overhaul.title.set.TitleScene;
import dev.galvimex.slate.menu.client.play.model.WorldEntry;
import dev.galvimex.slate.menu.client.worlds.SamplePlay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The title scenes, the pause diorama, the play screen's shots and the start-up window, on the stand-in game. */
class MenuScenesJobsTest {

    /**
     * Launched once for the class, so the tests share its world, player and config.
     */
    private static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = Launcher.launch("--world", Files.createTempDirectory("slate-menu-scenes").resolve("world").toString());
    }

    @Test
    void titleBackdropDressesEveryOfferedSceneFromItsFile() {
        // Each scene gets a new Stage, closed after its checks, so nodes from one scene never
        // count toward the next.
        for (TitleScene scene : TitleScene.offered()) {
            Stage stage = new Stage();
            OverhaulTitleScreen.Dressed dressed = OverhaulTitleScreen.dress(stage, scene);
            assertEquals(scene, dressed.scene());
            // The camera stands where the scene file puts it, looking at the middle.
            assertEquals(OverhaulTitleScreen.middle(scene), stage.camera().pose().target, scene.id());
            // CLASSIC is dressed with no set, while every other scene must have one and place at
            // least one BlocksNode.
            if (scene == TitleScene.CLASSIC) {
                assertNull(dressed.set());
            } else {
                assertNotNull(dressed.set(), scene.id());
                assertTrue(stage.nodes().stream().anyMatch(n -> n instanceof BlocksNode), scene.id() + " placed no blocks");
            }
            stage.close();
        }
        // Create's scenes are not offered without Create; an unknown id falls back to the Hearth.
        assertFalse(TitleScene.offered().contains(TitleScene.JAR));
        assertEquals(TitleScene.HEARTH, TitleScene.of("nowhere"));
    }

    @Test
    void pauseDioramaCutsTheGroundUnderThePlayerIntoBlocks() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos feet = BlockPos.containing(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // A 5 by 5 stone floor one block under the feet, so the cut has known ground at its
        // centre.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) mc.level.setBlock(feet.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        }
        Stage stage = new Stage();
        // Cuts around the player at the feet's block height, and a null piece would fail the check
        // below.
        Diorama.Piece piece = Diorama.cut(stage, mc.player, mc.level, 0f, feet.getY());
        assertNotNull(piece);
        // The cut's bottom, -1, matches the stone layer placed one block below the feet.
        assertEquals(-1f, piece.bottom());
        // The stone under the feet is in the cut, one level down in the grid's middle column.
        BlocksNode land = piece.land();
        assertEquals(Blocks.STONE, land.at(Diorama.SIDE, Diorama.DEEP - 1, Diorama.BACK).getBlock());
        stage.close();
    }

    @Test
    void pauseHarnessSeatsThePlayerOnASaddledHorse() {
        Minecraft mc = Minecraft.getInstance();
        // The ride harness id is run only for its effect, and the screen it returns is ignored.
        CoreActions.SCREEN_FACTORIES.get("slate_menu:pause/ride_horse").apply(mc.screen);
        // One tick lets the integrated server apply the mount before its copy of the player is
        // read.
        game.input("tick");
        var player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        // The vehicle must be a horse that is both tamed and saddled.
        assertTrue(player.getVehicle() instanceof AbstractHorse horse && horse.isTamed() && horse.isSaddled());
        // The on-foot id takes the player off again, which shows after the next tick.
        CoreActions.SCREEN_FACTORIES.get("slate_menu:pause/on_foot").apply(mc.screen);
        game.input("tick");
        assertNull(player.getVehicle());
    }

    @Test
    void samplePlayListsItsWorldsAndServersInEveryPingState() {
        List<WorldEntry> worlds = SamplePlay.worlds();
        // The sample data is fixed: nine worlds, the first being a favourite named Hollow Pine of
        // 412 MiB, which is 432,013,312 bytes.
        assertEquals(9, worlds.size());
        assertEquals("Hollow Pine", worlds.get(0).summary.getLevelName());
        assertTrue(worlds.get(0).favorite);
        assertEquals(412L * 1024 * 1024, worlds.get(0).size);
        List<ServerData> servers = SamplePlay.servers();
        // The unreachable server has an empty player list and shows the game's cannot-connect text
        // as its message.
        ServerData down = servers.stream().filter(s -> s.state() == ServerData.State.UNREACHABLE).findFirst().orElseThrow();
        assertTrue(down.playerList.isEmpty());
        assertEquals(Component.translatable("multiplayer.status.cannot_connect").getString(), down.motd.getString());
        assertEquals(120, servers.get(0).players.max());
    }

    @Test
    void playShotsOpenTheTitleScreenInTheSkinTheyName() {
        var factory = CoreActions.SCREEN_FACTORIES.get("slate_menu:shots/skin_vanilla");
        // Each shot id switches the skin as it opens; the vanilla id returns the game's title
        // screen and leaves a vanilla theme.
        assertTrue(factory.apply(null) instanceof TitleScreen);
        assertTrue(Theme.current().isVanilla());
        CoreActions.SCREEN_FACTORIES.get("slate_menu:shots/skin_dark").apply(null);
        assertFalse(Theme.current().isVanilla());
        // The dark id leaves the theme non-vanilla and records DARK as the skin in Slate's config.
        assertEquals("DARK", Slate.config().skin);
    }

    @Test
    void startupWindowReadsThePacksDressingAndFallsBackToTheFactory() throws Exception {
        Path slate = Files.createTempDirectory("slate-startup");
        // The file opens with a byte order mark and includes padded tips and a blank one, all of
        // which read must handle.
        Files.writeString(slate.resolve(PackWindow.FILE), "\uFEFF{\"title\": \"Pack {mc}\", \"background\": \"#0b2545\","
                + " \"panel\": \"#102a4c80\", \"tips\": [\" one \", \"\", \"two\"], \"tipSeconds\": 1}");
        List<String> warnings = new ArrayList<>();
        PackWindow pack = PackWindow.read(slate, slate, warnings::add);
        assertNotNull(pack);
        // A six-digit colour gets a full alpha byte, while the eight-digit panel colour is taken
        // digit for digit as the int.
        assertEquals(0xFF0B2545, pack.background);
        assertEquals(0x102A4C80, pack.panel);
        // fill puts the game version in place of {mc}.
        assertEquals("Pack 1.21", PackWindow.fill(pack.title, "1.21", "Fabric"));
        // Blank tips are dropped; each shows for at least two seconds.
        assertEquals(List.of("one", "two"), pack.tips);
        // tipSeconds 1 is raised to two-second slots, so 3_000_000_000 lands in the second slot,
        // the tip two.
        assertEquals("two", pack.tip(3_000_000_000L));
        Files.writeString(slate.resolve(PackWindow.FILE), "{\"enabled\": false}");
        // A file that turns the window off reads as null.
        assertNull(PackWindow.read(slate, slate, warnings::add));
        Files.writeString(slate.resolve(PackWindow.FILE), "{ not json");
        assertNull(PackWindow.read(slate, slate, warnings::add));
        // Only the malformed file warned, so the valid and disabled reads added no warnings.
        assertEquals(1, warnings.size());

        // The island's font cannot be had: the failure is reported and the factory is made instead.
        List<RuntimeException> failed = new ArrayList<>();
        // An asset source that finds nothing.
        Assets none = name -> null;
        LoadingScene.Look look = new LoadingScene.Look("inter", 0xFF161615, 0xFF1B1B1A, -1, 0xFFA19F97, 0xFF5B8CFF, pack);
        // The font loader throws for any monocraft name and returns null for the rest, and the
        // thrown failure must reach failed.
        StartupScene made = StartupScene.make(" Island ", look, name -> {
            if (name.contains("monocraft")) throw new IllegalStateException("no " + name);
            return null;
        }, () -> 0L, none, "1.21", failed::add);
        assertEquals(1, failed.size());
        // The made scene is exactly LoadingScene, not a subclass.
        assertEquals(LoadingScene.class, made.getClass());
        // A null kind also picks the factory.
        assertEquals(StartupScene.FACTORY, StartupScene.kind(null));
    }
}

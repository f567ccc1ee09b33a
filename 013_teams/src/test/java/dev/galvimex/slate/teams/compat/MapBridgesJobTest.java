/*
 * Checks that a claim shows up in the map-mod bridges. Before launch, the two Xaero mod ids are
 * registered with the loader so the compat code finds them loaded. After launch, each JourneyMap
 * client plugin is initialised by hand with the client API. The test then claims chunk 6, 6 at x =
 * z = 100 (100 / 16 = 6.25) and checks the compat summary and a Xaero highlighter.
 */
package dev.galvimex.slate.teams.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.client.IClientPlugin;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import xaero.map.highlight.ChunkHighlighter;
import xaero.map.highlight.HighlighterRegistry;

/** Teams on the map mods: JourneyMap through its plugin entrypoint, Xaero's maps when their mods are loaded. */
class MapBridgesJobTest {

    @Test
    void theTeamsLandShowsOnJourneyMapAndXaerosMaps() throws Exception {
        for (String id : new String[] {"xaeroworldmap", "xaerominimap"}) {
            // Each mod is registered from a minimal JSON entry holding only an id and a version.
            FabricLoader.getInstance().registerMod(JsonParser.parseString("{\"id\": \"" + id + "\", \"version\": \"1\"}").getAsJsonObject());
        }
        Launcher game = Launcher.launch("--world", Files.createTempDirectory("teams-maps").resolve("world").toString());
        // JourneyMap hands its client API to each plugin its entrypoint lists.
        for (EntrypointContainer<IClientPlugin> plugin : FabricLoader.getInstance().getEntrypointContainers("journeymap", IClientPlugin.class)) {
            plugin.getEntrypoint().initialize(ClientAPI.INSTANCE);
        }
        for (String line : new String[] {"tp 100 64 100", "/team create Cartwright", "/team claim", "tick 3"}) game.input(line);

        String maps = TeamsCompat.describe();
        assertTrue(maps.contains("journeymap: 1 pieces of land"), maps);
        assertTrue(maps.contains("xaeroworldmap (draws") && maps.contains("xaerominimap (draws"), maps);
        // Xaero's world map asks the registered highlighters which chunks to colour.
        HighlighterRegistry registry = new HighlighterRegistry();
        TeamsCompat.xaeroHighlighters("xaeroworldmap", registry);
        // Index 0 takes the first highlighter in a registry created fresh for this call.
        ChunkHighlighter land = registry.getHighlighters().get(0);
        assertTrue(land.chunkIsHighlit(Level.OVERWORLD, 6, 6));
        // Chunk 7 is the unclaimed neighbour to the east, so only the claimed chunk is highlit.
        assertFalse(land.chunkIsHighlit(Level.OVERWORLD, 7, 6));
    }
}

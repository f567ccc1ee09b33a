package dev.galvimex.slate.menu.client.map3d.xaero;

import dev.galvimex.slate.menu.client.map3d.land.LandGrid;
import dev.galvimex.slate.menu.client.map3d.land.LandSource;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.file.MapSaveLoad;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;
import xaero.map.region.texture.LeafRegionTexture;
import xaero.map.world.MapDimension;

/**
 * The land as Xaero's World Map holds it: the regions its save folder lists, each read from the
 * leaf textures of the region while World Map has it loaded. World Map keeps its colours on the
 * graphics card only, so the land is coloured by what its heights say: water where something
 * stands above the bed, ground elsewhere; World Map's shading is its own and not drawn again.
 */
public final class XaeroLand implements LandSource {

    /** Tile chunks per region side, and blocks per tile chunk side. */
    private static final int TILES = 8;
    /**
     * A region side is 8 × 64 = 512 blocks, and that is the grid's size.
     */
    private static final int TILE = 64;

    private static final int WATER = 0x3F76E4;
    private static final int GROUND = 0x7FA856;

    @Override
    public String id() {
        return "xaero";
    }

    @Override
    public Component title() {
        return Component.translatable("slate_map3d.source.xaero");
    }

    @Override
    public List<String> dimensions() {
        // Only the dimension World Map has open is listed.
        return List.of(processor().getMapWorld().getCurrentDimensionId().location().toString());
    }

    private static MapProcessor processor() {
        return WorldMapSession.getCurrentSession().getMapProcessor();
    }

    @Nullable
    private static MapDimension dimension(String id) {
        MapProcessor p = processor();
        var current = p.getMapWorld().getCurrentDimensionId();
        // Only the open dimension resolves. Any other id gives null, so scan and read do nothing
        // for it.
        return current != null && current.location().toString().equals(id)
                ? p.getMapWorld().getDimension(current) : null;
    }

    @Override
    public void scan(String dimension, Sink sink) throws IOException {
        MapDimension dim = dimension(dimension);
        if (dim == null) return;
        MapProcessor p = processor();
        MapSaveLoad save = p.getMapSaveLoad();
        Path folder = save.getCaveLayerFolder(p.getCurrentCaveLayer(),
                save.getMWSubFolder(dim.getMainFolderPath(), dim.getCurrentMultiworld()));
        if (folder == null || !Files.isDirectory(folder)) return;
        // Region files are named x_z.zip.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.zip")) {
            for (Path f : files) {
                String name = f.getFileName().toString();
                // Drops the 4 characters of ".zip" before splitting. Names without exactly one
                // underscore, such as "a_b_c", are skipped. "-1_3" still splits into two numbers.
                String[] xz = name.substring(0, name.length() - 4).split("_");
                if (xz.length != 2) continue;
                try {
                    sink.region(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]),
                            Files.getLastModifiedTime(f).toMillis() + p.getGlobalVersion());
                } catch (NumberFormatException ignored) {
                    // Not a region file.
                }
            }
        }
    }

    @Override
    @Nullable
    public LandGrid read(String dimension, int x, int z) {
        MapDimension dim = dimension(dimension);
        if (dim == null) return null;
        // Null when World Map has no leaf region loaded here for the current cave layer.
        MapRegion region = dim.getLayeredMapRegions().getLeaf(processor().getCurrentCaveLayer(), x, z);
        if (region == null) return null;
        LandGrid grid = new LandGrid(TILES * TILE);
        for (int tz = 0; tz < TILES; tz++) {
            for (int tx = 0; tx < TILES; tx++) {
                MapTileChunk chunk = region.getChunk(tx, tz);
                LeafRegionTexture texture = chunk == null ? null : chunk.getLeafTexture();
                if (texture == null) continue;
                for (int pz = 0; pz < TILE; pz++) {
                    for (int px = 0; px < TILE; px++) {
                        int height = texture.getHeight(px, pz);
                        // Columns World Map has no height for stay unset in the grid.
                        if (height == LandGrid.NONE) continue;
                        // The surface is never below the bed.
                        int top = Math.max(height, texture.getTopHeight(px, pz));
                        // Row-major over the whole region. Tile (1, 0) at pixel (2, 3) gives (0 *
                        // 64 + 3) * 512 + 64 + 2 = 1602.
                        int i = (tz * TILE + pz) * grid.size + tx * TILE + px;
                        grid.height[i] = (short) height;
                        grid.surface[i] = (short) top;
                        // Something standing above the bed is taken as water.
                        grid.color[i] = top > height ? WATER : GROUND;
                    }
                }
            }
        }
        // A loaded region with no known column is treated like one not loaded.
        return grid.blank() ? null : grid;
    }

    /** World Map's pictures are already shaded. */
    @Override
    public boolean shaded() {
        return true;
    }
}

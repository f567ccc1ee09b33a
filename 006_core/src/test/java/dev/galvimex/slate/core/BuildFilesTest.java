/*
 * Writes a tiny build, stone at x 0 and dirt at x 1, in each of three schematic formats into the
 * scene config folder, then reads it back. Each file is read through BuildSpec, BuildFinder and
 * BuildFiles, and the test checks the block count and which block sits at each spot, and that
 * BuildPeek reports the same two block names. A second test writes an old numeric schematic and
 * requires reading it to throw IOException. The shared folder is made once in start, before any
 * test writes to it.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.stage.builds.BuildFiles;
import dev.galvimex.slate.core.stage.builds.BuildFinder;
import dev.galvimex.slate.core.stage.builds.BuildPeek;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.stage.builds.BuildVolume;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stage builds: the three schematic kinds a scene names, found in config/slate/scenes and read into a volume. */
class BuildFilesTest {
    /**
     * The folder named by BuildSpec.configDir(); every file the tests write and read lives here,
     * and files stay between tests, which use distinct names.
     */
    static Path scenes;

    @BeforeAll
    static void start() throws IOException {
        // Runs before any test touches Minecraft types such as Blocks or the NBT classes.
        Game.get();
        scenes = Files.createDirectories(BuildSpec.configDir());
    }

    /**
     * A compound holding only a Name string, the form the .nbt and .litematic palettes here use
     * for a block.
     */
    static CompoundTag named(String name) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        return tag;
    }

    /**
     * Adds the tags to a ListTag in the order given; each call here passes tags of a single type.
     */
    static ListTag list(net.minecraft.nbt.Tag... tags) {
        ListTag list = new ListTag();
        for (net.minecraft.nbt.Tag tag : tags) list.add(tag);
        return list;
    }

    /** Two blocks side by side, stone then dirt, in a 2x1x1 file of each kind. */
    static void write(String file) throws IOException {
        CompoundTag root = new CompoundTag();
        // The extension picks the layout; a name ending in neither .nbt nor .schem is written as a
        // litematic with one region named main.
        if (file.endsWith(".nbt")) {
            root.put("size", list(IntTag.valueOf(2), IntTag.valueOf(1), IntTag.valueOf(1)));
            root.put("palette", list(named("minecraft:stone"), named("minecraft:dirt")));
            CompoundTag a = new CompoundTag();
            a.putInt("state", 0);
            a.put("pos", list(IntTag.valueOf(0), IntTag.valueOf(0), IntTag.valueOf(0)));
            CompoundTag b = new CompoundTag();
            b.putInt("state", 1);
            b.put("pos", list(IntTag.valueOf(1), IntTag.valueOf(0), IntTag.valueOf(0)));
            root.put("blocks", list(a, b));
        } else if (file.endsWith(".schem")) {
            // Sponge layout: short dimensions, a palette from block name to index, and one index
            // per cell in BlockData, so cell 0 is stone and cell 1 is dirt.
            root.putInt("Version", 2);
            root.put("Width", ShortTag.valueOf((short) 2));
            root.put("Height", ShortTag.valueOf((short) 1));
            root.put("Length", ShortTag.valueOf((short) 1));
            CompoundTag palette = new CompoundTag();
            palette.putInt("minecraft:stone", 0);
            palette.putInt("minecraft:dirt", 1);
            root.put("Palette", palette);
            root.putByteArray("BlockData", new byte[] {0, 1});
        } else {
            CompoundTag region = new CompoundTag();
            region.put("Position", xyz(0, 0, 0));
            region.put("Size", xyz(2, 1, 1));
            // Index 0 is air here, so the packed values below start at 1 for stone.
            region.put("BlockStatePalette", list(named("minecraft:air"), named("minecraft:stone"), named("minecraft:dirt")));
            // Two bits a cell: cell 0 is palette 1 (stone), cell 1 is palette 2 (dirt).
            region.putLongArray("BlockStates", new long[] {1L | 2L << 2});
            CompoundTag regions = new CompoundTag();
            regions.put("main", region);
            root.put("Regions", regions);
        }
        // Compressed NBT, the form each reader is given.
        NbtIo.writeCompressed(root, scenes.resolve(file));
    }

    static CompoundTag xyz(int x, int y, int z) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }

    /**
     * Builds a spec whose JSON holds only the file name without its extension, leaves locating the
     * file in scenes to BuildFinder.inFolder, and reads it with the extension BuildFinder reports
     * for that path.
     */
    static BuildVolume read(String name) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("file", name);
        BuildSpec spec = BuildSpec.parse(Slate.id("test"), json);
        Path found = BuildFinder.inFolder(spec, scenes);
        return BuildFiles.read(spec, new BuildSpec.Found(found, null, BuildFinder.extension(found)));
    }

    @Test
    void scenesReadStructureSpongeAndLitematicFiles() throws IOException {
        for (String file : new String[] {"tower.nbt", "hall.schem", "keep.litematic"}) {
            write(file);
            // Cuts the extension off, so "keep.litematic" is asked for as "keep".
            BuildVolume volume = read(file.substring(0, file.indexOf('.')));
            assertEquals(2, volume.blocks(), file);
            // Positions are taken from the volume's origin, so the check holds wherever a reader
            // places that origin: stone at the origin, dirt one step along x.
            assertEquals(Blocks.STONE, volume.get(volume.originX(), volume.originY(), volume.originZ()).getBlock(), file);
            assertEquals(Blocks.DIRT, volume.get(volume.originX() + 1, volume.originY(), volume.originZ()).getBlock(), file);
            BuildPeek.Signature peek = BuildPeek.read(scenes.resolve(file));
            // Set equality: the peek must name exactly stone and dirt, so the air entry in the
            // litematic palette must not appear.
            assertEquals(Set.of("minecraft:stone", "minecraft:dirt"), peek.kinds(), file);
        }
    }

    @Test
    void anOldNumericSchematicIsRefused() throws IOException {
        // Only Width and a numeric Blocks array, with no Version or Palette; the read must fail
        // with IOException.
        CompoundTag old = new CompoundTag();
        old.put("Width", ShortTag.valueOf((short) 1));
        old.putByteArray("Blocks", new byte[] {1});
        NbtIo.writeCompressed(old, scenes.resolve("old.schem"));
        assertThrows(IOException.class, () -> read("old"));
    }
}

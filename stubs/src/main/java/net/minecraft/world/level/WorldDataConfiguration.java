// Stand-in for Minecraft's WorldDataConfiguration: the data packs and features a world starts with; only the default.
package net.minecraft.world.level;

public record WorldDataConfiguration(String dataPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration("vanilla");
}

// Stand-in for Minecraft's MapItemSavedData: the data a map item shows. The stand-in game draws no
// maps, so it holds nothing.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}

package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.menu.client.map3d.land.LandSource;
import dev.galvimex.slate.menu.client.map3d.land.SampleLand;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * A map link over the made-up {@link SampleLand}, so the 3D map can be opened and looked at with no
 * map mod installed. It has no waypoints and no players, and its flat map is no map at all.
 */
final class SampleLink implements MapLink {

    @Override
    public String slot() {
        // A slot of its own, not a map mod's screen.
        return "slate_menu:map3d_sample";
    }

    @Override
    public LandSource source() {
        // A new source at each call, since the caller closes the one it gets.
        return new SampleLand();
    }

    @Override
    public String dimension() {
        return SampleLand.DIMENSION;
    }

    @Override
    public List<MapMark> players(String dimension) {
        // Even the local player is left off the made-up land.
        return List.of();
    }

    /** There is no flat map behind the sample: the screen just closes. */
    @Override
    public void openFlat() {
        Minecraft.getInstance().setScreen(null);
    }
}

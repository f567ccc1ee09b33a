// Stand-in for Minecraft's LevelEvent: the numbers of the level events (sounds and particles) sent to clients.
package net.minecraft.world.level.block;

public final class LevelEvent {
    /** A block broke: its particles and sound; the data is the block state's id. */
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}

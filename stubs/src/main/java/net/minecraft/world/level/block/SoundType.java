// Stand-in for Minecraft's SoundType: the sounds a block makes when broken, stepped on, placed, hit and
// fallen on, with their volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The five sounds of a material named {@code name}: {@code block.<name>.break} and so on. */
    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + what));
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}

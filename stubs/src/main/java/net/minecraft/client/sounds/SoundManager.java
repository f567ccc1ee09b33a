// Stand-in for Minecraft's SoundManager: sound does nothing in the stand-in game, so a played sound is
// dropped.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    /** Plays the sound after {@code delay} ticks. */
    public void playDelayed(SoundInstance sound, int delay) {
    }
}

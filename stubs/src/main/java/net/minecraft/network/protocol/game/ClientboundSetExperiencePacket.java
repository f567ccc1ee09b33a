// Stand-in for Minecraft's ClientboundSetExperiencePacket: the player's experience progress, total and level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No getters for any of the three values here, unlike the game's packet.
 */
public class ClientboundSetExperiencePacket implements Packet<Object> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }
}

// Stand-in for Minecraft's ParticleOptions: what a particle to be shown is. The stand-in game shows no
// particles.
package net.minecraft.core.particles;

public interface ParticleOptions {
}

// Stand-in for Minecraft's Explosion: a blast in a level. The project only names the class (its protection
// hooks on explode are mixins, which the stand-in game does not apply).
package net.minecraft.world.level;

public class Explosion {
}

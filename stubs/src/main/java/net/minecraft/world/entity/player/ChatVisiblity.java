// Stand-in for Minecraft's ChatVisiblity (spelled as the game spells it): how much chat the player sees.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}

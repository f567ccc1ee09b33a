// Stand-in for Minecraft's Scoreboard: a level's objectives and teams. Nothing in the project keeps
// scores yet, so it holds none.
package net.minecraft.world.scores;

public class Scoreboard {
}

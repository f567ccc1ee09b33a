// Stand-in for Minecraft's SpriteTicker: what steps an animated sprite's frames.
package net.minecraft.client.renderer.texture;

/**
 * Unlike the game's ticker, this has no tick or close method.
 */
public interface SpriteTicker {
}

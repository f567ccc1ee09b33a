// Stand-in for Minecraft's Overlay: something drawn over everything (such as the loading screen) that
// holds input back from the screen while it is up.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}

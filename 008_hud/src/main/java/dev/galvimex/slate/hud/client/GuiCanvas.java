package dev.galvimex.slate.hud.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The {@link Canvas} over the frame's {@link GuiGraphics}: each fill goes straight to it.
 *
 * <p>One shared instance; a part points {@link #g} at this frame's graphics before it
 * queues its painting.</p>
 */
final class GuiCanvas implements Canvas {
	static final GuiCanvas INSTANCE = new GuiCanvas();

	/** The graphics the fills go to: set by each part before it paints. */
	GuiGraphics g;

	private GuiCanvas() {
	}

	@Override
	public void fill(int x0, int y0, int x1, int y1, int colour) {
		// g is null until a part sets it, and a fill before that throws. The single instance
		// serves one frame at a time.
		g.fill(x0, y0, x1, y1, colour);
	}
}

package dev.galvimex.slate.hud.client;

/**
 * Something that fills rectangles.
 */
public interface Canvas {
	/**
	 * The colour is taken as ARGB, filling from (x0, y0) to (x1, y1).
	 */
	void fill(int x0, int y0, int x1, int y1, int colour);
}

package dev.galvimex.slate.menu.client.overhaul.title;

/**
 * The title screen's chest-styled buttons: what a tile's scene hears of the pointer.
 */
final class ChestButton {

	/**
	 * Holds only the listener type and is never made.
	 */
	private ChestButton() {
	}

	/** Told each frame how hovered the tile is, 0..1, and whether the pointer has just come onto it. */
	@FunctionalInterface
	interface HoverListener {
		void hover(float amount, boolean entered);
	}
}

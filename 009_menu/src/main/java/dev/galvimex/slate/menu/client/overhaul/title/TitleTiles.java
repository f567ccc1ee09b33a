package dev.galvimex.slate.menu.client.overhaul.title;

import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * The tile grid: a card whose tiles each carry a pivot node kept in step with
 * the tile's scene window, all inside one {@link Stage}.
 */
final class TitleTiles extends SlateCard {

	/** Gap between the card edge and the tiles, and between the tiles themselves. */
	static final int PAD = 6;
	/**
	 * Related to the tile layout passed to tile(); this class does not read it itself.
	 */
	static final int GAP = 5;

	/** World units per GUI pixel. */
	private static final float PER_PIXEL = 1f / 32f;

	/** The scene's share of the window. */
	private static final float FILL = 0.86f;
	/** The scene camera's fov — low, so perspective stays shallow. */
	private static final float FOV = 9f;

	/** One column's tile with the pivot that carries its scene node. */
	private static final class Column {
		final TitleTile tile;
		final PivotNode holder;
		/**
		 * A no-op by default so rendering can call it before a scene supplies one.
		 */
		ChestButton.HoverListener listener = (amount, entered) -> {};
		/**
		 * Whether the previous frame counted as pointed, so the entering signal fires only once.
		 */
		boolean pointed;

		Column(TitleTile tile, PivotNode holder) {
			this.tile = tile;
			this.holder = holder;
		}
	}

	private final Stage stage;
	private final List<Column> columns = new ArrayList<>();
	/**
	 * Set by comeIn; from then on outside playEntrance calls are ignored.
	 */
	private boolean timed;

	TitleTiles(class_437 owner, int x, int y, int w, int h) {
		super(x, y, w, h);
		Stage s = new Stage().bind(owner);
		this.stage = s;
		// The card paints the backdrop itself; the stage draws no background.
		s.background(0);
		// The stage is soft-rendered.
		s.soft(true);
		// A soft glow finish over the scene.
		s.finish(StageFinish.glow());
		// A lower resolution scale on displays taller than 2048 pixels.
		s.resolutionScale(
				class_310.method_1551().method_22683().method_4489() <= 2048 ? 2f : 1.5f);
		// The hover belongs to the tile, not to the stage's focus outline.
		s.focusOutline(false);

		s.lighting()
				.key(1.5f, 3.5f, 6f)
				.ambientColor(0.46f, 0.45f, 0.47f)
				.sun(0.3f, 1f, 0.7f);

		// The card backdrop: the theme's background, dimmed.
		fill(Colors.withAlpha(Theme.current().palette().bg(), 180));
	}

	/**
	 * Add a tile with a pivot node in the stage. {@code scene} mounts the tile's
	 * content under the pivot and returns its hover listener. Returns the tile.
	 */
	TitleTile tile(TitleTile tile, int relX, int relY,
			Function<PivotNode, ChestButton.HoverListener> scene) {
		add(tile, relX, relY);
		// Each tile gets its own pivot in the shared stage; columns keep tile and pivot paired in
		// insertion order.
		PivotNode holder = stage.add(new PivotNode());
		Column c = new Column(tile, holder);
		// The scene callback runs now, once, and its listener replaces the default no-op.
		c.listener = scene.apply(holder);
		columns.add(c);
		return tile;
	}

	Stage stage() {
		return this.stage;
	}

	/** Is the card or any of its tiles still entering? */
	boolean entering() {
		if (enterProgress() < 1f) return true;
		for (class_339 w : widgets()) {
			if (w instanceof SlateWidget sw && sw.isEntering()) return true;
		}
		return false;
	}

	/** Entrance delayed by {@code delayMs}; from then on this call owns the timing. */
	void comeIn(int delayMs) {
		timed = true;
		super.playEntrance(delayMs);
	}

	/** A no-op once {@link #comeIn} has claimed the timing. */
	@Override
	public void playEntrance(int delayMs) {
		// Lets the owner's usual entrance cascade run until comeIn takes over, and ignores it
		// afterwards.
		if (!timed) super.playEntrance(delayMs);
	}

	/** Play the entrance of the card and of every tile right away. */
	void comeInNow() {
		super.playEntrance(0);
		for (class_339 w : widgets()) {
			if (w instanceof SlateWidget sw) sw.playEntrance(0);
		}
	}

	/** Release the scene's buffers; call once the screen is gone. */
	void close() {
		stage.close();
	}

	// ---- the card: a top highlight rule outside the vanilla theme --------------

	@Override
	protected void renderContent(class_332 g, int x, int y, int w, int h,
	                             int mouseX, int mouseY, float partialTick) {
		if (Theme.current().isVanilla()) return;
		int r = Theme.current().radius();
		SlateDraw.hline(g, x + r + 1, y + 1, w - 2 * r - 2,
				Colors.scaleAlpha(0x14FFFFFF, field_22765 * enterProgress()));
	}

	@Override
	protected void renderOverlay(class_332 g, int x, int y, int w, int h,
	                             int mouseX, int mouseY, float partialTick) {
		float a = field_22765 * enterProgress();
		// Once the stage is closed it is no longer touched.
		if (a <= 0.004f || stage.isClosed()) return;

		// Camera: back off far enough that the card's height fills the fixed fov.
		float tall = h * PER_PIXEL;
		// Distance at which a FOV-degree vertical view spans the card height; a 200-pixel card is
		// 6.25 world units tall, giving a distance of about 79.5.
		float dist = tall / (2f * (float) Math.tan(Math.toRadians(FOV / 2f)));
		stage.camera()
				.at(0f, 0f, dist)
				.lookAt(0f, 0f, 0f)
				.fov(FOV)
				.clip(dist * 0.5f, dist * 1.5f + 20f);

		// Tiles are placed relative to the card's centre.
		float midX = x + w / 2f;
		float midY = y + h / 2f;

		for (Column c : columns) {
			Rect win = c.tile.window();
			float shown = class_3532.method_15363(c.tile.shown(), 0f, 1f);
			float lift = c.tile.lift();

			// Pivots of tiles that have faded out are hidden rather than drawn at near-zero scale.
			c.holder.visible(shown > 0.01f);

			// The entrance pops on a back-out ease; with motion off it is a hard cut.
			float pop = Theme.current().motion() > 0f ? Ease.OUT_BACK.apply(shown) : 1f;
			// Scale by the smaller window side, so the scene fits a non-square window.
			float size = Math.min(win.w(), win.h()) * PER_PIXEL * FILL / 0.47f;
			// Clamped above zero so the pivot scale never collapses to 0 or goes negative when the
			// back-out ease dips at the start.
			c.holder.scale(Math.max(0.001f,
					size * pop * (1f + 0.07f * lift) * (1f - 0.05f * c.tile.press())));
			c.holder.at((win.x() + win.w() / 2f - midX) * PER_PIXEL,
					(midY - (win.y() + win.h() / 2f)) * PER_PIXEL, 0f);

			// Signal entering once, when the lift first passes half-way.
			boolean pointed = lift > 0.5f;
			c.listener.hover(lift, pointed && !c.pointed);
			c.pointed = pointed;
		}

		stage.alpha(a);

		// Clip the scene to the card.
		g.method_44379(x, y, x + w, y + h);
		// Cursor coordinates far off-screen keep the stage from hovering anything; hover comes
		// from the tiles.
		stage.render(g, x, y, w, h, -1e9f, -1e9f, partialTick);
		g.method_44380();
	}
}

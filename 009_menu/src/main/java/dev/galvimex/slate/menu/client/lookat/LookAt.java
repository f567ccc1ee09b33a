package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3304;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4013;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The look-at plate, drawn straight onto the HUD by one render event.
 *
 * <p>All drawing state is static: one player, one HUD.
 */
public final class LookAt {

	/** Plates linger this long after the player looks away, so they never flicker. */
	private static final long LINGER_MS = 600L;
	/** Distance closed while fading, in GUI pixels. */
	private static final float SLIDE = 4.0F;
	/** The portrait is drawn only once the plate is at least this opaque. */
	private static final float FIGURE_FROM = 0.85F;
	/** A target not looked at for this long is dropped. */
	private static final long FORGET_MS = 5000L;

	private static boolean initialised;
	/** Set once on a render fault; the plate is then off for good this session. */
	private static boolean failed;
	/** Whether the reload listener has been hung on the client's manager yet. */
	private static boolean listening;

	/** The HUD was hidden (F1) on a recent frame. Render-thread only. */
	private static boolean hudHidden;

	/**
	 * Set by the join/leave events and the resource reload listener; consumed on the
	 * render thread.
	 */
	private static volatile boolean worldChanged;
	private static volatile boolean reloaded;

	/** The entity the plate describes. */
	private static @Nullable net.minecraft.class_1309 target;
	/** True while the target awaits a camera. */
	private static boolean awaited;
	private static long seenAtMs;
	private static long lastFrameNanos;
	/** Which edge the panel hangs from; -1 while none is chosen. */
	private static int side = -1;

	/** What the panel was last measured for; any change forces a fresh measure. */
	private static int seenFacts = -1;
	private static int seenRevision = -1;
	private static @Nullable Theme seenTheme;

	private static final Glide ALPHA = new Glide();
	private static final Glide X = new Glide();
	private static final Glide Y = new Glide();

	static {
		ALPHA.snap(0.0F);
	}

	private LookAt() {
	}

	/** Idempotent. */
	public static synchronized void init() {
		if (initialised) {
			return;
		}
		initialised = true;

		LookAtConfig.file();
		SlateEvents.CLIENT_TICK_END.register((Runnable) LookAt::tick);
		SlateEvents.HUD_RENDER.register((SlateEvents.HudRender) LookAt::render);
		SlateEvents.CLIENT_JOINED_SERVER.register((Runnable) () -> worldChanged = true);
		SlateEvents.CLIENT_LEFT_SERVER.register((Runnable) () -> worldChanged = true);

		LookAtSettings.init();
		LookAtHarness.init();
	}

	// --- target ----------------------------------------------------------------

	/** Whether the plate may show: enabled, not yielding, in a world, no screen open, not spectating. */
	private static boolean wanted(class_310 mc, LookAtConfig cfg) {
		return cfg.enabled
				&& (!cfg.yieldToMods || StandBack.owner() == null)
				&& mc.field_1724 != null
				&& mc.field_1687 != null
				&& mc.field_1755 == null
				&& !mc.field_1724.method_7325();
	}

	/** Per-tick refresh of the target's facts. Client thread only. */
	private static void tick() {
		net.minecraft.class_1309 mob = target;
		if (mob == null || failed) {
			return;
		}
		class_310 mc = class_310.method_1551();
		// Uses the same clock as seenAtMs, set only while render sees the target aimed at.
		if (class_156.method_658() - seenAtMs > FORGET_MS) {
			rest(); // nothing has held the look this long; stop spending on it
			return;
		}
		// Returns without resting: the render path decides when such a target fades and is
		// dropped.
		if (mob.method_31481() || mob.method_37908() != mc.field_1687) {
			return; // nothing to read from a removed entity or one in another world
		}
		try {
			LookFacts.read(mc, mc.field_1772, mob);
		} catch (RuntimeException e) {
			fail(e);
		}
	}

	// --- render ------------------------------------------------------------------

	/** Draws one frame of the plate; any fault turns it off for the session. */
	private static void render(class_332 g, float partialTick) {
		if (failed) {
			return;
		}
		LookAtConfig cfg = LookAtConfig.get();
		// A target still present with the feature off is let through so it can fade out.
		if (target == null && !cfg.enabled) {
			return; // feature off and nothing to fade: skip the whole frame
		}
		if (LookAtHarness.PROFILE) {
			LookAtHarness.began();
		}
		boolean drew = false;
		try {
			drew = frame(g, class_310.method_1551(), cfg, partialTick);
		} catch (RuntimeException e) {
			fail(e);
		} finally {
			// endFrame runs even after a fault, so the view's per-frame state is always closed.
			LookView.endFrame();
		}
		if (LookAtHarness.PROFILE) {
			LookAtHarness.ended(drew);
		}
	}

	private static boolean frame(class_332 g, class_310 mc, LookAtConfig cfg, float partialTick) {
		if (worldChanged) {
			worldChanged = false;
			rest();
		}
		// Another screen owns the input; the plate belongs to gameplay.
		if (mc.field_1755 != null) {
			// Only rests when a target exists, so an open screen costs nothing per frame.
			if (target != null) {
				rest();
			}
			return false;
		}
		// F1 hid the HUD: draw nothing, and remember it so the plate does not fade back in.
		if (mc.field_1690.field_1842) {
			hudHidden = true;
			return false;
		}
		long nanos = System.nanoTime();
		long millis = class_156.method_658();

		boolean may = wanted(mc, cfg);
		net.minecraft.class_1309 aimed = may ? LookTarget.of(mc) : null;
		if (aimed != null) {
			if (aimed != target) {
				take(mc, aimed);
			}
			seenAtMs = millis;
		}

		net.minecraft.class_1309 mob = target;
		if (mob == null) {
			hudHidden = false;
			return false; // nothing looked at and nothing to fade: skip the frame
		}

		// A new target taken without a camera waits one frame; it is dropped for this
		// frame if the camera is still not ready.
		if (awaited) {
			awaited = false;
			// Only the first frame after taking a target waits; awaited is cleared either way.
			if (!LookView.ready()) {
				return false;
			}
		}

		// A finished resource reload invalidates the canvas and the cached facts.
		if (reloaded) {
			reloaded = false;
			LookCanvas.reloaded();
			LookFacts.forget();
		}

		// Frames may be missed while a screen is open; never animate against a giant dt.
		float dt = lastFrameNanos == 0L ? 16.0F : Math.min(100.0F, (nanos - lastFrameNanos) / 1_000_000.0F);
		lastFrameNanos = nanos;
		Theme theme = Theme.variant(Theme.globalStyle());
		float motion = theme.motion();
		// Frame-rate independent easing: with motion 1 and dt 16, quick closes 1 - e^(-16/70),
		// about 20% of the gap; motion 0 or below makes every step land at once.
		float quick = motion <= 0.0F ? 1.0F : 1.0F - (float) Math.exp(-dt / (70.0F * motion));
		float easy = motion <= 0.0F ? 1.0F : 1.0F - (float) Math.exp(-dt / (160.0F * motion));
		float slow = motion <= 0.0F ? 1.0F : 1.0F - (float) Math.exp(-dt / (420.0F * motion));

		// Re-measure only when the facts, the settings or the theme changed.
		if (seenFacts != LookFacts.revision || seenRevision != LookAtConfig.revision()
				|| seenTheme != theme) {
			seenFacts = LookFacts.revision;
			seenRevision = LookAtConfig.revision();
			seenTheme = theme;
			LookPlate.measure(cfg, LookPortrait.of(mob));
		}

		boolean shown = may && millis - seenAtMs <= LINGER_MS && LookPlate.height > 0;

		// --- where it hangs ------------------------------------------------------
		int sw = g.method_51421();
		int sh = g.method_51443();
		if (shown) {
			head(mob, sw, sh);
			int found = LookPlacement.solve(sw, sh, LookPlate.width, LookPlate.height, side);
			if (found == -1) {
				shown = false; // no placement fits
			} else {
				// Opening from nothing or from near-invisible snaps the position, so the plate
				// appears where it belongs instead of sliding in from its last spot.
				if (side == -1 || ALPHA.value <= 0.01F) {
					X.snap(LookPlacement.x); // opening from nothing, not jumping an edge
					Y.snap(LookPlacement.y);
				} else if (found != side) { // the placement switched edges mid-fade
					// Switching edges while visible hides the plate and jumps it, rather than
					// gliding it across the screen.
					ALPHA.snap(0.0F);
					X.snap(LookPlacement.x);
					Y.snap(LookPlacement.y);
				}
				// side is set before the eased moves, so the next frame compares against the edge
				// chosen now.
				side = found;
				X.to(LookPlacement.x);
				Y.to(LookPlacement.y);
			}
		}

		if (hudHidden) {
			hudHidden = false;
			// After the HUD returns from F1 the opacity is set outright, so the plate does not
			// fade back in.
			ALPHA.snap(shown ? 1.0F : 0.0F); // the reveal after F1 does not fade
		}
		ALPHA.to(shown ? 1.0F : 0.0F);
		float alpha = ALPHA.step(quick);
		if (alpha <= 0.01F) {
			// The target is dropped only once fully faded, nothing is aimed at, and the linger
			// time has passed; otherwise it stays so a quick look back resumes it.
			if (aimed == null && millis - seenAtMs > LINGER_MS) {
				rest();
			}
			return false;
		}
		LookPlate.step(quick, slow);

		// At alpha 0 the offset is the full 4 pixels, at alpha 1 it is none, so fading in slides
		// toward the edge position.
		float out = (1.0F - alpha) * SLIDE;
		float x = X.step(easy) + (side == 0 ? -out : side == 1 ? out : 0.0F);
		float y = Y.step(easy) + (side == 2 ? -out : side == 3 ? out : 0.0F);
		// Snap to whole device pixels so edges stay crisp while the plate moves.
		double guiScale = Math.max(1.0, mc.method_22683().method_4495());
		// With GUI scale 2, x 10.3 becomes round(20.6)/2 = 10.5, a whole device pixel.
		x = (float) (Math.round(x * guiScale) / guiScale);
		y = (float) (Math.round(y * guiScale) / guiScale);

		LookPlate.begin(theme, mc.field_1772, alpha);

		// --- paper, text, portrait ----------------------------------------------------
		// The plate is painted in its own space: the pose is translated for the batch and
		// restored afterwards.
		Matrix4f pose = g.method_51448().method_23760().method_23761();
		// The pose is copied before translating and restored in finally, so a fault in painting
		// cannot leave the HUD shifted.
		SAVED.set(pose);
		pose.translate(x, y, 0.0F);
		// The paint callback is a cached static; its inputs are handed over through fields.
		config = cfg;
		graphics = g;
		painting = true;
		try {
			batch(g);
		} finally {
			// painting is cleared in finally so a later stray call of the callback paints nothing.
			painting = false;
			graphics = null;
			pose.set(SAVED);
		}
		if (LookAtHarness.PROFILE) {
			LookAtHarness.part(0);
		}
		// A fault caught inside the paint callback sets failed, and the portrait is then skipped
		// for this frame.
		if (failed) {
			return false;
		}
		// The portrait must not be drawn in front of a panel still fading in.
		if (LookPlate.well && alpha >= FIGURE_FROM && !mob.method_31481() && mob.method_37908() == mc.field_1687) {
			// A failed draw forces a re-measure next frame.
			if (!LookPortrait.draw(g, mob, x + 5.0F, y + 5.0F,
					26, 28, partialTick)) {
				seenFacts = -1;
			}
			if (LookAtHarness.PROFILE) {
				LookAtHarness.part(1);
			}
		}
		return true;
	}

	/** State handed to the cached paint callback, so no lambda is captured per frame. */
	private static @Nullable LookAtConfig config;
	private static @Nullable class_332 graphics;
	private static boolean painting;
	private static final Matrix4f SAVED = new Matrix4f();
	private static final Runnable PAINT = LookAt::paintGuarded;

	private static void paintGuarded() {
		try {
			LookAtConfig cfg = config;
			class_332 g = graphics;
			if (painting && cfg != null && g != null) {
				LookPlate.paint(g, cfg);
			}
		} catch (RuntimeException e) {
			fail(e);
		}
	}

	/** Paints the plate inside one draw batch. */
	private static void batch(class_332 g) {
		g.method_51741(PAINT);
	}

	/** Projects the head's box into GUI space for placement. */
	private static void head(net.minecraft.class_1309 mob, int sw, int sh) {
		if (!LookView.ready() || mob.method_31481()) {
			LookPlacement.noHead();
			return;
		}
		// Interpolated position, raised to eye height.
		float partial = LookView.partialTick();
		double x = net.minecraft.class_3532.method_16436(partial, mob.field_6014, mob.method_23317());
		double y = net.minecraft.class_3532.method_16436(partial, mob.field_6036, mob.method_23318())
				+ mob.method_5751();
		double z = net.minecraft.class_3532.method_16436(partial, mob.field_5969, mob.method_23321());
		if (!LookView.project(x, y, z, sw, sh)) {
			LookPlacement.noHead(); // not on screen
			return;
		}
		// The head half-size is half the width clamped to 0.2..0.6 blocks; a 0.6-wide mob gives
		// 0.3 times pixelsPerBlock.
		float half = net.minecraft.class_3532.method_15363(mob.method_17681() * 0.5F, 0.2F, 0.6F)
				* LookView.pixelsPerBlock;
		LookPlacement.head(LookView.x - half, LookView.y - half, LookView.x + half, LookView.y + half);
	}

	// --- subject -------------------------------------------------------------------

	/** Builds the facts once for a new subject. */
	private static void take(class_310 mc, net.minecraft.class_1309 mob) {
		target = mob;
		LookFacts.forget();
		LookFacts.read(mc, mc.field_1772, mob);
		LookPlate.settle();
		// Without a camera yet, ask for one and wait a frame before showing.
		awaited = !LookView.ready();
		LookView.want(true);
		// The reload listener is registered at most once, on the first target taken.
		if (!listening) {
			listening = true;
			if (mc.method_1478() instanceof class_3304 reloadable) {
				reloadable.method_14477((class_4013) manager -> reloaded = true);
			}
		}
	}

	private static void rest() {
		target = null;
		awaited = false;
		side = -1;
		lastFrameNanos = 0L;
		// Opacity snaps to zero so the next target starts invisible and fades in.
		ALPHA.snap(0.0F);
		LookView.want(false);
	}

	private static void fail(RuntimeException e) {
		// failed is set before rest so that nothing drawn or ticked after this runs again.
		failed = true;
		rest();
		SlateMenu.LOGGER.error("[Slate Menu] drawing the look-at plate failed; it is off for this session", e);
	}
}

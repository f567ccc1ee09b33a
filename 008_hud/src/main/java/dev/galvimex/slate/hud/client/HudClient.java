package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.hud.HudConfig;
import dev.galvimex.slate.hud.SlateHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the Slate HUD in place of the vanilla readouts while the theme is not
 * vanilla and the HUD is enabled.
 *
 * <p>Every part asks {@link #draws} first. With the config's yield setting on,
 * a part that another mod owns is left to that mod.
 */
public final class HudClient {

	private HudClient() {
	}

	/** Development switch, read once from the holdItemName dev property. */
	static final boolean HOLD_ITEM_NAME =
			Boolean.parseBoolean(SlateHud.devProperty("holdItemName"));

	private static boolean initialised;
	private static volatile boolean failed;

	// The config revision and theme the masks below were derived from.
	// draws() re-derives when either of these moves.
	private static int seenRevision = -1;
	private static @Nullable Theme seenTheme;
	private static int mask;
	private static int hiddenMask;

	public static synchronized void init() {
		// Guarded so the listeners register only once, however often init() is called.
		if (initialised) return;
		initialised = true;

		HudConfig.file();

		// The per-tick state, and the in-world passes after the level renders.
		SlateEvents.CLIENT_TICK_END.register(HudClient::tick);
		SlateRenderEvents.AFTER_LEVEL.register(WorldView::capture);
		SlateRenderEvents.AFTER_LEVEL.register(WorldBars::render);

		SlateHud.LOGGER.info("[Slate HUD] init");
	}

	// -- local toggles -------------------------------------------------

	/** Whether the hunger readouts show: a session toggle. */
	private static volatile boolean foodReadouts;

	public static void foodReadouts(boolean on) {
		foodReadouts = on;
	}

	public static boolean foodReadouts() {
		return foodReadouts;
	}

	// -- gating --------------------------------------------------------

	/** The theme variant for the current global style. */
	static Theme theme() {
		return Theme.variant(Theme.globalStyle());
	}

	/** Whether {@code part} wants drawing this frame: enabled, not yielded to a mod, the HUD not failed. */
	public static boolean draws(Part part) {
		var theme = theme();
		// The masks are cached and rebuilt only when the config revision or the theme instance
		// changes. Theme is compared by identity.
		if (seenRevision != HudConfig.revision() || seenTheme != theme) refresh(theme);
		return (mask & (1 << part.ordinal())) != 0;
	}

	/**
	 * Whether {@code part} is hidden by the config. A hidden part still counts as
	 * drawn, so it keeps its place from the vanilla readout without painting.
	 */
	public static boolean hidden(Part part) {
		// A part that does not draw is never reported hidden.
		return draws(part) && (hiddenMask & (1 << part.ordinal())) != 0;
	}

	/** Recompute which parts draw and which are hidden. */
	private static void refresh(Theme theme) {
		seenRevision = HudConfig.revision();
		seenTheme = theme;

		int bits = 0;
		int gone = 0;
		var cfg = HudConfig.get();
		// A failed, disabled or vanilla-themed HUD leaves both masks zero, so no part draws. Each
		// part's ordinal must be below 32 to fit the int bitmask.
		if (!failed && cfg.enabled && !theme.isVanilla()) {
			for (var part : Part.ALL) {
				// With yieldToMods set, a part another mod owns is left to it.
				if (cfg.yieldToMods && StandBack.owner(part) != null) continue;
				// Only hideable parts can be hidden.
				boolean hide = part.hideable()
						&& cfg.hidden != null && cfg.hidden.contains(part.key);
				if (hide) gone |= 1 << part.ordinal();
				// A hidden part sets its draw bit even when its own toggle is off. That keeps the
				// vanilla readout suppressed.
				if (hide || part.on(cfg)) bits |= 1 << part.ordinal();
			}
		}
		mask = bits;
		hiddenMask = gone;
	}

	/**
	 * Give up after a failure: the HUD stops drawing for the rest of the session
	 * and the failure is logged once.
	 */
	static void fail(String what, Throwable e) {
		// Only the first failure is logged. Later calls return at once.
		if (failed) return;
		failed = true;
		// Setting seenRevision to -1 forces the next draws() to refresh, and with failed set,
		// refresh leaves the masks at zero.
		seenRevision = -1;
		mask = 0;
		hiddenMask = 0;
		SlateHud.LOGGER.error("[Slate HUD] drawing {} failed; the HUD is the game's own for this session", what, e);
	}

	// -- state shared across parts --------------------------------------

	/** The player the HUD is about: the camera, which is you unless someone else is being watched. */
	public static @Nullable Player cameraPlayer() {
		var mc = Minecraft.getInstance();
		return mc.getCameraEntity() instanceof Player p ? p : null;
	}

	// -- tick -----------------------------------------------------------

	private static void tick() {
		var mc = Minecraft.getInstance();
		// Ticks pause with no local player or while the game is paused, so timers do not advance.
		if (mc.player == null || mc.isPaused()) return;
		try {
			// A new level clears the combat state.
			if (mc.level != seenLevel) {
				seenLevel = mc.level;
				Combat.clear();
			}
			// Combat first, before the parts that read it.
			Combat.tick();
			ItemNamePart.tick(mc);
			EffectsPart.tick(mc);
			BossBarPart.tick();
			PickupsPart.tick(mc);
			WorldBars.tick(mc);
			DamageNumbers.tick(mc);
			CompassPart.tick(mc);
		} catch (RuntimeException e) {
			// A tick failure disables the whole HUD, just as a drawing failure does.
			fail("the HUD's tick", e);
		}
	}

	/** The level the HUD's state was last kept for: a change of world forgets it. */
	private static @Nullable ClientLevel seenLevel;

}

package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.hud.mixin.BossOverlayAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

/**
 * The boss bars, read from the game's own overlay and drawn here with a plate
 * behind each name.
 */
public final class BossBarPart {
	private static final int WIDTH = 182;
	private static final int HEIGHT = 5;

	/** How many bars get their name width cached. */
	private static final int KEPT = 16;

	private static final ResourceLocation[] BACKGROUND;
	private static final ResourceLocation[] PROGRESS;
	private static final ResourceLocation[] NOTCHED_BACKGROUND;
	private static final ResourceLocation[] NOTCHED_PROGRESS;

	private static final ArrayList<LerpingBossEvent> BARS = new ArrayList<>();

	/// kept in a field so collecting the bars allocates nothing per frame
	private static final BiConsumer<UUID, LerpingBossEvent> COLLECT = (id, bar) -> BARS.add(bar);

	/** Each bar's last name and its measured width; cleared by {@link #tick}. */
	private static final Component[] NAMES = new Component[KEPT];
	private static final int[] WIDTHS = new int[KEPT];

	private static int sinceMeasured;

	static {
		BossEvent.BossBarColor[] colors = BossEvent.BossBarColor.values();
		BACKGROUND = new ResourceLocation[colors.length];
		PROGRESS = new ResourceLocation[colors.length];
		for (BossEvent.BossBarColor color : colors) {
			BACKGROUND[color.ordinal()] = ResourceLocation.withDefaultNamespace("boss_bar/" + color.getName() + "_background");
			PROGRESS[color.ordinal()] = ResourceLocation.withDefaultNamespace("boss_bar/" + color.getName() + "_progress");
		}
		BossEvent.BossBarOverlay[] overlays = BossEvent.BossBarOverlay.values();
		NOTCHED_BACKGROUND = new ResourceLocation[overlays.length];
		NOTCHED_PROGRESS = new ResourceLocation[overlays.length];
		// Starts at 1: overlay 0 has no notches, and bar() only reads these arrays when the
		// ordinal is above 0.
		for (int i = 1; i < overlays.length; i++) {
			NOTCHED_BACKGROUND[i] = ResourceLocation.withDefaultNamespace("boss_bar/" + overlays[i].getName() + "_background");
			NOTCHED_PROGRESS[i] = ResourceLocation.withDefaultNamespace("boss_bar/" + overlays[i].getName() + "_progress");
		}
	}

	private BossBarPart() {
	}

	/**
	 * How far down the boss bars reach: what {@link #draw} last measured when it
	 * draws them, else the game's own stacking worked out here.
	 */
	static int foot(GuiGraphics g) {
		Minecraft mc = Minecraft.getInstance();
		Map<UUID, LerpingBossEvent> events;
		try {
			events = ((BossOverlayAccessor) mc.gui.getBossOverlay()).slateHud$events();
		} catch (RuntimeException e) {
			return 0;
		}
		if (events.isEmpty() || HudClient.hidden(Part.BOSS_BAR)) {
			return 0;
		}
		// A measured foot is only trusted while this class is drawing the bars; 0 means there is
		// no measurement yet.
		if (HudClient.draws(Part.BOSS_BAR) && drawnFoot > 0) {
			return drawnFoot;
		}
		/// the game's own stacking: one step per bar, stopping at a third of the screen
		int step = 10 + mc.font.lineHeight;
		int top = 12;
		int foot = 0;
		for (int i = 0; i < events.size(); i++) {
			// For example, with a 9-pixel font the step is 19, so on a screen 240 high the bars
			// start at 12, 31, 50 and 69, and the foot is 74.
			if (top >= g.guiHeight() / 3) {
				break;
			}
			foot = top + HEIGHT;
			top += step;
		}
		return foot;
	}

	/** The foot {@link #draw} measured last, or 0 when there were no bars. */
	private static int drawnFoot;

	/** Measurements are dropped once a second: a name the server rewrites every frame
	 *  does not cost a font scan every frame too. */
	private static final int TICK = 20;

	static void tick() {
		if (++sinceMeasured < TICK) {
			return;
		}
		sinceMeasured = 0;
		Arrays.fill(NAMES, null);
	}

	public static boolean draw(GuiGraphics g) {
		if (!HudClient.draws(Part.BOSS_BAR)) {
			return false;
		}
		if (HudClient.hidden(Part.BOSS_BAR)) {
			// Returning true while hidden means the game's own bars are skipped as well.
			return true;
		}
		Minecraft mc = Minecraft.getInstance();
		Map<UUID, LerpingBossEvent> events;
		try {
			events = ((BossOverlayAccessor) mc.gui.getBossOverlay()).slateHud$events();
		} catch (RuntimeException e) {
			HudClient.fail("the boss bars", e);
			return false;
		}
		if (events.isEmpty()) {
			drawnFoot = 0;
			return true;
		}
		mc.getProfiler().push("bossHealth");
		try {
			events.forEach(COLLECT);
			HudPlatform platform = HudPlatform.get();
			int left = g.guiWidth() / 2 - 91;
			int step = 10 + mc.font.lineHeight;
			int top = 12;
			int foot = 0;
			for (int i = 0; i < BARS.size(); i++) {
				LerpingBossEvent bar = BARS.get(i);
				/// the platform may draw the bar itself; it says how far down the next one goes
				int next = platform.bossBar(g, bar, left, top, step);
				if (!platform.bossBarTaken()) {
					bar(g, mc, bar, i, left, top);
				}
				// When the platform asks for a larger step, the bar it drew counts as taller by
				// that amount; the foot never goes below top plus HEIGHT.
				foot = Math.max(foot, top + Math.max(HEIGHT, next - step + HEIGHT));
				top += next;
				if (top >= g.guiHeight() / 3) {
					/// the game stops at a third of the screen too
					break;
				}
			}
			drawnFoot = foot;
			return true;
		} finally {
			BARS.clear();
			mc.getProfiler().pop();
		}
	}

	private static HudInks inks;

	private static void bar(GuiGraphics g, Minecraft mc, LerpingBossEvent bar, int index, int left, int top) {
		try {
			inks = HudInks.of(HudClient.theme());
			int color = bar.getColor().ordinal();
			int notches = bar.getOverlay().ordinal();
			RenderSystem.enableBlend();
			/// the game's own background when the recoloured one is unavailable
			if (!BarGround.boss(bar.getColor()).draw(g, inks, left, top)) {
				g.blitSprite(BACKGROUND[color], WIDTH, HEIGHT, 0, 0, left, top, WIDTH, HEIGHT);
			}
			if (notches > 0) {
				g.blitSprite(NOTCHED_BACKGROUND[notches], WIDTH, HEIGHT, 0, 0, left, top, WIDTH, HEIGHT);
			}
			int filled = Mth.lerpDiscrete(bar.getProgress(), 0, WIDTH);
			if (filled > 0) {
				g.blitSprite(PROGRESS[color], WIDTH, HEIGHT, 0, 0, left, top, filled, HEIGHT);
				if (notches > 0) {
					g.blitSprite(NOTCHED_PROGRESS[notches], WIDTH, HEIGHT, 0, 0, left, top, filled, HEIGHT);
				}
			}
			RenderSystem.disableBlend();
			// These statics carry the values into paint, which drawManaged runs without arguments;
			// they only hold for the bar being drawn.
			words = bar.getName();
			font = mc.font;
			// Bars past the sixteenth slot are measured on every frame.
			if (index >= KEPT) {
				/// past the cache: measured every time
				w = font.width(words);
			} else {
				// Compared by identity: a name object the server replaces is measured again even
				// when its text is unchanged.
				if (NAMES[index] != words) {
					NAMES[index] = words;
					WIDTHS[index] = font.width(words);
				}
				w = WIDTHS[index];
			}
			if (w <= 0) {
				return;
			}
			x = g.guiWidth() / 2 - w / 2;
			// The name sits 9 pixels above its bar.
			y = top - 9;
			batch(g);
		} catch (RuntimeException e) {
			HudClient.fail("a boss bar", e);
		}
	}

	/* == the batch of the names == */

	private static Font font;
	private static Component words;
	private static int x;
	private static int y;
	private static int w;

	private static void batch(GuiGraphics g) {
		GuiCanvas.INSTANCE.g = g;
		g.drawManaged(PAINT);
	}

	private static final Runnable PAINT = BossBarPart::paint;

	private static void paint() {
		try {
			// The plate reaches 4 pixels left of the text and 3 right, and 2 above it.
			HudLook.plateBody(GuiCanvas.INSTANCE, inks, x - 4, y - 2, w + 7, HEIGHT + 6,
					inks.smallRadius, 1.0F);
			GuiCanvas.INSTANCE.g.drawString(font, words, x, y, inks.text, false);
		} catch (RuntimeException e) {
			HudClient.fail("a boss bar's name", e);
		}
	}
}

package dev.galvimex.slate.quests.client.view;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The animated world behind every quest page.
 *
 * <p>A chapter dresses its page with a named backdrop ({@link Kind#STARS},
 * {@code "grid"}, {@code "meadow"}, …) or with any texture id, which is tiled
 * across the visible world. The named kinds draw a flat ground derived from
 * the active theme and then particle fields: every element is seeded from a
 * stable hash of its index and animated from elapsed time, so nothing is
 * stored between frames. Under the Vanilla theme the ground is a dimmed
 * texture tile instead of a flat fill.
 */
public final class Backdrops {

	public enum Kind {
		STARS, GRID, MEADOW, CAVE, NETHER, END, OCEAN, PARCHMENT, WORKSHOP,
		/** Any other id: a texture tiled across the world (see {@link #texture(String)}). */
		TEXTURE
	}

	/**
	 * Resolve a backdrop id: null, blank and unknown words read as the
	 * starfield. An id containing a colon or a slash is a
	 * {@linkplain Kind#TEXTURE texture id}, resolved with {@link #texture(String)}.
	 */
	public static Kind kind(@Nullable String backdrop) {
		if (backdrop == null || backdrop.isBlank()) return Kind.STARS;
		String b = backdrop.trim().toLowerCase(Locale.ROOT);
		// Checked before the names, so something like "minecraft:grid" is a texture and not the
		// grid kind.
		if (b.indexOf(':') >= 0 || b.indexOf('/') >= 0) return Kind.TEXTURE;
		return switch (b) {
			case "grid" -> Kind.GRID;
			case "meadow" -> Kind.MEADOW;
			case "cave" -> Kind.CAVE;
			case "nether" -> Kind.NETHER;
			case "end" -> Kind.END;
			case "ocean" -> Kind.OCEAN;
			case "parchment" -> Kind.PARCHMENT;
			case "workshop" -> Kind.WORKSHOP;
			default -> Kind.STARS;
		};
	}

	public static Kind kind(@Nullable Chapter chapter) {
		return kind(chapter == null ? null : chapter.backdrop);
	}

	/**
	 * The resource to tile for a backdrop id: a texture id whose path ends in
	 * {@code .png} is used as-is, any other path is placed under
	 * {@code textures/} with {@code .png} appended; the named kinds map to a
	 * vanilla texture each; everything else reads as the stars.
	 */
	public static ResourceLocation texture(@Nullable String backdrop) {
		Kind kind = kind(backdrop);
		if (kind == Kind.TEXTURE) {
			// kind() has returned TEXTURE only for a non-blank id, so backdrop is not null here;
			// an id that fails to parse falls through to the stars texture.
			ResourceLocation id = ResourceLocation.tryParse(backdrop.trim().toLowerCase(Locale.ROOT));
			if (id != null) {
				String path = id.getPath();
				return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
						path.endsWith(".png") ? path : "textures/" + path + ".png");
			}
		}
		String texture = switch (kind) {
			case GRID -> "textures/block/smooth_stone.png";
			case MEADOW -> "textures/block/moss_block.png";
			case CAVE -> "textures/block/deepslate.png";
			case NETHER -> "textures/gui/advancements/backgrounds/nether.png";
			case END -> "textures/gui/advancements/backgrounds/end.png";
			case OCEAN -> "textures/block/dark_prismarine.png";
			case PARCHMENT -> "textures/block/stripped_birch_log.png";
			case WORKSHOP -> "textures/block/spruce_planks.png";
			default -> "textures/gui/advancements/backgrounds/stone.png";
		};
		return ResourceLocation.withDefaultNamespace(texture);
	}

	/**
	 * The flat fill beneath each motif: the theme background darkened toward
	 * black, tinted by the kind's own color (or a touch of the chapter's
	 * accent for the grid and the stars).
	 */
	public static int ground(Kind kind, int accent) {
		Palette p = Theme.current().palette();
		// Darken the theme background 28% toward black before tinting, so every kind sits below
		// the panels drawn over it.
		int base = Colors.mix(p.bg(), 0xFF000000, 0.28F);
		return switch (kind) {
			case GRID -> Colors.mix(base, accent, 0.05F);
			case MEADOW -> Colors.mix(base, 0xFF2E5A2A, 0.2F);    // moss green
			case CAVE -> Colors.mix(base, 0xFF2B2A33, 0.3F);      // deepslate grey
			case NETHER -> Colors.mix(base, 0xFF6A1A10, 0.24F);   // nether red
			case END -> Colors.mix(base, 0xFF3A2456, 0.3F);       // end violet
			case OCEAN -> Colors.mix(base, 0xFF103E5E, 0.32F);    // deep sea blue
			case PARCHMENT -> Colors.mix(base, 0xFF6A5030, 0.22F); // parchment brown
			case WORKSHOP -> Colors.mix(base, 0xFF2A3644, 0.34F); // slate blue
			default -> Colors.mix(base, accent, 0.04F);
		};
	}

	/** The view's ground, made opaque. */
	public static int ground(QuestPainter.View view) {
		// Forced opaque because the theme background, once mixed, may carry alpha, and the ground
		// has to cover what is beneath the page.
		return ground(kind(view.chapter()), view.accent()) | 0xFF000000;
	}

	/** The backdrop over the whole of a view's page, ground included. */
	public static void draw(GuiGraphics g, QuestPainter.View v, float unit) {
		draw(g, v, unit, 0);
	}

	/**
	 * The time-driven backdrop over a view's page. With {@code over} zero the
	 * ground is drawn first; otherwise the ground is skipped and {@code over}
	 * is the color the workshop gears punch their holes with.
	 */
	public static void draw(GuiGraphics g, QuestPainter.View v, float unit, int over) {
		Theme t = Theme.current();
		Rect a = v.area();
		Kind kind = kind(v.chapter());
		float time = v.seconds();
		// Zero doubles as "draw the ground"; a caller drawing over its own page passes its ground
		// color, which is also used for the gear holes.
		boolean ground = over == 0;
		float ox = a.x() + a.w() / 2f - v.camX() * unit;
		float oy = a.y() + a.h() / 2f - v.camY() * unit;

		// Vanilla and texture backdrops tile a texture as the ground (dimmer
		// outside Vanilla); other themes fill the page with their flat ground.
		if (t.isVanilla() || kind == Kind.TEXTURE) {
			if (ground) tiles(g, a, texture(v.chapter() == null ? null : v.chapter().backdrop),
					ox, oy, Mth.clamp(v.zoom(), 0.5F, 2F), t.isVanilla() ? 0.42F : 0.3F);
			if (kind == Kind.TEXTURE) {
				// A texture backdrop gets only a faint white dot lattice on top.
				dots(g, a, ox, oy, unit, Colors.withAlpha(0xFFFFFFFF, 40));
				// Texture backdrops stop here, with no motif over the tiles.
				return;
			}
		} else if (ground) {
			g.fill(a.x(), a.y(), a.right(), a.bottom(), t.panel(ground(kind, v.accent())));
		}

		int accent = v.accent();
		switch (kind) {
			case GRID -> grid(g, a, ox, oy, unit, time, accent, 22, 48);
			case MEADOW -> meadow(g, a, ox, oy, unit, time);
			case CAVE -> cave(g, a, ox, oy, unit, time);
			case NETHER -> nether(g, a, ox, oy, unit, time);
			case END -> end(g, a, ox, oy, unit, time);
			case OCEAN -> ocean(g, a, ox, oy, unit, time);
			case PARCHMENT -> parchment(g, a, ox, oy, unit, time);
			case WORKSHOP -> workshop(g, a, ox, oy, unit, time, accent,
					// Gear holes: the caller's color when drawn over a page,
					// none under Vanilla, otherwise the themed ground.
					!ground ? over
							: t.isVanilla() ? 0
									: t.panel(ground(Kind.WORKSHOP, accent)));
			default -> stars(g, a, ox, oy, unit, time, accent);
		}
	}

	/**
	 * The view's ground alone, faded by {@code alpha}: the flat fill, or the
	 * texture tiles under Vanilla and for texture backdrops. Nothing is drawn
	 * when {@code alpha} is practically zero.
	 */
	public static void veil(GuiGraphics g, QuestPainter.View v, float unit, float alpha) {
		// Below about 1/255 alpha nothing would show, so the draw is skipped.
		if (alpha <= 0.004F) return;
		Theme t = Theme.current();
		Rect a = v.area();
		Kind kind = kind(v.chapter());
		if (t.isVanilla() || kind == Kind.TEXTURE) {
			float ox = a.x() + a.w() / 2f - v.camX() * unit;
			float oy = a.y() + a.h() / 2f - v.camY() * unit;
			tiles(g, a, texture(v.chapter() == null ? null : v.chapter().backdrop),
					ox, oy, Mth.clamp(v.zoom(), 0.5F, 2F), t.isVanilla() ? 0.42F : 0.3F, alpha);
		} else {
			g.fill(a.x(), a.y(), a.right(), a.bottom(), Colors.scaleAlpha(ground(v), alpha));
		}
	}

	/**
	 * A 16px texture tiled across the viewport, kept aligned to the world by
	 * wrapping the origin against the pan; {@code scale} sizes the tiles and
	 * {@code light} dims them.
	 */
	private static void tiles(GuiGraphics g, Rect a, ResourceLocation texture, float ox, float oy, float scale, float light) {
		tiles(g, a, texture, ox, oy, scale, light, 1f);
	}

	/** As {@link #tiles(GuiGraphics, Rect, ResourceLocation, float, float, float, float)}, faded by {@code alpha}. */
	private static void tiles(GuiGraphics g, Rect a, ResourceLocation texture,
							  float ox, float oy, float scale, float light, float alpha) {
		float tile = 16f * scale;
		// Wrap the viewport's offset from the world origin into [0, tile), adding tile once
		// because Java's % keeps the sign; e.g. a.x()=0, ox=-5, tile=16 gives u=11, so the blit
		// starts 11px left of the edge and stays aligned to the world.
		float u = ((a.x() - ox) % tile + tile) % tile;
		float v = ((a.y() - oy) % tile + tile) % tile;
		g.setColor(light, light, light, alpha);
		RenderSystem.enableBlend();
		g.pose().pushPose();
		g.pose().translate(a.x() - u, a.y() - v, 0);
		g.pose().scale(scale, scale, 1);
		// The blit runs in scaled space, so the pixel extent is divided by scale; the extra tile
		// covers the shift by u and v, and UVs past 16 repeat the 16px texture across the area.
		int w = (int) Math.ceil((a.w() + tile) / scale);
		int h = (int) Math.ceil((a.h() + tile) / scale);
		g.blit(texture, 0, 0, 0f, 0f, w, h, 16, 16);
		g.pose().popPose();
		// Restore the shader color and blend state so later fills are not tinted or faded by the
		// dimming.
		g.setColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();
	}

	/**
	 * One-pixel dots on the world grid points inside the viewport; skipped
	 * entirely when the cells are smaller than 12 pixels.
	 */
	private static void dots(GuiGraphics g, Rect a, float ox, float oy, float unit, int color) {
		// Below 12px the dots would crowd into a tint, so none are drawn.
		if (unit < 12f) return;
		int firstX = (int) Math.floor((a.x() - ox) / unit);
		int lastX = (int) Math.ceil((a.right() - ox) / unit);
		int firstY = (int) Math.floor((a.y() - oy) / unit);
		int lastY = (int) Math.ceil((a.bottom() - oy) / unit);
		for (int cy = firstY; cy <= lastY; cy++) {
			int y = Math.round(oy + cy * unit);
			for (int cx = firstX; cx <= lastX; cx++) {
				int x = Math.round(ox + cx * unit);
				g.fill(x, y, x + 1, y + 1, color);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Particle fields: every element is seeded from a stable hash of its
	// index and placed from the camera and the elapsed time alone.
	// ---------------------------------------------------------------------

	/** Stable per-index pseudo-random in [0,1): the field's seed. */
	private static float rnd(int i, int salt) {
		// Mixes the index and salt into one int; the multiplications overflow and wrap on purpose,
		// so the same (i, salt) always gives the same value on every frame.
		int h = i * 0x9E3779B1 + salt * 0x85EBCA6B;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// Keep the low 24 bits and divide by 2^24: the result is exact in a float and stays
		// strictly below 1.
		return (h & 0xFFFFFF) / 16777216f;
	}

	/** Wrap {@code v} into {@code [0, span)} (Java's {@code %} keeps sign). */
	private static float wrap(float v, float span) {
		float m = v % span;
		return m < 0 ? m + span : m;
	}

	/** A 0..1 sine pulse at {@code cycles} per second. */
	private static float pulse(float time, float cycles, float phase) {
		return 0.5f + 0.5f * Mth.sin((time * cycles + phase) * (float) (2 * Math.PI));
	}

	private static void px(GuiGraphics g, float x, float y, int size, int color) {
		int ix = Math.round(x);
		int iy = Math.round(y);
		g.fill(ix, iy, ix + size, iy + size, color);
	}

	/** A glint's plus, {@code arm} pixels to each side of the center square. */
	private static void glint(GuiGraphics g, float x, float y, int arm, int color) {
		int ix = Math.round(x);
		int iy = Math.round(y);
		g.fill(ix - arm, iy, ix + arm + 1, iy + 1, color);
		g.fill(ix, iy - arm, ix + 1, iy + arm + 1, color);
	}

	/**
	 * Render a wrapping field: {@code count} seeded elements, each shifted by
	 * parallax times the camera plus its own drift times elapsed time,
	 * wrapped around a 12px margin so they enter and exit offscreen.
	 */
	private static void scatter(Rect a, int count, int salt, float ox, float oy,
								float parallax, float driftX, float driftY, float time,
								Each each) {
		float w = a.w() + 24;
		float h = a.h() + 24;
		// Each coordinate wraps over the area plus 12px on each side, so an element leaves one
		// edge offscreen and comes back at the other; each element's drift speed is scaled by
		// 0.6..1.4 from its own seed.
		for (int i = 0; i < count; i++) {
			float x = a.x() - 12 + wrap(rnd(i, salt) * w + ox * parallax
					+ driftX * time * (0.6f + 0.8f * rnd(i, salt + 2)), w);
			float y = a.y() - 12 + wrap(rnd(i, salt + 1) * h + oy * parallax
					+ driftY * time * (0.6f + 0.8f * rnd(i, salt + 3)), h);
			each.at(i, x, y);
		}
	}

	private interface Each {
		void at(int i, float x, float y);
	}

	// ---------------------------------------------------------------------
	// The motifs.
	// ---------------------------------------------------------------------

	/**
	 * The sky: a lattice of quiet dots, two parallax layers of twinkling
	 * stars, and a shooting star every eleven seconds.
	 */
	private static void stars(GuiGraphics g, Rect a, float ox, float oy, float unit, float time, int accent) {
		// Stronger dots once the cells are large.
		dots(g, a, ox, oy, unit, Colors.withAlpha(Theme.current().palette().borderStrong(),
				unit >= 18f ? 80 : 48));

		// Far stars: the quiet bulk of the sky.
		int far = Colors.mix(0xFFC8D0E0, accent, 0.25f);
		scatter(a, 70, 11, ox, oy, 0.12f, 0, 0, time, (i, x, y) -> {
			float tw = pulse(time, 0.12f + 0.2f * rnd(i, 5), rnd(i, 6));
			int alpha = Math.round(40 + 112 * tw);
			px(g, x, y, 1, Colors.withAlpha(far, alpha));
		});

		// Near stars: fewer, brighter, drifting, flashing at their peak.
		int near = Colors.mix(0xFFFFFFFF, accent, 0.15f);
		scatter(a, 14, 21, ox, oy, 0.3f, 1.6f, 0.5f, time, (i, x, y) -> {
			float tw = pulse(time, 0.1f + 0.1f * rnd(i, 7), rnd(i, 8));
			// The plus shows only in the top 14% of the pulse, fading in from zero alpha at 0.86
			// to 208 at the peak.
			if (tw > 0.86f) {
				glint(g, x, y, 1, Colors.withAlpha(near, Math.round(208 * (tw - 0.86f) / 0.14f)));
			}
			px(g, x, y, 1, Colors.withAlpha(near, Math.round(96 + 128 * tw)));
		});

		// Shooting star: once per cycle a streak crosses for 0.9 seconds,
		// its start and direction seeded by the cycle number.
		float every = 11f;
		float cycle = (float) Math.floor(time / every);
		// Seconds into the current 11s cycle, measured in streak lengths: t runs 0..1 over the
		// first 0.9s, and the streak is hidden for the rest of the cycle.
		float t = (time - cycle * every) / 0.9f;
		// time > 0 keeps the streak from flashing when the page opens at time zero.
		if (t < 1f && time > 0) {
			int c = (int) cycle;
			float sx = a.x() + a.w() * (0.15f + 0.7f * rnd(c, 31));
			float sy = a.y() + a.h() * (0.05f + 0.4f * rnd(c, 32));
			float dx = 150f * (rnd(c, 33) < 0.5f ? 1f : -1f);
			float dy = 55f;
			float fade = Mth.sin(t * (float) Math.PI);
			for (int k = 0; k < 4; k++) {
				// Four trailing segments, each 0.035 streak lengths behind the last and a quarter
				// fainter; clamping at 0 keeps the tail from reaching back past the start point.
				float t0 = Math.max(0, t - 0.035f * (k + 1));
				float t1 = Math.max(0, t - 0.035f * k);
				CanvasDraw.line(g, sx + dx * t0, sy + dy * t0, sx + dx * t1, sy + dy * t1,
						1, Colors.withAlpha(near, Math.round(192 * fade * (1 - k * 0.25f))));
			}
		}
	}

	/**
	 * The blueprint lattice: grid lines at minor/major cells
	 * ({@code thin}/{@code strong} alpha), with a bright band sweeping
	 * across the vertical lines on a slow loop.
	 */
	private static void grid(GuiGraphics g, Rect a, float ox, float oy, float unit, float time, int accent,
							 int thin, int strong) {
		int line = Colors.mix(0xFFFFFFFF, accent, 0.5f);
		boolean fine = unit >= 14f;
		// Under 14px per cell only every fourth world line is drawn, and all of them are major.
		float step = fine ? unit : unit * 4f;
		// Below 10px between lines the lattice would read as a flat tint, so nothing is drawn;
		// e.g. unit 2 gives step 8, which is skipped.
		if (step < 10f) return;
		int firstX = (int) Math.floor((a.x() - ox) / step);
		int lastX = (int) Math.ceil((a.right() - ox) / step);
		int firstY = (int) Math.floor((a.y() - oy) / step);
		int lastY = (int) Math.ceil((a.bottom() - oy) / step);
		// The band wraps over the width plus 120px on each side, so it enters and leaves
		// offscreen; at 22px/s a 400px page loops in about 29s.
		float band = a.x() + wrap(time * 22f, a.w() + 240f) - 120f;
		for (int cx = firstX; cx <= lastX; cx++) {
			int x = Math.round(ox + cx * step);
			// floorMod keeps negative cell indices on the same every-fourth pattern as positive
			// ones.
			boolean major = !fine || Math.floorMod(cx, 4) == 0;
			// The glow falls off linearly to zero 90px from the band's center, so it at most
			// doubles a line's alpha.
			float glow = Math.max(0, 1 - Math.abs(x - band) / 90f);
			g.fill(x, a.y(), x + 1, a.bottom(),
					Colors.withAlpha(line, Math.round((major ? strong : thin) * (1 + glow))));
		}
		for (int cy = firstY; cy <= lastY; cy++) {
			int y = Math.round(oy + cy * step);
			boolean major = !fine || Math.floorMod(cy, 4) == 0;
			g.fill(a.x(), y, a.right(), y + 1, Colors.withAlpha(line, major ? strong : thin));
		}
	}

	/**
	 * A green wash over the lower half of the page, pollen drifting across
	 * it, and fireflies wandering around their spawn points and blinking.
	 */
	private static void meadow(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// Green fading in toward the bottom of the page.
		int sky = 0x00407A32;
		int earth = 0x38407A32;
		g.fillGradient(a.x(), a.y() + a.h() / 2, a.right(), a.bottom(), sky, earth);

		dots(g, a, ox, oy, unit, 0x3890C070);

		// Pollen: specks drifting sideways and bobbing.
		int dust = 0xFFE8F0B0;
		scatter(a, 34, 41, ox, oy, 0.45f, 5f, -1.4f, time, (i, x, y) -> {
			float drift = 3f * Mth.sin(time * 0.7f + i);
			px(g, x, y + drift, 1, Colors.withAlpha(dust, Math.round(48 + 80 * rnd(i, 9))));
		});

		// Fireflies: a wandering path and a blink, both from the clock.
		int warm = 0xFFF0FF90;
		int halo = 0xFFD8F060;
		scatter(a, 16, 51, ox, oy, 0.7f, 0, 0, time, (i, x, y) -> {
			// Wander around the spawn point.
			float px = x + 14f * Mth.sin(time * (0.21f + 0.2f * rnd(i, 1)) + i * 1.7f);
			float py = y + 9f * Mth.sin(time * (0.33f + 0.2f * rnd(i, 2)) + i * 0.6f);
			// Blink: dark below a quarter of the pulse.
			float lit = pulse(time, 0.22f + 0.2f * rnd(i, 3), rnd(i, 4));
			// Each firefly is dark for the first quarter of its pulse; k then rescales the rest to
			// 0..1 for the fade.
			if (lit < 0.25f) return;
			float k = (lit - 0.25f) / 0.75f;
			px(g, px - 1, py - 1, 3, Colors.withAlpha(halo, Math.round(48 * k)));
			px(g, px, py, 1, Colors.withAlpha(warm, Math.round(232 * k)));
		});
	}

	/**
	 * Stone and shadow: a darkness over the top half of the page, still
	 * gravel specks, pale dust drifting down, and gems glinting on their
	 * own jittered periods so they never sync.
	 */
	private static void cave(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// A dark ceiling fading out by mid-page.
		int floor = 0x50000000;
		int roof = 0x00000000;
		g.fillGradient(a.x(), a.y(), a.right(), a.y() + a.h() / 2, floor, roof);
		dots(g, a, ox, oy, unit, 0x30A0A0B0);

		// Gravel: still specks at near parallax.
		scatter(a, 80, 61, ox, oy, 0.85f, 0, 0, time, (i, x, y) -> {
			int alpha = Math.round(40 + 56 * rnd(i, 3));
			int r = rnd(i, 1) < 0.2f ? 2 : 1;
			px(g, x, y, r, Colors.withAlpha(rnd(i, 2) < 0.5f
					? 0xFF8A8A96 : 0xFF50505C, alpha));
		});

		// Pale dust drifting down and swaying.
		int drip = 0xFFC8C0B0;
		scatter(a, 22, 71, ox, oy, 0.4f, 0.8f, 3.5f, time, (i, x, y) -> {
			px(g, x + 2 * Mth.sin(time * 0.5f + i), y, 1,
					Colors.withAlpha(drip, Math.round(36 + 48 * rnd(i, 4))));
		});

		// Gems: a faint dot each, flashing a glint once per period.
		int[] gems = {0xFF6EE6E0, 0xFFF2C94C, 0xFFE05050, 0xFF58D888, 0xFF5878E8};
		scatter(a, 9, 81, ox, oy, 0.85f, 0, 0, time, (i, x, y) -> {
			float period = 3.4f + 3f * rnd(i, 5);
			// The random phase offsets each gem within its own period, so gems with similar
			// periods still flash apart; the glint lasts 0.8s of each 3.4..6.4s period.
			float t = wrap(time + period * rnd(i, 6), period) / 0.8f; // 0..1 across a twinkle, once per period
			int gem = gems[i % gems.length];
			px(g, x, y, 1, Colors.withAlpha(gem, 80));
			if (t < 1f) {
				float k = Mth.sin(t * (float) Math.PI);
				glint(g, x, y, 1, Colors.withAlpha(gem, Math.round(224 * k)));
			}
		});
	}

	/**
	 * A breathing red glow over the lower page, an orange glow at the bottom
	 * rim, and embers rising and flickering, cooling as they climb.
	 */
	private static void nether(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// Red glow breathing in below two fifths of the page.
		int horizon = 0x00C83C10;
		int ash = Colors.withAlpha(0xFFC83C10,
				Math.round(88 * (0.8f + 0.2f * Mth.sin(time * 0.9f))));
		g.fillGradient(a.x(), a.y() + a.h() * 2 / 5, a.right(), a.bottom(), horizon, ash);
		// The magma floor: a band of orange glow rising from the rim.
		int glow = 0xFFFF9020;
		g.fillGradient(a.x(), a.bottom() - a.h() / 6, a.right(), a.bottom(),
				0x00FF9020,
				Colors.withAlpha(glow, Math.round(56 * (0.8f + 0.2f * Mth.sin(time * 0.9f)))));
		dots(g, a, ox, oy, unit, 0x38D06040);

		// Embers: rise, flicker, wrap back to the bottom.
		float h = a.h() + 24;
		scatter(a, 40, 91, ox, oy, 0.5f, 0, -13f, time, (i, x, y) -> {
			// Height fraction over the wrapped span, 24px taller than the page: embers go from
			// yellow at the bottom to dark red by about 83% of the way up, and lose up to three
			// quarters of their alpha.
			float frac = 1f - (y - a.y() + 12) / h;  // 1 at the top, 0 at the bottom
			int color = Colors.lerp(0xFFFFC040, 0xFF8A1C10, Mth.clamp(frac * 1.2f, 0, 1));
			int flicker = Math.round(224 * (1 - frac * 0.75f)
					* (0.6f + 0.4f * pulse(time, 0.8f + rnd(i, 1), rnd(i, 2))));
			px(g, x + 5f * Mth.sin(time * (0.6f + rnd(i, 3)) + i), y,
					rnd(i, 4) < 0.25f ? 2 : 1, Colors.withAlpha(color, flicker));
		});
	}

	/**
	 * The void: distant twinkling pinpricks, nearer drifting motes, and a few
	 * slow glints flashing on their own periods.
	 */
	private static void end(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// Pinpricks: the far layer, barely parallaxed.
		dots(g, a, ox, oy, unit, 0x30C0A0F0);
		scatter(a, 60, 101, ox, oy, 0.1f, 0, 0, time, (i, x, y) -> {
			int glint = rnd(i, 1) < 0.3f ? 0xFFF4F0C0 : 0xFFD0B8F8;
			int alpha = Math.round(48 + 128 * pulse(time, 0.08f + 0.15f * rnd(i, 2), rnd(i, 3)));
			px(g, x, y, 1, Colors.withAlpha(glint, alpha));
		});

		// Motes: nearer, drifting, some two pixels wide.
		int mote = 0xFFB060F0;
		int eye = 0xFF60E8A0;
		scatter(a, 24, 111, ox, oy, 0.35f, -4f, 2.6f, time, (i, x, y) -> {
			int size = rnd(i, 4) < 0.3f ? 2 : 1;
			int alpha = Math.round(80 + 112 * pulse(time, 0.2f + 0.2f * rnd(i, 6), rnd(i, 7)));
			px(g, x, y, size, Colors.withAlpha(rnd(i, 5) < 0.5f ? mote : 0xFF7040C0, alpha));
		});

		// Glints: a few green flashes, each once per its own period.
		scatter(a, 4, 121, ox, oy, 0.2f, 0, 0, time, (i, x, y) -> {
			float period = 5f + 4f * rnd(i, 8);
			// Each glint shows for 1.2s of its own 5..9s period, offset by its seed.
			float t = wrap(time + period * rnd(i, 9), period) / 1.2f;
			if (t < 1f) {
				float k = Mth.sin(t * (float) Math.PI);
				glint(g, x, y, 2, Colors.withAlpha(eye, Math.round(176 * k)));
			}
		});
	}

	/**
	 * The deep: a blue wash at the top darkening toward the bottom, three
	 * wavy caustic bands, and bubbles rising, some drawn as small rings.
	 */
	private static void ocean(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// Blue at the top fading out by mid-page, darkness below.
		int surface = 0x3040A0D0;
		int deep = 0x0040A0D0;
		g.fillGradient(a.x(), a.y(), a.right(), a.y() + a.h() / 2, surface, deep);
		int abyss = 0x00000814;
		int black = 0x70000814;
		g.fillGradient(a.x(), a.y() + a.h() / 2, a.right(), a.bottom(), abyss, black);

		dots(g, a, ox, oy, unit, 0x3060B0E0);

		// Caustics: each band a row of 8px dashes along a moving sine.
		int caustic = 0xFFA0E0FF;
		for (int band = 0; band < 3; band++) {
			float by = a.y() + a.h() * (0.12f + 0.11f * band);
			float weave = 5f;
			int alpha = Math.round(20 + 18 * pulse(time, 0.12f, band * 0.37f));
			// Dashes step 8px across; the last is clipped at the right edge.
			for (int x = a.x(); x < a.right(); x += 8) {
				float y = by + weave * Mth.sin(x * 0.035f + time * (0.5f + 0.13f * band) + band * 2f);
				g.fill(x, Math.round(y), Math.min(a.right(), x + 8), Math.round(y) + 1,
						Colors.withAlpha(caustic, alpha));
			}
		}

		// Bubbles: rising and swaying; some are small rings.
		int bubble = 0xFFB0E8FF;
		scatter(a, 26, 131, ox, oy, 0.5f, 0, -11f, time, (i, x, y) -> {
			float bx = x + 4 * Mth.sin(time * (0.8f + rnd(i, 1)) + i);
			int c = Colors.withAlpha(bubble, Math.round(80 + 96 * rnd(i, 2)));
			if (rnd(i, 3) < 0.3f) {
				int ix = Math.round(bx);
				int iy = Math.round(y);
				// Four 2px edges around a 2x2 empty center make a small ring.
				g.fill(ix, iy - 1, ix + 2, iy, c);
				g.fill(ix, iy + 2, ix + 2, iy + 3, c);
				g.fill(ix - 1, iy, ix, iy + 2, c);
				g.fill(ix + 2, iy, ix + 3, iy + 2, c);
			} else {
				px(g, bx, y, 1, c);
			}
		});
	}

	/**
	 * Old paper: short light and dark strokes fixed in the world, small
	 * plus marks on every other grid point, and a few dust motes drifting
	 * and glowing.
	 */
	private static void parchment(GuiGraphics g, Rect a, float ox, float oy, float unit, float time) {
		// Strokes: short dashes at a fixed world scatter.
		int ink = 0xFF2A1C0C;
		int ghost = 0xFFE8D0A0;
		scatter(a, 110, 141, ox, oy, 1f, 0, 0, time, (i, x, y) -> {
			int c = rnd(i, 1) < 0.5f ? ghost : ink;
			int len = 1 + (int) (rnd(i, 2) * 3);
			g.fill(Math.round(x), Math.round(y), Math.round(x) + len, Math.round(y) + 1,
					Colors.withAlpha(c, Math.round(20 + 28 * rnd(i, 3))));
		});

		// Plus marks on grid points, checkerboard-wise.
		if (unit >= 14f) {
			int lattice = 0x48E0C890;
			int firstX = (int) Math.floor((a.x() - ox) / unit);
			int lastX = (int) Math.ceil((a.right() - ox) / unit);
			int firstY = (int) Math.floor((a.y() - oy) / unit);
			int lastY = (int) Math.ceil((a.bottom() - oy) / unit);
			for (int cy = firstY; cy <= lastY; cy++) {
				for (int cx = firstX; cx <= lastX; cx++) {
					// floorMod keeps the checkerboard unbroken across negative cell indices.
					if (Math.floorMod(cx + cy, 2) != 0) continue;  // every other grid point
					int x = Math.round(ox + cx * unit);
					int y = Math.round(oy + cy * unit);
					g.fill(x - 1, y, x + 2, y + 1, lattice);
					g.fill(x, y - 1, x + 1, y + 2, lattice);
				}
			}
		}

		// Dust motes drifting slowly and pulsing.
		int mote = 0xFFFFE8B0;
		scatter(a, 10, 151, ox, oy, 0.3f, 1.2f, 0.9f, time, (i, x, y) -> {
			float lit = pulse(time, 0.15f + 0.1f * rnd(i, 4), rnd(i, 5));
			px(g, x, y, 1, Colors.withAlpha(mote, Math.round(48 + 80 * lit)));
		});
	}

	/**
	 * Three faint turning gears (two meshed at the lower left, one at the
	 * upper right), a blueprint grid over them, and sparks falling in short
	 * arcs. {@code holes} is the color the gears punch their centers with;
	 * a transparent color leaves them solid.
	 */
	private static void workshop(GuiGraphics g, Rect a, float ox, float oy, float unit,
	                             float time, int accent, int holes) {
		int brass = Colors.mix(0xFF8090A8, accent, 0.30f);
		// Gears scale with the page's shorter side, full size from 290px up and never below 0.4.
		float scale = Mth.clamp(Math.min(a.w(), a.h()) / 290f, 0.4f, 1f);

		float cx = a.x() + a.w() * 0.16f + ox * 0.06f;
		float cy = a.y() + a.h() * 0.8f + oy * 0.06f;
		gear(g, cx, cy, 4.6f * scale, time * 9f,
				Colors.withAlpha(brass, 22), holes);
		// The smaller gear turns the opposite way at about 9 × 4.6 / 2.6 degrees per second, so
		// its speed matches the larger one as their sizes differ, and it is offset 11 degrees.
		gear(g, cx + 96f * scale, cy - 64f * scale, 2.6f * scale, -time * 15.9f + 11f,
				Colors.withAlpha(brass, 18), holes);
		gear(g, a.x() + a.w() * 0.88f + ox * 0.06f, a.y() + a.h() * 0.20f + oy * 0.06f,
				3.6f * scale, time * 7f + 5f, Colors.withAlpha(brass, 18), holes);

		grid(g, a, ox, oy, unit, time, accent, 16, 36);

		// Sparks: pixels thrown sideways and falling, fading out.
		int spark = 0xFFFFD890;
		scatter(a, 12, 161, ox, oy, 0.4f, 0, 0, time, (i, x, y) -> {
			float lifetime = 2.6f + 3f * rnd(i, 1);
			// A spark lives 0.7s of each 2.6..5.6s cycle; its fall 12t² - 5t first lifts it up to
			// about 0.5px, then drops it 7px by the end.
			float t = wrap(time + lifetime * rnd(i, 2), lifetime) / 0.7f;
			if (t >= 1f) return;   // between sparks
			float lx = x + 9f * t * (rnd(i, 3) - 0.5f) * 2f;
			float ly = y + 12f * t * t - 5f * t;
			px(g, lx, ly, 1, Colors.withAlpha(spark, Math.round(208 * (1f - t))));
		});
	}

	/** A gear shape with a cross axle; an opaque {@code punch} color fills
	 *  its center disc, leaving a small hub. */
	private static void gear(GuiGraphics g, float cx, float cy, float scale, float deg, int color, int punch) {
		g.pose().pushPose();
		g.pose().translate(cx, cy, 0);
		g.pose().mulPose(Axis.ZP.rotationDegrees(deg));
		g.pose().scale(scale, scale, 1);
		CanvasDraw.shape(g, Quest.Shape.GEAR, 14, color);
		// The top byte is the alpha: a holes color of 0 leaves the gear solid, as under Vanilla.
		if (punch >>> 24 != 0) {   // only a color with some alpha punches the hole
			CanvasDraw.shape(g, Quest.Shape.CIRCLE, 8, punch);
			CanvasDraw.shape(g, Quest.Shape.CIRCLE, 3, color);  // the hub
		}
		g.fill(-8, -1, 9, 1, color);
		g.fill(-1, -8, 1, 9, color);
		g.pose().popPose();
	}

	private Backdrops() {
	}
}

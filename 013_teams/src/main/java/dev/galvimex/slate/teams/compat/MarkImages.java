package dev.galvimex.slate.teams.compat;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.teams.SlateTeams;

import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.jetbrains.annotations.Nullable;

/**
 * The textures the map marks are drawn with. A teammate gets a head texture of its own, redrawn when
 * its skin, color or death changes and otherwise rechecked at a growing interval. Waypoints and pings
 * share cached stills, one per shape, icon and color: a stepped plate or a disc with the icon's glyph
 * from the icon atlas set into its centre.
 */
public final class MarkImages {
	/** The dark rim around heads, plates and discs. */
	private static final int RIM = 0xFF101012;
	/** Texture sizes, in texels on a side. */
	public static final int HEAD_SIZE = 24;
	/**
	 * 28 is the plate's 14 two-texel units.
	 */
	public static final int WAYPOINT_SIZE = 28;
	public static final int PING_SIZE = 32;

	private final String owner;

	private static final class Head {
		final class_2960 location;
		final class_1043 texture;
		/** What the texture was last drawn out of, so it is only ever sent again when something shows. */
		class_2960 skin;
		int color;
		int drawn;
		boolean dead;
		/** Ticks until the skin is looked for again — soon for a new face, slower and slower while it holds. */
		int check;
		int interval;

		Head(class_2960 location, class_1043 texture) {
			this.location = location;
			this.texture = texture;
		}
	}

	/**
	 * The map is keyed by identity, because MapMarks keeps handing back the same mark object while
	 * it stands.
	 */
	private final Map<MapMark, Head> heads = new IdentityHashMap<>();
	private final Map<Long, class_2960> stills = new HashMap<>();
	private int made;
	/** The icon atlas, read once and kept until {@link #clear()}. */
	@Nullable
	private class_1011 glyphs;
	private boolean glyphsTried;

	public MarkImages(String owner) {
		this.owner = owner;
	}

	/** The head a teammate stamps down, made and laid out its first time through. */
	public class_2960 head(MapMark mark) {
		Head head = heads.get(mark);
		if (head == null) {
			class_1043 texture = new class_1043(new class_1011(HEAD_SIZE, HEAD_SIZE, true));
			// The counter is shared with stills, so every texture location under this owner is
			// unique.
			head = new Head(SlateTeams.id("map/" + owner + "/head/" + made++), texture);
			class_310.method_1551().method_1531().method_4616(head.location, texture);
			heads.put(mark, head);
			draw(head, mark);
		}
		return head.location;
	}

	public void tick() {
		for (Map.Entry<MapMark, Head> e : heads.entrySet()) {
			MapMark mark = e.getKey();
			Head head = e.getValue();
			boolean changed = head.color != mark.color || head.dead != mark.dead || !mark.skin().equals(head.skin);
			// The countdown runs out on a quiet head too, so a skin that loads late still gets
			// picked up.
			if (changed || --head.check <= 0) draw(head, mark);
		}
	}

	/** Redraw the head, and upload the texture only if the picture came out different. */
	private static void draw(Head head, MapMark mark) {
		class_1011 out = head.texture.method_4525();
		if (out == null) return;
		class_2960 skin = mark.skin();
		// A new skin is checked again after 20 ticks; a steady one less and less often, up to 200.
		boolean changedSkin = !skin.equals(head.skin);
		head.skin = skin;
		head.color = mark.color;
		head.dead = mark.dead;
		// A steady skin is checked again after 20, 40, 80, 160, then 200 ticks. A new skin goes
		// back to 20.
		head.interval = changedSkin ? 20 : Math.min(200, Math.max(20, head.interval * 2));
		head.check = head.interval;
		// An unchanged picture is not uploaded again.
		int drawn = compose(out, skin, mark.color, mark.dead);
		if (drawn == head.drawn) return;
		head.drawn = drawn;
		head.texture.method_4524();
	}

	/** Draw the head into {@code out} and return a hash of the result, so an unchanged one may stay where it is. */
	private static int compose(class_1011 out, class_2960 skin, int rgb, boolean dead) {
		// The outer two texels are the rim. Everything inside is the ring color until the face
		// covers the middle.
		int rim = abgr(RIM), ring = abgr(0xFF000000 | rgb);
		for (int y = 0; y < HEAD_SIZE; y++) {
			for (int x = 0; x < HEAD_SIZE; x++) {
				boolean edge = x < 2 || y < 2 || x >= HEAD_SIZE - 2 || y >= HEAD_SIZE - 2;
				out.method_4305(x, y, edge ? rim : ring);
			}
		}
		// try-with-resources closes the downloaded copy once the face is taken from it.
		try (class_1011 head = download(skin)) {
			if (head != null) face(out, head, dead);
		} catch (Throwable ignored) {
			// The skin could not be read back: the plain ring stays.
		}
		int h = 1;
		for (int y = 0; y < HEAD_SIZE; y++) {
			for (int x = 0; x < HEAD_SIZE; x++) h = h * 31 + out.method_4315(x, y);
		}
		return h;
	}

	/** The face with its hat layer over it, dimmed when the player is dead. */
	private static void face(class_1011 out, class_1011 head, boolean dead) {
		// A high-resolution skin is a whole multiple of 64 wide; the vanilla face positions scale with it.
		int scale = Math.max(1, head.method_4307() / 64);
		// The hat layer is read only when the skin is at least 64 scaled units tall.
		boolean hat = head.method_4323() >= 64 * scale;
		for (int v = 0; v < 8; v++) {
			for (int u = 0; u < 8; u++) {
				int c = head.method_4315((8 + u) * scale, (8 + v) * scale);
				if (hat) {
					int over = head.method_4315((40 + u) * scale, (8 + v) * scale);
					if (over >>> 24 != 0) c = blend(c, over);
				}
				// A transparent face texel becomes rim-dark, so there are no holes in the head.
				if (c >>> 24 == 0) c = abgr(RIM);
				if (dead) c = blend(c, abgr(0xB0101012));
				c |= 0xFF000000;
				// Each skin pixel becomes a 2×2 block, centred inside the ring.
				for (int dy = 0; dy < 2; dy++) {
					// 8 face texels at 2 each make 16. Starting at 4, they fill 4..19 of the 24,
					// leaving the ring and rim around them.
					for (int dx = 0; dx < 2; dx++) out.method_4305(4 + u * 2 + dx, 4 + v * 2 + dy, c);
				}
			}
		}
	}

	/** The skin, read back from the GPU as pixels this can index; null if the texture is not skin-sized. */
	@Nullable
	private static class_1011 download(class_2960 skin) {
		class_1060 textures = class_310.method_1551().method_1531();
		class_1044 texture = textures.method_4619(skin);
		// The texture is bound first, because the queries below read the bound GL_TEXTURE_2D: 4096
		// is its width and 4097 its height at level 0.
		texture.method_23207();
		int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
		int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
		// Only textures between 64×32 and 1024×1024 are read back.
		if (w < 64 || h < 32 || w > 1024 || h > 1024) return null;
		class_1011 image = new class_1011(w, h, false);
		// Mip level 0 is copied into the image.
		image.method_4327(0, false);
		return image;
	}

	/** A waypoint's still: a stepped plate in its color with its icon, or the pin when it has none. */
	public class_2960 waypoint(MapMark mark) {
		return still(0, mark, WAYPOINT_SIZE);
	}

	/** A ping's still: a disc in its color with its icon, drawn once and reused. */
	public class_2960 ping(MapMark mark) {
		return still(1, mark, PING_SIZE);
	}

	private class_2960 still(int shape, MapMark mark, int size) {
		Icon icon = mark.icon == null ? Icon.PIN : mark.icon;
		// The shape sits above bit 48, the icon ordinal in bits 24..47 and the color in the low 24
		// bits. Equal keys share one texture.
		long id = (long) shape << 48 | (long) icon.ordinal() << 24 | (mark.color & 0xFFFFFF);
		class_2960 location = stills.get(id);
		if (location == null) {
			class_1011 image = new class_1011(size, size, true);
			if (shape == 0) plate(image, mark.color);
			else disc(image, mark.color);
			glyph(image, icon, mark.color);
			location = SlateTeams.id("map/" + owner + "/still/" + made++);
			class_310.method_1551().method_1531().method_4616(location, new class_1043(image));
			stills.put(id, location);
		}
		return location;
	}

	/**
	 * The waypoint's plate, in units of two texels: a dark rim 14 units square with chamfered corners,
	 * and the fill 12 units square inside it.
	 */
	private static void plate(class_1011 out, int rgb) {
		int rim = abgr(RIM);
		int fill = abgr(0xFF000000 | rgb);
		for (int y = 0; y < WAYPOINT_SIZE; y++) {
			for (int x = 0; x < WAYPOINT_SIZE; x++) {
				int ux = x / 2, uy = y / 2;
				// The fill is offset one unit, so its 12-unit square sits inside the 14-unit rim.
				// Texels outside both stay transparent.
				out.method_4305(x, y, stepped(ux - 1, uy - 1, 12, 2) ? fill : stepped(ux, uy, 14, 3) ? rim : 0);
			}
		}
	}

	/**
	 * Whether a texel of a {@code size}-square is kept, with a {@code r}-stepped chamfer at the corners:
	 * its row is trimmed toward the centre by however far up or down it sits.
	 */
	private static boolean stepped(int x, int y, int size, int r) {
		if (x < 0 || y < 0 || x >= size || y >= size) return false;
		// With size 14 and r 3, rows 0, 1 and 2 are trimmed by 3, 2 and 1, and row 13 by 3.
		int inset = y < r ? r - y : y >= size - r ? r - (size - 1 - y) : 0;
		return x >= inset && x < size - inset;
	}

	/** The ping's disc: the fill, a dark rim around it and a translucent halo ring further out. */
	private static void disc(class_1011 out, int rgb) {
		int rim = abgr(RIM);
		int fill = abgr(0xFF000000 | rgb);
		int halo = abgr(0x90000000 | rgb);
		// 15.5 puts the centre between the four middle texels, so the disc is symmetric.
		float c = PING_SIZE / 2f - 0.5f;
		for (int y = 0; y < PING_SIZE; y++) {
			for (int x = 0; x < PING_SIZE; x++) {
				double d = Math.hypot(x - c, y - c);
				// The fill runs to radius 9.5 and the rim to 11.5. After a gap, the halo runs from
				// 13 to under 15.
				out.method_4305(x, y, d <= 9.5 ? fill : d <= 11.5 ? rim : d >= 13 && d < 15 ? halo : 0);
			}
		}
	}

	/** The icon set into an icon's worth of the centre, in the tone its colour calls for, anti-aliasing and all. */
	private void glyph(class_1011 out, Icon icon, int rgb) {
		class_1011 atlas = glyphs();
		if (atlas == null) return;
		int tint = Colors.readableOn(0xFF000000 | rgb);
		// The glyph is a 16-texel square centred in the still: left is 6 for 28, 8 for 32.
		int left = (out.method_4307() - 16) / 2;
		int top = (out.method_4323() - 16) / 2;
		for (int v = 0; v < 16; v++) {
			for (int u = 0; u < 16; u++) {
				int a = atlas.method_4315(icon.u() + u, icon.v() + v) >>> 24;
				if (a == 0) continue;
				out.method_4305(left + u, top + v,
						blend(out.method_4315(left + u, top + v), abgr(Colors.withAlpha(tint, a))));
			}
		}
	}

	@Nullable
	private class_1011 glyphs() {
		// glyphsTried stops a failed read from being retried for every still until clear() resets
		// it.
		if (glyphs == null && !glyphsTried) {
			glyphsTried = true;
			try {
				class_3298 resource = class_310.method_1551().method_1478().getResourceOrThrow(Icons.ATLAS);
				try (InputStream in = resource.method_14482()) {
					glyphs = class_1011.method_4309(in);
				}
			} catch (Exception e) {
				// Without the atlas the stills are drawn without glyphs.
				SlateTeams.LOGGER.warn("[Slate Teams] the glyphs could not be read for the map's waypoints and pings: {}", e.toString());
			}
			return glyphs;
		}
		return glyphs;
	}

	public void release(MapMark mark) {
		Head head = heads.remove(mark);
		if (head != null) class_310.method_1551().method_1531().method_4615(head.location);
	}

	public void clear() {
		class_1060 textures = class_310.method_1551().method_1531();
		for (Head head : heads.values()) textures.method_4615(head.location);
		heads.clear();
		for (class_2960 location : stills.values()) textures.method_4615(location);
		stills.clear();
		if (glyphs != null) {
			glyphs.close();
			glyphs = null;
		}
		glyphsTried = false;
	}

	/** ARGB to the ABGR a GL texture is read with. */
	private static int abgr(int argb) {
		// Red and blue swap places; alpha and green stay.
		return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	/** "over" alpha-blended onto "under"; both are ABGR. */
	private static int blend(int under, int over) {
		int a = over >>> 24;
		if (a >= 0xFF) return over;
		if (a == 0) return under;
		int r = (((over) & 0xFF) * a + ((under) & 0xFF) * (0xFF - a)) / 0xFF;
		int g = (((over >> 8) & 0xFF) * a + ((under >> 8) & 0xFF) * (0xFF - a)) / 0xFF;
		int b = (((over >> 16) & 0xFF) * a + ((under >> 16) & 0xFF) * (0xFF - a)) / 0xFF;
		int ua = under >>> 24;
		// The result's alpha is "over" composited onto the under alpha, in the same 0..255 scale.
		int oa = a + ua * (0xFF - a) / 0xFF;
		return (oa << 24) | (b << 16) | (g << 8) | r;
	}
}

package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.hud.SlateHud;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.BossEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A bar's background, recoloured to the theme's inks.
 *
 * <p>The sprite comes from the resource pack, or else is cut from the old icon
 * sheet. Every failure falls back to the game's own drawing.</p>
 */
final class BarGround extends AbstractTexture {
	static final int WIDTH = 182;
	static final int HEIGHT = 5;

	private static final ResourceLocation ICONS =
			ResourceLocation.withDefaultNamespace("textures/gui/icons.png");

	private static final ResourceLocation BARS =
			ResourceLocation.withDefaultNamespace("textures/gui/bars.png");

	static final BarGround EXPERIENCE = new BarGround("hud/experience_bar_background", ICONS, 0, 64);

	static final BarGround JUMP = new BarGround("hud/jump_bar_background", ICONS, 0, 84);

	private static final BarGround[] BOSS = bossBars();

	private final ResourceLocation id;
	private final ResourceLocation file;
	private final ResourceLocation sheet;
	private final int sheetU;
	private final int sheetV;

	private boolean registered;
	private boolean there;
	private int dark;
	private int light;
	private int pixelsWide = WIDTH;
	private int pixelsHigh = HEIGHT;

	private BarGround(String sprite, ResourceLocation sheet, int sheetU, int sheetV) {
		this.id = ResourceLocation.fromNamespaceAndPath(SlateHud.MOD_ID, "ground/" + sprite);
		this.file = ResourceLocation.withDefaultNamespace("textures/gui/sprites/" + sprite + ".png");
		this.sheet = sheet;
		this.sheetU = sheetU;
		this.sheetV = sheetV;
	}

	/** One background per boss-bar colour, each cut from its row of the bars sheet. */
	private static BarGround[] bossBars() {
		BossEvent.BossBarColor[] colors = BossEvent.BossBarColor.values();
		BarGround[] out = new BarGround[colors.length];
		for (BossEvent.BossBarColor color : colors) {
			// Indexed by ordinal; row n of the bars sheet lies 10 pixels below row n-1.
			out[color.ordinal()] = new BarGround("boss_bar/" + color.getName() + "_background", BARS,
					0, color.ordinal() * 10);
		}
		return out;
	}

	static BarGround boss(BossEvent.BossBarColor color) {
		return BOSS[color.ordinal()];
	}

	/**
	 * Registers the texture on first use and recolours it whenever the inks change,
	 * then draws it.
	 *
	 * @return whether there is a texture to draw; {@code false} means the game's own
	 */
	boolean draw(GuiGraphics g, HudInks inks, int x, int y) {
		int d = inks.ground;
		int l = inks.track;
		// Registering makes the texture manager call load itself; later only a change of ink
		// reloads the image.
		if (!registered) {
			registered = true;
			dark = d;
			light = l;
			Minecraft.getInstance().getTextureManager().register(id, this);
		} else if (d != dark || l != light) {
			dark = d;
			light = l;
			load(Minecraft.getInstance().getResourceManager());
		}
		if (!there) {
			return false;
		}
		// Draws 182 by 5 on screen whatever the pixel size, so a sheet at scale 2 is drawn at half
		// size.
		g.blit(id, x, y, WIDTH, HEIGHT, 0.0F, 0.0F, pixelsWide, pixelsHigh, pixelsWide, pixelsHigh);
		return true;
	}

	@Override
	public void load(ResourceManager manager) {
		// Cleared first, so any failure below leaves draw returning false.
		there = false;
		try (NativeImage picture = read(manager)) {
			if (picture == null) {
				return;
			}
			recolour(picture);
			/// binds and sizes the texture before the upload
			TextureUtil.prepareImage(getId(), picture.getWidth(), picture.getHeight());
			picture.upload(0, 0, 0, false);
			pixelsWide = picture.getWidth();
			pixelsHigh = picture.getHeight();
			there = true;
		} catch (Exception e) {
			SlateHud.LOGGER.warn("[Slate HUD] cannot recolour {}: the game's own is drawn ({})", file, e.toString());
		}
	}

	/** The pack's own sprite, else the cut from the old sheet, else nothing. */
	@Nullable
	private NativeImage read(ResourceManager manager) throws Exception {
		Optional<Resource> own = manager.getResource(file);
		if (own.isPresent()) {
			try (InputStream in = own.get().open()) {
				return NativeImage.read(in);
			}
		}
		Optional<Resource> old = manager.getResource(sheet);
		if (old.isEmpty()) {
			return null;
		}
		try (InputStream in = old.get().open(); NativeImage all = NativeImage.read(in)) {
			// A sheet 256 wide has scale 1; one 512 wide has scale 2, giving a 364 by 10 cut from
			// (0, 128) for the experience bar.
			int scale = Math.max(1, all.getWidth() / 256);
			int w = WIDTH * scale;
			int h = HEIGHT * scale;
			int u = sheetU * scale;
			int v = sheetV * scale;
			// A sheet too small for the cut yields no image, and draw falls back to the game's
			// own.
			if (u + w > all.getWidth() || v + h > all.getHeight()) {
				return null;
			}
			NativeImage cut = new NativeImage(w, h, true);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					cut.setPixelRGBA(x, y, all.getPixelRGBA(u + x, v + y));
				}
			}
			return cut;
		}
	}

	/**
	 * Maps the image onto the theme in place, by lightness between the darkest and
	 * lightest opaque pixels. Transparent pixels are left as they are.
	 */
	private void recolour(NativeImage picture) {
		int w = picture.getWidth();
		int h = picture.getHeight();
		int low = 255;
		int high = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = picture.getPixelRGBA(x, y);
				// Alpha sits in the top byte in both ABGR and ARGB, so the unsigned shift reads it
				// either way.
				if (p >>> 24 == 0) {
					continue;
				}
				int lum = lightness(p);
				if (lum < low) {
					low = lum;
				}
				if (lum > high) {
					high = lum;
				}
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = picture.getPixelRGBA(x, y);
				int alpha = p >>> 24;
				if (alpha == 0) {
					continue;
				}
				// A flat image, with every opaque pixel equally light, maps wholly to dark and
				// avoids dividing by zero.
				float t = high > low ? (float) (lightness(p) - low) / (high - low) : 0;
				int c = Colors.mix(dark, light, t);
				/// Colors gives ARGB, the image stores ABGR
				picture.setPixelRGBA(x, y, (alpha << 24) | ((c & 0xff) << 16) | (c & 0xff00) | ((c >> 16) & 0xff));
			}
		}
	}

	/**
	 * Weights are in thousandths, 299 red, 587 green, 114 blue, so pure white gives 255 and pure
	 * black 0. The red is taken from the low byte because the image stores ABGR.
	 */
	private static int lightness(int abgr) {
		return (((abgr) & 0xff) * 299
				+ ((abgr >> 8) & 0xff) * 587
				+ ((abgr >> 16) & 0xff) * 114) / 1000;
	}
}

package dev.galvimex.slate.core.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Regions painted on the map.
 *
 * <p>A module that divides the world into things larger than a {@link MapPoint}
 * registers a {@link Provider}; the first provider with an answer for a chunk
 * wins.</p>
 *
 * <p>Questions are asked per chunk; a provider is free to answer from a grid it
 * precomputed.</p>
 */
public final class MapAreas {

	/**
	 * One painted region.
	 *
	 * @param owner     who it belongs to
	 * @param name      hover text
	 * @param rgb       {@code 0xRRGGBB}
	 * @param fillAlpha 0-255
	 */
	public record Area(String owner, class_2561 name, int rgb, int fillAlpha, int borderAlpha) {}

	public interface Provider {

		String id();

		/** What covers this chunk, {@code null} for nothing. */
		@Nullable Area at(String dimension, int chunkX, int chunkZ);

		/**
		 * Changes whenever this provider's answers do, so a painted image knows
		 * when to throw its tiles away.
		 */
		long revision(String dimension);
	}

	/**
	 * Copy-on-write lets registration happen while another thread iterates during painting.
	 */
	private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

	public static void register(Provider provider) {
		PROVIDERS.add(provider);
	}

	public static boolean any() {
		return !PROVIDERS.isEmpty();
	}

	/**
	 * Providers are asked in registration order, so an earlier provider hides any later one's area
	 * on the same chunk.
	 */
	public static @Nullable Area at(String dimension, int chunkX, int chunkZ) {
		for (Provider p : PROVIDERS) {
			Area a = p.at(dimension, chunkX, chunkZ);
			if (a != null) return a;
		}
		return null;
	}

	/** Combined revision of every provider for {@code dimension}. */
	public static long revision(String dimension) {
		// Order-sensitive mix: with revisions 2 then 5 the result is 2*31+5 = 67. Any change in
		// one provider's revision changes the sum, barring coincidental collisions or overflow
		// wrap.
		long r = 0;
		for (Provider p : PROVIDERS) r = r * 31 + p.revision(dimension);
		return r;
	}

	private MapAreas() {}
}

package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.stage.builds.BuildCache;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.stage.scene.SceneLoader;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * The title scenes this menu can dress, in playing order. Each one has its own scene id, its own
 * {@link #build() build} and its own {@link TitleSet set}.
 *
 * <p>Nothing is discovered. A scene is a fixed id, declared here and loaded from
 * {@code title/<id>}; {@link #offered()} leaves out the ones whose mod is not installed.
 *
 * <p>{@link #CLASSIC} has no set: {@link #create()} gives null for it.
 */
public enum TitleScene {

	/** The Hearth. */
	HEARTH("hearth", HearthSet::new),

	/** The Workshop. */
	WORKSHOP("workshop", WorkshopSet::new),

	/** The Library. */
	LIBRARY("library", LibrarySet::new),

	/** Red Rose Garden. */
	REDROSE("redrose", FileSet::new),

	/** Rungholt. */
	RUNGHOLT("rungholt", FileSet::new),

	/** Skyfort. */
	SKYFORT("skyfort", FileSet::new),

	/** The Floating Island. */
	ISLAND("island", FileSet::new),

	/** The Port. */
	PORT("port", FileSet::new),

	/** The Jar (needs create). */
	JAR("jar", FileSet::new, "create"),

	/** The Windmill (needs create). */
	WINDMILL("windmill", FileSet::new, "create"),

	/** The Factory (needs create). */
	FACTORY("factory", FileSet::new, "create"),

	/** The classic title, with no set of its own. */
	CLASSIC("classic", () -> null);

	/** The scene the menu opens on and falls back to. */
	public static final TitleScene DEFAULT = HEARTH;

	private final String id;
	private final Supplier<TitleSet> set;
	/** Mods that must be installed for this scene to be offered. */
	private final String[] mods;

	TitleScene(String id, Supplier<TitleSet> set, String... mods) {
		this.id = id;
		this.set = set;
		this.mods = mods;
	}

	public String id() { return id; }

	public class_2960 sceneId() { return SlateMenu.id("title/" + id); }

	public class_2561 title() { return class_2561.method_43471("slate_menu.overhaul.scene." + id); }

	public class_2561 description() { return class_2561.method_43471("slate_menu.overhaul.scene." + id + ".desc"); }

	/** This scene's dressing, or null for the scene that has none. */
	public @Nullable TitleSet create() { return this.set.get(); }

	/** True when every mod this scene leans on is installed, which is what keeps it on the menu. */
	public boolean available() {
		// A scene with no mods listed passes at once and is always available.
		for (String mod : this.mods) {
			if (!SlatePlatform.get().isModLoaded(mod)) {
				return false;
			}
		}
		return true;
	}

	/** This scene's build, or null when its scene cannot be loaded. */
	public @Nullable BuildSpec build() {
		try {
			// Any runtime failure while loading or building counts as "no build"; missing, fetched
			// and problem all read that null as false or nothing.
			return SceneLoader.load(sceneId()).build();
		} catch (RuntimeException notThere) {
			return null;
		}
	}

	/** True when this scene's build is downloaded and not yet in the cache. */
	public boolean missing() {
		// Each call loads the scene again; callers asking several of these in a row pay for
		// several loads.
		BuildSpec build = build();
		return build != null && build.download() != null && !BuildCache.present(build);
	}

	/** True when this scene's build is one that is downloaded. */
	public boolean fetched() {
		BuildSpec build = build();
		return build != null && build.download() != null;
	}

	/** What the cache will not keep, or null when there is nothing to show. */
	public @Nullable String problem() {
		BuildSpec build = build();
		return build != null && build.download() != null ? BuildCache.problem(build) : null;
	}

	/** The scene whose build this is, or null. */
	public static @Nullable TitleScene of(BuildSpec spec) {
		// Only offered scenes are searched, so a build belonging to a scene whose mod is absent
		// yields null.
		for (TitleScene scene : offered()) {
			BuildSpec build = scene.build();
			if (build != null && build.key().equals(spec.key())) {
				return scene;
			}
		}
		return null;
	}

	/** The offered scenes whose build is downloaded, in playing order. */
	public static List<TitleScene> fetchable() {
		List<TitleScene> out = new ArrayList<>();
		for (TitleScene scene : offered()) {
			if (scene.fetched()) {
				out.add(scene);
			}
		}
		return out;
	}

	/** The scenes worth offering here, in playing order; never empty, for the Hearth is always there. */
	public static List<TitleScene> offered() {
		List<TitleScene> out = new ArrayList<>();
		for (TitleScene scene : values()) {
			if (scene.available()) {
				out.add(scene);
			}
		}
		return out;
	}

	/** The offered scene {@code direction} away from this one, wrapping; falls back from a scene not offered. */
	public TitleScene step(int direction) {
		List<TitleScene> all = offered();
		// Only reached if no scene is offered at all, which cannot happen while the Hearth needs
		// no mod; kept so step never indexes an empty list.
		if (all.isEmpty()) {
			return DEFAULT;
		}
		int at = all.indexOf(this);
		if (at < 0) {
			// this is not offered (its mod is not installed), so walk in from the end it came from
			return all.get(direction >= 0 ? 0 : all.size() - 1);
		}
		// floorMod keeps the index in range for negative steps: from index 0 of 8 with direction
		// -1 it gives 7, where plain % would give -1.
		return all.get(Math.floorMod(at + direction, all.size()));
	}

	/** Parses an id: an unknown or unavailable id draws the {@link #DEFAULT default} scene. */
	public static TitleScene of(@Nullable String id) {
		if (id != null) {
			String key = id.trim().toLowerCase(Locale.ROOT);
			for (TitleScene scene : values()) {
				// Both the lower-case id and the constant name match, so "redrose", "REDROSE" and
				// " RedRose " all parse to the same scene.
				if (scene.id.equals(key) || scene.name().equalsIgnoreCase(key)) {
					// A known scene whose mod is missing is treated like an unknown id, so a saved
					// choice never opens a scene that cannot be offered.
					return scene.available() ? scene : DEFAULT;
				}
			}
		}
		return DEFAULT;
	}
}

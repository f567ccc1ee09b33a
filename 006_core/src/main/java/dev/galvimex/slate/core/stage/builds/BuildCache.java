package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipException;

import net.minecraft.class_156;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * One voxel volume per build, read once, and one geometry set per (build, mode, view), shared by every
 * asker. Geometry nobody uses is closed after a grace period, and volumes and lands nobody has asked for
 * lately are dropped, on the client tick.
 */
public final class BuildCache {
	/** idle grace for the most recently released build while no world is loaded */
	private static final long KEEP_MS = 120_000;

	/** idle grace for every other build while no world is loaded */
	private static final long OTHERS_MS = 15_000;

	/** idle grace for every build while a world is loaded */
	private static final long IN_WORLD_MS = 5_000;

	/** how long a finished volume or land stays after it was last asked for */
	private static final long TAKEN_UP_MS = 10_000;

	/** volumes per build key, in flight or done - askers of the same build share one read */
	private static final Map<String, CompletableFuture<BuildVolume>> VOLUMES = new HashMap<>();

	/** the last time a volume or land key was asked for, matched against {@link #TAKEN_UP_MS} by {@link #sweep} */
	private static final Map<String, Long> ASKED = new HashMap<>();

	/**
	 * Geometry per (build, mode, view) key, or per land ring, mode and view; the user count and
	 * idle time decide when sweep closes it.
	 */
	private static final Map<String, BuildMeshes> MESHES = new HashMap<>();

	/**
	 * Land rings per landKey, shared like volumes; a failed future is regenerated on the next ask.
	 */
	private static final Map<String, CompletableFuture<BuildLand.Placed>> LANDS = new HashMap<>();

	/**
	 * Guards against registering the tick sweep more than once.
	 */
	private static boolean sweeping;

	private BuildCache() {
	}

	/** the build's geometry for this mode and view; the sweep is registered on first use. */
	public static synchronized BuildMeshes acquire(BuildSpec spec, boolean soft, BuildCamera camera) {
		if (!sweeping) {
			sweeping = true;
			SlateEvents.CLIENT_TICK_END.register((Runnable) BuildCache::sweep);
		}
		// The key puts spec, mode and camera in that order, which sweep's prefix checks on land
		// keys depend on.
		String key = spec.key() + "|" + (soft ? "soft" : "game") + "|" + camera.key();
		BuildMeshes m = MESHES.get(key);
		// Closed geometry is replaced, not revived; idle geometry that is still open is reused
		// here.
		if (m == null || m.closed()) {
			m = new BuildMeshes(key, spec, spec.file(), soft, camera, volume(spec), spec.fadeRound() > 0f ? new float[]{spec.fadeFrom(), spec.fadeRound()} : null);
			MESHES.put(key, m);
		}
		m.users++;
		return m;
	}

	/**
	 * the geometry of one land ring around the build for this mode and view. {@code outermost} gives the
	 * geometry a fade.
	 */
	public static synchronized BuildMeshes acquireLand(BuildSpec spec, int ring, boolean soft, BuildCamera camera, boolean outermost) {
		String key = landKey(spec, ring) + "|" + (soft ? "soft" : "game") + "|" + camera.key();
		BuildMeshes m = MESHES.get(key);
		if (m == null || m.closed()) {
			m = new BuildMeshes(key, spec, spec.file() + " (land " + ring + ")", soft, camera, landOf(spec, ring).thenApply(BuildLand.Placed::volume), outermost ? new float[]{0.78f, 2.6f} : null);
			MESHES.put(key, m);
		}
		m.users++;
		return m;
	}

	/** the build's placed land ring, generated once from its volume and shared. */
	public static synchronized CompletableFuture<BuildLand.Placed> landOf(BuildSpec spec, int ring) {
		String key = landKey(spec, ring);
		// Stamped on every ask so sweep keeps the land for TAKEN_UP_MS after its last request.
		ASKED.put(key, class_156.method_658());
		CompletableFuture<BuildLand.Placed> known = LANDS.get(key);
		if (known != null && !known.isCompletedExceptionally()) return known;
		CompletableFuture<BuildLand.Placed> f = volume(spec).thenApplyAsync(v -> {
			long t0 = System.currentTimeMillis();
			try {
				BuildLand.Placed p = BuildLand.generate(spec, v, ring);
				Slate.LOGGER.info("[Slate] build {}: land ring {} ({} x {} columns of {} blocks) made in {} ms", spec.file(), ring, p.ring().columnsX(), p.ring().columnsZ(), p.ring().cell(), System.currentTimeMillis() - t0);
				return p;
			} finally {
				synchronized (BuildCache.class) {
					// Restamped when generation ends, so a slow generation is not swept just after
					// it finishes.
					ASKED.put(key, class_156.method_658());
				}
			}
		}, BuildWork.POOL);
		LANDS.put(key, f);
		return f;
	}

	private static String landKey(BuildSpec spec, int ring) {
		// Includes the land spec key, or "-" when there is none, so different lands of one build
		// never share a ring.
		return spec.key() + "|land:" + (spec.land() == null ? "-" : spec.land().key()) + "|" + ring;
	}

	/** the build's shared volume without claiming a mesh. */
	public static synchronized CompletableFuture<BuildVolume> volumeOf(BuildSpec spec) {
		return volume(spec);
	}

	/** give the geometry back - it stays revivable for its grace period after the last user lets go */
	public static synchronized void release(BuildMeshes meshes) {
		// Clamped at zero so an extra release cannot push the count negative.
		meshes.users = Math.max(0, meshes.users - 1);
		// Grace timing starts only when the last user lets go.
		if (meshes.users == 0) meshes.idleSinceMs = class_156.method_658();
	}

	private static CompletableFuture<BuildVolume> volume(BuildSpec spec) {
		String key = spec.key();
		ASKED.put(key, class_156.method_658());
		CompletableFuture<BuildVolume> known = VOLUMES.get(key);
		// a cached failure is tried again: the file may have been finished or replaced since
		if (known != null && !known.isCompletedExceptionally()) return known;
		BuildSpec.Found found = spec.find();
		CompletableFuture<BuildVolume> f;
		if (found == null) {
			// the file is missing: said once per build
			f = CompletableFuture.failedFuture(new FileNotFoundException("no file " + spec.file() + " (." + String.join(", .", BuildSpec.EXTENSIONS) + ")"));
			// The failed future is still cached and retried on each ask, but the log line is
			// written only once per key.
			if (MISSING_SAID.add(key)) {
				String page = spec.download() != null ? spec.download().page() : null;
				Slate.LOGGER.info("[Slate] scene build {} is not here: {}", spec.baseName(), page != null ? "the player fetches it from " + page + " (any name; it is found in config/slate/scenes or the Downloads folder)" : "no file " + spec.file() + " in config/slate/scenes or the resources");
			}
		} else {
			f = CompletableFuture.supplyAsync(() -> {
				long t0 = System.currentTimeMillis();
				try {
					BuildVolume v = BuildFiles.read(spec, found);
					if (spec.grass() != 0 || spec.foliage() != 0 || spec.water() != 0) v.tint(spec.grass(), spec.foliage(), spec.water());
					if (spec.light()) v.bakeLight();
					Slate.LOGGER.info("[Slate] build {} read from {} in {} ms", spec.file(), found, System.currentTimeMillis() - t0);
					// A successful read clears any pinned failure, so problem() stops reporting
					// it.
					PROBLEMS.remove(key);
					return v;
				} catch (Exception e) {
					// the failure is kept, pinned to the file's stamp, and warned about only when its message changes
					String why = why(e);
					Problem was = PROBLEMS.put(key, new Problem(found.path(), stamp(found.path()), why));
					if (was == null || !why.equals(was.message())) Slate.LOGGER.warn("[Slate] build {} could not be read from {}: {}", spec.baseName(), found, why);
					// Rethrown wrapped so the future completes exceptionally and the next ask
					// tries again.
					throw new CompletionException(e);
				} finally {
					// the read took time: count it as asked for from when it ended, either way
					synchronized (BuildCache.class) {
						ASKED.put(key, class_156.method_658());
					}
				}
			}, BuildWork.POOL);
		}
		VOLUMES.put(key, f);
		return f;
	}

	/** is a file for this build here at all */
	public static boolean present(BuildSpec spec) {
		return spec.find() != null;
	}

	/** builds whose missing file has been logged - once per key */
	private static final Set<String> MISSING_SAID = ConcurrentHashMap.newKeySet();

	/** the last reading failure per build, pinned to the file that failed */
	private static final Map<String, Problem> PROBLEMS = new ConcurrentHashMap<>();

	/** the pinned failure: which file failed, its stamp at the time, and the message */
	private record Problem(@Nullable Path file, long stamp, String message) {
	}

	/** the live failure for this build, or {@code null} once the file has changed or gone since the failure */
	@Nullable
	public static String problem(BuildSpec spec) {
		Problem p = PROBLEMS.get(spec.key());
		if (p == null) return null;
		if (p.file() != null) {
			BuildSpec.Found now = spec.find();
			// The failure is dropped once the file is gone, moved to another path, or has a
			// different stamp, so an edited file is no longer reported as broken.
			if (now == null || !p.file().equals(now.path()) || stamp(p.file()) != p.stamp()) return null;
		}
		return p.message();
	}

	private static long stamp(@Nullable Path file) {
		if (file == null) return 0;
		try {
			// Modified time XOR size times 31; an I/O error gives -1, which seldom matches a
			// stored stamp.
			return Files.getLastModifiedTime(file).toMillis() ^ Files.size(file) * 31L;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * the plainest sentence for a read failure. Unwraps {@code CompletionException} and
	 * {@code ExecutionException} down to the cause first.
	 */
	private static String why(Throwable error) {
		Throwable e = error;
		while ((e instanceof CompletionException || e instanceof ExecutionException) && e.getCause() != null) e = e.getCause();
		// A ZipException counts as cut short only if its message mentions "end"; a null message
		// becomes "null" and does not match.
		if (e instanceof EOFException || e instanceof ZipException && String.valueOf(e.getMessage()).contains("end")) return "the file ends too soon (a download cut short?)";
		if (e instanceof ZipException) return "the file is damaged (" + e.getMessage() + ")";
		if (e instanceof OutOfMemoryError) return "the build is too large to show";
		String m = e.getMessage();
		return m != null && !m.isBlank() ? m : e.getClass().getSimpleName();
	}

	/** forget this build's failures so the next ask reads it again. */
	public static synchronized void retry(BuildSpec spec) {
		// forget a failed volume, but not one still being read
		CompletableFuture<BuildVolume> f = VOLUMES.get(spec.key());
		if (f != null && f.isCompletedExceptionally()) VOLUMES.remove(spec.key());
		// and close failed geometry of it that nobody uses
		for (Iterator<BuildMeshes> it = MESHES.values().iterator(); it.hasNext(); ) {
			BuildMeshes m = it.next();
			// Only failed geometry with no users is closed; geometry in use keeps its failure
			// until it is released.
			if (m.spec.key().equals(spec.key()) && m.failed() && m.users == 0) {
				m.close();
				it.remove();
			}
		}
	}

	/** release whatever nothing uses anymore */
	private static synchronized void sweep() {
		if (MESHES.isEmpty() && VOLUMES.isEmpty() && LANDS.isEmpty()) return;
		long now = class_156.method_658();
		// A loaded world shortens every grace to IN_WORLD_MS; otherwise the most recently released
		// build keeps KEEP_MS.
		boolean playing = class_310.method_1551().field_1687 != null;
		// the most recently released build
		BuildMeshes last = null;
		// Picks the idle mesh with the latest idleSinceMs; every mesh with that build key then
		// gets the longer grace.
		for (BuildMeshes m : MESHES.values()) if (m.users == 0 && (last == null || m.idleSinceMs > last.idleSinceMs)) last = m;
		String lastBuild = last == null ? null : last.spec.key();
		List<String> gone = new ArrayList<>();
		for (Map.Entry<String, BuildMeshes> e : MESHES.entrySet()) {
			BuildMeshes m = e.getValue();
			long keep = playing ? IN_WORLD_MS : m.spec.key().equals(lastBuild) ? KEEP_MS : OTHERS_MS;
			if (m.users == 0 && now - m.idleSinceMs > keep) gone.add(e.getKey());
		}
		for (String k : gone) MESHES.remove(k).close();
		// finished lands and volumes not asked for lately and no longer used by any geometry or land
		LANDS.entrySet().removeIf(e -> e.getValue().isDone() && now - ASKED.getOrDefault(e.getKey(), 0L) > TAKEN_UP_MS && MESHES.keySet().stream().noneMatch(name -> name.startsWith(e.getKey() + "|")));
		// A volume stays while geometry of its build exists or any land key built from it remains.
		VOLUMES.entrySet().removeIf(e -> e.getValue().isDone() && now - ASKED.getOrDefault(e.getKey(), 0L) > TAKEN_UP_MS && MESHES.values().stream().noneMatch(mesh -> mesh.spec.key().equals(e.getKey())) && LANDS.keySet().stream().noneMatch(name -> name.startsWith(e.getKey() + "|land:")));
		// a key's ASKED entry goes with its volume or land
		ASKED.keySet().removeIf(k -> !VOLUMES.containsKey(k) && !LANDS.containsKey(k));
	}
}

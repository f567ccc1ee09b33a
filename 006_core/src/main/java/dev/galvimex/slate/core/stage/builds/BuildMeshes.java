package dev.galvimex.slate.core.stage.builds;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.stage.StageTrouble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1058;
import net.minecraft.class_1920;
import net.minecraft.class_291;
import net.minecraft.class_310;
import net.minecraft.class_425;
import net.minecraft.class_9799;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The meshed pieces of one build, and getting them onto the card.
 * The build's volume is read once, split into pieces of 32 blocks a side, and the pieces the
 * camera can see are meshed on {@link BuildWork#POOL}, those visible from the rest position first,
 * then the nearest. Finished pieces are uploaded on the render thread within a time budget per pump.
 * <p>
 * Nothing is uploaded or scheduled while the loading overlay is up.
 */
public final class BuildMeshes {
	/** Time per pump spent uploading finished pieces. */
	private static final long UPLOAD_BUDGET_NS = 4_000_000L;
	/** Pieces meshing at once. */
	private static final int IN_FLIGHT = BuildWork.THREADS;

	/** States of one piece: empty; not needed yet; in the queue; being meshed; on the card. */
	private static final int EMPTY = 0, WANTED = 1, QUEUED = 2, MESHING = 3, READY = 4;

	final BuildSpec spec;
	private final boolean soft;
	private final BuildCamera camera;
	final CompletableFuture<BuildVolume> volume;
	@Nullable
	private BuildVolume loaded;
	private boolean failed;

	private int piecesX, piecesY, piecesZ;
	private int[] state = new int[0];
	private class_291[][] buffers = new class_291[0][];
	private final Set<class_1058> animated = new HashSet<>();
	/** Order to mesh in: pieces seen from the rest position first, then the nearest. */
	private int[] order = new int[0];
	private int cursor;

	private final ConcurrentLinkedQueue<Meshed> done = new ConcurrentLinkedQueue<>();
	private final AtomicInteger inFlight = new AtomicInteger();
	/** Set once closed; pieces finished after that are thrown away. */
	private volatile boolean closed;
	private int generation = -1;
	private final AtomicInteger epoch = new AtomicInteger();

	private int quads;
	private long startedMs;

	/** How many users hold it right now. */
	int users;
	long idleSinceMs;
	final String key;
	private final String name;
	@Nullable
	private final float[] rim;
	/** Block view for the mesher, made on the first schedule. */
	@Nullable
	private class_1920 view;
	/** Per piece, whether the camera sees it from the rest position; gates {@link #restReady()}. */
	@Nullable
	private boolean[] restVisible;

	BuildMeshes(
		String key,
		BuildSpec spec,
		String name,
		boolean soft,
		BuildCamera camera,
		CompletableFuture<BuildVolume> volume,
		@Nullable float[] rim
	) {
		this.key = key;
		this.spec = spec;
		this.name = name;
		this.soft = soft;
		this.camera = camera;
		this.volume = volume;
		this.rim = rim;
		this.startedMs = System.currentTimeMillis();
	}

	public boolean soft() {
		return this.soft;
	}

	@Nullable
	public BuildVolume loaded() {
		return this.loaded;
	}

	public boolean failed() {
		return this.failed;
	}

	public int quads() {
		return this.quads;
	}

	public int piecesX() {
		return this.piecesX;
	}

	public int piecesY() {
		return this.piecesY;
	}

	public int piecesZ() {
		return this.piecesZ;
	}

	/** Settled: on the card, or empty with nothing to mesh. */
	public boolean ready(int piece) {
		return piece >= 0 && piece < this.state.length && (this.state[piece] == READY || this.state[piece] == EMPTY);
	}

	/** Carries blocks, so it has a mesh to ask for. */
	public boolean hasBlocks(int piece) {
		return piece >= 0 && piece < this.state.length && this.state[piece] != EMPTY;
	}

	@Nullable
	public class_291 buffer(int piece, int layer) {
		class_291[] b = piece >= 0 && piece < this.buffers.length ? this.buffers[piece] : null;
		return b == null ? null : b[layer];
	}

	public Set<class_1058> animated() {
		return this.animated;
	}

	/** Reads the volume once it is in, then uploads finished pieces and schedules more meshing. */
	public void pump() {
		if (this.closed || this.failed) {
			return;
		}
		if (this.loaded == null) {
			if (!this.volume.isDone()) {
				return;
			}
			try {
				this.loaded = this.volume.join();
			} catch (RuntimeException e) {
				this.failed = true;
				Slate.LOGGER.warn("[Slate] build {} could not be read: {}", this.name,
						e.getCause() != null ? e.getCause().toString() : e.toString());
				return;
			}
			plan(this.loaded);
		}
		// Pieces that finish meshing wait in the queue until the overlay is gone.
		if (class_310.method_1551().method_18506() instanceof class_425) {
			return; // nothing while the loading overlay is up
		}
		// A change of the stage's resource generation invalidates every buffer, so all pieces are
		// forgotten and planned again; the first generation seen only records itself.
		int gen = StageResources.generation();
		if (gen != this.generation) {
			if (this.generation != -1) {
				forget();
			}
			this.generation = gen;
		}

		long start = System.nanoTime();
		Meshed m;
		// The budget is checked before each upload, so at least one piece uploads per pump even if
		// one upload alone exceeds it.
		while (System.nanoTime() - start < UPLOAD_BUDGET_NS && (m = this.done.poll()) != null) {
			upload(m);
		}
		schedule();
	}

	/** Queues a piece that was not needed yet, ahead of everything still waiting. */
	public void want(int piece) {
		if (piece < 0 || piece >= this.state.length || this.state[piece] != WANTED) {
			return;
		}
		this.state[piece] = QUEUED;
		// Put it in front of the rest of the order
		int[] next = new int[this.order.length - this.cursor + 1];
		next[0] = piece;
		System.arraycopy(this.order, this.cursor, next, 1, this.order.length - this.cursor);
		this.order = next;
		this.cursor = 0;
	}

	/** Everything the rest position can see is on the card. */
	public boolean restReady() {
		if (this.loaded == null) {
			return false;
		}
		for (int i = 0; i < this.state.length; i++) {
			if ((this.state[i] == QUEUED || this.state[i] == MESHING)
					&& this.restVisible != null && this.restVisible[i]) {
				return false;
			}
		}
		return true;
	}

	/** Splits the volume into pieces, decides which to mesh now, and in what order. */
	private void plan(BuildVolume v) {
		int n = 32;
		// Rounds up so a partial piece at the far edge is kept, e.g. a size of 70 gives 3 pieces.
		this.piecesX = (v.sizeX() + n - 1) / n;
		this.piecesY = (v.sizeY() + n - 1) / n;
		this.piecesZ = (v.sizeZ() + n - 1) / n;
		int count = this.piecesX * this.piecesY * this.piecesZ;
		this.state = new int[count];
		this.buffers = new class_291[count][];
		this.restVisible = new boolean[count];

		List<Integer> queue = new ArrayList<>();
		float[] distance = new float[count];
		Vector3f rest = this.camera.rest();
		int wanted = 0;
		for (int i = 0; i < count; i++) {
			int px = i % this.piecesX;
			// Index layout is x fastest, then z, then y; schedule() decodes it the same way and
			// both must stay in step.
			int pz = (i / this.piecesX) % this.piecesZ;
			int py = i / (this.piecesX * this.piecesZ);
			int x0 = px * n, y0 = py * n, z0 = pz * n;
			// The test box may run past the volume's edge; the clamped bounds below are used for
			// distance and visibility.
			if (v.emptyBetween(x0, y0, z0, x0 + n, y0 + n, z0 + n)) {
				this.state[i] = EMPTY;
				continue;
			}
			float x1 = Math.min(v.sizeX(), x0 + n), y1 = Math.min(v.sizeY(), y0 + n),
					z1 = Math.min(v.sizeZ(), z0 + n);
			if (this.rim != null && pastRim(v, x0, z0, x1, z1)) {
				this.state[i] = EMPTY;
				continue;
			}
			// Squared distance from the rest position to the closest point of the piece
			float cx = clamp(rest.x, x0, x1), cy = clamp(rest.y, y0, y1), cz = clamp(rest.z, z0, z1);
			distance[i] = (cx - rest.x) * (cx - rest.x) + (cy - rest.y) * (cy - rest.y) + (cz - rest.z) * (cz - rest.z);
			this.restVisible[i] = this.camera.seenAtRest(x0, y0, z0, x1, y1, z1);
			// Pieces beyond the far distance or outside the view stay WANTED and are meshed only
			// when want() asks for them.
			if (distance[i] > this.camera.far() * this.camera.far() || !this.camera.sees(x0, y0, z0, x1, y1, z1)) {
				this.state[i] = WANTED;
				continue;
			}
			this.state[i] = QUEUED;
			queue.add(i);
			wanted++;
		}
		// Pieces seen from the rest position first, then by distance
		queue.sort(java.util.Comparator
				.comparingInt((Integer i) -> this.restVisible[i] ? 0 : 1)
				.thenComparingDouble(i -> distance[i]));
		this.order = queue.stream().mapToInt(Integer::intValue).toArray();
		this.cursor = 0;
		Slate.LOGGER.info("[Slate] build {}: {}x{}x{}, {} {}, {} of {} pieces to mesh{}",
				this.name, v.sizeX(), v.sizeY(), v.sizeZ(), v.blocks(), v.isLand() ? "columns" : "blocks",
				wanted, count, this.soft ? "" : " (the game's own light)");
	}

	private static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : Math.min(v, hi);
	}

	/** Whether the piece lies wholly outside the rim's superellipse around the build's centre. */
	private boolean pastRim(BuildVolume v, float x0, float z0, float x1, float z1) {
		float hx = v.sizeX() / 2f, hz = v.sizeZ() / 2f;
		// Normalised distance of the piece's nearest point from the centre, 0 at the centre and 1
		// at the half-size.
		double qx = Math.abs(clamp(hx, x0, x1) - hx) / Math.max(0.0001F, hx);
		double qz = Math.abs(clamp(hz, z0, z1) - hz) / Math.max(0.0001F, hz);
		// The rim's second value is the superellipse exponent, held to at least 1; 2 gives an
		// ellipse, larger values a squarer shape.
		double r = Math.max(1.0F, this.rim == null ? 3.0F : this.rim[1]);
		// At or past 1 even the nearest point is outside, so the whole piece is dropped.
		return Math.pow(Math.pow(qx, r) + Math.pow(qz, r), 1D / r) >= 1.0D;
	}

	private void schedule() {
		BuildVolume v = this.loaded;
		if (v == null) {
			return;
		}
		if (this.view == null) {
			this.view = v.view(this.soft);
		}
		class_1920 w = this.view;
		// The system property slate.buildNoCull turns culling off for every piece meshed.
		var cull = Boolean.getBoolean("slate.buildNoCull") ? null : this.camera.cull();
		// A copy, so the mesher threads do not share the camera's vector.
		Vector3f sortFrom = new Vector3f(this.camera.rest());
		while (this.inFlight.get() < IN_FLIGHT && this.cursor < this.order.length) {
			int piece = this.order[this.cursor++];
			if (this.state[piece] != QUEUED) {
				continue;
			}
			this.state[piece] = MESHING;
			this.inFlight.incrementAndGet();
			int n = 32;
			int x0 = (piece % this.piecesX) * n, z0 = ((piece / this.piecesX) % this.piecesZ) * n,
					y0 = (piece / (this.piecesX * this.piecesZ)) * n;
			int at = this.epoch.get();
			BuildWork.POOL.execute(() -> {
				BuildMesher.Piece result = null;
				try {
					// The epoch captured at scheduling lets forget() and close() outdate work
					// already handed to the pool; a mismatch skips the costly meshing.
					if (!this.closed && at == this.epoch.get()) {
						result = BuildMesher.mesh(v, w, piece, x0, y0, z0, this.soft, cull, sortFrom);
					}
				} catch (Throwable t) {
					StageTrouble.once("a piece of the build " + this.name, "left empty", t);
				} finally {
					// Decremented before the result is posted, so the in-flight count may briefly
					// read zero while the piece is not yet in done.
					this.inFlight.decrementAndGet();
				}
				if (result == null) {
					// Skipped or failed: it settles as an empty piece
					this.done.add(new Meshed(at, new BuildMesher.Piece(piece, List.of(), Set.of(), 0)));
				} else if (this.closed || at != this.epoch.get()) {
					// Closed or outdated while this piece was meshing
					result.close();
				} else {
					this.done.add(new Meshed(at, result));
					// close() may have run between the check above and the add, which would hold these buffers forever
					if (this.closed) {
						Meshed left;
						while ((left = this.done.poll()) != null) {
							left.piece().close();
						}
					}
				}
			});
		}
	}

	private void upload(Meshed m) {
		BuildMesher.Piece p = m.piece();
		// Drops results from an older epoch or from before a re-plan; the index check guards
		// against the state array shrunk to zero by close().
		if (this.closed || m.epoch() != this.epoch.get() || p.index() >= this.state.length) {
			p.close();
			return;
		}
		class_291[] layers = new class_291[BuildMesher.LAYERS.size()];
		for (BuildMesher.Layer l : p.layers()) {
			int i = BuildMesher.LAYERS.indexOf(l.type());
			try {
				class_291 vbo = new class_291(class_291.class_8555.field_44793);
				// Bind, fill, then unbind, so later drawing does not write into this buffer; a
				// layer type outside LAYERS is closed at once rather than kept.
				vbo.method_1353();
				vbo.method_1352(l.data());
				class_291.method_1354();
				if (i >= 0) {
					layers[i] = vbo;
				} else {
					vbo.close();
				}
			} catch (RuntimeException e) {
				StageTrouble.once("putting a piece of the build " + this.name + " on the card",
						"that piece is left empty", e);
			} finally {
				// The mesher's memory is released whether or not the upload worked, so a failed
				// layer leaves the piece without it but leaks nothing.
				for (class_9799 b : l.memory()) {
					b.close();
				}
			}
		}

		// A piece can be uploaded again after a re-plan, so its earlier buffers are closed before
		// being replaced.
		class_291[] old = this.buffers[p.index()];
		if (old != null) {
			for (class_291 b : old) {
				if (b != null) {
					b.close();
				}
			}
		}
		this.buffers[p.index()] = layers;
		this.state[p.index()] = READY;
		this.animated.addAll(p.animated());
		this.quads += p.quads();

		// Logged once all planned pieces are uploaded; pieces wanted later can make it log again.
		if (this.cursor >= this.order.length && this.inFlight.get() == 0 && this.done.isEmpty()) {
			Slate.LOGGER.info("[Slate] build {}: meshed in {} ms, {} faces",
					this.name, System.currentTimeMillis() - this.startedMs, this.quads);
		}
	}

	private void forget() {
		// Raising the epoch first makes pieces still meshing discard themselves rather than land
		// in the fresh plan.
		this.epoch.incrementAndGet();
		Meshed m;
		while ((m = this.done.poll()) != null) {
			m.piece().close();
		}
		for (class_291[] layers : this.buffers) {
			if (layers == null) {
				continue;
			}
			for (class_291 b : layers) {
				if (b != null) {
					b.close();
				}
			}
		}
		Arrays.fill(this.buffers, null);
		this.animated.clear();
		this.quads = 0;
		this.startedMs = System.currentTimeMillis();
		if (this.loaded != null) {
			plan(this.loaded);
		}
	}

	void close() {
		if (this.closed) {
			return;
		}
		this.closed = true;
		// Outdates the pieces still meshing so they are thrown away
		this.epoch.incrementAndGet();
		Meshed m;
		while ((m = this.done.poll()) != null) {
			m.piece().close();
		}
		for (class_291[] layers : this.buffers) {
			if (layers == null) {
				continue;
			}
			for (class_291 b : layers) {
				if (b != null) {
					b.close();
				}
			}
		}
		// Empty arrays make ready(), hasBlocks() and buffer() answer as for an unplanned build
		// afterwards.
		this.buffers = new class_291[0][];
		this.state = new int[0];
	}

	boolean closed() {
		return this.closed;
	}

	private record Meshed(int epoch, BuildMesher.Piece piece) {}
}

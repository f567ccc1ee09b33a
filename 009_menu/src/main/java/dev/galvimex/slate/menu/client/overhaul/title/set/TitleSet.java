package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.node.TerrainNode;
import dev.galvimex.slate.core.stage.scene.Scene;

import java.util.Random;
import java.util.function.BiFunction;

/**
 * The players and the light of one title scene. A set is built against the {@link Stage stage}
 * and {@link Scene scene} it dresses and adds its own part in {@link #dress()}.
 */
public abstract class TitleSet {

	/** The stage the scene renders through. */
	protected Stage stage;
	/** The scene the plots are read off. */
	protected Scene scene;
	/** The stage's lighting. */
	protected StageLighting light;
	/** The stage's finish; a cinematic one when the stage had none. */
	protected StageFinish finish;
	/** This set's random source, seeded anew on every build. */
	protected Random rnd;

	/**
	 * Takes over the stage and scene, gives the stage a finish when it has none, clears its lamps
	 * and then {@link #dress() dresses} it.
	 */
	public final void build(Stage stage, Scene scene, long seed) {
		this.stage = stage;
		this.scene = scene;
		this.light = stage.lighting();
		// The finish is written back to the stage so a stage without one keeps the cinematic
		// finish after the set is built.
		this.finish = stage.finish() != null ? stage.finish() : StageFinish.cinematic();
		stage.finish(this.finish);
		// A fresh Random from the seed on each build makes a rebuild with the same seed cast the
		// same way.
		this.rnd = new Random(seed);
		this.light.clearLamps(); // the set adds its own lamps in dress()
		this.dress();
	}

	/** Cast the players, and put their study in, against {@link #scene}'s plots. */
	protected abstract void dress();

	/** The size of the pool this scene's players are drawn from. */
	public abstract int pool();

	/** The dust this scene keeps in the air, as ARGB. */
	public int dust() { return 0x55FFE7C2; }

	/** True when the named mod is installed. */
	protected static boolean mod(String id) {
		return SlatePlatform.get().isModLoaded(id);
	}

	/**
	 * Puts terrain around the plot: a grid of two-block cells reaching past the plot by
	 * {@code side}, {@code back} and {@code front} blocks, with the cells the plot covers whole cut
	 * out of it.
	 *
	 * @param top the height the terrain's ground is set against
	 * @param column the column for the cell at these block coordinates, or null for none
	 * @return the terrain, scaled and already added to the stage
	 */
	protected TerrainNode surroundings(Plot plot, int side, int back, int front, float top, BiFunction<Integer, Integer, TerrainNode.Column> column) {
		int cell = 2;
		// the grid in cells, reaching past the plot on every side
		int x0 = plot.minX() - side / 2 * cell;
		int z0 = plot.minZ() - back / 2 * cell;
		// Width counts cells from x0 past the plot's far edge by side blocks; with side 4 the grid
		// reaches 4 blocks on each side, the near half coming from x0.
		int w = (plot.maxX() - x0 + 1 + side) / cell;
		int d = (plot.maxZ() - z0 + 1 + front) / cell;
		TerrainNode land = new TerrainNode(w, d).still();
		int ground = 1;
		for (int k = 0; k < d; k++) {
			for (int i = 0; i < w; i++) {
				int x = x0 + i * cell;
				int z = z0 + k * cell;
				// A cell is cut out only when both its first and last block lie on the plot; a
				// cell the plot covers in part still gets terrain.
				if (plot.covers(x, z) && plot.covers(x + cell - 1, z + cell - 1)) {
					land.hole(i, k);
					continue; // the plot covers this cell whole
				}
				TerrainNode.Column c = column.apply(x, z);
				if (c != null) {
					land.put(i, k, c);
					ground = c.ground();
				}
			}
		}
		land.edgeFade(0.68f, 3f);
		land.scale(2f);
		// The stage's returned node is positioned, while the node built here is returned; the two
		// are assumed to be the same object.
		TerrainNode placed = (TerrainNode) this.stage.add(land);
		// centre the node on its grid
		placed.at(x0 - 0.5f + (w / 2) * (float) cell, top - ground * (float) cell, z0 - 0.5f + (d / 2) * (float) cell);
		return land;
	}
}

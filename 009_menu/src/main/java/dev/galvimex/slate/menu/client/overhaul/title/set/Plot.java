package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.BlocksNode;

import java.util.Random;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of one title set, written in the scene's own block coordinates: a box from
 * {@code (x0, y0, z0)} to {@code (x1, y1, z1)}, both corners included. A block at whole
 * {@code (x, y, z)} stands centred on x and z, from y to y + 1. The blocks go into one
 * {@link BlocksNode}, put on the stage by {@link #done}. Places outside the box are ignored.
 */
public final class Plot {

	private final int x0;
	private final int y0;
	private final int z0;
	private final int x1;
	private final int y1;
	private final int z1;
	private final BlocksNode node;

	public Plot(Stage stage, int x0, int y0, int z0, int x1, int y1, int z1) {
		// The corners are sorted, so they may be given in either order.
		this.x0 = Math.min(x0, x1);
		this.y0 = Math.min(y0, y1);
		this.z0 = Math.min(z0, z1);
		this.x1 = Math.max(x0, x1);
		this.y1 = Math.max(y0, y1);
		this.z1 = Math.max(z0, z1);
		// The size counts both corners; x from -2 to 2 is 5 blocks.
		this.node = new BlocksNode(stage.level(), this.x1 - this.x0 + 1, this.y1 - this.y0 + 1, this.z1 - this.z0 + 1);
	}

	public int minX() { return x0; }

	public int maxX() { return x1; }

	public int minZ() { return z0; }

	public int maxZ() { return z1; }

	/** True when the column (x, z) lies inside the box. */
	public boolean covers(int x, int z) {
		return x >= x0 && x <= x1 && z >= z0 && z <= z1;
	}

	private boolean inside(int x, int y, int z) {
		return covers(x, z) && y >= y0 && y <= y1;
	}

	/** The block at (x, y, z); air outside the box. */
	public BlockState at(int x, int y, int z) {
		// The node holds places relative to the low corner.
		return inside(x, y, z) ? node.at(x - x0, y - y0, z - z0) : Blocks.AIR.defaultBlockState();
	}

	/** True where nothing stands, outside the box included. */
	public boolean empty(int x, int y, int z) {
		return at(x, y, z).isAir();
	}

	public void put(int x, int y, int z, BlockState state) {
		// Places outside the box are dropped silently, so fill and scatter may run past its edges.
		if (inside(x, y, z)) node.put(x - x0, y - y0, z - z0, state);
	}

	/** Puts the first of the {@link Pick} names that resolves: air when none does. */
	public void put(int x, int y, int z, String... candidates) {
		put(x, y, z, Pick.of(candidates));
	}

	/** Fills the box between two corners, both included. */
	public void fill(int ax, int ay, int az, int bx, int by, int bz, BlockState state) {
		for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
			for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++)
				for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) put(x, y, z, state);
	}

	/**
	 * Fills the box with a mix of the named states ({@link Pick} names), one picked for each place;
	 * the same place always picks the same name.
	 */
	public void fill(int ax, int ay, int az, int bx, int by, int bz, String... names) {
		// With no names, nothing is put, not even air.
		if (names.length == 0) return;
		BlockState[] states = new BlockState[names.length];
		for (int i = 0; i < names.length; i++) states[i] = Pick.of(names[i]);
		for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
			for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++)
				for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++)
					put(x, y, z, states.length == 1 ? states[0] : states[Math.floorMod(hash(x, y, z), states.length)]);
	}

	/** Fills the box with the state drawn from its model alone, with no block entity. */
	public void fillModel(int ax, int ay, int az, int bx, int by, int bz, BlockState state) {
		for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
			for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++)
				for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) model(x, y, z, state);
	}

	/** Puts the state drawn from its model alone, with no block entity. */
	public void model(int x, int y, int z, BlockState state) {
		if (inside(x, y, z)) node.putStatic(x - x0, y - y0, z - z0, state);
	}

	/** Puts the first of the {@link Pick} names that resolves, drawn from its model alone. */
	public void model(int x, int y, int z, String... candidates) {
		model(x, y, z, Pick.of(candidates));
	}

	/**
	 * Weathers the box: each block already standing in it is, with the given chance, swapped for
	 * one of the states, picked by the random source.
	 */
	public void scatter(int ax, int ay, int az, int bx, int by, int bz, Random rnd, float chance, BlockState... states) {
		if (states.length == 0) return;
		for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
			for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++)
				for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
					// Empty places stay empty. rnd is drawn from only where a block stands, so the
					// blocks already put change the draws that follow. A chance of 0 swaps nothing
					// and 1 swaps every block.
					if (empty(x, y, z) || rnd.nextFloat() >= chance) continue;
					put(x, y, z, states[rnd.nextInt(states.length)]);
				}
	}

	/** Ends the building and puts the blocks on the stage, each centred on its whole x and z. */
	public BlocksNode done(Stage stage) {
		// Building is ended before the node goes on the stage.
		node.done().softLit(true);
		node.pickable(false).hoverFeel(0f, 1f);
		stage.add(node);
		// Shifted half a block on x and z so a block is centred on its whole coordinate; y is not
		// shifted, so a block stands from y to y + 1. With x0 = -3 the node sits at -3.5.
		node.at(x0 - 0.5f, y0, z0 - 0.5f);
		return node;
	}

	private static int hash(int x, int y, int z) {
		// Mixes the three coordinates, then folds the high bits down, so floorMod over a few names
		// still varies between neighbouring places.
		int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
		return h ^ (h >>> 13);
	}
}

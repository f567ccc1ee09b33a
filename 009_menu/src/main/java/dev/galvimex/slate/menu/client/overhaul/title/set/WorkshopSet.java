/*
 * Builds an animated workshop scene for the menu title: a walled brick room with a water race,
 * belt, press, engine, mixer, line shaft and windmill, lit and graded at the end. dress() fixes
 * the order: it decides once whether Create parts are usable, lays every static block into the
 * plot and closes it, adds the surrounding yard, then adds the moving parts, lights and airborne
 * effects. The create flag, the plot and the belt height beltTop are set at the start of dress()
 * and read by every builder after it, so builders must not run before dress() sets them. Moving
 * parts turn through spin speeds or per-frame callbacks that read the scene clock, and motion()
 * scales them to zero when the theme turns motion off. The belt cargo and the press both read the
 * same clock against STROKE_S and PRESS_CELL, so each item reaches the press cell as the head
 * strikes.
 */
package dev.galvimex.slate.menu.client.overhaul.title.set;

import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.core.stage.node.BurstNode;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.ItemNode;
import dev.galvimex.slate.core.stage.node.ModelNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.stage.node.SkyNode;
import dev.galvimex.slate.core.stage.node.SmokeNode;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.stage.node.TerrainNode;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;

import org.jetbrains.annotations.Nullable;

/** A workshop title set: Create's water wheel, belt and press where the mod is present, vanilla stand-ins where it is not. */
final class WorkshopSet extends TitleSet {

	@Override
	public int pool() {
		return 0x2CFFE2B0;
	}

	@Override
	public int dust() {
		return 0x44E8DCC8;
	}

	/**
	 * The wheel sits over the water race, whose water fills x -7..-2 and z -7..-6.
	 */
	private static final float WHEEL_X = -3.6f, WHEEL_Y = 0.5f, WHEEL_Z = -7f;
	/**
	 * The belt's first cell; cargo runs from x -3.6 along +x for BELT_CELLS cells, so it ends at x
	 * 6.4, where the Create depot is placed.
	 */
	private static final float BELT_X = -3.6f, BELT_Z = -3f;
	private static final int BELT_CELLS = 10;
	/**
	 * Cell index of the press along the belt: the press stands at x = -3.6 + 6 = 2.4, and cargo at
	 * or past this cell shows its pressed form.
	 */
	private static final int PRESS_CELL = 6;
	private static final float PRESS_Y = 2f, SHORT_ROD_OUT = 0.3f;
	/**
	 * Seconds per press cycle; cargo advances one cell per cycle, which keeps items in step with
	 * the stamp.
	 */
	private static final float STROKE_S = 2.86f;
	private static final float COG_X = 4f, COG_Y = 1.15f, COG_Z = -4.6f;
	/**
	 * Spin speeds handed to the nodes, scaled by motion(); the sign sets the direction, so the
	 * wheel turns against the engine and line shaft.
	 */
	private static final float WHEEL_SPEED = -36f, ENGINE_SPEED = 72f, LINE_SPEED = 48f;
	private static final float LINE_Y = 4.5f, LINE_Z = -5f;
	/**
	 * The line shaft covers x -9 to -1, so it is LINE_TO - LINE_FROM + 1 = 9 cells long.
	 */
	private static final int LINE_FROM = -9, LINE_TO = -1;
	/**
	 * The windmill hub sits half a block above the bearing that walls() places at (4, 9, -8), on
	 * top of the girders at y 6..8.
	 */
	private static final int MILL_X = 4, MILL_Y = 9, MILL_Z = -8;
	/**
	 * Arm length of each sail in blocks; the sail grid is 2 * 4 + 1 = 9 blocks square.
	 */
	private static final int SAIL = 4;

	/**
	 * True only when Create, its casing block and its belt model are all found; every builder
	 * branches on it.
	 */
	private boolean create;
	private Plot plot;
	private float beltTop;

	@Override
	protected void dress() {
		// If any of the three checks fails, the whole scene falls back to vanilla parts rather
		// than mixing the two.
		create = mod("create") && Pick.has("create:andesite_casing") && ModelNode.available(createModel("belt/middle"), true);
		beltTop = create ? 0.8125f : 0.5625f;
		stage.add(new SkyNode(140, 29L).colors(0xFF0C1418, 0xFF26343F, 0xFF1A2631, 0xFF0F1822, 0xFF070B10).stars(0.55f));

		// The plot spans x -14..15, y -3..12, z -19..4; every static builder below writes into it
		// before plot.done(stage) closes it.
		plot = new Plot(stage, -14, -3, -19, 15, 12, 4);
		floor();
		walls();
		race();
		corner();
		bench();
		housings();
		plot.done(stage);

		// The yard beyond the plot gets its ground from yard(), one column per x and z.
		surroundings(plot, 84, 90, 40, 0f, (x, z) -> yard(x, z));

		// The moving parts are separate stage nodes, added after the static plot is finished.
		wheel();
		belt();
		press();
		boiler();
		mixer();
		line();
		mill();
		crusher();
		windmill();
		rig();
		air();
	}

	/** The Create block where create is present, otherwise the vanilla one. */
	private net.minecraft.class_2680 pick(String createName, String vanilla) {
		return create ? Pick.of(createName, vanilla) : Pick.of(vanilla);
	}

	private void floor() {
		// base and lane are Create andesite blocks when Create is present, plain andesite blocks
		// otherwise.
		net.minecraft.class_2680 base = pick("create:polished_cut_andesite", "polished_andesite");
		net.minecraft.class_2680 lane = pick("create:cut_andesite_bricks", "andesite");
		// Two layers of stone under everything, at y -3 and -2, so the surface layer at y -1 has
		// ground beneath it.
		plot.fill(-14, -3, -19, 15, -2, 4, Pick.of("stone"));
		// The room floor mixes in small bricks at a 0.10 weight; the two lanes at z 2 and z -3
		// then overwrite full rows.
		plot.scatter(-10, -1, -8, 10, -1, 3, rnd, 0.10f, base, pick("create:small_andesite_bricks", "stone_bricks"));
		plot.fill(-10, -1, 2, 10, -1, 2, lane);
		plot.fill(-10, -1, -3, 10, -1, -3, lane);
		// Outside the room the ground is a scatter of gravel, coarse dirt and grass behind the
		// back wall, and gravel and dirt down both sides.
		plot.scatter(-14, -1, -19, 15, -1, -9, rnd, 0.35f, Pick.of("gravel"), Pick.of("coarse_dirt"), Pick.of("grass_block"));
		plot.scatter(-14, -1, -8, -11, -1, 4, rnd, 0.35f, Pick.of("gravel"), Pick.of("coarse_dirt"));
		plot.scatter(11, -1, -8, 15, -1, 4, rnd, 0.35f, Pick.of("gravel"), Pick.of("coarse_dirt"));
	}

	/** Yard ground: gravel, coarse dirt or tinted grass, picked by a hash of the column. */
	private static TerrainNode.Column yard(int x, int z) {
		// floorMod keeps the hash in 0..99 even for negative coordinates, giving 22% gravel, 23%
		// coarse dirt and 55% tinted grass; at x 0, z 0 the hash is 0, so that column is gravel.
		int h = Math.floorMod(x * 73856093 ^ z * 19349663, 100);
		if (h < 22) {
			return new TerrainNode.Column(1, "gravel", 0xFFFFFFFF, "dirt", 0, 0, false, null, null, 0);
		}
		if (h < 45) {
			return new TerrainNode.Column(1, "coarse_dirt", 0xFFFFFFFF, "dirt", 0, 0, false, null, null, 0);
		}
		return new TerrainNode.Column(1, "grass_block_top", 0xFF5F8A45, "dirt", 0, 0, false, null, null, 0);
	}

	private void walls() {
		net.minecraft.class_2680 brick = Pick.of("bricks");
		net.minecraft.class_2680 upper = Pick.of("stone_bricks");
		net.minecraft.class_2680 frame = pick("create:industrial_iron_block", "iron_block");
		net.minecraft.class_2680 dark = Pick.of("deepslate_bricks");
		net.minecraft.class_2680 window = pick("create:framed_glass", "glass");
		// The back wall at z -8 is brick for y 0..2 and stone brick for y 3..5, with x -4..4
		// overwritten in deepslate; the side walls at x -10 and 10 run back to z 3.
		for (int y = 0; y <= 5; y++) {
			plot.fill(-10, y, -8, 10, y, -8, y < 3 ? brick : upper);
			plot.fill(-4, y, -8, 4, y, -8, dark);
			plot.fill(-10, y, -7, -10, y, 3, brick);
			plot.fill(10, y, -7, 10, y, 3, brick);
		}
		// Windows and then the iron frame overwrite wall blocks already placed, so these loops
		// must stay after the wall loop.
		for (int x : new int[] {-8, -7, -6, 6, 7, 8}) {
			plot.fill(x, 1, -8, x, 4, -8, window);
		}
		for (int x : new int[] {-10, -9, -5, 5, 9, 10}) {
			plot.fill(x, 0, -8, x, 5, -8, frame);
		}
		plot.fill(-10, 5, -8, 10, 5, -8, frame);
		plot.fill(-10, 0, -7, -10, 5, -7, frame);
		plot.fill(10, 0, -7, 10, 5, -7, frame);
		// A girder column at y 6..8 carries the windmill bearing at y 9, which windmill() matches
		// with MILL_X, MILL_Y and MILL_Z.
		plot.fillModel(4, 6, -8, 4, 8, -8, pick("create:metal_girder[x=false,z=false]", "spruce_fence"));
		plot.model(4, 9, -8, pick("create:windmill_bearing[facing=south]", "stripped_spruce_wood"));
	}

	private void race() {
		net.minecraft.class_2680 water = Pick.of("water");
		net.minecraft.class_2680 rim = pick("create:cut_andesite_bricks", "stone_bricks");
		// A stone brick bed at y -2 under the race, a 6 by 2 pool of water at y -1, and a rim on
		// the west, east and south edges.
		plot.fill(-8, -2, -8, -1, -2, -5, Pick.of("stone_bricks"));
		plot.fill(-7, -1, -7, -2, -1, -6, water);
		plot.fill(-8, -1, -7, -8, -1, -5, rim);
		plot.fill(-1, -1, -7, -1, -1, -5, rim);
		plot.fill(-8, -1, -5, -1, -1, -5, rim);
		net.minecraft.class_2680 post = pick("create:andesite_pillar[axis=y]", "stripped_spruce_log[axis=y]");
		plot.fill(-2, 0, -7, -2, 3, -7, post);
		// Water at the top of the post feeds the falling water column at x -3, y 0..2, which drops
		// into the race.
		plot.put(-3, 3, -7, water);
		plot.put(-3, 3, -6, Pick.of("spruce_trapdoor[half=bottom,facing=north,open=true]"));
		plot.put(-4, 3, -7, Pick.of("spruce_slab[type=bottom]"));
		plot.fill(-3, 0, -7, -3, 2, -7, Pick.of("water[level=8]"));
		// Two pipe pieces lead up from the spout and turn toward the wall; lightning rods stand in
		// without Create.
		plot.model(-3, 4, -7, pick("create:fluid_pipe[north=false,south=false,east=false,west=false,up=true,down=true]",
				"lightning_rod[facing=up]"));
		plot.model(-3, 5, -7, pick("create:fluid_pipe[north=true,south=false,east=false,west=false,up=false,down=true]",
				"lightning_rod[facing=up]"));
	}

	private void corner() {
		if (create) {
			// With Create the corner holds a millstone under a chute and a fan blowing across a
			// campfire onto a depot; mill() adds the turning millstone and propeller at the same
			// spots.
			plot.model(-8, 0, -5, "create:millstone");
			plot.model(-8, 1, -5, "create:chute[facing=down,shape=windowed]", "air");
			plot.model(-10, 0, -1, "create:encased_fan[facing=east]");
			plot.put(-9, 0, -1, Pick.of("campfire[lit=true,facing=east]"));
			plot.model(-8, 0, -1, "create:depot");
		} else {
			plot.put(-8, 0, -5, Pick.of("grindstone[face=floor,facing=east]"));
			plot.put(-9, 0, -1, Pick.of("smoker[facing=east,lit=true]"));
			plot.put(-8, 0, -1, Pick.of("campfire[lit=true,facing=east]"));
		}
		// The decoration calls list several block ids for one position.
		plot.put(-9, 0, -4, "dustydecorations:burlap_sack[amount=3]", "adorn:crate", "barrel[facing=up,open=false]");
		plot.put(-9, 0, -3, "adorn:crate", "barrel[facing=up,open=false]");
		plot.put(-9, 1, -3, "dustydecorations:burlap_sack[amount=2]", "air");
	}

	private void bench() {
		// A counter of three blocks at x 1..3 against the back wall carries the anvil, the pots
		// and the lantern.
		plot.fill(1, 0, -7, 3, 0, -7, Pick.of("adorn:spruce_kitchen_counter[facing=south]", "spruce_planks"));
		plot.put(1, 1, -7, Pick.of("anvil[facing=east]"));
		plot.put(2, 1, -7, "dustydecorations:pots_and_pans[amount=2]", "crafting_table");
		plot.put(3, 1, -7, Pick.of("lantern[hanging=false]"));
		plot.put(8, 0, -2, "adorn:crate", "dustydecorations:burlap_sack[amount=3]", "barrel[facing=up,open=false]");
		plot.put(8, 0, -1, "dustydecorations:burlap_sack[amount=2]", "barrel[facing=north,open=false]");
		plot.put(9, 0, -2, "adorn:crate", "barrel[facing=up,open=false]");
		plot.put(9, 1, -2, "dustydecorations:coiled_rope[facing=west]", "air");
	}

	private void housings() {
		if (create) {
			// The Create burner, basin and mixer at x 0, z -5 stack under the moving head that
			// mixer() adds; the gearboxes and speedometer at y 4 sit on the line shaft's run.
			plot.model(0, 0, -5, "create:blaze_burner[blaze=kindled]");
			plot.model(0, 1, -5, "create:basin");
			plot.model(0, 3, -5, "create:mechanical_mixer");
			plot.model(-1, 4, -5, "create:gearbox[axis=z]");
			plot.model(-7, 4, -5, "create:gearbox[axis=z]");
			plot.model(-3, 4, -5, "create:speedometer[facing=up,axis_along_first=true]");
		} else {
			// Without Create, vanilla blocks fill the same corner and the space to the east of it.
			plot.put(0, 0, -5, Pick.of("water_cauldron[level=3]"));
			plot.put(1, 0, -5, Pick.of("brewing_stand"));
			plot.put(7, 0, -7, Pick.of("blast_furnace[facing=south,lit=true]"));
			plot.fill(7, 1, -7, 7, 2, -7, Pick.of("waxed_copper_block"));
			plot.put(7, 3, -7, Pick.of("lightning_rod[facing=up]"));
			plot.fill(8, 2, -7, 9, 2, -7, Pick.of("lightning_rod[facing=east]"));
			plot.put(6, 0, -7, Pick.of("waxed_copper_bulb[lit=true]"));
		}
	}


	private static net.minecraft.class_2960 createModel(String path) {
		// Create block models are addressed under the create namespace with a block/ prefix.
		return net.minecraft.class_2960.method_60655("create", "block/" + path);
	}

	private ModelNode partial(String path) {
		// Loads a Create partial model by path, adds it to the stage and makes it quiet.
		return quiet(stage.add(new ModelNode(createModel(path)).gameModel(true)));
	}

	private ModelNode block(String state) {
		// Builds a model node from a block state string and adds it quietly.
		return quiet(stage.add(ModelNode.of(Pick.of(state))));
	}

	/** Mod-free shape standing in where a Create partial is absent. A {@code modid:path} id is read literally, anything bare is ours. */
	private ModelNode standIn(String model) {
		// A string with a colon is parsed as a full namespaced id; a bare name is resolved through
		// SlateMenu.id.
		return quiet(stage.add(new ModelNode(model.contains(":")
				? net.minecraft.class_2960.method_60654(model)
				: SlateMenu.id(model))));
	}

	private static ModelNode quiet(ModelNode m) {
		// Scenery must not react to the pointer, so picking is off and the hover response is set
		// to 0 and 1.
		m.pickable(false).hoverFeel(0f, 1f);
		return m;
	}

	/** The Create cogwheel, or a turned log with a block-built gear where create is absent. */
	private void cogwheel(boolean large, float x, float y, float z, char axis, float speed, float phase) {
		if (create) {
			// With Create the cogwheel block is itself the spinning axle model.
			axle(block(large ? "create:large_cogwheel[axis=y]" : "create:cogwheel[axis=y]"), x, y, z, axis, speed, phase);
			return;
		}
		// Without Create a one-cell shaft spins on the axis, and a block-built gear is hung on a
		// separate pivot turned to the same axis.
		axle(shaft(1), x, y, z, axis, speed, phase);
		PivotNode pivot = joint(null, x, y, z);
		switch (axis) {
			case 'x' -> pivot.rotate(0f, 0f, -90f);
			case 'z' -> pivot.rotate(0f, 90f, 0f);
			default -> pivot.rotate(0f, 0f, 0f);
		}
		PivotNode turned = joint(pivot, 0f, 0f, 0f);
		// The phase is applied once here as a fixed starting turn; after that the gear turns by
		// spin().
		turned.rotate(phase, 0f, 0f);
		BlocksNode gear = BlockGear.build(stage.level(), large, true);
		stage.add(gear);
		gear.scale(BlockGear.scale(large));
		gear.pickable(false).hoverFeel(0f, 1f);
		gear.attachTo(turned);
		gear.spin(speed * motion());
	}


	/** The Create shaft run where create is, a thin stripped spruce log where it is not. */
	private ModelNode shaft(int length) {
		ModelNode m = create ? block("create:shaft[axis=y]") : standIn("minecraft:block/stripped_spruce_log");
		if (!create) {
			// The log is thinned to 0.28 of a block across so it reads as a shaft; length stays a
			// full block per cell.
			m.scale(0.28f, 1f, 0.28f);
		}
		// Copies the model length times, one block apart along its own y.
		return m.repeat(length, 0f, 1f, 0f);
	}

	/** Shaft model at the model's own centre, turned out to the named run and spun in place on it. */
	private PivotNode axle(ModelNode model, float x, float y, float z, char axis, float speed, float phase) {
		// A pivot carries the turn onto the axis: 'x' and 'z' lay the model's y run along those
		// axes, and any other char keeps it upright.
		PivotNode pivot = joint(null, x, y, z);
		switch (axis) {
			case 'x' -> pivot.rotate(0f, 0f, -90f);
			case 'z' -> pivot.rotate(0f, 90f, 0f);
			default -> pivot.rotate(0f, 0f, 0f);
		}
		// Dropping the model half a block centres a one-block model on the pivot, so it spins
		// about its middle.
		model.at(0f, -0.5f, 0f).attachTo(pivot);
		// The phase sets the starting angle so meshing cogs can be offset from each other.
		model.spinAngle(phase);
		model.spin(speed * motion());
		return pivot;
	}

	/** A pivot at the given point, attached to a parent when one is given. */
	private PivotNode joint(@Nullable StageNode parent, float x, float y, float z) {
		// The pivot is added to the stage before it is placed and attached.
		PivotNode p = stage.add(new PivotNode());
		p.at(x, y, z);
		if (parent != null) {
			p.attachTo(parent);
		}
		return p;
	}


	/** Full speed when the theme allows motion; otherwise every part holds still. */
	private static float motion() {
		// Any positive theme motion gives full speed; the value itself does not scale the speeds.
		return Theme.current().motion() > 0f ? 1f : 0f;
	}

	private static float ease(float t) {
		// Clamps t to 0..1, then applies 3u² - 2u³; for example t 0.25 gives 0.15625 and t 0.5
		// gives 0.5.
		float u = net.minecraft.class_3532.method_15363(t, 0f, 1f);
		return u * u * (3f - 2f * u);
	}

	/** The Create item by id, or the vanilla stand-in where create is absent or the id is unknown. */
	private net.minecraft.class_1792 item(String createId, net.minecraft.class_1792 vanilla) {
		if (!create) {
			return vanilla;
		}
		// The id is looked up in the item registry; a result equal to the air item counts as
		// unknown and yields the vanilla item.
		net.minecraft.class_1792 it = net.minecraft.class_7923.field_41178
				.method_10223(net.minecraft.class_2960.method_60654(createId));
		return it == net.minecraft.class_1802.field_8162 ? vanilla : it;
	}


	/** The Create water wheel, or a block-built wheel, with the shaft run out behind it. */
	private void wheel() {
		// Uses the Create wheel only when its model can be loaded as well.
		if (create && ModelNode.available(createModel("water_wheel/wheel"), true)) {
			axle(partial("water_wheel/wheel"), WHEEL_X, WHEEL_Y, WHEEL_Z, 'z', WHEEL_SPEED, 0f);
		} else {
			BlocksNode wheel = new BlocksNode(stage.level(), 7, 1, 7);
			net.minecraft.class_2680 rim = Pick.of("spruce_planks");
			net.minecraft.class_2680 spoke = Pick.of("stripped_spruce_log[axis=x]");
			net.minecraft.class_2680 spokeZ = Pick.of("stripped_spruce_log[axis=z]");
			net.minecraft.class_2680 hub = Pick.of("spruce_log[axis=y]");
			net.minecraft.class_2680 paddle = Pick.of("spruce_slab[type=bottom]");
			for (int i = 0; i < 7; i++) {
				for (int k = 0; k < 7; k++) {
					int dx = i - 3;
					int dz = k - 3;
					int r2 = dx * dx + dz * dz;
					if (r2 >= 7 && r2 <= 10) {
						wheel.put(i, 0, k, rim);
					} else if (r2 >= 11 && r2 <= 13 && (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz))) {
						wheel.put(i, 0, k, paddle);
					}
				}
			}
			for (int d = -2; d <= 2; d++) {
				wheel.put(3 + d, 0, 3, spoke);
				wheel.put(3, 0, 3 + d, spokeZ);
			}
			wheel.put(3, 0, 3, hub);
			wheel.done().softLit(true);
			stage.add(wheel);
			// The mesh is shifted by half its size so the wheel turns about its centre, then
			// scaled to 0.3 on a pivot turned onto the z run.
			wheel.meshOffset(-3.5f, -0.5f, -3.5f);
			PivotNode pivot = joint(null, WHEEL_X, WHEEL_Y, WHEEL_Z);
			pivot.rotate(0f, 90f, 0f).scale(0.3f);
			wheel.at(0f, 0f, 0f).attachTo(pivot);
			wheel.spin(WHEEL_SPEED * motion());
		}
		// The shaft starts one block behind the wheel and is round(4) - 1 = 3 cells long, turning
		// at the wheel's speed.
		axle(shaft(Math.round(COG_X) - 1), WHEEL_X, WHEEL_Y, WHEEL_Z + 1f, 'z', WHEEL_SPEED, 0f);
	}

	/** The real belt, start, middle and end pieces laid end to end, pulleys turning at the ends. */
	private void belt() {
		// Built along +z to the model's own run, then turned onto the room's x axis in one transform.
		PivotNode frame = joint(null, BELT_X, 0f, BELT_Z);
		// The frame's turn carries every belt piece and both pulleys at once.
		frame.rotate(90f, 0f, 0f);
		if (create) {
			// Start at cell 0, BELT_CELLS - 2 middles from cell 1, and the end at cell BELT_CELLS
			// - 1; each has a top layer and a bottom layer.
			belting(partial("belt/start"), false).at(0f, 0f, 0f).attachTo(frame);
			belting(partial("belt/start_bottom"), true).at(0f, 0f, 0f).attachTo(frame);
			belting(partial("belt/middle"), false).repeat(BELT_CELLS - 2, 0f, 0f, 1f).at(0f, 0f, 1f).attachTo(frame);
			belting(partial("belt/middle_bottom"), true).repeat(BELT_CELLS - 2, 0f, 0f, 1f).at(0f, 0f, 1f).attachTo(frame);
			belting(partial("belt/end"), false).at(0f, 0f, BELT_CELLS - 1f).attachTo(frame);
			belting(partial("belt/end_bottom"), true).at(0f, 0f, BELT_CELLS - 1f).attachTo(frame);
			// One pulley at each end cell, turned onto the belt's cross axis and spun at the
			// wheel's speed.
			for (int end : new int[] {0, BELT_CELLS - 1}) {
				PivotNode axis = joint(frame, 0f, 0.5f, end);
				axis.rotate(0f, 0f, 90f);
				ModelNode pulley = partial("belt_pulley");
				pulley.at(0f, -0.5f, 0f).attachTo(axis);
				pulley.spin(WHEEL_SPEED * motion());
			}
			// The depot sits at x 6.4, the cell just past the belt's last one.
			block("create:depot").at(6.4f, 0f, BELT_Z);
		} else {
			// Without Create the belt is a row of dark oak slabs with black carpet half a block
			// above.
			standIn("minecraft:block/dark_oak_slab").repeat(BELT_CELLS, 0f, 0f, 1f).at(0f, 0f, 0f).attachTo(frame);
			standIn("minecraft:block/black_carpet").repeat(BELT_CELLS, 0f, 0f, 1f).at(0f, 0.5f, 0f).attachTo(frame);
		}
		cargo();
	}

	/** Scrolls a belt layer's texture down the run; the underside uses the offset texture. */
	private static ModelNode belting(ModelNode piece, boolean bottom) {
		net.minecraft.class_2960 strip = createTexture("belt_scroll");
		// Top pieces scroll the belt texture and bottom pieces the offset texture, both against
		// the belt_scroll strip; the bottom is started half a cycle along.
		return piece.scroll(createTexture(bottom ? "belt_offset" : "belt"), strip,
				-0.34965035f, bottom ? 0.5f : 0f);
	}

	private static net.minecraft.class_2960 createTexture(String name) {
		return net.minecraft.class_2960.method_60655("create", "block/" + name);
	}

	/** Items riding the belt, growing in at the start and shrinking away at the end. */
	private void cargo() {
		// Each item starts as an iron ingot and is swapped for the pressed form, the Create iron
		// sheet or a vanilla fallback, once it passes the press.
		net.minecraft.class_1799 before = new net.minecraft.class_1799(net.minecraft.class_1802.field_8620);
		net.minecraft.class_1799 after = new net.minecraft.class_1799(item("create:iron_sheet", net.minecraft.class_1802.field_8592));
		// One carrier pivot and one item per belt cell; each carrier gets a random yaw between -25
		// and 25 degrees.
		PivotNode[] carriers = new PivotNode[BELT_CELLS];
		ItemNode[] items = new ItemNode[BELT_CELLS];
		for (int i = 0; i < BELT_CELLS; i++) {
			carriers[i] = joint(null, 0f, 0f, 0f);
			carriers[i].yaw(rnd.nextFloat() * 50f - 25f);
			items[i] = stage.add(new ItemNode(before));
			items[i].size(0.46f).pickable(false);
			items[i].tint(0xFFC8CCD0);
			// Lay the item flat and turned edge on to the run.
			items[i].at(0f, 0f, 0.5f).rotate(0f, -90f, 0f).attachTo(carriers[i]);
		}
		// Items ride a little above the belt top so they do not sink into it.
		float top = beltTop + 0.03f;
		PivotNode clock = joint(null, 0f, 0f, 0f);
		clock.onFrame(ctx -> {
			// With motion off, t stays at 0, so the items hold their places.
			float t = ctx.seconds() * motion();
			for (int i = 0; i < BELT_CELLS; i++) {
				// Position in cells along the run, wrapped; the fade at both ends hides the wrap.
				float s = net.minecraft.class_3532.method_15341(PRESS_CELL + 0.5f + (t - 0.30f) / STROKE_S + i,
						BELT_CELLS) - 0.5f;
				// Size ramps up as s goes from -0.45 to 0.05 and down as s goes from 8.95 to 9.45;
				// everywhere between, both factors are 1.
				float shown = ease((s + 0.450f) / 0.500f) * ease((BELT_CELLS - 0.550f - s) / 0.500f);
				carriers[i].at(BELT_X + s, top, BELT_Z);
				// The size is floored at 0.01 of full size.
				items[i].size(0.46f * Math.max(0.01f, shown));
				// Past the press cell the item is shown as its pressed form.
				net.minecraft.class_1799 now = s >= PRESS_CELL - 0.001f ? after : before;
				// The stack is set again only when the chosen stack differs, compared by
				// reference.
				if (items[i].stack() != now) {
					items[i].stack(now);
				}
			}
		});
	}

	/** The mechanical press over the belt, stamping in time with the cargo, or a piston standing in for it. */
	private void press() {
		// The press stands over belt cell 6, at x = -3.6 + 6 = 2.4.
		float px = BELT_X + PRESS_CELL;
		float top;
		ModelNode head;
		ModelNode shortHead;
		if (create) {
			// With Create the head travels from y 2 to the belt top at 0.8125, a travel of 1.1875.
			top = PRESS_Y;
			block("create:mechanical_press[facing=south]").at(px, PRESS_Y, BELT_Z);
			head = partial("mechanical_press/head");
			shortHead = null;
			// Drive shaft into the press, with a gearbox on girders behind it.
			axle(shaft(2), px, PRESS_Y + 0.5f, BELT_Z - 1f, 'z', LINE_SPEED, 0f);
			block("create:gearbox[axis=x]").at(px, PRESS_Y, BELT_Z - 2f);
			block("create:metal_girder[x=false,z=false]").repeat(2, 0f, 1f, 0f).at(px, 0f, BELT_Z - 2f);
		} else {
			// A downward piston over the belt, its head the stamp.
			top = beltTop + 1f;
			BlocksNode body = new BlocksNode(stage.level(), 1, 1, 1);
			body.put(0, 0, 0, Pick.of("piston[facing=down,extended=true]"));
			body.done().softLit(true);
			stage.add(body).at(px - 0.5f, top, BELT_Z - 0.5f);
			head = standIn("minecraft:block/piston_head");
			shortHead = standIn("minecraft:block/piston_head_short");
		}
		float travel = top - beltTop;
		// The stroke pivot carries the head; the per-frame callback lowers it by travel times
		// down.
		PivotNode stroke = joint(null, px, top, BELT_Z);
		head.at(0f, 0f, 0f).attachTo(stroke);
		if (!create) {
			// Turned onto the room's x axis, the flats matching the belt cell.
			head.rotate(0f, -90f, 0f).at(0f, 0.5f, 0.5f);
			shortHead.rotate(0f, -90f, 0f).at(0f, 0.5f, 0.5f).attachTo(stroke);
		}
		BurstNode sparks = stage.add(new BurstNode(22, 0.5f, 0.045f, 0xFFFFC870, 5L));
		sparks.at(px, beltTop + 0.05f, BELT_Z + 0.1f);
		// The flash lamp starts at zero strength and is lit only in the callback.
		int flash = light.lamp(px, beltTop + 0.3f, BELT_Z + 0.6f, 1.4f, 1.0f, 0.55f, 3.5f);
		light.lampStrength(flash, 0f);
		// One-element array so the callback can remember that sparks already fired in this hold.
		boolean[] struck = {false};
		stroke.onFrame(ctx -> {
			// The cycle is read modulo STROKE_S; with motion off it stays at t 0, so the head
			// stays up and the lamp stays dark.
			float t = motion() > 0f ? ctx.seconds() % STROKE_S : 0f;
			float down;
			// Falls on a cubic curve for 0.30 s, holds down until 0.45 s, rises smoothly until
			// 1.15 s, then rests until the cycle ends at 2.86 s.
			if (t < 0.30f) {
				down = (float) Math.pow(t / 0.30f, 3.0);
			} else if (t < 0.45f) {
				down = 1f;
			} else if (t < 1.15f) {
				down = 1f - ease((t - 0.45f) / 0.70f);
			} else {
				down = 0f;
			}
			stroke.at(px, top - travel * down, BELT_Z);
			if (shortHead != null) {
				boolean near = travel * down < SHORT_ROD_OUT;
				shortHead.visible(near);
				head.visible(!near);
			}
			// Sparks fire once on entering the hold; the flag is cleared after 0.45 s so the next
			// cycle fires again.
			if (t >= 0.30f && t < 0.45f) {
				if (!struck[0]) {
					struck[0] = true;
					sparks.fire();
				}
			} else if (t > 0.45f) {
				struck[0] = false;
			}
			// The flash starts at full strength at 0.30 s and falls linearly to 0 at 0.90 s; for
			// example at 0.60 s it is 0.5.
			light.lampStrength(flash, t >= 0.30f && t < 0.90f ? Math.max(0f, 1f - (t - 0.30f) / 0.60f) : 0f);
		});
	}

	/** The large cog and crank shaft, and with create the blaze-heated tank and steam engine driving it. */
	private void boiler() {
		// The engine sits two blocks east of and two behind the cog, at (6, 1.15, -6.6); the
		// burner stack stands one more block east.
		float ex = COG_X + 2f;
		float ey = COG_Y;
		float ez = COG_Z - 2f;
		float base = 0.65f;
		// Large cogwheel on the crank shaft.
		cogwheel(true, COG_X, COG_Y, COG_Z, 'z', ENGINE_SPEED, 15f / 2f);
		// With Create the crank shaft is 2 cells behind the cog; without it a 3-cell shaft stands
		// at z -7.5 and the builder stops there.
		ModelNode crankShaft = shaft(create ? 2 : 3);
		axle(crankShaft, COG_X, COG_Y, create ? COG_Z - 2f : -7.5f, 'z', ENGINE_SPEED, 0f);
		if (!create) {
			return;
		}
		block("create:blaze_burner[blaze=kindled]").at(ex + 1f, base - 1f, ez);
		block("create:fluid_tank[bottom=true,top=false,shape=window]").at(ex + 1f, base, ez);
		block("create:fluid_tank[bottom=false,top=false,shape=window]").at(ex + 1f, base + 1f, ez);
		block("create:fluid_tank[bottom=false,top=true,shape=window]").at(ex + 1f, base + 2f, ez);
		block("create:steam_whistle[facing=up,wall=false,size=medium,powered=false]").at(ex + 1f, base + 3f, ez);
		blaze(ex + 1f, base - 1f, ez);
		block("create:steam_engine[face=wall,facing=west]").at(ex, base, ez);
		// The engine reads the crank shaft's spin angle, so it must get the same model node that
		// axle() spins.
		engine(ex, ey, ez, crankShaft);
	}

	/** The steam engine's piston, linkage and crank, moved from the drive shaft's angle. */
	private void engine(float x, float y, float z, ModelNode shaft) {
		// The piston column, the linkage swinging beside it and the crank carried round on the drive shaft.
		PivotNode frame = joint(null, x, y, z);
		frame.rotate(-90f, 90f, 0f);
		PivotNode piston = joint(frame, 0f, 0f, 0f);
		partial("steam_engine/piston").at(0f, -0.5f, 0f).attachTo(piston);
		PivotNode swing = joint(frame, 0f, 0.75f, 0f);
		partial("steam_engine/linkage").at(0f, -0.25f, 0f).attachTo(swing);
		PivotNode crank = joint(frame, 0f, 2f, 0f);
		partial("steam_engine/shaft_connector").at(0f, -0.5f, 0f).attachTo(crank);
		frame.onFrame(ctx -> {
			// The drive angle comes from the shaft's spin angle each frame.
			float angle = (float) Math.toRadians(-shaft.spinAngle() - 90f);
			float sine = net.minecraft.class_3532.method_15374(angle);
			float sine2 = net.minecraft.class_3532.method_15374(angle - (float) Math.PI / 2f);
			// Piston travel is (1 - sin) / 4 * 1.5, giving 0 when the sine is 1 and 0.75 when it
			// is -1.
			float out = (1f - sine) / 4f * 24f / 16f;
			piston.at(0f, out, 0f);
			// The linkage follows the piston up and tilts by up to 23 degrees either side, a
			// quarter turn out of phase with it.
			swing.at(0f, 0.75f + out, 0f).rotate(0f, sine2 * 23f, 0f);
			// The crank connector is turned by the drive angle plus a quarter turn, so it stays
			// with the shaft's rotation.
			crank.rotate(0f, (float) -Math.toDegrees(angle + (float) Math.PI / 2f), 0f);
		});
	}

	/** The blaze burner's blaze, bobbing and turning over the burner, with a glow beneath it. */
	private void blaze(float x, float y, float z) {
		PivotNode bob = joint(null, x, y, z);
		partial("blaze_burner/blaze/active").glow(0.8f).at(0f, 0f, 0f).attachTo(bob);
		bob.onFrame(ctx -> {
			float t = ctx.seconds() * motion();
			// The blaze rises and falls by (sin + 1) / 32, between 0 and 1/16 block, and sways up
			// to 25 degrees either way.
			bob.at(x, y + (net.minecraft.class_3532.method_15374(t * 2.4f) + 1f) / 32f, z)
					.yaw(net.minecraft.class_3532.method_15374(t * 0.35f) * 25f);
		});
		// The glow is kept at least 0.012 above the ground.
		stage.add(FxNode.glow(1.4f, 0x60FF9A3C).fade(1.4f)).at(x, Math.max(0.012f, y + 0.05f), z);
	}

	/** The mixer's drive cogs, and its pole and head dipping into the basin on a cycle. */
	private void mixer() {
		if (!create) {
			return;
		}
		// A second blaze sits over the burner under the basin at (0, 0, -5).
		blaze(0f, 0f, -5f);
		// A shaftless cog on the mixer's axis meshes with a cogwheel one block west, turning the
		// opposite way.
		axle(partial("cogwheel_shaftless"), 0f, 3.5f, -5f, 'y', -LINE_SPEED, 22.5f / 2f);
		cogwheel(false, -1f, 3.5f, -5f, 'y', LINE_SPEED, 0f);
		// The pole lowers the head into the basin, holds it there spinning fast, then lifts it again.
		PivotNode pole = joint(null, 0f, 3f, -5f);
		partial("mechanical_mixer/pole").at(0f, 0f, 0f).attachTo(pole);
		PivotNode headAt = joint(null, 0f, 3f, -5f);
		ModelNode head = partial("mechanical_mixer/head");
		head.at(0f, 0f, 0f).attachTo(headAt);
		// A 9 s cycle: lowers for 1 s, holds until 6.5 s, lifts until 7.5 s, then rests.
		float cycle = 9f;
		headAt.onFrame(ctx -> {
			float t = motion() > 0f ? ctx.seconds() % cycle : 0f;
			float down;
			if (t < 1f) {
				down = ease(t);
			} else if (t < 6.5f) {
				down = 1f;
			} else if (t < 7.5f) {
				down = 1f - ease(t - 6.5f);
			} else {
				down = 0f;
			}
			// Pole and head drop by 0.4375 plus down, so they sit 0.4375 below y 3 when raised and
			// 1.4375 below when lowered.
			float offset = 0.4375f + down;
			pole.at(0f, 3f - offset, -5f);
			headAt.at(0f, 3f - offset, -5f);
			// Spin goes from 60 when raised to 360 when fully lowered, and 0 when motion is off.
			head.spin(motion() * (60f + 300f * down));
		});
	}

	/** The line shaft along the back wall, its speedometer needle, and a shaft down to a cogwheel. */
	private void line() {
		// Runs from x -9 along +x at y 4.5 against the back wall, past the gearboxes and
		// speedometer that housings() places at y 4.
		axle(shaft(LINE_TO - LINE_FROM + 1), LINE_FROM, LINE_Y, LINE_Z, 'x', LINE_SPEED, 0f);
		if (!create) {
			return;
		}
		float dial = 0.718750f / 2f;
		PivotNode face = joint(null, -3f, LINE_Y, LINE_Z);
		face.rotate(-90f, 0f, 0f);
		partial("gauge/speedometer/head").at(0f, -0.5f, 0f).attachTo(face);
		PivotNode needle = joint(face, 0f, -0.140625f, -0.140625f);
		partial("gauge/dial").at(0f, -0.359375f, 0.140625f).attachTo(needle);
		// The needle rests at 0.45 of -90 degrees, about -40.5, and wobbles 0.03 of that swing
		// either way while motion is on.
		needle.onFrame(ctx -> needle.rotate(0f,
				-90f * (0.45f + 0.03f * net.minecraft.class_3532.method_15374(ctx.seconds() * 7f) * motion()), 0f));
		// A 3-cell vertical shaft at x -7 turns with the line and ends in a cogwheel at y 0.5.
		axle(shaft(3), -7f, 1.5f, LINE_Z, 'y', LINE_SPEED, 0f);
		cogwheel(false, -7f, 0.5f, LINE_Z, 'y', LINE_SPEED, 0f);
	}

	private void crusher() {
		// The two wheels at x -7 and -5 turn opposite ways, the second started at 11 degrees,
		// under a chute at x -6.
		if (create && ModelNode.available(Pick.of("create:crushing_wheel[axis=y]"))) {
			float y = 1.5f;
			float z = 1f;
			axle(block("create:crushing_wheel[axis=y]"), LINE_FROM + 2f, y, z, 'z', -30f, 0f);
			axle(block("create:crushing_wheel[axis=y]"), -5f, y, z, 'z', 30f, 11f);
			block("create:chute[facing=down,shape=windowed]").at(-6f, 2.6f, z);
			return;
		}
	}

	/** The millstone grinding, and the encased fan blowing smoke off the campfire. */
	private void mill() {
		if (!create) {
			return;
		}
		// mz works out to -5, so the millstone's inner part turns at (-8, 0.5, -5) over the
		// millstone that corner() places.
		float mz = BELT_Z - 2f;
		axle(partial("millstone/inner"), -8f, 0.5f, mz, 'y', -LINE_SPEED, 22.5f / 2f);
		PivotNode fan = joint(null, -10f, 0.5f, -1f);
		// The fan pivot is turned onto the x axis; the propeller spins five times the line speed,
		// 240.
		fan.rotate(0f, 0f, 90f);
		PivotNode turning = joint(fan, 0f, 0f, 0f);
		turning.spin(LINE_SPEED * 5f * motion());
		partial("encased_fan/propeller").rotate(0f, -90f, 0f).at(0f, 0f, 0.5f).attachTo(turning);
		// Smoke rises from the campfire at x -9 and is blown toward +x, the direction the fan
		// faces.
		stage.add(new SmokeNode(SmokeNode.Kind.WISP, 14, 24L).rise(1.6f, 0.2f).spread(0.25f)
				.wind(1.1f, 0f).size(0.25f, 0.8f).colors(0x80D8D0C8, 0x00908880))
				.at(-9f, 0.6f, -1f);
	}

	/** The windmill over the back wall: the bearing top and a cross of sails turning slowly. */
	private void windmill() {
		PivotNode hub = joint(null, MILL_X, MILL_Y + 0.5f, MILL_Z);
		hub.rotate(0f, 90f, 0f);
		PivotNode turning = joint(hub, 0f, 0f, 0f);
		// The sails turn at 14, or not at all when motion is off.
		turning.spin(14f * motion());
		if (create) {
			partial("bearing/top").at(0f, -0.5f, 0f).attachTo(turning);
		}
		int r = SAIL;
		BlocksNode sails = new BlocksNode(stage.level(), 2 * r + 1, 1, 2 * r + 1);
		net.minecraft.class_2680 sail = pick("create:white_sail[facing=up]", "white_carpet");
		net.minecraft.class_2680 frame = pick("create:sail_frame[facing=up]", "spruce_trapdoor[half=bottom,open=false]");
		// Each arm runs out 4 cells from the centre with a frame at the first cell and sail
		// beyond; from the second cell on, a second row on one side makes each blade two wide,
		// offset alternately so the cross has a turn to it.
		for (int i = 1; i <= r; i++) {
			net.minecraft.class_2680 s = i == 1 ? frame : sail;
			sails.put(r + i, 0, r, s);
			sails.put(r - i, 0, r, s);
			sails.put(r, 0, r + i, s);
			sails.put(r, 0, r - i, s);
			if (i >= 2) {
				sails.put(r + i, 0, r + 1, s);
				sails.put(r - i, 0, r - 1, s);
				sails.put(r - 1, 0, r + i, s);
				sails.put(r + 1, 0, r - i, s);
			}
		}
		sails.done().softLit(true);
		stage.add(sails);
		// Shifting the mesh by half of 9, 4.5 blocks, puts the hub at the centre of the grid.
		sails.meshOffset(-(2 * r + 1) / 2f, 0f, -(2 * r + 1) / 2f);
		sails.at(0f, 0.5f, 0f).attachTo(turning);
	}


	/** Lighting and grade: key, fill and rim, lamps at the burner, mixer, windows, race, bench and fire. */
	private void rig() {
		// The key, fill, ambient and rim lights are set first, then the point lamps.
		light.key(2.2f, 4.4f, 6.2f).keyColor(0.46f, 0.40f, 0.31f)
				.fill(-1f, 0.5f, -0.6f, 0.07f, 0.14f, 0.17f).ambientColor(0.11f, 0.125f, 0.135f)
				.rim(0.7f, 0.85f, 1.0f, 0.20f).wrap(0.45f);
		// The flickering burner lamp sits at x 7 by the engine's blaze burner, the mixing lamp by
		// the basin at x 0.
		int burner = light.lamp(COG_X + 3f, 0.4f, -5.8f, 1.8f, 0.8f, 0.3f, 6.0f);
		light.lampFlicker(burner, 0.3f);
		int mixing = light.lamp(0f, 0.9f, -4.2f, 1.5f, 0.7f, 0.3f, 4.5f);
		light.lampFlicker(mixing, 0.25f);
		// Two cool lamps sit at the window bays, x -7 and 7.
		light.lamp(-7f, 3f, -7f, 0.28f, 0.45f, 0.58f, 8.0f);
		light.lamp(7f, 3f, -7f, 0.28f, 0.45f, 0.58f, 8.0f);
		light.lamp(BELT_X + 1.2f, 0.3f, -5.8f, 0.20f, 0.36f, 0.44f, 3.6f);
		int bench = light.lamp(2f, 1.8f, -6.4f, 0.8f, 0.6f, 0.34f, 4.0f);
		light.lampFlicker(bench, 0.06f);
		// The fire lamp sits at z -1 over the campfire, with the strongest flicker.
		int fire = light.lamp(-8.5f, 0.6f, LINE_Z + 4f, 1.2f, 0.62f, 0.30f, 3.5f);
		light.lampFlicker(fire, 0.4f);
		// The grade runs after the lights and sets bloom, vignette, warmth, contrast, saturation,
		// grain and the shadow and highlight tints.
		finish.bloom(0.5f).vignette(0.40f).warmth(0.008f).contrast(1.10f)
				.saturation(1.08f).grain(1.3f).shadows(-0.012f, 0.008f, 0.020f)
				.highlights(0.024f, 0.010f, -0.012f);
	}


	/** Steam off the whistle, mist over the water race, and dust motes in the room. */
	private void air() {
		// Whistle steam at x 7 and y 4.75 over the engine stack, drifting slightly against +x.
		stage.add(new SmokeNode(SmokeNode.Kind.WISP, 16, 21L).rise(2.4f, 0.8f).spread(0.4f)
				.wind(-0.12f, 0.10f).size(0.3f, 1.1f).colors(0x90F2F4F6, 0x00C8D0D8))
				.at(7f, LINE_Y + 0.25f, -6.6f);
		// Mist just below floor level at x -3, over the race where the water falls from the spout.
		stage.add(new SmokeNode(SmokeNode.Kind.WISP, 14, 23L).rise(1.4f, 0.35f).spread(0.7f)
				.wind(0.10f, 0.05f).size(0.3f, 1.0f).colors(0x50D8E8F0, 0x00B0C8D8))
				.at(-3f, -0.1f, -6.9f);
		// Forty motes spread through the room, centred over the floor in front of the back wall.
		stage.add(new MotesNode(40, 9f, 4f, 5f, 0.03f, 0x70BFE0FF, 12L).rise(0.6f))
				.at(0f, 0.2f, -5.5f);
	}
}

package dev.galvimex.slate.veinminer.server;

import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Built-in smoke test. Places throwaway blocks in an empty 32-block cube high up in the
    world, checks the finder and the farming extras against them, then clears the area. With a
    player, it also runs a real veinmine and a real harvest through the game. */
final class SelfTest {
    /**
     * Half the edge of the test cube: allAir checks offsets -16 to 15 on each axis, a 32-block
     * cube around the origin.
     */
    private static final int HALF = 16;
    /**
     * Passed to setBlock for every placement and removal, so putting and clearing behave alike.
     */
    private static final int FLAGS = 18;

    record Outcome(int passed, int failed) {}

    private final ServerLevel level;
    private final BlockPos o;
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private int passed;

    private SelfTest(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.o = origin;
    }

    static Outcome run(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        BlockPos origin = area(level, at);
        if (origin == null) {
            source.sendFailure(Component.translatableWithFallback("slate_veinminer.selftest.no_room",
                    "Slate Veinminer self-test: no empty room above you (it needs 32 blocks of air "
                    + "on every side, high up)."));
            // Reported as one failure with no passes, so a caller counting failures sees that the
            // test did not run.
            return new Outcome(0, 1);
        }
        SelfTest t = new SelfTest(level, origin);
        try {
            t.finderTests();
            t.extrasTests();
            ServerPlayer player = source.getPlayer();
            if (player != null) {
                t.breakTest(player);
                t.harvestTest(player);
            }
        } catch (RuntimeException e) {
            // A throw ends every later test too; it counts as a single failure, and the checks
            // that passed before it stay counted.
            t.failures.add("threw " + e);
            SlateVeinminer.LOGGER.error("[Slate Veinminer] selftest threw", e);
        } finally {
            // The test blocks are removed even when a check throws, so a failed run leaves nothing
            // behind in the world.
            t.clear();
        }
        int failed = t.failures.size();
        for (String f : t.failures) SlateVeinminer.LOGGER.warn("[Slate Veinminer] selftest FAIL {}", f);
        SlateVeinminer.LOGGER.info("[Slate Veinminer] selftest: {} passed, {} failed", t.passed, failed);
        // Copied into an effectively final local so the message lambdas below can capture it.
        int p = t.passed;
        source.sendSuccess(() -> Component.literal(
                "Slate Veinminer selftest: " + p + " passed, " + failed + " failed")
                .withStyle(failed == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        for (String f : t.failures)
            source.sendSuccess(() -> Component.literal("  FAIL " + f).withStyle(ChatFormatting.RED), false);
        return new Outcome(p, failed);
    }

    /** An all-air cube for the test: 48 blocks above the source if that fits under the build
        height, else right under the build height. */
    private static @Nullable BlockPos area(ServerLevel level, BlockPos at) {
        // Keeps the top of the cube below the build limit with a margin of two. For example, with
        // a max build height of 320, top is 302, so the cube reaches y 317 at most.
        int top = level.getMaxBuildHeight() - HALF - 2;
        // First tries 48 above the source, capped at top, then top itself. When the first
        // candidate is already capped, both are the same and the check simply runs twice.
        int[] candidates = {Math.min(top, at.getY() + 48), top};
        for (int y : candidates) {
            BlockPos c = new BlockPos(at.getX(), y, at.getZ());
            if (allAir(level, c)) return c;
        }
        return null;
    }

    private static boolean allAir(ServerLevel level, BlockPos c) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -HALF; x < HALF; x++)
            for (int y = -HALF; y < HALF; y++)
                for (int z = -HALF; z < HALF; z++)
                    if (!level.getBlockState(p.set(c.getX() + x, c.getY() + y, c.getZ() + z)).isAir())
                        return false;
        return true;
    }

    // --- finder ---

    private void finderTests() {
        VeinRules rules = rules(c -> {});

        // shapeless: the deepslate twin joins, the other block does not, diagonals reach
        put(0, 0, 0, Blocks.IRON_ORE);
        put(1, 0, 0, Blocks.IRON_ORE);
        put(2, 0, 0, Blocks.IRON_ORE);
        put(3, 0, 0, Blocks.DEEPSLATE_IRON_ORE);
        put(0, 1, 0, Blocks.COAL_ORE);
        put(1, 1, 1, Blocks.IRON_ORE); // diagonal: the rows below reach it only on the diagonal
        expect("shapeless: the deepslate ore joins the vein, the coal does not",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), 4, false);
        expect("shapeless: diagonals reach the ore edge to edge",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, true, rules, 64), 5, false);
        expect("shapeless: from the deepslate ore the stone ones join",
                find(3, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), 4, false);

        // without the ore tags and the deepslate rule, only the exact block qualifies
        VeinRules apart = rules(c -> { c.oreTags.clear(); c.deepslateOres = false; });
        expect("shapeless: without ore tags and the deepslate rule the deepslate ore stays apart",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, apart, 64), 3, false);

        // the rule alone, no tags
        VeinRules namesOnly = rules(c -> c.oreTags.clear());
        expect("shapeless: the deepslate rule alone joins them",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, namesOnly, 64), 4, false);

        // rules: deny beats ores, allow is a hard wall
        expectReason("deny list: a denied block starts nothing",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.deny.add("minecraft:iron_ore")), 64), VeinFinder.Reason.DENIED);
        expectReason("deny list: a denied tag starts nothing",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.deny.add("#minecraft:iron_ores")), 64), VeinFinder.Reason.DENIED);
        expectReason("allow list: a block off the list starts nothing",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.allow.add("#minecraft:logs")), 64), VeinFinder.Reason.DENIED);

        // tool: a bare hand only harvests blocks that need no tool, so ore starts nothing
        VeinFinder.Harvest bareHand = (s, pos) -> !s.requiresCorrectToolForDrops();
        expectReason("tool: ore without a pickaxe starts nothing",
                VeinFinder.find(level, at(0, 0, 0), level.getBlockState(at(0, 0, 0)),
                        VeinShape.SHAPELESS, ctx(Direction.UP, false, false), rules, bareHand, 64, new VeinFinder.Result()),
                VeinFinder.Reason.NEEDS_TOOL);

        // limit cap: taken nearest-first, and the search knows it was cut
        clear();
        box(-2, -2, -2, 2, 2, 2, Blocks.STONE); // 5x5x5 solid
        VeinFinder.Result cut = find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 20);
        // The cube holds 5x5x5 = 125 stone, so a limit of 20 has to cut the search short.
        expect("limit: 20 of the cube's 125", cut, 20, true);
        int far = 0;
        for (int i = 0; i < cut.size(); i++) {
            BlockPos p = BlockPos.of(cut.get(i));
            far = Math.max(far, Math.abs(p.getX() - o.getX()) + Math.abs(p.getY() - o.getY())
                    + Math.abs(p.getZ() - o.getZ()));
        }
        // A ball of Manhattan radius 2 holds 1 + 6 + 18 = 25 blocks, which is at least 20. If the
        // search takes the nearest blocks first, no block farther than 2 can be in the result.
        check("limit: the nearest blocks are taken first (all within 2)", far <= 2, "farthest " + far);
        expect("limit: all 125 under a limit of 200",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 200), 125, false);

        // logs: by wood, never across a leaf
        clear();
        for (int y = 0; y < 4; y++) put(0, y, 0, Blocks.OAK_LOG);
        put(1, 3, 0, Blocks.OAK_WOOD);             // bark, next to the top log: joins
        put(2, 3, 0, Blocks.STRIPPED_OAK_LOG);     // stripped: joins
        put(-1, 0, 0, Blocks.BIRCH_LOG);           // adjacent, different wood: does not
        place(at(0, 4, 0), Blocks.OAK_LEAVES.defaultBlockState()
                .setValue(LeavesBlock.PERSISTENT, true)); // persistent, so it does not decay
        // The leaf at (0,4,0) sits between the trunk top and this log, so only a diagonal step
        // from (2,3,0) can reach it.
        put(3, 4, 0, Blocks.OAK_LOG);              // a crooked branch, reached only on a diagonal
        expect("logs: the trunk, its wood and the stripped log, not the birch nor the leaves",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), 6, false);
        expect("logs: with diagonals the crooked branch joins",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, true, rules, 64), 7, false);
        expect("logs: without the wood rule the oak log stays alone with its own kind",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.logsByWood = false), 64), 4, false);

        // diagonals switched off by the server: the branch stays out
        expect("diagonals: off on the server, none",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, true,
                        rules(c -> c.allowDiagonals = false), 64), 6, false);

        // plants: grass, ferns and flowers as one; crops and saplings apart
        clear();
        put(0, 0, 0, Blocks.FERN);
        put(1, 0, 0, Blocks.SHORT_GRASS);
        put(2, 0, 0, Blocks.POPPY);               // a flower: counts too
        put(3, 0, 0, Blocks.WHEAT);                // a crop: never joins
        put(-1, 0, 0, Blocks.OAK_SAPLING);         // a sapling, its own kind
        expect("plants: the fern takes the grass and the poppy, not the wheat nor the sapling",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), 3, false);
        expect("plants: without the rule the fern stays alone",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.plantsAsOne = false), 64), 1, false);

        // block entities: off by default, on by rule
        clear();
        put(0, 0, 0, Blocks.CHEST);
        put(1, 0, 0, Blocks.CHEST);
        expectReason("block entities: off by default",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), VeinFinder.Reason.BLOCK_ENTITY);
        expect("block entities: on when allowed",
                find(0, 0, 0, VeinShape.SHAPELESS, Direction.UP, false, false,
                        rules(c -> c.allowBlockEntities = true), 64), 2, false);

        // bedrock
        put(0, 2, 0, Blocks.BEDROCK);
        put(1, 2, 0, Blocks.BEDROCK);
        expectReason("bedrock: never",
                find(0, 2, 0, VeinShape.SHAPELESS, Direction.UP, false, false, rules, 64), VeinFinder.Reason.UNBREAKABLE);

        // a shape the server switched off
        expectReason("a shape the server switched off: nothing",
                find(0, 2, 0, VeinShape.COLUMN, Direction.UP, false, false,
                        rules(c -> c.shapes.column = false), 64), VeinFinder.Reason.SHAPE_OFF);

        // --- tunnel ---
        clear();
        // a solid block of stone, 3 wide, 4 high and 8 deep, ahead of the origin to the north
        Runnable wall = () -> box(-1, -2, -7, 1, 1, 0, Blocks.STONE);
        wall.run();

        // 1x2: two a layer, broken layer by layer, forward
        expect("tunnel 1x2: two a layer, eight layers", tunnel(VeinShape.TUNNEL_1X2, rules, 64, -1), 16, false);
        expect("tunnel 1x2: cut short", tunnel(VeinShape.TUNNEL_1X2, rules, 10, -1), 10, true);
        // mined at the feet: the other block is above, not below
        VeinFinder.Result low = tunnel(VeinShape.TUNNEL_1X2, rules, 64, 0);
        expect("tunnel 1x2: mined at the feet, the second block is above", low, 16, false);
        check("tunnel 1x2: above, not below",
                low.positions.contains(at(0, 1, 0).asLong()) && !low.positions.contains(at(0, -1, 0).asLong()), "");

        // 3x3: nine a layer
        expect("tunnel 3x3: nine a layer, cut at 64", tunnel(VeinShape.TUNNEL_3X3, rules, 64, -1), 64, true);
        expect("tunnel 3x3: all 72 under a limit of 100", tunnel(VeinShape.TUNNEL_3X3, rules, 100, -1), 72, false);
        // 3x3 square: one layer only
        expect("square 3x3: one layer", tunnel(VeinShape.SQUARE_3X3, rules, 64, -1), 9, false);
        // a torch in the path stays where it is: the rest carries on
        place(at(0, -1, -1), Blocks.TORCH.defaultBlockState());
        expect("tunnel 1x2: a torch in the way stays", tunnel(VeinShape.TUNNEL_1X2, rules, 64, -1), 15, false);
        // an air gap four layers in ends the tunnel
        for (int x = -1; x <= 1; x++) for (int y = -2; y <= 1; y++) place(at(x, y, -4), Blocks.AIR.defaultBlockState());
        expect("tunnel 1x2: stops where it breaks through", tunnel(VeinShape.TUNNEL_1X2, rules, 64, -1), 7, false);

        // --- column ---
        clear();
        // Six stone from y 0 down to -5.
        for (int y = 0; y > -6; y--) put(0, y, 0, Blocks.STONE); // a pillar below the origin
        // mined on the top face: the column goes down until air
        expect("column: down from the top face until air",
                find(0, 0, 0, VeinShape.COLUMN, Direction.UP, false, false, rules, 64), 6, false);
        // mined on the bottom face: the column goes up
        expect("column: up from the bottom face",
                find(0, -5, 0, VeinShape.COLUMN, Direction.DOWN, false, false, rules, 64), 6, false);
        // side face: up or down by where the player looks
        expect("column: a side face, looking down",
                find(0, -2, 0, VeinShape.COLUMN, Direction.SOUTH, false, false, rules, 64), 4, false);
        expect("column: a side face, looking up",
                find(0, -2, 0, VeinShape.COLUMN, Direction.SOUTH, true, false, rules, 64), 3, false);

        // --- staircase ---
        clear();
        // A 27-high, 11-deep slab of stone in the x = 0 plane, tall enough for 11 steps either up
        // or down.
        box(0, -12, -10, 0, 14, 0, Blocks.STONE);
        // down: mined on the south face, facing north
        VeinFinder.Result down = VeinFinder.find(level, at(0, 2, 0), level.getBlockState(at(0, 2, 0)),
                VeinShape.STAIRCASE, new VeinFinder.Context(Direction.SOUTH, Direction.NORTH, false, o.getY() + 1, false),
                rules, null, 64, new VeinFinder.Result());
        // The slab is 11 blocks deep from z 0 to -10, so 11 steps of 3 make 33.
        expect("staircase down: 11 steps of 3", down, 33, false);
        check("staircase down: the first step is the mined block and the two below",
                down.positions.contains(at(0, 1, 0).asLong()) && down.positions.contains(at(0, 0, 0).asLong())
                        && !down.positions.contains(at(0, 3, 0).asLong()), "");
        check("staircase down: the second step is one forward and one down",
                down.positions.contains(at(0, 1, -1).asLong()) && down.positions.contains(at(0, -1, -1).asLong())
                        && !down.positions.contains(at(0, 2, -1).asLong()), "");
        // up: the second step moves forward and up
        VeinFinder.Result up = VeinFinder.find(level, at(0, 2, 0), level.getBlockState(at(0, 2, 0)),
                VeinShape.STAIRCASE, new VeinFinder.Context(Direction.SOUTH, Direction.NORTH, true, o.getY() + 1, false),
                rules, null, 64, new VeinFinder.Result());
        expect("staircase up: 11 steps of 3", up, 33, false);
        check("staircase up: the second step is one forward and one up",
                up.positions.contains(at(0, 3, -1).asLong()) && up.positions.contains(at(0, 5, -1).asLong())
                        && !up.positions.contains(at(0, 2, -1).asLong()), "");
        expect("staircase: cut short",
                VeinFinder.find(level, at(0, 2, 0), level.getBlockState(at(0, 2, 0)),
                        VeinShape.STAIRCASE, new VeinFinder.Context(Direction.SOUTH, Direction.NORTH, false, o.getY() + 1, false),
                        rules, null, 20, new VeinFinder.Result()), 20, true);

        clear();
    }

    // --- farming extras ---

    private void extrasTests() {
        VeinRules rules = rules(c -> {});

        // crops: a 3x3 wheat field with one young plant, and ripe carrots beside it;
        // only the ripe wheat counts, and the limit cuts it short
        field();
        // Placed after field(), so it joins the placed list and clear() removes it.
        put(2, -1, 0, Blocks.FARMLAND); // farmland under the carrots
        place(at(2, 0, 0), Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7)); // ripe, another crop
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        // 9 plants less the young one at age 3 make 8. The carrots are a different block and do
        // not count.
        check("crops: the ripe wheat of the field, not the young one nor the carrots",
                VeinExtras.ripe(level, at(0, 0, 0), wheat, 64, false).size() == 8,
                "got " + VeinExtras.ripe(level, at(0, 0, 0), wheat, 64, false).size());
        check("crops: cut short by the limit",
                VeinExtras.ripe(level, at(0, 0, 0), wheat, 5, false).size() == 5, "");

        // ground: a 3x3 patch of grass; the dirt beside it and the grass below stay apart
        clear();
        box(-1, -1, -1, 1, -1, 1, Blocks.GRASS_BLOCK);
        put(2, -1, 1, Blocks.DIRT);                    // same level, not the same block
        put(0, -2, 0, Blocks.GRASS_BLOCK);              // one below: not this group
        check("ground: the grass around on its level, not the dirt nor the grass below",
                VeinExtras.ground(level, at(0, -1, 0), level.getBlockState(at(0, -1, 0)), 64, false, rules).size() == 9,
                "got " + VeinExtras.ground(level, at(0, -1, 0), level.getBlockState(at(0, -1, 0)), 64, false, rules).size());

        // the tool sets
        check("tools: axes, hoes and shovels act on groups, a pickaxe does not",
                VeinExtras.isTool(Items.IRON_AXE)
                        && VeinExtras.isTool(Items.IRON_HOE)
                        && VeinExtras.isTool(Items.IRON_SHOVEL)
                        && !VeinExtras.isTool(Items.IRON_PICKAXE), "");
        clear();
    }

    /** A 3x3 wheat field on farmland in the test cube: 8 mature plants around one young one. */
    private void field() {
        box(-1, -1, -1, 1, -1, 1, Blocks.FARMLAND);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                place(at(x, 0, z), Blocks.WHEAT.defaultBlockState()
                        .setValue(CropBlock.AGE, x == 1 && z == 1 ? 3 : 7));
    }

    /** Harvest through the real game: the ripe crops of the field are taken and replanted, the
        young one stays. Skipped when the rules forbid it, the limit is too small for the field,
        or the player is hungry. */
    private void harvestTest(ServerPlayer player) {
        VeinRules live = VeinRules.local();
        // The field has 8 ripe plants, so any limit under 8 could not harvest them all. Those
        // cases are skipped, not failed.
        if (!VeinServer.allowed(player, live) || !live.harvestCrops || live.maxBlocks < 8
                || VeinPlanner.hungry(player, live)) {
            SlateVeinminer.LOGGER.info("[Slate Veinminer] selftest: the real harvest is skipped "
                    + "(the rules switch it off, or too small a limit, or the player is hungry)");
            return;
        }
        field();
        CropBlock wheat = (CropBlock) Blocks.WHEAT;

        int n = VeinExtras.harvest(player, level, at(0, 0, 0), wheat, live);
        int young = 0, planted = 0;
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                BlockState s = level.getBlockState(at(x, 0, z));
                if (s.getBlock() == wheat) {
                    // Replanted wheat starts at age 0.
                    if (wheat.getAge(s) == 0) planted++;
                    // The young plant must be left at its original age.
                    if (x == 1 && z == 1 && wheat.getAge(s) == 3) young++;
                }
            }
        check("a real harvest takes the eight ripe crops and plants them again, the young one stays",
                n == 8 && planted == 8 && young == 1,
                "harvested " + n + ", planted " + planted + ", young " + young);

        // no drops may linger over the test site
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(o).inflate(16)))
            item.discard();
        clear();
    }

    /** A real veinmine of five coal ores through the game with the command's player. */
    private void breakTest(ServerPlayer player) {
        VeinRules live = VeinRules.local();
        BlockState coal = Blocks.COAL_ORE.defaultBlockState();
        // skipped, not failed, when the player's tool or the rules would not let coal ore be veinmined
        VeinFinder.Harvest harvest = VeinPlanner.harvest(player, live);
        // A null harvest check means the tool is not limited. That matches the creative case in
        // the skip message.
        boolean canTool = harvest == null || harvest.test(coal, o);
        if (!VeinServer.allowed(player, live) || !live.shapeEnabled(VeinShape.SHAPELESS)
                || !canTool
                || VeinFinder.check(level, o, coal,
                        live, null) != VeinFinder.Reason.OK
                || VeinPlanner.limit(player, live) < 5) {
            SlateVeinminer.LOGGER.info("[Slate Veinminer] selftest: the real veinmine is skipped "
                    + "(needs creative or a pickaxe, and the rules to let coal ore be veinmined)");
            return;
        }
        for (int x = 0; x < 5; x++) put(x, 0, 0, Blocks.COAL_ORE);
        int n = VeinServer.veinmineNow(player, at(0, 0, 0), Direction.UP, VeinShape.SHAPELESS);
        int left = 0;
        // A broken ore leaves air, so any block still there is counted as left.
        for (int x = 0; x < 5; x++) if (!level.getBlockState(at(x, 0, 0)).isAir()) left++;
        check("a real veinmine breaks all five through the game", n == 5 && left == 0,
                "broke " + n + ", " + left + " left");
    }

    // --- helpers ---

    private VeinFinder.Result tunnel(VeinShape shape, VeinRules rules, int limit, int feet) {
        return VeinFinder.find(level, o, level.getBlockState(o), shape,
                new VeinFinder.Context(Direction.SOUTH, Direction.NORTH, false, o.getY() + feet, false),
                rules, null, limit, new VeinFinder.Result());
    }

    private VeinFinder.Result find(int x, int y, int z, VeinShape shape, Direction face, boolean up,
                                   boolean diagonals, VeinRules rules, int limit) {
        BlockPos p = at(x, y, z);
        return VeinFinder.find(level, p, level.getBlockState(p), shape, ctx(face, up, diagonals),
                rules, null, limit, new VeinFinder.Result());
    }

    private VeinFinder.Context ctx(Direction face, boolean up, boolean diagonals) {
        // The feet are set ten below the origin, so they sit below every block these tests place.
        return new VeinFinder.Context(face, Direction.NORTH, up, o.getY() - 10, diagonals);
    }

    private static VeinRules rules(Consumer<VeinServerConfig> change) {
        VeinServerConfig c = new VeinServerConfig();
        change.accept(c);
        // Each rule set starts from a fresh default config, so the changes from one test never
        // carry into another.
        return VeinRules.of(c.sanitize());
    }

    private BlockPos at(int x, int y, int z) {
        return o.offset(x, y, z);
    }

    private void put(int x, int y, int z, Block block) {
        place(at(x, y, z), block.defaultBlockState());
    }

    private void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    put(x, y, z, block);
    }

    private void place(BlockPos p, BlockState state) {
        level.setBlock(p, state, FLAGS);
        // Each position is recorded so clear() can undo it. Placing the same spot twice records it
        // twice, which is harmless when clearing.
        placed.add(p.immutable());
    }

    private void clear() {
        for (BlockPos p : placed) level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
        placed.clear();
    }

    private void expect(String what, VeinFinder.Result r, int size, boolean truncated) {
        // A result is only a pass when the reason is also OK, so a denial with a matching count
        // still fails.
        check(what, r.size() == size && r.truncated == truncated && r.reason == VeinFinder.Reason.OK,
                "got " + r.size() + (r.truncated ? " (cut)" : "") + ", " + r.reason
                        + "; wanted " + size + (truncated ? " (cut)" : ""));
    }

    private void expectReason(String what, VeinFinder.Result r, VeinFinder.Reason reason) {
        // A refusal has to come back empty and with the expected reason.
        check(what, r.isEmpty() && r.reason == reason, "got " + r.size() + ", " + r.reason + "; wanted " + reason);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
            SlateVeinminer.LOGGER.info("[Slate Veinminer] selftest PASS {}", what);
        } else {
            // Failures keep their detail text for the chat messages and the log. Passes are only
            // counted.
            failures.add(what + (detail.isEmpty() ? "" : " (" + detail + ")"));
        }
    }
}

/*
 * Extends veinmining to right clicks. A hook run before the use either harvests a whole field of
 * ripe crops at once or plans a group of blocks, and a hook run after it repeats the click on the
 * rest of that group. before returns null to leave the click alone, HANDLED when it already did
 * all the work, or a Use describing the click; after must get that same Use together with the
 * result of the player's own click. Groups come from VeinFinder for axes and from a same-layer
 * breadth-first search for hoes, shovels and crops.
 */
package dev.galvimex.slate.veinminer.server;

import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click chaining: harvesting a field of ripe crops, and using an axe, hoe or shovel
 * on a whole group of blocks at once.
 */
public final class VeinExtras {

    /** A right click that is to be repeated on the rest of its group once the first one went through. */
    public static final class Use {
        final ServerPlayer player;
        final ServerLevel level;
        final InteractionHand hand;
        final Item item;
        final Direction face;
        /**
         * Hit point relative to the clicked block's lower corner, reused so each repeated click
         * lands on the same spot of its own block.
         */
        final Vec3 offset;
        /**
         * The clicked block is at index 0; after starts from index 1.
         */
        final List<BlockPos> group;

        Use(ServerPlayer player, ServerLevel level, InteractionHand hand, Item item, Direction face, Vec3 offset,
                List<BlockPos> group) {
            this.player = player;
            this.level = level;
            this.hand = hand;
            this.item = item;
            this.face = face;
            this.offset = offset;
            this.group = group;
        }
    }

    /** Returned when the click was fully handled here and nothing is left to repeat. */
    public static final Use HANDLED = new Use(null, null, InteractionHand.MAIN_HAND, null, Direction.UP, Vec3.ZERO,
            List.of());

    /** Set while a chain runs, so the clicks it makes itself are not chained again. */
    private static boolean busy;

    private VeinExtras() {}

    /**
     * Exposes the chain flag to other code in this package, which can use it to tell a chain's own
     * actions from the player's.
     */
    static boolean busy() {
        return busy;
    }

    @Nullable
    public static Use before(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        // Leaves alone clicks made by a running chain, clicks on a client-side level, spectators,
        // and players who do not have the veinminer active.
        if (busy || !(level instanceof ServerLevel server) || player.isSpectator() || !VeinServer.active(player)) {
            return null;
        }
        VeinRules rules = VeinRules.local();
        if (!VeinServer.allowed(player, rules)) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Crops are harvested only from the main hand and only when fully grown. The work is done
        // here, before the normal click, and HANDLED tells after that nothing is left to repeat.
        if (rules.harvestCrops && hand == InteractionHand.MAIN_HAND
                && state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            harvest(player, server, pos, crop, rules);
            return HANDLED;
        }
        if (rules.toolActions && isTool(stack.getItem())) {
            // The clicked block itself must pass the vein rules; null is passed here where VeinJob
            // passes the player's harvest info.
            if (VeinFinder.check(level, pos, state, rules, null) != VeinFinder.Reason.OK) {
                return null;
            }
            // Axes get a shapeless VeinFinder search whose diagonal setting depends on whether the
            // block is a log. Hoes and shovels get a same-layer flood over the identical block.
            List<BlockPos> group = stack.getItem() instanceof AxeItem
                    ? vein(server, pos, state, player, rules, hit.getDirection())
                    : ground(server, pos, state, rules.maxBlocks, VeinServer.diagonals(player, rules, false), rules);
            // A group of one is only the clicked block, so the normal click handles it alone.
            if (group.size() <= 1) {
                return null;
            }
            // Example: a hit at (10.5, 64.9, 3.25) on block (10, 64, 3) stores the offset (0.5,
            // 0.9, 0.25).
            return new Use(player, server, hand, stack.getItem(), hit.getDirection(),
                    hit.getLocation().subtract(Vec3.atLowerCornerOf(pos)), group);
        }
        return null;
    }

    public static void after(Use use, InteractionResult result) {
        // Nothing is repeated after a crop harvest or when the player's own click had no effect.
        if (use == HANDLED || !result.consumesAction()) {
            return;
        }
        VeinRules rules = VeinRules.local();
        ServerPlayer player = use.player;
        // Players for whom free is true skip the durability and hunger stops and pay no
        // exhaustion.
        boolean free = VeinPlanner.free(player);
        int done = 0;
        busy = true;
        try {
            // the first block of the group was the player's own click
            for (int i = 1; i < use.group.size(); i++) {
                // The held stack is read again each time, because the previous click may have used
                // it up or swapped it, and that ends the chain.
                ItemStack held = player.getItemInHand(use.hand);
                if (held.getItem() != use.item || player.isRemoved()) {
                    break;
                }
                // Stops while the tool still has one point left; for example, max 250 with 249
                // damage leaves 1 and stops. Because && binds tighter than ||, hunger alone also
                // stops the chain.
                if (!free && (rules.stopBeforeToolBreaks && held.isDamageableItem()
                        && held.getMaxDamage() - held.getDamageValue() <= 1
                        || VeinPlanner.hungry(player, rules))) {
                    break;
                }
                BlockPos pos = use.group.get(i);
                // A block the player may not interact with is skipped, not a reason to stop.
                if (!use.level.mayInteract(player, pos)) {
                    continue;
                }
                // Rebuilds a hit on the target block with the original face and offset; false
                // marks the hit as not inside the block.
                BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(pos).add(use.offset), use.face,
                        pos, false);
                // Only clicks that took effect are counted and cost exhaustion.
                if (player.gameMode.useItemOn(player, use.level, held, use.hand, hit).consumesAction()) {
                    done++;
                    if (!free && rules.exhaustionPerBlock > 0.0F) {
                        player.causeFoodExhaustion(rules.exhaustionPerBlock);
                    }
                }
            }
        } finally {
            // Clearing busy in finally means a throwing click cannot leave before ignoring every
            // later right click.
            busy = false;
        }
        // done + 1 counts the player's own first click as well.
        log(player, "used " + use.item + " on", done + 1);
    }

    static boolean isTool(Item item) {
        return item instanceof AxeItem || item instanceof HoeItem || item instanceof ShovelItem;
    }

    /**
     * Returns how many crops were broken, the clicked one included.
     */
    static int harvest(ServerPlayer player, ServerLevel level, BlockPos start, CropBlock crop, VeinRules rules) {
        List<BlockPos> field = ripe(level, start, crop, rules.maxBlocks, VeinServer.diagonals(player, rules, false));
        boolean free = VeinPlanner.free(player);
        int done = 0;
        int refused = 0;
        busy = true;
        try {
            for (BlockPos pos : field) {
                // Hunger is checked only after one crop is done, so it never stops the clicked
                // crop.
                if (done > 0 && !free && VeinPlanner.hungry(player, rules)) {
                    break;
                }
                BlockState state = level.getBlockState(pos);
                // Each position is checked again, because earlier breaks and replants change the
                // world during the loop.
                if (state.getBlock() != crop || !crop.isMaxAge(state) || !level.mayInteract(player, pos)) {
                    continue;
                }
                // The seed item is read before the break, while the crop block is still there.
                Item seed = crop.getCloneItemStack(level, pos, state).getItem();
                List<ItemStack> drops = new ArrayList<>();
                // catch the drops so a seed can be taken out of them for replanting
                DropCollector.collect(level, drops);
                boolean broken;
                try {
                    broken = player.gameMode.destroyBlock(pos);
                } finally {
                    // end sits in finally so that collecting stops even if destroyBlock throws.
                    DropCollector.end();
                }
                // Three refused breaks in a row end the harvest; any success resets the count.
                if (!broken) {
                    if (++refused >= 3) {
                        break;
                    }
                    continue;
                }
                refused = 0;
                done++;
                // Replanting runs before the drops are spawned, so its seed can still be taken out
                // of the list.
                replant(player, level, pos, crop, seed, drops, free);
                // The rest of the drops are spawned inside a DropCollector.begin scope given the
                // start position and the rules' drop mode.
                DropCollector.begin(level, player, start, rules.drops);
                try {
                    for (ItemStack d : drops) {
                        // Stacks that replanting emptied are skipped.
                        if (!d.isEmpty()) {
                            Block.popResource(level, pos, d);
                        }
                    }
                } finally {
                    DropCollector.end();
                }
                // the first crop is the player's own click and costs nothing extra
                if (done > 1 && !free && rules.exhaustionPerBlock > 0.0F) {
                    player.causeFoodExhaustion(rules.exhaustionPerBlock);
                }
            }
        } finally {
            busy = false;
        }
        log(player, "harvested", done);
        return done;
    }

    /** Puts a young crop back, paid for with a seed from the drops or else from the inventory. */
    private static void replant(ServerPlayer player, ServerLevel level, BlockPos pos, CropBlock crop, Item seed,
            List<ItemStack> drops, boolean free) {
        BlockState young = crop.getStateForAge(0);
        // Replants only if the spot is air after the break and an age-0 crop can survive there.
        if (!level.getBlockState(pos).isAir() || !young.canSurvive(level, pos)) {
            return;
        }
        // Free players replant without paying a seed.
        boolean paid = free;
        // Takes one seed from the first matching drop; once paid is set, the remaining loop passes
        // change nothing.
        for (ItemStack d : drops) {
            if (!paid && d.getItem() == seed && !d.isEmpty()) {
                d.shrink(1);
                paid = true;
            }
        }
        if (!paid) {
            Inventory inv = player.getInventory();
            // Falls back to the first inventory slot that holds the seed.
            for (int i = 0; i < inv.getContainerSize() && !paid; i++) {
                ItemStack s = inv.getItem(i);
                if (s.getItem() == seed && !s.isEmpty()) {
                    s.shrink(1);
                    paid = true;
                }
            }
        }
        if (paid) {
            // Flag 3 updates the neighbours and sends the change to clients.
            level.setBlock(pos, young, 3);
        }
    }

    static List<BlockPos> ripe(Level level, BlockPos start, CropBlock crop, int limit, boolean diagonals) {
        return flat(level, start, limit, diagonals, s -> s.getBlock() == crop && crop.isMaxAge(s));
    }

    private static List<BlockPos> vein(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player,
            VeinRules rules, Direction face) {
        // The diagonals setting is asked with whether the clicked block is a log, so logs and
        // other blocks can differ.
        VeinFinder.Context ctx = new VeinFinder.Context(face, player.getDirection(), VeinPlanner.lookingUp(player), 0,
                VeinServer.diagonals(player, rules, VeinRules.isLog(state)));
        VeinFinder.Result r = VeinFinder.find(level, pos, state, VeinShape.SHAPELESS, ctx, rules, null, rules.maxBlocks,
                new VeinFinder.Result());
        // Turns the packed long positions of the result into BlockPos objects, keeping their
        // order.
        List<BlockPos> out = new ArrayList<>(r.size());
        for (int i = 0; i < r.size(); i++) {
            out.add(BlockPos.of(r.get(i)));
        }
        return out;
    }

    static List<BlockPos> ground(Level level, BlockPos start, BlockState state, int limit, boolean diagonals,
            VeinRules rules) {
        Block block = state.getBlock();
        return flat(level, start, limit, diagonals, s -> s.getBlock() == block && rules.blockAllowed(s));
    }

    /** Breadth-first search over matching blocks on the start's own layer, up to {@code limit} of them. */
    private static List<BlockPos> flat(Level level, BlockPos start, int limit, boolean diagonals,
            Predicate<BlockState> match) {
        // The start is always the first entry, even if it does not match, and neighbours are only
        // searched on the start's y level.
        List<BlockPos> out = new ArrayList<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        out.add(start.immutable());
        seen.add(start.asLong());
        queue.enqueue(start.asLong());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Example: limit 3, diagonals off and a start with four matching neighbours; the first two
        // are accepted, and the third finds the list full and returns it with 3 entries.
        while (!queue.isEmpty() && out.size() < limit) {
            long from = queue.dequeueLong();
            int fx = BlockPos.getX(from);
            int fy = BlockPos.getY(from);
            int fz = BlockPos.getZ(from);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // Without diagonals only the four edge neighbours are tried; with them, all
                    // eight around the block.
                    if (!diagonals && dx != 0 && dz != 0) continue;
                    at.set(fx + dx, fy, fz + dz);
                    // seen.add is true only the first time a position is met, so each position is
                    // tested at most once.
                    if (seen.add(at.asLong()) && match.test(level.getBlockState(at))) {
                        if (out.size() >= limit) {
                            return out;
                        }
                        out.add(at.immutable());
                        queue.enqueue(at.asLong());
                    }
                }
            }
        }
        return out;
    }

    private static void log(ServerPlayer player, String what, int n) {
        // Logs only when the dev property "log" equals "true", ignoring case.
        if ("true".equalsIgnoreCase(SlateVeinminer.devProperty("log"))) {
            SlateVeinminer.LOGGER.info("[Slate Veinminer] {} {} {} blocks",
                    player.getGameProfile().getName(), what, n);
        }
    }
}

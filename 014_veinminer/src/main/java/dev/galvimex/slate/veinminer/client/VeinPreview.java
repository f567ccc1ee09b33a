package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.vein.VeinFinder;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side preview of the vein: runs {@link VeinFinder} on the client
 * world for the block the player is looking at, with the rules the server sent.
 * <p>
 * The result is recomputed only when one of its inputs changes, or every
 * {@link #REFRESH_TICKS} ticks otherwise.
 */
public final class VeinPreview {

    /** Recompute at least this often even when no input changed. */
    private static final int REFRESH_TICKS = 10;

    // ---- scratch, read by the renderer every frame, allocated once ----
    // Two results and a swap: the scan must write somewhere that is not what
    // is being drawn.
    private static VeinFinder.Result shown = new VeinFinder.Result();
    /**
     * Never handed out; only shown is read outside.
     */
    private static VeinFinder.Result spare = new VeinFinder.Result();

    private static boolean target;
    private static @Nullable BlockPos origin;
    /**
     * Bumped whenever {@link #shown}'s positions change, so readers can tell
     * when to rebuild.
     */
    private static int positionsVersion;

    private static boolean toolLimited;
    private static boolean hungry;

    // ---- invalidation key, checked every tick ----
    private static long keyPos = Long.MIN_VALUE;
    private static @Nullable Direction keyFace;
    private static @Nullable BlockState keyState;
    private static @Nullable VeinShape keyShape;
    /**
     * Sentinels that force a recompute the first time through.
     */
    private static int keyRules = Integer.MIN_VALUE;
    private static int keyClient = Integer.MIN_VALUE;
    private static @Nullable Item keyItem;
    private static int keyDamage;
    private static @Nullable Direction keyFacing;
    private static boolean keyUp;
    /**
     * Block Y of the feet; moving vertically changes what some shapes cover.
     */
    private static int keyFeet;
    private static boolean keyHungry;

    /**
     * Ticks since the last recompute; reset on each recompute.
     */
    private static int age;

    static void tick(Minecraft mc, boolean active) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;

        // No preview until the server's rules are known.
        @Nullable VeinRules rules = ClientRules.get();
        if (!active || player == null || level == null || rules == null) {
            clear();
            return;
        }

        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK) {
            clear();
            return;
        }

        BlockPos pos = bhr.getBlockPos();
        BlockState state = level.getBlockState(pos);
        VeinShape shape = VeinClient.shape();

        ItemStack held = player.getMainHandItem();
        Direction facing = player.getDirection();
        boolean up = VeinPlanner.lookingUp(player);
        int feet = Mth.floor(player.getY());
        boolean starving = VeinPlanner.hungry(player, rules);

        int rulesVersion = ClientRules.version();
        int clientVersion = VeinClientConfig.version();

        // Items and block states are compared by identity, which for Minecraft's shared instances
        // is equality. Without a target every tick recomputes.
        boolean same = target
                && keyPos == pos.asLong()
                && keyFace == bhr.getDirection()
                && keyState == state
                && keyShape == shape
                && keyRules == rulesVersion
                && keyClient == clientVersion
                && keyItem == held.getItem()
                && keyDamage == held.getDamageValue()
                && keyFacing == facing
                && keyUp == up
                && keyFeet == feet
                && keyHungry == starving;

        // The tick counter runs only while inputs are unchanged, so a periodic refresh still
        // catches world changes that are not keyed, such as nearby blocks.
        if (!same || ++age >= REFRESH_TICKS) {
            age = 0;

            keyPos = pos.asLong();
            keyFace = bhr.getDirection();
            keyState = state;
            keyShape = shape;
            keyRules = rulesVersion;
            keyClient = clientVersion;
            keyItem = held.getItem();
            keyDamage = held.getDamageValue();
            keyFacing = facing;
            keyUp = up;
            keyFeet = feet;
            keyHungry = starving;

            VeinClientConfig cfg = VeinClientConfig.get();
            VeinFinder.Context ctx = VeinPlanner.context(
                    player,
                    bhr.getDirection(),
                    facing,
                    up,
                    cfg.diagonals && rules.allowDiagonals,
                    cfg.treeDiagonals && rules.allowDiagonals,
                    state);

            VeinFinder.find(
                    level,
                    pos,
                    state,
                    shape,
                    ctx,
                    rules,
                    VeinPlanner.harvest(player, rules),
                    VeinPlanner.limit(player, rules),
                    spare);

            toolLimited = VeinPlanner.toolWorn(player, rules);
            hungry = starving;
            target = true;

            // The version bumps only when the positions or the origin actually change, so
            // renderers can skip rebuilding on a plain refresh.
            if (!spare.positions.equals(shown.positions) || origin == null || origin.asLong() != pos.asLong()) {
                positionsVersion++;
                // Immutable copy, since the hit's position object may be reused.
                origin = pos.immutable();
            }

            // Swap rather than copy: `shown` is what the overlay is reading,
            // so it must not be the thing being written.
            VeinFinder.Result t = shown;
            shown = spare;
            spare = t;
        }
    }

    static void clear() {
        // Already empty: skip, so the version is not bumped every tick while nothing is targeted.
        if (!target && shown.isEmpty()) return;
        target = false;
        // In-place, so the results keep their capacity for next time.
        shown.clear();
        spare.clear();
        origin = null;
        // The next tick with a target recomputes at once.
        keyPos = Long.MIN_VALUE;
        // Readers drop what they built from the old positions.
        positionsVersion++;
    }

    // ---------------------------------------------------------------------
    //  Results
    // ---------------------------------------------------------------------

    /** The player is looking at a block and a preview was computed for it. */
    public static boolean hasTarget() { return target; }

    /** The current preview result. */
    public static VeinFinder.Result result() { return shown; }

    /** Why the preview found what it found. */
    public static VeinFinder.Reason reason() {
        return shown.reason;
    }

    /** How many positions the preview found. */
    public static int count() { return shown.size(); }

    /** Whether the preview stopped at a limit rather than covering the whole vein. */
    public static boolean truncated() {
        return shown.truncated;
    }

    /** The tool's wear limits the vein. */
    public static boolean toolLimited() {
        return toolLimited;
    }

    /** The player is too hungry for the vein to be mined. */
    public static boolean hungry() {
        return hungry;
    }

    /** Where the preview was last computed from: the block the player aimed at. */
    public static @Nullable BlockPos origin() {
        return origin;
    }

    public static int positionsVersion() {
        return positionsVersion;
    }

    private VeinPreview() {}
}

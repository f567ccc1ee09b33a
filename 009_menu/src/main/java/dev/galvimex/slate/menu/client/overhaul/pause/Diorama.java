package dev.galvimex.slate.menu.client.overhaul.pause;

import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.BlocksNode;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayDeque;

import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Cuts out the piece of the world round the player to show on a menu's stage, turned so the player
 * faces the same way on the stage whichever way they face in the world.
 */
public final class Diorama {
    /** Blocks either side of the player. */
    public static final int SIDE = 4;
    /** Blocks behind the player. */
    public static final int BACK = 5;
    /** Blocks in front of the player, kept at the feet level and below. */
    public static final int FRONT = 2;
    /** Blocks below the player's feet. */
    public static final int DEEP = 3;
    /** Blocks above the feet searched for a ceiling. */
    public static final int HIGH = 6;
    /** Blocks above the kept headroom searched for a roof over the cells behind the player. */
    private static final int ROOF = 8;

    // cell counts of the piece along x, y and z
    static final int WIDTH = SIDE * 2 + 1;
    /**
     * Eight cells deep: five behind, the player's own row, and two in front.
     */
    static final int LENGTH = BACK + FRONT + 1;
    /**
     * Nine levels: three below the feet plus six from the feet up, so indices run h + DEEP for h
     * from -DEEP to HIGH - 1.
     */
    static final int HEIGHT = DEEP + HIGH;

    /**
     * The piece the world makes round the player.
     *
     * @param land the blocks of the piece.
     * @param feet the player's feet above the piece's base level.
     * @param bottom the lowest kept level, in blocks from the base level.
     * @param top one above the highest kept level, in blocks from the base level.
     */
    public record Piece(BlocksNode land, float feet, float bottom, float top) {
    }

    /** The piece round the player's feet, seen from the given turn, or null. */
    @Nullable
    public static Piece cut(Stage stage, class_746 player, class_638 level, float round) {
        // Uses the player's own feet height as the ground.
        return cut(stage, player, level, round, player.method_23318());
    }

    /** The piece round the given feet height, seen from the given turn, or null when it could not be made. */
    @Nullable
    public static Piece cut(Stage stage, class_746 player, class_638 level, float round, double ground) {
        // Any runtime failure while reading the world drops the whole piece rather than leaving a
        // half-built node; callers must handle null.
        try {
            return build(stage, player, level, round, ground);
        } catch (RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] the piece of the world round the player could not be made, left out: {}", e.toString());
            return null;
        }
    }

    /**
     * Grid coordinates gx, h and gz are relative to the player, with negative gz behind them; each
     * is turned by back into a world offset and each kept block state is turned by turn.
     */
    private static Piece build(Stage stage, class_746 player, class_638 level, float round, double ground) {
        float stageDir = (float) Math.toRadians(round);
        float fwdX = -class_3532.method_15374(stageDir);
        float fwdZ = -class_3532.method_15362(stageDir);

        // the turn that brings the player's facing onto the stage's, and the one that undoes it
        class_2470 turn = switch (player.method_5735()) {
            // Each facing maps to the quarter turn that lines it up with the stage; any other
            // facing takes the default.
            case field_11034 -> class_2470.field_11465;
            case field_11035 -> class_2470.field_11464;
            case field_11039 -> class_2470.field_11463;
            default -> class_2470.field_11467;
        };
        // Quarter turns either way swap to undo each other, while the half turn and no turn are
        // their own inverse.
        class_2470 back = switch (turn) {
            case field_11463 -> class_2470.field_11465;
            case field_11465 -> class_2470.field_11463;
            default -> turn;
        };

        int px = class_3532.method_15357(player.method_23317());
        int pz = class_3532.method_15357(player.method_23321());
        // The small nudge keeps feet standing exactly on a block top at that level instead of
        // rounding up one; feet at 64.0 give 64, feet at 64.2 give 65.
        int baseY = class_3532.method_15384(ground - 0.0001D); // the first block level at or above the feet
        class_2338.class_2339 at = new class_2338.class_2339();
        // With no ceiling found the piece keeps levels 0 through HIGH - 1 above the feet.
        int headroom = HIGH - 1;

        // a solid block overhead within reach means the player is under a roof; the headroom ends below it
        boolean indoors = false;
        // Starting at two skips the feet and head cells, so only a ceiling above head height
        // counts as a roof.
        for (int h = 2; h < HIGH; h++) {
            at.method_10103(px, baseY + h, pz);
            if (!level.method_8320(at).method_26220(level, at).method_1110()) {
                headroom = h - 1;
                indoors = true;
                break;
            }
        }

        // pass one: which cells behind the player are solid, and which columns there have a roof over them
        boolean[][][] filled = new boolean[WIDTH][HIGH + 1][BACK];
        // Only filled when indoors; outdoors every column stays uncovered, so no wall is ever left
        // out.
        boolean[][] behind = new boolean[WIDTH][BACK];
        for (int gx = -SIDE; gx <= SIDE; gx++) {
            for (int gz = -BACK; gz < 0; gz++) {
                // Turning the grid offset by back maps the stage-aligned grid onto the world round
                // the player.
                class_2338 off = new class_2338(gx, 0, gz).method_10070(back);
                for (int h = 0; h <= headroom; h++) {
                    at.method_10103(px + off.method_10263(), baseY + h, pz + off.method_10260());
                    filled[gx + SIDE][h][gz + BACK] = !level.method_8320(at).method_26220(level, at).method_1110();
                }
                if (indoors) {
                    // Searches up to ROOF levels above the headroom; a column whose roof sits
                    // higher reads uncovered.
                    for (int h = headroom + 1; h <= headroom + ROOF; h++) {
                        at.method_10103(px + off.method_10263(), baseY + h, pz + off.method_10260());
                        if (!level.method_8320(at).method_26220(level, at).method_1110()) {
                            behind[gx + SIDE][gz + BACK] = true;
                            break;
                        }
                    }
                }
            }
        }

        // pass two: the blocks worth drawing, leaving out walls that would hide the player indoors
        class_2680[][][] seen = new class_2680[WIDTH][HEIGHT][LENGTH];
        // Only cells below the feet seed the flood fill, so anything at or above the feet is kept
        // only when it touches those.
        ArrayDeque<int[]> roots = new ArrayDeque<>(); // kept cells below the feet, where the flood fill starts
        for (int gx = -SIDE; gx <= SIDE; gx++) {
            for (int gz = -BACK; gz <= FRONT; gz++) {
                class_2338 off = new class_2338(gx, 0, gz).method_10070(back);
                for (int h = -DEEP; h <= headroom; h++) {
                    at.method_10103(px + off.method_10263(), baseY + h, pz + off.method_10260());
                    class_2680 state = level.method_8320(at);
                    // Air, unwanted cells in front and modded blocks not drawn from a model are
                    // skipped before the wall test.
                    if (state.method_26215() || !wanted(level, at, state, gx, h, gz) || !drawable(state)) {
                        continue;
                    }
                    // Walls are only cut indoors, at or above the feet and behind the player.
                    if (indoors && h >= 0 && gz < 0 && hides(filled, behind, gx, h, gz, fwdX, fwdZ)) {
                        continue;
                    }
                    seen[gx + SIDE][h + DEEP][gz + BACK] = state;
                    if (h < 0) {
                        roots.add(new int[]{gx + SIDE, h + DEEP, gz + BACK});
                    }
                }
            }
        }

        // pass three: keep only the blocks joined to the ground below the feet, so nothing floats
        boolean[][][] held = new boolean[WIDTH][HEIGHT][LENGTH];
        // Every root starts held so it is never queued twice.
        for (int[] grip : roots) {
            held[grip[0]][grip[1]][grip[2]] = true;
        }
        // Breadth first fill over the six face neighbours; seek is the same deque as roots, so the
        // roots are used up here.
        for (ArrayDeque<int[]> seek = roots; !seek.isEmpty(); ) {
            int[] c = seek.poll();
            for (class_2350 d : class_2350.values()) {
                int nx = c[0] + d.method_10148();
                int ny = c[1] + d.method_10164();
                int nz = c[2] + d.method_10165();
                // Cells outside the grid, already held or with nothing kept stop the spread.
                if (nx < 0 || ny < 0 || nz < 0 || nx >= WIDTH || ny >= HEIGHT || nz >= LENGTH || held[nx][ny][nz] || seen[nx][ny][nz] == null) {
                    continue;
                }
                held[nx][ny][nz] = true;
                seek.add(new int[]{nx, ny, nz});
            }
        }

        // pass four: hand the kept blocks, turned, to the node
        BlocksNode node = new BlocksNode(stage.level(), WIDTH, HEIGHT, LENGTH);
        int written = 0;
        // Starting at zero keeps the bottom no higher than the feet level even if every kept block
        // lies above it.
        int floorH = 0;
        // Starting at -DEEP makes the first kept level replace it.
        int topH = -DEEP;
        for (int gx = -SIDE; gx <= SIDE; gx++) {
            for (int gz = -BACK; gz <= FRONT; gz++) {
                class_2338 off = new class_2338(gx, 0, gz).method_10070(back);
                for (int h = -DEEP; h <= headroom; h++) {
                    class_2680 st = seen[gx + SIDE][h + DEEP][gz + BACK];
                    if (st == null) {
                        continue;
                    }
                    if (!held[gx + SIDE][h + DEEP][gz + BACK]) {
                        continue;
                    }
                    at.method_10103(px + off.method_10263(), baseY + h, pz + off.method_10260());
                    if (modelOnly(st)) {
                        node.putStatic(gx + SIDE, h + DEEP, gz + BACK, st.method_26186(turn));
                    } else {
                        node.put(gx + SIDE, h + DEEP, gz + BACK, st.method_26186(turn), data(level, at, st));
                    }
                    written++;
                    floorH = Math.min(floorH, h);
                    topH = Math.max(topH, h);
                }
            }
        }
        // The node is finished before it is disposed, and no piece is returned.
        if (written == 0) { // nothing left standing to show
            node.done();
            node.dispose();
            return null;
        }

        class_2338 at2 = player.method_24515();
        // Tints the stage's copy with the biome colours at the player's block, not per cell.
        stage.level().tintRegion(node.origin(), class_1163.method_4962(level, at2), class_1163.method_4966(level, at2), class_1163.method_4961(level, at2));
        node.done();
        // Feet is the fraction above the base level, zero or below; e.g. ground 64.2 with base 65
        // gives -0.8.
        return new Piece(node, (float) (ground - baseY), floorH, topH + 1.0F);
    }

    /**
     * Everything behind or below the player is kept; in front, only cells at the feet level that
     * have no collision or fluid and air above, and not the player's own cell.
     */
    private static boolean wanted(class_638 level, class_2338 at, class_2680 state, int gx, int gy, int gz) {
        // Anything below the feet or behind the player is always kept.
        if (gy < 0 || gz < 0) {
            return true;
        }
        // In front only the feet level is kept, and never the player's own cell.
        if (gy > 0 || (gx == 0 && gz == 0)) {
            return false;
        }
        // Kept in front only with no fluid, no collision shape and air in the cell above.
        return state.method_26227().method_15769() && state.method_26220(level, at).method_1110() && level.method_8320(at.method_10084()).method_26215();
    }

    /** Whether a cell behind the player is solid; cells outside the scanned area read open. */
    private static boolean filled(boolean[][][] filled, int gx, int gy, int gz) {
        // Levels up to HIGH are read so that the wall test can look one above the highest kept
        // level.
        if (gx < -SIDE || gx > SIDE || gz < -BACK || gz >= 0 || gy < 0 || gy > HIGH) {
            return false;
        }
        return filled[gx + SIDE][gy][gz + BACK];
    }

    /** A solid cell that is more than floor: above the feet level, or with a solid cell on top of it. */
    private static boolean wall(boolean[][][] filled, int gx, int gy, int gz) {
        // A solid cell at the feet level only counts as a wall when the cell above it is solid
        // too, so plain floor is never cut.
        return filled(filled, gx, gy, gz) && (gy >= 1 || filled(filled, gx, gy + 1, gz));
    }

    /**
     * Whether a wall cell behind the player should be left out. Rays along the view, from the cell
     * and from its edge, look for the first open cell behind the wall; the wall hides when that cell
     * has a roof over it.
     */
    private static boolean hides(boolean[][][] filled, boolean[][] covered, int gx, int gy, int gz, float fwdX, float fwdZ) {
        if (!wall(filled, gx, gy, gz)) {
            return false;
        }
        // The second ray starts half a cell to the side the view leans toward, catching cells the
        // centre ray cuts past on a slant.
        float side = fwdX < 0 ? -0.5f : 0.5f;
        for (int ray = 0; ray < 2; ray++) {
            float ox = gx + (ray == 0 ? 0f : side);
            float oz = gz;
            // Half-cell steps out to nine cells reach across the whole scanned area behind the
            // player.
            for (float step = 0.5f; step <= 9.0f; step += 0.5f) {
                int bx = Math.round(ox + fwdX * step);
                int bz = Math.round(oz + fwdZ * step);
                // Early steps can round back onto the starting cell.
                if (bx == gx && bz == gz) {
                    continue;
                }
                // Leaving the scanned area ends this ray without finding a roofed opening.
                if (bx < -SIDE || bx > SIDE || bz < -BACK || bz >= 0) {
                    break;
                }
                // The first non-wall cell on the ray decides: the wall hides only if that column
                // is roofed.
                if (!wall(filled, bx, gy, bz)) {
                    if (covered[bx + SIDE][bz + BACK]) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    private static boolean drawable(class_2680 blocks) {
        // Vanilla blocks are always drawn; modded ones only when they render as a plain model.
        return vanilla(blocks) || blocks.method_26217() == class_2464.field_11458;
    }

    /** Modded blocks with a block entity are drawn from their model alone, without their data. */
    private static boolean modelOnly(class_2680 blocks) {
        // Their block entity data is not copied, only the turned state is handed on.
        return !vanilla(blocks) && blocks.method_31709();
    }

    /** Whether the block comes from the minecraft namespace. */
    private static boolean vanilla(class_2680 blocks) {
        return "minecraft".equals(class_7923.field_41175.method_10221(blocks.method_26204()).method_12836());
    }

    /** The block entity data at the position, or null when the block has none or it can't be read. */
    @Nullable
    private static class_2487 data(class_638 level, class_2338 at, class_2680 state) {
        // Blocks without a block entity carry no data.
        if (!state.method_31709()) {
            return null;
        }
        try {
            class_2586 be = level.method_8321(at);
            // Reading a block entity that fails is treated as having no data.
            return be == null ? null : be.method_38243(level.method_30349());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Diorama() {
    }
}

/*
 * Lists the methods the team mixins should have added to game classes, and checks by reflection
 * that each one is really there. hooks() builds the list fresh on each call. missing() walks that
 * list and looks on each target for a declared method whose name holds the mark and a handler
 * name; for EnderMan it looks on each of its inner classes instead. It collects a line for every
 * hook found too few times. log() reports the outcome as one info line, or as error lines naming
 * each missing hook, and nothing is cached between calls.
 */
package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.SlateTeams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.RemoveBlockGoal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * The protection mixins, and a check that each one was applied to its target.
 */
public final class MixinAudit {

    /**
     * Every handler name contains this mark, so a declared method without it is skipped before any
     * handler name is compared.
     */
    private static final String MARK = "slateTeams$";

    /**
     * One behaviour a mixin guards: the class it targets, how many classes must
     * carry a handler, and the handler names to look for on the target.
     */
    private record Hook(String guards, Class<?> target, int copies, String... handlers) {}

    /**
     * Builds eighteen hooks, in the order they are reported. The list is rebuilt on each call, so
     * count() and missing() never share one.
     */
    private static List<Hook> hooks() {
        List<Hook> all = new ArrayList<>();
        all.add(new Hook("BlockItem.place: a block placed by an item", BlockItem.class, 1,
                "slateTeams$claimedLand"));
        all.add(new Hook("ItemStack.useOn: an item used on a block", ItemStack.class, 1,
                "slateTeams$claimedLand"));
        all.add(new Hook("Entity.isInvulnerableTo: every kind of damage to every kind of entity",
                Entity.class, 1, "slateTeams$claimedLand"));
        all.add(new Hook("ServerPlayer.mayInteract: what a player sets in motion changing a block",
                ServerPlayer.class, 1, "slateTeams$claimedLand"));
        all.add(new Hook("Level.destroyBlock: a monster breaking a block", Level.class, 1,
                "slateTeams$claimedLand"));
        all.add(new Hook("Explosion.explode: what an explosion takes", Explosion.class, 1,
                "slateTeams$spareClaimedBlocks"));
        all.add(new Hook("FireBlock.getIgniteOdds: fire taking hold", FireBlock.class, 1,
                "slateTeams$doNotCatch"));
        // Either name is enough, because has() returns on the first match, so finding just the
        // checkBurnOut handler or just the tryCatchFire one counts as present.
        all.add(new Hook("FireBlock burning a neighbour away (checkBurnOut, Forge's tryCatchFire)",
                FireBlock.class, 1, "slateTeams$doNotBurn", "slateTeams$doNotBurnForge"));
        all.add(new Hook("FlowingFluid.canSpreadTo: water and lava crossing a border",
                FlowingFluid.class, 1, "slateTeams$stayOffClaimedLand"));
        all.add(new Hook("PistonBaseBlock.moveBlocks: a piston across a border",
                PistonBaseBlock.class, 1, "slateTeams$stayOffClaimedLand"));
        all.add(new Hook("DispenserBlock.dispenseFrom: a dispenser across a border",
                DispenserBlock.class, 1, "slateTeams$stayOffClaimedLand"));
        all.add(new Hook("FarmBlock.fallOn: trampled farmland", FarmBlock.class, 1,
                "slateTeams$claimedLand"));
        all.add(new Hook("BasePressurePlateBlock.entityInside: a plate stepped on",
                BasePressurePlateBlock.class, 1, "slateTeams$claimedLand"));
        all.add(new Hook("TripWireBlock.entityInside: a tripwire walked into",
                TripWireBlock.class, 1, "slateTeams$claimedLand"));
        all.add(new Hook("ButtonBlock.entityInside: a button hit by an arrow",
                ButtonBlock.class, 1, "slateTeams$claimedLand"));
        all.add(new Hook("BreakDoorGoal.canUse: a zombie going for a door", BreakDoorGoal.class, 1,
                "slateTeams$claimedLand"));
        all.add(new Hook("RemoveBlockGoal.isValidTarget: a zombie going for a turtle egg",
                RemoveBlockGoal.class, 1, "slateTeams$claimedLand"));
        // With copies set to 2, two of EnderMan's inner classes must each declare the handler;
        // finding only one is reported as "1 of 2".
        all.add(new Hook("EnderMan's take-block and set-down goals: an enderman and the land's blocks",
                EnderMan.class, 2, "slateTeams$claimedLand"));
        return all;
    }

    /** How many hooks are audited. */
    public static int count() {
        // Builds the whole list just to size it, which gives 18 with the hooks above.
        return hooks().size();
    }

    /** A description of each hook whose handlers were not found on its target. */
    public static List<String> missing() {
        List<String> out = new ArrayList<>();
        for (Hook hook : hooks()) {
            try {
                int found = 0;
                // This branch is chosen by target class, not by copies, so only EnderMan's inner
                // classes are tallied; every other target counts as 0 or 1.
                if (hook.target() == EnderMan.class) {
                    // The enderman's goals are inner classes; each one must carry the handler.
                    for (Class<?> inner : EnderMan.class.getDeclaredClasses()) {
                        if (has(inner, hook.handlers())) {
                            found++;
                        }
                    }
                } else if (has(hook.target(), hook.handlers())) {
                    found = 1;
                }
                // Example: EnderMan with one inner class holding the handler gives found 1 against
                // copies 2, so its line ends with " (1 of 2)". A single-copy hook gets its
                // description alone.
                if (found < hook.copies()) {
                    out.add(hook.guards() + (hook.copies() > 1
                            ? " (" + found + " of " + hook.copies() + ")" : ""));
                }
            } catch (Throwable t) {
                // Any Throwable from reflecting on a target, such as a class failing to load,
                // becomes this hook's line with the error text, and the loop goes on to the
                // remaining hooks.
                out.add(hook.guards() + " (" + t + ")");
            }
        }
        return out;
    }

    private static boolean has(Class<?> type, String[] handlers) {
        // Only methods declared on the type itself are seen, not inherited ones. Names are matched
        // with contains, so a handler name with extra text around it still counts.
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().contains(MARK)) {
                continue;
            }
            for (String handler : handlers) {
                if (m.getName().contains(handler)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs one info line when every hook is found. Otherwise it logs an error summary, such as 1
     * of 18, followed by one error line per missing hook.
     */
    static void log() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            SlateTeams.LOGGER.info(
                    "[Slate Teams] protection hooks: all {} of the mixins are in place", count());
        } else {
            SlateTeams.LOGGER.error(
                    "[Slate Teams] protection hooks: {} of {} mixins are NOT in place, claims have a hole there:",
                    missing.size(), count());
            for (String line : missing) {
                SlateTeams.LOGGER.error("[Slate Teams]   missing: {}", line);
            }
        }
    }

    /**
     * No instances; all members are static.
     */
    private MixinAudit() {}
}

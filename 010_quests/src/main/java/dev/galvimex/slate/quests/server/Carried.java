package dev.galvimex.slate.quests.server;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * the fluids and energy a player carries, counted over every slot of the inventory.
 *
 * buckets of source fluids are recognised from the fluid registry. other containers and any energy are read through an
 * installed {@link Reader}, and only from stacks of exactly one item.
 */
public final class Carried {

	/** reads fluid and energy out of item stacks; set once through {@link #install}. */
	public interface Reader {
		/** the fluid this stack holds and how much, or null. */
		@Nullable
		Tank fluid(ItemStack stack);
		/** drains up to that amount of the fluid; what was taken and the stack that is left, or null. */
		@Nullable
		Drained drain(ItemStack stack, Fluid which, long amount);
		/** the energy this stack holds. */
		long energy(ItemStack stack);
		/** takes up to that amount of energy from the stack; what was taken. */
		long takeEnergy(ItemStack stack, long amount);
	}

	public record Tank(Fluid fluid, long amount) {}

	/** what a drain took and the stack that is left after it. */
	public record Drained(long amount, ItemStack left) {}

	@Nullable
	private static volatile Reader reader;

	private Carried() {
	}

	/** sets the reader for fluid containers and energy. */
	public static void install(Reader r) {
		// replacing the reader later takes effect on the next call, since each method reads the
		// field once into a local and keeps that one reader for its whole pass.
		reader = r;
	}

	/** whether energy can be read at all, which is only when a reader is installed. */
	static boolean energyKnown() {
		return reader != null;
	}

	/** bucket item to its source fluid, built on first use. */
	@Nullable
	private static Map<Item, Fluid> buckets;

	@Nullable
	private static Fluid bucket(Item item) {
		// the map is built without a lock, so two threads may each build one; both hold the same
		// entries, so either result serves.
		Map<Item, Fluid> map = buckets;
		if (map == null) {
			map = new IdentityHashMap<>();
			for (Fluid fluid : BuiltInRegistries.FLUID) {
				// only source fluids with a real bucket count, so flowing variants and the empty
				// fluid never map to an item.
				if (fluid == Fluids.EMPTY || !fluid.isSource(fluid.defaultFluidState())) continue;
				Item b = fluid.getBucket();
				if (b == Items.AIR || b == Items.BUCKET) continue;
				// when two fluids share one bucket item, the first in registry order keeps it.
				map.putIfAbsent(b, fluid);
			}
			buckets = map;
		}
		return map.get(item);
	}

	/**
	 * the fluid of one stack: asked of the reader for a single item, otherwise 1000 mb for each filled bucket.
	 */
	@Nullable
	private static Tank tank(ItemStack stack) {
		Reader r = reader;
		// stacks of more than one item never go to the reader, since a per-container answer would
		// not scale with the count.
		if (r != null && stack.getCount() == 1) {
			try {
				Tank t = r.fluid(stack);
				// a reader that throws, returns null or reports nothing falls back to the bucket
				// map, so a bucket still counts when the reader does not know it.
				if (t != null && t.amount() > 0) return t;
			} catch (Throwable ignored) {
			}
		}
		Fluid f = bucket(stack.getItem());
		// a stack of 16 filled buckets counts as 16000 mb.
		return f == null ? null : new Tank(f, 1000L * stack.getCount());
	}

	/** what the player is carrying of the matching fluids, in mb. */
	static long fluid(ServerPlayer player, Predicate<Fluid> which) {
		Inventory inventory = player.getInventory();
		long total = 0;
		for (int i = 0, n = inventory.getContainerSize(); i < n; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty()) continue;
			Tank t = tank(stack);
			if (t != null && which.test(t.fluid())) total += t.amount();
		}
		return total;
	}

	/** takes up to that amount of the matching fluids, in mb, and returns what was taken. buckets are taken whole. */
	static long drain(ServerPlayer player, Predicate<Fluid> which, long amount) {
		Inventory inventory = player.getInventory();
		Reader r = reader;
		long left = amount;
		// the loop stops once the request is met, so slots after that are not read.
		for (int i = 0, n = inventory.getContainerSize(); i < n && left > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty()) continue;
			Tank t = tank(stack);
			if (t == null || !which.test(t.fluid())) continue;
			// the reader drains single containers; otherwise buckets are emptied one at a time.
			Drained drained = null;
			// the reader is asked to drain only what is still wanted; a failure there falls
			// through to taking whole buckets.
			if (r != null && stack.getCount() == 1) try {
				drained = r.drain(stack, t.fluid(), left);
			} catch (Throwable ignored) {
			}
			if (drained != null && drained.amount() > 0) {
				inventory.setItem(i, drained.left());
				left -= drained.amount();
			} else if (bucket(stack.getItem()) != null) {
				// buckets come off one at a time and each counts 1000 mb, so asking for 1500 mb
				// from three buckets takes two and leaves left at -500.
				while (left > 0 && !stack.isEmpty()) {
					// the empty container is made before the shrink, while the stack still names
					// the filled item.
					ItemStack empty = stack.getItem().hasCraftingRemainingItem()
						? new ItemStack(stack.getItem().getCraftingRemainingItem())
						: ItemStack.EMPTY;
					stack.shrink(1);
					left -= 1000;
					if (!empty.isEmpty()) {
						// the last bucket of a slot turns into its empty container in place;
						// earlier ones are handed out through Rewards.stack so the slot keeps the
						// filled rest.
						if (stack.isEmpty()) inventory.setItem(i, empty);
						else Rewards.stack(player, empty);
					}
				}
			}
		}
		// overshoot from whole buckets is clipped, so taken never exceeds the amount asked for:
		// 1500 asked, left -500, taken 1500.
		long taken = amount - Math.max(0, left);
		// the menu is only synced when something changed.
		if (taken > 0) {
			inventory.setChanged();
			player.containerMenu.broadcastChanges();
		}
		return taken;
	}

	/**
	 * the energy carried in stacks of one item, as the reader sees it. -1 when no reader is installed.
	 */
	static long energy(ServerPlayer player) {
		Reader r = reader;
		// -1 means energy cannot be read at all, which callers can tell apart from a real 0.
		if (r == null) return -1;
		Inventory inventory = player.getInventory();
		long total = 0;
		for (int i = 0, n = inventory.getContainerSize(); i < n; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty() || stack.getCount() != 1) continue;
			try {
				// negative answers from the reader are counted as 0, and a throwing stack is
				// skipped.
				total += Math.max(0, r.energy(stack));
			} catch (Throwable ignored) {
			}
		}
		return total;
	}

	/** takes up to that amount of carried energy and returns what was taken. -1 when no reader is installed. */
	static long takeEnergy(ServerPlayer player, long amount) {
		Reader r = reader;
		if (r == null) return -1;
		Inventory inventory = player.getInventory();
		long left = amount;
		for (int i = 0, n = inventory.getContainerSize(); i < n && left > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty() || stack.getCount() != 1) continue;
			try {
				// what the reader says it took is held to between 0 and what is still wanted, so
				// left never goes below 0 and never grows.
				left -= Math.max(0, Math.min(left, r.takeEnergy(stack, left)));
			} catch (Throwable ignored) {
			}
		}
		if (left < amount) {
			inventory.setChanged();
			player.containerMenu.broadcastChanges();
		}
		// never more than the amount asked for, since left stays between 0 and amount.
		return amount - left;
	}
}

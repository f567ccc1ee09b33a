package dev.galvimex.slate.crafting;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.crafting.client.CraftingShots;
import dev.galvimex.slate.crafting.look.Look;
import dev.galvimex.slate.crafting.team.TeamPins;
import dev.galvimex.slate.crafting.tree.Tree;

import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crafting module of Slate: team pins on both sides, and the crafting shots, the look
 * pipeline and the tree on the client. On init it reports whether the loader knows EMI's id.
 */
public final class SlateCrafting implements SlateModule {

	/**
	 * This module's own id, distinct from EMI_ID, which is only looked up in the loader.
	 */
	public static final String MOD_ID = "slate_crafting";
	public static final Logger LOGGER = LoggerFactory.getLogger("Slate Crafting");
	/**
	 * Single shared instance; the private constructor prevents others.
	 */
	public static final SlateCrafting MODULE = new SlateCrafting();

	/** EMI's mod id. */
	public static final String EMI_ID = "emi";

	private SlateCrafting() {
	}

	@Override
	public String id() {
		return MOD_ID;
	}

	@Override
	public class_2561 displayName() {
		return class_2561.method_43471("slate_crafting.name");
	}

	@Override
	public Icon icon() {
		return Icon.GRID;
	}

	@Override
	public void init() {
		// Core Slate is initialised before this module's own parts.
		Slate.init();
		// EMI's presence is checked by id. It is a warning rather than a gate: a missing
		// id is only logged.
		if (SlatePlatform.get().isModLoaded(EMI_ID)) {
			LOGGER.info("[Slate Crafting] init (the loader knows it as {} too)", EMI_ID);
		} else {
			LOGGER.error(
					"[Slate Crafting] init: the loader does not know this module as {}; mods that"
							+ " plug into EMI will not find it",
					EMI_ID);
		}
		// Team pins run on both sides; client-only parts are started from initClient().
		TeamPins.init();
	}

	@Override
	public void initClient() {
		ClientSide.init();
	}

	/**
	 * Kept in a nested class so the client-only classes are only loaded when
	 * {@link #initClient()} runs.
	 */
	private static final class ClientSide {

		/**
		 * Order matters only if these depend on each other; the shown code keeps shots, look, then
		 * tree.
		 */
		static void init() {
			CraftingShots.init();
			Look.init();
			Tree.init();
		}
	}
}

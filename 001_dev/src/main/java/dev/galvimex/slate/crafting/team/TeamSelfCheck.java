package dev.galvimex.slate.crafting.team;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.team.client.GivenOnce;
import dev.galvimex.slate.crafting.team.client.TeamPinsClient;
import dev.galvimex.slate.crafting.tree.TreeCodec;
import dev.galvimex.slate.crafting.tree.TreeMarks;
import dev.galvimex.slate.crafting.tree.TreeSession;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1802;
import net.minecraft.class_2960;

/**
 * Checks the team pins feature: what is given once, the server's rules, the
 * wire, the store, and, where the viewer can say it, that the Team page is
 * in the sidebar and that a real tree crosses the wire and comes back as the
 * same tree, with its plan, its batches and its name.
 */
public final class TeamSelfCheck {
	private static int failed;
	private static int passed;

	/**
	 * @return how many of the checks did not stand
	 */
	public static int run() {
		// The counts are static, so each run starts them from zero.
		failed = passed = 0;

		try {
			// First the bookkeeping of what has been given: it is given once,
			// also after being read back from its file.
			givenOnce();

			// Then the rules the server stands by.
			rules();

			// Then that pins come through the wire and the file unharmed,
			// recipes and trees both.
			wire();
			store();

			if (!EmiReloadManager.isLoaded()) {
				SlateCrafting.LOGGER.info(
						"[Slate Crafting] team pins self-check: the viewer has no recipes yet, the real tree is not checked");
			} else {
				realTree();
			}

			if (TeamPinsClient.active()) {
				page();
			} else {
				SlateCrafting.LOGGER.info(
						"[Slate Crafting] team pins self-check: the player is in no team, the Team page is not checked");
			}
		} catch (Exception e) {
			failed++;
			SlateCrafting.LOGGER.error("[Slate Crafting] team pins self-check threw", e);
		}

		SlateCrafting.LOGGER.info("[Slate Crafting] team pins self-check: {} passed, {} failed",
				passed, failed);
		return failed;
	}

	private static void check(String what, boolean ok) {
		if (ok) {
			passed++;
		} else {
			failed++;
			SlateCrafting.LOGGER.error("[Slate Crafting] team pins self-check FAILED: {}", what);
		}
	}

	/**
	 * What was given stays given.  A pin is given once per team and world: it
	 * is not given again when seen again, nor when unpinned and pinned again.
	 */
	private static void givenOnce() throws Exception {
		// With no file the bookkeeping lives only in memory until it is written out below.
		var given = new GivenOnce(null);
		var a = GivenOnce.key("world-1", "team-a");
		var b = GivenOnce.key("world-1", "team-b");
		var other = GivenOnce.key("world-2", "team-a");

		check("first sight gives every pinned recipe",
				given.due(a, List.of("minecraft:compass", "minecraft:clock"))
						.equals(List.of("minecraft:compass", "minecraft:clock")));
		check("a pin seen again is not given again",
				given.due(a, List.of("minecraft:compass", "minecraft:clock")).isEmpty());
		// Only pins not yet given count; a recipe dropped from the pins does not make the others
		// due again.
		check("taken out of the favourites, it stays out",
				given.due(a, List.of("minecraft:compass")).isEmpty());
		check("a new pin of the same team is given",
				given.due(a, List.of("minecraft:compass", "minecraft:clock", "minecraft:lantern"))
						.equals(List.of("minecraft:lantern")));
		// A recipe once given stays given for that key, so pinning it again yields nothing.
		check("unpinned and pinned again, it is not given again",
				given.due(a, List.of("minecraft:clock")).isEmpty());

		check("another team of the same world is given its own",
				given.due(b, List.of("minecraft:compass")).equals(List.of("minecraft:compass")));
		check("the same team in another world is given its own",
				given.due(other, List.of("minecraft:compass")).equals(List.of("minecraft:compass")));

		// Duplicates within one call collapse to a single entry.
		check("a recipe twice among the pins is given once",
				given.due(GivenOnce.key("w", "t"), List.of("x:y", "x:y")).equals(List.of("x:y")));

		// Written out and read back; nothing is given twice even then.
		var tmp = Files.createTempFile("slate-team-given", ".json");
		try {
			Files.writeString(tmp, given.toJson().toString());

			var read = new GivenOnce(tmp);
			read.load();
			check("what was given is read back from the file",
					read.has(a, "minecraft:lantern") && read.has(b, "minecraft:compass") && !read.has(b, "minecraft:clock"));
			check("read back, nothing is given twice",
					read.due(a, List.of("minecraft:compass", "minecraft:clock", "minecraft:lantern")).isEmpty());
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	private static Pin recipePin(String recipe, UUID by) {
		var pin = new Pin();
		pin.id = UUID.randomUUID().toString();
		pin.kind = "recipe";
		pin.recipe = recipe;
		pin.by = by;
		pin.byName = "Alex";
		pin.at = 1_759_400_000_000L;
		return pin;
	}

	private static Pin treePin(String recipe, int steps, int resolutions, UUID by) {
		var pin = recipePin(recipe, by);
		pin.kind = "tree";

		var tree = new JsonObject();
		tree.addProperty("goal", "item:minecraft:blast_furnace");
		tree.addProperty("recipe", recipe);
		var res = new JsonArray();
		for (int i = 0; i < resolutions; i++) {
			var o = new JsonObject();
			o.addProperty("stack", "item:minecraft:stone");
			res.add(o);
		}
		if (resolutions > 0) {
			tree.add("resolutions", res);
		}

		pin.tree = tree;
		pin.steps = steps;
		return pin;
	}

	/**
	 * The server's rules, check by check.  Plain data stands in for a team
	 * and for the server's recipes.
	 */
	private static void rules() {
		var owner = UUID.randomUUID();
		var officer = UUID.randomUUID();
		var member = UUID.randomUUID();
		var outsider = UUID.randomUUID();
		var team = new TeamsLink.TeamInfo(UUID.randomUUID(), "Testers",
				List.of(owner, officer, member), Set.of(owner, officer));
		var asked = team.id().toString();

		Predicate<class_2960> server = id -> id.equals(class_2960.method_60656("compass"));
		var none = List.<Pin>of();

		// Pinning.
		check("a member pins a recipe the server has",
				PinRules.refusePin(team, asked, none, recipePin("minecraft:compass", member), server) == null);
		check("one in no team may not pin",
				Objects.equals(PinRules.refusePin(null, asked, none, recipePin("minecraft:compass", outsider), server), "no_team"));
		check("a client behind (another team meant) may not pin",
				Objects.equals(PinRules.refusePin(team, UUID.randomUUID().toString(), none, recipePin("minecraft:compass", member), server),
						"other_team"));
		check("a recipe the server does not have is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, recipePin("minecraft:clock_from_nowhere", member), server),
						"unknown_recipe"));
		// A synthetic id, one only the viewer makes, is taken though the
		// server has no such recipe.
		check("a recipe only the viewers make (a synthetic id) is taken",
				PinRules.refusePin(team, asked, none,
						recipePin("emi:/world/fluid_interaction/cobblestone", member), server) == null);
		check("an id that is no id is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, recipePin("Not An Id!", member), server),
						"unknown_recipe"));
		check("an id of a bare slash is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, recipePin("mod:/", member), server),
						"unknown_recipe"));

		var has = List.of(recipePin("minecraft:compass", owner));
		check("the same recipe twice is refused",
				Objects.equals(PinRules.refusePin(team, asked, has, recipePin("minecraft:compass", member), server), "already"));

		// One hundred pins, each its own recipe.
		var full = new ArrayList<Pin>();
		// One hundred pins fill a team; the limit is reached at a count of 100, not beyond.
		for (int i = 0; i < 100; i++) {
			full.add(recipePin("emi:/made/" + i, owner));
		}
		check("the 101st pin is refused",
				Objects.equals(PinRules.refusePin(team, asked, full, recipePin("minecraft:compass", member), server), "full"));
		// With 99 existing, the new pin is the 100th and is still taken.
		check("the 100th pin is taken",
				PinRules.refusePin(team, asked, full.subList(0, 99), recipePin("minecraft:compass", member), server) == null);

		// Trees: the bar counts what is IN it, not what it claims.
		check("a tree of 2000 steps is taken",
				PinRules.refusePin(team, asked, none, treePin("minecraft:compass", 2000, 3, member), server) == null);
		check("a tree of 2001 steps is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, treePin("minecraft:compass", 2001, 3, member), server), "too_big"));
		// The count in the tree's own resolutions is checked against the limit, not just the steps
		// figure the client gives.
		check("a tree that says it has few steps but holds more is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, treePin("minecraft:compass", 5, 2001, member), server), "too_big"));
		var wrongGoal = treePin("minecraft:compass", 4, 1, member);
		// The tree's own recipe must equal the pin's recipe, or the pin is invalid.
		wrongGoal.tree.addProperty("recipe", "minecraft:clock");
		check("a tree listed under another recipe than its own is refused",
				Objects.equals(PinRules.refusePin(team, asked, none, wrongGoal, server), "invalid"));

		// The very same tree twice is refused; another tree of the same goal
		// is not.
		var tree = treePin("minecraft:compass", 4, 1, member);
		// Trees are matched by content: a different pinner does not make a tree new, but one more
		// resolution does.
		var sameTree = treePin("minecraft:compass", 4, 1, owner);
		var otherTree = treePin("minecraft:compass", 4, 2, owner);
		check("the very same tree twice is refused",
				Objects.equals(PinRules.refusePin(team, asked, List.of(tree), sameTree, server), "already"));
		check("another tree of the same goal is taken",
				PinRules.refusePin(team, asked, List.of(tree), otherTree, server) == null);
		check("a recipe pinned does not stand in the way of its tree",
				PinRules.refusePin(team, asked, List.of(recipePin("minecraft:compass", owner)), tree, server) == null);

		// Unpinning: the one who pinned it, an officer or the owner.
		var byMember = recipePin("minecraft:compass", member);
		check("the one who pinned it may unpin it",
				PinRules.refuseUnpin(team, asked, member, byMember) == null);
		check("an officer may unpin anyone's",
				PinRules.refuseUnpin(team, asked, officer, byMember) == null);
		check("the owner may unpin anyone's",
				PinRules.refuseUnpin(team, asked, owner, byMember) == null);
		// A fresh random UUID stands for a member who neither pinned it nor is owner or officer.
		check("another member may not unpin it",
				Objects.equals(PinRules.refuseUnpin(team, asked, UUID.randomUUID(), byMember), "not_yours"));
		check("one in no team may not unpin",
				Objects.equals(PinRules.refuseUnpin(null, asked, member, byMember), "no_team"));
		check("a pin that is not there cannot be unpinned",
				Objects.equals(PinRules.refuseUnpin(team, asked, member, null), "no_pin"));
		check("unpinning for another team is refused",
				Objects.equals(PinRules.refuseUnpin(team, UUID.randomUUID().toString(), member, byMember), "other_team"));
	}

	/** Every field of two pins, as far as the wire and the file mean to them. */
	private static boolean same(Pin a, Pin b) {
		return a.id.equals(b.id)
				&& a.kind.equals(b.kind)
				&& a.recipe.equals(b.recipe)
				&& Objects.equals(a.tree, b.tree)
				&& a.steps == b.steps
				&& a.by.equals(b.by)
				&& a.byName.equals(b.byName)
				&& a.at == b.at;
	}

	private static void wire() {
		var by = UUID.randomUUID();
		var pins = new Pin[] {recipePin("minecraft:compass", by), treePin("minecraft:compass", 12, 5, by)};

		var packed = JsonWire.encode(pins);
		var back = JsonWire.decode(packed, Pin[].class);
		check("pins come through the wire as they went",
				back != null && back.length == 2 && same(pins[0], back[0]) && same(pins[1], back[1]) && back[1].sanitize());
		check("a pin without an id is let go", !new Pin().sanitize());
	}

	private static void store() throws Exception {
		var dir = Files.createTempDirectory("slate-team-pins");
		var file = dir.resolve("team-pins.json");
		try {
			var team = UUID.randomUUID();
			var by = UUID.randomUUID();
			var writing = new PinStore(file);
			writing.load();
			// The world's own id, and it is the same one when read back.
			var world = writing.world();

			var recipe = recipePin("minecraft:compass", by);
			var tree = treePin("minecraft:compass", 7, 4, by);
			writing.add(team, recipe);
			writing.add(team, tree);
			writing.save();

			var read = new PinStore(file);
			read.load();
			var back = read.pins(team);
			// A newly loaded store makes a world id that is not blank, and saving keeps it.
			check("the world keeps its id", world.equals(read.world()) && !world.isBlank());
			check("the world's file keeps a team's pins in their order",
					back.size() == 2 && same(recipe, back.get(0)) && same(tree, back.get(1)));

			read.remove(team, back.get(0));
			// Dropping a team that holds no pins must leave the others as they are.
			read.drop(UUID.randomUUID());
			read.save();

			var again = new PinStore(file);
			again.load();
			check("a pin taken off is gone from the file",
					again.pins(team).size() == 1 && again.pins(team).get(0).isTree());
			again.drop(team);
			check("a team disbanded takes its pins with it", again.pins(team).isEmpty());
		} finally {
			// The file first, the dir only goes once it is empty.
			Files.deleteIfExists(file);
			Files.deleteIfExists(dir);
		}
	}

	/**
	 * The Team page sits in the left sidebar, and it is never written into
	 * the saved config.
	 */
	private static void page() {
		var shown = EmiConfig.leftSidebarPages.pages.stream()
				.anyMatch(p -> p.type == SidebarType.TEAM);
		check("in a team, the Team page stands among the left sidebar's pages", shown);

		// It does not travel into the very string emi.css is made of.  Only the
		// left sidebar's own line is read.
		String line = null;
		for (var l : EmiConfig.getSavedConfig().split("\n")) {
			// The last matching line wins if the saved config holds more than one.
			if (l.trim().startsWith("left-sidebar-pages:")) {
				line = l;
			}
		}
		check("the Team page put there is not written into emi.css",
				line != null && !line.contains(SidebarType.TEAM.getName()));
	}

	/**
	 * A real tree of the viewer's own, with a chosen recipe, a name and a
	 * batch count, sent through the wire and read back as an equal tree.
	 */
	private static void realTree() {
		var furnace = EmiApi.getRecipeManager().getRecipe(class_2960.method_60656("blast_furnace"));
		var smooth = EmiApi.getRecipeManager().getRecipe(class_2960.method_60656("smooth_stone"));
		// Without both recipes there is no tree to build, so this counts one failure and stops.
		if (furnace == null || smooth == null) {
			check("the viewer knows the blast furnace's recipes", false);
			return;
		}
		var tree = new MaterialTree(furnace);
		tree.addResolution(EmiStack.of(class_1802.field_20389), smooth);
		tree.batches = 3;

		var marks = new TreeMarks();
		marks.name = "Furnaces for the base";
		var original = new TreeSession(tree, marks).grown();

		var written = TreeCodec.write(original.tree, original.marks);
		check("a real tree can be written", written != null);
		if (written == null) {
			return;
		}

		var pin = new Pin();
		pin.id = UUID.randomUUID().toString();
		pin.kind = "tree";
		// The recipe of the tree's goal.
		pin.recipe = Objects.requireNonNull(PinRules.goalRecipe(written));
		pin.tree = written;
		pin.steps = 3;

		var packed = JsonWire.encode(new Pin[] {pin});
		var back = JsonWire.decode(packed, Pin[].class);
		check("the tree comes through the wire whole",
				back != null && back.length == 1 && written.equals(back[0].tree));
		if (back == null || back.length != 1 || back[0].tree == null) {
			return;
		}

		var read = TreeCodec.read(back[0].tree);
		check("the tree is read back", read != null);
		if (read == null) {
			return;
		}
		// Recipes are compared by identity, so reading must return the viewer's own recipe
		// objects.
		check("its goal's recipe is the same", read.tree.goal.recipe == furnace);
		check("its batches are the same", read.tree.batches == 3);
		check("its chosen recipe is kept", read.tree.resolutions.get(EmiStack.of(class_1802.field_20389)) == smooth);
		check("its name is kept", "Furnaces for the base".equals(read.marks.name));

		var again = TreeCodec.write(read.tree, read.marks);
		// Writing what was read must give JSON equal to the first write, so nothing is lost or
		// added on the way round.
		check("written again, it is the tree that was pinned", written.equals(again));
	}

	private TeamSelfCheck() {}
}

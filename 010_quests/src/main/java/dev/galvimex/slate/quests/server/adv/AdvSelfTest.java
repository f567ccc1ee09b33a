/*
 * Runs a self-test of the advancement-to-quest conversion inside a running server and returns how
 * many checks held and a message for each one that failed. run makes one instance, and every check
 * shares its passed, failures and steps fields. The parts run in a fixed order: the rewards option
 * word, single criteria read through the game's own codec, whole trees converted three ways,
 * conversions written into the real book with merge, copy, replace and undo, and last the quests
 * done for real by a creative player. Everything the test creates carries the SCRATCH prefix, so
 * sweep can find it and remove it after the run.
 */
package dev.galvimex.slate.quests.server.adv;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.server.BookDoor;
import dev.galvimex.slate.quests.server.QuestsServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the advancement conversion against the running server: reading criteria, converting
 * every tree, converting into the book and undoing it, and, with a creative player, doing the
 * converted quests for real.
 */
public final class AdvSelfTest {
	/**
	 * passed counts the checks whose condition held. failures has one message per check that did
	 * not, plus one more if a part threw.
	 */
	public record Report(int passed, List<String> failures) { }

	/**
	 * Prefix on every scratch chapter id, group id and store key. sweep removes exactly the ids
	 * that start with it, so no real chapter or group should start with it.
	 */
	private static final String SCRATCH = "adv-selftest-";

	/**
	 * Runs every part of the self-test and sweeps the scratch chapters away afterwards,
	 * whatever happened.
	 */
	public static Report run(MinecraftServer server, @Nullable ServerPlayer player) {
		// A part that throws stops the rest. The throw becomes one more failure message instead of
		// propagating, so run always returns a report.
		AdvSelfTest t = new AdvSelfTest(server);
		try {
			t.choices();
			t.criteria();
			t.trees();
			t.book();
			t.live(player);
		} catch (Throwable e) {
			SlateQuests.LOGGER.error("[Slate Quests] convert selftest threw", e);
			t.failures.add("the self-test threw: " + e);
		} finally {
			// Running sweep in finally removes scratch chapters, records and groups even when a
			// part threw half way through.
			t.sweep();
		}
		// The failures are logged after the sweep, and then a summary line with the same counts
		// the report carries.
		for (String f : t.failures)
			SlateQuests.LOGGER.error("[Slate Quests] convert selftest FAILED: {}", f);
		SlateQuests.LOGGER.info("[Slate Quests] convert selftest: {} passed, {} failed", t.passed, t.failures.size());
		return new Report(t.passed, t.failures);
	}

	private final MinecraftServer server;
	private final List<String> failures = new ArrayList<>();
	/**
	 * Number of checks that held, read into the report.
	 */
	private int passed;
	/**
	 * Counts conversions in book() that may still need undoing. convert adds to it, each undo
	 * subtracts from it, and sweep resets it to zero.
	 */
	private int steps;

	private AdvSelfTest(MinecraftServer server) {
		this.server = server;
	}

	/**
	 * Every check ends here. A true condition only adds one to passed, and a false one records
	 * what as a failure. Nothing stops on a failure, so later checks still run and report.
	 */
	private void is(String what, boolean ok) {
		if (ok) passed++;
		else failures.add(what);
	}

	/**
	 * The rewards choice: off by default, set and cleared by its word, and read back
	 * from kept choices.
	 */
	private void choices() {
		// A fresh options object, so the first check sees the default, which must be rewards off.
		AdvOptions o = new AdvOptions();
		is("a conversion takes no rewards over by default: the game gives the advancement's when it is made",
			!o.rewards);
		// word returns true only when it recognised the word. The && makes the check fail both
		// when the word is refused and when the field is left unchanged.
		is("rewards=true takes them over", o.word("rewards=true") && o.rewards);
		is("rewards=false leaves them to the game again", o.word("rewards=false") && !o.rewards);
		is("a word that is neither is no choice, and changes nothing",
			!o.word("rewards=maybe") && !o.rewards);
		// Read through the book's Gson as kept choices would be. A JSON object without a rewards
		// member must leave the field false, and the next one with rewards true must read it on.
		is("choices kept without the word read it off",
			!(BookJson.GSON.fromJson("{\"tasks\":\"translate\"}", AdvOptions.class)).rewards);
		is("and choices kept with rewards on read it on (a tree converted so starts from it)",
			(BookJson.GSON.fromJson("{\"rewards\":true}", AdvOptions.class)).rewards);
	}

	/**
	 * Reads a criterion the way the server loads it, or null when the game cannot read it.
	 */
	@Nullable
	private Criterion<?> criterion(String json) {
		// Parsing with the server's registry access lets item ids, tags and components resolve
		// against what this server has loaded. A parse error leaves the result empty, which
		// becomes null.
		return Criterion.CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE),
			JsonParser.parseString(json)).result().orElse(null);
	}

	/**
	 * The JSON here is meant to be valid for the game, so a criterion it cannot read is recorded
	 * as a failure itself. The piece returned cannot be said, so most checks that follow it fail
	 * too.
	 */
	private AdvCriteria.Piece read(AdvCriteria reader, String json) {
		Criterion<?> c = criterion(json);
		if (c == null) {
			failures.add("the game cannot read the criterion " + json);
			return AdvCriteria.Piece.cannot("unreadable");
		}
		return reader.read(c);
	}

	/**
	 * The single task a criterion became, or null when it could not be said, or became
	 * none or more than one.
	 */
	@Nullable
	private static Task only(AdvCriteria.Piece p) {
		// A piece that was said with two tasks gives null here, just as a refused piece does. So
		// checks that test t != null fail in either case.
		return p.said() && p.tasks().size() == 1 ? p.tasks().get(0) : null;
	}

	private void criteria() {
		// Each criterion is written as JSON, read by the game and then handed to AdvCriteria. The
		// checks cover which triggers and conditions become tasks (the piece is "said") and which
		// are refused because a task could not hold everything they ask.
		AdvCriteria r = new AdvCriteria(server);
		// Items in the inventory.
		String inv = "{\"trigger\":\"minecraft:inventory_changed\",\"conditions\":{\"items\":[%s]}}";
		// The %s of the inventory template is filled with one or more item predicates inside the
		// items array.
		Task t = only(read(r, String.format(inv, "{\"items\":\"minecraft:diamond\"}")));
		is("an item in the inventory is an item task",
			t != null && t.is("item") && t.item.equals("minecraft:diamond") && t.count == 1);
		t = only(read(r, String.format(inv, "{\"items\":\"#minecraft:logs\",\"count\":{\"min\":4}}")));
		is("a tag and \"at least four\" are a tag and a count of four",
			t != null && t.item.equals("#minecraft:logs") && t.count == 4);
		t = only(read(r, String.format(inv, "{\"items\":[\"minecraft:coal\",\"minecraft:charcoal\"]}")));
		is("several items in one predicate are any of them",
			t != null && t.item.equals("minecraft:coal | minecraft:charcoal"));
		AdvCriteria.Piece p = read(r, String.format(inv,
			"{\"items\":\"minecraft:iron_helmet\"},{\"items\":\"minecraft:iron_boots\"}"));
		is("two predicates in one criterion are two tasks", p.said() && p.tasks().size() == 2);
		// A bare number for count asks for exactly that many, so the reader must refuse it rather
		// than treat it as a minimum.
		is("an exact count is not \"at least\"",
			!read(r, String.format(inv, "{\"items\":\"minecraft:diamond\",\"count\":3}")).said());
		is("a word on the player is more than an item task says",
			!read(r, "{\"trigger\":\"minecraft:inventory_changed\",\"conditions\":{\"player\":{\"type\":\"minecraft:player\",\"flags\":{\"is_sneaking\":true}},"
				+ "\"items\":[{\"items\":\"minecraft:diamond\"}]}}").said());
		// Item components: written into the item's brackets, and read back by the server.
		t = only(read(r, String.format(inv, "{\"items\":\"minecraft:diamond_sword\",\"components\":{\"minecraft:damage\":0}}")));
		is("components go into the item's brackets", t != null && t.item.startsWith("minecraft:diamond_sword[minecraft:damage="));
		// The chapter is built in memory only, so that BookDoor.unreadable can show whether the
		// server parses the bracketed item string. It is sanitized first, as a chapter from the
		// book would be.
		if (t != null) {
			Chapter scratch = new Chapter();
			scratch.id = SCRATCH + "spec";
			Quest q = new Quest();
			q.id = "q";
			q.tasks.add(t);
			scratch.quests.add(q);
			is("and the server reads them back (" + t.item + ")",
				BookDoor.unreadable(scratch.sanitize()).isEmpty());
		}
		// Killing.
		String kill = "{\"trigger\":\"minecraft:player_killed_entity\",\"conditions\":{%s}}";
		t = only(read(r, String.format(kill, "\"entity\":{\"type\":\"minecraft:zombie\"}")));
		is("a mob killed is a kill task", t != null && t.is("kill") && t.entity.equals("minecraft:zombie"));
		t = only(read(r, String.format(kill, "\"entity\":{\"type\":\"#minecraft:skeletons\"}")));
		is("a tag of mobs is a tag", t != null && t.entity.equals("#minecraft:skeletons"));
		// A kill criterion with no conditions at all must become a kill task whose entity is the
		// empty string.
		t = only(read(r, "{\"trigger\":\"minecraft:player_killed_entity\"}"));
		is("any mob killed is a kill task that names none", t != null && t.is("kill") && t.entity.isEmpty());
		is("how a mob died is more than a kill task says",
			!read(r, String.format(kill, "\"entity\":{\"type\":\"minecraft:ghast\"},"
				+ "\"killing_blow\":{\"tags\":[{\"id\":\"minecraft:is_projectile\",\"expected\":true}]}")).said());
		is("where a mob was is more than a kill task says",
			!read(r, String.format(kill, "\"entity\":{\"type\":\"minecraft:ghast\",\"location\":{\"dimension\":\"minecraft:overworld\"}}")).said());
		// Places.
		String at = "{\"trigger\":\"minecraft:location\",\"conditions\":{\"player\":{\"location\":{%s}}}}";
		t = only(read(r, String.format(at, "\"biomes\":\"minecraft:plains\"")));
		is("a biome entered is a place", t != null && t.is("location") && t.biome.equals("minecraft:plains"));
		t = only(read(r, String.format(at, "\"structures\":\"minecraft:fortress\"")));
		is("a structure entered is a place", t != null && t.structure.equals("minecraft:fortress"));
		t = only(read(r, String.format(at, "\"dimension\":\"minecraft:the_end\","
			+ "\"position\":{\"x\":{\"min\":-8,\"max\":8},\"y\":{\"min\":60,\"max\":70},\"z\":{\"min\":-8,\"max\":8}}")));
		// Bounds are taken as inclusive. x from -8 to 8 gives x = -8 and sizeX = 8 - (-8) + 1 =
		// 17, and y from 60 to 70 gives y = 60 and sizeY = 11. z is read the same way but is not
		// checked here.
		is("a position between bounds is a box", t != null && t.dimension.equals("minecraft:the_end")
			&& t.x == -8 && t.sizeX == 17 && t.y == 60 && t.sizeY == 11);
		// Only a minimum height, with no x or z bounds and no upper bound, cannot form a box, so
		// the piece must not be said.
		is("a height alone is no box",
			!read(r, String.format(at, "\"position\":{\"y\":{\"min\":319}}")).said());
		// Smoke is more than standing in the place.
		is("smoke is more than a place says",
			!read(r, String.format(at, "\"smokey\":true")).said());
		// A tick with no conditions is said and gives no tasks, while a refused piece is not said.
		// only() would turn both into null, so this check reads the piece directly.
		p = read(r, "{\"trigger\":\"minecraft:tick\"}");
		is("a tick without conditions is nothing to do", p.said() && p.tasks().isEmpty());
		t = only(read(r, "{\"trigger\":\"minecraft:changed_dimension\",\"conditions\":{\"to\":\"minecraft:the_nether\"}}"));
		is("a dimension changed to is a place", t != null && t.is("location")
			&& t.dimension.equals("minecraft:the_nether"));
		is("where from is more than a place says",
			!read(r, "{\"trigger\":\"minecraft:changed_dimension\",\"conditions\":{\"from\":\"minecraft:the_end\",\"to\":\"minecraft:overworld\"}}").said());
		// Blocks.
		t = only(read(r, "{\"trigger\":\"minecraft:placed_block\",\"conditions\":{\"location\":"
			+ "[{\"condition\":\"minecraft:block_state_property\",\"block\":\"minecraft:wheat\"}]}}"));
		is("a block placed is a place task", t != null && t.is("place") && t.block.equals("minecraft:wheat"));
		is("a block's state is more than a place task says",
			!read(r, "{\"trigger\":\"minecraft:placed_block\",\"conditions\":{\"location\":[{\"condition\":"
				+ "\"minecraft:block_state_property\",\"block\":\"minecraft:wheat\",\"properties\":{\"age\":\"7\"}}]}}").said());
		// Crafting.
		t = only(read(r, "{\"trigger\":\"minecraft:recipe_crafted\",\"conditions\":{\"recipe_id\":\"minecraft:crafting_table\"}}"));
		is("a recipe with one result is a craft task", t != null && t.is("craft") && t.item.equals("minecraft:crafting_table"));
		is("an armour trim names no item to make", !read(r, "{\"trigger\":\"minecraft:recipe_crafted\","
			+ "\"conditions\":{\"recipe_id\":\"minecraft:coast_armor_trim_smithing_template_smithing_trim\"}}").said());
		// Triggers the game also counts as statistics become statistic tasks.
		t = only(read(r, "{\"trigger\":\"minecraft:slept_in_bed\"}"));
		// The stat string is the statistic type id, a slash, and then the statistic id, as the
		// expected value shows.
		is("sleeping is the statistic the game counts it in", t != null && t.is("stat")
			&& t.stat.equals("minecraft:custom/minecraft:sleep_in_bed"));
		t = only(read(r, "{\"trigger\":\"minecraft:villager_trade\"}"));
		is("trading is its statistic", t != null && t.stat.equals("minecraft:custom/minecraft:traded_with_villager"));
		t = only(read(r, "{\"trigger\":\"minecraft:bred_animals\"}"));
		is("breeding is its statistic", t != null && t.stat.equals("minecraft:custom/minecraft:animals_bred"));
		// Conditions beyond the statistic, and triggers with no task of the book's, are not said.
		is("breeding a certain animal is more than the statistic says",
			!read(r, "{\"trigger\":\"minecraft:bred_animals\",\"conditions\":{\"child\":{\"type\":\"minecraft:cow\"}}}").said());
		is("eating is no task of the book's", !read(r, "{\"trigger\":\"minecraft:consume_item\","
			+ "\"conditions\":{\"item\":{\"items\":\"minecraft:apple\"}}}").said());
		// Taming and the command-only trigger are no task either.
		is("taming is no task of the book's", !read(r, "{\"trigger\":\"minecraft:tame_animal\"}").said());
		is("what only a command grants is no task of the book's",
			!read(r, "{\"trigger\":\"minecraft:impossible\"}").said());
	}

	/**
	 * Sets the three choice words and returns what sanitize returns, so the trees and the book are
	 * converted with the options as the converter would see them. rewards keeps its default unless
	 * a caller sets it afterwards.
	 */
	private static AdvOptions options(String tasks, String order, String kind) {
		AdvOptions o = new AdvOptions();
		o.tasks = tasks;
		o.order = order;
		o.kind = kind;
		return o.sanitize();
	}

	/**
	 * Every advancement of a tree that has a display.
	 */
	private static List<AdvancementNode> shown(AdvancementNode root) {
		// Depth-first walk with an explicit stack. An advancement without a display is left out,
		// but its children are still visited. Callers only count the result and look things up in
		// it, so its order does not matter.
		List<AdvancementNode> out = new ArrayList<>();
		Deque<AdvancementNode> nodes = new ArrayDeque<>();
		nodes.push(root);
		while (!nodes.isEmpty()) {
			AdvancementNode n = nodes.pop();
			if (n.advancement().display().isPresent()) out.add(n);
			for (AdvancementNode child : n.children()) nodes.push(child);
		}
		return out;
	}

	@Nullable
	private static Quest of(Chapter c, String advancement) {
		for (Quest q : c.quests)
			if (!q.tags.isEmpty() && q.tags.get(0).equals(advancement)) return q;
		return null;
	}

	/**
	 * Converts every tree of the game three ways, and checks what each conversion
	 * must guarantee.
	 */
	private void trees() {
		AdvConverter converter = new AdvConverter(server);
		// With no roots, only the check on the next line fails. The loop then runs zero times, and
		// the paying check at the end also fails.
		List<AdvancementNode> roots = AdvTrees.roots(server);
		is("the game has advancement trees to convert", !roots.isEmpty());
		int trees = 0;
		int quests = 0;
		int translated = 0;
		int partly = 0;
		int kept = 0;
		int paying = 0;
		for (AdvancementNode root : roots) {
			String name = root.holder().id().toString();
			List<AdvancementNode> shown = shown(root);
			// Three ways of converting; the first also takes the rewards over.
			AdvOptions[] ways = {
				options("translate", "tree", "quest"),
				options("advancement", "tree", "quest"),
				options("translate", "free", "advancement"),
			};
			// Only the first way takes the rewards over. The other two then check that no reward
			// reaches a quest.
			ways[0].rewards = true;
			for (int way = 0; way < ways.length; way++) {
				AdvOptions o = ways[way];
				// Each way converts the same root into a chapter id derived from the root's id.
				// Only the chapter and account returned are checked, one way after another.
				AdvConverter.Made made = converter.convert(root, o, AdvConverter.chapterId(root.holder().id()), "");
				Chapter c = made.chapter();
				AdvAccount a = made.account();
				String where = name + " (" + o.tasks + ", " + o.order + ", " + o.kind + "): ";
				// Every advancement with a display becomes one quest.
				boolean all = c.quests.size() == shown.size();
				for (AdvancementNode n : shown) {
					if (of(c, n.holder().id().toString()) == null) all = false;
				}
				is(where + "every advancement with a display is a quest (" + c.quests.size() + " of " + shown.size() + ")", all);
				is(where + "the account counts them", a.quests == shown.size()
					&& a.translated + a.partly + a.kept == a.quests);
				Set<String> ids = new HashSet<>();
				Set<String> places = new HashSet<>();
				boolean valid = true;
				boolean hang = true;
				boolean apart = true;
				boolean within = true;
				boolean hidden = true;
				boolean frames = true;
				boolean own = true;
				for (Quest q : c.quests) {
					// add returns false for an id already seen, so a duplicate fails the same way
					// an invalid id does.
					if (!Ids.valid(q.id) || !ids.add(q.id)) valid = false;
					// Positions are compared as "x/y" strings, so two quests on the same spot
					// collide here.
					if (!places.add(q.x + "/" + q.y)) apart = false;
					if (q.tasks.size() > 64
						|| q.rewards.size() > 64) within = false;
				}
				for (AdvancementNode n : shown) {
					Quest q = of(c, n.holder().id().toString());
					// An advancement with no quest was already counted against the first check. It
					// is skipped here so that the other checks measure only the quests that exist.
					if (q == null) continue;
					DisplayInfo d = n.advancement().display().orElseThrow();
					// The root hangs on nothing, every other quest on one quest of its chapter.
					if (n == root ? !q.deps.isEmpty()
						: q.deps.size() != 1 || c.quest(q.deps.get(0)) == null) hang = false;
					// Loose dependencies exactly when the order is free.
					boolean loose = q.looseDeps == o.free();
					// looseDeps must equal free() in both directions. A mismatch clears hang, so
					// the single "hangs" check also covers loose dependencies.
					if (!loose) hang = false;
					// Hidden advancements stay out of sight; in tree order, a quest under one
					// that is not fully visible follows it.
					boolean follows = n != root && c.quest(q.deps.isEmpty() ? "" : q.deps.get(0)) != null
						&& c.quest(q.deps.get(0)).visibility != Quest.Visibility.VISIBLE && !o.free();
					// The expected visibility is as follows. A hidden advancement is INVISIBLE in
					// free order and HIDDEN otherwise. A shown one is FOLLOW under a quest that is
					// not visible in tree order, and VISIBLE in every other case. For example, a
					// shown advancement under a hidden one is FOLLOW in tree order but VISIBLE in
					// free order.
					Quest.Visibility wanted = d.isHidden()
						? (o.free() ? Quest.Visibility.INVISIBLE : Quest.Visibility.HIDDEN)
						: (follows ? Quest.Visibility.FOLLOW : Quest.Visibility.VISIBLE);
					if (q.visibility != wanted) hidden = false;
					// The frame is measured from the advancement converted, the kind asked of it.
					Quest.Frame frame = d.getType() == AdvancementType.GOAL ? Quest.Frame.GOAL
						: d.getType() == AdvancementType.CHALLENGE ? Quest.Frame.CHALLENGE : Quest.Frame.TASK;
					if (q.frame != frame || q.isAdvancement() != o.advancementKind()) frames = false;
					// Not translated, each quest has the one task of its own whole advancement;
					// any criterion named must be the advancement's.
					if (!o.translate()) {
						if (q.tasks.size() != 1 || !q.tasks.get(0).is("advancement")
							|| !q.tasks.get(0).advancement.equals(n.holder().id().toString())
							|| !q.tasks.get(0).criterion.isEmpty()) own = false;
					}
					// In every way, an advancement task that names a criterion must name one this
					// advancement actually has.
					for (Task t : q.tasks) {
						if (t.is("advancement") && !t.criterion.isEmpty()
							&& !n.advancement().criteria().containsKey(t.criterion)) own = false;
					}
					// "Any one of" only where the advancement has a single requirement.
					if (q.anyTask && n.advancement().requirements().requirements().size() != 1) own = false;
				}
				is(where + "every id can be one and is there once", valid);
				is(where + "every quest but the first hangs on a quest of its chapter", hang);
				is(where + "no two quests stand in one place", apart);
				is(where + "no quest has more tasks or rewards than a quest may", within);
				// Without the rewards choice no quest pays a reward; with it, count the trees that do.
				boolean pays = false;
				// With rewards on, a tree counts as paying if any of its quests has a reward; not
				// every tree must pay. With rewards off, no quest may carry one, and the account
				// must count none.
				for (Quest q : c.quests) if (!q.rewards.isEmpty()) pays = true;
				if (o.rewards) { if (pays) paying++; }
				else is(where + "no quest pays a reward of its own: the game gives the advancement's", !pays && a.rewards == 0);
				is(where + "what hides itself is out of sight", hidden);
				is(where + "frames and kinds are kept", frames);
				is(where + "the tasks are the advancement's", own);
				// unreadable lists what the server could not read back, so an empty result means
				// every task of the chapter parsed.
				is(where + "the server reads every task", BookDoor.unreadable(c).isEmpty());
				// The chapter carries the tab's name, icon and background.
				is(where + "the chapter has the tab's name, picture and ground",
					!c.title.isBlank() && !c.icon.isBlank()
						&& c.backdrop.equals(root.advancement().display().orElseThrow()
							.getBackground().map(ResourceLocation::toString).orElse("")));
				// Totals, the log line and the vanilla checks use only the first way, so each tree
				// counts once. known() relies on that way's choices, rewards on and tree order,
				// for example for the hundred experience and the "root" dependency.
				if (way == 0) {
					trees++;
					quests += a.quests;
					translated += a.translated;
					partly += a.partly;
					kept += a.kept;
					SlateQuests.LOGGER.info("[Slate Quests] convert selftest: {} -> {} quests, {} with tasks of their own, {} partly, {} kept the advancement{}",
						name, a.quests, a.translated, a.partly, a.kept,
						a.triggers.isEmpty() ? "" : " (no task for: " + a.triggersInWords(12) + ")");
					// Only trees in the game's own namespace are checked against known
					// advancements.
					if (root.holder().id().getNamespace().equals("minecraft")) known(c, a);
				}
			}
		}
		// Across all trees, at least one must hand a reward to a quest when rewards are asked for.
		is("asked for, the game's trees hand their rewards to the quests (" + paying + " trees do)", paying > 0);
		SlateQuests.LOGGER.info("[Slate Quests] convert selftest: {} trees, {} quests in all: {} with tasks of their own, {} partly, {} kept the advancement",
			trees, quests, translated, partly, kept);
	}

	// Whether a quest has this many tasks, all of one type.
	private static boolean task(@Nullable Quest q, int tasks, String type) {
		// This only holds when the quest exists and the count matches exactly. Callers pass
		// q.tasks.size() as the count to check only that every task has the type.
		if (q == null || q.tasks.size() != tasks) return false;
		for (Task t : q.tasks) if (!t.is(type)) return false;
		return true;
	}

	/**
	 * That known vanilla advancements become the quests their names suggest.
	 */
	private void known(Chapter c, AdvAccount a) {
		// Every known advancement is looked up by id. When the chapter lacks it, its check is
		// skipped rather than failed, so a world without that advancement still passes.
		Quest q = of(c, "minecraft:story/root");
		if (q != null) {
			is("Minecraft: a crafting table in the inventory",
				task(q, 1, "item") && q.tasks.get(0).item.equals("minecraft:crafting_table"));
			is("the tree starts with a hexagon", q.shape == Quest.Shape.HEXAGON && q.x == 0 && q.y == 0);
		}
		q = of(c, "minecraft:story/mine_stone");
		if (q != null) {
			is("Stone Age: any stone for tools",
				task(q, 1, "item") && q.tasks.get(0).item.equals("#minecraft:stone_tool_materials")
					&& q.deps.equals(List.of("root")));
		}
		q = of(c, "minecraft:story/obtain_armor");
		if (q != null) {
			is("Suit Up: any one of four pieces", task(q, 4, "item") && q.anyTask);
		}
		q = of(c, "minecraft:story/enter_the_nether");
		if (q != null) {
			is("We Need to Go Deeper: the Nether as a place", task(q, 1, "location")
				&& q.tasks.get(0).dimension.equals("minecraft:the_nether"));
		}
		q = of(c, "minecraft:story/enchant_item");
		if (q != null) {
			is("Enchanter: the statistic of enchanting", task(q, 1, "stat")
				&& q.tasks.get(0).stat.equals("minecraft:custom/minecraft:enchant_item"));
		}
		q = of(c, "minecraft:nether/netherite_armor");
		if (q != null) {
			is("Cover Me in Debris: all four pieces, a challenge, a star", task(q, 4, "item")
				&& !q.anyTask && q.frame == Quest.Frame.CHALLENGE && q.shape == Quest.Shape.STAR);
			is("and, rewards being asked for, its hundred experience",
				q.rewards.size() == 1 && q.rewards.get(0).is("xp") && q.rewards.get(0).xp == 100);
		}
		q = of(c, "minecraft:nether/find_fortress");
		if (q != null) {
			is("A Terrible Fortress: the fortress as a place", task(q, 1, "location")
				&& q.tasks.get(0).structure.equals("minecraft:fortress"));
		}
		q = of(c, "minecraft:adventure/kill_a_mob");
		if (q != null) {
			is("Monster Hunter: any one mob of many", q.anyTask && q.tasks.size() > 20
				&& task(q, q.tasks.size(), "kill"));
		}
		q = of(c, "minecraft:adventure/kill_all_mobs");
		if (q != null) {
			is("Monsters Hunted: every one of them",
				!q.anyTask && q.tasks.size() > 20 && task(q, q.tasks.size(), "kill"));
		}
		q = of(c, "minecraft:adventure/adventuring_time");
		if (q != null) {
			is("Adventuring Time: every biome a place",
				!q.anyTask && q.tasks.size() > 40 && task(q, q.tasks.size(), "location")
				&& !q.tasks.get(0).biome.isEmpty());
		}
		q = of(c, "minecraft:adventure/sleep_in_bed");
		if (q != null) {
			is("Sweet Dreams: the statistic of sleeping", task(q, 1, "stat"));
		}
		q = of(c, "minecraft:adventure/trade");
		if (q != null) {
			is("What a Deal!: the statistic of trading", task(q, 1, "stat"));
		}
		q = of(c, "minecraft:husbandry/plant_seed");
		if (q != null) {
			is("A Seedy Place: any one of the crops placed", q.anyTask && q.tasks.size() > 3
				&& task(q, q.tasks.size(), "place"));
		}
		// Kept advancements: one task per criterion, or the whole advancement.
		q = of(c, "minecraft:husbandry/balanced_diet");
		if (q != null) {
			is("A Balanced Diet keeps the advancement, a task a food", task(q, q.tasks.size(), "advancement")
				&& q.tasks.size() > 30 && !q.tasks.get(0).criterion.isEmpty()
				&& "kept".equals(a.marks.get(q.id)) && "trigger".equals(a.why.get(q.id)));
		}
		q = of(c, "minecraft:husbandry/tame_an_animal");
		if (q != null) {
			is("Best Friends Forever keeps the advancement whole", task(q, 1, "advancement")
				&& q.tasks.get(0).criterion.isEmpty() && "kept".equals(a.marks.get(q.id)));
		}
		q = of(c, "minecraft:end/root");
		if (q != null) {
			is("The End?: the End as a place", task(q, 1, "location")
				&& q.tasks.get(0).dimension.equals("minecraft:the_end"));
		}
		q = of(c, "minecraft:nether/all_potions");
		if (q != null) {
			is("A Furious Cocktail is a challenge that keeps the advancement", q.frame == Quest.Frame.CHALLENGE
				&& task(q, 1, "advancement"));
		}
	}

	// ----------------------------------------------------------------- the book

	/**
	 * Converts one tree into the named chapter, counting each conversion that may need
	 * undoing.
	 */
	private AdvService.Result convert(String root, String chapter, AdvOptions o) {
		// names sends the tree into the given chapter id. A step is counted when the result is ok
		// or carries data, since either may leave a conversion that the undo loop in book() must
		// take back.
		o.names.put(root, new AdvOptions.Name(chapter, ""));
		AdvService.Result r = AdvService.convert(server, List.of(root), o);
		if (r.ok() || r.data() != null) steps++;
		return r;
	}

	private static AdvAccount account(AdvService.Result r) {
		// With no Done result or no accounts, an empty account is returned, so checks read its
		// default fields instead of failing on null.
		return r.data() instanceof AdvService.Done d && !d.accounts.isEmpty()
			? d.accounts.get(0) : new AdvAccount();
	}

	/**
	 * The conversion through the book itself: into a chapter and a new group, merged again
	 * over edits by hand, as a copy, in place of the chapter, taken back by undo, and beside
	 * a chapter no conversion made.
	 */
	private void book() {
		QuestBook book = BookDoor.book();
		List<AdvancementNode> roots = AdvTrees.roots(server);
		// Without a book or a tree to convert, the part returns with no checks counted.
		if (book == null || roots.isEmpty()) return;
		String root = roots.get(0).holder().id().toString();
		String id = SCRATCH + "book";
		// The chapter count and a copy of the groups are taken before anything is written, to
		// compare after every undo.
		int before = book.chapters.size();
		List<QuestBook.Group> groups = new ArrayList<>(book.groups);
		// Into a chapter, and into the group named with it.
		AdvOptions o = options("translate", "tree", "quest");
		o.group = SCRATCH + "group";
		AdvService.Result r = convert(root, SCRATCH + "book", o);
		is("a tree converts into a chapter of the book", r.ok()
			&& book.chapter(SCRATCH + "book") != null && "new".equals(account(r).mode));
		is("and into the group it names, which the book then has", book.group(o.group) != null
			&& book.chapter(SCRATCH + "book") != null && book.chapter(SCRATCH + "book").group.equals(o.group));
		AdvService.Trees listed = AdvService.trees(server);
		boolean known = false;
		for (AdvTrees.Tree t : listed.trees)
			if (t.root.equals(root) && t.converted.equals(SCRATCH + "book")) known = true;
		is("the list knows which chapter the tree became", known && listed.undo.contains(SCRATCH + "book"));
		// The same conversion a second time changes nothing.
		o = options("translate", "tree", "quest");
		o.group = SCRATCH + "group";
		// The same options into the same chapter must merge with nothing updated, edited, added or
		// removed.
		r = convert(root, SCRATCH + "book", o);
		AdvAccount a = account(r);
		is("converting it again changes nothing (updated " + a.updated + ", kept " + a.edited + ", added "
				+ a.added + ", gone " + a.removed + ")",
			r.ok() && "merged".equals(a.mode) && a.updated == 0 && a.edited == 0 && a.added == 0 && a.removed == 0);
		// Edit by hand, and convert again over it.
		Chapter edited = BookJson.copy(book.chapter(SCRATCH + "book"));
		Quest first = edited.quests.get(0);
		first.title = "Edited by hand";
		Quest mine = new Quest();
		mine.id = "written_here";
		mine.x = -4;
		mine.y = -4;
		edited.quests.add(mine);
		is("the chapter can be edited like any other", "ok".equals(BookDoor.put(edited.sanitize())));
		// The conversion is switched to whole-advancement tasks, so the merge has something of its
		// own to update besides the hand's edits.
		o = options("advancement", "tree", "quest");
		o.group = SCRATCH + "group";
		r = convert(root, SCRATCH + "book", o);
		a = account(r);
		Chapter merged = book.chapter(SCRATCH + "book");
		is("merging keeps what was edited", r.ok() && merged != null && merged.quest(first.id) != null
			&& merged.quest(first.id).title.equals("Edited by hand") && a.edited >= 1);
		is("and what was written here",
			merged != null && merged.quest("written_here") != null);
		is("and takes the new conversion's word for the rest", merged != null && merged.quest(first.id) != null
			&& merged.quest(first.id).tasks.size() == 1
			&& merged.quest(first.id).tasks.get(0).is("advancement") && a.updated >= 1);
		// As a copy beside it, then in its place.
		o = options("translate", "tree", "quest");
		o.exists = "copy";
		r = convert(root, SCRATCH + "book", o);
		is("a copy stands beside it under an id of its own",
			r.ok() && "copy".equals(account(r).mode) && book.chapter(SCRATCH + "book_2") != null
				&& book.chapter(SCRATCH + "book") == merged);
		o = options("translate", "tree", "quest");
		o.exists = "replace";
		r = convert(root, SCRATCH + "book", o);
		is("replacing puts the conversion in its place", r.ok() && "replaced".equals(account(r).mode)
			&& book.chapter(SCRATCH + "book") != null && book.chapter(SCRATCH + "book").quest("written_here") == null);
		// One undo takes the replacement back.
		r = AdvService.undo(server);
		// The undo does not go through convert, so steps is brought down by hand to stay in step
		// with what is left to undo.
		steps--;
		is("one undo takes a conversion back: the edited chapter stands again",
			r.ok() && book.chapter(SCRATCH + "book") != null
				&& book.chapter(SCRATCH + "book").quest("written_here") != null);
		// A copy edited since its conversion is not taken back over the edit.
		Chapter touched = BookJson.copy(book.chapter(SCRATCH + "book_2"));
		touched.title = "Changed since";
		BookDoor.put(touched.sanitize());
		r = AdvService.undo(server);
		is("a conversion whose chapter was edited since is not taken back over the edit",
			!r.ok() && "edited_since".equals(r.code()) && book.chapter(SCRATCH + "book_2") != null);
		// Remove the copy by hand, then undo the rest.
		BookDoor.remove(SCRATCH + "book_2");
		// The copy is removed by hand and its stored record cleared, so the loop below can undo
		// the remaining conversions. The loop stops at the first undo that fails, and the sweep
		// after it removes whatever is left.
		AdvStore.restore(SCRATCH + "book_2", null);
		while (steps > 0) {
			r = AdvService.undo(server);
			steps--;
			if (!r.ok()) break;
		}
		sweep();
		is("everything is taken back: the book has the chapters it had", book.chapters.size() == before);
		// The groups are compared as JSON text, so their order and every field must match.
		is("and the groups it had",
			BookJson.GSON.toJson(book.groups).equals(BookJson.GSON.toJson(groups)));
		// A bad id stops the conversion before anything is written.
		is("a bad id stops a conversion before anything is written",
			!convert(root, "Not An Id", options("translate", "tree", "quest")).ok()
				&& book.chapters.size() == before);
		// A chapter written by hand, of the same id, is not merged into: the tree stands
		// beside it, the hand's left intact.
		Chapter hand = new Chapter();
		hand.id = SCRATCH + "hand";
		hand.title = "Written by hand";
		Quest own = new Quest();
		own.id = "own";
		hand.quests.add(own);
		BookDoor.put(hand.sanitize());
		// This conversion targets the id of the hand-written chapter. It must be made as a copy
		// with the _2 id, and leave the hand's single quest alone.
		r = convert(root, hand.id, options("translate", "tree", "quest"));
		is("a chapter of the same id that no conversion made is not merged into: the tree stands beside it",
			r.ok() && "copy".equals(account(r).mode) && book.chapter(hand.id) != null
				&& book.chapter(hand.id).quests.size() == 1 && book.chapter(hand.id + "_2") != null);
		sweep();
		is("and is swept away with the rest", book.chapters.size() == before);
	}

	/**
	 * Removes every scratch chapter, stored record and group, and forgets the scratch
	 * conversions.
	 */
	private void sweep() {
		QuestBook book = BookDoor.book();
		if (book == null) return;
		// The keys are copied first, because removing chapters changes the book's chapter map
		// while it would be iterated.
		for (String id : new ArrayList<>(book.chapters.keySet())) {
			if (id.startsWith(SCRATCH)) BookDoor.remove(id);
		}
		for (String id : AdvStore.all().keySet()) {
			if (id.startsWith(SCRATCH)) AdvStore.restore(id, null);
		}
		List<QuestBook.Group> groups = new ArrayList<>(book.groups);
		// The groups are written back only when a scratch group was actually removed.
		if (groups.removeIf(g -> g.id.startsWith(SCRATCH))) BookDoor.groups(groups);
		AdvService.forget(server, SCRATCH);
		// Forgetting the scratch conversions also empties the steps left to undo, so the counter
		// is reset with it.
		steps = 0;
	}

	// ----------------------------------------------------------------- playing the quests

	private boolean done(ServerPlayer player, String key) {
		// key is the chapter id, a slash and the quest id, as in SCRATCH + "story/root".
		Rules.Status s = QuestsServer.apiStatus(player, key);
		return s.done();
	}

	/**
	 * Converts vanilla trees into scratch chapters and, with a creative player, does their
	 * quests for real: an item in the inventory, a kill, an advancement granted, and a trip
	 * to the Nether.
	 */
	private void live(@Nullable ServerPlayer player) {
		// Without a creative player the part is logged and skipped, and no check is counted.
		if (player == null || !player.isCreative()) {
			SlateQuests.LOGGER.info("[Slate Quests] convert selftest: the quests were not done for real"
				+ " (that part needs a player in creative mode, in a world to test in)");
			return;
		}
		QuestBook book = BookDoor.book();
		if (book == null) return;
		AdvOptions o = options("translate", "free", "quest");
		// Rewards are off, so doing the quests hands nothing from the book to the player.
		o.rewards = false;
		String story = SCRATCH + "story";
		String adventure = SCRATCH + "adventure";
		String husbandry = SCRATCH + "husbandry";
		o.names.put("minecraft:story/root", new AdvOptions.Name(SCRATCH + "story", ""));
		o.names.put("minecraft:adventure/root", new AdvOptions.Name(SCRATCH + "adventure", ""));
		o.names.put("minecraft:husbandry/root", new AdvOptions.Name(SCRATCH + "husbandry", ""));
		// Only the trees this world has.
		List<String> roots = new ArrayList<>();
		for (String root : List.of("minecraft:story/root", "minecraft:adventure/root", "minecraft:husbandry/root")) {
			// A tree is converted only when exactly one root with that id is found.
			if (AdvTrees.find(server, root).size() == 1) roots.add(root);
		}
		if (roots.isEmpty()) return;
		// All the trees found go into one conversion, which the single undo at the end takes back.
		AdvService.Result made = AdvService.convert(server, roots, o);
		is("the game's trees convert into scratch chapters to play through", made.ok());
		if (!made.ok()) return;
		// An item: have it, and look.
		if (book.chapter(SCRATCH + "story") != null && book.chapter(SCRATCH + "story").quest("root") != null) {
			// If the player already had a crafting table, the "not done before" check is skipped
			// and no table is taken away afterwards.
			boolean had = player.getInventory().contains(new ItemStack(Items.CRAFTING_TABLE));
			if (!had) {
				is("Minecraft is not done before there is a crafting table",
					!done(player, SCRATCH + "story/root"));
				player.getInventory().add(new ItemStack(Items.CRAFTING_TABLE));
			}
			// done is read after a look, so the check sees the inventory as it is now.
			BookDoor.look();
			is("a crafting table in the inventory does the quest made from Minecraft",
				done(player, SCRATCH + "story/root"));
			if (!had) {
				// Only one crafting table is cleared, the one added above.
				player.getInventory().clearOrCountMatchingItems(s -> s.is(Items.CRAFTING_TABLE),
					1, player.inventoryMenu.getCraftSlots());
			}
		}
		// A kill, really made.
		if (book.chapter(SCRATCH + "adventure") != null
			&& book.chapter(SCRATCH + "adventure").quest("kill_a_mob") != null) {
			// A quest already done before the kill makes the check fail, because the kill could
			// then not be shown to do it.
			boolean before = done(player, SCRATCH + "adventure/kill_a_mob");
			ServerLevel level = player.serverLevel();
			Zombie zombie = EntityType.ZOMBIE.create(level);
			if (zombie != null) {
				zombie.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
				level.addFreshEntity(zombie);
				// Hurt rather than discard: discarding is no kill.
				zombie.hurt(level.damageSources().playerAttack(player), Float.MAX_VALUE);
				is("a zombie killed does the quest made from Monster Hunter",
					!before && done(player, SCRATCH + "adventure/kill_a_mob"));
				// The zombie is discarded only if it was not already removed, so none is left in
				// the world.
				if (!zombie.isRemoved()) zombie.discard();
			}
		}
		// A kept advancement: granted, checked, and revoked again.
		AdvancementHolder tame = server.getAdvancements()
			.get(ResourceLocation.withDefaultNamespace("husbandry/tame_an_animal"));
		if (tame != null && book.chapter(SCRATCH + "husbandry") != null
			&& book.chapter(SCRATCH + "husbandry").quest("tame_an_animal") != null) {
			AdvancementProgress progress = player.getAdvancements().getOrStartProgress(tame);
			// An advancement the player already has is left alone, and neither check runs.
			if (!progress.isDone()) {
				BookDoor.look();
				is("Best Friends Forever is not done before the advancement is",
					!done(player, SCRATCH + "husbandry/tame_an_animal"));
				List<String> granted = new ArrayList<>();
				// The remaining criteria are collected first. Only these are awarded and later
				// revoked, so criteria the player already had stay theirs.
				for (String criterion : progress.getRemainingCriteria()) granted.add(criterion);
				for (String criterion : granted) {
					player.getAdvancements().award(tame, criterion);
				}
				BookDoor.look();
				is("the advancement made does the quest that kept it",
					done(player, SCRATCH + "husbandry/tame_an_animal"));
				// Taken back, so that the player is exactly as found.
				for (String criterion : granted) {
					player.getAdvancements().revoke(tame, criterion);
				}
			}
		}
		// The Nether: a trip there and straight back.
		ServerLevel nether = server.getLevel(Level.NETHER);
		// The trip is skipped when the player is already in the Nether, where the quest could not
		// be shown to be done by the trip.
		if (nether != null && player.level().dimension() != Level.NETHER
			&& book.chapter(SCRATCH + "story") != null && book.chapter(SCRATCH + "story").quest("enter_the_nether") != null) {
			ServerLevel home = player.serverLevel();
			double x = player.getX();
			double y = player.getY();
			double z = player.getZ();
			float yaw = player.getYRot();
			float pitch = player.getXRot();
			// Look once before the trip, so that the reading after it is the trip's.
			BookDoor.look();
			boolean before = done(player, SCRATCH + "story/enter_the_nether");
			// Nether coordinates are the overworld's divided by 8: x 800 becomes 100. The height
			// is fixed at 200.
			player.teleportTo(nether, x / 8.0, 200, z / 8.0, yaw, pitch);
			BookDoor.look();
			is("being in the Nether does the quest made from We Need to Go Deeper",
				!before && done(player, SCRATCH + "story/enter_the_nether"));
			// The player is returned to the saved level, position and rotation.
			player.teleportTo(home, x, y, z, yaw, pitch);
		}
		// One undo takes every scratch chapter back.
		AdvService.Result undone = AdvService.undo(server);
		is("the scratch chapters are taken back by one undo", undone.ok()
			&& book.chapter(SCRATCH + "story") == null && book.chapter(SCRATCH + "adventure") == null
			&& book.chapter(SCRATCH + "husbandry") == null);
	}
}

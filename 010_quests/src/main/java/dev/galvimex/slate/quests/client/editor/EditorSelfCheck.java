package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSlider;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the editor from the outside: it makes a chapter and quests, moves and links them,
 * copies and deletes them, undoes and redoes all that, and writes to the log what held and
 * what did not.
 *
 * <p>When not in a preview, a second part runs later and checks what the server sent back.</p>
 */
final class EditorSelfCheck {

	/**
	 * Counts the checks that held in the current report; run and withServer both reset it, so each
	 * report starts from zero.
	 */
	private static int passed;

	/**
	 * What failed in the current report, in order. It is cleared with the count, so a second
	 * report never repeats the first one's failures.
	 */
	private static final List<String> FAILED = new ArrayList<>();

	/**
	 * Records one outcome. A plain boolean is taken as already computed, so anything it threw went
	 * to the caller, not here.
	 */
	private static void check(String what, boolean ok) {
		if (ok) passed++;
		else FAILED.add(what);
	}

	/**
	 * The lazy form: a check that throws (a quest gone, a null field) is recorded as a failure
	 * with the exception in its text, and the next check still runs.
	 */
	private static void check(String what, BooleanSupplier ok) {
		try {
			check(what, ok.getAsBoolean());
		} catch (RuntimeException e) {
			FAILED.add(what + " (" + e + ")");
		}
	}

	/** What was made, for the second part to look for again. */
	private record Made(String chapter, String firstQuest, String thirdQuest, String gateway) {}

	/**
	 * Runs the whole check on the given session. Snapping is forced on, so drags land on the grid,
	 * and every form is unfolded so its fields can be found by name. The old snapping is restored
	 * and popups are closed even when the edits throw.
	 */
	static void run(EditSession s) {
		passed = 0;
		FAILED.clear();
		// Kept so that the finally block can put the user's own setting back.
		boolean snapping = EditSession.snapping;
		EditSession.snapping = true;
		Form.unfoldAll();
		// Stays null when edits threw or returned early, and then the server part is never
		// started.
		Made made = null;
		try {
			made = edits(s);
		} catch (RuntimeException e) {
			FAILED.add("the check itself threw: " + e);
			SlateQuests.LOGGER.error("[Slate Quests] editor self-check threw", e);
		} finally {
			EditSession.snapping = snapping;
			Popups.closeAll();
		}
		// The first report is written at once. The server part is started 2.5 seconds later so the
		// server has time to answer the edits.
		report("editor self-check");
		// A copy that is effectively final, because the lambda below cannot capture made, which is
		// assigned twice.
		Made left = made;
		EditorShots.later(2500, () -> {
			SlateQuests.LOGGER.info(
				"[Slate Quests] editor self-check: afterwards the editor stands at {}, {}", s.save(), s.debug());
			// In a preview there is no server to answer, and the renames were already checked
			// inside edits.
			if (left != null && !QuestsState.preview()) withServer(s, left);
		});
	}

	/**
	 * Writes one summary line, then one warning for each failure, all under the given heading.
	 */
	private static void report(String what) {
		SlateQuests.LOGGER.info(
			"[Slate Quests] {}: {} passed, {} failed", what, passed, FAILED.size());
		for (String f : FAILED) SlateQuests.LOGGER.warn("[Slate Quests] {} FAILED: {}", what, f);
	}

	/**
	 * The second report, once the server has answered: it checks what came back, then
	 * renames a quest and the chapter and checks again after each answer.
	 */
	private static void withServer(EditSession s, Made m) {
		// The server part is its own report, so the first report's count and failures are dropped
		// here.
		passed = 0;
		FAILED.clear();
		QuestBook book = QuestsState.book();

		check("every change was answered and none was refused",
			() -> s.save() == dev.galvimex.slate.quests.client.editor.EditSession.Save.SAVED);
		// The accent and the backdrop were set in edits, so they are checked here to see that they
		// came back from the server.
		check("the chapter the server sent back is the one that was worked on", () -> {
			Chapter theirs = book == null ? null : book.chapter(m.chapter());
			return theirs != null
				&& s.work() != null
				&& theirs.quests.size() == s.work().quests.size()
				&& theirs.decorations.size() == s.work().decorations.size()
				&& theirs.accent.equals("#5BA8E0")
				&& theirs.backdrop.equals("workshop");
		});
		check("the tree made for a quest is the server's too", () -> {
			Quest q = s.quest(m.gateway());
			return q != null && q.isGateway() && book != null && book.chapter(q.subtree) != null;
		});

		// A rename only settles once the server answers, so the check for it waits 1.5 seconds,
		// and the chapter rename is started only inside that wait. That keeps the two renames
		// apart.
		s.renameQuest(m.firstQuest(), "first");
		EditorShots.later(1500, () -> {
			check("the server gave a quest another id, and what waited for it still does",
				() -> s.quest("first") != null
					&& s.quest(m.firstQuest()) == null
					&& EditorOps.dependsOn(s.work(), s.quest(m.thirdQuest()), "first"));

			s.renameChapter(m.chapter() + "_renamed");
			EditorShots.later(1500, () -> {
				// This uses QuestsState.book() again, not the book held above, because the server
				// may have sent a new book object since.
				check("the server gave the chapter another id and it is still the one shown",
					() -> s.work() != null
						&& s.work().id.equals(m.chapter() + "_renamed")
						&& QuestsState.book().chapter(m.chapter()) == null
						&& QuestsState.book().chapter(m.chapter() + "_renamed") != null);
				check("its tree still hangs under it", () -> {
					Quest q = s.quest(m.gateway());
					Chapter tree = q == null ? null : QuestsState.book().chapter(q.subtree);
					return tree != null && tree.parent.equals(m.chapter() + "_renamed");
				});
				check("and the editor stands saved", () -> s.save()
					== dev.galvimex.slate.quests.client.editor.EditSession.Save.SAVED);
				report("editor self-check, with the server");
			});
		});
	}

	/**
	 * Everything that does not need the server's answer.
	 *
	 * @return what was made, or null when there was no book, canvas or new chapter
	 */
	private static @Nullable Made edits(EditSession s) {
		// Without a book or a canvas none of the gestures below can be made, so the run stops and
		// returns null.
		QuestBook book = QuestsState.book();
		QuestCanvas canvas = s.canvas();
		check("there is a book and a canvas", book != null && canvas != null);
		if (book == null || canvas == null) return null;

		// 1) a chapter is made and shown at once
		int before = book.chapters.size();
		s.newChapter("Editor Self Check");
		Chapter made = s.work();
		// The id comes from the name. It is checked with startsWith, which allows a suffix when an
		// id with that name is already taken.
		check("a new chapter is made and shown", made != null
			&& made.id.startsWith("editor_self_check")
			&& book.chapters.size() == before + 1);
		// Every later step works inside this chapter, so without it nothing more is checked.
		if (made == null) return null;
		String chapter = made.id;
		check("its id is valid", Ids.valid(chapter));
		check("it is in the client's book", book.chapter(chapter) != null);

		// 2) three quests, and the second one named
		String firstQuest = s.newQuest(-4, 0, null);
		String secondQuest = s.newQuest(-2, 0, null);
		String thirdQuest = s.newQuest(0, 0, null);
		check("three quests are made", () -> s.work().quests.size() == 3
			&& firstQuest != null && secondQuest != null && thirdQuest != null);
		check("their ids are valid, free and of the editor's making",
			() -> Ids.valid(firstQuest) && EditorOps.generated(firstQuest)
				&& !firstQuest.equals(secondQuest) && !secondQuest.equals(thirdQuest));
		check("a new quest has a checkmark to do (it is not done by being there)",
			() -> s.quest(firstQuest).tasks.size() == 1 && s.quest(firstQuest).tasks.get(0).is("checkmark"));
		check("the last one made is chosen", () -> s.selection.has(thirdQuest) && s.selection.size() == 1);
		// Three quests have been made and nothing else has been done, so three steps means one
		// step per quest.
		check("making a quest is a step", s.steps() == 3);

		s.selection.only(secondQuest);
		// This is the quest's first title, so its generated id is replaced by one taken from the
		// title: "Stone Age" gives stone_age.
		QuestForm.title(s, secondQuest, "Stone Age");
		String stoneAge = "stone_age";
		check("a quest made here takes its id from its first name", () ->
			s.quest(stoneAge) != null && s.quest(secondQuest) == null
				&& s.quest(stoneAge).title.equals("Stone Age"));
		check("what was chosen follows the new id", s.selection.has(stoneAge));
		QuestForm.title(s, stoneAge, "The Stone Age");
		check("a second name leaves the id alone", () -> s.quest(stoneAge) != null
			&& s.quest(stoneAge).title.equals("The Stone Age"));

		// 3) a drag moves; with Alt it is placed freely; undo and redo both work
		drag(s, canvas, stoneAge, -2, 2, false);
		check("a drag moves a quest, on the grid", () -> at(s, stoneAge, -2, 2));
		s.undo();
		check("undo puts it back", () -> at(s, stoneAge, -2, 0));
		s.redo();
		check("redo moves it again", () -> at(s, stoneAge, -2, 2));
		// With Alt held, the drop point -1.7 is kept as it is and is not rounded to the grid.
		drag(s, canvas, stoneAge, -1.7f, 2, true);
		check("with Alt it is placed freely", () -> at(s, stoneAge, -1.7f, 2));
		// Without Alt, (-2.1, 2.1) snaps to the nearest grid point, (-2, 2).
		drag(s, canvas, stoneAge, -2.1f, 2.1f, false);
		check("without it snaps back to the grid", () -> at(s, stoneAge, -2, 2));

		// ... the rest of what was chosen moves with it
		s.selection.set(List.of(firstQuest, stoneAge), List.of());
		drag(s, canvas, firstQuest, -4, 1, false);
		check("several chosen quests move together",
			() -> at(s, firstQuest, -4, 1) && at(s, stoneAge, -2, 3));
		s.undo();
		check("... and back together", () -> at(s, firstQuest, -4, 0) && at(s, stoneAge, -2, 2));

		// 4) the arrow keys nudge, and a run of nudges is one step
		s.selection.only(stoneAge);
		// Two nudges of 0.5 move stone_age from -2 to -1. The next check expects one undo to take
		// back both nudges.
		s.nudge(0.5f, 0);
		s.nudge(0.5f, 0);
		check("the arrows nudge", () -> at(s, stoneAge, -1, 2));
		s.undo();
		check("a run of nudges is one step", () -> at(s, stoneAge, -2, 2));

		// 5) a line pulled from one quest to another makes the second wait for the first
		pull(s, canvas, firstQuest, thirdQuest);
		check("a line pulled from a quest's rim to another makes that one wait",
			() -> EditorOps.dependsOn(s.work(), s.quest(thirdQuest), firstQuest));
		check("the new line is chosen", s.selection.hasLink(firstQuest, thirdQuest));
		s.undo();
		check("undo takes the line away",
			() -> !EditorOps.dependsOn(s.work(), s.quest(thirdQuest), firstQuest));
		s.redo();
		check("redo draws it again", () -> EditorOps.dependsOn(s.work(), s.quest(thirdQuest), firstQuest));

		// 6) a line that would close a circle is refused, and one that is there is not doubled
		int steps = s.steps();
		// thirdQuest already waits for firstQuest, so a line back from thirdQuest to firstQuest
		// would close a circle.
		pull(s, canvas, thirdQuest, firstQuest);
		check("a line that would close a circle is refused",
			() -> !EditorOps.dependsOn(s.work(), s.quest(firstQuest), thirdQuest) && s.steps() == steps);
		pull(s, canvas, firstQuest, thirdQuest);
		check("a line that is there already is not made twice",
			() -> s.quest(thirdQuest).deps.size() == 1 && s.steps() == steps);

		// 7) a second line, removed by choosing it and pressing Delete
		pull(s, canvas, firstQuest, stoneAge);
		check("a second line", () -> EditorOps.dependsOn(s.work(), s.quest(stoneAge), firstQuest));
		s.selection.link(firstQuest, stoneAge);
		s.deleteSelection();
		check("Delete on a chosen line removes the dependency",
			() -> !EditorOps.dependsOn(s.work(), s.quest(stoneAge), firstQuest));
		// Brings the second line back, so the later steps see firstQuest -> stone_age again.
		s.undo();

		// 8) with Ctrl a line is pulled from INSIDE a quest
		NodeView nb = canvas.graph().node(Ids.key(chapter, stoneAge));
		NodeView nc = canvas.graph().node(Ids.key(chapter, thirdQuest));
		// The three flags after the coordinates are, in the order used by drag and pull, Shift,
		// Ctrl and Alt. Here only Ctrl is set. With Ctrl a press inside the quest starts a line
		// instead of a move, so the quest must stay at (-2, 2).
		if (nb != null && nc != null)
			s.tool.gesture(canvas, canvas.sx(nb.x), canvas.sy(nb.y),
				canvas.sx(nc.x), canvas.sy(nc.y), false, true, false);
		check("with Ctrl a line is pulled from a quest's body",
			() -> EditorOps.dependsOn(s.work(), s.quest(thirdQuest), stoneAge)
				&& at(s, stoneAge, -2, 2));
		s.undo();

		// 9) a plain click chooses one, Shift adds to a choice or takes out of it
		NodeView na = canvas.graph().node(Ids.key(chapter, firstQuest));
		// These steps need both nodes to be on screen. When one is missing, the whole block is
		// skipped and none of its checks are counted.
		if (na != null && nb != null) {
			s.selection.only(firstQuest);
			s.tool.gesture(canvas, canvas.sx(nb.x), canvas.sy(nb.y),
				canvas.sx(nb.x), canvas.sy(nb.y), true, false, false);
			check("a click with Shift adds a quest to what is chosen", () ->
				s.selection.has(firstQuest) && s.selection.has(stoneAge) && s.selection.size() == 2);

			s.tool.gesture(canvas, canvas.sx(nb.x), canvas.sy(nb.y),
				canvas.sx(nb.x), canvas.sy(nb.y), true, false, false);
			check("... and takes it out again", () ->
				s.selection.has(firstQuest) && s.selection.size() == 1);

			s.tool.gesture(canvas, canvas.sx(nb.x), canvas.sy(nb.y),
				canvas.sx(nb.x), canvas.sy(nb.y), false, false, false);
			check("a plain click chooses that quest alone",
				() -> s.selection.has(stoneAge) && s.selection.size() == 1);

			// a drag on the ground chooses a band, and another with Shift adds to it
			s.tool.gesture(canvas, canvas.sx(-5), canvas.sy(-1),
				canvas.sx(-1), canvas.sy(3), false, false, false);
			check("a band on the ground chooses the quests it touches", () ->
				s.selection.has(firstQuest) && s.selection.has(stoneAge) && s.selection.size() == 2);

			// A band from (-1, -1) to (1, 1) covers only thirdQuest. Shift adds it, making three
			// chosen.
			s.tool.gesture(canvas, canvas.sx(-1), canvas.sy(-1),
				canvas.sx(1), canvas.sy(1), true, false, false);
			check("with Shift a band adds to them", () ->
				s.selection.has(firstQuest) && s.selection.has(stoneAge)
					&& s.selection.has(thirdQuest) && s.selection.size() == 3);
			check("choosing changes nothing in the chapter",
				() -> at(s, firstQuest, -4, 0) && at(s, stoneAge, -2, 2) && at(s, thirdQuest, 0, 0));

			// the right button on one of them opens a menu and leaves them chosen
			s.tool.press(canvas, canvas.sx(na.x), canvas.sy(na.y), 1, false, false);
			s.tool.release(canvas, canvas.sx(na.x), canvas.sy(na.y), false);
			check("the right button on one of them opens the menu, and they stay chosen", () ->
				Popups.any() && s.selection.size() == 3);
			Popups.closeAll();

			// a click on the ground lets go
			s.tool.press(canvas, canvas.sx(-5), canvas.sy(-1), 0, false, false);
			s.tool.release(canvas, canvas.sx(-5), canvas.sy(-1), false);
			check("a click on the ground lets go of them", () -> s.selection.size() == 0);
		}

		// 10) a line pulled onto empty ground makes a quest that waits for the one it came from
		NodeView from = canvas.graph().node(Ids.key(chapter, thirdQuest));
		int count = s.work().quests.size();
		if (from != null) {
			// The press is made just past the rim, r + 3 to the right. That starts a line instead
			// of a move, and the line is let go on empty ground at (0, -2).
			float r = canvas.radiusOf(from);
			s.tool.gesture(canvas, canvas.sx(from.x) + r + 3, canvas.sy(from.y),
				canvas.sx(0), canvas.sy(-2), false, false, false);
		}
		// The quest made by that gesture is the one left chosen. It is kept as the gateway for the
		// later steps and for the server part.
		String gateway = s.selection.quest();
		check("a line pulled onto the ground makes a quest that waits for the first", () ->
			s.work().quests.size() == count + 1 && gateway != null && !gateway.equals(thirdQuest)
				&& EditorOps.dependsOn(s.work(), s.quest(gateway), thirdQuest)
				&& at(s, gateway, 0, -2));
		s.undo();
		check("undo takes the quest away again", () -> s.work().quests.size() == count);
		s.redo();
		check("redo brings it back", () -> s.work().quests.size() == count + 1 && s.quest(gateway) != null);

		// 11) a copy, and a paste of several at once
		s.selection.only(stoneAge);
		s.duplicateSelection();
		// A copy is placed one unit right of and below the original, so stone_age at (-2, 2) gives
		// a copy at (-1, 3).
		String duplicate = s.selection.quest();
		check("a copy has an id of its own and stands beside the original",
			() -> duplicate != null && !duplicate.equals(stoneAge) && Ids.valid(duplicate)
				&& at(s, duplicate, -1, 3)
				&& s.quest(duplicate).title.equals(s.quest(stoneAge).title));

		s.selection.set(List.of(firstQuest, thirdQuest), List.of());
		check("what is chosen is copied", s.copySelection());
		// firstQuest is at x = -4 and thirdQuest at x = 0, so their middle is at x = -2. Pasting
		// at (-2, 6) keeps the middle at -2, and both copies are at y = 6.
		s.paste(-2, 6);
		List<String> pasted = new ArrayList<>(s.selection.quests());
		check("a paste makes as many quests as were copied, about the place it was asked for",
			() -> pasted.size() == 2 && s.work().quests.size() == count + 4);
		check("the copies keep what they depend on among themselves", () -> {
			Quest pa = s.quest(pasted.get(0));
			Quest pc = s.quest(pasted.get(1));
			// the copy of thirdQuest waits for the copy of firstQuest, not for the original
			return pc.deps.contains(pa.id) && !pc.deps.contains(firstQuest);
		});
		check("their middle is where the paste was asked for", () ->
			Math.abs((s.quest(pasted.get(0)).x + s.quest(pasted.get(1)).x) / 2 + 2) < 0.01f
				&& Math.abs(s.quest(pasted.get(0)).y - 6) < 0.01f);
		s.undo();
		// After the undo of the paste, the chapter holds count + 2: the gateway and the duplicate.
		check("undo takes the paste away", () -> s.work().quests.size() == count + 2);

		// 12) Delete removes one nothing waits for, and asks about one others wait for
		s.selection.only(duplicate);
		s.deleteSelection();
		check("Delete removes a quest nothing waits for at once", () -> s.quest(duplicate) == null);
		s.undo();
		check("... and undo brings it back", () -> s.quest(duplicate) != null);
		s.redo();
		s.selection.only(thirdQuest);
		s.deleteSelection();
		// thirdQuest is waited for, so Delete only opens a question. The quest must still be there
		// until that question is answered.
		check("a quest others wait for is asked about before it goes",
			() -> Popups.any() && s.quest(thirdQuest) != null);
		Popups.closeAll();

		// 13) lining up the selection by the top, then undone
		s.selection.set(List.of(firstQuest, stoneAge, gateway), List.of());
		EditorMenus.align(s, EditorOps.Align.TOP);
		check("lining up by the top", () ->
			s.quest(firstQuest).y == s.quest(gateway).y && s.quest(stoneAge).y == s.quest(gateway).y);
		// The aligning is undone, so the positions checked later (such as x = -2 in fields) are
		// not affected by it.
		s.undo();

		// 14) every kind of task and reward, made from its dialog
		tasks(s, firstQuest);
		rewards(s, firstQuest);

		// 15) the form that holds a quest, and a label on the chapter
		fields(s, stoneAge);
		// The first label of the chapter is made at (-4, -2). Decoration index 0 below refers to
		// it.
		s.newDecoration(false, -4, -2);
		check("a label is made and chosen", () ->
			s.work().decorations.size() == 1 && s.selection.kind() == Selection.Kind.DECORATION);
		Form deco = form();
		OtherForms.decoration(deco, s, 0);
		type(deco, "deco.text", "Start here");
		press(deco, "deco.heading");
		check("its words and its heading are set from its form", () ->
			s.work().decorations.get(0).text.equals("Start here") && s.work().decorations.get(0).heading);
		// it is moved and undone like a quest
		s.selection.onlyDecoration(0);
		s.nudge(0, -0.5f);
		// One nudge of -0.5 in y moves the label from -2 to -2.5.
		check("a label is nudged like a quest", () -> s.work().decorations.get(0).y == -2.5f);
		// and dragged like one: a press on it chooses it
		s.selection.clear();
		if (!canvas.graph().chapter.decorations.isEmpty()) {
			float[] box = s.tool.box(canvas, canvas.graph().chapter.decorations.get(0));
			// The middle of the label's box on screen. A drag of one unit down moves the label
			// from y = -2.5 to -1.5.
			float lx = (box[0] + box[2]) / 2, ly = (box[1] + box[3]) / 2;
			s.tool.gesture(canvas, lx, ly, lx, ly + canvas.unit(), false, false, false);
		}
		check("... and dragged like one: a press on it chooses it, the drag moves it a unit", () ->
			s.selection.kind() == Selection.Kind.DECORATION
				&& Math.abs(s.work().decorations.get(0).y - (-1.5f)) < 0.01f
				&& Math.abs(s.work().decorations.get(0).x - (-4f)) < 0.01f);
		s.undo();
		check("undo puts the label back", () -> s.work().decorations.get(0).y == -2.5f);

		// 15a) the pickers for icons, items and mobs
		pickers();

		s.selection.clear();
		Form ch = form();
		ChapterForm.chapter(ch, s, s.work());
		type(ch, "chapter.subtitle", "Made by the editor's self-check");
		press(ch, "chapter.hidden");
		check("the chapter's line and its hiding are set from its form", () ->
			s.work().subtitle.equals("Made by the editor's self-check") && s.work().hidden);
		// Pressing the toggle a second time unhides the chapter, so the server part and later
		// steps see the chapter shown.
		press(ch, "chapter.hidden"); // unhide it again
		// These values are set here because withServer expects exactly these two values back from
		// the server.
		s.change(null, () -> s.work().accent = "#5BA8E0");
		s.change(null, () -> s.work().backdrop = "workshop");
		check("its colour and its ground", () ->
			s.work().accent.equals("#5BA8E0") && s.work().backdrop.equals("workshop"));

		// 16) making a quest its own tree: a chapter that hangs under this one
		int chapters = book.chapters.size();
		s.makeGateway(gateway);
		check("a quest is given a tree of its own: a chapter that hangs under this one", () -> {
			Quest q = s.quest(gateway);
			Chapter tree = book.chapter(q.subtree);
			return q.isGateway() && tree != null && chapter.equals(tree.parent)
				&& book.chapters.size() == chapters + 1 && Ids.valid(tree.id);
		});

		// 17) the book: its name, and a group made and listed under
		String title = book.title;
		s.changeHead(null, h -> h.title = "Checked", false);
		check("the book's name is changed", book.title.equals("Checked"));
		// The book tab being open is assumed to be what makes the undo apply to the book's own
		// changes instead of the chapter's. It is turned off again right after.
		dev.galvimex.slate.quests.client.editor.EditSession.bookTab = true;
		s.selection.clear();
		s.undo();
		check("... and put back by undo", book.title.equals(title));
		dev.galvimex.slate.quests.client.editor.EditSession.bookTab = false;

		int groups = book.groups.size();
		s.changeHead(null, h -> {
			QuestBook.Group g = new QuestBook.Group();
			g.id = "editor_check_group";
			g.title = "Checked";
			h.groups.add(g);
		}, true);
		check("a group is made",
			() -> book.groups.size() == groups + 1 && book.group("editor_check_group") != null);
		// The chapter's group from before is kept, and it is put back once the group check is
		// done.
		String listed = s.work().group;
		s.change(null, () -> s.work().group = "editor_check_group");
		check("the chapter is listed under it",
			() -> book.chapter(s.work().id).group.equals("editor_check_group"));
		// a group taken out of the book leaves the chapter in it, listed under no group
		s.deleteGroup("editor_check_group");
		check("when the group goes its chapter stays, listed under none", () ->
			book.groups.size() == groups && book.group("editor_check_group") == null
				&& s.work().group.isEmpty() && book.chapter(s.work().id) != null);
		s.change(null, () -> s.work().group = listed);

		// 18) a copy of the chapter, under a new id, holding the same quests but no
		//     second ways into the original's trees, listed right after the original
		int had = book.chapters.size();
		s.duplicateChapter();
		Chapter copy = s.work();
		check("a copy of the chapter is made under an id of its own and shown", () ->
			copy != null && !copy.id.equals(chapter) && Ids.valid(copy.id)
				&& book.chapters.size() == had + 1
				&& copy.quests.size() == book.chapter(chapter).quests.size());
		check("the copy's quests are no second ways into the original's trees", () -> {
			for (Quest q : copy.quests) if (q.isGateway()) return false;
			return true;
		});
		if (copy != null && !copy.id.equals(chapter)) {
			String copyId = copy.id;
			check("the copy is listed right after the original",
				() -> place(book, copyId) == place(book, chapter) + 1);
			// Moving up by -1 puts the copy ahead of the original, one place before it.
			s.moveChapter(copyId, -1);
			check("a chapter is moved up in its list",
				() -> place(book, copyId) == place(book, chapter) - 1);
			// deleting a chapter first asks, then it goes
			s.deleteChapter();
			check("deleting a chapter is asked back", () -> Popups.any() && book.chapter(copyId) != null);
			Popups.closeAll();
			// The question is closed without being answered, so the chapter is deleted directly
			// here.
			s.deleteChapterNow();
			check("and then it is gone", () -> book.chapter(copyId) == null && book.chapters.size() == had);
		}

		// 19) back to the chapter that was worked on
		s.goTo(chapter);
		check("back on the chapter that was worked on, as it was left",
			() -> s.work() != null && s.work().id.equals(chapter)
				&& s.work().quests.size() == book.chapter(chapter).quests.size()
				&& s.quest(firstQuest) != null);

		// Without a server, the renames settle at once and can be checked in place. Otherwise they
		// wait for withServer.
		if (QuestsState.preview()) {
			// 20a) in a preview the renames are checked here, with no server to wait for
			s.renameQuest(firstQuest, "first");
			check("a quest is given another id, and what waited for it still does",
				() -> s.quest("first") != null && s.quest(firstQuest) == null
					&& EditorOps.dependsOn(s.work(), s.quest(thirdQuest), "first"));
			s.renameChapter(chapter + "_renamed");
			check("the chapter is given another id and is still the one shown",
				() -> s.work() != null && s.work().id.equals(chapter + "_renamed")
					&& book.chapter(chapter) == null && book.chapter(chapter + "_renamed") != null);
			check("its tree still hangs under it", () -> {
				Quest q = s.quest(gateway);
				Chapter tree = q == null ? null : book.chapter(q.subtree);
				return tree != null && tree.parent.equals(chapter + "_renamed");
			});
		}

		// 20b) every change was answered, and the book agrees with the working copy
		check("every change was answered",
			() -> QuestsState.preview()
				? s.save() == dev.galvimex.slate.quests.client.editor.EditSession.Save.SAVED
				: s.save() != dev.galvimex.slate.quests.client.editor.EditSession.Save.REFUSED);
		check("the book and the working copy agree",
			() -> {
				Chapter shown = book.chapter(s.work().id);
				return shown != null && shown.quests.size() == s.work().quests.size();
			});

		return new Made(chapter, firstQuest, thirdQuest, gateway);
	}

	/**
	 * The picker: clicks, searches, the arrow keys and Enter, a glyph in the field, a value
	 * written by hand, and which values a field can hold.
	 */
	private static void pickers() {
		// An array of one, so the pick callback can write into it from a lambda.
		String[] got = {null};
		PickerPopup p = new PickerPopup(Pickers.What.ICON, "", v -> got[0] = v);
		p.show();

		List<Catalog.Entry> all = p.shownForTest();
		check("the picker lists the game's items", all.size() > 500);
		// Falls back to "" when the list is too short, and that never equals a picked value, so
		// the check fails.
		String third = all.size() > 2 ? all.get(2).value : "";

		// a click on a picture picks that one
		int[] at = p.placeForTest(2);
		// rise() is added because the popup is drawn raised by that much, while placeForTest gives
		// its position without the raise.
		p.mouseClicked(at[0], at[1] + p.rise(), 0);

		check("a click on a picture picks that item", third.equals(got[0]));

		// an id typed into the search finds the one item
		p = new PickerPopup(Pickers.What.ICON, "", v -> got[0] = v);
		p.show();
		p.searchForTest("minecraft:oak_log");
		check("an id typed into the search finds the one item", p.shownForTest().size() == 1);
		// GLFW key codes: 257 is Enter, 262 is the right arrow, and 264 is the down arrow.
		p.keyPressed(257, 0, 0); // Enter takes the one it found
		check("Enter takes what was found", "minecraft:oak_log".equals(got[0]));

		// a mod and a word narrow the list
		p = new PickerPopup(Pickers.What.ITEM, "", v -> got[0] = v);
		p.show();
		p.searchForTest("@minecraft pickaxe");
		List<Catalog.Entry> found = p.shownForTest();
		check("a mod and a word narrow the list to that mod's things of that name", () -> {
			// The list of results must be between 5 and 20. An empty or unfiltered list fails the
			// check, even when every entry it holds matches.
			if (found.size() < 5 || found.size() > 20) return false;
			for (Catalog.Entry e : found)
				if (!e.id.startsWith("minecraft:") || !e.id.contains("pickaxe")) return false;
			return true;
		});
		// the arrow keys move through what was found
		p.keyPressed(264, 0, 0); // down
		p.keyPressed(262, 0, 0); // right, the next one along
		String second = found.size() > 1 ? found.get(1).value : "";
		p.keyPressed(257, 0, 0);
		check("the arrows move through what was found and Enter takes it",
			second.equals(got[0]));

		// a field holding a glyph opens the picker on Slate's glyphs
		p = new PickerPopup(Pickers.What.ICON, "icon:trophy", v -> got[0] = v);
		p.show();
		check("a glyph in the field opens the picker on Slate's glyphs",
			p.shownForTest().size() == Icon.values().length);
		p.close();

		// picking a mob is a click on that line of the list
		p = new PickerPopup(Pickers.What.MOB, "", v -> got[0] = v);
		p.show();
		p.searchForTest("minecraft:zombie");
		int[] row = p.placeForTest(0);
		p.mouseClicked(row[0], row[1] + p.rise(), 0);
		check("a click on a line of a list picks it", "minecraft:zombie".equals(got[0]));
		got[0] = null;

		// what is written by hand is taken back as it stands
		p = new PickerPopup(Pickers.What.ITEM, "", v -> got[0] = v);
		p.show();
		p.manualForTest("somemod:thing[custom_data={a:1}]");
		check("what is written by hand is taken as it stands",
			"somemod:thing[custom_data={a:1}]".equals(got[0]));

		// an id that is not there is told apart from one that is
		check("what a field can hold is told from what it cannot", () ->
			Pickers.readable(Pickers.What.ITEM, "minecraft:diamond")
				&& Pickers.readable(Pickers.What.ITEM, "#minecraft:logs")
				&& !Pickers.readable(Pickers.What.ITEM, "minecraft:no_such_item")
				&& Pickers.readable(Pickers.What.ICON, "icon:trophy")
				&& !Pickers.readable(Pickers.What.ICON, "icon:no_such_glyph")
				&& Pickers.readable(Pickers.What.MOB, "minecraft:zombie")
				&& !Pickers.readable(Pickers.What.MOB, "minecraft:no_such_mob")
				&& Pickers.readable(Pickers.What.STAT, "minecraft:custom/minecraft:jump")
				&& Pickers.readable(Pickers.What.ITEM, ""));

		Popups.closeAll();
	}

	/**
	 * Gives the place of a chapter among the top-level chapters, or -1 when it is not one of them.
	 */
	private static int place(QuestBook book, String chapterId) {
		List<Chapter> top = book.topChapters();
		for (int i = 0; i < top.size(); i++) if (top.get(i).id.equals(chapterId)) return i;
		return -1;
	}

	/**
	 * Compares positions within 0.005 in both x and y, so float error from the gestures does not
	 * fail a check.
	 */
	private static boolean at(EditSession s, String id, float x, float y) {
		Quest q = s.quest(id);
		return q != null && Math.abs(q.x - x) < 0.005f && Math.abs(q.y - y) < 0.005f;
	}

	/**
	 * Drags a quest from its centre to a point. It chooses the quest first only if it is not
	 * chosen already, so that a chosen group stays chosen and moves together. It does nothing when
	 * the quest has no node on screen.
	 */
	private static void drag(EditSession s, QuestCanvas canvas, String id,
							 float toX, float toY, boolean alt) {
		NodeView n = canvas.graph().node(s.key(id));
		if (n == null) return;
		if (!s.selection.has(id)) s.selection.only(id);
		s.tool.gesture(canvas, canvas.sx(n.x), canvas.sy(n.y),
			canvas.sx(toX), canvas.sy(toY), false, false, alt);
	}

	/** A line pulled out from the rim of {@code from} and let go on {@code to}. */
	private static void pull(EditSession s, QuestCanvas canvas, String from, String to) {
		NodeView a = canvas.graph().node(s.key(from));
		NodeView b = canvas.graph().node(s.key(to));
		if (a == null || b == null) return;
		// just outside the rim, on the side facing away from the target
		float side = b.x >= a.x ? -1 : 1;
		s.tool.gesture(canvas, canvas.sx(a.x) + side * (canvas.radiusOf(a) + 3), canvas.sy(a.y),
			canvas.sx(b.x), canvas.sy(b.y), false, false, false);
	}

	// ---------- the forms, driven from the outside

	private static Form form() {
		// A form 180 wide, whose callbacks do nothing, used to drive the forms without showing
		// them on screen.
		return new Form(180, (widget, x, y) -> {}, () -> {});
	}

	/**
	 * Sets the field and commits it at once, as a form field would when it is left. A missing
	 * field is recorded as a failure.
	 */
	private static void type(Form f, String name, String text) {
		AbstractWidget w = f.named(name);
		if (w instanceof EditField field) {
			field.setValue(text);
			field.commit();
		} else FAILED.add("the form has no field " + name);
	}

	private static void press(Form f, String name) {
		AbstractWidget w = f.named(name);
		if (w instanceof SlateToggle
			|| w instanceof SlateDropdown
			|| w instanceof SlateSegmented
			|| w instanceof SlateSlider
			|| w instanceof Bits.ShapeRow)
			w.keyPressed(262, 0, 0); // the right arrow moves the control to its next value
		else FAILED.add("the form has no control " + name);
	}

	/**
	 * Every kind of task is created through its dialog, filled from its own sub-form and
	 * committed to the quest. A kind whose sub-form never builds, or whose value the
	 * submit forgets to collect, fails this.
	 */
	private static void tasks(EditSession s, String id) {
		// Every task kind is added after whatever tasks the quest already has. That includes the
		// checkmark a new quest starts with, so before is 1 here.
		int before = s.quest(id).tasks.size();
		for (String type : Kinds.TASKS) {
			// Every dialog starts from an item task and is then switched to the kind being
			// checked. That way the form has to be rebuilt for each kind.
			TaskDialog dialog = new TaskDialog(Kinds.task("item"), true,
				t -> s.edit(id, null, x -> x.tasks.add(t), true));
			dialog.layout();
			dialog.draftForTest().type = type;
			dialog.rebuild(); // the form is built again for the new kind
			dialog.layout();
			Form f = dialog.form;
			switch (type) {
				case "item" -> { set(f, "task.item", "minecraft:diamond"); set(f, "task.count", "3"); press(f, "task.consume"); }
				case "craft" -> { set(f, "task.item", "#minecraft:planks"); set(f, "task.count", "8"); }
				case "kill" -> { set(f, "task.entity", "minecraft:zombie"); set(f, "task.count", "10"); set(f, "task.mobname", "Bob"); }
				case "break", "place" -> { set(f, "task.block", "minecraft:stone"); set(f, "task.count", "16"); }
				case "advancement" -> { set(f, "task.advancement", "minecraft:story/mine_stone"); set(f, "task.criterion", "get_stone"); }
				case "fluid" -> { set(f, "task.fluid", "minecraft:lava"); set(f, "task.millibuckets", "3000"); press(f, "task.consume"); }
				case "energy" -> set(f, "task.count", "5000");
				case "stage" -> set(f, "task.stage", "iron_age");
				case "counter" -> { set(f, "task.counter", "pack:kills"); set(f, "task.count", "7"); }
				case "stat" -> { set(f, "task.stat", "minecraft:custom/minecraft:jump"); set(f, "task.count", "100"); }
				case "xp" -> { set(f, "task.count", "30"); press(f, "task.points"); }
				case "location" -> {
					set(f, "task.dimension", "minecraft:the_nether");
					set(f, "task.biome", "minecraft:crimson_forest");
					set(f, "task.x", "12");
					set(f, "task.y", "64");
					set(f, "task.z", "-7");
					set(f, "task.radius", "20");
					// and a box size, so the task is a box
					set(f, "task.sizeX", "4");
					set(f, "task.sizeY", "5");
					set(f, "task.sizeZ", "6");
				}
				case "observe" -> { set(f, "task.block", "minecraft:beacon"); set(f, "task.seconds", "5"); }
				case "quest" -> set(f, "task.quest", "first_steps/logs");
				case "chapter" -> set(f, "task.chapter", "first_steps");
				case "team" -> { press(f, "task.value"); set(f, "task.count", "4"); }
				case "custom" -> { set(f, "task.name", "found_the_cave"); set(f, "task.count", "2"); }
				default -> {}
			}
			set(f, "task.title", "Check " + type);
			// a checkmark is made optional
			if (type.equals("checkmark")) press(f, "task.optional");
			dialog.submit();

			List<Task> tasks = s.quest(id).tasks;
			// A blank Task stands in when the list is empty, so the checks below fail instead of
			// throwing.
			Task t = tasks.isEmpty() ? new Task() : tasks.get(tasks.size() - 1);
			boolean ok = t.is(type) && t.title.equals("Check " + type) && switch (type) {
				case "item" -> t.item.equals("minecraft:diamond") && t.count == 3 && t.consume;
				case "craft" -> t.item.equals("#minecraft:planks") && t.count == 8;
				case "kill" -> t.entity.equals("minecraft:zombie") && t.count == 10 && t.item.isEmpty()
					&& t.name.equals("Bob");
				case "break", "place" -> t.block.equals("minecraft:stone") && t.count == 16 && t.name.isEmpty();
				case "advancement" -> t.advancement.equals("minecraft:story/mine_stone")
					&& t.count == 1 && t.criterion.equals("get_stone");
				case "fluid" -> t.fluid.equals("minecraft:lava") && t.count == 3000
					&& t.consume && t.manual() && t.item.isEmpty(); // a fluid, not an item
				case "energy" -> t.count == 5000 && t.manual(); // not an item either
				case "stage" -> t.value.equals("iron_age") && t.count == 1;
				case "counter" -> t.value.equals("pack:kills") && t.count == 7;
				case "checkmark" -> t.optional;
				case "stat" -> t.stat.equals("minecraft:custom/minecraft:jump") && t.count == 100;
				case "xp" -> t.count == 30 && t.points;
				case "location" -> t.dimension.equals("minecraft:the_nether")
					&& t.biome.equals("minecraft:crimson_forest") && t.x == 12 && t.y == 64
					&& t.z == -7 && t.radius == 20
					&& t.sizeX == 4 && t.sizeY == 5 && t.sizeZ == 6 && t.box();
				// The count of 100 is expected without having been set, so it is the count that
				// comes with an observe task.
				case "observe" -> t.block.equals("minecraft:beacon") && t.seconds == 5 && t.count == 100;
				case "quest" -> t.quest.equals("first_steps/logs");
				case "chapter" -> t.chapter.equals("first_steps");
				// The one press on task.value is expected to move it to "claims".
				case "team" -> t.value.equals("claims") && t.count == 4;
				case "custom" -> t.value.equals("found_the_cave") && t.count == 2;
				default -> true;
			};
			check("a task of the kind \"" + type + "\" is made from its form", ok);
		}
		check("every kind of task was added", s.quest(id).tasks.size() == before + Kinds.TASKS.size());

		// it is one edit each, so one step each, and the last step undoes exactly one of them
		s.undo();
		check("undo takes the last task away",
			s.quest(id).tasks.size() == before + Kinds.TASKS.size() - 1);
		s.redo();
		check("redo gives it back", s.quest(id).tasks.size() == before + Kinds.TASKS.size());

		// and an existing one is OPENED INTO the form, and saved back out of it
		Task first = s.quest(id).tasks.get(1);
		TaskDialog edit = new TaskDialog(first, false,
			t -> s.edit(id, null, x -> x.tasks.set(1, t), true));
		edit.layout();
		set(edit.form, "task.count", "5");
		edit.submit();
		check("a task is changed from its form", s.quest(id).tasks.get(1).count == 5);

		// The swap moves the changed task, whose count is 5, from index 1 to index 2.
		s.edit(id, null, x -> Collections.swap(x.tasks, 1, 2), true);
		check("a task is moved in the list", s.quest(id).tasks.get(2).count == 5);
		s.edit(id, null, x -> x.tasks.remove(0), true);
		check("a task is taken out", s.quest(id).tasks.size() == before + Kinds.TASKS.size() - 1);
	}

	/**
	 * A reward for every kind, filled from its own sub-form and committed to the quest,
	 * checked the same way as the tasks above.
	 */
	private static void rewards(EditSession s, String id) {
		for (String type : Kinds.REWARDS) {
			// Every dialog starts from an item reward and has its kind switched, as with the
			// tasks.
			RewardDialog dialog = new RewardDialog(Kinds.reward("item"), true, false, 0,
				r -> s.edit(id, null, q -> q.rewards.add(r), true));
			dialog.layout();
			dialog.draftForTest().type = type;
			if (type.equals("choice") || type.equals("random") || type.equals("all")) {
				// the kinds that hold other rewards get two of them
				Reward one = Kinds.reward("item"), two = Kinds.reward("xp");
				one.item = "minecraft:bread";
				one.count = 4;
				two.weight = 3;
				dialog.draftForTest().choices.add(one);
				dialog.draftForTest().choices.add(two);
			}
			dialog.rebuild();
			dialog.layout();
			Form f = dialog.form;
			switch (type) {
				case "item" -> { set(f, "reward.item", "minecraft:emerald"); set(f, "reward.count", "5"); set(f, "reward.bonus", "2"); }
				case "xp" -> { set(f, "reward.xp", "7"); press(f, "reward.levels"); }
				case "command" -> { set(f, "reward.command", "say {player} did it"); set(f, "reward.level", "3"); set(f, "reward.said", "Done"); }
				case "random" -> { set(f, "reward.rolls", "2"); set(f, "reward.empty", "4"); }
				case "toast" -> set(f, "reward.text", "Well done");
				case "stage" -> { set(f, "reward.stage", "iron_age"); press(f, "reward.remove"); }
				case "counter" -> { set(f, "reward.counter", "pack:kills"); set(f, "reward.amount", "3"); }
				case "currency" -> { set(f, "reward.amount", "25"); press(f, "reward.auto"); press(f, "reward.excluded"); }
				case "custom" -> { set(f, "reward.name", "pack:blessing"); press(f, "reward.hidden"); }
				case "loot" -> set(f, "reward.loot", "minecraft:chests/simple_dungeon");
				case "team_xp" -> set(f, "reward.xp", "40");
				case "advancement" -> set(f, "reward.advancement", "minecraft:story/root");
				default -> {}
			}
			set(f, "reward.title", "Check " + type);
			press(f, "reward.team"); // a team-wide one, so the toggle is exercised too
			dialog.submit();

			List<Reward> rewards = s.quest(id).rewards;
			// An empty list gives a blank Reward, so the checks fail instead of throwing.
			Reward r = rewards.isEmpty() ? new Reward() : rewards.get(rewards.size() - 1);
			boolean ok = r.is(type) && r.title.equals("Check " + type) && r.team
				&& switch (type) {
					case "item" -> r.item.equals("minecraft:emerald") && r.count == 5 && r.bonus == 2;
					case "xp" -> r.xp == 7 && r.levels;
					case "command" -> r.command.equals("say {player} did it")
						&& r.item.isEmpty() && r.level == 3 && r.text.equals("Done");
					case "loot" -> r.loot.equals("minecraft:chests/simple_dungeon");
					case "choice", "all" -> r.choices.size() == 2 && r.choices.get(0).item.equals("minecraft:bread")
						&& r.choices.get(1).weight == 3;
					case "random" -> r.choices.size() == 2 && r.choices.get(0).item.equals("minecraft:bread")
						&& r.choices.get(1).weight == 3 && r.rolls == 2 && r.empty == 4;
					case "toast" -> r.text.equals("Well done");
					case "stage" -> r.value.equals("iron_age") && r.remove;
					case "counter" -> r.value.equals("pack:kills") && r.count == 3;
					case "currency" -> r.count == 25 && r.auto && r.excluded && r.atOnce();
					case "custom" -> r.value.equals("pack:blessing") && r.hidden && r.atOnce();
					case "team_xp" -> r.xp == 40 && !r.levels;
					case "advancement" -> r.advancement.equals("minecraft:story/root");
					default -> true;
				};
			check("a reward of the kind \"" + type + "\" is made from its form", ok);
		}
		// A new quest starts with no rewards, so the count is compared to the number of kinds
		// alone.
		check("every kind of reward was added", s.quest(id).rewards.size() == Kinds.REWARDS.size());

		s.undo();
		check("undo takes the last reward away", s.quest(id).rewards.size() == Kinds.REWARDS.size() - 1);
		s.redo();
		check("redo gives it back", s.quest(id).rewards.size() == Kinds.REWARDS.size());
	}

	/**
	 * Unlike type, this only sets the value. The dialog collects it on submit.
	 */
	private static void set(@Nullable Form f, String name, String text) {
		AbstractWidget w = f == null ? null : f.named(name);
		if (w instanceof EditField field) field.setValue(text);
		else FAILED.add("the dialog has no field " + name);
	}

	/**
	 * Each press moves a control to its next value. The checks expect the value that follows each
	 * default, for example a size of 1.1 and a shape of CIRCLE.
	 */
	private static void fields(EditSession s, String id) {
		Quest q = s.quest(id);
		if (q == null) {
			FAILED.add("the quest to set fields on is gone");
			return;
		}
		Form f = form();
		QuestForm.build(f, s, q);
		type(f, "subtitle", "A line under it");
		check("subtitle", () -> s.quest(id).subtitle.equals("A line under it"));
		type(f, "icon", "minecraft:stone_pickaxe");
		check("icon", () -> s.quest(id).icon.equals("minecraft:stone_pickaxe"));
		press(f, "shape");
		check("shape", () -> s.quest(id).shape == Quest.Shape.CIRCLE);
		press(f, "size");
		check("size", () -> Math.abs(s.quest(id).size - 1.1f) < 0.001f);
		press(f, "frame");
		check("frame", () -> s.quest(id).frame == Quest.Frame.GOAL);
		// a choice: an advancement, and the undo puts the quest back
		press(f, "kind");
		check("kind", () -> s.quest(id).kind == Quest.Kind.ADVANCEMENT);
		s.undo();
		check("undo of a choice", () -> s.quest(id).kind == Quest.Kind.QUEST);
		press(f, "sync");
		check("sync", () -> s.quest(id).sync == Quest.Sync.TEAM);
		press(f, "visibility");
		check("visibility", () -> s.quest(id).visibility == Quest.Visibility.HIDDEN);
		press(f, "optional");
		check("optional", () -> s.quest(id).optional);
		press(f, "silent");
		check("silent", () -> s.quest(id).silent);

		// team xp, set from the form
		type(f, "teamXp", "25");
		check("teamXp", () -> s.quest(id).teamXp == 25);

		// tags: a line of them, split at the commas, empty ones dropped
		type(f, "tags", "stone, mining , ,tools");
		check("tags", () -> s.quest(id).tags.equals(List.of("stone", "mining", "tools")));

		// repeatable, and its cooldown
		press(f, "repeatable");
		check("repeatable", () -> s.quest(id).repeatable);
		// A new form is built because repeatable shows the cooldown field only once it is on, and
		// the first form was built before that.
		Form again = form();
		QuestForm.build(again, s, s.quest(id));
		type(again, "cooldownSeconds", "600");
		check("cooldownSeconds", () -> s.quest(id).cooldownSeconds == 600);
		type(again, "x", "-2.5");
		check("x, typed", () -> s.quest(id).x == -2.5f);
		s.undo();
		// Undoing the typed x puts back -2, where stone_age stood after the drags.
		check("undo of a typed field", () -> s.quest(id).x == -2);

		// the description is lines, and the empty lines at the end of the field are not kept
		if (again.named("description") instanceof TextArea area) {
			area.setValue("First line with **bold**.\nSecond line.\n\n");
			area.commit();
		}
		check("description: a paragraph a line, nothing for the empty lines at the end",
			() -> s.quest(id).description.equals(List.of("First line with **bold**.", "Second line.")));

		// two dependencies, then how they are waited for and drawn
		s.edit(id, null, x -> { x.deps.clear(); x.deps.add(s.work().quests.get(0).id); x.deps.add(s.work().quests.get(2).id); }, true);
		Form deps = form();
		QuestForm.build(deps, s, s.quest(id));
		// The press on depMode is expected to move it from ALL to ANY.
		press(deps, "depMode"); // all -> any
		check("depMode", () -> s.quest(id).depMode == Quest.DepMode.ANY);
		press(deps, "hideLines");
		press(deps, "looseDeps");
		check("hideLines and looseDeps", () -> s.quest(id).hideLines && s.quest(id).looseDeps);
		press(deps, "hideLines"); // back the way it was
		press(deps, "looseDeps");
	}

	private EditorSelfCheck() {}
}

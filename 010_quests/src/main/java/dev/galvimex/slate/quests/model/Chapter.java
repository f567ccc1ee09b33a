package dev.galvimex.slate.quests.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One chapter = one file in the book folder.
 */
public final class Chapter {
	public String id = "";
	public String title = "";
	public String subtitle = "";
	public List<String> description = new ArrayList<>();
	public String icon = "minecraft:book";
	/** The group this chapter is listed under. */
	public String group = "";
	public int order;
	/** Accent colour override, empty = none. */
	public String accent = "";
	/** Custom backdrop for this chapter, empty = none. */
	public String backdrop = "";
	/** The id of the parent chapter, empty = this chapter is not a subtree. */
	public String parent = "";
	public Quest.Sync sync = Quest.Sync.TEAM;
	public Quest.Shape shape = Quest.Shape.CIRCLE;
	/** The chapters required before this one. */
	public List<String> requires = new ArrayList<>();
	public boolean hidden;
	public boolean unlisted;
	/** Quest id to focus on open. */
	public String focus = "";
	public List<Quest> quests = new ArrayList<>();
	public List<Decoration> decorations = new ArrayList<>();
	/**
	 * Transient: never written to or read from the file.
	 */
	public transient boolean readOnly;

	/** A free-floating picture in the canvas, on the same grid as the quest cells. */
	public static final class Decoration {
		public String type = "label";
		/** Text body for the text-kinded types. */
		public String text = "";
		/** Image path or resource id. */
		public String image = "";
		/** Grid position and size. */
		public float x;
		public float y;
		public float w = 2f;
		public float h = 2f;
		public float scale = 1f;
		/** Hex tint override, empty = none. */
		public String color = "";
		public boolean heading;
		/** Overall opacity (0..1). */
		public float alpha = 1f;
		/** Rotation in degrees. */
		public float rotation;
		/** Order among overlapping decorations. */
		public int order;
		public List<String> hover = new ArrayList<>();
		public String link = "";
		/** Shown in the editor only. */
		public boolean editorOnly;
		/** Visibility condition, empty = always shown. */
		public String requires = "";
	}

	public boolean isSubtree() {
		return parent != null && !parent.isEmpty();
	}

	@Nullable
	public Quest quest(@Nullable String questId) {
		if (questId == null) {
			return null;
		}

		for (Quest q : quests) {
			if (questId.equals(q.id)) {
				return q;
			}
		}

		return null;
	}

	public Chapter sanitize() {
		if (id == null) {
			id = "";
		}

		// A blank title falls back to the id, so a chapter always has something to show.
		if (title == null || title.isBlank()) {
			title = id;
		}

		if (subtitle == null) {
			subtitle = "";
		}

		if (description == null) {
			description = new ArrayList<>();
		}
		description.removeIf(s -> s == null);

		if (icon == null || icon.isBlank()) {
			icon = "minecraft:book";
		}

		if (group == null) {
			group = "";
		}

		if (accent == null) {
			accent = "";
		}

		if (backdrop == null) {
			backdrop = "";
		}

		if (parent == null) {
			parent = "";
		}

		if (sync == null) {
			sync = Quest.Sync.TEAM;
		}

		if (shape == null) {
			shape = Quest.Shape.CIRCLE;
		}

		if (requires == null) {
			requires = new ArrayList<>();
		}
		// Blank requirements are dropped so they never name a missing chapter.
		requires.removeIf(s -> s == null || s.isBlank());

		if (quests == null) {
			quests = new ArrayList<>();
		}
		quests.removeIf(q -> q == null);

		// missing or duplicated quest ids get fresh ones
		int n = 0;
		Set<String> seen = new HashSet<>();
		Set<String> taken = new HashSet<>();
		for (Quest q : quests) {
			// Each quest is sanitized first so its id is never null when checked.
			q.sanitize();
			taken.add(q.id);
		}
		for (Quest q : quests) {
			// Blank or repeated ids are renamed to the first free "q<n>"; with ids "q1", "", "q1"
			// the blank becomes q2 and the second q1 becomes q3.
			if (q.id.isBlank() || !seen.add(q.id)) {
				String made;
				do {
					made = "q" + (++n);
				} while (seen.contains(made) || taken.contains(made));
				q.id = made;
				seen.add(made);
			}
		}

		if (decorations == null) {
			decorations = new ArrayList<>();
		}
		decorations.removeIf(d -> d == null);
		for (Decoration d : decorations) {
			if (d.type == null) {
				d.type = "label";
			}
			if (d.text == null) {
				d.text = "";
			}
			if (d.image == null) {
				d.image = "";
			}
			if (d.color == null) {
				d.color = "";
			}
			// A zero or negative scale falls back to 1; width, height and alpha are left as given.
			if (d.scale <= 0f) {
				d.scale = 1f;
			}
			if (d.hover == null) {
				d.hover = new ArrayList<>();
			}
			d.hover.removeIf(s -> s == null);
			if (d.link == null) {
				d.link = "";
			}
			if (d.requires == null) {
				d.requires = "";
			}
		}

		if (focus == null) {
			focus = "";
		}

		return this;
	}
}

package dev.galvimex.slate.quests.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One node of the quest map. Plain data, sanitised on load. Every field carries a default, so only
 * what differs has to be spelled out.
 */
public final class Quest {
    /** Appearance on the map tree. */
    public enum Shape {
        CIRCLE, SQUARE, ROUNDED, DIAMOND, HEXAGON, OCTAGON, PENTAGON, SHIELD, GEAR, STAR, HEART, NONE
    }

    /** What this node counts as. */
    public enum Kind {
        /** A normal quest. */
        QUEST,
        /** An advancement shown as a node. */
        ADVANCEMENT
    }

    /** How a node presents itself, independent of {@link #shape}. */
    public enum Frame {
        TASK, GOAL, CHALLENGE
    }

    /** How a node's progress is kept. */
    public enum Sync {
        /** One copy for the whole team. */
        TEAM,
        /** Each player has their own. */
        PLAYER
    }

    /** How a node's prerequisites have to be met. */
    public enum DepMode {
        /** Every prerequisite (the default). */
        ALL,
        /** At least {@link Quest#minDeps} of them. */
        ANY
    }

    /** How a node appears on the map while it is locked. */
    public enum Visibility {
        /** Always drawn (the default). */
        VISIBLE,
        HIDDEN,
        SECRET,
        FOLLOW,
        INVISIBLE
    }

    public String id = "";
    public String title = "";
    public String subtitle = "";
    public List<String> description = new ArrayList<>();
    public String icon = "";

    /** Position on the map, in the map's own units. */
    public float x;
    public float y;

    /** Node shape, {@code null} for the default. */
    @Nullable
    public Shape shape;

    /** Relative node size. */
    public float size = 1f;
    /** Icon size inside the node. */
    public float iconScale = 1f;
    public Kind kind = Kind.QUEST;
    public Frame frame = Frame.TASK;

    /** How this node's progress is kept. {@code null} for the default. */
    @Nullable
    public Sync sync;

    /** Ids of nodes that have to be completed first. */
    public List<String> deps = new ArrayList<>();

    /** How those are met. */
    public DepMode depMode = DepMode.ALL;
    /** For {@link DepMode#ANY}: how many suffice (default 1). */
    public int minDeps = 1;
    /** Show this node once any {@link #deps} entry is merely started, not only when done. */
    public boolean depsStarted;
    /** How many nodes may depend on this one (0 = unlimited). */
    public int maxDependents;

    /** How this node appears while locked. */
    public Visibility visibility = Visibility.VISIBLE;

    /**
     * How many of this node's tasks are drawn, in file order, before the rest is withheld.
     * {@code 0} shows them all.
     */
    public int revealTasks;

    /** Do not draw the tree lines into this node. */
    public boolean hideLines;

    /** Do not draw the tree lines leaving this node. */
    public boolean hideOutLines;
    /** Draw no title under the node. */
    public boolean hideText;
    /** Omit the subtitle and description from the details view. */
    public boolean hideDetails;
    public boolean looseDeps;

    /** Completing it is nice, not required. */
    public boolean optional;

    public List<Task> tasks = new ArrayList<>();
    /** Done once any one task is. */
    public boolean anyTask;
    /** Only the first unfinished task is ever shown. */
    public boolean sequential;
    public String guide = "";
    public List<Reward> rewards = new ArrayList<>();
    /** Everything is granted the moment the quest completes; there is nothing to claim. */
    public boolean autoClaim;

    /** Non-empty makes this quest the gateway to the chapter with that id. */
    public String subtree = "";
    /** A gateway laid out on the parent map, entered with zoom instead of a page turn. */
    public boolean inline;

    public boolean repeatable;
    public int cooldownSeconds;
    public List<String> tags = new ArrayList<>();

    /** Complete without the celebration. */
    public boolean silent;

    /** Experience granted to the team on completion. */
    public int teamXp = -1;

    /**
     * A gateway is any quest naming a subtree chapter; whether that chapter exists is not checked
     * here.
     */
    public boolean isGateway() {
        return subtree != null && !subtree.isEmpty();
    }

    /**
     * The inline flag has no effect unless the quest is also a gateway.
     */
    public boolean isInline() {
        return inline && isGateway();
    }

    public boolean isAdvancement() {
        return kind == Kind.ADVANCEMENT;
    }

    /**
     * Replaces nulls with empty values, drops null list entries, clamps numbers into range, then
     * sanitises each task and reward. Runs after load, so callers can read every field without
     * null checks. Shape and sync stay nullable on purpose, since null means the default. teamXp
     * is left as is.
     */
    public void sanitize() {
        if (id == null) id = "";
        if (title == null) title = "";
        if (subtitle == null) subtitle = "";
        if (description == null) description = new ArrayList<>();
        description.removeIf(s -> s == null);
        if (icon == null) icon = "";
        // A non-positive size falls back to 1 before clamping, so 0 or -2 becomes 1 rather than
        // the 0.5 floor; 9 becomes 4.
        if (size <= 0) size = 1f;
        size = Math.max(0.5f, Math.min(4f, size));
        // Same pattern as size, but the floor is 0.25: 0 becomes 1, 0.1 becomes 0.25.
        if (iconScale <= 0) iconScale = 1f;
        iconScale = Math.max(0.25f, Math.min(4f, iconScale));
        if (maxDependents < 0) maxDependents = 0;
        if (revealTasks < 0) revealTasks = 0;
        if (guide == null) guide = "";
        if (kind == null) kind = Kind.QUEST;
        if (frame == null) frame = Frame.TASK;
        if (deps == null) deps = new ArrayList<>();
        // Blank ids are dropped along with nulls, so a stray "" or "  " never counts toward ALL or
        // ANY.
        deps.removeIf(s -> s == null || s.isBlank());
        if (depMode == null) depMode = DepMode.ALL;
        // ANY with fewer than one required prerequisite is never allowed; 0 or negative becomes 1.
        if (minDeps < 1) minDeps = 1;
        if (visibility == null) visibility = Visibility.VISIBLE;
        if (tasks == null) tasks = new ArrayList<>();
        tasks.removeIf(t -> t == null);
        // Children are sanitised only after nulls are removed, so the loop never sees a null task.
        for (Task t : tasks) t.sanitize();
        if (rewards == null) rewards = new ArrayList<>();
        rewards.removeIf(r -> r == null);
        for (Reward r : rewards) r.sanitize();
        if (subtree == null) subtree = "";
        if (tags == null) tags = new ArrayList<>();
        tags.removeIf(s -> s == null);
        if (cooldownSeconds < 0) cooldownSeconds = 0;
    }
}

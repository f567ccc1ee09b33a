package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The figures of one tree position, plus folded summaries and raw totals, so the same numbers are
 * used for drawing and for clicking.
 */
public final class TreeFigures {
    public enum State {
        /** Has enough in inventory or storage. */
        DONE,
        /** Only partially there, but there is nothing left to act on. */
        COVERED,
        /** None here yet, but everything it needs already exists. */
        READY,
        /** None here yet, and its children are not all there. */
        WAITING,
        /** Neither there nor made of anything whose materials are. */
        MISSING,
        /** Told it is there. */
        GIVEN
    }

    public State state = State.WAITING;
    /** Total amount needed. */
    public long wanted;
    /** Amount still missing. */
    public long missing;
    /** Counts of the result in inventory and storage. */
    public long held;
    public float chance = 1f;
    /** How often this step is crafted. */
    public long crafts;
    public boolean readyForAll;
    public boolean here;
    @Nullable
    public EmiRecipe recipe;

    /**
     * Held is clamped to 0..wanted, so a surplus of 64 against 10 wanted counts as 10.
     */
    public long have() {
        // held only counts up to what is wanted.
        return Math.max(0, Math.min(wanted, held));
    }

    /** What would be left of this material if every part on the sheet were made. */
    public long leftOver() {
        // For example wanted 10, missing 3, have 4 leaves 3 over; it never goes below zero.
        return Math.max(0, wanted - missing - have());
    }

    public boolean unasked() {
        return wanted <= 0;
    }

    public boolean estimated() {
        // Any chance other than exactly 1 marks the figures as estimates.
        return chance != 1f;
    }

    /** How much of this is already covered, between 0 and 1. */
    public float fraction() {
        // DONE always reads as full even if held falls short; nothing wanted reads as empty.
        return state == State.DONE ? 1f : (wanted <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) have() / wanted)));
    }

    /** A summary of one branch: its steps, how many are done, and the raw materials it needs. */
    public static final class Fold {
        /** Recipe steps in the branch. */
        public int steps;
        /** Of those, how many already have what they need. */
        public int done;
        public boolean ready;
        /** The step that is still to be made; null once every preliminary is made. */
        @Nullable
        public TreeNode next;
        public final List<Raw> raws = new ArrayList<>();
        public final List<TreeNode> first = new ArrayList<>();

        /** How much of the steps already have what they need. */
        public float fraction() {
            // A branch with no steps is full unless a raw material is still missing.
            return steps <= 0 ? (missingRaw() ? 0f : 1f) : (float) done / steps;
        }

        /** True when every step is done and no raw material is missing. */
        public boolean complete() {
            // done may exceed steps, so this uses >= and not ==.
            return done >= steps && !missingRaw();
        }

        private boolean missingRaw() {
            for (var raw : raws) if (raw.missing > 0) return true;
            return false;
        }
    }

    /** One line of the bill. */
    public static final class Raw {
        public final EmiIngredient ingredient;
        public long wanted;
        public long missing;
        public boolean estimated;

        public Raw(EmiIngredient ingredient) {
            this.ingredient = ingredient;
        }

        public long have() {
            // Never negative, even when more is missing than was wanted.
            return Math.max(0, wanted - missing);
        }
    }
}

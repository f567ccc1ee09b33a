package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.quests.logic.Rules;

import java.util.Locale;

/**
 * The tree's screen-side filter: which quests, by evaluated status, stay on
 * screen.
 */
public enum TreeFilter {
    /** Everything. */
    ALL,
    /** Quests still open. */
    TODO,
    /** Claimable rewards. */
    REWARDS,
    /** Completed quests. */
    DONE;

    /** Whether a quest of the given evaluated status stays on screen. */
    public boolean shows(Rules.Status status) {
        // The switch covers every filter, so adding a constant without a case fails to compile.
        return switch (this) {
            case ALL -> true;
            case TODO -> status.open();
            case REWARDS -> status == Rules.Status.CLAIMABLE;
            case DONE -> status.done();
        };
    }

    /** The lower-case name, as a stable token. */
    public String key() {
        // Locale.ROOT keeps the token the same under any default locale, for example the Turkish
        // dotted i.
        return name().toLowerCase(Locale.ROOT);
    }
}

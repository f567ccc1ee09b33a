// Stand-in for brigadier's Suggestion: one completion, the input range it replaces and an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * Without equals and hashCode, equal only to itself. Brigadier compares range, text and tooltip.
 */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /** The input with this suggestion put in place of its range. */
    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
        StringBuilder result = new StringBuilder();
        if (range.getStart() > 0) result.append(input, 0, range.getStart());
        result.append(text);
        if (range.getEnd() < input.length()) result.append(input.substring(range.getEnd()));
        return result.toString();
    }

    /** This suggestion widened to {@code range}, taking the surrounding input into its text. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) result.append(command, range.getStart(), this.range.getStart());
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) result.append(command, this.range.getEnd(), range.getEnd());
        return new Suggestion(range, result.toString(), tooltip);
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public String toString() {
        return "Suggestion{" + range + ", '" + text + "'}";
    }
}

// Stand-in for Minecraft's AdvancementRequirements: groups of criteria names; every group needs one of its names.
package net.minecraft.advancements;

import java.util.List;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    /** Each criterion its own group: all of them are needed. */
    public static AdvancementRequirements allOf(java.util.Collection<String> names) {
        return new AdvancementRequirements(names.stream().map(List::of).toList());
    }

    public int size() {
        return this.requirements.size();
    }

    /** How many groups have a name the test accepts. */
    public int count(Predicate<String> done) {
        int n = 0;
        for (List<String> group : this.requirements) {
            if (group.stream().anyMatch(done)) n++;
        }
        return n;
    }

    public boolean test(Predicate<String> done) {
        // With no groups this is true here, unlike the game, which gives false.
        return this.count(done) == this.requirements.size();
    }
}

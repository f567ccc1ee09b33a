// Stand-in for Minecraft's AdvancementProgress: one player's criteria met for one advancement.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        // Criteria that the new requirements no longer name stay in the map here, so they still
        // appear among the remaining or completed criteria, whereas the game's update removes
        // them.
        for (List<String> group : requirements.requirements()) {
            for (String name : group) this.criteria.computeIfAbsent(name, k -> new CriterionProgress());
        }
    }

    public boolean isDone() {
        return !this.requirements.requirements().isEmpty() && this.requirements.test(this::done);
    }

    private boolean done(String name) {
        CriterionProgress c = this.criteria.get(name);
        return c != null && c.isDone();
    }

    public boolean grantProgress(String name) {
        CriterionProgress c = this.criteria.get(name);
        if (c == null || c.isDone()) return false;
        c.grant();
        return true;
    }

    public boolean revokeProgress(String name) {
        CriterionProgress c = this.criteria.get(name);
        if (c == null || !c.isDone()) return false;
        c.revoke();
        return true;
    }

    public CriterionProgress getCriterion(String name) {
        return this.criteria.get(name);
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, CriterionProgress> e : this.criteria.entrySet()) {
            if (!e.getValue().isDone()) out.add(e.getKey());
        }
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, CriterionProgress> e : this.criteria.entrySet()) {
            if (e.getValue().isDone()) out.add(e.getKey());
        }
        return out;
    }
}

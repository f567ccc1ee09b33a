// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return this.progress.computeIfAbsent(holder, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        // Only marks the criterion in this stub; the game also grants rewards and announces a
        // completed advancement.
        return this.getOrStartProgress(holder).grantProgress(criterion);
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return this.getOrStartProgress(holder).revokeProgress(criterion);
    }
}

// Stand-in for Minecraft's CriterionProgress: whether (and when) one criterion was met.
package net.minecraft.advancements;

import java.time.Instant;

public class CriterionProgress {
    private Instant obtained;

    public boolean isDone() {
        return this.obtained != null;
    }

    public void grant() {
        this.obtained = Instant.now();
    }

    /** When the criterion was met, or null. */
    public Instant getObtained() {
        return this.obtained;
    }

    public void revoke() {
        this.obtained = null;
    }
}

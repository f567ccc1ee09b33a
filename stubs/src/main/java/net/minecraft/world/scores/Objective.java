// Stand-in for Minecraft's Objective: a named score kept on a scoreboard.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    private net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType renderType =
            net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType.INTEGER;
    private net.minecraft.network.chat.numbers.NumberFormat numberFormat;

    public net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType getRenderType() {
        return renderType;
    }

    /** The objective's own number format, or {@code fallback} when it has none. */
    public net.minecraft.network.chat.numbers.NumberFormat numberFormatOrDefault(
            net.minecraft.network.chat.numbers.NumberFormat fallback) {
        // Nothing here sets numberFormat, so fallback always comes back.
        return numberFormat != null ? numberFormat : fallback;
    }

    /** The title shown above the objective; the stand-in shows its name. */
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.literal(this.name);
    }
}

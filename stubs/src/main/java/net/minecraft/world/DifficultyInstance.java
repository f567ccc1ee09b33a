// Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place, grown from the base
// difficulty by the day, the time players spent in the chunk and the moon.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculateDifficulty(base, dayTime, chunkInhabitedTime, moonBrightness);
    }

    public Difficulty getDifficulty() {
        return this.base;
    }

    private static float calculateDifficulty(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        if (base == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = base == Difficulty.HARD;
        float scale = 0.75F;
        float byDay = clamp((dayTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
        scale += byDay;
        float local = clamp(chunkInhabitedTime / 3600000.0F, 0.0F, 1.0F) * (hard ? 1.0F : 0.75F);
        local += clamp(moonBrightness * 0.25F, 0.0F, byDay);
        if (base == Difficulty.EASY) {
            local *= 0.5F;
        }
        scale += local;
        return base.getId() * scale;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}

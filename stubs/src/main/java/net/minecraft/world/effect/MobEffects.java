// Stand-in for Minecraft's MobEffects: the status effects the project names, with their category and colour.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Effects here are unregistered direct holders, where the game's are registry entries.
 */
public class MobEffects {
    public static final Holder<MobEffect> REGENERATION = effect(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final Holder<MobEffect> HUNGER = effect(MobEffectCategory.HARMFUL, 0x587653);
    public static final Holder<MobEffect> POISON = effect(MobEffectCategory.HARMFUL, 0x87A363);
    public static final Holder<MobEffect> WITHER = effect(MobEffectCategory.HARMFUL, 0x736156);
    public static final Holder<MobEffect> FIRE_RESISTANCE = effect(MobEffectCategory.BENEFICIAL, 0xFF9900);
    public static final Holder<MobEffect> MOVEMENT_SPEED = effect(MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final Holder<MobEffect> DAMAGE_BOOST = effect(MobEffectCategory.BENEFICIAL, 0xFFC700);

    private static Holder<MobEffect> effect(MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color) {
        });
    }
}

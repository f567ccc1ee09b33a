// Stand-in for Minecraft's LivingEntity: an entity with a body and head turn and status effects.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import java.util.HashMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return this.activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any effect of the same kind and always succeeds; the game merges with an
        // existing one and can refuse.
        this.activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
    }

    // -- health and attributes ------------------------------------------------------------------

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health = (float) Attributes.MAX_HEALTH.value().getDefaultValue();
    private float absorptionAmount;

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Makes an instance on first request; the game gives null for an attribute the entity
        // lacks.
        return this.attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** Forge 47's (1.20.1) form, taking the attribute itself. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return this.getAttribute(Holder.direct(attribute));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return this.getAttribute(attribute).getValue();
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) this.getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    public float getAbsorptionAmount() {
        return this.absorptionAmount;
    }

    public int getArmorValue() {
        return (int) Math.floor(this.getAttributeValue(Attributes.ARMOR));
    }

    public HumanoidArm getMainArm() {
        // Always the right arm; the game lets a mob be left-handed.
        return HumanoidArm.RIGHT;
    }

    public ItemStack getOffhandItem() {
        return ItemStack.EMPTY;
    }

    /** What the entity holds in the hand; plain living entities hold nothing. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? ItemStack.EMPTY : this.getOffhandItem();
    }

    public ItemStack getMainHandItem() {
        return this.getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Takes the damage off the health; at none left the entity dies. False when it took none. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (this.isInvulnerableTo(source) || this.isDeadOrDying()) return false;
        // The raw amount comes off, with no armour or absorption applied as in the game.
        this.setHealth(this.getHealth() - amount);
        if (this.isDeadOrDying()) this.die(source);
        return true;
    }

    /** Dying: the stand-in removes the body at once. */
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // The game keeps the body for the death animation before removing it.
        this.discard();
    }

    @Override
    public boolean isAlive() {
        return !this.isRemoved() && this.health > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    /** Ticks since the entity died; 0 while alive. */
    public int deathTime;

    /** Adds the effect; the entity that caused it is not kept. */
    public boolean addEffect(MobEffectInstance effect, @org.jetbrains.annotations.Nullable Entity source) {
        return this.addEffect(effect);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return this.getAttribute(attribute).getBaseValue();
    }

    /** Plain living entities are never babies. */
    public boolean isBaby() {
        return false;
    }
}

// Stand-in for Minecraft's AttributeInstance: one attribute of one entity, its base value and the modifiers
// added to it (its value is the base plus their amounts).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final java.util.Map<java.util.UUID, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return this.attribute;
    }

    public double getBaseValue() {
        return this.baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() {
        // Amounts are only summed and never clamped; the game also applies each operation and
        // clamps to the attribute's range.
        double value = this.baseValue;
        for (AttributeModifier modifier : this.modifiers.values()) {
            value += modifier.getAmount();
        }
        return value;
    }

    /** Adds a modifier that is not saved; one whose id is already there is refused, as the game does. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (this.modifiers.putIfAbsent(modifier.getId(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void removeModifier(java.util.UUID id) {
        this.modifiers.remove(id);
    }
}

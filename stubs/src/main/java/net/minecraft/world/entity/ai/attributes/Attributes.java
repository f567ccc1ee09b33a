// Stand-in for Minecraft's Attributes: the attributes the project reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    /**
     * Direct holders with no range, unlike the game's registered ones, whose values are clamped to
     * each attribute's bounds.
     */
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0));

    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("attribute.name.generic.armor", 0.0));

    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.player.block_interaction_range", 4.5));

    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.generic.movement_speed", 0.1));

    public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new Attribute("attribute.name.generic.jump_strength", 0.42));

    static {
        // Each is listed in the attribute registry under its 1.21 id.
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE, "generic.max_health", MAX_HEALTH.value());
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE, "generic.armor", ARMOR.value());
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE, "player.block_interaction_range", BLOCK_INTERACTION_RANGE.value());
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE, "generic.movement_speed", MOVEMENT_SPEED.value());
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE, "generic.jump_strength", JUMP_STRENGTH.value());
    }
}

// Stand-in for Minecraft 1.20.1's AttributeModifier (as Forge 47 has it): an amount added to an attribute,
// known by its id.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getId() {
        return this.id;
    }

    public double getAmount() {
        return this.amount;
    }

    public enum Operation {
        /**
         * Only ADDITION here; the game also has MULTIPLY_BASE and MULTIPLY_TOTAL.
         */
        ADDITION
    }
}

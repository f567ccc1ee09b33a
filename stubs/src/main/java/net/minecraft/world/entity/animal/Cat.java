// Stand-in for Minecraft's Cat: a tameable cat with its coat, lying down or not.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Cat extends TamableAnimal {
    @Nullable private Holder<CatVariant> variant;
    private boolean lying;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    public void setVariant(Holder<CatVariant> variant) {
        this.variant = variant;
    }

    public void setLying(boolean lying) {
        this.lying = lying;
    }
}

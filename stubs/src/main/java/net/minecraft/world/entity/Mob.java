// Stand-in for Minecraft's Mob: a living entity with a mind of its own (goals), such as animals and monsters;
// one can be held on a lead.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity implements Leashable {
    @Nullable
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** Who holds this mob's lead; null when it is free. */
    @Override
    @Nullable
    public Entity getLeashHolder() {
        return this.leashHolder;
    }

    @Override
    public void setLeashedTo(Entity holder, boolean broadcastPacket) {
        this.leashHolder = holder;
    }

    private boolean noAi;

    /** A mob with no AI stands where it is put. */
    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }
}

package dev.galvimex.slate.server.mixin.server;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_3445;
import net.minecraft.class_3469;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The raw counters behind every vanilla statistic a player has. */
@Mixin(class_3469.class)
public interface StatsCounterAccessor {

    /**
     * The live counter map, not a copy; writing to it changes the player's stats.
     */
    @Accessor("field_15431")
    Object2IntMap<class_3445<?>> slateServer$stats();
}

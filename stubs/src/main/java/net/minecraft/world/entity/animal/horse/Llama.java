// Stand-in for Minecraft's Llama: a horse-like animal that carries chests.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Extends AbstractHorse here; the game's Llama is an AbstractChestedHorse.
 */
public class Llama extends AbstractHorse {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }
}

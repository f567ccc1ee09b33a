package dev.galvimex.slate.teams.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galvimex.slate.teams.server.protect.LandGuard;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps explosions from taking the blocks, and hurting the entities other than players, on land
 * whose explosions rule is off.
 */
@Mixin(Explosion.class)
public abstract class FabricExplosionMixin {

    /**
     * Shadowed so the guard can look up claims in the blast's own level.
     */
    @Shadow @Final
    private Level level;

    @Shadow @Final
    private ObjectArrayList<BlockPos> toBlow;

    /**
     * Where the blast has listed its blocks and gathers the entities it reaches: the point where
     * Forge and NeoForge post their detonate event.
     */
    @ModifyExpressionValue(method = "explode", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private List<Entity> slateTeams$spareClaimedBlocks(List<Entity> entities) {
        // By this call the block list is complete, so pruning it here removes those blocks before
        // any are broken. The entity list is pruned in place and returned as the same object.
        LandGuard.filterExplosion(this.level, this.toBlow, entities);
        return entities;
    }
}

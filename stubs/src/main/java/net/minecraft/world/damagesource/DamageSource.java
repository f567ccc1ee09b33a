// Stand-in for Minecraft's DamageSource: what hurt an entity, with the damage-type tags it carries.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * is only checks the tag set given here, not a registered damage type.
 */
public class DamageSource {
    private final String msgId;
    private final Set<TagKey<DamageType>> tags;
    @Nullable private final Entity entity;

    public DamageSource(String msgId, Set<TagKey<DamageType>> tags, @Nullable Entity entity) {
        this.msgId = msgId;
        this.tags = tags;
        this.entity = entity;
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}

// Stand-in for Minecraft's ChunkMap: the server's chunk holder, with its table of tracked entities by network id.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class ChunkMap {
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    /** Starts tracking an entity that entered the level: the level's players see it, and a player sees the rest. */
    void addEntity(Entity entity) {
        // An entity already tracked is skipped here; the game throws IllegalStateException
        // instead.
        if (entityMap.containsKey(entity.getId())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.getId(), tracked);
        // Every player in the level sees it, whatever the distance.
        tracked.updatePlayers(((ServerLevel) entity.level()).players());
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) other.updatePlayers(List.of(player));
        }
    }

    /** Stops tracking an entity that left the level; a player that left sees nothing here any more. */
    void removeEntity(Entity entity) {
        entityMap.remove(entity.getId());
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) other.seenBy.remove(player);
        }
    }

    /** One entity and the players that see it. */
    class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /** Lets each listed player see the entity, except the entity itself. */
        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                if (player != entity) seenBy.add(player);
            }
        }
    }
}

// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket: the advancements the server adds and removes
// on the client, the progress it sends, and whether the client starts over first.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's packet, this class does not implement Packet.
 */
public class ClientboundUpdateAdvancementsPacket {
    private final boolean reset;
    private final List<AdvancementHolder> added;
    private final Set<ResourceLocation> removed;
    private final Map<ResourceLocation, AdvancementProgress> progress;

    public ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added,
                                               Set<ResourceLocation> removed, Map<ResourceLocation, AdvancementProgress> progress) {
        this.reset = reset;
        this.added = List.copyOf(added);
        this.removed = Set.copyOf(removed);
        this.progress = Map.copyOf(progress);
    }

    public boolean shouldReset() {
        return reset;
    }

    public List<AdvancementHolder> getAdded() {
        return added;
    }

    public Set<ResourceLocation> getRemoved() {
        return removed;
    }

    public Map<ResourceLocation, AdvancementProgress> getProgress() {
        return progress;
    }
}

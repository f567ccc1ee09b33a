// Stand-in for Minecraft's ClientAdvancements: the advancements and progress the server has told the client of.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private AdvancementHolder selectedTab;

    public AdvancementTree getTree() {
        return this.tree;
    }

    /** The holders the server has sent, by id: the tree is built from them. */
    private final Map<net.minecraft.resources.ResourceLocation, AdvancementHolder> holders = new java.util.LinkedHashMap<>();

    /** Applies what the server sent: a fresh start when it says so, the advancements added and removed, and progress. */
    public void update(net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket packet) {
        if (packet.shouldReset()) {
            this.holders.clear();
            this.progress.clear();
        }
        for (net.minecraft.resources.ResourceLocation id : packet.getRemoved()) {
            AdvancementHolder gone = this.holders.remove(id);
            if (gone != null) this.progress.remove(gone);
        }
        for (AdvancementHolder holder : packet.getAdded()) this.holders.put(holder.id(), holder);
        this.tree.clear();
        this.tree.addAll(this.holders.values());
        for (Map.Entry<net.minecraft.resources.ResourceLocation, AdvancementProgress> e : packet.getProgress().entrySet()) {
            AdvancementHolder holder = this.holders.get(e.getKey());
            if (holder == null) continue;
            AdvancementProgress p = e.getValue();
            p.update(holder.value().requirements());
            this.progress.put(holder, p);
        }
    }

    /** Shows the tab of {@code tab} (a root) in the advancements screen; {@code tellServer} is for the server's record. */
    public void setSelectedTab(AdvancementHolder tab, boolean tellServer) {
        // This stub ignores tellServer; the game then tells the server which tab was opened, and
        // tells its listener.
        this.selectedTab = tab;
    }
}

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
}

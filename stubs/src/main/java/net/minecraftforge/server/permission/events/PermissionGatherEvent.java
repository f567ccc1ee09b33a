// Stand-in for Forge's PermissionGatherEvent: Nodes is posted once so mods register their permission nodes.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... nodes) {
            Collections.addAll(this.nodes, nodes);
        }
    }
}

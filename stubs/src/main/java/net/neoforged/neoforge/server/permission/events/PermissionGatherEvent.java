// Stand-in for NeoForge's PermissionGatherEvent: Nodes is posted once so mods register their permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends net.neoforged.bus.api.Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... nodes) {
            Collections.addAll(this.nodes, nodes);
        }
    }
}

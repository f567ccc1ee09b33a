// Stand-in for Forge's PermissionAPI: asks the active permission handler; the stand-in has only the default
// handler, which answers each node's default resolver.
package net.minecraftforge.server.permission;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import net.minecraftforge.server.permission.handler.DefaultPermissionHandler;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private PermissionAPI() {
    }

    public static ResourceLocation getActivePermissionHandler() {
        return DefaultPermissionHandler.IDENTIFIER;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        // Nodes never registered are not refused here, unlike Forge.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}

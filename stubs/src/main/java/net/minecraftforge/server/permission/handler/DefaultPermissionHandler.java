// Stand-in for Forge's DefaultPermissionHandler: the built-in handler, which answers each node's default.
package net.minecraftforge.server.permission.handler;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPermissionHandler {
    public static final ResourceLocation IDENTIFIER = ResourceLocation.fromNamespaceAndPath("forge", "default_handler");

    private DefaultPermissionHandler() {
    }
}

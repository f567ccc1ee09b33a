// Stand-in for NeoForge's DefaultPermissionHandler: the built-in handler, which answers each node's default.
package net.neoforged.neoforge.server.permission.handler;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPermissionHandler {
    public static final ResourceLocation IDENTIFIER = ResourceLocation.fromNamespaceAndPath("neoforge", "default_handler");

    private DefaultPermissionHandler() {
    }
}

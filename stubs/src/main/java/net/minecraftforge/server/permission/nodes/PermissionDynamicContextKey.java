// Stand-in for Forge's PermissionDynamicContextKey: the name and type of a dynamic context fact.
package net.minecraftforge.server.permission.nodes;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name) {
}

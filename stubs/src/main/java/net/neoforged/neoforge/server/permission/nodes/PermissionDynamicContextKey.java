// Stand-in for NeoForge's PermissionDynamicContextKey: the name and type of a dynamic context fact.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name) {
}

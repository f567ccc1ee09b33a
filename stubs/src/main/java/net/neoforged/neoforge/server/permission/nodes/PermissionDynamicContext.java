// Stand-in for NeoForge's PermissionDynamicContext: extra facts a permission question carries.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(PermissionDynamicContextKey<T> key, T value) {
}

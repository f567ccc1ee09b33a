// Stand-in for Forge's PermissionDynamicContext: extra facts a permission question carries.
package net.minecraftforge.server.permission.nodes;

public record PermissionDynamicContext<T>(PermissionDynamicContextKey<T> key, T value) {
}

package dev.galvimex.slate.server.platform;

import dev.galvimex.slate.core.platform.Services;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The server things modules ask the platform for, so none of them touch the platform's
 * implementation directly.
 *
 * <p>{@link Services#load} finds the implementation on the classpath.
 */
public interface ServerPlatform {

    static ServerPlatform get() {
        // Looked up on every call, including each external permission check.
        return Services.load(ServerPlatform.class);
    }

    /**
     * The permission plugins to resolve foreign nodes through, or {@code null} to resolve none.
     */
    @Nullable String externalPermissions();

    /**
     * Resolves {@code node} for the player through the foreign permission plugins, or {@code null}
     * if nothing settles it (then the caller's own role system answers).
     */
    @Nullable Boolean externalPermission(class_3222 player, String node);

    /**
     * Whether this player is a fakeplayer.
     */
    boolean isFakePlayer(class_1657 player);
}

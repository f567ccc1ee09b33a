// Stand-in for Forge's PacketDistributor: where a channel sends a payload, to one player's client or to the server.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor<T> {
    /** To one player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    /** From the client to the server. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);

    private final boolean toServer;

    private PacketDistributor(boolean toServer) {
        this.toServer = toServer;
    }

    public PacketTarget with(T target) {
        return new PacketTarget(toServer, target instanceof ServerPlayer player ? player : null);
    }

    public PacketTarget noArg() {
        return new PacketTarget(toServer, null);
    }

    /** A destination: the server, or a player's client. */
    public static final class PacketTarget {
        final boolean toServer;
        final @Nullable ServerPlayer player;

        PacketTarget(boolean toServer, @Nullable ServerPlayer player) {
            this.toServer = toServer;
            this.player = player;
        }
    }
}

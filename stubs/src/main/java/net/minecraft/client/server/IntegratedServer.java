// Stand-in for Minecraft's IntegratedServer: the server a client runs for the world it plays in; the launcher
// starts one for its client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess.Frozen registryAccess, Holder<DimensionType> overworldType, Path worldDir) {
        super(registryAccess, overworldType, worldDir);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}

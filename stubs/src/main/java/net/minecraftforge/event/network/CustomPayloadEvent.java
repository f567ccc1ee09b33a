// Stand-in for Forge's CustomPayloadEvent: its Context tells a payload's handler which side it runs on and, on the
// server, who sent the payload.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static final class Context {
        private final @Nullable ServerPlayer sender;
        private final boolean serverSide;
        private boolean handled;

        public Context(@Nullable ServerPlayer sender, boolean serverSide) {
            this.sender = sender;
            this.serverSide = serverSide;
        }

        /** On the server, the player who sent the payload; null on the client. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }

        public boolean isServerSide() {
            return serverSide;
        }

        /**
         * Runs the work on the receiving side's game thread. The stand-in hands payloads over on that thread already,
         * so it runs at once.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }
    }
}

// Stand-in for Forge's ClientPlayerNetworkEvent: posted on the game bus when the client has joined a server
// (LoggingIn) and when it leaves it (LoggingOut).
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's also gives the player and game mode.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(ClientPacketListener connection) {
            super(connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(ClientPacketListener connection) {
            super(connection);
        }
    }
}

// Stand-in for Simple Voice Chat's ClientManager: the client's voice chat state holders.
package de.maxhenkel.voicechat.voice.client;

/** The client's voice chat managers. */
public final class ClientManager {
    private static final ClientGroupManager GROUP_MANAGER = new ClientGroupManager();
    private static final ClientPlayerStateManager PLAYER_STATE_MANAGER = new ClientPlayerStateManager();

    private ClientManager() {}

    public static ClientGroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public static ClientPlayerStateManager getPlayerStateManager() {
        return PLAYER_STATE_MANAGER;
    }
}

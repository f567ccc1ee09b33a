package dev.galvimex.slate.menu.port;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/* Ping state per ServerData, kept in a synchronized WeakHashMap instead of a
 * field on the vanilla class, so entries vanish with their ServerData.
 * Entries without a recorded state read as INITIAL. */
public final class ServerStates {
    public enum State {INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL}

    /**
     * Weak keys let a state disappear once its ServerData is collected; the synchronized wrapper
     * lets ping threads and the render thread share the map.
     */
    private static final Map<ServerData, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private ServerStates() {
    }

    /**
     * No entry, whether never set or already collected, reads as INITIAL.
     */
    public static State state(ServerData data) {
        State s = STATES.get(data);
        return s == null ? State.INITIAL : s;
    }

    public static void setState(ServerData data, State state) {
        STATES.put(data, state);
    }

    public static boolean isRealm(ServerData data) {
        Minecraft mc = Minecraft.m_91087_();
        // Identity comparison, not equals, is used, so only the exact ServerData instance the
        // client currently holds counts; null is always false.
        return data != null && data == mc.m_91089_() && mc.m_91294_();
    }
}

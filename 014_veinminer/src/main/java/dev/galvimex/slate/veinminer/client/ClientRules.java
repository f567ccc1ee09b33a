package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * The rules the server sent, or the local config in singleplayer, and whether this
 * client may use them.
 */
public final class ClientRules {

    private static @Nullable VeinServerConfig synced;
    private static @Nullable VeinRules compiled;
    private static boolean allowed;
    private static boolean heard;

    /** Bumped whenever the answer can have changed, so anything cached against it knows to let go. */
    private static int version;

    static void accept(VeinNet.Rules payload) {
        VeinServerConfig c = JsonWire.decode(payload.data(), VeinServerConfig.class);

        // A payload that does not decode leaves no synced config, so get() returns null while
        // heard stays true.
        synced = c == null ? null : c.sanitize();
        // The compiled rules belong to the previous config and are rebuilt lazily by get().
        compiled = null;
        allowed = payload.allowed();
        heard = true;
        version++;
    }

    static void clear() {
        synced = null;
        compiled = null;
        allowed = false;
        heard = false;
        version++;
    }

    /** The rules in force right now, or {@code null} if the server has not sent any. */
    public static @Nullable VeinRules get() {
        // Before any payload, even singleplayer returns null, so nothing runs until the server has
        // spoken.
        if (!heard) return null;

        // Singleplayer uses the local rules directly.
        if (local()) return VeinRules.local();

        VeinServerConfig c = synced;
        if (c == null) return null;

        // Compiled once per accepted payload; accept and clear reset it.
        if (compiled == null) compiled = VeinRules.of(c);
        return compiled;
    }

    /** The config behind {@link #get()}, or {@code null} if none was synced. */
    public static @Nullable VeinServerConfig config() {
        if (local()) return VeinServerConfig.get();
        return synced;
    }

    public static boolean local() {
        return Minecraft.getInstance().hasSingleplayerServer();
    }

    /**
     * True when this client is connected to a server that has the mod's state channel.
     */
    public static boolean serverHasMod() {
        return Minecraft.getInstance().getConnection() != null
                && SlateNetwork.get().serverHasChannel(VeinNet.State.TYPE);
    }

    /** True when rules are in force, the server allowed this player, and the rules are enabled. */
    public static boolean allowed() {
        VeinRules r = get();
        // All three must hold; an allowed player with disabled rules gets false.
        return r != null && allowed && r.enabled;
    }

    /** True once the server has been heard from this session. */
    public static boolean heard() {
        return heard;
    }

    public static int version() {
        // In singleplayer the local config version is folded in, so a local config change also
        // changes the value, e.g. 2 * 31 + 5 = 67.
        return local() ? version * 31 + VeinServerConfig.version() : version;
    }

    private ClientRules() {
    }
}

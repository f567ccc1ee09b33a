package dev.galvimex.slate.menu.client.pause;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * What the pause and death screens say about leaving the world: whether it is a single-player
 * world, its name and dimension, the question the leave confirmation asks, and the deferral that
 * lets a click finish before the world is left.
 */
public final class PauseActions {

    private PauseActions() {
    }

    /** Runs {@code action} once the click that asked for it is done, on the game thread's next pass. */
    public static void afterClick(Runnable action) {
        // tell always queues the task, even on the game thread, so the action never runs inside
        // the click handler that asked for it.
        Minecraft.getInstance().tell(action);
    }

    /** Whether the world runs in this client (leaving saves it) rather than on a server. */
    public static boolean singleplayer() {
        return Minecraft.getInstance().hasSingleplayerServer();
    }

    /** The single-player world's name, or the server's; empty outside a world. */
    public static String worldName() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // The integrated server is checked first, so a single-player world always reports its
        // level name and never a server entry.
        if (server != null) return server.getWorldData().getLevelName();
        ServerData data = mc.getCurrentServer();
        return data != null ? data.name : "";
    }

    /** The player's dimension as a name ("Overworld", a modded id), or null outside a world. */
    public static @Nullable Component dimension() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        ResourceLocation id = mc.level.dimension().location();
        // Vanilla dimensions read as words, so minecraft:the_end shows as "The End". Any other
        // namespace shows the full id unchanged.
        return Component.literal(id.getNamespace().equals("minecraft") ? plain(id.getPath()) : id.toString());
    }

    /** The leave confirmation's question: saving and quitting a single-player world, or disconnecting. */
    public static Component leaveQuestion(boolean singleplayer) {
        return Component.translatable(singleplayer ? "slate_menu.pause.leave.save" : "slate_menu.pause.leave.disconnect");
    }

    /** {@code the_nether} as "The Nether". */
    private static String plain(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            // Doubled or leading underscores leave empty pieces, so "a__b" gives "A B" with one
            // space.
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // Only the first letter is raised; the rest of the word keeps its case.
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}

/*
 * Holds the checks that the Forge and NeoForge start tests share, each run against a game its own
 * test launched with --loader. keysAndWorldFrames registers listeners into one list, feeds key and
 * shot lines, and compares the recorded order. payloadsTravelBothWays registers a two-way payload
 * whose server handler replies, sends it once, runs a tick, and compares what each side heard.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.SlateNetwork;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** What the Forge and NeoForge start tests check, the same under each: core's @Mod classes are the only glue. */
final class LoaderStart {
    private LoaderStart() {}

    /**
     * Each loader gets its own temporary world folder, named after the loader.
     */
    static Launcher launch(String loader) throws IOException {
        return Launcher.launch("--loader", loader,
                "--world", Files.createTempDirectory("slate-core-" + loader).resolve("world").toString());
    }

    /** F-keys pressed in the game reach KEY_PRESSED, other keys do not; a drawn frame fires both world events. */
    static void keysAndWorldFrames(Launcher game) throws IOException {
        List<String> heard = new ArrayList<>();
        SlateEvents.KEY_PRESSED.register((key, scancode, modifiers) -> heard.add("key " + key));
        SlateRenderEvents.AFTER_TRANSLUCENT.register(c -> heard.add("translucent"));
        SlateRenderEvents.AFTER_LEVEL.register(c -> heard.add("level " + (c.camera().getEntity() != null)));
        game.input("key F6");
        game.input("key G");
        game.input("shot " + Files.createTempDirectory("slate-core-shot").resolve("frame.png"));
        // Only F6 is recorded, as GLFW key code 295, and G is not. The shot draws one frame,
        // firing translucent before level, and the level event sees a camera entity.
        assertEquals(List.of("key 295", "translucent", "level true"), heard);
    }

    /** A payload goes to the server, which answers the sender; each handler runs on its side. */
    static void payloadsTravelBothWays(Launcher game) {
        List<String> got = new ArrayList<>();
        SlateNetwork net = SlateNetwork.get();
        net.register(Count.TYPE, Count.CODEC, Flow.BOTH, (count, ctx) -> {
            got.add((ctx.isClient() ? "client " : "server ") + count.n());
            // The server answers the sender with n + 1, so a 1 sent up comes back as 2 and tells
            // the two handlers apart.
            if (!ctx.isClient()) net.sendToPlayer(ctx.sender(), new Count(count.n() + 1));
        });
        assertTrue(net.serverHasChannel(Count.TYPE));
        // The single player in the integrated server's list must be able to receive the channel
        // before anything is sent.
        assertTrue(net.canSendToPlayer(
                Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0), Count.TYPE));
        net.sendToServer(new Count(1));
        // One tick is expected to carry both the request and the reply.
        game.input("tick");
        assertEquals(List.of("server 1", "client 2"), got);
    }

    record Count(int n) implements CustomPacketPayload {
        static final Type<Count> TYPE = new Type<>(Slate.id("test_count"));
        /**
         * The wire form is just the one int.
         */
        static final StreamCodec<io.netty.buffer.ByteBuf, Count> CODEC = ByteBufCodecs.INT.map(Count::new, Count::n);

        public Type<Count> type() { return TYPE; }
    }
}

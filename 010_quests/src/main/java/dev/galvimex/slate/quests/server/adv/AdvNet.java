package dev.galvimex.slate.quests.server.adv;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.dev.AdvClient;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.server.BookDoor;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * One round trip between the quest book and the server: the open book asks what the
 * world's advancement trees are, or what a conversion would make, and the server says.
 */
public final class AdvNet {
    public static final String TREES = "trees";
    public static final String PREVIEW = "preview";
    public static final String CONVERT = "convert";
    public static final String UNDO = "undo";

    // What the answer codec accepts, and the most an answer is allowed to carry.
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Kept under MAX_BYTES so that the whole Answer, id, code and args included, stays under what
     * the codec will take; 63 * 16384 is 1,032,192 bytes.
     */
    private static final int MAX_SEND = 63 * 16384;

    public static synchronized void register() {
        // Registering twice would put two handlers on the same packet type, so only the first call
        // does anything.
        if (registered) return;
        registered = true;
        SlateNetwork net = SlateNetwork.get();
        // The client asks, the server answers the player that asked.
        net.register(Ask.TYPE, Ask.CODEC, Flow.C2S, (p, ctx) -> {
            // Only a packet that came from a player is answered; the answer goes back to that one
            // sender.
            if (ctx.sender() != null) onAsk(ctx.sender(), p);
        });
        net.register(Answer.TYPE, Answer.CODEC, Flow.S2C, (p, ctx) -> {
            if (SlatePlatform.get().isClient()) ClientSide.answer(p);
        });
    }

    /** The server side: answer one question from one player, or send back why no. */
    private static void onAsk(ServerPlayer player, Ask p) {
        AdvService.Result r;
        byte[] data;
        try {
            r = act(player, p.op(), p.args());
        } catch (Exception e) {
            // A stranger's arguments must never take down the thread that answers them.
            SlateQuests.LOGGER.error("[Slate Quests] the request \"{}\" of {} about advancement trees failed",
                    p.op(), player.getGameProfile().getName(), e);
            // The code sent back is "invalid" rather than the exception, so nothing of the
            // server's state reaches the client.
            r = AdvService.Result.fail("invalid");
        }
        SlateNetwork net = SlateNetwork.get();
        // A client without the answer channel gets nothing, but the request has still been carried
        // out by then.
        if (!net.canSendToPlayer(player, Answer.TYPE)) return;
        data = r.data() == null ? new byte[0] : JsonWire.encode(BookJson.GSON, r.data());
        if (data.length > MAX_SEND) {
            // Huge trees (thousands of advancements) can make the answer bigger than can be
            // sent. Say so, rather than send a packet the wire will throw away.
            SlateQuests.LOGGER.warn("[Slate Quests] the answer to \"{}\" about advancement trees is {} bytes, more than can be sent",
                    p.op(), data.length);
            r = AdvService.Result.fail(AdvService.TOO_BIG);
            data = new byte[0];
        }
        // No more args, and none longer, than the answer codec accepts.
        List<String> args = new ArrayList<>();
        // Longer args are cut to 256 characters and any past the eighth are dropped, so the Answer
        // codec never refuses to write them.
        for (String a : r.args()) if (args.size() < 8) args.add(a.length() > 256 ? a.substring(0, 256) : a);
        net.sendToPlayer(player, new Answer(p.id(), r.ok(), r.code(), args, data));
    }

    /** Perform the request, if the quests are running and the player may edit them. */
    private static AdvService.Result act(ServerPlayer player, String op, CompoundTag args) {
        MinecraftServer server = BookDoor.server();
        if (server == null || !BookDoor.running()) return AdvService.Result.fail("disabled");
        if (!BookDoor.mayEdit(player)) return AdvService.Result.fail("no_permission");
        switch (op) {
            case TREES:
                return AdvService.Result.ok(AdvService.trees(server));
            case PREVIEW:
                return AdvService.preview(server, args.getString("root"), options(args));
            case CONVERT: {
                List<String> roots = new ArrayList<>();
                ListTag rl = args.getList("roots", Tag.TAG_STRING);
                // At most 512 roots are read, however many the packet holds.
                for (int i = 0; i < rl.size() && i < 512; i++) roots.add(rl.getString(i));
                return AdvService.convert(server, roots, options(args));
            }
            case UNDO:
                return AdvService.undo(server);
            default:
                return AdvService.Result.fail("unknown");
        }
    }

    private static AdvOptions options(CompoundTag args) {
        AdvOptions o = null;
        String json = args.getString("options");
        // Options of 200,000 characters or more are ignored without being parsed, and so are JSON
        // that does not parse or a null result; both fall back to the defaults.
        if (!json.isEmpty() && json.length() < 200_000) {
            try { o = BookJson.GSON.fromJson(json, AdvOptions.class); } catch (RuntimeException ignored) {}
        }
        // Defaults pass through sanitize as well, so every caller gets the same allowed shapes.
        return (o == null ? new AdvOptions() : o).sanitize();
    }

    private AdvNet() {}

    /** A question from the book about the advancement trees of this world. */
    public record Ask(int id, String op, CompoundTag args) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Ask> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("quests_adv_ask"));
        public static final StreamCodec<ByteBuf, Ask> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Ask::id,
                ByteBufCodecs.stringUtf8(32), Ask::op,
                ByteBufCodecs.COMPOUND_TAG, Ask::args,
                Ask::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The answer the server passes back. {@code data} is the encoded JSON of the answer. */
    public record Answer(int id, boolean ok, String code, List<String> args, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Answer> TYPE =
                new CustomPacketPayload.Type<>(Slate.id("quests_adv_answer"));
        public static final StreamCodec<ByteBuf, Answer> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Answer::id,
                ByteBufCodecs.BOOL, Answer::ok,
                ByteBufCodecs.stringUtf8(64), Answer::code,
                ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(8)), Answer::args,
                ByteBufCodecs.byteArray(MAX_BYTES), Answer::data,
                Answer::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-only, behind {@link SlatePlatform#isClient()}, so the server never loads it. */
    private static final class ClientSide {
        static void answer(Answer p) { AdvClient.onAnswer(p); }
    }

    private static boolean registered;
}

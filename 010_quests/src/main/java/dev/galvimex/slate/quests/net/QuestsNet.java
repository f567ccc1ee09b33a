package dev.galvimex.slate.quests.net;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.server.QuestsServer;
import dev.galvimex.slate.quests.server.adv.AdvNet;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The quest book's traffic: the compact state, the action endpoint and its result.
 *
 * <p>Every action is server-authoritative: {@code (request, op, args)} in,
 * {@code (request, code, args)} out.
 */
public final class QuestsNet {

    /** Upper bound of one byte-array field on the wire. */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Guarded by the synchronized register, so concurrent callers register the payloads once.
     */
    private static boolean registered;

    /** Registers every quest payload once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        SlateNetwork net = SlateNetwork.get();

        // Only the server side answers actions; a packet with no sender is dropped rather than
        // run.
        net.register(Action.TYPE, Action.CODEC, Flow.C2S,
            (p, ctx) -> { if (ctx.sender() != null) QuestsServer.onAction(ctx.sender(), p); });
        // S2C handlers check client() so a dedicated server never loads the client-only classes
        // inside ClientSide.
        net.register(BookStart.TYPE, BookStart.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.bookStart(p); });
        net.register(ChapterData.TYPE, ChapterData.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.chapter(p); });
        net.register(ChapterGone.TYPE, ChapterGone.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.chapterGone(p); });
        net.register(BookEnd.TYPE, BookEnd.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.bookEnd(p); });
        net.register(Progress.TYPE, Progress.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.progress(p); });
        net.register(Happened.TYPE, Happened.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.happened(p); });
        net.register(Result.TYPE, Result.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.result(p); });
        net.register(OpenBook.TYPE, OpenBook.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.open(p); });
        net.register(Notice.TYPE, Notice.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.notice(p); });
        net.register(Words.TYPE, Words.CODEC, Flow.S2C,
            (p, ctx) -> { if (client()) ClientSide.words(p); });

        // Advancement payloads are registered in the same one-time pass, so calling register again
        // never repeats them.
        AdvNet.register();
    }

    private static boolean client() {
        return SlatePlatform.get().isClient();
    }

    /** Sends {@code payload} to {@code player} only if their client can receive it. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Skipping players whose client lacks the channel lets clients without the mod stay
        // connected.
        SlateNetwork net = SlateNetwork.get();
        if (net.canSendToPlayer(player, payload.type())) net.sendToPlayer(player, payload);
    }

    /** True when {@code player}'s client can receive the quest book payloads. */
    public static boolean has(ServerPlayer player) {
        // BookStart stands in for the whole set because every quest payload is registered
        // together.
        return SlateNetwork.get().canSendToPlayer(player, BookStart.TYPE);
    }

    // ---- payloads -------------------------------------------------------------------

    /** Client → server: run {@code op} with {@code args}; {@code request} is echoed in the result. */
    public record Action(int request, String op, CompoundTag args) implements CustomPacketPayload {
        /**
         * The op string is capped at 48 characters on decode; a longer one fails to decode, so new
         * op ids must fit.
         */
        public static final Type<Action> TYPE = new Type<>(Slate.id("quests_action"));
        public static final StreamCodec<ByteBuf, Action> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Action::request,
            ByteBufCodecs.stringUtf8(48), Action::op,
            ByteBufCodecs.COMPOUND_TAG, Action::args,
            Action::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: the book before its chapters - head and the count to await. */
    public record BookStart(byte[] head, int chapters, boolean editor) implements CustomPacketPayload {
        /**
         * A book arrives as BookStart, then one ChapterData per chapter, then BookEnd; chapters
         * tells the client how many to wait for.
         */
        public static final Type<BookStart> TYPE = new Type<>(Slate.id("quests_book_start"));
        /**
         * The head is limited to MAX_BYTES, 2 MiB; a larger array fails to encode or decode, so a
         * big book must stay under it.
         */
        public static final StreamCodec<ByteBuf, BookStart> CODEC = StreamCodec.composite(
            ByteBufCodecs.byteArray(MAX_BYTES), BookStart::head,
            ByteBufCodecs.VAR_INT, BookStart::chapters,
            ByteBufCodecs.BOOL, BookStart::editor,
            BookStart::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: one chapter's encoded bytes. */
    public record ChapterData(String id, byte[] chapter) implements CustomPacketPayload {
        public static final Type<ChapterData> TYPE = new Type<>(Slate.id("quests_chapter"));
        /**
         * The id is capped at 64 characters, matching ChapterGone and OpenBook.chapter, so chapter
         * ids must fit in 64.
         */
        public static final StreamCodec<ByteBuf, ChapterData> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ChapterData::id,
            ByteBufCodecs.byteArray(MAX_BYTES), ChapterData::chapter,
            ChapterData::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: a chapter was removed from the book. */
    public record ChapterGone(String id) implements CustomPacketPayload {
        public static final Type<ChapterGone> TYPE = new Type<>(Slate.id("quests_chapter_gone"));
        public static final StreamCodec<ByteBuf, ChapterGone> CODEC =
            ByteBufCodecs.stringUtf8(64).map(ChapterGone::new, ChapterGone::id);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: the end of a book transfer, with the book's revision. */
    public record BookEnd(long revision) implements CustomPacketPayload {
        public static final Type<BookEnd> TYPE = new Type<>(Slate.id("quests_book_end"));
        /**
         * VAR_LONG keeps small revisions down to a byte or two.
         */
        public static final StreamCodec<ByteBuf, BookEnd> CODEC =
            ByteBufCodecs.VAR_LONG.map(BookEnd::new, BookEnd::revision);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: the player's progress - full when {@code reset}, else the changed
     *  quests only. */
    public record Progress(boolean reset, byte[] states) implements CustomPacketPayload {
        public static final Type<Progress> TYPE = new Type<>(Slate.id("quests_progress"));
        /**
         * A reset replaces all the client's progress; without it, these states are merged into
         * what the client already holds.
         */
        public static final StreamCodec<ByteBuf, Progress> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Progress::reset,
            ByteBufCodecs.byteArray(MAX_BYTES), Progress::states,
            Progress::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: something happened - {@code kind} of {@code subject}, by {@code who}. */
    public record Happened(String kind, String subject, String who) implements CustomPacketPayload {
        /**
         * These constants are the values sent in kind, which is capped at 32 characters.
         */
        public static final String QUEST_DONE = "quest";
        public static final String CHAPTER_DONE = "chapter";
        public static final String UNLOCKED = "unlocked";

        public static final Type<Happened> TYPE = new Type<>(Slate.id("quests_happened"));
        public static final StreamCodec<ByteBuf, Happened> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32), Happened::kind,
            ByteBufCodecs.stringUtf8(160), Happened::subject,
            ByteBufCodecs.stringUtf8(64), Happened::who,
            Happened::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: an action's answer for {@code request} - {@code code} is one of the
     *  {@link QuestOps} result codes, {@code args} its positional parts. */
    public record Result(int request, boolean ok, String code, List<String> args) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Slate.id("quests_result"));
        /**
         * Args are capped at 8 entries of 256 characters each, so fail must never be given more
         * than 8 args.
         */
        public static final StreamCodec<ByteBuf, Result> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Result::request,
            ByteBufCodecs.BOOL, Result::ok,
            ByteBufCodecs.stringUtf8(64), Result::code,
            ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(8)), Result::args,
            Result::new);

        /**
         * Success always carries OK and no args.
         */
        public static Result ok(int request) {
            return new Result(request, true, QuestOps.OK, List.of());
        }

        /**
         * List.of rejects null elements, so every arg passed to fail must be non-null.
         */
        public static Result fail(int request, String code, String... args) {
            return new Result(request, false, code, List.of(args));
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: open the book at a chapter and/or quest; an empty string means none. */
    public record OpenBook(String chapter, String quest) implements CustomPacketPayload {
        /**
         * Empty strings stand for no chapter or quest because the string codec cannot carry null.
         */
        public static final Type<OpenBook> TYPE = new Type<>(Slate.id("quests_open"));
        public static final StreamCodec<ByteBuf, OpenBook> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), OpenBook::chapter,
            ByteBufCodecs.stringUtf8(160), OpenBook::quest,
            OpenBook::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: a notice with title, text and icon. */
    public record Notice(String title, String text, String icon) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = new Type<>(Slate.id("quests_notice"));
        public static final StreamCodec<ByteBuf, Notice> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(256), Notice::title,
            ByteBufCodecs.stringUtf8(1024), Notice::text,
            ByteBufCodecs.stringUtf8(512), Notice::icon,
            Notice::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: the quest text for {@code locale}, as raw bytes. */
    public record Words(String locale, byte[] words) implements CustomPacketPayload {
        public static final Type<Words> TYPE = new Type<>(Slate.id("quests_words"));
        /**
         * The locale is capped at 32 characters and the text at MAX_BYTES.
         */
        public static final StreamCodec<ByteBuf, Words> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32), Words::locale,
            ByteBufCodecs.byteArray(MAX_BYTES), Words::words,
            Words::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client-side entries --------------------------------------------------------

    /** Keeps references to client-only classes out of this shared class. */
    private static final class ClientSide {
        static void bookStart(BookStart p) { QuestsState.onBookStart(p); }
        static void chapter(ChapterData p) { QuestsState.onChapter(p); }
        static void chapterGone(ChapterGone p) { QuestsState.onChapterGone(p); }
        static void bookEnd(BookEnd p) { QuestsState.onBookEnd(p); }
        static void progress(Progress p) { QuestsState.onProgress(p); }
        static void happened(Happened p) { QuestsState.onHappened(p); }
        static void result(Result p) { QuestActions.onResult(p); }
        static void notice(Notice p) { QuestsState.onNotice(p); }
        static void words(Words p) { QuestsState.onWords(p); }

        /**
         * Turns the empty-string placeholders back into null before opening the book.
         */
        static void open(OpenBook p) {
            QuestsClient.open(p.chapter().isEmpty() ? null : p.chapter(),
                p.quest().isEmpty() ? null : p.quest());
        }
    }

    private QuestsNet() {
    }
}

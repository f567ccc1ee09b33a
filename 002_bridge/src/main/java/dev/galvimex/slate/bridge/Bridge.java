package dev.galvimex.slate.bridge;

import dev.galvimex.slate.bridge.game.ChatLines;
import dev.galvimex.slate.bridge.game.PlayerFace;
import dev.galvimex.slate.bridge.game.ServerBlobs;
import dev.galvimex.slate.bridge.game.ToDiscord;
import dev.galvimex.slate.bridge.selftest.FakeDiscord;
import dev.galvimex.slate.core.event.SlateEvents;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3738;
import net.minecraft.class_6880;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Where the bridge meets the server. Reads the server's own events and hands
 * them to the {@link BridgeRuntime}, which does everything Discord-shaped; this
 * class does everything Minecraft-shaped.
 */
public final class Bridge {

    /** The relay while a connection is up; null while it is down or not running. */
    @Nullable
    private static volatile BridgeRuntime live;

    /** The server right now, so the connection can be opened and closed at will. */
    @Nullable
    private static volatile MinecraftServer server;

    /** The stand-in Discord, in a development run only. */
    @Nullable
    private static volatile FakeDiscord fake;

    /** Why no relay is running, for {@code /bridge status}; null while one is. */
    @Nullable
    private static volatile String notRunning;

    /** One chat line, one relay — shared by events and the mixins. */
    private static final ChatLines LINES = new ChatLines();

    /** Ticks since the server started; the relay is ticked every 20th. */
    private static int ticks;

    /** LAN may have been opened before the first check; only try once. */
    private static boolean lanTried;

    private Bridge() {}

    static void init() {
        SlateEvents.SERVER_STARTED.register((Consumer<MinecraftServer>) Bridge::serverStarted);
        SlateEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) Bridge::serverStopping);
        SlateEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) Bridge::tick);
        // Drop what was kept for the player who left.
        SlateEvents.PLAYER_LEFT.register((Consumer<class_3222>) player -> {
            ServerBlobs.forget(player.method_5667());
            PlayerFace.forget(player.method_5667());
            BridgeRuntime r = live;
            // The relay may already be down when a player leaves, so it is read once into a local
            // and checked; the caches above are dropped either way.
            if (r != null) r.forget(player.method_5667());
        });
    }

    @Nullable public static BridgeRuntime live()  { return live; }
    @Nullable public static FakeDiscord fake()    { return fake; }

    /** Why no connection is running, or null while one is. */
    @Nullable public static String notRunning() { return live != null ? null : notRunning; }

    /** Development talks to the fake instead of Discord. */
    public static boolean fakeWanted() {
        return Boolean.getBoolean("slate.bridge.fakeDiscord");
    }

    // ---- lifecycle -----------------------------------------------------

    private static void serverStarted(MinecraftServer s) {
        server = s;
        ticks = 0;
        lanTried = false;
        ServerBlobs.clear();
        BridgeConfig.reload();
        start(true);
    }

    private static void serverStopping(MinecraftServer s) {
        stop(/*announce=*/true);
        if (fake != null) { fake.close(); fake = null; }
        ServerBlobs.clear();
        LINES.clear();
        server = null;
    }

    /**
     * Bring the connection up if there is a server, the config is complete,
     * and the integrated-server policy allows it. Does nothing while one is
     * already running. A missing token or missing channels only leave the
     * bridge not running, with the reason noted.
     */
    public static synchronized void start(boolean serverStarted) {
        MinecraftServer s = server;
        // Holding the class lock makes a second start a no-op while a relay is live, whether it
        // comes from a reload, the LAN check or server start.
        if (s == null || live != null) return;

        if (fakeWanted()) {
            try {
                // The fake is kept across restarts of the relay and closed only when the server
                // stops.
                if (fake == null) fake = FakeDiscord.start();
                BridgeRuntime r = new BridgeRuntime(s, fake.config(), fake.endpoints(),
                        BridgeRuntime.Audience.EVERYONE, "bridge");
                // The start announcement is queued before the relay is published and started, so
                // it goes out ahead of anything the relay sends on its own.
                if (serverStarted) r.announceStart();
                // The relay is only published once it is built; a failure below leaves live null
                // and the reason in notRunning.
                live = r; notRunning = null;
                SlateBridge.LOGGER.info("[Slate Discord Bridge] development: talking to the fake"
                        + " Discord at {}", fake.api());
                r.start();
            } catch (Exception e) {
                // Note the reason instead of propagating it.
                notRunning = "the fake Discord could not start: " + e;
                SlateBridge.LOGGER.error("[Slate Discord Bridge] {}", notRunning);
            }
            return;
        }

        // A copy is taken so a reload mid-run cannot change the settings this relay was built
        // with.
        BridgeConfig cfg = BridgeConfig.get().copy();
        String why = whyNot(s, cfg);
        if (why != null) {
            notRunning = why;
            // On a dedicated server, say in plain words that no bot token is set yet.
            if (cfg.enabled && cfg.effectiveToken().isEmpty() && s.method_3816())
                SlateBridge.LOGGER.info("[Slate Discord Bridge] not running: no bot token yet."
                        + " The setup is in docs/bridge.md (https://docs.example/"
                        + "slate/bridge.md); the token and the channel ids go"
                        + " into {}", BridgeConfig.file().file());
            return;
        }
        notRunning = null;

        BridgeRuntime r = new BridgeRuntime(s, cfg, BridgeRuntime.Endpoints.fromProperties(),
                BridgeRuntime.Audience.EVERYONE, "bridge");
        if (serverStarted) r.announceStart();
        live = r;
        r.start();
    }

    /**
     * The reason the bridge should not be running here, or null when it should.
     * A pure decision kept apart from starting, so every branch is testable
     * without a server, a thread, or Discord in the way.
     */
    @Nullable
    static String whyNot(MinecraftServer s, BridgeConfig cfg) {
        if (!cfg.enabled) return "switched off (\"enabled\": false)";
        // A dedicated server skips the integrated-server policy entirely; the token and channel
        // checks apply to both.
        if (!s.method_3816()) switch (cfg.integrated()) {
            case NEVER -> { return "a world hosted by a player's game runs no bridge"
                    + " (\"integratedServer\": \"NEVER\")"; }
            // LAN falls through to the token and channel checks once the world is open, so a
            // closed LAN world is reported before a missing token.
            case LAN -> { if (!s.method_3860()) return "waiting for the world to be opened"
                    + " to LAN (\"integratedServer\": \"LAN\")"; }
            default -> { }
        }
        if (cfg.effectiveToken().isEmpty())
            return "no bot token in config/slate/bridge.json";
        if (cfg.allChannels().isEmpty())
            return "no channel ids in config/slate/bridge.json";
        return null;
    }

    /** Take the bot off the network. The world keeps running. */
    public static synchronized void stop(boolean announce) {
        BridgeRuntime r = live;
        // live is cleared before the relay stops, so events arriving during shutdown already see
        // no relay and return early.
        live = null;
        if (r != null) r.stop(announce);
    }

    /** Admin {@code /bridge reload}: drop the connection, read the config again, bring it back. */
    public static synchronized void reload() {
        // stop without an announcement, so a reload does not post a stop and start notice to
        // Discord.
        stop(false);
        BridgeConfig.reload();
        start(false);
    }

    /** Every 20 ticks: tick the relay, and bring it up once a world is opened to LAN. */
    private static void tick(MinecraftServer s) {
        ServerBlobs.tick(s);
        // ServerBlobs ticks every server tick; only the relay and LAN check are throttled, e.g.
        // ticks 20, 40, 60 at 20 ticks per second is once a second.
        if (++ticks % 20 != 0) return;
        BridgeRuntime r = live;
        if (r != null) r.tick();

        // Opening a world to LAN brings the relay up without waiting for the
        // next restart.
        if (r == null && !lanTried && !s.method_3816() && s.method_3860()
                && BridgeConfig.get().integrated() == BridgeConfig.Integrated.LAN) {
            lanTried = true;
            start(true);
        }
    }

    // ---- in-game events ------------------------------------------------

    /** A player spoke on the server; the text still carries what they typed. */
    public static void chatTyped(class_3222 player, String text) {
        BridgeRuntime r = live;
        // Typed lines are recorded only while a relay runs, so ChatLines does not fill up while
        // the bridge is off.
        if (r == null) return;
        LINES.typed(player.method_5667(), player.method_7334().getName(), text);
    }

    /**
     * The server said {@code message} to everyone; {@code sender} is who it is
     * attributed to for a player's line, null when it was the server talking.
     * The bound says what kind of line it was — chat, an emote, an
     * announcement.
     */
    public static void chatBroadcast(class_3324 list, class_7471 message,
                                     @Nullable class_3222 sender, class_2556.class_7602 bound) {
        BridgeRuntime r = live;
        if (r == null) return;
        chatBroadcast(r, LINES, list, message, sender, bound);
    }

    /**
     * Relay a chat line to Discord as the player who wrote it, when its chat
     * type is one the bridge carries and the line has not been relayed yet.
     */
    public static void chatBroadcast(BridgeRuntime r, ChatLines lines, class_3324 list,
                                     class_7471 message, @Nullable class_3222 sender,
                                     class_2556.class_7602 bound) {
        // The chat type decides whether Discord hears the line at all, and how
        // it is labelled if it does. Private and team messages stay off.
        String kind = chatKind(bound);
        if (kind == null) return;
        String shown = message.method_46291().getString();

        // The ChatLines check comes after the allow-list so private and team messages are never
        // recorded; a false result means the line was already relayed.
        if (!lines.chat(sender == null ? null : sender.method_5667(),
                message.method_44862(), shown)) return;
        // For other chat types the raw content is sent instead of the decorated text, and labelled
        // as plain chat.
        if (kind.equals("other")) {
            r.chat(sender, "chat", message.method_44862(), bound.comp_920().getString());
        } else {
            r.chat(sender, kind, shown, bound.comp_920().getString());
        }
    }

    /**
     * Which of the chat types the bridge carries to Discord, or null for the
     * ones it does not. Kept apart from the text shaping so the allow-list
     * itself can be read at a glance.
     */
    @Nullable
    static String chatKind(class_2556.class_7602 bound) {
        class_6880<class_2556> type = bound.comp_919();
        if (type.method_40225(class_2556.field_11737)) return "chat";        // <player> …
        if (type.method_40225(class_2556.field_39231)) return "emote";        // * player …
        if (type.method_40225(class_2556.field_39228)) return "say";          // [player] an /say
        if (type.method_40225(class_2556.field_39799)
         || type.method_40225(class_2556.field_39800)
         || type.method_40225(class_2556.field_39881)
         || type.method_40225(class_2556.field_39882)) return null;          // private and team messages, in/out
        return "other"; // every other chat type — shown as sent
    }

    /**
     * A line with no speaker: joins and leaves, deaths, advancements, an
     * administrator's {@code /tellraw}. Translatable lines are taken apart by
     * their key; anything else is matched against the lines players typed.
     */
    public static void systemBroadcast(class_3324 list, class_2561 message,
                                       Function<class_3222, class_2561> perPlayer) {
        BridgeRuntime r = live;
        if (r == null) return;
        MinecraftServer s = list.method_14561();
        // This can be reached off the server thread; everything touched here is
        // server-thread state, so an off-thread call is moved back onto it.
        if (s.method_18854()) systemBroadcast(r, LINES, list, message, perPlayer);
        else s.execute(() -> systemBroadcast(r, LINES, list, message, perPlayer));
    }

    public static void systemBroadcast(BridgeRuntime r, ChatLines lines, class_3324 list,
                                       class_2561 message,
                                       Function<class_3222, class_2561> perPlayer) {
        if (message.method_10851() instanceof class_2588 tr) {
            Object[] args = tr.method_11023();

            // A chat.type.* key: the speaker is the first argument, the words
            // the second.
            String key = chatKey(tr.method_11022());
            // Fewer than two arguments falls through to the event keys and the typed-line match
            // below.
            if (key != null && args.length >= 2) {
                class_3222 p = playerOf(list, args[0]);
                String words = args[1] instanceof class_2561 wc ? wc.getString()
                        : String.valueOf(args[1]);
                // The line is relayed only when ChatLines reports it new, so a line already sent
                // through chatBroadcast is not sent again; the return below applies either way.
                if (lines.systemChat(p == null ? null : p.method_5667(), words))
                    r.chat(p, key, words, args[0] instanceof class_2561 wc ? wc.getString()
                            : String.valueOf(args[0]));
                return;
            }

            ToDiscord.Event kind = eventOf(tr.method_11022());
            if (kind != null) {
                String words = message.getString();
                // The hover uuid and name are read now, while the arguments are at hand, for use
                // if the player cannot be found.
                UUID id = args.length > 0 && args[0] instanceof class_2561 w ? idOf(w) : null;
                String name = args.length > 0 && args[0] instanceof class_2561 w ? nameOf(w) : "";
                class_3222 p = args.length > 0 ? playerOf(list, args[0]) : null;
                if (p != null) {
                    r.event(kind, words, p);
                } else if (kind == ToDiscord.Event.JOIN && id != null) {
                    // The player may not be on the player list yet; look again
                    // on the next server tick.
                    MinecraftServer s = list.method_14561();
                    // Scheduled for the current tick number, so it runs on a later pass of the
                    // server's task queue rather than now.
                    s.method_18858(new class_3738(s.method_3780(), () -> {
                        class_3222 joined = list.method_14602(id);
                        // Still missing on the retry: the event is sent with the id and name
                        // alone.
                        if (joined != null) r.event(kind, words, joined);
                        else r.event(kind, words, id, name);
                    }));
                } else {
                    // No online player: carry the id and name alone.
                    r.event(kind, words, id, name);
                }
                return;
            }
        }

        // Anything else is relayed only when it carries a line a player typed,
        // and that player can see the line themselves.
        ChatLines.Said said = lines.carried(message.getString(),
                uuid -> {
                    class_3222 p = list.method_14602(uuid);
                    return p == null ? "" : p.method_5476().getString();
                },
                uuid -> {
                    class_3222 p = list.method_14602(uuid);
                    // A null per-player text means that player would not see the line, so it is
                    // not treated as theirs.
                    return p != null && perPlayer.apply(p) != null;
                });
        class_3222 p = said == null ? null : list.method_14602(said.sender());
        // The sender must still be online; a line whose sender left is dropped.
        if (p != null) r.chat(p, "chat", said.text(), p.method_5476().getString());
    }

    /** The online player a message argument stands for, on any form it arrives in. */
    @Nullable
    private static class_3222 playerOf(class_3324 list, Object arg) {
        if (arg instanceof class_2561 c) {
            UUID id = idOf(c);
            // Without a player hover the display name is used for lookup, which fails to find a
            // player whose display name differs from their account name.
            return id != null ? list.method_14602(id) : list.method_14566(nameOf(c));
        }
        return list.method_14566(String.valueOf(arg));
    }

    /** The uuid a player's name carries in chat, when its hover points at the player. */
    @Nullable
    private static UUID idOf(class_2561 player) {
        class_2568 see = player.method_10866().method_10969();
        // Only a show-entity hover yields an id; any other hover or none gives null, and the
        // caller falls back to the name.
        if (see == null || see.method_10892() != class_2568.class_5247.field_24344) return null;
        class_2568.class_5248 found = see.method_10891(class_2568.class_5247.field_24344);
        return found == null ? null : found.field_24352;
    }

    /** A player's display name as their chat carries it. */
    private static String nameOf(class_2561 player) {
        // The insertion text, when present, is taken as the name, since chat sets it to the
        // player's name; otherwise the visible text.
        return player.method_10866().method_10955() != null
                ? player.method_10866().method_10955() : player.getString();
    }

    /** A translation key that is genuine chat, as Discord labels it. */
    @Nullable
    static String chatKey(String key) {
        return switch (key) {
            case "chat.type.text" -> "chat";
            case "chat.type.emote" -> "emote";
            case "chat.type.announcement" -> "say";
            default -> null;
        };
    }

    /** The system line a translation key is, when the bridge carries it. */
    @Nullable
    static ToDiscord.Event eventOf(String key) {
        if (key.equals("multiplayer.player.joined")
         || key.equals("multiplayer.player.joined.renamed")) return ToDiscord.Event.JOIN;
        if (key.equals("multiplayer.player.left")) return ToDiscord.Event.LEAVE;
        // Every death message key shares this prefix, so all causes are carried without listing
        // them.
        if (key.startsWith("death.")) return ToDiscord.Event.DEATH;
        if (key.equals("chat.type.advancement.challenge")) return ToDiscord.Event.CHALLENGE;
        if (key.equals("chat.type.advancement.task")
         || key.equals("chat.type.advancement.goal")) return ToDiscord.Event.ADVANCEMENT;
        return null;
    }
}

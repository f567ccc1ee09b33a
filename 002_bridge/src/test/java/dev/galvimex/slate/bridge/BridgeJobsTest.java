/*
 * Runs each bridge job end to end in the one game that Game launches, with the bridge talking to
 * the fake Discord. Each test first waits in ready() for the live runtime. It then drives the
 * bridge in one of three ways: calling the Bridge hooks the mixins call, typing commands through
 * Game.in, or making the fake send. After ticking the game, it checks either the requests the fake
 * took or the lines the game printed. Every test shares the game, the fake and its counters, and
 * the config file, so tests that change them put them back.
 */
package dev.galvimex.slate.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.discord.Js;
import dev.galvimex.slate.bridge.game.ServerBlobs;
import dev.galvimex.slate.bridge.game.ToMinecraft;
import dev.galvimex.slate.bridge.selftest.FakeDiscord;
import dev.galvimex.slate.bridge.selftest.TestMedia;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.net.blob.BlobPayloads;
import dev.galvimex.slate.core.net.blob.BlobStream;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bridge's jobs, each started as the game starts it, against the fake Discord the development run uses. */
class BridgeJobsTest {
    /**
     * The fake the bridge was started with; tests read the requests it took and make it send
     * messages and pictures.
     */
    FakeDiscord fake;
    /**
     * Captured after the runtime is ready; calling ready() again refreshes it, as the reload test
     * does after /bridge reload.
     */
    BridgeRuntime live;

    @BeforeEach
    void ready() {
        fake = Game.fake();
        // Waits up to 20 seconds; if the runtime is still not ready, the assertion fails with
        // problem() as its message.
        Game.tickUntil(20, p -> Bridge.live() != null && Bridge.live().ready());
        live = Bridge.live();
        assertTrue(live.ready(), live.problem());
    }

    static ServerPlayer dev() {
        // The singleplayer server's player named Dev, whom most tests use as the sender.
        return list().getPlayerByName("Dev");
    }

    static PlayerList list() {
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList();
    }

    /** Ticks until the fake took a post with the text; the post. */
    FakeDiscord.Received posted(String text) {
        // Waits up to 10 seconds, then picks the first successful request whose content holds the
        // text; orElseThrow fails the test if the text only showed up elsewhere, such as in embed
        // JSON.
        Game.tickUntil(10, p -> fake.count(text) > 0);
        return fake.received(r -> r.ok() && r.content().contains(text)).stream().findFirst().orElseThrow();
    }

    @Test
    void commandsReloadAndDriveTheFake() {
        // A reload may replace the runtime, so ready() runs again before anything uses live.
        assertTrue(String.join("\n", Game.in("/bridge reload")).contains("config read again"));
        ready();
        Game.in("/bridge fake say Mira straight from the command");
        List<String> shown = Game.tickUntil(10, p -> String.join("", p).contains("straight from the command"));
        assertTrue(shown.contains("[system] [Discord] Mira: straight from the command"), String.join("\n", shown));
        // One chat line, so the expect command below finds exactly one match.
        live.chat(dev(), "chat", "counted once", "Dev");
        posted("counted once");
        assertTrue(String.join("", Game.in("/bridge fake expect counted once")).contains("received \"counted once\" once"));
        // Sums the files over every successful request the fake has taken in the whole run, not
        // just this test, because the files command reports that running total.
        int files = fake.received(r -> r.ok()).stream().mapToInt(r -> r.files().size()).sum();
        assertTrue(String.join("", Game.in("/bridge fake files")).contains("received " + files + " file(s)"));
    }

    @Test
    void typedChatGoesToDiscordUnderThePlayersName() {
        ServerPlayer dev = dev();
        // What the mixins call: the typed line, then the server's broadcast of it.
        Bridge.chatTyped(dev, "hello discord");
        Bridge.chatBroadcast(list(), PlayerChatMessage.unsigned(dev.getUUID(), "hello discord"), dev,
                ChatType.bind(ChatType.CHAT, dev));
        FakeDiscord.Received post = posted("hello discord");
        // The post goes through the chat channel's webhook, with the player's name as the webhook
        // username.
        assertTrue(post.path().startsWith("/webhooks/" + live.webhookIdOf(FakeDiscord.CHAT) + "/"));
        assertEquals("Dev", Js.str(post.json(), "username"));
        // A private message stays off Discord.
        Bridge.chatBroadcast(list(), PlayerChatMessage.unsigned(dev.getUUID(), "just for you"), dev,
                ChatType.bind(ChatType.MSG_COMMAND_OUTGOING, dev));
        // The predicate never holds, so this ticks for the full second, long enough for a post to
        // have arrived if the private message were relayed.
        Game.tickUntil(1, p -> false);
        assertEquals(0, fake.count("just for you"));
    }

    @Test
    void aJoinGoesToTheEventsChannelWithTheFace() {
        Component joined = Component.translatable("multiplayer.player.joined", dev().getDisplayName());
        // Every player is given the same component.
        Bridge.systemBroadcast(list(), joined, p -> joined);
        Game.tickUntil(10, p -> !joinPosts().isEmpty());
        JsonObject embed = Js.obj(Js.arr(joinPosts().get(0).json(), "embeds").get(0));
        // The join embed has this green colour, and its author icon is the player's head from
        // mc-heads at 64 pixels.
        assertEquals(0x5CB176, Js.num(embed, "color", 0));
        assertEquals("https://mc-heads.net/avatar/Dev/64", Js.str(Js.obj(embed, "author"), "icon_url"));
    }

    List<FakeDiscord.Received> joinPosts() {
        // Join events are plain channel messages to EVENTS, not webhook posts, and are told apart
        // by the translation key in their JSON.
        return fake.received(r -> r.ok() && r.path().equals("/channels/" + FakeDiscord.EVENTS + "/messages")
                && r.json().toString().contains("multiplayer.player.joined"));
    }

    @Test
    void aPictureSentFromASlateClientGoesAlongAsAFile() {
        byte[] png = TestMedia.png();
        // The client sends the picture as Slate Chat does, before the chat line that names it.
        SlateNetwork.get().sendToServer(new BlobPayloads.Start("c0ffee01", "image", png.length, 0, "Dev", "", ""));
        SlateNetwork.get().sendToServer(new BlobPayloads.Chunk("c0ffee01", 0, png));
        SlateNetwork.get().sendToServer(new BlobPayloads.End("c0ffee01"));
        // One tick lets the server take the three blob packets before the chat line that names the
        // blob.
        Game.in("tick");
        // The "[image #c0ffee01]" tag names the blob's id; the post carries only "my tower" as
        // content and the picture as its first file.
        live.chat(dev(), "chat", "[image #c0ffee01] my tower", "Dev");
        FakeDiscord.Received post = posted("my tower");
        assertEquals("my tower", post.content());
        assertArrayEquals(png, post.files().get(0).bytes());
    }

    @Test
    void discordMessagesReachTheGameWithRoleChannelAndMarkdown() {
        // Bold markdown plus a channel mention and a role mention; in the game the asterisks are
        // dropped and both ids become the names #help and @Moderator.
        fake.say("Jonas", "**see** <#" + FakeDiscord.HELP + ">, <@&" + FakeDiscord.MODERATOR + ">");
        List<String> shown = Game.tickUntil(10, p -> String.join("", p).contains("see #help"));
        assertTrue(shown.contains("[system] [Discord] Jonas: see #help, @Moderator"), String.join("\n", shown));
    }

    @Test
    void discordPicturesReachSlateClientsAsBlobs() {
        List<ToMinecraft.Line> lines = new CopyOnWriteArrayList<>();
        // The id on the first relay of a shown line is the id under which the blob reaches the
        // client.
        live.onShown(lines::add);
        fake.picture("Mira", "from the hill");
        Game.tickUntil(10, p -> !lines.isEmpty());
        String id = lines.get(0).relays().get(0).id();
        // The blob arrives in chunks after the line is shown, so the test waits up to 5 more
        // seconds for it.
        Game.tickUntil(5, p -> BlobStream.received(id) != null);
        assertArrayEquals(TestMedia.png(), BlobStream.received(id));
    }

    @Test
    void aCutGatewayConnectionComesBackAndCarriesOn() {
        // Reconnecting is proved by the connection count rising, not by ready() alone.
        int before = fake.connections();
        fake.cut();
        Game.tickUntil(20, p -> fake.connections() > before && live.ready());
        fake.say("Kai", "after the cut");
        assertTrue(String.join("", Game.tickUntil(10, p -> String.join("", p).contains("after the cut")))
                .contains("Kai: after the cut"));
    }

    @Test
    void aRateLimitedPostIsWaitedOutAndStillArrives() {
        // limitedCount accumulates across tests, so the check compares against this baseline.
        int limited = live.rest().limitedCount();
        // Only the next request is refused; the post must still arrive after the wait, and
        // failed() stays 0.
        fake.rateLimitNext.set(1);
        live.chat(dev(), "chat", "after waiting", "Dev");
        posted("after waiting");
        assertEquals(limited + 1, live.rest().limitedCount());
        assertEquals(0, live.failed());
    }

    @Test
    void theConfigFileIsReadAndNormalised() throws Exception {
        Files.createDirectories(BridgeConfig.file().file().getParent());
        // The expected values after reload: "Bot " is stripped from the token, "<#123>" and "123"
        // merge into one id, " lan " becomes LAN, and 99999 is capped to 8192.
        Files.writeString(BridgeConfig.file().file(), "{\"token\": \"Bot abc.def\", \"channels\": [\"<#123>\", \"123\"],"
                + " \"integratedServer\": \" lan \", \"maxMediaKb\": 99999}", StandardCharsets.UTF_8);
        Game.in("/bridge reload");
        BridgeConfig c = BridgeConfig.get();
        assertEquals(List.of("abc.def", List.of("123"), "LAN", 8192),
                List.of(c.effectiveToken(), c.channels, c.integratedServer, c.maxMediaKb));
        // Removing the file and reloading gives the following tests the settings the game started
        // with.
        Files.delete(BridgeConfig.file().file());
        Game.in("/bridge reload");
    }

    @Test
    void theSettingsPageShowsTheRelayAndWritesTheFile() {
        // Flattens every section's bindings, so rows can be found by id.
        List<Binding> rows = SettingsTabs.find("multiplayer/discord").orElseThrow().sections().get().stream()
                .flatMap(s -> s.bindings().stream()).toList();
        Binding status = rows.stream().filter(b -> b.id().equals("slate_bridge:status")).findFirst().orElseThrow();
        assertTrue(status.display(status.get()).getString().toLowerCase().contains("connected"));
        // A token shaped as 24, 6 and 27 characters after "Bot "; after pasting, the clipboard is
        // emptied and the file keeps the token.
        Minecraft.getInstance().keyboardHandler.setClipboard("Bot " + "a".repeat(24) + ".abcdef." + "b".repeat(27));
        rows.stream().filter(b -> b.id().equals("slate_bridge:token_paste")).findFirst().orElseThrow().run();
        assertEquals("", Minecraft.getInstance().keyboardHandler.getClipboard());
        BridgeConfig.reload();
        assertTrue(BridgeConfig.get().token.endsWith(".abcdef." + "b".repeat(27)));
    }

    @Test
    void leavingDropsWhatWasQueuedForThePlayer() {
        // A 200,000-byte picture is large enough to still be queued when the next line checks.
        ServerBlobs.send(dev(), "0badf00d", "image", new byte[200_000], "Mira");
        assertTrue(ServerBlobs.queued() > 0);
        Game.in("leave Dev");
        assertEquals(0, ServerBlobs.queued());
        // Brings Dev back after the leave.
        Game.in("as Dev");
    }
}

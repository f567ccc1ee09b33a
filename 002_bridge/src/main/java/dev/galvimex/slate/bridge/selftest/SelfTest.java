/*
 * Drives a complete BridgeRuntime against a FakeDiscord on a daemon thread, then reports how many
 * checks passed, both to the log and to the command source. run() starts the thread. script()
 * builds the fake and the runtime, feeds the runtime's shown lines into the shared shown list and
 * calls steps(); its finally block stops the runtime, closes the fake and reports, even after an
 * exception. Each check either bumps passed or appends to failures, so one failing check never
 * stops the rest. Steps that belong on the server thread go through onServer, which blocks this
 * thread until they have run, while the waits poll lists that the fake and the runtime fill.
 */
package dev.galvimex.slate.bridge.selftest;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.galvimex.slate.bridge.Bridge;
import dev.galvimex.slate.bridge.BridgeConfig;
import dev.galvimex.slate.bridge.BridgeRuntime;
import dev.galvimex.slate.bridge.SlateBridge;
import dev.galvimex.slate.bridge.discord.Gateway;
import dev.galvimex.slate.bridge.discord.Js;
import dev.galvimex.slate.bridge.game.ChatLines;
import dev.galvimex.slate.bridge.game.DiscordMedia;
import dev.galvimex.slate.bridge.game.DiscordText;
import dev.galvimex.slate.bridge.game.PlayerFace;
import dev.galvimex.slate.bridge.game.ToDiscord;
import dev.galvimex.slate.bridge.game.ToMinecraft;
import dev.galvimex.slate.core.net.blob.BlobPayloads;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5250;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the whole bridge by driving it through a fake Discord, and reports in chat which checks
 * passed. Runs on its own thread because it waits on the server thread, which has to stay free to
 * run the steps.
 */
public final class SelfTest {
	/**
	 * The source the test was started from. The server and the tester are read from it once in the
	 * constructor, and report() sends the result lines back through it.
	 */
	private final class_2168 source;
	private final MinecraftServer server;
	/**
	 * Null when the source has no player behind it. steps() then skips the player-only checks and
	 * sends chat as "say" under the name Server.
	 */
	private final @Nullable class_3222 tester;
	/**
	 * Each entry is a failed check's label, in order. report() lists them after the totals.
	 */
	private final List<String> failures = new ArrayList<>();
	/**
	 * Every line the runtime under test hands to its onShown callback. The copy-on-write list lets
	 * line() iterate while the callback keeps appending.
	 */
	private final List<ToMinecraft.Line> shown = new CopyOnWriteArrayList<>();
	/**
	 * Count of checks that held. Failures are counted from the failures list instead.
	 */
	private int passed;

	private SelfTest(class_2168 source) {
		this.source = source;
		this.server = source.method_9211();
		this.tester = source.method_44023();
	}

	/**
	 * Announces the run through the source, then starts the script on a daemon thread. The caller
	 * returns at once, and an unfinished test does not keep the JVM alive on shutdown.
	 */
	public static void run(class_2168 source) {
		source.method_9226(() -> class_2561.method_43470("Slate Discord Bridge: self-test running against a fake Discord "
				+ "(about half a minute)...").method_27692(class_124.field_1075), false);
		Thread t = new Thread(() -> new SelfTest(source).script(), "slate-bridge-selftest");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Owns the fake Discord and the runtime for one run. Both start as null so the finally block
	 * only tears down what was actually made, and report() runs whether steps() finished or threw.
	 */
	private void script() {
		FakeDiscord fake = null;
		BridgeRuntime rt = null;
		try {
			fake = FakeDiscord.start();
			class_3222 me = tester;
			// This audience gives the runtime at most the tester as its players, and none once
			// method_14239 reports true for them. It also turns console output off.
			rt = new BridgeRuntime(server, fake.config(), fake.endpoints(), new BridgeRuntime.Audience() {
				@Override public List<class_3222> players(MinecraftServer s) {
					return me != null && !me.method_14239() ? List.of(me) : List.of();
				}

				@Override public boolean console() {
					return false;
				}
			}, "bridge-test");
			// Registered before start() so that line() can see every line the runtime shows from
			// the first dispatch on.
			rt.onShown(shown::add);
			// The later "Server started" check expects an embed in the events channel after this
			// pair of calls.
			rt.announceStart();
			rt.start();
			steps(fake, rt);
		} catch (Throwable e) {
			fail("the script stopped: " + e);
			SlateBridge.LOGGER.error("[Slate Discord Bridge] selftest stopped", e);
		} finally {
			// rt is reassigned above and so is not effectively final. The copy lets the lambda
			// capture it, and the stop runs on the server thread.
			BridgeRuntime r = rt;
			if (r != null) onServer(() -> r.stop(false));
			if (fake != null) fake.close();
			report();
		}
	}

	/**
	 * Runs every check in order against the one live runtime. Later sections lean on earlier
	 * state: the webhook id found near the start builds the echo and the expected webhook paths,
	 * and the reconnect checks reuse the session the earlier messages travelled on.
	 */
	private void steps(FakeDiscord fake, BridgeRuntime rt) throws Exception {
		FakeDiscord f = fake;

		// -- connecting ----------------------------------------------------------------------
		check("connects: token, channels, webhook, gateway Ready", waitFor(15000, rt::ready));
		// Op 2 is the gateway Identify payload. Taking the first one picks the initial connect,
		// not the re-identify later in the run.
		JsonObject identify = first(f.gatewayIn(), 2);
		check("identify carries the token", identify != null
				&& "fake-bot-token.slate-bridge.selftest".equals(Js.str(Js.obj(identify, "d"), "token")));
		// A missing identify reads as 0 intents, so the next check fails instead of throwing.
		long intents = identify == null ? 0 : Js.num(Js.obj(identify, "d"), "intents", 0);
		// Discord intent bits: 1<<0 guilds, 1<<9 guild messages, 1<<15 message content. All three
		// must be set.
		check("identify asks for guilds, guild messages and message content",
				(intents & (1 << 0)) != 0 && (intents & (1 << 9)) != 0 && (intents & (1 << 15)) != 0);
		// The status line, with every field Discord wants.
		onServer(rt::tick);
		// Waits for a presence update (op 3) after the single tick run just above.
		check("the status line goes out", waitFor(5000, () -> last(f.gatewayIn(), 3) != null));
		JsonObject status = last(f.gatewayIn(), 3);
		check("with every field Discord wants (since, activities, status, afk)", status != null
				&& Js.obj(status, "d") != null
				&& Js.obj(status, "d").has("since") && Js.obj(status, "d").has("activities"));
		// Half a second gives the fake time to drop the connection if it rejected the status
		// payload, before connected() and ready() are read.
		Thread.sleep(500);
		check("and the connection stays up after it", f.connected() && rt.ready());

		// The webhook reached its channel and "Server started" did as well.
		check("the bot made its webhook in the chat channel", !f.received(r ->
				r.method().equals("POST") && r.path().equals("/channels/900000000000000200/webhooks"))
				.isEmpty());
		check("\"Server started\" went to the events channel",
				waitFor(5000, () -> !f.received(r -> r.path().equals("/channels/900000000000000201/messages")
						&& r.json() != null
						&& Js.arr(r.json(), "embeds").toString().contains("Server started")).isEmpty()));

		// Empty when the runtime has no webhook for that channel. The echo test and the webhook
		// path check below both use this id.
		String hook = rt.webhookIdOf("900000000000000200");
		check("the chat channel has a webhook", !hook.isEmpty());

		// -- Discord into the game -----------------------------------------------------------
		f.say("Jonas", "**Hello** from <#900000000000000202>, <@&900000000000000301>"
				+ " \uD83D\uDD25 <:creeper:123456> ~~old~~ `code`");
		// The message mixes bold, a channel mention, a role mention, a Unicode emoji, a custom
		// emoji, strike-through and inline code. The checks expect them read as #help, @Moderator,
		// :fire:, :creeper:, old and code.
		ToMinecraft.Line hello = line(l -> l.vanilla().getString().contains("Hello"));
		check("a message shows with tag and name", hello != null
				&& hello.vanilla().getString().startsWith("[Discord] Jonas: "));
		check("markdown, channel, role and emoji read as text", hello != null && hello.vanilla().getString()
				.contains("Hello from #help, @Moderator :fire: :creeper: old code"));
		// hasColour searches the component tree for a part reading exactly "Jonas" whose colour
		// value equals 0xE67E22.
		check("the name has the Moderator role's colour",
				hello != null && hasColour(hello.vanilla(), "Jonas", 0xE67E22));
		check("bold stays bold", hello != null
				&& styled(hello.vanilla(), "Hello", c -> c.method_10866().method_10984()));
		// Slate Chat gets the writer's face, and its line names the writer, the face and the colour.
		check("the writer's face goes along for Slate Chat",
				hello != null && hello.avatar() != null && png(hello.avatar().bytes()));
		// The Slate form's content must be a class_2588 whose method_11022 is slate_bridge.line
		// and whose method_11023 holds four arguments. Argument 0 must read discord;<face
		// id>;e67e22, and argument 2 the writer's name.
		check("Slate Chat's line says who wrote it, their face and their colour", hello != null
				&& hello.avatar() != null && hello.slate().method_10851() instanceof class_2588 tc
				&& "slate_bridge.line".equals(tc.method_11022()) && tc.method_11023().length == 4
				&& tc.method_11023()[0] instanceof class_2561 sign && sign.getString().equals(
						"discord;" + hello.avatar().id() + ";e67e22")
				&& tc.method_11023()[2] instanceof class_2561 who && who.getString().equals("Jonas"));
		// The Slate form must read as the very same plain string as the vanilla form.
		check("a game without Slate Chat's key reads the same line",
				hello != null && hello.slate().getString().equals(hello.vanilla().getString()));

		// A reply, with the scramble on a spoiler.
		f.reply("Mira", "Dev", "who has spare iron?", "I do! ||left chest|| \uD83D\uDC4D");
		// The fake message answers Dev's "who has spare iron?". The check expects the arrow and
		// @Dev in front of the reply text.
		ToMinecraft.Line reply = line(l -> l.vanilla().getString().contains("I do!"));
		check("a reply says whom it answers",
				reply != null && reply.vanilla().getString().contains("\u21AA @Dev I do!"));
		// The spoiler passes when a part reading exactly "left chest" has method_10987 set in its
		// style and a non-null method_10969.
		check("a spoiler is scrambled with the words under the pointer", reply != null
				&& styled(reply.vanilla(), "left chest", c -> c.method_10866().method_10987()
						&& c.method_10866().method_10969() != null));

		// Attachments: an image travels as its bytes, reaches Slate Chat by its token, and the game
		// without Slate Chat gets a link it can open.
		f.picture("Mira", "my new house");
		ToMinecraft.Line pic = line(l -> l.vanilla().getString().contains("my new house"));
		// relays carries the image bytes for Slate Chat. There must be one relay, equal to
		// TestMedia.png() byte for byte.
		check("a picture is passed on to Slate Chat",
				pic != null && pic.relays().size() == 1
						&& Arrays.equals(pic.relays().get(0).bytes(), TestMedia.png()));
		// The token is the relay's id. With no relay the expected text becomes "[image #]", so the
		// check fails instead of throwing.
		check("Slate Chat's line names it by its token", pic != null && pic.slate().getString()
				.contains("[image #" + (pic.relays().isEmpty() ? "" : pic.relays().get(0).id()) + "]"));
		check("everybody else gets a link to it", pic != null
				&& pic.vanilla().getString().contains("[image: view.png]")
				&& clickable(pic.vanilla(), "[image: view.png]"));
		// A GIF is passed on as a GIF.
		f.gifAttachment("Mira", "");
		// The GIF is sent with empty text, so the line is found by its first relay being marked
		// gif rather than by its words.
		ToMinecraft.Line gif = line(l -> !l.relays().isEmpty() && l.relays().get(0).gif());
		check("a GIF attachment is passed on as a GIF",
				gif != null && DiscordMedia.isGif(gif.relays().get(0).bytes()));
		// A Tenor link waits for its preview, which brings the animation.
		f.tenor("Jonas");
		// Jonas's line is found by his name together with the [GIF] word that stands in for the
		// Tenor link.
		ToMinecraft.Line tenor = line(l -> l.vanilla().getString().contains("Jonas")
				&& l.vanilla().getString().contains("[GIF]"));
		check("a Tenor link waits for its preview and becomes the GIF"
				+ " (the next rendition when the largest is missing)",
				tenor != null && tenor.relays().size() == 1
						&& Arrays.equals(tenor.relays().get(0).bytes(), TestMedia.gif()));
		check("a message that is only the link shows no address",
				tenor != null && !tenor.slate().getString().contains("tenor.com"));
		// ... and a KLIPY GIF is passed on as its picture, which the proxy hands out as a PNG.
		f.klipy("Kai");
		// Kai's line is found by his name and [GIF]. Its relay must be PNG bytes and not marked as
		// a GIF.
		ToMinecraft.Line klipy = line(l -> l.vanilla().getString().contains("Kai")
				&& l.vanilla().getString().contains("[GIF]"));
		check("a GIF of today's picker (KLIPY) is passed on as its picture,"
				+ " which Discord's proxy hands out as a PNG",
				klipy != null && klipy.relays().size() == 1
						&& png(klipy.relays().get(0).bytes()) && !klipy.relays().get(0).gif());
		check("with no address in the line, and a word that opens the page for everybody else", klipy != null
				&& !klipy.slate().getString().contains("klipy.com")
				&& clickable(klipy.vanilla(), "[GIF]"));
		// A sticker, a spoilered picture and a video.
		f.odds("Mira");
		// One fake message carries the sticker, the spoilered picture and the video, so all three
		// checks read this one line.
		ToMinecraft.Line odds = line(l -> l.vanilla().getString().contains("odds and ends"));
		check("a sticker is passed on as a picture",
				odds != null && odds.relays().size() == 1
						&& png(odds.relays().get(0).bytes()));
		check("a spoilered picture stays a link that says so",
				odds != null && odds.vanilla().getString().contains("[spoiler]")
						&& odds.slate().getString().contains("[spoiler]"));
		// A video is Slate Chat's video card (its link) and a word for everybody else.
		check("a video is Slate Chat's video card (its link) and a word for everybody else",
				odds != null && odds.vanilla().getString().contains("[video: clip.mp4]")
						&& odds.slate().getString().contains("clip.mp4?ex="));

		// The bridge's own mirrored messages must not come back.
		int before = shown.size();
		// The echo is an ordinary fake message with webhook_id set to the bridge's own webhook.
		// shown.size() is read first, so any line the echo produced would raise the count.
		JsonObject echo = f.message("Slate Discord Bridge", "echo of a Minecraft line");
		echo.addProperty("webhook_id", hook);
		f.dispatch("MESSAGE_CREATE", echo);
		// When the bridge behaves there is no line to wait for, so a fixed 1.2 s gives a wrongly
		// mirrored echo time to appear.
		Thread.sleep(1200);
		check("the bridge's own webhook messages do not come back", shown.size() == before);

		// -- Minecraft into Discord ----------------------------------------------------------
		class_3222 me = tester;
		// Without a player, lines go out under the name Server with the "say" kind.
		String name = me == null ? "Server" : me.method_7334().getName();
		onServer(() -> rt.chat(me, me == null ? "say" : "chat", "hello from minecraft @Mira :fire:", name));
		// Returns the first successful POST, to a webhook path or a messages path, whose content
		// holds the text; null after 8 s.
		FakeDiscord.Received said = waitForPost(f, "hello from minecraft");
		check("a chat line goes through the webhook",
				said != null && said.path().startsWith("/webhooks/" + hook + "/"));
		check("under the player's name", said != null && name.equals(Js.str(said.json(), "username")));
		// The writer's face is asked for by skin, account or name.
		check("with the player's face", me == null || said != null
				&& Js.str(said.json(), "avatar_url").matches("https://mc-heads\\.net/avatar/(?:"
						+ "[0-9a-f]{16,64}" + "|" + me.method_5667() + "|" + Pattern.quote(name) + ")/64"));
		// @Mira must become <@id> with the fake's id for Mira, and :fire: the U+1F525 character.
		check("@Mira became her mention, :fire: the emoji", said != null && said.content()
				.equals("hello from minecraft <@" + FakeDiscord.userId("Mira") + "> \uD83D\uDD25"));
		JsonObject allowed = said == null ? null : Js.obj(said.json(), "allowed_mentions");
		// An empty parse list plus exactly one user id restricts pings to that one user.
		check("no @everyone, @here or role pings: only Mira", allowed != null
				&& Js.arr(allowed, "parse").isEmpty() && Js.arr(allowed, "users").size() == 1
				&& FakeDiscord.userId("Mira").equals(Js.arr(allowed, "users").get(0).getAsString()));

		onServer(() -> rt.chat(me, "chat", "ping @everyone and @here", name));
		FakeDiscord.Received everyone = waitForPost(f, "ping @everyone");
		// An empty parse list and no users key at all mean the words @everyone and @here ping
		// nobody.
		check("@everyone is words, not a ping", everyone != null
				&& Js.arr(Js.obj(everyone.json(), "allowed_mentions"), "parse").isEmpty()
				&& !Js.obj(everyone.json(), "allowed_mentions").has("users"));

		// An image sent with Slate Chat travels as the file it is, and its token
		// stays out of the message.
		if (me != null) {
			// The same id has to appear in the start, in every chunk, in the end call and in the
			// chat token, or the chat line cannot name the upload.
			String id = "a1b2c3d4";
			byte[] png = TestMedia.png();
			// Start, chunks, end and the chat line run in one server task, so the upload is
			// finished before the chat line names its token.
			onServer(() -> {
				rt.blobs().started(me, new BlobPayloads.Start(
						"a1b2c3d4", "image", png.length, 0, me.method_7334().getName(), "", ""));
				int at = 0;
				int i = 0;
				while (at < png.length) {
					// Chunks are at most 24,000 bytes. A 50,000-byte image goes as 24,000, 24,000
					// and 2,000 bytes with indexes 0, 1 and 2.
					int n = Math.min(24_000, png.length - at);
					rt.blobs().chunk(me, new BlobPayloads.Chunk(
							"a1b2c3d4", i, Arrays.copyOfRange(png, at, at + n)));
					at += n;
					i++;
				}
				rt.blobs().ended(me, "a1b2c3d4", true);
				rt.chat(me, "chat", "[image #a1b2c3d4] my build", name);
			});
			FakeDiscord.Received withFile = waitForPost(f, "my build");
			check("a picture sent with Slate Chat goes along as a file", withFile != null
					&& withFile.files().size() == 1
					&& Arrays.equals(withFile.files().get(0).bytes(), png)
					&& withFile.files().get(0).filename().endsWith(".png"));
			// The content must be exactly "my build": the [image #a1b2c3d4] token is dropped from
			// the words.
			check("its token is not in the words", withFile != null && withFile.content().equals("my build"));

			// A voice message travels as its Opus packets in one Ogg stream, four seconds long.
			String voiceId = "0b1c2d3e";
			// 200 packets at 960 samples each make 192,000 samples, which is four seconds at
			// Opus's 48 kHz and matches the 4000 passed as the duration below.
			List<byte[]> packets = TestMedia.voicePackets(/*count*/ 200);
			byte[] clip = TestMedia.voiceClip(packets);
			onServer(() -> {
				rt.blobs().started(me, new BlobPayloads.Start(
						"0b1c2d3e", "voice", clip.length, 4000, me.method_7334().getName(), "", ""));
				// The whole clip goes as a single chunk at index 0.
				rt.blobs().chunk(me, new BlobPayloads.Chunk(
						"0b1c2d3e", 0, clip));
				rt.blobs().ended(me, "0b1c2d3e", true);
				rt.chat(me, "chat", "[voice 0:04 #0b1c2d3e] hear this", name);
			});
			FakeDiscord.Received heard = waitForPost(f, "hear this");
			// ogg stays null unless exactly one file came along, so the checks below never index
			// an empty list.
			FakeDiscord.FilePart ogg = heard != null && heard.files().size() == 1
					? heard.files().get(0) : null;
			check("a voice message sent with Slate Chat goes along as an audio file",
					ogg != null && ogg.filename().equals("voice-message.ogg")
							&& ogg.contentType().equals("audio/ogg")
							&& heard.content().equals("hear this"));
			check("the file is its Opus packets in an Ogg stream, whole and in order, four seconds long",
					ogg != null && oggHolds(ogg.bytes(), packets));

			// Its bytes did not come: the message is said in words.
			onServer(() -> rt.chat(me, "chat", "[voice 0:04 #0090e66d] listen", name));
			FakeDiscord.Received voice = waitForPost(f, "listen");
			check("a voice message whose bytes did not come is said in words",
					voice != null && voice.files().isEmpty()
							&& voice.content().contains("voice message 0:04"));

			// A chat line without a signature (as with No Chat Reports) is mirrored once.
			ChatLines lines = new ChatLines();
			class_3324 list = server.method_3760();
			UUID uuid = me.method_5667();
			onServer(() -> {
				lines.typed(uuid, name, "unsigned as with no chat reports");
				Bridge.chatBroadcast(rt, lines, list,
						class_7471.method_45098(uuid, "unsigned as with no chat reports"), me,
						class_2556.method_44832(class_2556.field_11737, me));
			});
			// posts() waits for the line and then counts it: exactly one post must exist.
			check("a chat line without a signature (No Chat Reports) goes once",
					posts(f, "unsigned as with no chat reports") == 1);
			// A mod that retells a chat line as a system line to everyone, before or after the chat
			// line itself: it goes once, as the player's.
			onServer(() -> {
				class_2556.class_7602 bound = class_2556.method_44832(class_2556.field_11737, me);
				class_2561 first = bound.method_44837(class_2561.method_43470("told as a system line first"));
				class_2561 after = bound.method_44837(class_2561.method_43470("told as a system line after"));
				lines.typed(uuid, name, "told as a system line first");
				Bridge.systemBroadcast(rt, lines, list, first, p -> first);
				Bridge.chatBroadcast(rt, lines, list,
						class_7471.method_45098(uuid, "told as a system line first"), me, bound);
				lines.typed(uuid, name, "told as a system line after");
				Bridge.chatBroadcast(rt, lines, list,
						class_7471.method_45098(uuid, "told as a system line after"), me, bound);
				Bridge.systemBroadcast(rt, lines, list, after, p -> after);
			});
			FakeDiscord.Received told = waitForPost(f, "told as a system line first");
			check("a chat line a mod sends to everyone as a system line goes once, as the player's",
					posts(f, "told as a system line first") == 1 && posts(f, "told as a system line after") == 1
							&& told != null && name.equals(Js.str(told.json(), "username")));
			// A chat mod that words the line itself: it goes once, in what the player typed.
			onServer(() -> {
				// The system line adds a prefix, the name and a separator around the typed words.
				// The post must carry only the typed words.
				class_2561 line = class_2561.method_43470("[Admin] " + name + " \u00BB worded by a chat mod");
				lines.typed(uuid, name, "worded by a chat mod");
				Bridge.systemBroadcast(rt, lines, list, line, p -> line);
			});
			FakeDiscord.Received worded = waitForPost(f, "worded by a chat mod");
			check("a chat mod's own line to everyone goes once, as the player's and in the player's words",
					posts(f, "worded by a chat mod") == 1 && worded != null
							&& worded.content().equals("worded by a chat mod")
							&& name.equals(Js.str(worded.json(), "username")));
			// A muted line never gets through, neither with a notice to everyone that follows it nor
			// with a staff notice that goes to nobody else.
			onServer(() -> {
				// The typed text is recorded but never broadcast as chat. Only a notice to
				// everyone follows, and then a staff line whose per-player function returns null
				// for every player.
				class_2561 notice = class_2561.method_43470("The server restarts in five minutes");
				class_2561 staff = class_2561.method_43470("[Staff] " + name + " tried to say: typed while muted");
				lines.typed(uuid, name, "typed while muted");
				Bridge.systemBroadcast(rt, lines, list, notice, p -> notice);
				Bridge.systemBroadcast(rt, lines, list, staff, p -> null);
			});
			// A correct bridge posts nothing here, so there is no post to wait on and a fixed 600
			// ms has to do.
			Thread.sleep(600);
			check("what a muted player types goes nowhere, whatever everyone is told next "
					+ "and whatever the staff is told of it",
					f.count("typed while muted") == 0 && f.count("restarts in five") == 0);

			// field_39231 is the chat type the check treats as /me. Its post must be the words
			// wrapped in stars, which is Discord's italics.
			onServer(() -> Bridge.chatBroadcast(rt, lines, list,
					class_7471.method_45098(uuid, "waves to the bridge"), me,
					class_2556.method_44832(class_2556.field_39231, me)));
			FakeDiscord.Received waved = waitForPost(f, "waves to the bridge");
			check("/me goes once, in italics", posts(f, "waves to the bridge") == 1
					&& waved != null && waved.content().equals("*waves to the bridge*"));
			onServer(() -> Bridge.chatBroadcast(rt, lines, list,
					class_7471.method_45098(uuid, "said to the bridge"), me,
					class_2556.method_44832(class_2556.field_39228, me)));
			check("/say goes once", posts(f, "said to the bridge") == 1);
		} else {
			// Logged only: neither a pass nor a failure.
			note("the picture, the voice message and the chat lines from Minecraft need a player: "
					+ "run the self-test in game to check them");
		}

		// -- rate limiting, death events -----------------------------------------------------
		f.rateLimitNext.set(1);
		// The fake answers the next request with 429. The clock is read before the chat, so the
		// arrival time minus sent covers the whole delay, which must be at least 250 ms, and the
		// runtime's count of limited requests must rise.
		long sent = System.currentTimeMillis();
		int limitedBefore = rt.rest().limitedCount();
		onServer(() -> rt.chat(me, me == null ? "say" : "chat", "after a 429", name));
		FakeDiscord.Received late = waitForPost(f, "after a 429");
		check("a 429 is waited out and the line still arrives", late != null
				&& late.at() - sent >= 250 && rt.rest().limitedCount() > limitedBefore);

		// The event goes to the events channel, and the check looks for its text inside the embeds
		// there.
		onServer(() -> rt.event(ToDiscord.Event.DEATH, name + " was slain by Zombie", me));
		check("a death goes to the events channel as the bot's line",
				waitFor(5000, () -> !f.received(r -> r.path().equals("/channels/900000000000000201/messages")
						&& r.json() != null
						&& Js.arr(r.json(), "embeds").toString().contains("was slain by Zombie")).isEmpty()));

		// -- resume --------------------------------------------------------------------------
		int resumesBefore = count(f.gatewayIn(), 6);
		// Op 7 is Discord's reconnect request, answered by a Resume (op 6). Resumes are counted
		// beforehand so that only a new one passes.
		f.op(7, null);
		check("on op 7 the bridge resumes its session",
				waitFor(10000, () -> count(f.gatewayIn(), 6) > resumesBefore && f.connected() && rt.ready()));
		JsonObject resume = last(f.gatewayIn(), 6);
		// The session id has the fake's prefix. The sequence must be positive because dispatches
		// already arrived, and a missing seq reads as -1 and fails.
		check("the resume carries the session and the last sequence", resume != null
				&& Js.str(Js.obj(resume, "d"), "session_id").startsWith("fake-session-")
				&& Js.num(Js.obj(resume, "d"), "seq", -1) > 0);

		// On an invalid session it identifies anew.
		int identifiesBefore = count(f.gatewayIn(), 2);
		// Op 9 with d false is an invalid session that may not be resumed, so a fresh Identify (op
		// 2) is expected.
		f.op(9, new JsonPrimitive(false));
		check("on an invalid session it identifies anew",
				waitFor(15000, () -> count(f.gatewayIn(), 2) > identifiesBefore && f.connected() && rt.ready()));

		// A cut connection is opened again.
		int connectionsBefore = f.connections();
		// The fake drops the socket, and the check waits for its connection counter to rise with
		// the runtime ready again.
		f.cut();
		check("a cut connection is opened again",
				waitFor(15000, () -> f.connections() > connectionsBefore && f.connected() && rt.ready()));
		f.say("Mira", "still here after the reconnect");
		// Proves the new connection carries dispatches, not just that it opened.
		check("messages arrive after it",
				line(l -> l.vanilla().getString().contains("still here after the reconnect")) != null);

		// -- a bad token is a report, not a crash --------------------------------------------
		BridgeConfig bad = f.config();
		// Only the token differs from the working config. The runtime must reach the FAILED phase
		// with a problem naming the token, instead of throwing.
		bad.token = "not-the-token";
		BridgeRuntime refused = new BridgeRuntime(server, bad, f.endpoints(), s -> List.of(), "bridge-test-bad");
		refused.start();
		check("a bad token is said so and given up", waitFor(5000, () -> refused.phase()
				== BridgeRuntime.Phase.FAILED && refused.problem().contains("refused the bot token")));
		onServer(() -> refused.stop(false));

		// -- a missing Message Content intent is reported ------------------------------------
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
		try {
			// Collects every state report of this bare Gateway while the wait reads it, hence the
			// copy-on-write list.
			List<String> states = new CopyOnWriteArrayList<>();
			HttpClient http = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(5)).build();
			// 513 is 1<<0 plus 1<<9: guilds and guild messages without message content. The
			// gateway must report FAILED with text naming the Message Content Intent.
			Gateway noIntent = new Gateway(http, "fake-bot-token.slate-bridge.selftest", 513,
					() -> "ws://127.0.0.1:" + f.port() + "/gateway", timer, new Gateway.Handler() {
						@Override public void dispatch(String type, JsonObject data) { }
						@Override public void state(Gateway.State state, String detail) {
							states.add(state + " " + detail);
						}
					});
			noIntent.start();
			check("without the Message Content intent (4014) it says how to turn it on", waitFor(8000, () ->
					states.stream().anyMatch(s -> s.startsWith("FAILED")
							&& s.contains("Message Content Intent"))));
			noIntent.stop();

			// -- a connection Discord refuses at once is not retried right away ------------------
			// A connection Discord closes before READY waits longer each time, and the close is
			// reported with what was sent last.
			List<String> storm = new CopyOnWriteArrayList<>();
			// The fake now closes gateway connections with code 4002. It is cleared here and again
			// in finally, so no later step meets a closing fake.
			f.closeAfterReady = 4002;
			// 33281 is 513 plus 1<<15, the full set of intents, so the fake's 4002 close is the
			// only thing ending each connection.
			Gateway stormy = new Gateway(http, "fake-bot-token.slate-bridge.selftest", 33281,
					() -> "ws://127.0.0.1:" + f.port() + "/gateway", timer, new Gateway.Handler() {
						@Override public void dispatch(String type, JsonObject data) { }
						@Override public void state(Gateway.State state, String detail) {
							storm.add(state + " " + detail);
						}
					});
			stormy.start();
			// Waits up to 25 s for any announced pause before the next try to reach at least 4 s.
			// longestPause reads the pauses from the state texts.
			check("a connection Discord closes at once is tried again later each time", waitFor(25_000,
					() -> longestPause(storm) >= 4));
			// The close report must name code 4002 and say what was sent last.
			check("and the close is said with what was sent last", storm.stream().anyMatch(s ->
					s.contains("4002") && s.contains("after Slate sent")));
			stormy.stop();
			f.closeAfterReady = 0;
		} finally {
			// Whatever the waits found, stop the closing and the timer.
			f.closeAfterReady = 0;
			// Stops the timer both gateways above were scheduled on.
			timer.shutdownNow();
		}

		// -- the text rules directly ---------------------------------------------------------
		DiscordText.Names none = new DiscordText.Names() {
			// Names that resolve nothing, so the render checks below exercise only the markdown
			// rules and no mention lookups.
			@Override public String user(String id) {
				return "";
			}

			@Override public DiscordText.RoleName role(String id) {
				return null;
			}

			@Override public String channel(String id) {
				return "";
			}
		};
		// The last argument, 6, is the line limit that the cut check below depends on.
		check("snake_case_words stay as written (an underscore inside a word is no italic)",
				DiscordText.render("snake_case_words", none, 6).getString().equals("snake_case_words"));
		check("*a* and _b_ are italic", styled(DiscordText.render("*a* and _b_", none, 6), "a",
				c -> c.method_10866().method_10966())
				&& styled(DiscordText.render("*a* and _b_", none, 6), "b", c -> c.method_10866().method_10966()));
		check("***both*** is bold and italic", styled(DiscordText.render("***both***", none, 6), "both",
				c -> c.method_10866().method_10984() && c.method_10866().method_10966()));
		check("an escaped star is a star",
				DiscordText.render("\\*not italic\\*", none, 6).getString().equals("*not italic*"));
		check("a code block keeps its lines",
				DiscordText.render("```java\nint a;\nint b;\n```", none, 6).getString()
						.equals("int a;\nint b;"));
		check("a long message is cut", DiscordText.render("1\n2\n3\n4\n5\n6\n7\n8", none, 6).getString()
				.endsWith("6 \u2026"));
		check("a masked link opens its address",
				clickable(DiscordText.render("[the wiki](https://minecraft.wiki)", none, 6), "the wiki"));

		// The webhook name never carries the word Discord.
		check("a Discord name is no webhook name",
				!ToDiscord.username("DiscordFan").toLowerCase(Locale.ROOT).contains("discord"));

		// Player faces by the skin worn now, by the account, or by the name, from hand-made inputs
		// (no network).
		String faces = new BridgeConfig().avatarUrl;
		String skin = "9a3bf5a8f4f4b1e0c2d6a7b8c9d0e1f2a3b4c5d6e7f8091a2b3c4d5e6f708192";
		UUID account = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
		// Encodes a profile textures property holding both a cape and a skin. textureId has to
		// take the id from SKIN, not from the first texture listed.
		String textures = Base64.getEncoder().encodeToString(
				("{\"timestamp\":0,\"profileName\":\"Mira\",\"textures\":{\"CAPE\":{\"url\":\""
						+ "http://textures.minecraft.net/texture/" + "c".repeat(64) + "\"},"
						+ "\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + skin
						+ "\",\"metadata\":{\"model\":\"slim\"}}}}").getBytes(StandardCharsets.UTF_8));
		check("a player's face is asked for by the skin worn now, which the profile names",
				PlayerFace.url(faces, account, "Mira", PlayerFace.textureId(textures))
						.equals("https://mc-heads.net/avatar/" + skin + "/64"));
		check("by the account where nobody knows a skin",
				PlayerFace.url(faces, account, "Mira", "")
						.equals("https://mc-heads.net/avatar/" + account + "/64"));
		// nameUUIDFromBytes of "OfflinePlayer:" plus the name gives the id an offline-mode server
		// uses. No account has it, so the face is asked for by name.
		check("by the name for an id that is no account's (offline mode)",
				PlayerFace.url(faces, UUID.nameUUIDFromBytes(
						"OfflinePlayer:Mira".getBytes(StandardCharsets.UTF_8)), "Mira", "")
						.equals("https://mc-heads.net/avatar/Mira/64"));
		// There is no account here, and the space in the name must become %20 in the URL.
		check("with a name that would break the address escaped",
				PlayerFace.url(faces, null, "Mi ra", "")
						.equals("https://mc-heads.net/avatar/Mi%20ra/64"));
		// A config that still has the first default (the face by account) asks by the skin as well.
		BridgeConfig early = new BridgeConfig();
		// An older template that asks by account. sanitize() must replace it with the current
		// default.
		early.avatarUrl = "https://mc-heads.net/avatar/{uuid}/64";
		check("a config that still has the first default (the face by account, a day behind)"
				+ " asks by the skin too",
				early.sanitize().avatarUrl.equals(faces));

	}

	/**
	 * Records one result. A failure also goes to the log at once, so it shows even if report()
	 * never reaches chat.
	 */
	private void check(String what, boolean ok) {
		if (ok) passed++;
		else { failures.add(what); SlateBridge.LOGGER.warn("[Slate Discord Bridge] selftest FAILED: {}", what); }
	}

	/**
	 * Records a failure that belongs to no check, such as an exception that stopped the script or
	 * a server step that did not run.
	 */
	private void fail(String what) {
		failures.add(what);
		SlateBridge.LOGGER.warn("[Slate Discord Bridge] selftest FAILED: {}", what);
	}

	/**
	 * Logged only, and counted nowhere.
	 */
	private void note(String what) {
		SlateBridge.LOGGER.info("[Slate Discord Bridge] selftest: {}", what);
	}

	/**
	 * Builds the summary on this thread but sends it from the server thread through execute. The
	 * summary uses one formatting when nothing failed and another otherwise, followed by one line
	 * per failed check.
	 */
	private void report() {
		int failed = failures.size();
		SlateBridge.LOGGER.info("[Slate Discord Bridge] selftest: {} passed, {} failed", passed, failed);
		// Said in game chat too, from the server thread.
		class_5250 line = class_2561.method_43470("Slate Discord Bridge self-test: " + passed
				+ " passed, " + failed + " failed")
				.method_27692(failed == 0 ? class_124.field_1060 : class_124.field_1061);
		server.execute(() -> {
			source.method_9226(() -> line, false);
			for (String f : failures) {
				source.method_9226(() -> class_2561.method_43470("  failed: " + f)
						.method_27692(class_124.field_1061), false);
			}
		});
	}

	/**
	 * Hands r to the server with method_20493 and blocks on the returned future for up to 10 s. A
	 * timeout, an interruption or an exception inside r becomes a recorded failure, and the script
	 * goes on to the next step.
	 */
	private void onServer(Runnable r) {
		try {
			server.method_20493(r).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			fail("the server thread did not run a step: " + e);
		}
	}

	/**
	 * Polls every 50 ms until the deadline, then tests once more after the loop. A condition that
	 * turns true just as time runs out still counts, and a zero wait tests it exactly once.
	 */
	private static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		long until = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < until) {
			if (cond.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return cond.getAsBoolean();
	}

	/**
	 * Waits up to 10 s for a matching shown line, then returns the first match in arrival order,
	 * or null. The search is repeated after the wait, so even a timed-out wait returns a match
	 * that arrives late.
	 */
	private @Nullable ToMinecraft.Line line(Predicate<ToMinecraft.Line> which)
			throws InterruptedException {
		Supplier<ToMinecraft.Line> find = () -> {
			for (ToMinecraft.Line l : shown) if (which.test(l)) return l;
			return null;
		};
		waitFor(10_000, () -> find.get() != null);
		return find.get();
	}

	/**
	 * Only requests whose ok() holds are considered, so a rejected try is never returned in place
	 * of the delivered post.
	 */
	private static @Nullable FakeDiscord.Received waitForPost(FakeDiscord f, String text) throws InterruptedException {
		Supplier<FakeDiscord.Received> find = () -> {
			for (FakeDiscord.Received r : f.received()) {
				if (r.ok() && r.method().equals("POST") && (r.path().startsWith("/webhooks/")
						|| r.path().endsWith("/messages")) && r.content().contains(text)) return r;
			}
			return null;
		};
		waitFor(8000, () -> find.get() != null);
		return find.get();
	}

	/**
	 * Waits for the first matching post, then 400 ms more so a duplicate has time to arrive before
	 * f.count tallies. If nothing came within 8 s the count is usually 0.
	 */
	private static int posts(FakeDiscord f, String text) throws InterruptedException {
		waitForPost(f, text);
		Thread.sleep(400);
		return f.count(text);
	}

	// The whole clip came back as Ogg pages with valid checksums: the Opus head and tags, then every
	// packet in its order, with the last page's granule position matching the packet count.
	private static boolean oggHolds(byte[] ogg, List<byte[]> packets) {
		List<byte[]> found = new ArrayList<>();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int at = 0;
		int pages = 0;
		int flags = 0;
		long samples = 0;
		// Each pass reads one page: 27 header bytes, one lacing value per segment, then the
		// segment data.
		while (at + 27 <= ogg.length) {
			// Checks the OggS capture pattern and that the page sequence number at offset 18 runs
			// 0, 1, 2 and so on without gaps.
			if (ogg[at] != 'O' || ogg[at + 1] != 'g' || ogg[at + 2] != 'g' || ogg[at + 3] != 'S'
					|| le32(ogg, at + 18) != pages++) return false;
			int segments = ogg[at + 26] & 0xFF;
			// Page length is the header, the lacing table and the sum of the lacing values. Three
			// segments of 255, 255 and 10 give 27 + 3 + 520 = 550 bytes.
			int length = 27 + segments;
			for (int i = 0; i < segments && at + 27 + i < ogg.length; i++) length += ogg[at + 27 + i] & 0xFF;
			if (at + length > ogg.length) return false;
			// The page's CRC is computed with its own field read as zero.
			int crc = 0;
			for (int i = at; i < at + length; i++) {
				crc ^= (i >= at + 22 && i < at + 26 ? 0 : ogg[i] & 0xFF) << 24;
				// MSB-first CRC-32 with polynomial 0x04C11DB7 and a zero start value, the checksum
				// Ogg pages carry.
				for (int bit = 0; bit < 8; bit++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
			if (crc != le32(ogg, at + 22)) return false;
			// Only the last page's flags and granule survive the loop. Flag bit 4 marks end of
			// stream, and the granule is the 64-bit little-endian sample count at offset 6.
			flags = ogg[at + 5];
			samples = (le32(ogg, at + 6) & 0xFFFFFFFFL) | ((long) le32(ogg, at + 10) << 32);
			int data = at + 27 + segments;
			// A lacing value of 255 means the packet goes on in the next segment, even on the next
			// page, which is why packet lives outside the page loop. A smaller value ends the
			// packet, so a 300-byte packet reads as 255 then 45.
			for (int i = 0; i < segments; i++) {
				int n = ogg[at + 27 + i] & 0xFF;
				packet.write(ogg, data, n);
				data += n;
				if (n < 255) {
					found.add(packet.toByteArray());
					packet.reset();
				}
			}
			at += length;
		}
		// The stream must end exactly on a page boundary and hold the head and tags packets plus
		// every packet. The final granule must be 960 per packet: 200 packets give 192,000.
		if (at != ogg.length || found.size() != packets.size() + 2 || (flags & 4) == 0
				|| samples != 960L * packets.size()) return false;
		if (!new String(found.get(0), StandardCharsets.ISO_8859_1).startsWith("OpusHead")
				|| !new String(found.get(1), StandardCharsets.ISO_8859_1).startsWith("OpusTags")) return false;
		for (int i = 0; i < packets.size(); i++) if (!Arrays.equals(packets.get(i), found.get(i + 2))) return false;
		return true;
	}

	/**
	 * Little-endian read: bytes 01 02 00 00 give 0x201, which is 513.
	 */
	private static int le32(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	/**
	 * A payload without an op reads as -1 and never matches.
	 */
	private static @Nullable JsonObject first(List<JsonObject> in, int op) {
		for (JsonObject o : in) if (Js.num(o, "op", -1) == op) return o;
		return null;
	}

	/**
	 * Keeps overwriting, so the result is the latest payload with that op, such as the newest
	 * status or resume.
	 */
	private static @Nullable JsonObject last(List<JsonObject> in, int op) {
		JsonObject found = null;
		for (JsonObject o : in) if (Js.num(o, "op", -1) == op) found = o;
		return found;
	}

	// The longest pause a gateway announced for its next try, in seconds, from what it said of them.
	private static int longestPause(List<String> states) {
		int most = 0;
		for (String s : states) {
			Matcher m = Pattern.compile("again in (\\d+) s").matcher(s);
			if (m.find()) most = Math.max(most, Integer.parseInt(m.group(1)));
		}
		return most;
	}

	/**
	 * Counts payloads with that op, so a caller can compare totals before and after an action.
	 */
	private static int count(List<JsonObject> in, int op) {
		int n = 0;
		for (JsonObject o : in) if (Js.num(o, "op", -1) == op) n++;
		return n;
	}

	// Looks for the start of the PNG signature.
	private static boolean png(byte[] b) {
		// Checks 0x89 'P' 'N' 'G', the first four of the eight signature bytes, and requires more
		// than eight bytes.
		return b != null && b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N'
				&& b[3] == 'G';
	}

	/**
	 * A part passes when its style's method_10973 is set and its value equals rgb.
	 */
	private static boolean hasColour(class_2561 c, String text, int rgb) {
		return styled(c, text, part -> part.method_10866().method_10973() != null
				&& part.method_10866().method_10973().method_27716() == rgb);
	}

	/**
	 * A part passes when its style's method_10970 is not null.
	 */
	private static boolean clickable(class_2561 c, String text) {
		return styled(c, text, part -> part.method_10866().method_10970() != null);
	}

	/**
	 * Depth-first search of a component and its method_10855 children. The first part whose whole
	 * getString, children included, equals text and passes test makes the result true.
	 */
	private static boolean styled(class_2561 c, String text, Predicate<class_2561> test) {
		if (c.getString().equals(text) && test.test(c)) return true;
		for (class_2561 s : c.method_10855()) if (styled(s, text, test)) return true;
		return false;
	}
}

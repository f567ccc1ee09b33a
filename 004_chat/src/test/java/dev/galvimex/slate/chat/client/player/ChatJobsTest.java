/*
 * Launches the game under Forge once, in a temporary directory that also receives screenshots, and
 * checks Slate Chat's client side. It covers the module registered by its @Mod, when the in-game
 * media player opens, and pages served by HostedPages to the embedded browser. It also covers the
 * HTML PlayerPage builds for links and files, and the mixin that cancels sound calls during a
 * replay. The two ordered tests run first, and the first registers a fake MCEF mod for the rest of
 * the run. The unordered tests run after them and read only pages and the mixin.
 */
package dev.galvimex.slate.chat.client.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.chat.ChatConfig;
import dev.galvimex.slate.chat.client.ChatClient;
import dev.galvimex.slate.chat.mixin.ChatSoundManagerMixin;
import dev.galvimex.slate.core.media.Attachment;
import dev.galvimex.slate.core.media.MediaLink;
import dev.galvimex.slate.core.module.Modules;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Slate Chat under Forge: its @Mod, the in-game media player, its pages, and silent replays. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatJobsTest {

    /**
     * One media link, parsed once and reused by the player and page-template tests.
     */
    private static final MediaLink VIDEO = MediaLink.of("https://youtu.be/dQw4w9WgXcQ");
    private static Launcher game;
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("slate-chat");
        game = Launcher.launch("--loader", "forge", "--world", dir.resolve("world").toString());
        // No link previews are asked of the sites while the player's caption is drawn.
        Attachment.embedLinks = false;
    }

    @AfterAll
    static void stop() {
        game.input("quit");
    }

    @Test
    @Order(1)
    void anAttachmentPlaysInGameWithMcefAndTheSettingOn() throws Exception {
        assertTrue(Modules.isLoaded("slate_chat"), "the Forge @Mod registers the module");
        Attachment video = new Attachment(Attachment.Kind.IMAGE_URL, "v", VIDEO.canonicalUrl(), 0);
        // Before any MCEF mod is registered, the player does not open.
        assertFalse(MediaPlayer.open(video), "MCEF is not installed");

        JsonObject mcef = new JsonObject();
        mcef.addProperty("id", "mcef");
        mcef.addProperty("version", "2.1.6");
        // Registers a mod entry with id mcef through the launcher's loader, so from here on MCEF
        // counts as installed.
        FabricLoader.getInstance().registerMod(mcef);
        // A file with no media link behind it plays only over https, so this http one is refused.
        assertFalse(MediaPlayer.open(new Attachment(Attachment.Kind.IMAGE_URL, "f", "http://files.example/clip.mp4", 0)),
                "without a media link only https files play");
        // The setting alone refuses even a media link; it is switched back on before the positive
        // case.
        ChatConfig.get().inGamePlayer = false;
        assertFalse(MediaPlayer.open(video));
        ChatConfig.get().inGamePlayer = true;

        // MCEF is registered, the setting is on, and the link is a recognised media link, so the
        // player opens.
        assertTrue(MediaPlayer.open(video));
        assertInstanceOf(MediaPlayerScreen.class, Minecraft.getInstance().screen);
        // The shot command writes a screenshot into the temporary directory; the pixel at
        // (100,100) is then read from it.
        game.input("shot " + dir.resolve("player.png"));
        // 0xFF000000 is opaque black in ARGB.
        assertEquals(0xFF000000, ImageIO.read(dir.resolve("player.png").toFile()).getRGB(100, 100),
                "the page's place is black, under a spinner, until the browser's first frame");
        // Esc closes the player, leaving no screen for later tests.
        game.input("esc");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    @Order(2)
    void hostedPagesAreServedUntilRemoved() {
        // Each stored page gets a fresh address on the pages host.
        String address = HostedPages.put("<p>one</p>");
        assertTrue(address.startsWith("https://player-pages.example/"), address);
        // The source helper loads the address in an MCEF browser, so these checks go through the
        // browser, not the map alone.
        assertEquals("<p>one</p>", source(address));
        assertEquals("<p>one</p>", source(address + "?t=5"), "the query is dropped");
        assertNotEquals(address, HostedPages.put("<p>one</p>"), "each page gets its own name");
        HostedPages.remove(address);
        assertEquals("", source(address), "a removed page is not found");
        assertEquals("", source("https://player-pages.example/"));
    }

    @Test
    void pageTemplatesForwardFrameOrPlay() {
        // A plain video link yields a page that only redirects to the embed URL, with width 0.
        PlayerPage onward = PlayerPage.of(VIDEO);
        assertTrue(onward.html().contains("location.replace(\"" + VIDEO.embedUrl() + "\")"), onward.html());
        assertEquals(0, onward.width());
        MediaLink track = MediaLink.of("https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC");
        // A track link gets a fixed 480 by 152 strip, with the iframe and the size written into
        // the page; an album link is 352 high.
        PlayerPage strip = PlayerPage.of(track);
        assertEquals("480x152", strip.width() + "x" + strip.height());
        assertTrue(strip.html().contains("<iframe src=\"" + track.embedUrl() + "\"") && strip.html().contains("W=480,H=152"));
        assertEquals(352, PlayerPage.of(MediaLink.of("https://open.spotify.com/album/4uLU6hMCjMI75M1A2tKUQC")).height());

        String file = "https://files.example/a.mp4?x=1&y=\"<2>\"";
        // The ampersand, quotes and angle brackets of the file URL are escaped as HTML entities
        // inside the src attribute.
        assertTrue(PlayerPage.ofFile(file).html()
                .contains("src=\"https://files.example/a.mp4?x=1&amp;y=&quot;&lt;2&gt;&quot;\" controls autoplay>"));
        // The muted switch is read each time a page is built, so setting the property changes the
        // next pages. The finally block clears it so other tests see it off.
        System.setProperty("slate.chat.playerMuted", "true");
        try {
            // Muted embeds get &mute=1 appended to the embed URL, and muted files get the muted
            // attribute.
            assertTrue(PlayerPage.of(VIDEO).html().contains(VIDEO.embedUrl() + "&mute=1"));
            assertTrue(PlayerPage.ofFile(file).html().contains("controls autoplay muted>"));
        } finally {
            System.clearProperty("slate.chat.playerMuted");
        }
    }

    @Test
    void gameSoundsAreSilentWhileReplaying() throws Exception {
        // Reads the mixin config from the classpath to check that the sound mixin is listed among
        // the client mixins.
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                ChatJobsTest.class.getResourceAsStream("/slate-chat.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(config.getAsJsonArray("client").toString().contains("mixin.ChatSoundManagerMixin"));
        // Throws NoSuchMethodException if either SoundManager method the mixin hooks is absent.
        SoundManager.class.getMethod("play", SoundInstance.class);
        SoundManager.class.getMethod("playDelayed", SoundInstance.class, int.class);

        // An anonymous subclass gives an instance of the mixin class, so its handlers can be
        // called by reflection outside the mixin system.
        ChatSoundManagerMixin mixin = new ChatSoundManagerMixin() { };
        Method play = ChatSoundManagerMixin.class.getDeclaredMethod("slate$replayIsSilent", SoundInstance.class, CallbackInfo.class);
        Method delayed = ChatSoundManagerMixin.class.getDeclaredMethod("slate$replayIsSilentDelayed",
                SoundInstance.class, int.class, CallbackInfo.class);
        play.setAccessible(true);
        delayed.setAccessible(true);
        // Cancellable callback infos, as the injected handlers would receive them.
        CallbackInfo now = new CallbackInfo("play", true);
        CallbackInfo later = new CallbackInfo("playDelayed", true);
        // A null sound is passed; the handlers are called directly, with no real sound.
        play.invoke(mixin, null, now);
        assertFalse(now.isCancelled(), "sounds play outside a replay");
        // The replay flag is a static in ChatClient; the finally block resets it so a failed
        // assertion does not keep cancelling later sounds.
        ChatClient.replaying(true);
        try {
            play.invoke(mixin, null, now);
            // 20 is the delay argument of playDelayed.
            delayed.invoke(mixin, null, 20, later);
            assertTrue(now.isCancelled() && later.isCancelled());
        } finally {
            ChatClient.replaying(false);
        }
    }

    /**
     * Opens an MCEF browser of 480 by 270 on the url and collects its page source into one string.
     */
    private static String source(String url) {
        StringBuilder page = new StringBuilder();
        MCEF.createBrowser(url, true, 480, 270).getSource(page::append);
        return page.toString();
    }
}

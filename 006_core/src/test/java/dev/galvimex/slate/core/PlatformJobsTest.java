/*
 * Runs core's loader and service hooks inside the launched game and checks what they report. A
 * PLAYER_JOINED listener fills a shared list before the game starts, and join() uses it to find a
 * player after switching the acting player away and back to Dev. The tests share that one game and
 * its registries, so they cover events, key bindings and their text form, the mod menu entry,
 * modules, permissions, payloads, JsonWire's size cap, map points, media links and stats
 * providers.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.galvimex.slate.core.client.CoreSettingsScreen;
import dev.galvimex.slate.core.client.KeyBinds;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.media.MediaLink;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.net.Flow;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.stats.StatsLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Core's platform and service jobs, started as the mod starts them in the stand-in game. */
class PlatformJobsTest {
    /**
     * Filled by the PLAYER_JOINED listener and read by join(); the list is shared by every test in
     * the class.
     */
    static final List<ServerPlayer> joined = new ArrayList<>();

    @BeforeAll
    static void start() {
        // Registered before Game.get() so that no join made after the game starts is missed.
        SlateEvents.PLAYER_JOINED.register((Consumer<ServerPlayer>) joined::add);
        Game.get();
    }

    static ServerPlayer join(String name) {
        // Acting as the name makes that player join, and switching back to Dev keeps later input
        // coming from Dev.
        Game.in("as " + name);
        Game.in("as Dev");
        // Throws if no player with that name ever joined.
        return joined.stream().filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void loaderEventsReachSlateEvents() {
        List<String> seen = new ArrayList<>();
        SlateEvents.PLAYER_LEFT.register(p -> seen.add("left " + p.getGameProfile().getName()));
        SlateEvents.SERVER_TICK_END.register(s -> seen.add("server tick"));
        SlateEvents.CLIENT_TICK_END.register(() -> seen.add("client tick"));
        ServerPlayer amy = join("Amy");
        Game.in("tick");
        Game.in("leave Amy");
        assertEquals("Amy", amy.getGameProfile().getName());
        // The expected order is server tick, then client tick, then the leave.
        assertEquals(List.of("server tick", "client tick", "left Amy"), seen);
    }

    @Test
    void keyBindingsRegisterFireAndKeepModifiers() {
        KeyMapping ping = new KeyMapping("key.slate_test.ping", GLFW.GLFW_KEY_G, SlateKeys.CATEGORY);
        SlateKeys.register(ping);
        assertTrue(KeyBindingHelper.registered().contains(ping));
        Game.in("key key.slate_test.ping");
        assertTrue(ping.consumeClick());

        // The modifier backing SlateClient installs keeps the modifier a key is bound with.
        KeyBinds.bind(ping, InputConstants.getKey("key.keyboard.h"), "ctrl");
        // Saved as key name, colon, modifier.
        assertEquals("key.keyboard.h:ctrl", KeyBinds.save(ping));
        List<String> held = new ArrayList<>();
        SlateEvents.CLIENT_TICK_END.register(() -> held.add(KeyBinds.held()));
        Game.in("key left.control+H");
        // The first client tick after the ctrl+H press reads the held modifier as "ctrl".
        assertEquals("ctrl", held.get(0));
    }

    @Test
    void keyBindEncodingReadsBack() {
        // A space after the colon and the word "Control" are accepted, and the modifier reads back
        // as "ctrl".
        assertEquals(InputConstants.getKey("key.keyboard.h"), KeyBinds.key("key.keyboard.h: Control"));
        assertEquals("ctrl", KeyBinds.modifier("key.keyboard.h: Control"));
        // An unsupported modifier such as meta reads back as an empty string.
        assertEquals("", KeyBinds.modifier("key.keyboard.h:meta"));
        // An unknown key name falls back to InputConstants.UNKNOWN instead of throwing.
        assertEquals(InputConstants.UNKNOWN, KeyBinds.key("key.keyboard.nonsense"));
    }

    @Test
    void modMenuEntryOpensCoreSettings() {
        // Takes the first "modmenu" entrypoint and builds its screen with a null parent.
        ModMenuApi entry = FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)
                .get(0).getEntrypoint();
        Game.show(entry.getModConfigScreenFactory().create(null));
        assertInstanceOf(CoreSettingsScreen.class, Minecraft.getInstance().screen);
        // The screen must have built its widgets, not only opened.
        assertFalse(Minecraft.getInstance().screen.children().isEmpty());
        // Clears the screen so the following tests start with none.
        Game.show(null);
    }

    @Test
    void modulesSetUpOnceWithClientSide() {
        List<String> calls = new ArrayList<>();
        SlateModule module = new SlateModule() {
            public String id() { return "slate_test"; }
            public Component displayName() { return Component.literal("Test"); }
            public Icon icon() { return Icon.EDIT; }
            public void init() { calls.add("init"); }
            public void initClient() { calls.add("client"); }
        };
        Modules.register(module);
        // Registering the same module twice must not run its setup again: the calls list is
        // checked for one init and one client entry.
        Modules.register(module);
        assertTrue(Modules.isLoaded("slate_test"));
        assertEquals(List.of("init", "client"), calls);
    }

    @Test
    void permissionsFollowOpLevelsUnlessAResolverAnswers() {
        ServerPlayer dev = join("Dev");
        ServerPlayer bob = join("Bob");
        Perms.Node fly = Perms.declare("slate_test.fly", 2);
        // Dev passes a node that needs op level 2 and Bob does not, so Dev is expected to hold
        // that level and Bob not.
        assertTrue(Perms.has(dev, fly));
        assertFalse(Perms.has(bob, fly));
        // A node with level 0 passes for anyone.
        assertTrue(Perms.has(bob, "slate_test.look", 0));
        Perms.install(new Perms.Resolver() {
            // Returning null for anyone but Bob leaves those players to the op level check, which
            // is why Dev still passes.
            public Boolean has(ServerPlayer player, String node) { return player == bob ? Boolean.TRUE : null; }
            public Integer number(ServerPlayer player, String node) { return 7; }
        });
        try {
            assertTrue(Perms.has(bob, fly));
            assertTrue(Perms.has(dev, fly));
            // The resolver's 7 takes priority over the declared default of 3.
            assertEquals(7, Perms.number(bob, Perms.declareNumber("slate_test.homes", 3)));
        } finally {
            // Removing the resolver in finally keeps it from leaking into other tests. Afterwards
            // the number falls back to its default of 3.
            Perms.install(null);
        }
        assertEquals(3, Perms.number(bob, "slate_test.homes", 3));
    }

    record Note(String text) implements CustomPacketPayload {
        static final Type<Note> TYPE = new Type<>(Slate.id("test_note"));
        static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Note> CODEC = StreamCodec.of(
                (buf, note) -> {
                    // The JSON bytes are written after their length as an int, so the reader knows
                    // how many bytes to take.
                    byte[] bytes = JsonWire.encode(Map.of("text", note.text()));
                    buf.writeInt(bytes.length);
                    buf.writeBytes(bytes);
                },
                buf -> {
                    // Reads the length first, then exactly that many bytes, matching the writer.
                    byte[] bytes = new byte[buf.readInt()];
                    buf.readBytes(bytes);
                    return new Note((String) JsonWire.decode(bytes, Map.class).get("text"));
                });

        public Type<Note> type() { return TYPE; }
    }

    @Test
    void payloadsTravelFromClientToServer() {
        List<String> got = new ArrayList<>();
        SlateNetwork.get().register(Note.TYPE, Note.CODEC, Flow.C2S,
                (note, ctx) -> got.add(note.text() + " from " + ctx.sender().getGameProfile().getName()));
        assertTrue(SlateNetwork.get().serverHasChannel(Note.TYPE));
        SlateNetwork.get().sendToServer(new Note("hello"));
        Game.in("tick");
        assertEquals(List.of("hello from Dev"), got);
    }

    @Test
    void jsonWireRefusesWhatUnpacksPastItsCap() {
        // Random bytes with a fixed seed keep the input the same on every run. Base64 makes the
        // text about 4/3 of MAX_UNPACKED long, so unpacking it would go past the cap.
        byte[] big = new byte[JsonWire.MAX_UNPACKED];
        new Random(1).nextBytes(big);
        String text = new String(java.util.Base64.getEncoder().encode(big));
        // Past the cap, decode gives null instead of the value.
        assertNull(JsonWire.decode(JsonWire.encode(text), String.class));
        // Bytes that are not valid JsonWire output also decode to null.
        assertNull(JsonWire.decode(new byte[] {1, 2, 3}, String.class));
        // A small value round-trips.
        assertEquals("ok", JsonWire.decode(JsonWire.encode("ok"), String.class));
    }

    @Test
    void mapPointsCollectProvidersByDimension() {
        MapPoint home = new MapPoint("home", "homes", Component.literal("Home"), "minecraft:overworld",
                1, 64, 2, 0xFF0000, Icon.EDIT, null);
        MapPoint gate = new MapPoint("gate", "homes", Component.literal("Gate"), "minecraft:the_nether",
                0, 70, 0, 0x00FF00, Icon.EDIT, null);
        int before = MapPoints.revision();
        List<Integer> heard = new ArrayList<>();
        MapPoints.onChange(() -> heard.add(MapPoints.revision()));
        MapPoints.register(new MapPoints.Provider() {
            public String id() { return "slate_test"; }
            public List<MapPoint> points() { return List.of(home, gate); }
        });
        // Only the overworld point comes back for that dimension.
        assertEquals(List.of(home), MapPoints.in("minecraft:overworld"));
        assertTrue(MapPoints.revision() > before);
        // Registering one provider gives exactly one change notice, and the revision it reads has
        // moved past the value taken before.
        assertEquals(1, heard.size());
    }

    @Test
    void mediaLinksNameTheirVideoAndStart() {
        MediaLink video = MediaLink.of("https://youtu.be/dQw4w9WgXcQ?t=42");
        assertEquals(MediaLink.Provider.YOUTUBE, video.provider());
        assertEquals("dQw4w9WgXcQ", video.id());
        // The start time comes from the t=42 query parameter.
        assertEquals(42, video.startSeconds());
        MediaLink track = MediaLink.of("https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC");
        // For this link the type is taken from the "track" path segment.
        assertEquals("track", track.type());
        // A link on a host no provider knows gives null.
        assertNull(MediaLink.of("https://example.org/watch?v=dQw4w9WgXcQ"));
    }

    @Test
    void statsGoToTheFirstAvailableProviderAndFocusIsTakenOnce() {
        List<StatsLink.Provider> made = new ArrayList<>();
        // Two providers are registered in order: the first reports unavailable and the second
        // available.
        for (boolean up : new boolean[] {false, true}) {
            StatsLink.Provider p = new StatsLink.Provider() {
                public boolean available() { return up; }
                public void players(Consumer<List<StatsLink.PlayerRef>> cb) {}
                public void stats(java.util.UUID player, Consumer<java.util.Optional<StatsLink.Snapshot>> cb) {}
                public void board(String key, int page, int viewer, Consumer<StatsLink.Board> cb) {}
            };
            made.add(p);
            StatsLink.provide(p);
        }
        // The first available provider wins, so the second one is returned even though the other
        // came first.
        assertEquals(made.get(1), StatsLink.provider().orElseThrow());
        java.util.UUID id = java.util.UUID.randomUUID();
        StatsLink.focus(id);
        assertEquals(id, StatsLink.takeFocus());
        // The focus can be taken only once; the second take gives null.
        assertNull(StatsLink.takeFocus());
    }
}

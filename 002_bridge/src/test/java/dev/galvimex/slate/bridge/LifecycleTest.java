package dev.galvimex.slate.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.bridge.selftest.FakeDiscord;

import org.junit.jupiter.api.Test;

/** The relay comes up with the server, says so in Discord, shows in /slatebridge status, and goes with it. */
class LifecycleTest {
    @Test
    void relayStartsAndStopsWithTheServer() {
        FakeDiscord fake = Game.fake();
        Game.tickUntil(20, p -> Bridge.live().ready());
        assertTrue(String.join("\n", Game.in("/slatebridge status")).contains("connected as Slate Bridge"));
        assertEquals(1, events(fake, "Server started"));
        Game.in("quit");
        assertNull(Bridge.live());
        assertEquals(1, events(fake, "Server stopped"));
    }

    static int events(FakeDiscord fake, String words) {
        return fake.received(r -> r.ok() && r.path().equals("/channels/" + FakeDiscord.EVENTS + "/messages")
                && r.json().toString().contains(words)).size();
    }
}

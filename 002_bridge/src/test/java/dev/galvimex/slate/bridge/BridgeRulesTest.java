/*
 * Checks the bridge's pure rules without ticking a game. Bridge.whyNot returns null when the relay
 * may run and otherwise a reason naming the policy or the missing setting. chatKey and eventOf
 * sort translation keys into relayed chat kinds and Discord events, and return null for keys that
 * are neither.
 */
package dev.galvimex.slate.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.bridge.game.ToDiscord;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

/** When the relay runs at all, and which chat and system lines are Discord's. */
class BridgeRulesTest {
    static BridgeConfig config(String integrated, String token, String channel) {
        // Builds a config with one channel entry and returns it after sanitize, so each case sees
        // the normalised values that whyNot gets at run time.
        BridgeConfig c = new BridgeConfig();
        c.integratedServer = integrated;
        c.token = token;
        c.channels = List.of(channel);
        return c.sanitize();
    }

    @Test
    void theIntegratedServerPolicyAndMissingSettingsKeepTheRelayOff() {
        RegistryAccess.Frozen registries = (RegistryAccess.Frozen) VanillaRegistries.createLookup();
        Holder<DimensionType> overworld = registries.registryOrThrow(Registries.DIMENSION_TYPE)
                .getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD);
        // The integrated-server policy is judged only for an IntegratedServer; the dedicated
        // server below runs even under NEVER.
        MinecraftServer own = new IntegratedServer(registries, overworld, Path.of("unused"));
        MinecraftServer dedicated = new MinecraftServer(registries, overworld, Path.of("unused"));
        assertNull(Bridge.whyNot(own, config("ALWAYS", "t", "1")));
        assertTrue(Bridge.whyNot(own, config("NEVER", "t", "1")).contains("NEVER"));
        // With LAN on an integrated server, the reason is about LAN even though the token and
        // channel are empty too.
        assertTrue(Bridge.whyNot(own, config("lan", "", "")).contains("opened to LAN"));
        assertNull(Bridge.whyNot(dedicated, config("NEVER", "t", "1")));
        assertTrue(Bridge.whyNot(dedicated, config("ALWAYS", "", "1")).contains("no bot token"));
        // "none" as the only channel leaves no usable channel id.
        assertTrue(Bridge.whyNot(dedicated, config("ALWAYS", "t", "none")).contains("no channel ids"));
        BridgeConfig off = config("ALWAYS", "t", "1");
        // Turning enabled off stops a config that would otherwise pass.
        off.enabled = false;
        assertTrue(Bridge.whyNot(dedicated, off).contains("switched off"));
    }

    @Test
    void chatKeysAndEventKeysAreSortedOut() {
        // Announcements, the /say kind, map to "say", while team chat maps to null and is not
        // relayed.
        assertEquals(List.of("chat", "emote", "say"),
                List.of(Bridge.chatKey("chat.type.text"), Bridge.chatKey("chat.type.emote"), Bridge.chatKey("chat.type.announcement")));
        assertNull(Bridge.chatKey("chat.type.team.text"));
        // Variant keys such as the renamed join and a specific death cause still map to their
        // event; advancement task and challenge map to separate events.
        assertEquals(List.of(ToDiscord.Event.JOIN, ToDiscord.Event.LEAVE, ToDiscord.Event.DEATH,
                ToDiscord.Event.ADVANCEMENT, ToDiscord.Event.CHALLENGE), List.of(Bridge.eventOf("multiplayer.player.joined.renamed"),
                Bridge.eventOf("multiplayer.player.left"), Bridge.eventOf("death.fell.accident.ladder"),
                Bridge.eventOf("chat.type.advancement.task"), Bridge.eventOf("chat.type.advancement.challenge")));
        // Other command output is not an event.
        assertNull(Bridge.eventOf("commands.say.success"));
    }
}

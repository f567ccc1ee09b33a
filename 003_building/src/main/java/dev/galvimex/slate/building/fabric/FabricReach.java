package dev.galvimex.slate.building.fabric;

import dev.galvimex.slate.building.client.mode.ClientModeState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;

/**
 * Fabric half of the extended-reach system: keeps the per-player reach bonus granted on
 * the server and reads the client's own bonus on the client side.
 */
public final class FabricReach {

    /**
     * Holds only positive grants, keyed by player UUID. A missing key means no bonus.
     */
    private static final Map<UUID, Double> SERVER = new ConcurrentHashMap<>();

    /** The extra interaction distance (blocks) currently granted to this player. */
    public static double bonus(class_1657 player) {
        // When method_8608 is true, the client's own bonus is read. Otherwise the grant is looked
        // up in the server map by UUID.
        return player.method_37908().method_8608() ? clientBonus() : serverBonus(player.method_5667());
    }

    /** Server-side: the value the protocol Mixins enlarge their range against. */
    public static double serverBonus(UUID player) {
        return SERVER.getOrDefault(player, 0.0D);
    }

    /**
     * Grant this player extended reach for block interaction, or pass {@code 0} to clear
     * it. A non-positive value removes the grant outright.
     */
    static void set(UUID player, double blocks) {
        // Zero, negative and NaN all fail this test and remove the entry, so the map never holds a
        // non-positive value.
        if (blocks > 0.0D) {
            SERVER.put(player, blocks);
        } else {
            SERVER.remove(player);
        }
    }

    /** Drop a player's grant. */
    static void clear(UUID player) {
        SERVER.remove(player);
    }

    /**
     * The client call goes through the nested class so that ClientModeState is only touched on
     * this branch.
     */
    private static double clientBonus() {
        return Client.bonus();
    }

    /**
     * Keeps the client-only reference in a separate nested class, which is only loaded
     * when the client branch actually runs.
     */
    private static final class Client {

        static double bonus() {
            return ClientModeState.reachBonus();
        }
    }

    private FabricReach() {
    }
}

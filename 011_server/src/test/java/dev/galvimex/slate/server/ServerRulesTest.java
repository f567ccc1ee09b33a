/*
 * Types commands into the running game as named players or as Dev and compares the chat lines that
 * come back, so each assertion pins exact message text. Each test uses its own player, which keeps
 * one test's roles, homes and mutes apart from another's.
 */
package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: nodes and role inheritance, the warm-up's cancelling, expiry of punishments, limits. */
class ServerRulesTest {

    @Test
    void aRoleGrantsItsOwnAndInheritedNodesAndADenialWins() {
        // With no role yet, Quin does not hold the fly node, so the command reads to Quin as
        // unknown.
        assertTrue(Game.as("Quin", "/fly").contains("Unknown command"));
        Game.in("/role create pilot 10");
        // The pilot role gets its fly node only by inheriting moderator, so the grant checked next
        // comes through inheritance.
        Game.in("/role inherit pilot moderator");
        Game.in("/role give Quin pilot");
        assertEquals("[system] Quin may fly now.", Game.as("Quin", "/fly"));
        // An explicit denial on pilot outweighs the same node inherited from moderator.
        Game.in("/role deny pilot slate_server.mod.fly");
        assertTrue(Game.as("Quin", "/fly").contains("Unknown command"));
        Game.in("/role take Quin pilot");
        // Dev holds no pilot role, yet the command still works.
        assertTrue(Game.in("/fly").contains("Dev may"), "an operator holds every node");
    }

    @Test
    void aWarmUpIsCancelledByMovingOrByABlow() {
        Game.as("Rob", "tp 2 1 2");
        Game.as("Rob", "/sethome h");
        Game.as("Rob", "/home h");
        // Moving one block during the three-second warm-up is enough; the cancel is reported on
        // the next tick.
        Game.as("Rob", "tp 2 1 3");
        assertEquals("[system] Teleport cancelled: you moved.", Game.as("Rob", "tick"));
        Game.as("Rob", "tp 5 1 5");
        Game.as("Rob", "/home h");
        ServerPlayer rob = Game.player("Rob");
        // The listener answers true, so the blow itself still lands; what it ends is the warm-up,
        // as the position check shows: the home is at x 2, yet Rob stays at x 5.
        assertTrue(ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(rob, rob.level().damageSources().playerAttack(rob), 2));
        Game.later(3);
        assertEquals(5, rob.getX(), 0.01);
    }

    @Test
    void aTimedMuteEndsByItself() {
        Game.as("Sue", "tick");
        Game.in("/mute Sue 10s");
        assertTrue(Game.as("Sue", "say hi").startsWith("[system] You are muted"));
        Game.later(11);
        // Eleven seconds after a 10s mute, the next ticks lift it and tell Sue.
        assertTrue(Game.in("tick 20").contains("[system @Sue] You are no longer muted."));
        assertTrue(Game.as("Sue", "say hi").contains("<Sue> hi"));
    }

    @Test
    void homesStopAtTheLimitARoleRaises() {
        Game.as("Tom", "/sethome a");
        Game.as("Tom", "/sethome b");
        Game.as("Tom", "/sethome c");
        // With no role, the limit is 3.
        assertEquals("[error] You have reached your limit of 3 homes.", Game.as("Tom", "/sethome d"));
        Game.in("/role create settler 5");
        // The settler role raises homes.max to 4, so Tom's fourth home is now allowed.
        Game.in("/role number settler slate_server.homes.max 4");
        Game.in("/role give Tom settler");
        assertEquals("[system] Home d set.", Game.as("Tom", "/sethome d"));
    }
}

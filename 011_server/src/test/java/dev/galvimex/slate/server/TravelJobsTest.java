/*
 * Plays each travel command as its own player and checks where that player ends up. A player is
 * placed by typing tp x y z. A journey starts with its command, and Game.later(3) lets the
 * three-second warm-up run out before the position is read. Where one player makes a second
 * journey, a further Game.later(5) comes first, because a command reused at once is refused with a
 * wait.
 */
package dev.galvimex.slate.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Travel, typed by players: homes, warps and spawn, back, random teleports, requests, companions; each waits out its warm-up. */
class TravelJobsTest {

    /**
     * Reads the player's position at the moment of the call.
     */
    static Vec3 at(String name) {
        return Game.player(name).position();
    }

    /**
     * Compares only x and z, to within 0.01, and prints the actual position when either is off;
     * the height is not checked here.
     */
    static void assertAt(String name, double x, double z) {
        assertEquals(x, at(name).x, 0.01, name + " at " + at(name));
        assertEquals(z, at(name).z, 0.01, name + " at " + at(name));
    }

    @Test
    void homesAreSetListedUsedAndDeleted() {
        Game.as("Ann", "tp 4 1 4");
        assertEquals("[system] Home base set.", Game.as("Ann", "/sethome base"));
        Game.as("Ann", "tp 10 1 10");
        // The home command starts the warm-up and answers at once; the move happens only after
        // Game.later(3).
        assertEquals("[system] Teleporting in 3 seconds; do not move.", Game.as("Ann", "/home base"));
        Game.later(3);
        assertAt("Ann", 4, 4);
        // A home is listed with its name, its block coordinates and its dimension.
        assertTrue(Game.as("Ann", "/homes").contains(" base  4 1 4 overworld"));
        assertEquals("[system] Home base deleted.", Game.as("Ann", "/delhome base"));
        assertEquals("[error] You have no home base.", Game.as("Ann", "/home base"));
    }

    @Test
    void warpsAndSpawnAreSetByStaffAndTakenByPlayers() {
        // A warp records the position of whoever sets it, so Dev stands there first; the spawn on
        // 110 works the same way.
        Game.in("tp 10 1 -10");
        assertEquals("[system] Warp market set.", Game.in("/setwarp market The market"));
        Game.in("tp 3 1 3");
        assertEquals("[system] Spawn set at 3 1 3 (minecraft:overworld).", Game.in("/setspawn"));
        assertTrue(Game.as("Bea", "/warps").contains("market"));
        Game.as("Bea", "/warp market");
        Game.later(3);
        assertAt("Bea", 10, -10);
        Game.later(5);
        Game.as("Bea", "/spawn");
        Game.later(3);
        assertAt("Bea", 3, 3);
        assertEquals("[system] Warp market deleted.", Game.in("/delwarp market"));
        assertEquals("[error] There is no warp market.", Game.as("Bea", "/warp market"));
    }

    @Test
    void backLeadsToThePlaceBeforeATeleportAndToThePlaceOfDeath() {
        Game.as("Cid", "tp 8 1 8");
        Game.as("Cid", "/spawn");
        Game.later(3);
        // The first wait lets the warm-up run out; the second gets past the wait that follows a
        // journey, so /back is not refused.
        Game.later(5);
        Game.as("Cid", "/back");
        Game.later(3);
        // /back leads to where Cid stood before /spawn, at 8 8.
        assertAt("Cid", 8, 8);
        Game.as("Cid", "tp -8 1 -8");
        ServerPlayer cid = Game.player("Cid");
        // Fires the death event directly; the spot of death, -8 -8, becomes the /back target. The
        // typed tp to 0 0 that follows does not replace it.
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(cid, cid.level().damageSources().playerAttack(cid));
        Game.as("Cid", "tp 0 1 0");
        Game.later(5);
        Game.as("Cid", "/back");
        Game.later(3);
        assertAt("Cid", -8, -8);
    }

    @Test
    void aRandomTeleportLandsOnTheGroundWithinTheRing() {
        Game.as("Dan", "tp 0 1 0");
        assertEquals("[system] Teleporting in 3 seconds; do not move.", Game.as("Dan", "/rtp"));
        Game.later(3);
        // Twenty more ticks pass before the height is read.
        Game.in("tick 20");
        Vec3 at = at("Dan");
        assertEquals(1.0, at.y, 0.01, "on the floor: " + at);
        double away = Math.hypot(at.x, at.z);
        // The landing lies strictly between 1 and 24 blocks from the start point 0 0.
        assertTrue(away > 1 && away < 24, "in the ring: " + at);
        // A second /rtp right after the first is refused with a wait.
        assertTrue(Game.as("Dan", "/rtp").startsWith("[error] Wait "));
    }

    @Test
    void requestsAreSentAcceptedDeniedAndTurnedOff() {
        Game.as("Fay", "tp -5 1 -5");
        Game.as("Eve", "tp 5 1 5");
        String asked = Game.as("Eve", "/tpa Fay");
        // One /tpa makes two messages: the ask, with buttons, goes to Fay, and the confirmation
        // with the 60-second expiry goes to Eve.
        assertTrue(asked.contains("[system @Fay] Eve wants to teleport to you. /tpaccept or /tpdeny [Accept] [Deny]")
                && asked.contains("[system] Teleport request sent to Fay; it expires in 60 seconds. [/tpcancel]"), asked);
        assertTrue(Game.as("Fay", "/tpaccept").contains("[system @Eve] Fay accepted your request."));
        Game.later(3);
        // Accepting a /tpa moves the asker, Eve, to Fay.
        assertAt("Eve", -5, -5);
        Game.later(5);
        Game.as("Eve", "/tpahere Fay");
        assertTrue(Game.as("Fay", "/tpdeny").contains("[system] Denied the request of Eve."));
        // After the /tpahere is denied, Fay stays where she was.
        assertAt("Fay", -5, -5);
        Game.later(5);
        assertEquals("[system] You take no teleport requests now.", Game.as("Eve", "/tptoggle"));
        // Once Eve turns requests off, a /tpa to her is refused at once.
        assertEquals("[error] Eve does not take teleport requests.", Game.as("Fay", "/tpa Eve"));
    }

    @Test
    void theAnimalRiddenAndTheOnesOnALeadComeAlong() {
        Game.as("Gus", "tp 6 1 -6");
        Game.as("Gus", "/sethome pen");
        Game.as("Gus", "tp -6 1 6");
        ServerPlayer gus = Game.player("Gus");
        ServerLevel level = Game.server().overworld();
        Cow ridden = EntityType.COW.create(level), led = EntityType.COW.create(level), stray = EntityType.COW.create(level);
        for (Cow cow : new Cow[] {ridden, led, stray}) {
            // All three cows start at the same spot, so only riding or a lead can tell them apart.
            cow.moveTo(-6, 1, 8, 0, 0);
            level.addFreshEntity(cow);
        }
        gus.startRiding(ridden);
        led.setLeashedTo(gus, true); // as a lead used on it does
        Game.as("Gus", "/home pen");
        Game.later(3);
        assertAt("Gus", 6, -6);
        assertEquals(ridden, gus.getVehicle());
        // The ridden cow arrives at x 6 and Gus is still riding it.
        assertEquals(6, ridden.getX(), 0.01);
        assertEquals(6, led.getX(), 0.01);
        // The stray cow has no tie to Gus and stays at x -6.
        assertEquals(-6, stray.getX(), 0.01);
    }
}

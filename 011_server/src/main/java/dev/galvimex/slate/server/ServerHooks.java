package dev.galvimex.slate.server;

import dev.galvimex.slate.core.event.Event;

import java.util.function.Consumer;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

/**
 * Cross-cutting vanilla hooks the platform loader adapters drive: chat,
 * damage, death, and the respawn-copy glue.
 */
public final class ServerHooks {

    /** Return false to suppress a chat message. */
    public static final Event<ChatFilter> CHAT = new Event<>("SERVER_CHAT");
    /** Return false to cancel damage. */
    public static final Event<DamageFilter> DAMAGE = new Event<>("SERVER_DAMAGE");
    /** A player died. */
    public static final Event<Consumer<class_3222>> DEATH = new Event<>("SERVER_DEATH");
    /** Player state to port across a respawn copy. */
    public static final Event<Copy> COPIED = new Event<>("SERVER_COPIED");

    @FunctionalInterface
    public interface ChatFilter {
        /**
         * Returning false vetoes the message.
         */
        boolean allow(class_3222 player, String message);
    }

    @FunctionalInterface
    public interface DamageFilter {
        /**
         * Returning false cancels the damage.
         */
        boolean allow(class_3222 player, class_1282 source, float amount);
    }

    @FunctionalInterface
    public interface Copy {
        /**
         * from is the old player entity, to the new one; alive is forwarded unchanged from the
         * platform hook.
         */
        void copied(class_3222 from, class_3222 to, boolean alive);
    }

    /** Veto-style dispatch: any listener returning false denies. */
    public static boolean allowChat(class_3222 player, String message) {
        // Inverted so the event stops at the first veto: a listener returning false consumes it,
        // and later listeners are not asked. With no listeners the message is allowed.
        return !CHAT.invokeUntilConsumed(l -> !l.allow(player, message));
    }

    /** Veto-style dispatch: any listener returning false denies. */
    public static boolean allowDamage(class_3222 player, class_1282 source, float amount) {
        // Same inversion as allowChat: the first false stops dispatch and denies; with no
        // listeners the damage goes through.
        return !DAMAGE.invokeUntilConsumed(l -> !l.allow(player, source, amount));
    }

    /** Platform death hook: notify the death listeners. */
    public static void died(class_3222 player) {
        // Plain invoke rather than invokeUntilConsumed, so no listener can stop the others.
        DEATH.invoke(l -> l.accept(player));
    }

    /** Platform respawn hook: notify the copy listeners. */
    public static void copied(class_3222 from, class_3222 to, boolean alive) {
        COPIED.invoke(l -> l.copied(from, to, alive));
    }

    private ServerHooks() {
    }
}

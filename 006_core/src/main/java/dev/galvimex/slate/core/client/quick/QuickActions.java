package dev.galvimex.slate.core.client.quick;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.mixin.ContainerScreenAccessor;

import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a {@link QuickBar} to the inventory and creative screens and runs its commands. After a click
 * the bar shows the asked-for state for a few seconds, until the client sees it or the time runs out.
 */
public final class QuickActions {

    /// How long a click's requested state is shown before the client's own reading takes over, and
    /// the last request and its time per action.
    private static final long ASKED_MS = 6_000;
    /**
     * Indexed by QuickAction ordinal; a null slot means no click is pending for that action.
     */
    private static final QuickAction.State[] ASKED = new QuickAction.State[QuickAction.values().length];
    private static final long[] ASKED_AT = new long[QuickAction.values().length];

    public static void init() {
        SlateEvents.SCREEN_INIT_POST.register((Consumer<class_437>) QuickActions::onScreenInit);
    }

    private static void onScreenInit(class_437 screen) {
        // Only the survival inventory and creative screens get the bar; the remaining checks need
        // the same screen to be a container screen and expose both accessors.
        if (!(screen instanceof class_490) && !(screen instanceof class_481)) return;
        if (!((Object) screen instanceof class_465<?> s)) return;
        if (!(screen instanceof LayoutApplier.ScreenAccess access)) return;
        if (!(screen instanceof ContainerScreenAccessor acc)) return;

        // Init runs again on every resize; don't add a second bar.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof QuickBar) return;
        }

        access.slate$add(new QuickBar(s, acc));
    }

    public static boolean enabled() {
        return Slate.config().quickActions;
    }

    /**
     * Where the bar sits on this screen, as {@code {x, y, width, height}}.
     *
     * <p>Null when the bar is not shown on this screen. Finds the bar by walking the children as
     * they are right now.
     */
    public static int @Nullable [] bounds(class_437 screen) {
        for (class_364 child : screen.method_25396()) {
            // A hidden bar or one with zero size counts as absent, so callers get null rather than
            // an empty box.
            if (child instanceof QuickBar bar && bar.field_22764 && bar.method_25368() > 0 && bar.method_25364() > 0) {
                return new int[]{bar.method_46426(), bar.method_46427(), bar.method_25368(), bar.method_25364()};
            }
        }
        return null;
    }

    /**
     * Whether the action's command is in the command tree the client got from the server.
     */
    static boolean allowed(QuickAction action) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return false;
        // The server only sends commands the player may run, so a missing root child means the
        // button would be refused.
        return player.field_3944.method_2886().getRoot().getChild(action.command) != null;
    }

    /**
     * The state the button shows: the asked-for one while a click is pending, else the client's reading.
     */
    static QuickAction.State state(QuickAction action) {
        QuickAction.State now = action.now(class_310.method_1551());

        int i = action.ordinal();
        var asked = ASKED[i];
        if (asked == null) return now;
        // Once the client sees the asked-for state, or ASKED_MS has passed without it, stop asking
        // and believe what the client reads; until then keep showing the request.
        if (asked == now || class_156.method_658() - ASKED_AT[i] > ASKED_MS) {
            ASKED[i] = null;
            return now;
        }
        return asked;
    }

    /**
     * Issue the next state's command through the connection and show that state until the client
     * sees it or {@link #ASKED_MS} elapses.
     */
    static void run(QuickAction action) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;

        // Steps from the shown state, not the client's reading, so a second quick click advances
        // past the pending request instead of repeating it.
        QuickAction.State next = action.after(state(action));
        // Null only for a state with no command; the toggles are built to avoid this, so this just
        // guards against it.
        if (next.command == null) return;

        player.field_3944.method_45730(next.command);
        // The request and its time are recorded only after the command is sent.
        ASKED[action.ordinal()] = next;
        ASKED_AT[action.ordinal()] = class_156.method_658();
    }

    private QuickActions() {
    }
}

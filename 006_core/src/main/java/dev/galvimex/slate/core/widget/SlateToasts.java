package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Short notices in the game's toast column: a glyph, a title and an optional second line. */
public final class SlateToasts {

    /** How long a notice stays up. */
    private static final long SHOW_MS = 5000L;

    /** Vanilla's system-toast frame, drawn in vanilla's look. */
    private static final ResourceLocation VANILLA_FRAME = ResourceLocation.withDefaultNamespace("toast/system");

    /** Shows a notice with {@code title}, {@code body} (optional) and {@code icon}. */
    public static void show(Component title, @Nullable Component body, Icon icon) {
        // A new notice clears any pending dismissal of its title, so it is not taken down on its
        // first frame.
        DISMISSED.remove(title.getString());
        Minecraft.getInstance().getToasts().addToast(new Notice(title, body, icon));
    }

    /** Titles of the notices taken down early by {@link #dismiss}, until they are gone. */
    private static final java.util.Set<String> DISMISSED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The action of each notice on screen that has one, by title: what a click on it runs. */
    private static final java.util.Map<String, Runnable> ACTIONS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Shows a notice whose click runs {@code onClick} (when not null). */
    public static void show(Component title, @Nullable Component body, Icon icon, @Nullable Runnable onClick) {
        show(title, body, icon, onClick, SHOW_MS);
    }

    /** Shows a notice for {@code lifeMs}; a click on it runs {@code onClick} (when not null). */
    public static void show(Component title, @Nullable Component body, Icon icon, @Nullable Runnable onClick, long lifeMs) {
        DISMISSED.remove(title.getString());
        // Actions are keyed by title, so a later notice with the same title replaces the action.
        if (onClick != null) ACTIONS.put(title.getString(), onClick);
        Minecraft.getInstance().getToasts().addToast(new Notice(title, body, icon, lifeMs));
    }

    /** Takes down the notice titled {@code title}, if it is up. */
    public static void dismiss(Component title) {
        // Only a notice with this title that is already up or queued is taken down; the first one
        // to draw consumes the mark.
        DISMISSED.add(title.getString());
        ACTIONS.remove(title.getString());
    }

    /** The notices on screen now. */
    private static final java.util.Set<Notice> SHOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Takes down every toast at once, these notices and the game's own. */
    public static void clear() {
        // Clearing the game's toasts skips their render calls, so the action and on-screen tables
        // are emptied here as well.
        Minecraft.getInstance().getToasts().clear();
        ACTIONS.clear();
        SHOWN.clear();
    }

    /** Whether any of these notices is on screen now. */
    public static boolean anyVisible() {
        return !SHOWN.isEmpty();
    }

    /** Runs the click action of the notice titled {@code title}; false when it has none. */
    public static boolean click(Component title) {
        // Removed before running, so each notice's action runs at most once.
        Runnable action = ACTIONS.remove(title.getString());
        if (action == null) return false;
        action.run();
        return true;
    }

    /** One notice, drawn in the theme's look, up for {@code lifeMs}. */
    private record Notice(Component title, @Nullable Component body, Icon icon, long lifeMs) implements Toast {

        Notice(Component title, @Nullable Component body, Icon icon) {
            this(title, body, icon, SHOW_MS);
        }

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
            // Dismissed notices hide on their next frame, before drawing anything.
            if (DISMISSED.remove(title.getString())) {
                SHOWN.remove(this);
                return Visibility.HIDE;
            }
            // Added on every frame it draws; removed when it hides here.
            SHOWN.add(this);
            Theme t = Theme.current();
            Palette p = t.palette();
            int w = width();
            int h = height();
            boolean vanilla = t.isVanilla();
            if (vanilla) {
                g.blitSprite(VANILLA_FRAME, 0, 0, w, h);
            } else {
                SlateDraw.floatingPanel(g, 0, 0, w, h, 1f);
            }
            Icons.draw(g, icon, 8, (h - 16) / 2, 16, vanilla ? 0xFFFFFFFF : p.accentInk());
            // The text starts at 30 px: the 16 px glyph at 8 px, then a 6 px gap. A 6 px right
            // margin is also kept.
            int room = w - 30 - 6;
            if (body == null) {
                g.drawString(SlateDraw.font(), SlateDraw.truncate(title, room), 30, SlateDraw.textY(0, h), vanilla ? 0xFFFFFF00 : p.text(), false);
            } else {
                // With a body, the title and body take two lines at 7 px and 18 px; without one,
                // the title is centred.
                g.drawString(SlateDraw.font(), SlateDraw.truncate(title, room), 30, 7, vanilla ? 0xFFFFFF00 : p.text(), false);
                g.drawString(SlateDraw.font(), SlateDraw.truncate(body, room), 30, 18, vanilla ? 0xFFFFFFFF : p.textMuted(), false);
            }
            // The action only lasts while the notice is up; both tables drop it when its time runs
            // out.
            if (timeSinceLastVisible < lifeMs) return Visibility.SHOW;
            ACTIONS.remove(title.getString());
            SHOWN.remove(this);
            return Visibility.HIDE;
        }
    }

    private SlateToasts() {}
}

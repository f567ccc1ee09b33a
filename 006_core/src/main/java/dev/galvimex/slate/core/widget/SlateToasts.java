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
        Minecraft.getInstance().getToasts().addToast(new Notice(title, body, icon));
    }

    /** One notice, drawn in the theme's look. */
    private record Notice(Component title, @Nullable Component body, Icon icon) implements Toast {

        @Override
        public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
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
            int room = w - 30 - 6;
            if (body == null) {
                g.drawString(SlateDraw.font(), SlateDraw.truncate(title, room), 30, SlateDraw.textY(0, h), vanilla ? 0xFFFFFF00 : p.text(), false);
            } else {
                g.drawString(SlateDraw.font(), SlateDraw.truncate(title, room), 30, 7, vanilla ? 0xFFFFFF00 : p.text(), false);
                g.drawString(SlateDraw.font(), SlateDraw.truncate(body, room), 30, 18, vanilla ? 0xFFFFFFFF : p.textMuted(), false);
            }
            return timeSinceLastVisible >= SHOW_MS ? Visibility.HIDE : Visibility.SHOW;
        }
    }

    private SlateToasts() {}
}

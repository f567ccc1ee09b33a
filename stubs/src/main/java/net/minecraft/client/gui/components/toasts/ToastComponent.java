// Stand-in for Minecraft's ToastComponent: the toasts showing in the top-right corner, stacked down from
// the top; each is drawn every frame until it answers HIDE.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private static final int MAX_VISIBLE = 5;

    final Minecraft minecraft;
    private final List<ToastInstance> visible = new ArrayList<>();
    private final List<Toast> queued = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The stand-in game's hook: told of each toast as it is added (the launcher prints it). */
    public static Consumer<Toast> added = toast -> {
    };

    /** Shows {@code toast} now when there is room, otherwise once one goes. */
    public void addToast(Toast toast) {
        added.accept(toast);
        queued.add(toast);
        fill();
    }

    /** Takes every toast down, shown and waiting. */
    public void clear() {
        visible.clear();
        queued.clear();
    }

    public void render(GuiGraphics guiGraphics) {
        long now = System.currentTimeMillis();
        int y = 0;
        for (Iterator<ToastInstance> it = visible.iterator(); it.hasNext(); ) {
            ToastInstance shown = it.next();
            guiGraphics.pose().pushPose();
            // No slide: a toast appears at full width at once, while Minecraft slides it in and
            // out.
            guiGraphics.pose().translate((float) (guiGraphics.guiWidth() - shown.toast.width()), (float) y, 800.0F);
            Toast.Visibility visibility = shown.toast.render(guiGraphics, this, now - shown.since);
            guiGraphics.pose().popPose();
            if (visibility == Toast.Visibility.HIDE) {
                it.remove();
            } else {
                y += shown.toast.height();
            }
        }
        fill();
    }

    private void fill() {
        while (visible.size() < MAX_VISIBLE && !queued.isEmpty()) {
            visible.add(new ToastInstance(queued.remove(0), System.currentTimeMillis()));
        }
    }

    private record ToastInstance(Toast toast, long since) {
    }
}

// Stand-in for Minecraft's AdvancementToast: the toast that says an advancement was made, with its frame's
// heading ("Advancement Made!", "Goal Reached!", "Challenge Complete!"), its title and its icon.
package net.minecraft.client.gui.components.toasts;

import java.util.Locale;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class AdvancementToast implements Toast {
    /** How long the toast stays up. */
    private static final long DISPLAY_TIME = 5000L;

    private final AdvancementHolder advancement;

    public AdvancementToast(AdvancementHolder advancement) {
        this.advancement = advancement;
    }

    public AdvancementHolder advancement() {
        return advancement;
    }

    /** The heading over the title: by the advancement's frame. */
    public Component heading() {
        DisplayInfo display = advancement.value().display().orElse(null);
        String type = display == null ? "task" : display.getType().name().toLowerCase(Locale.ROOT);
        return Component.translatable("advancements.toast." + type);
    }

    @Override
    public Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        DisplayInfo display = advancement.value().display().orElse(null);
        guiGraphics.blitSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace("toast/advancement"), 0, 0, width(), height());
        if (display != null) {
            // The heading is always yellow; Minecraft colours a challenge heading differently and
            // plays the challenge sound.
            guiGraphics.drawString(toastComponent.minecraft.font, heading(), 30, 7, 0xFFFFFF00);
            guiGraphics.drawString(toastComponent.minecraft.font, display.getTitle(), 30, 18, 0xFFFFFFFF);
            guiGraphics.renderFakeItem(display.getIcon(), 8, 8);
        }
        return timeSinceLastVisible >= DISPLAY_TIME ? Visibility.HIDE : Visibility.SHOW;
    }
}

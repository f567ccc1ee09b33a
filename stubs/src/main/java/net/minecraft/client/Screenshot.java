// Stand-in for Minecraft's Screenshot: with no framebuffer to read, the open screen is drawn with the
// GuiGraphics stand-in and written as a PNG to the screenshots folder, and the player is told its name.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class Screenshot {
    public static void grab(File gameDirectory, RenderTarget buffer, Consumer<Component> messageConsumer) {
        grab(gameDirectory, null, buffer, messageConsumer);
    }

    /** Writes {@code screenshots/<name>} (a dated name when none is given) under {@code gameDirectory}. */
    public static void grab(File gameDirectory, @Nullable String screenshotName, RenderTarget buffer,
                            Consumer<Component> messageConsumer) {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft);
        if (minecraft.screen != null) {
            Window window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            minecraft.screen.renderWithTooltip(graphics, mouseX, mouseY, 0.0F);
        }
        File folder = new File(gameDirectory, "screenshots");
        // A second shot in the same second overwrites the first; the game adds a counter to the
        // name instead.
        String name = screenshotName != null ? screenshotName
                : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        File file = new File(folder, name);
        try {
            folder.mkdirs();
            ImageIO.write(graphics.image(), "png", file);
            messageConsumer.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (IOException e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}

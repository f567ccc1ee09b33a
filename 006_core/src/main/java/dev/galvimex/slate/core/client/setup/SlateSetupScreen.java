package dev.galvimex.slate.core.client.setup;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The first-start question: Slate's look or vanilla's. It sits in the game's start-up screen
 * chain until answered once; Escape keeps the look already set.
 */
public final class SlateSetupScreen extends Screen {

    private static final int BUTTON_WIDTH = 150;

    @Nullable private final Screen parent;
    @Nullable private final Runnable next;

    /**
     * @param parent the screen to go back to when there is no chain to continue
     * @param next   continues the start-up chain, or null
     */
    public SlateSetupScreen(@Nullable Screen parent, @Nullable Runnable next) {
        super(Component.translatable("slate.setup.title"));
        this.parent = parent;
        this.next = next;
    }

    /** Whether the question is still open. */
    public static boolean wanted() {
        return !Slate.config().setupDone;
    }

    @Override
    protected void init() {
        // The two buttons sit side by side on the middle row with an 8-pixel gap: the left ends 4
        // pixels left of centre and the right starts 4 pixels right of it. With a width of 400,
        // they span 46 to 196 and 204 to 354.
        int y = this.height / 2;
        this.addRenderableWidget(new SlateButton(this.width / 2 - BUTTON_WIDTH - 4, y, BUTTON_WIDTH,
                Component.translatable("slate.setup.slate"), () -> choose(Style.SLATE)));
        this.addRenderableWidget(new SlateButton(this.width / 2 + 4, y, BUTTON_WIDTH,
                Component.translatable("slate.setup.vanilla"), () -> choose(Style.VANILLA)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title sits 40 pixels and the body 24 pixels above the button row, so both stay clear
        // of the buttons at any window size.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 40, 0xFFFFFFFF);
        graphics.drawCenteredString(this.font, Component.translatable("slate.setup.body"),
                this.width / 2, this.height / 2 - 24, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        // Escape counts as an answer: it stores the look already in force and sets setupDone, so
        // the question does not come back and the look does not change.
        choose(Slate.config().style());
    }

    /** Stores the answer, shows the new look, and goes on. */
    private void choose(Style style) {
        // The answer is saved first, because the slot, reskin and theme refreshes below read the
        // stored config. The screen change comes last, so the next screen is built in the new
        // look.
        CoreConfig.file().update(c -> {
            c.setStyle(style);
            c.setupDone = true;
        });
        MenuSlots.refresh();
        Reskin.invalidate();
        Theme.reload();
        if (this.next != null) {
            this.next.run();
        } else {
            // Without a chain to continue, the game goes back to the parent, which may be null.
            this.minecraft.setScreen(this.parent);
        }
    }
}

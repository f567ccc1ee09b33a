package dev.galvimex.slate.quests.client.text;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.logic.BookIndex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Rich text laid out to the widget's width, with a height that follows the layout.
 *
 * <p>The widget is silent by default; a click only plays a sound when the layout reports that
 * something under the cursor (a link or a quest) handled it.</p>
 */
public final class RichTextView extends SlateWidget {

    private final RichText text;
    private final RichText.Host host;

    /** Reflowed whenever the width changes; read on every paint, so never stale. */
    private RichText.Layout layout;


    public RichTextView(int x, int y, int width, RichText text, RichText.Host host) {
        super(x, y, width, 10, Component.empty());
        this.text = text;
        this.host = host;
        // The layout is built before the height is set, since the height is taken from it; the 10
        // passed to the superclass is replaced here.
        this.layout = text.layout(width);
        // A layout of zero height would leave a widget nobody can hit or see; one pixel is the
        // floor.
        setHeight(Math.max(1, this.layout.height()));
        silent();
    }


    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        // Reflowed here rather than on paint, so the height the parent reads is already the one
        // for the new width.
        layout = text.layout(width);
        setHeight(Math.max(1, layout.height()));
    }


    /** Passes the click to the layout, relative to the widget's drawn position. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // The layout works in its own coordinates, so the click is shifted by the same position
        // and enter offset that drawing uses; a different offset would make clicks miss what is
        // drawn.
        if (layout.click(mouseX - getX(), mouseY - getY() - enterOffset(), host)) SlateSounds.click();
    }


    /** Not reachable by keyboard navigation. */
    @Override
    public @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
        return null;
    }


    @Override protected void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }

    @Override protected void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        draw(g, mouseX, mouseY);
    }


    private void draw(GuiGraphics g, int mouseX, int mouseY) {
        float alpha = effectiveAlpha();
        // Below about one step of an 8-bit alpha nothing would show, so the layout is neither
        // drawn nor hovered.
        if (alpha <= 0.004f) return;

        // A point outside the scissor is clipped from view, so it must not hover a run that cannot
        // be seen.
        boolean over = isHovered() && g.containsPointInScissor(mouseX, mouseY);
        layout.draw(g, getX(), getY() + enterOffset(),
                over ? mouseX : -9999, over ? mouseY : -9999, alpha);

        // The hovered run is read after drawing, as the draw call above is what sets it.
        RichText.Run hot = layout.hovered();
        if (hot == null) return;
        List<Component> tip = tip(hot);
        if (!tip.isEmpty()) SlateTooltips.request(tip, null);
    }



    /** The tooltip for a hovered run: the item's tooltip for an item, the quest's title and
     *  chapter for a quest, the address for a link. */
    private static List<Component> tip(RichText.Run run) {
        // An item run returns at once, so its tooltip never carries quest or link lines.
        if (run.item() != null) return itemTip(ItemSpecs.stack(run.item()), ItemSpecs.name(run.item()));

        List<Component> out = new java.util.ArrayList<>();
        if (run.quest() != null) {
            BookIndex.Entry e = QuestsState.entry(run.quest());
            // A quest that is not in the index gives an empty tooltip, and none is requested.
            if (e != null) {
                out.add(Fonts.heading(QuestText.title(e)));
                out.add(Component.translatable("slate_quests.text.goto", QuestText.title(e.chapter()))
                        .withStyle(s -> s.withColor(10592151)));
            }
        } else if (run.url() != null) {
            out.add(Component.literal(run.url()));
            out.add(Component.translatable("slate_quests.text.open_link")
                    .withStyle(s -> s.withColor(10592151)));
        }
        return out;
    }


    /** The stack's own tooltip when the stack is not empty; otherwise, or when that fails, the
     *  fallback name if it has text, else nothing. */
    public static List<Component> itemTip(ItemStack stack,
            @Nullable Component fallback) {
        if (!stack.isEmpty()) {
            try {
                return Screen.getTooltipFromItem(
                        Minecraft.getInstance(), stack);
            } catch (Exception ignored) {
                // A mod whose item breaks on being asked for a tooltip must not break the quests.
            }
        }
        // A fallback whose text is empty would show a blank tooltip line, so nothing is returned
        // instead.
        return (fallback == null || fallback.getString().isEmpty()) ? List.of() : List.of(fallback);
    }


    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}

/*
 * Builds a modal popup with a TextArea on the left and a RichBox preview on the right, and every
 * change typed into the area is split into lines and pushed to the preview. Toolbar buttons insert
 * markup through TextArea.type, and the item and quest tools first open a picker. The size is
 * fixed once in the constructor. WidgetPopup calls layout before each render and click, and layout
 * re-centres the dialog and places the tools, both columns and the footer buttons. Ctrl+Enter or
 * Done closes the dialog and hands the split lines to onDone, while plain Enter stays a newline
 * because submit does nothing.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The full-size editing surface for a description: write on the left, see the rendered text on the
 * right, re-wrapped as you type, with formatting tools above.
 */
final class TextDialog extends WidgetPopup {

    private static final int PAD = 10;
    private static final int TITLE_H = 17;
    private static final int TOOL = 16;
    private static final int FOOT_H = 20;

    private final Component title;
    private final Consumer<List<String>> onDone;
    private final TextArea area;
    private final Bits.RichBox preview;
    private final List<SlateButton> tools = new ArrayList<>();
    private final SlateButton cancel;
    private final SlateButton done;

    TextDialog(final Component title, final List<String> lines, final Consumer<List<String>> onDone) {
        this.title = title;
        this.onDone = onDone;

        final Minecraft mc = Minecraft.getInstance();
        // Caps the dialog at 500 by 264 and keeps an 8 px margin on each side of a smaller screen.
        w = Math.min(500, mc.getWindow().getGuiScaledWidth() - 16);
        h = Math.min(264, mc.getWindow().getGuiScaledHeight() - 16);

        // Each column gets half the inner width left after both pads and a 6 px gutter; for w =
        // 500 that is (500 - 20 - 6) / 2 = 237.
        final int half = (w - PAD * 2 - 6) / 2;
        // The field height snaps to whole text lines, and h is then rebuilt from it so the frame
        // hugs the field. For h = 264, the room is 181, which fits (181 - 8) / 9 = 19 lines, so
        // tall = 179 and h shrinks to 262.
        final int tall = TextArea.heightIn(h - PAD * 2 - TITLE_H - TOOL - 4 - FOOT_H - 6);
        h = tall + PAD * 2 + TITLE_H + TOOL + 4 + FOOT_H + 6;

        // Narrower than its column by the vanilla scrollbar's room; themed fields reserve none.
        area = add(new TextArea(half - TextArea.barRoom(), tall, Tr.t("text.hint"), Tr.t("text")));
        // The preview takes whatever inner width remains, so on an odd width the spare pixel goes
        // to it.
        preview = add(new Bits.RichBox(w - PAD * 2 - half - 6, tall, lines, Tr.t("text.preview.empty")));

        // The text is seeded before the typing handler is attached, so only later edits reach the
        // preview, which already holds the same lines.
        area.set(TextArea.join(lines));
        // The preview re-wraps on every change.
        area.typing(text -> preview.set(TextArea.split(text)));

        // Lettered tools show a translated letter. The rest get an icon, set on the button that
        // tool returns.
        tool("bold", true, () -> area.type("**" + sample("bold") + "**"));
        tool("italic", true, () -> area.type("*" + sample("italic") + "*"));
        tool("underline", true, () -> area.type("__" + sample("underline") + "__"));
        tool("code", false, () -> area.type("`" + sample("code") + "`")).icon(Icon.CODE);
        tool("heading", true, () -> area.type("# "));
        tool("list", false, () -> area.type("- ")).icon(Icon.LIST);
        tool("rule", false, () -> area.type("---\n")).icon(Icon.MINUS);
        // A blank pick types nothing, but focus is handed back to the area either way.
        tool("item", false, () -> Pickers.open(Pickers.What.GIFT, "",
                picked -> { if (!picked.isBlank()) area.type("{item:" + picked + "}"); refocus(); })).icon(Icon.PACK);
        tool("quest", false, () -> Pickers.open(Pickers.What.QUEST, "",
                picked -> { if (!picked.isBlank()) area.type("{quest:" + picked + "}"); refocus(); })).icon(Icon.QUEST);
        tool("link", false, () -> area.type("[" + sample("link") + "](https://)")).icon(Icon.LINK);

        cancel = add(new SlateButton(0, 0, 70, 20, Component.translatable("gui.cancel"), this::close));
        done = add(new SlateButton(0, 0, 70, 20, Tr.t("dialog.done"), this::finish)
                .variant(SlateButton.Variant.PRIMARY));

        focus(area);
    }

    /**
     * Builds an 18 px ghost button in toolbar order, and each press runs its action and then calls
     * refocus.
     */
    private SlateButton tool(final String name, final boolean lettered, final Runnable press) {
        final SlateButton b = add(new SlateButton(0, 0, 18, TOOL,
                lettered ? Tr.t("text.letter." + name) : Component.empty(),
                () -> { press.run(); refocus(); }).variant(SlateButton.Variant.GHOST));
        b.iconSize(8);
        b.tip(Tr.t("text.tool." + name));
        tools.add(b);
        return b;
    }

    /** The placeholder word a formatting tool wraps. */
    private static String sample(final String name) {
        return Tr.t("text.sample." + name).getString();
    }

    private void refocus() {
        focus(area);
    }

    /**
     * The value is read straight from the field, not through TextArea.commit. split drops carriage
     * returns and trailing blank lines, so "a\n\n" is reported as ["a"].
     */
    private void finish() {
        close();
        onDone.accept(TextArea.split(area.getValue()));
    }

    // Enter is a newline here; Ctrl+Enter finishes instead.
    @Override
    protected void submit() {
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // This runs before super, because WidgetPopup would pass Enter on to the focused TextArea,
        // which turns it into a newline.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            finish();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Takes every click while it is open. */
    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    protected void layout() {
        final Minecraft mc = Minecraft.getInstance();
        final int sw = mc.getWindow().getGuiScaledWidth();
        final int sh = mc.getWindow().getGuiScaledHeight();
        // Centres the dialog but never closer than 2 px to the top or left edge.
        x = Math.max(2, (sw - w) / 2);
        y = Math.max(2, (sh - h) / 2);

        // The tools sit in a single unwrapped row under the title, 1 px apart.
        int tx = x + PAD, ty = y + PAD + TITLE_H;
        for (final SlateButton b : tools) {
            b.setX(tx);
            b.setY(ty);
            tx += b.getWidth() + 1;
        }

        final int top = ty + TOOL + 4;
        area.setX(x + PAD);
        area.setY(top);
        // The preview is right-aligned, so the 6 px gutter falls between the two columns.
        preview.setX(x + w - PAD - preview.getWidth());
        preview.setY(top);

        // Buttons are sized to their label plus 10 px but never under 60 px, and cancel sits 6 px
        // left of done.
        done.setWidth(Math.max(60, done.preferredWidth() + 10));
        cancel.setWidth(Math.max(60, cancel.preferredWidth() + 10));
        done.setX(x + w - PAD - done.getWidth());
        done.setY(y + h - PAD - FOOT_H);
        cancel.setX(done.getX() - 6 - cancel.getWidth());
        cancel.setY(done.getY());
    }

    @Override
    protected void drawUnder(final GuiGraphics g, final int mouseX, final int mouseY, final float alpha) {
        final Theme t = Theme.current();
        final Palette p = t.palette();
        final boolean van = t.isVanilla();
        Icons.draw(g, Icon.TEXT, x + PAD, y + PAD - 2, 12,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.accentInk(), alpha));
        // The heading is truncated to leave 16 px for the icon drawn before it.
        g.drawString(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(title), w - PAD * 2 - 16),
                x + PAD + 16, y + PAD, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), alpha), van);

        final Component label = Tr.t("text.preview");
        // The preview label is right-aligned to the preview's edge on the toolbar row.
        g.drawString(SlateDraw.font(), label, preview.getX() + preview.getWidth() - SlateDraw.width(label),
                y + PAD + TITLE_H + 4, Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), alpha), van);

        // The footer hint is truncated so it stops 8 px short of the cancel button.
        g.drawString(SlateDraw.font(), SlateDraw.truncate(Tr.t("text.foot"), cancel.getX() - x - PAD - 8),
                x + PAD, y + h - PAD - FOOT_H + 6, Colors.scaleAlpha(van ? 0xFF808080 : p.textDim(), alpha), van);
    }
}

package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * The base of Slate's widgets: one drawing for the dark look and one for vanilla's, picked from
 * the theme each frame, with eased hover, press and focus amounts and an optional entrance (a
 * short fade and rise).
 */
public abstract class SlateWidget extends AbstractWidget {

    /**
     * Durations in milliseconds. Focus eases over the hover duration.
     */
    private static final int HOVER_MS = 120;
    private static final int PRESS_MS = 90;
    private static final int ENTER_MS = 220;
    /** Pixels below its place a widget starts its entrance from. */
    private static final int ENTER_RISE = 6;

    private final Anim hoverAnim = new Anim(0f, HOVER_MS, Ease.OUT_CUBIC);
    private final Anim focusAnim = new Anim(0f, HOVER_MS, Ease.OUT_CUBIC);
    /** The press look: snapped to 1 by a click, eased back to 0 once the button is let go. */
    protected final Anim pressAnim = new Anim(0f, PRESS_MS, Ease.OUT_CUBIC);
    /** The entrance, 0 before it and 1 at rest; a widget no one asks to enter is at rest. */
    private final Anim enterAnim = new Anim(1f, ENTER_MS, Ease.OUT_CUBIC);
    /** When a delayed entrance starts, in {@link Clock#nowMs()} time; 0 when none is waiting. */
    private long enterAt;
    /** Set by a click on this widget, cleared when the button is let go. */
    private boolean pressed;

    protected SlateWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Draws the widget in Slate's dark look. */
    protected abstract void renderDark(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Draws the widget in vanilla's look. */
    protected abstract void renderVanilla(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A delayed entrance starts on the first frame drawn at or after its start time, so a
        // widget that is not drawn keeps waiting. set eases toward 1 from the 0 snapped in
        // playEntrance.
        if (enterAt != 0L && Clock.nowMs() >= enterAt) {
            enterAt = 0L;
            enterAnim.set(1f);
        }
        // A request lasts one frame, so it is made again on every hovered frame. The single tip
        // wins over tipLines. A tip whose text is empty falls through to the lines.
        if (tip != null && isHovered() && !tip.getString().isEmpty()) SlateTooltips.request(java.util.List.of(tip), this);
        else if (tipLines != null && isHovered()) SlateTooltips.request(tipLines, this);
        // Only an active widget eases into its hover look.
        hoverAnim.set(active && isHovered());
        focusAnim.set(isFocused());
        // Eases back only once the press has ended.
        if (!isPressed()) pressAnim.set(0f);
        if (Theme.current().isVanilla()) {
            renderVanilla(g, mouseX, mouseY, partialTick);
        } else {
            renderDark(g, mouseX, mouseY, partialTick);
        }
    }

    /** Starts the entrance after {@code delayMs}: the widget fades in and rises into place. */
    public void playEntrance(int delayMs) {
        // Snapped rather than eased, so the widget is invisible and 6 pixels low from the moment
        // it is asked to enter.
        enterAnim.snap(0f);
        // At least one millisecond ahead, since 0 marks "nothing waiting".
        enterAt = Clock.nowMs() + Math.max(1, delayMs);
    }

    /** Whether the entrance is still waiting or under way. */
    public boolean isEntering() {
        // The first test covers the wait, before the entrance has begun to ease.
        return enterAt != 0 || enterAnim.get() < 1f;
    }

    /** Whether the point lies on the widget. */
    public boolean contains(double mouseX, double mouseY) {
        // Right and bottom edges are excluded, so two widgets that touch never both contain a
        // point.
        return mouseX >= getX() && mouseY >= getY() && mouseX < getX() + getWidth() && mouseY < getY() + getHeight();
    }

    /** How far below its place the entrance has the widget now, in pixels. */
    public int enterOffset() {
        // Halfway through the entrance this is round(0.5 * 6) = 3 pixels. Before it starts, the
        // full 6.
        return Math.round((1f - enterAnim.get()) * ENTER_RISE);
    }

    /** The widget's alpha times its entrance fade: what its drawing should use. */
    public float effectiveAlpha() {
        return alpha * enterAnim.get();
    }

    /** How hovered the widget looks, 0..1. */
    public float hover() {
        return hoverAnim.get();
    }

    /** How pressed the widget looks, 0..1. */
    public float press() {
        return pressAnim.get();
    }

    /** How focused the widget looks, 0..1. */
    public float focus() {
        return focusAnim.get();
    }

    /** Whether the left button went down on this widget and is still held. */
    public boolean isPressed() {
        // Checks the real left button, so a release this widget never received still ends the
        // press.
        if (pressed && !Minecraft.getInstance().mouseHandler.isLeftPressed()) pressed = false;
        return pressed;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The press look starts only when the base class took the click.
        boolean taken = super.mouseClicked(mouseX, mouseY, button);
        if (taken) {
            pressed = true;
            pressAnim.snap(1f);
        }
        return taken;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared by the release of any button.
        pressed = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void playDownSound(SoundManager sounds) {
        // Only this click sound is silenced.
        if (!silent) SlateSounds.click(sounds);
    }

    /** Set by {@link #silent()}: a click on the widget makes no sound. */
    private boolean silent;

    /** Makes clicks on the widget play no sound (for surfaces that are clicked all the time). */
    protected void silent() {
        silent = true;
    }

    /** Shows the press look once, as a click does: for a press made from the keyboard. */
    public void flashPress() {
        pressAnim.snap(1f);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }

    /** The tooltip shown while the widget is hovered, or null. */
    @org.jetbrains.annotations.Nullable protected Component tip;

    /** Tooltip lines shown while the widget is hovered, or null. */
    @org.jetbrains.annotations.Nullable protected java.util.List<Component> tipLines;

    /** Sets several tooltip lines, shown while the widget is hovered. */
    public SlateWidget tip(java.util.List<Component> lines) {
        // Copied, so later changes to the caller's list do not show. Null or an empty list clears
        // the lines.
        this.tipLines = lines == null || lines.isEmpty() ? null : java.util.List.copyOf(lines);
        return this;
    }

    /** Sets the tooltip shown while the widget is hovered. */
    public SlateWidget tip(@org.jetbrains.annotations.Nullable Component tip) {
        this.tip = tip;
        return this;
    }
}

// Stand-in for Minecraft's Style: the colour and bold/italic/underlined/strikethrough/obfuscated flags of a text part; unset values inherit.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    @Nullable private final TextColor color;
    @Nullable private final Boolean bold;
    @Nullable private final Boolean italic;
    @Nullable private final Boolean underlined;
    @Nullable private final Boolean strikethrough;
    @Nullable private final Boolean obfuscated;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable Boolean strikethrough, @Nullable Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    // What clicking and hovering the text does; kept by withClickEvent/withHoverEvent.
    @Nullable private ClickEvent clickEvent;
    @Nullable private HoverEvent hoverEvent;

    public Style withClickEvent(@Nullable ClickEvent event) {
        Style s = new Style(color, bold, italic, underlined, strikethrough, obfuscated);
        s.clickEvent = event;
        s.hoverEvent = hoverEvent;
        s.insertion = insertion;
        return s;
    }

    public Style withHoverEvent(@Nullable HoverEvent event) {
        Style s = new Style(color, bold, italic, underlined, strikethrough, obfuscated);
        s.clickEvent = clickEvent;
        s.hoverEvent = event;
        s.insertion = insertion;
        return s;
    }

    @Nullable
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    @Nullable
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    // The text shift-clicking the part puts into the chat box; kept by withInsertion.
    @Nullable private String insertion;

    public Style withInsertion(@Nullable String insertion) {
        Style s = keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
        s.insertion = insertion;
        return s;
    }

    @Nullable
    public String getInsertion() {
        return insertion;
    }

    /** {@code s} with this style's click and hover events and insertion, which the constructor leaves out. */
    private Style keep(Style s) {
        s.clickEvent = clickEvent;
        s.hoverEvent = hoverEvent;
        s.insertion = insertion;
        return s;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this == EMPTY || equals(EMPTY);
    }

    public Style withColor(@Nullable TextColor color) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean bold) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    public Style withItalic(@Nullable Boolean italic) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    public Style withObfuscated(@Nullable Boolean obfuscated) {
        return keep(new Style(color, bold, italic, underlined, strikethrough, obfuscated));
    }

    /** This style with one § code applied: a colour sets the colour, a format sets its flag, RESET clears all. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }

    /** This style with the values it leaves unset taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        Style s = new Style(pick(color, parent.color), pick(bold, parent.bold), pick(italic, parent.italic),
                pick(underlined, parent.underlined), pick(strikethrough, parent.strikethrough),
                pick(obfuscated, parent.obfuscated));
        s.clickEvent = pick(clickEvent, parent.clickEvent);
        s.hoverEvent = pick(hoverEvent, parent.hoverEvent);
        s.insertion = pick(insertion, parent.insertion);
        return s;
    }

    private static <T> T pick(@Nullable T own, @Nullable T parent) {
        return own != null ? own : parent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion);
    }

    /**
     * The game also hashes the click event, hover event and insertion; this stub hashes only the
     * colour and the five flags, so styles that differ only in those share a hash, though equal
     * styles still hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}

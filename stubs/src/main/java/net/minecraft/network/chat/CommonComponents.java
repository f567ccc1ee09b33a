// Stand-in for Minecraft's CommonComponents: the shared button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {
    }

    /** "name: value", as option buttons label themselves. */
    public static net.minecraft.network.chat.MutableComponent optionNameValue(Component name, Component value) {
        // Joins with a literal ": ", where Minecraft words this through the options.generic_value
        // translation.
        return Component.empty().append(name).append(": ").append(value);
    }

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }

    /** The texts joined into one narration, separated by ". "; null parts are left out. */
    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Component part : parts) {
            if (part == null) continue;
            if (!first) out.append(". ");
            out.append(part);
            first = false;
        }
        return out;
    }
}

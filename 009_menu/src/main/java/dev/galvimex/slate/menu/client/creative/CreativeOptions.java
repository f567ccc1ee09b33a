package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateSeparator;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_339;

/// The creative tab order rows of the options screen.
public final class CreativeOptions {

    private CreativeOptions() {
    }

    /// A section heading and a button that clears the stored order.
    public static List<class_339> rows(int width) {
        // The label key here is the one the harness looks up to scroll this button into view.
        var reset = new SlateButton(0, 0, width, class_2561.method_43471("slate_menu.creative.order.reset"), null)
                .icon(Icon.REFRESH);
        reset.onPress(() -> {
            TabOrder.reset();
            // Disabled straight away because, once reset, no order is stored; it is only enabled
            // again when the rows are rebuilt.
            reset.enabled(false);
        });
        reset.tip(class_2561.method_43471("slate_menu.creative.order.reset.tip"));
        // Enabled only while an order is stored.
        reset.enabled(TabOrder.custom());
        return List.of(new SlateSeparator(0, 0, width, class_2561.method_43471("slate_menu.creative.order.section")),
                reset);
    }
}

package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.function.Consumer;

import net.minecraft.class_2561;

/** A yes/no dialog for an action that should not happen by accident. The confirm button carries
 *  the danger tint; confirming sends the action and waits for its result. */
public final class Confirm extends ShopDialog {
    /** @param okLabel what the confirm button says */
    public Confirm(class_2561 title, class_2561 body, class_2561 okLabel,
                   Consumer<Consumer<ShopsNet.Result>> action) {
        super(title, Icon.WARNING, 280);
        words(body);
        // Confirm is only marked as a danger action; cancelling and the waiting state come from
        // ShopDialog.
        buttons(okLabel, SlateButton.Variant.DANGER, () -> send(action));
    }
}

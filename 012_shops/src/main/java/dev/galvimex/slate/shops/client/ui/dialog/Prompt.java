package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.net.ShopsNet;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * A single-field prompt. Confirm stays disabled while the trimmed text
 * does not pass {@code valid}, and the field is marked invalid when it
 * holds such text.
 */
public final class Prompt extends ShopDialog {
    private final SlateTextField field;
    private final SlateButton ok;
    private final Predicate<String> valid;
    /** The op reported in a toast on success, e.g. {@code rename}. */
    @Nullable private String done;

    /**
     * Open a prompt whose answer is handed to {@code sender} together with
     * the callback that receives the server's result.
     */
    public Prompt(
            class_2561 title, Icon icon, class_2561 caption,
            String initial, int maxLength, class_2561 okLabel,
            Predicate<String> valid,
            BiConsumer<String, Consumer<ShopsNet.Result>> sender
    ) {
        super(title, icon, 260);
        this.valid = valid;

        field = row(caption, new SlateTextField(0, 0, 100, caption).maxLength(maxLength));
        // A null initial value is shown as an empty field rather than passed to the text field.
        field.method_1852(initial == null ? "" : initial);

        // The answer is trimmed again at send time, so it matches exactly the text that update
        // tested against valid.
        ok = buttons(okLabel, SlateButton.Variant.PRIMARY, () ->
                send(then -> sender.accept(field.method_1882().trim(), then)));

        firstFocus(field);
    }

    public Prompt done(String op) {
        this.done = op;
        return this;
    }

    @Override
    protected void answer(ShopsNet.Result result) {
        super.answer(result);
        // With no op set by done, a success closes quietly without a toast.
        if (result.ok() && done != null) {
            // The server's result args fill the placeholders of the slate_shops.done.<op>
            // translation key.
            SlateToasts.show(Txt.t("done"),
                    class_2561.method_43469("slate_shops.done." + done, result.args().toArray()),
                    Icon.CHECK);
        }
    }

    @Override
    protected void update() {
        String v = field.method_1882().trim();
        boolean good = valid.test(v);
        // Empty text is never marked invalid, so a fresh blank field does not show as an error
        // before anything is typed.
        field.setInvalid(!good && !v.isEmpty());
        // Confirm stays off while a request is pending, so one prompt cannot send twice.
        ok.field_22763 = good && !waiting;
    }
}

/*
 * A dialog for creating a shop or editing an existing one's name and description. Confirm is
 * enabled only while the trimmed name is non-empty and no request is waiting. When editing, both
 * fields go out in one ShopsActions.edit call. When creating, ShopsActions.create receives only
 * the name and the server flag. If it succeeds and a description was typed, a second edit call
 * carries the description, using the result's second argument as the shop id.
 */
package dev.galvimex.slate.shops.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.shops.client.ShopsActions;
import dev.galvimex.slate.shops.client.ui.kit.ShopDialog;
import dev.galvimex.slate.shops.client.ui.kit.Txt;
import dev.galvimex.slate.shops.model.Shop;

import org.jetbrains.annotations.Nullable;

/** Create a shop, or edit an existing shop's name and description. */
public final class ShopForm extends ShopDialog {
    @Nullable private final Shop edit;
    private final boolean server;
    private final SlateTextField name;
    private final SlateTextField description;
    private final SlateButton ok;

    /**
     * server only matters when creating: it picks the new-server title and the crown icon and is
     * passed to create. When editing, the title is always the edit title and the icon the tag.
     */
    public ShopForm(@Nullable Shop edit, boolean server) {
        super(Txt.t(edit != null ? "shop.edit.title"
                : server ? "shop.new_server.title" : "shop.new.title"),
                edit == null && server ? Icon.CROWN : Icon.TAG, 300);
        this.edit = edit;
        this.server = server;

        name = row(Txt.t("shop.field.name"),
                new SlateTextField(0, 0, 100, Txt.t("shop.field.name"))
                        .maxLength(32).placeholder(Txt.t("shop.field.name.hint")));
        name.method_1852(edit == null ? "" : edit.name);

        description = row(Txt.t("shop.field.description"),
                new SlateTextField(0, 0, 100, Txt.t("shop.field.description"))
                        .maxLength(120).placeholder(Txt.t("shop.field.description.hint")));
        description.method_1852(edit == null ? "" : edit.description);

        ok = buttons(Txt.t(edit == null ? "shop.new.ok" : "form.save"), SlateButton.Variant.PRIMARY, this::go);
        firstFocus(name);
    }

    @Override
    protected void update() {
        String n = name.method_1882().trim();
        // The description may be left empty; only the name gates confirm, and waiting keeps it
        // disabled while a request is in flight.
        ok.field_22763 = !n.isEmpty() && !waiting;
    }

    private void go() {
        String n = name.method_1882().trim();
        String d = description.method_1882().trim();
        if (edit != null) {
            send(then -> ShopsActions.edit(edit.id, n, d, null, then));
            return;
        }
        // The dialog's callback always receives the create result, whether or not the follow-up
        // description edit is sent, and that edit's own result is discarded.
        send(then -> ShopsActions.create(n, server, r -> {
            // create only takes a name; carry the description onto the new shop.
            if (r.ok() && !d.isEmpty() && r.args().size() > 1) {
                ShopsActions.edit((String) r.args().get(1), null, d, null, ignored -> {});
            }
            then.accept(r);
        }));
    }
}

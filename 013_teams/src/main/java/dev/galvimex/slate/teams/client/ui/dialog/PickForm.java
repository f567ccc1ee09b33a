/*
 * Shows a search field above a list of rows so that one item can be picked from a copy of the
 * given items. Each change to the search refilters, keeping the items whose words contain the
 * lowercased query. When a single item is left, it is selected, so the form is ready at once.
 * Submitting, or activating a row when a host is set, finishes the host and passes the selected
 * item to onPick. Every method that reads search or list needs build to have run first.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * A searchable list to pick one item. Activating a row or the submit button picks the
 * selected item; when the search leaves a single item, it is selected already. The caller
 * supplies the rows' rendering and the words searched for each item.
 *
 * @param <T> the type of the items
 */
public final class PickForm<T> implements FormPart {

    private static final int ROWS = 5;

    private final class_2561 title;
    private final Icon icon;
    private final class_2561 submit;
    private final List<T> all;
    private final Function<T, String> words;
    private final SlateList.RowRenderer<T> row;
    private final int rowHeight;
    private final Consumer<T> onPick;

    private @Nullable SlateSearchField search;
    private @Nullable SlateList<T> list;
    private @Nullable Host host;

    public PickForm(class_2561 title, Icon icon, class_2561 submit,
                    List<T> all, Function<T, String> words,
                    SlateList.RowRenderer<T> row, int rowHeight, Consumer<T> onPick) {
        this.title = title;
        this.icon = icon;
        this.submit = submit;
        // The items are copied, so later changes to the caller's list do not change the choices.
        this.all = new ArrayList<>(all);
        this.words = words;
        this.row = row;
        this.rowHeight = rowHeight;
        this.onPick = onPick;
    }

    /** Sets the host used to submit when a row is activated. */
    public PickForm<T> host(Host host) {
        this.host = host;
        return this;
    }

    @Override
    public class_2561 title() {
        return title;
    }

    @Override
    public Icon icon() {
        return icon;
    }

    @Override
    public int preferredWidth() {
        return 216;
    }

    @Override
    public int build(int width, Placer placer) {
        search = new SlateSearchField(0, 0, width, q -> filter());
        placer.place(search, 0, 0);
        // Five rows with a 2-pixel gap between each pair and none after the last; a row height of
        // 22 gives 5 * 24 - 2 = 118.
        int listH = ROWS * (rowHeight + 2) - 2;
        list = new SlateList<T>(0, 0, width, listH, rowHeight, row)
                .gap(2)
                .emptyText(TeamsText.t("pick.none"));
        list.onActivate(item -> {
            if (host != null) {
                submit(host);
            }
        });
        // The list sits 26 pixels under the top, below the search field, and the returned height
        // is 26 + listH, for example 144.
        placer.place(list, 0, 26);
        filter();
        return 26 + listH;
    }

    private void filter() {
        String q = search.method_1882().trim().toLowerCase(Locale.ROOT);
        List<T> shown = new ArrayList<>();
        for (T item : all) {
            if (q.isEmpty() || words.apply(item).toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(item);
            }
        }
        list.clearSelection();
        list.items(shown);
        // A single match is selected at once, so ready() turns true without a click.
        if (shown.size() == 1) {
            list.select(0);
        }
    }

    @Override
    public class_2561 submitLabel() {
        return submit;
    }

    @Override
    public boolean ready() {
        // Submitting needs a selected row, and an empty list never has one.
        return list.selectedItem() != null;
    }

    /** Picking an item is never refused. */
    @Override
    public boolean mayBeRefused() {
        return false;
    }

    @Override
    public void submit(Host host) {
        T item = list.selectedItem();
        if (item == null) {
            return;
        }
        // The host is finished first, and then onPick receives the item.
        host.done();
        onPick.accept(item);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The up and down arrows go to the list only when it has rows.
        if ((keyCode == 264 || keyCode == 265)
                && !list.items().isEmpty()) {
            return list.method_25404(keyCode, scanCode, modifiers);
        }
        return false;
    }

    @Override
    public @Nullable class_339 firstFocus() {
        return search;
    }
}

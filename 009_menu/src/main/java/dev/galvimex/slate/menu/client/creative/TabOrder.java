package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.menu.SlateMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1761;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/// The player's order of the creative tabs, stored in the config as tab ids.
public final class TabOrder {

    private TabOrder() {
    }

    static List<String> stored() {
        List<String> order = SlateMenu.config().creativeTabOrder;
        return order == null ? List.of() : order;
    }

    /// Whether an order is stored.
    public static boolean custom() {
        return !stored().isEmpty();
    }

    public static void reset() {
        if (custom())
            SlateMenu.configFile().update(c -> c.creativeTabOrder = new ArrayList<>());
    }

    /// The tab's registry id, or empty when it has none.
    static String id(class_1761 tab) {
        class_2960 key = class_7923.field_44687.method_10221(tab);
        return key == null ? "" : key.toString();
    }

    /// Only category tabs with an id can be moved.
    static boolean movable(class_1761 tab) {
        return tab.method_47312() == class_1761.class_7916.field_41052 && !id(tab).isEmpty();
    }

    /// The tabs named in `order` first, in that order, then every other tab in its given order.
    static List<class_1761> apply(List<class_1761> tabs, List<String> order) {
        // The same list is returned when no order is stored, not a copy.
        if (order.isEmpty()) return tabs;
        List<class_1761> out = new ArrayList<>(tabs.size());
        for (String id : order)
            for (class_1761 tab : tabs)
                if (id.equals(id(tab)) && !out.contains(tab)) {
                    out.add(tab);
                    break;
                }
        for (class_1761 tab : tabs)
            if (!out.contains(tab)) out.add(tab);
        return out;
    }

    /// The order after `moved` is dropped in front of `before`, or behind the other shown tabs when there is none.
    static List<String> moved(List<class_1761> shown, class_1761 moved, @Nullable class_1761 before) {
        String id = id(moved);
        List<String> order = new ArrayList<>(stored());
        // Shown tabs that are not stored yet are appended.
        for (class_1761 tab : shown) {
            String known = id(tab);
            // Tabs without an id are never added to the order.
            if (!known.isEmpty() && !order.contains(known)) order.add(known);
        }
        order.removeIf(id::equals);
        // A before tab that is missing from the order, or has no id, is treated as no before tab.
        int at = before == null ? -1 : order.indexOf(id(before));
        if (at < 0) {
            at = 0;
            // Just after the last of the other shown tabs.
            for (class_1761 tab : shown)
                if (tab != moved) at = Math.max(at, order.indexOf(id(tab)) + 1);
        }
        order.add(at, id);
        return order;
    }

    static void store(List<String> order) {
        SlateMenu.configFile().update(c -> c.creativeTabOrder = new ArrayList<>(order));
    }
}

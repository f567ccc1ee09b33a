package dev.galvimex.slate.core.layout;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Stable keys for a screen's vanilla widgets, so a layout can name them across opens: the
 * translation key of the widget's message (or its text, or its class name when it has none),
 * with {@code #2}, {@code #3}, ... added for repeats in child order.
 */
public final class WidgetKey {

    /** The key of every widget among {@code children}. */
    public static Map<AbstractWidget, String> all(List<? extends GuiEventListener> children) {
        // An identity map, so widgets are told apart by instance and not by equals.
        Map<AbstractWidget, String> out = new IdentityHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (GuiEventListener l : children) {
            if (!(l instanceof AbstractWidget w)) continue;
            String base = base(w);
            // Example: three buttons with the key menu.options get menu.options, menu.options#2
            // and menu.options#3. A new widget earlier in child order shifts the numbers after it.
            int n = seen.merge(base, 1, Integer::sum);
            out.put(w, n == 1 ? base : base + "#" + n);
        }
        return out;
    }

    /** A readable name for a key, for when no widget with it is on screen. */
    public static Component name(String key) {
        int hash = key.lastIndexOf('#');
        // hash > 0 keeps a key that starts with '#' whole; only a suffix of digits counts as a
        // repeat.
        boolean repeat = hash > 0 && key.substring(hash + 1).chars().allMatch(Character::isDigit);
        // A key made from plain text has no translation, so it reads back as that text.
        MutableComponent name = Component.translatable(repeat ? key.substring(0, hash) : key);
        return repeat ? name.append(" " + key.substring(hash)) : name;
    }

    private static String base(AbstractWidget w) {
        Component message = w.getMessage();
        if (message != null) {
            // A translation key stays the same whatever the game's language.
            if (message.getContents() instanceof TranslatableContents t) return t.getKey();
            String text = message.getString().trim();
            if (!text.isEmpty()) return text;
        }
        return w.getClass().getSimpleName();
    }

    private WidgetKey() {
    }
}

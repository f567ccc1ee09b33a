package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.menu.client.stats.data.StatsFeed;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/** The shared context menu for anything that names a stat - copy it, say it in chat, and
 *  rank by it where that makes sense. */
public final class StatMenu {
    /** A subject: what we call it, its shown forms, and the raw key when it IS a stat.
     *  Null key when there is nothing to rank by. */
    public record Subject(class_2561 label, StatFmt.Shown shown, @Nullable String key) {}

    /** Open the menu at the anchor, prefixed with whatever is contextual to the subject. */
    public static void open(StatsHost host, double mouseX, double mouseY, Subject subject,
                            List<MenuPopup.Item> prefix) {
        List<MenuPopup.Item> items = new ArrayList<>(prefix);
        // The separator goes only between a non-empty prefix and the shared items.
        if (!items.isEmpty()) items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(class_2561.method_43471("slate_menu.stats.menu.copy"), Icon.COPY, () -> copy(host, subject)));
        // the chat entry stays visible but greyed when chatting isn't possible
        if (host.canChat())
            items.add(MenuPopup.Item.of(class_2561.method_43471("slate_menu.stats.menu.chat"), Icon.SEND, () -> say(host, subject)));
        else
            items.add(MenuPopup.Item.disabled(class_2561.method_43471("slate_menu.stats.menu.chat"), Icon.SEND));
        // rank only for a stat key the host can rank by
        if (rankable(host, subject.key())) {
            items.add(MenuPopup.Item.sep());
            items.add(MenuPopup.Item.of(class_2561.method_43471("slate_menu.stats.menu.rank"), Icon.TROPHY,
                    () -> host.rankBy(subject.key())));
        }
        SlateContextMenu.open(mouseX, mouseY, items);
    }

    /** Totals (keys ending in "|*") rank only when the provider supports ranking totals. */
    private static boolean rankable(StatsHost host, @Nullable String key) {
        if (key == null || !host.canRank()) return false;
        // Single-stat keys rank whenever the host can rank. Totals also need a provider that ranks
        // them, and with no provider they don't rank.
        if (!key.endsWith("|*")) return true;
        return StatsFeed.provider().map(StatsLink.Provider::ranksTotals).orElse(false);
    }

    public static void copy(StatsHost host, Subject subject) {
        // The clipboard gets the exact form when it adds anything.
        String line = line(host, subject, true);
        class_310.method_1551().field_1774.method_1455(line);
        SlateToasts.show(
                class_2561.method_43471("slate.copied"), class_2561.method_43470(line), Icon.COPY);
    }

    private static void say(StatsHost host, Subject subject) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !host.canChat()) return;
        // strip section signs and control characters, cap the length, never send a command
        String line = line(host, subject, false);
        StringBuilder clean = new StringBuilder(line.length());
        // At most 256 characters are kept; dropped characters do not count toward the cap.
        for (int i = 0; i < line.length() && clean.length() < 256; i++) {
            char c = line.charAt(i);
            // Section signs (formatting codes), control characters below space and DEL are
            // dropped.
            if (c == '\u00a7' || c < ' ' || c == 0x7F) continue;
            clean.append(c);
        }
        String out = clean.toString().trim();
        // Trimmed first, so an empty line, or one that would start with a slash and run as a
        // command, is never sent.
        if (out.isEmpty() || out.startsWith("/")) return;
        mc.field_1724.field_3944.method_45729(out);
    }

    /** "Deaths: 40." - with the subject named when someone else is shown. */
    private static String line(StatsHost host, Subject subject, boolean exact) {
        StatFmt.Shown shown = subject.shown();
        // The exact form is appended only when copying, and only when it differs from the short
        // text.
        boolean hasFull = exact && !shown.exact().isEmpty() && !shown.exact().equals(shown.text());
        String value = shown.spoken();
        String what = hasFull
                ? class_1074.method_4662("slate_menu.stats.line.exact", subject.label().getString(), value, shown.exact())
                : class_1074.method_4662("slate_menu.stats.line", subject.label().getString(), value);
        return host.feed().subject() == null ? what
                : class_1074.method_4662("slate_menu.stats.line.of", host.feed().shownName(), what);
    }

    private StatMenu() {}
}

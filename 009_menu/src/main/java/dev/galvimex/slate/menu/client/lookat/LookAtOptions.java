package dev.galvimex.slate.menu.client.lookat;

import dev.galvimex.slate.core.widget.SlateSeparator;
import dev.galvimex.slate.core.widget.SlateToggle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_339;

/**
 * The plate's rows for the options screen: a separator per settings group, then a toggle per setting, each
 * with its tooltip and its dependency.
 */
public final class LookAtOptions {

    private LookAtOptions() {}

    public static List<class_339> rows(int width, Runnable rebuild) {
        List<class_339> out = new ArrayList<>();
        for (LookAtSettings.Group group : LookAtSettings.groups()) {
            out.add(new SlateSeparator(0, 0, width, group.pageTitle()));
            for (LookAtSettings.Setting s : group.settings()) {
                // The toggle's callback writes and saves the setting at once.
                SlateToggle toggle = new SlateToggle(0, 0, width, s.label(), s.get(), v -> {
                    s.set(v);
                    // a structural setting changes other rows, so the list is built again
                    if (s.structural) rebuild.run();
                });
                toggle.tip(s.tooltip());
                // Read once when the row is built; a structural change rebuilds the rows, so the
                // state refreshes.
                toggle.enabled(s.enabled());
                out.add(toggle);
            }
        }
        return out;
    }

}

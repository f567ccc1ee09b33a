/*
 * Builds the crafting tree's section of the settings menu. Each option is a Binding: its getter
 * reads the live TreeConfig, its setter changes that config and then saves it, and its default
 * comes from an untouched TreeConfig. register hooks a reload of the config file under the
 * "crafting" key.
 */
package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.ui.Section;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

/** The crafting tree's section in the settings menu, bound to {@link TreeConfig}. */
public final class TreeSettings {
    /**
     * Never changed; each binding's default is read from this instance, so defaults follow
     * TreeConfig's own field initial values.
     */
    private static final TreeConfig DEFAULTS = new TreeConfig();

    static void register() {
        SlateConfigApi.registerReloadHook("crafting", () -> TreeConfig.file().load());
    }

    public static Section section() {
        final var root = new Section("crafting_tree", text("section"), text("section.about"));
        root.add(bool("openDockWithNewTree", c -> c.openDockWithNewTree, (c, v) -> c.openDockWithNewTree = v));
        root.add(bool("findRecipes", c -> c.findRecipes, (c, v) -> c.findRecipes = v));
        root.add(bool("craftIntoInventory", c -> c.craftIntoInventory, (c, v) -> c.craftIntoInventory = v));
        root.add(bool("names", c -> c.names, (c, v) -> c.names = v));
        // Only offered while names are on.
        root.add(bool(
            "workstations", c -> c.workstations, (c, v) -> c.workstations = v).enabledIf(() -> TreeConfig.get().names));
        // 0 sizes the dock automatically; anything else below 80 is raised to 80.
        root.add(number(
                "dockWidth",
                0,
                320,
                4,
                c -> c.dockWidth,
                (c, v) -> {
                    // For example, 40 is stored as 80, 0 stays 0 (automatic) and 200 stays 200;
                    // TreeDockSeam.changed() is called after every store.
                    c.dockWidth = v.intValue() > 0 && v.intValue() < 80 ? 80 : v.intValue();
                    TreeDockSeam.changed();
                })
                .format(v -> ((Number) v).intValue() <= 0
                        ? text("dockWidth.auto")
                        : class_2561.method_43470(((Number) v).intValue() + " px")));
        root.add(number("chips", 1, 12, 1, c -> c.chips, (c, v) -> c.chips = v.intValue()));
        root.add(bool("doneToast", c -> c.doneToast, (c, v) -> c.doneToast = v));
        return root;
    }

    private static class_2561 text(final String path) {
        return class_2561.method_43471("slate_crafting.tree.settings." + path);
    }

    /**
     * Every setter funnels through here, so each change is applied to the live config and written
     * with TreeConfig.save() right away.
     */
    private static void set(final Consumer<TreeConfig> change) {
        change.accept(TreeConfig.get());
        TreeConfig.save();
    }

    /**
     * The one id builds the option key, the label key, the tooltip key (id plus ".tip") and the
     * search words.
     */
    private static Binding row(final String id, final OptionType type) {
        return Binding.of("slate_crafting:tree." + id, type, text(id))
            .tooltip(text(id + ".tip"))
            .searchWords("crafting tree slate_crafting emi recipe " + id);
    }

    private static Binding bool(
        final String id,
        final Function<TreeConfig, Boolean> take,
        final BiConsumer<TreeConfig, Boolean> put
    ) {
        // Anything other than Boolean.TRUE, including null, is stored as false.
        return row(id, OptionType.BOOLEAN)
            .getter(() -> take.apply(TreeConfig.get()))
            .setter(v -> set(c -> put.accept(c, Boolean.TRUE.equals(v))))
            .def(take.apply(DEFAULTS));
    }

    private static Binding number(
        final String id,
        final int min,
        final int max,
        final int step,
        final Function<TreeConfig, Number> take,
        final BiConsumer<TreeConfig, Number> put
    ) {
        return row(id, OptionType.INT)
            .range(min, max, step)
            .getter(() -> take.apply(TreeConfig.get()))
            .setter(v -> {
                // A value that is not a Number is dropped, and nothing is saved for it.
                if (v instanceof Number n) {
                    set(c -> put.accept(c, n));
                }
            })
            .def(take.apply(DEFAULTS));
    }

    private TreeSettings() {}
}

/*
 * Holds the crafting tree's settings as public fields with their defaults, read and saved through
 * a single JsonConfig that is created on first access; get and save both go through file(), so
 * neither needs any setup call beforehand.
 */
package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.core.config.JsonConfig;

import org.lwjgl.glfw.GLFW;

/** The crafting tree's settings, kept in the {@code crafting} JSON config. */
public final class TreeConfig {

    public int dockWidth = 0;
    public boolean names = true;
    public boolean openDockWithNewTree = true;
    public int chips = 5;
    public int dockKey = GLFW.GLFW_KEY_T;
    public boolean craftIntoInventory = true;
    public boolean findRecipes = true;
    public boolean doneToast = true;
    public boolean workstations = true;
    public boolean plannerGraph = true;
    public boolean plannerPanel = true;

    /**
     * Null until file() first runs; read it only through file().
     */
    private static JsonConfig<TreeConfig> file;

    /** Created on first use. */
    public static synchronized JsonConfig<TreeConfig> file() {
        // The method is synchronized, so concurrent first calls still create just one config.
        if (file == null) file = JsonConfig.of("crafting", TreeConfig.class, TreeConfig::new);
        return file;
    }

    public static TreeConfig get() {
        return file().get();
    }

    public static void save() {
        file().save();
    }
}

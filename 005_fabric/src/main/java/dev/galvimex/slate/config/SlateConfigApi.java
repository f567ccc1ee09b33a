package dev.galvimex.slate.config;

import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.core.Slate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** What other mods call on the settings hub: open it, and re-read their files on a reload. */
public final class SlateConfigApi {

  /**
   * Config id to its hooks. Linked, so reloadAll walks configs in the order their first hook was
   * registered. Guarded by the class lock.
   */
  private static final Map<String, List<Runnable>> RELOAD_HOOKS = new LinkedHashMap<>();

  private SlateConfigApi() {}

  /**
   * The hub, returning to {@code parent} when closed, on the tab a {@code "group/tab"} path names;
   * a null or unknown path opens it on the page it last showed, else its first.
   */
  public static Screen hub(@Nullable Screen parent, @Nullable String path) {
    return new ConfigHubScreen(parent, path);
  }

  /** Shows the {@linkplain #hub hub}. */
  public static void openHub(@Nullable Screen parent, @Nullable String path) {
    Minecraft.getInstance().setScreen(hub(parent, path));
  }

  /** Registers what re-reads a config from disk when the hub reloads the config {@code id}. */
  public static synchronized void registerReloadHook(String id, Runnable hook) {
    RELOAD_HOOKS.computeIfAbsent(id, k -> new ArrayList<>()).add(hook);
  }

  /** Runs the reload hooks of one config id; a hook that throws is logged and the rest still run. */
  public static void reload(String id) {
    List<Runnable> hooks;
    synchronized (SlateConfigApi.class) {
      // Copied under the lock and run outside it, so a hook that registers another hook does not
      // change the list being walked, and other threads are not held while hooks run. An id with
      // no hooks runs nothing.
      hooks = List.copyOf(RELOAD_HOOKS.getOrDefault(id, List.of()));
    }
    for (Runnable hook : hooks) {
      // Only a RuntimeException is caught; an Error ends the loop and the remaining hooks of this
      // id do not run.
      try {
        hook.run();
      } catch (RuntimeException e) {
        Slate.LOGGER.warn("[Slate Config] reload of {} failed: {}", id, e.toString());
      }
    }
  }

  /** Runs every registered reload hook, config by config. */
  public static void reloadAll() {
    List<String> ids;
    synchronized (SlateConfigApi.class) {
      // Ids are copied first, so an id first registered during this run waits for the next
      // reloadAll.
      ids = List.copyOf(RELOAD_HOOKS.keySet());
    }
    for (String id : ids) reload(id);
  }
}

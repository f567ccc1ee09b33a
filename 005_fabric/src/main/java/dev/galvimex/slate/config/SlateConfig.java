package dev.galvimex.slate.config;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.Services;


import net.minecraft.network.chat.Component;

/** slate_config, the settings hub other Slate mods add their tabs to. */
public final class SlateConfig {

  /** The mod id, under which other mods check for the hub. */
  public static final String ID = "slate_config";

  /** The module the loader glue registers. */
  public static final SlateModule MODULE = new SlateModule() {
    @Override
    public String id() {
      return ID;
    }

    @Override
    public Component displayName() {
      return Component.translatable("slate_config.name");
    }

    @Override
    public Icon icon() {
      return Icon.SETTINGS;
    }
  };

  /**
   * Null until platform() first runs; read and written only under the class lock that the
   * synchronized platform() holds.
   */
  private static ConfigPlatform platform;

  private SlateConfig() {}

  /** The loader's {@link ConfigPlatform}, found through {@code META-INF/services} by {@link Services#load}. */
  public static synchronized ConfigPlatform platform() {
    // Looked up once; every later call, from any thread, returns this same instance.
    if (platform == null) {
      // The one for the running loader, of those every loader's glue lists.
      platform = Services.load(ConfigPlatform.class);
    }
    return platform;
  }
}

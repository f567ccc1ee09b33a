package dev.galvimex.slate.config;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;

import java.util.ServiceLoader;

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

  private static ConfigPlatform platform;

  private SlateConfig() {}

  /** The loader's {@link ConfigPlatform}, found through {@code META-INF/services}. */
  public static synchronized ConfigPlatform platform() {
    if (platform == null) {
      platform = ServiceLoader.load(ConfigPlatform.class, SlateConfig.class.getClassLoader())
          .findFirst()
          .orElseThrow(() -> new IllegalStateException("no ConfigPlatform on the class path"));
    }
    return platform;
  }
}

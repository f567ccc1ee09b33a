package dev.galvimex.slate.config.forge;

import dev.galvimex.slate.config.SlateConfig;
import dev.galvimex.slate.core.module.Modules;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * FML builds this class for the mod with this id; other mods check for the hub under the same
 * constant.
 */
@Mod(SlateConfig.ID)
public final class SlateConfigForge {
  public SlateConfigForge() {
    // As on Fabric, the module is registered only on a client, so a dedicated server never loads
    // it.
    if (FMLEnvironment.dist.isClient()) Modules.register(SlateConfig.MODULE);
  }
}

package dev.galvimex.slate.config.neoforge;

import dev.galvimex.slate.config.SlateConfig;
import dev.galvimex.slate.core.module.Modules;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/** Client only, as on Fabric, so a dedicated server never loads the module. */
@Mod(value = SlateConfig.ID, dist = Dist.CLIENT)
public final class SlateConfigNeoForge {
  /**
   * With dist = CLIENT, NeoForge constructs this only on a client, so no side check is needed
   * here.
   */
  public SlateConfigNeoForge() {
    Modules.register(SlateConfig.MODULE);
  }
}

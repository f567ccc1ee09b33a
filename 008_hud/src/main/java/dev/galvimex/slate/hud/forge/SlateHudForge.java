package dev.galvimex.slate.hud.forge;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Slate HUD's Forge entry point. There is nothing server-side: everything is set up only on the
 * client.
 */
@Mod("slate_hud")
public final class SlateHudForge {

  public SlateHudForge() {
    // On a dedicated server nothing is set up, and the client-only classes are never loaded.
    if (FMLEnvironment.dist.isClient()) {
      SlateHudForgeClient.init();
    }
  }
}

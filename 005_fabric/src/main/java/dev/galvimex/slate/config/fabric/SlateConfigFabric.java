/*
 * Fabric client entry point that registers SlateConfig.MODULE with Modules once the client
 * initializes.
 */
package dev.galvimex.slate.config.fabric;

import dev.galvimex.slate.config.SlateConfig;
import dev.galvimex.slate.core.module.Modules;

import net.fabricmc.api.ClientModInitializer;

public final class SlateConfigFabric implements ClientModInitializer {
  @Override
  public void onInitializeClient() {
    Modules.register(SlateConfig.MODULE);
  }
}

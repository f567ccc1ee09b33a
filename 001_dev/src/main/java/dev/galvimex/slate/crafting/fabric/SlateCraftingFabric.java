package dev.galvimex.slate.crafting.fabric;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.crafting.SlateCrafting;

import net.fabricmc.api.ModInitializer;

/** Fabric main entry point: registers the crafting module. */
public final class SlateCraftingFabric implements ModInitializer {

  /**
   * Registers the shared module on the common side so it exists on both client and server.
   */
  @Override
  public void onInitialize() {
    Modules.register(SlateCrafting.MODULE);
  }
}

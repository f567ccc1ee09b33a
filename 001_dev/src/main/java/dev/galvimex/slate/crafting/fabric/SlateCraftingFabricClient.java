package dev.galvimex.slate.crafting.fabric;

import net.fabricmc.api.ClientModInitializer;

/** Fabric client entry point - the module needs nothing client-side here. */
public final class SlateCraftingFabricClient implements ClientModInitializer {

  /**
   * Intentionally empty; the entry point exists only to satisfy the loader's client hook.
   */
  @Override
  public void onInitializeClient() {}
}

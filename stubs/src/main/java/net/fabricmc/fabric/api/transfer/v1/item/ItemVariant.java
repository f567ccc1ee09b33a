// Stand-in for Fabric API's ItemVariant: an item with its components, the resource type of item storages.
package net.fabricmc.fabric.api.transfer.v1.item;

/**
 * Holds no item or components, unlike Fabric API's.
 */
public final class ItemVariant {
    private ItemVariant() {}
}

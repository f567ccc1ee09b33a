// Stand-in for Fabric API's transfer Storage: something that holds resources of one kind; the project only
// asks whether a block has one.
package net.fabricmc.fabric.api.transfer.v1.storage;

/**
 * Has no methods, unlike Fabric API's, which inserts and extracts.
 */
public interface Storage<T> {
}

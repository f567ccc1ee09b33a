// Stand-in for Fabric Loader's Version: a mod's version as its fabric.mod.json gives it.
package net.fabricmc.loader.api;

/** A mod version. */
public interface Version {
    /** The version text, as written. */
    String getFriendlyString();
}

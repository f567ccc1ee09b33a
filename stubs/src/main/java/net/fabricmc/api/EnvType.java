// Stand-in for Fabric Loader's EnvType: which side the game was started as.
package net.fabricmc.api;

/** The physical side. */
public enum EnvType {
    CLIENT,
    SERVER
}

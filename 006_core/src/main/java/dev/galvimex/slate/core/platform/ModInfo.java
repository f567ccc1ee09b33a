package dev.galvimex.slate.core.platform;

/**
 * What the loader says about one loaded mod.
 *
 * @param id      the mod id
 * @param name    its display name
 * @param version its version, as the mod writes it
 */
public record ModInfo(String id, String name, String version) {}

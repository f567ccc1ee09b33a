package dev.galvimex.slate.core.platform;

/** The mod loaders Slate runs on. */
public enum Loader {
    /**
     * Services lower-cases these names and looks for them as whole package segments; NEOFORGE
     * matches a package segment "neoforge".
     */
    FABRIC,
    FORGE,
    NEOFORGE
}

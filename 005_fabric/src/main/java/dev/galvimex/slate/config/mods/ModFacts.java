package dev.galvimex.slate.config.mods;

import java.util.Map;
import java.util.Set;

/**
 * What the loader knows about the loaded mods.
 *
 * @param libraries ids of the mods that are libraries rather than content
 * @param nested ids of the mods shipped inside another mod's jar
 * @param requires each loaded mod's id to the ids of the mods it hard-depends on
 */
public record ModFacts(Set<String> libraries, Set<String> nested, Map<String, Set<String>> requires) {}

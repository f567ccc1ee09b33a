// Stand-in for DataFixerUpper's DSL: here only its TypeReference, the name of a kind of data a fixer upgrades.
package com.mojang.datafixers;

public interface DSL {

    @FunctionalInterface
    interface TypeReference {
        String typeName();
    }
}

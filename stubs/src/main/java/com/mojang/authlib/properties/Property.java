// Stand-in for authlib's Property: one named value of a game profile (such as its "textures"), with its signature.
package com.mojang.authlib.properties;

import org.jetbrains.annotations.Nullable;

public record Property(String name, String value, @Nullable String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}

package dev.galvimex.slate.core.module;

import dev.galvimex.slate.core.gfx.Icon;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * A module known by id, with what is needed to list it.
 *
 * @param id    the module id
 * @param name  how it is shown
 * @param icon  its mark
 * @param pitch a short description of it
 * @param url   its listing page, or {@code null} if there is none
 */
public record KnownModule(
    String id,
    class_2561 name,
    Icon icon,
    class_2561 pitch,
    @Nullable String url
) {
    /** Whether the module is loaded. */
    public boolean installed() { return Modules.isLoaded(this.id); }

    /** The listing page, or {@code null} if there is none. */
    public @Nullable String url() { return this.url; }
}

package dev.galvimex.slate.core.module;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;

import java.util.List;

import net.minecraft.class_2561;

/**
 * A module that plugs into Slate, contributing hub entries and actions.
 */
public interface SlateModule {

    /** The module's id. */
    String id();

    /** The module's display name. */
    class_2561 displayName();

    /** The module's mark. */
    Icon icon();

    /** Common-side setup. */
    default void init() {}

    /** Client-side setup. */
    default void initClient() {}

    /** Tiles this module contributes to the hub; empty by default. */
    default List<HubEntry> hubEntries() { return List.of(); }

    /** The actions this module contributes; empty by default. */
    default List<ActionType> actions() { return List.of(); }

    /** One hub tile. */
    record HubEntry(class_2561 label, Icon icon, Runnable onClick) {}
}

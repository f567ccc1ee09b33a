package dev.galvimex.slate.server.model;

import java.util.Locale;
import java.util.UUID;

/** A named place anybody allowed can go to. */
public final class Warp {

    public static final int NAME_MIN = 1;
    public static final int NAME_MAX = 24;
    public static final int DESCRIPTION_MAX = 120;

    public String name = "";
    public Place place = new Place();
    public String icon = "";
    /** Colour of the warp, as rgb. */
    public int color = 0x6FA8DC;
    public String description = "";
    /** Restricted warps need the permission from {@link #node()}. */
    public boolean restricted = false;

    public UUID createdBy = new UUID(0, 0);
    public String createdByName = "";
    public long createdAt;
    public long visits;

    public Warp() {}

    /** The node that unlocks this warp. */
    public String node() {
        // Uses the name lowercased in the root locale, so "Shop" and "shop" share a node; renaming
        // a warp changes its node.
        return "slate_server.warp.to." + name.toLowerCase(Locale.ROOT);
    }

    public Warp sanitize() {
        if (name == null) name = "";
        // A warp always has a place after sanitize, unlike the nullable spawn.
        if (place == null) place = new Place();
        place.sanitize();
        if (icon == null) icon = "";
        if (description == null) description = "";
        if (createdBy == null) createdBy = new UUID(0, 0);
        if (createdByName == null) createdByName = "";
        // Keeps only the 24-bit rgb, as Role does.
        color &= 0xFFFFFF;
        return this;
    }
}

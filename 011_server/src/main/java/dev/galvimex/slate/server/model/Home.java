package dev.galvimex.slate.server.model;

/** A place worth coming back to. */
public final class Home {

    /**
     * Name length bounds; sanitize checks only for blank names, not these.
     */
    public static final int NAME_MIN = 1;
    public static final int NAME_MAX = 24;
    public static final String DEFAULT_NAME = "home";

    public String name = DEFAULT_NAME;
    public Place place = new Place();

    /** An item id, or empty for the stock marker. */
    public String icon = "";

    /** A 24-bit RGB colour. */
    public int color = 14254174;

    public long createdAt;

    /** Repairs a home read from disk or off the wire. Never throws. */
    public Home sanitize() {
        // A blank name becomes "home" as well as a null one.
        if (name == null || name.isBlank()) name = DEFAULT_NAME;
        if (place == null) place = new Place();
        place.sanitize();
        if (icon == null) icon = "";
        // Masks off alpha and any higher bits; for example 0xFF123456 becomes 0x123456.
        color &= 0xFFFFFF;
        return this;
    }
}

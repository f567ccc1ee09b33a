/*
 * Holds the string codes this module fires messages under, as shared constants so every caller
 * uses the same spelling.
 */
package dev.galvimex.slate.server.service;

/**
 * Message codes this module fires.
 */
public final class Codes {

    public static final String ROLE_NOT_HELD = "role_not_held";
    public static final String ROLE_BEYOND_OWN = "role_beyond_own";
    public static final String ROLE_TAKES_FROM_ABOVE = "role_takes_from_above";
    public static final String PATTERN_INVALID = "pattern_invalid";
    public static final String NICKNAME_GIVEN = "nickname_given";

    /** Teleport notices. */
    public static final String NOTICE_TELEPORT_UNSAFE = "teleport_unsafe";
    /**
     * Code for a teleport with no place to send the player to.
     */
    public static final String NOTICE_TELEPORT_NO_PLACE = "teleport_no_place";

    private Codes() {}
}

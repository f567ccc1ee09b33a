/*
 * Collects the string ids for operation outcomes in one place, so callers share the same constants
 * instead of repeating literals. Each value is the lowercase snake-case form of its field name.
 */
package dev.galvimex.slate.teams.server;

/**
 * Outcome ids.
 */
public final class Codes {
    public static final String INVALID = "invalid";
    public static final String PINNED = "pinned";
    public static final String ALREADY_MEMBER = "already_member";
    public static final String NO_REQUEST = "no_request";
    /** The party already belongs to a team. */
    public static final String PLAYER_IN_TEAM = "player_in_team";
    public static final String CANNOT_DEMOTE = "cannot_demote";
    public static final String NOT_YOURSELF = "not_yourself";
    public static final String MUST_TOUCH = "must_touch";
    public static final String PLAYER_ONLY = "player_only";
    public static final String HOME_GONE = "home_gone";
    public static final String ALREADY_GOING = "already_going";
    public static final String MESSAGE_EMPTY = "message_empty";
    public static final String SEVERAL_INVITES = "several_invites";
    public static final String ALREADY_LOADED = "already_loaded";
    public static final String NOT_LOADED = "not_loaded";
    public static final String OPERATORS_ONLY = "operators_only";
    public static final String NOT_SERVER_LAND = "not_server_land";

    /**
     * The private constructor keeps the class a pure constant holder that is never instantiated.
     */
    private Codes() {
    }
}

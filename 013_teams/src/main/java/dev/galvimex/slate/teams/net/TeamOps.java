/*
 * Holds the fixed string vocabulary of the Teams protocol: the operation names a client puts in an
 * Action's op field, and the codes the server returns in a Result's code field. Only the literal
 * text is encoded on the wire, so both sides must agree on these exact strings, and changing a
 * literal breaks any peer that still uses the old text. Result.ok always sends OK with no args,
 * while Result.fail pairs one of these codes with optional string args.
 */
package dev.galvimex.slate.teams.net;

/**
 * Operation-name constants carried by the {@code C2S Action} payload's {@code op} string, plus the
 * result codes sent back in a {@code Result}.
 */
public final class TeamOps {

    // identity / customization
    public static final String CREATE = "create";
    /**
     * These are compile-time constant Strings, so Java inlines their values into every class that
     * reads them, and a changed value takes effect only where dependents are recompiled. The
     * comment groups are for readers only; nothing here checks that an incoming op string matches
     * any constant.
     */
    public static final String DISBAND = "disband";
    public static final String LEAVE = "leave";
    public static final String RENAME = "rename";
    public static final String SET_TAG = "set_tag";
    public static final String SET_COLOR = "set_color";
    public static final String SET_MOTTO = "set_motto";
    public static final String SET_BANNER = "set_banner";
    public static final String SET_PRIVACY = "set_privacy";
    public static final String SET_FRIENDLY_FIRE = "set_friendly_fire";
    public static final String SET_LAND_RULE = "set_land_rule";

    // membership: invite / join-request / rank
    public static final String INVITE = "invite";
    /**
     * Invites and join requests have separate cancel, accept and decline/deny ops, so each op
     * string names both the action and which side of the exchange sends it.
     */
    public static final String CANCEL_INVITE = "cancel_invite";
    public static final String ACCEPT_INVITE = "accept_invite";
    public static final String DECLINE_INVITE = "decline_invite";
    public static final String JOIN = "join";
    public static final String CANCEL_REQUEST = "cancel_request";
    public static final String ACCEPT_REQUEST = "accept_request";
    public static final String DENY_REQUEST = "deny_request";
    public static final String KICK = "kick";
    public static final String PROMOTE = "promote";
    public static final String DEMOTE = "demote";
    public static final String TRANSFER = "transfer";

    // alliances / home / waypoints
    public static final String ALLY = "ally";
    public static final String UNALLY = "unally";
    public static final String SET_HOME = "set_home";
    public static final String CLEAR_HOME = "clear_home";
    public static final String GO_HOME = "go_home";
    public static final String ADD_WAYPOINT = "add_waypoint";
    public static final String EDIT_WAYPOINT = "edit_waypoint";
    public static final String REMOVE_WAYPOINT = "remove_waypoint";

    // land claims
    public static final String CLAIM = "claim";
    public static final String UNCLAIM = "unclaim";
    public static final String FORCE_LOAD = "force_load";

    // other
    public static final String CHAT = "chat";
    /**
     * PING is the op a client sends; the Ping payload in TeamsNet is a separate server-to-client
     * packet type, not a Result code.
     */
    public static final String PING = "ping";
    public static final String OPEN_STASH = "open_stash";
    public static final String SYNC = "sync";

    // result codes
    public static final String OK = "ok";
    /**
     * The group a code is listed under does not set a Result's ok flag. That flag comes only from
     * whether Result.ok or Result.fail builds the packet, so NOT_IMPLEMENTED carries whichever
     * flag its sender chooses.
     */
    public static final String NOT_IMPLEMENTED = "not_implemented";

    // failure codes
    public static final String UNKNOWN = "unknown";
    public static final String DISABLED = "disabled";
    public static final String NO_PERMISSION = "no_permission";
    public static final String NOT_IN_TEAM = "not_in_team";
    public static final String ALREADY_IN_TEAM = "already_in_team";
    public static final String NO_SUCH_TEAM = "no_such_team";
    public static final String NO_SUCH_PLAYER = "no_such_player";
    public static final String NOT_A_MEMBER = "not_a_member";
    public static final String NAME_INVALID = "name_invalid";
    public static final String NAME_TAKEN = "name_taken";
    public static final String TAG_INVALID = "tag_invalid";
    public static final String TAG_TAKEN = "tag_taken";
    public static final String TEAM_FULL = "team_full";
    public static final String ALREADY_INVITED = "already_invited";
    public static final String NOT_INVITED = "not_invited";
    public static final String ALREADY_REQUESTED = "already_requested";
    public static final String OWNER_MUST_TRANSFER = "owner_must_transfer";
    public static final String RANK_TOO_LOW = "rank_too_low";
    public static final String CANNOT_PROMOTE = "cannot_promote";
    public static final String ALLY_LIMIT = "ally_limit";
    public static final String ALREADY_ALLY = "already_ally";
    public static final String NOT_ALLY = "not_ally";
    public static final String NO_HOME = "no_home";
    public static final String COOLDOWN = "cooldown";
    public static final String WAYPOINT_LIMIT = "waypoint_limit";
    public static final String NO_SUCH_WAYPOINT = "no_such_waypoint";
    public static final String CLAIMS_DISABLED = "claims_disabled";
    public static final String CLAIM_LIMIT = "claim_limit";
    public static final String ALREADY_CLAIMED = "already_claimed";
    public static final String NOT_CLAIMED = "not_claimed";
    public static final String TOO_FAR = "too_far";
    public static final String WRONG_DIMENSION = "wrong_dimension";
    public static final String FORCE_LOAD_LIMIT = "force_load_limit";
    public static final String TOO_FAST = "too_fast";

    /**
     * The private constructor and the final class keep this a pure holder of static constants that
     * cannot be instantiated or subclassed.
     */
    private TeamOps() { }
}

/*
 * Holds the shared string vocabulary for the server feature: operation names, sub-action names and
 * status codes, all as compile-time constant strings. Only the text matters, so any two constants
 * with equal text are interchangeable wherever a plain string comparison is used. Because each
 * field is a static final String set from a literal, the Java compiler copies the value into every
 * class that uses it, so a caller sees a changed value only after that caller is recompiled. OK
 * has the same text that ServerNet.Result.ok writes as its code.
 */
package dev.galvimex.slate.server.net;

/**
 * Has no state and a private constructor, and only groups the constants.
 */
public final class ServerOps {

    /**
     * In this group each value is its field name in lowercase, for example HOME_SET is "home_set"
     * and TP_POSITION is "tp_position".
     */
    public static final String HOME_SET = "home_set";
    public static final String HOME_EDIT = "home_edit";
    public static final String HOME_DELETE = "home_delete";
    public static final String HOME_GO = "home_go";
    public static final String BACK = "back";
    public static final String SPAWN_GO = "spawn_go";
    public static final String SPAWN_SET = "spawn_set";
    public static final String WARP_GO = "warp_go";
    public static final String WARP_SET = "warp_set";
    public static final String WARP_EDIT = "warp_edit";
    public static final String WARP_DELETE = "warp_delete";
    public static final String TPA = "tpa";
    public static final String TPA_ACCEPT = "tpa_accept";
    public static final String TPA_DENY = "tpa_deny";
    public static final String TPA_CANCEL = "tpa_cancel";
    public static final String TPA_TOGGLE = "tpa_toggle";
    public static final String RTP = "rtp";
    public static final String TP_CANCEL = "tp_cancel";
    public static final String TP_POSITION = "tp_position";
    public static final String AFK = "afk";
    public static final String NICK = "nick";
    public static final String MAIL_SEND = "mail_send";
    public static final String MAIL_READ = "mail_read";
    public static final String MAIL_DELETE = "mail_delete";
    public static final String KIT_CLAIM = "kit_claim";
    public static final String STATS_HIDE = "stats_hide";
    public static final String OPEN = "open";

    /**
     * STATS has the text "stats", the same as ServerNet.Open.STATS, so a check on the string alone
     * cannot tell the two apart.
     */
    public static final String STAFF_CHAT = "staff_chat";
    public static final String SYNC = "sync";
    public static final String PLAYERS = "players";
    public static final String STATS = "stats";
    public static final String BOARD = "board";
    public static final String CARD = "card";
    public static final String PUNISH = "punish";
    public static final String PARDON = "pardon";
    public static final String NOTE_ADD = "note_add";
    public static final String NOTE_DELETE = "note_delete";
    public static final String PLAYER_DO = "player_do";
    public static final String BROADCAST = "broadcast";
    public static final String ADMIN_WATCH = "admin_watch";

    /**
     * These values keep the full field name in lowercase, ADMIN_ prefix included, for example
     * ADMIN_PUNISHMENTS is "admin_punishments".
     */
    public static final String ADMIN_PLAYERS = "admin_players";
    public static final String ADMIN_PLAYER = "admin_player";
    public static final String ADMIN_ROLES = "admin_roles";
    public static final String ROLE_SAVE = "role_save";
    public static final String ROLE_DELETE = "role_delete";
    public static final String ROLE_GRANT = "role_grant";
    public static final String ROLE_REVOKE = "role_revoke";
    public static final String ADMIN_KITS = "admin_kits";
    public static final String KIT_SAVE = "kit_save";
    public static final String KIT_DELETE = "kit_delete";
    public static final String KIT_GIVE = "kit_give";
    public static final String ADMIN_PUNISHMENTS = "admin_punishments";
    public static final String ADMIN_AUDIT = "admin_audit";

    /**
     * WORLD_SET keeps its prefix in the value ("world_set"), whereas WORLD_TIME and the other
     * WORLD_ entries further down drop it.
     */
    public static final String ADMIN_RULES = "admin_rules";
    public static final String RULE_SET = "rule_set";
    public static final String RULES_RELOAD = "rules_reload";
    public static final String ADMIN_WORLD = "admin_world";
    public static final String WORLD_SET = "world_set";

    /**
     * From here each value drops the field's prefix: OPEN_TRASH is "trash", DO_HEAL is "heal" and
     * WORLD_TIME is "time". A search for "open_trash" or "do_heal" in the wire text therefore
     * finds nothing, and none of these values equals another ServerOps value.
     */
    public static final String OPEN_TRASH = "trash";
    public static final String OPEN_ENDERCHEST = "enderchest";
    public static final String OPEN_WORKBENCH = "workbench";
    public static final String DO_HEAL = "heal";
    public static final String DO_FEED = "feed";
    public static final String DO_DRINK = "drink";
    public static final String DO_FLY = "fly";
    public static final String DO_GOD = "god";
    public static final String DO_SPEED = "speed";
    public static final String DO_GAMEMODE = "gamemode";
    public static final String DO_VANISH = "vanish";
    public static final String DO_INVSEE = "invsee";
    public static final String DO_ENDERSEE = "endersee";
    public static final String DO_GOTO = "goto";
    public static final String DO_BRING = "bring";
    public static final String WORLD_TIME = "time";
    public static final String WORLD_WEATHER = "weather";
    public static final String WORLD_DIFFICULTY = "difficulty";
    public static final String WORLD_GAMERULE = "gamerule";

    /**
     * The status words start here and, like the names above, are lowercase copies of their field
     * names; ServerNet itself uses only OK, in Result.ok.
     */
    public static final String OK = "ok";
    public static final String WARMUP = "warmup";
    public static final String NOT_IMPLEMENTED = "not_implemented";
    public static final String UNKNOWN = "unknown";
    public static final String DISABLED = "disabled";
    public static final String TOO_FAST = "too_fast";
    public static final String NO_PERMISSION = "no_permission";
    public static final String PLAYER_ONLY = "player_only";
    public static final String INVALID = "invalid";
    public static final String NO_SUCH_PLAYER = "no_such_player";
    public static final String PLAYER_OFFLINE = "player_offline";
    public static final String OUTRANKED = "outranked";
    /**
     * SELF has the text "self", the same as ServerNet.State.SELF.
     */
    public static final String SELF = "self";
    public static final String NAME_INVALID = "name_invalid";
    public static final String NAME_TAKEN = "name_taken";
    public static final String TEXT_INVALID = "text_invalid";
    public static final String NO_SUCH_HOME = "no_such_home";
    public static final String HOME_LIMIT = "home_limit";
    public static final String NO_SUCH_WARP = "no_such_warp";
    public static final String NO_BACK = "no_back";
    public static final String DIMENSION_CLOSED = "dimension_closed";
    public static final String NO_CROSS_DIMENSION = "no_cross_dimension";
    public static final String UNSAFE = "unsafe";
    public static final String COOLDOWN = "cooldown";
    public static final String ALREADY_PENDING = "already_pending";
    public static final String NOTHING_PENDING = "nothing_pending";
    public static final String NO_PLACE_FOUND = "no_place_found";
    public static final String NO_REQUEST = "no_request";
    public static final String ALREADY_REQUESTED = "already_requested";
    public static final String REQUESTS_OFF = "requests_off";
    /**
     * MUTED and FROZEN have the same text as ServerNet.Notice.MUTED and Notice.FROZEN, so a plain
     * string comparison matches either one.
     */
    public static final String MUTED = "muted";
    public static final String FROZEN = "frozen";
    public static final String MAIL_FULL = "mail_full";
    public static final String NO_SUCH_MAIL = "no_such_mail";
    public static final String NO_SUCH_KIT = "no_such_kit";
    public static final String KIT_COOLDOWN = "kit_cooldown";
    public static final String KIT_TAKEN = "kit_taken";
    public static final String KIT_EMPTY = "kit_empty";
    public static final String NICK_INVALID = "nick_invalid";
    public static final String NICK_TAKEN = "nick_taken";
    public static final String STATS_HIDDEN = "stats_hidden";
    public static final String NO_STATS = "no_stats";
    public static final String NO_SUCH_ROLE = "no_such_role";
    public static final String ROLE_PROTECTED = "role_protected";
    public static final String ROLE_TOO_HIGH = "role_too_high";
    public static final String ALREADY_HAS_ROLE = "already_has_role";
    public static final String NOT_PUNISHED = "not_punished";
    public static final String ALREADY_PUNISHED = "already_punished";
    public static final String NO_SUCH_RULE = "no_such_rule";
    public static final String VALUE_INVALID = "value_invalid";

    /**
     * Private so the class cannot be instantiated; all access goes through the static fields.
     */
    private ServerOps() {
    }
}

/*
 * Names the operation strings a client puts in an Action and the result codes the server returns
 * in a Result. Both sides compare these exact strings, so changing a value breaks older peers
 * until they update too. The constants carry no behaviour of their own; handling lives in the
 * server.
 */
package dev.galvimex.slate.quests.net;

/**
 * Op ids for {@link QuestsNet.Action} and the result codes sent back in {@link QuestsNet.Result}.
 */
public final class QuestOps {

    // ---- player ops ---------------------------------------------------------------
    public static final String CLAIM = "claim";
    /**
     * Action encodes its op with stringUtf8(48), so each op id must stay within 48 characters.
     */
    public static final String CLAIM_ALL = "claim_all";
    public static final String SUBMIT = "submit";
    public static final String SYNC = "sync";

    // ---- editor ops -----------------------------------------------------------------
    public static final String EMERGENCY = "emergency";
    public static final String EDIT_HEAD = "edit_head";
    public static final String EDIT_CHAPTER = "edit_chapter";
    public static final String DELETE_CHAPTER = "delete_chapter";
    public static final String RENAME_CHAPTER = "rename_chapter";
    public static final String RENAME_QUEST = "rename_quest";
    public static final String RELOAD = "reload";
    public static final String RESET = "reset";
    public static final String COMPLETE = "complete";

    // ---- result codes ---------------------------------------------------------------
    public static final String OK = "ok";
    /**
     * Result encodes its code with stringUtf8(64). Result.ok is the only shown pairing of OK with
     * ok true and empty args. Result.fail sends a code with ok false and up to 8 positional args.
     */
    public static final String NOT_IMPLEMENTED = "not_implemented";
    public static final String UNKNOWN = "unknown";
    public static final String DISABLED = "disabled";
    public static final String NO_PERMISSION = "no_permission";
    public static final String NO_SUCH_QUEST = "no_such_quest";
    public static final String NO_SUCH_CHAPTER = "no_such_chapter";
    public static final String NOT_DONE = "not_done";
    public static final String NOT_OPEN = "not_open";
    public static final String NOTHING_TO_CLAIM = "nothing_to_claim";
    public static final String ALREADY_CLAIMED = "already_claimed";
    public static final String CHOOSE = "choose";
    public static final String MISSING_ITEMS = "missing_items";
    public static final String MISSING_XP = "missing_xp";
    public static final String NOT_MANUAL = "not_manual";
    public static final String INVALID = "invalid";
    public static final String ID_TAKEN = "id_taken";
    public static final String TOO_FAST = "too_fast";

    /**
     * Private, so the class only holds constants.
     */
    private QuestOps() {
    }
}

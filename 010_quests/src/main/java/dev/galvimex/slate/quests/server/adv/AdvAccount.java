package dev.galvimex.slate.quests.server.adv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What one chapter had, said in the terms the advancement tree used. */
public final class AdvAccount {

    /**
     * Values kept in marks: how an advancement was carried over.
     */
    public static final String PARTLY = "partly";
    public static final String KEPT = "kept";

    /**
     * The remaining constants are reasons, kept in why beside the mark.
     */
    public static final String OFF = "off";

    public static final String TRIGGER = "trigger";

    public static final String REQUIREMENTS = "requirements";

    public static final String TOO_MANY = "too_many";

    public static final String UNREADABLE = "unreadable";

    public static final String NO_CRITERIA = "no_criteria";

    /**
     * Empty rather than null, so account() can format an account that was never filled in.
     */
    public String root = "";
    public String chapter = "";
    public String title = "";
    public int quests;
    public int translated;
    public int partly;
    public int kept;
    public int hidden;
    public int skipped;
    public int tasks;
    public int rewards;

    /** Advancement id, and how it was carried over. */
    public Map<String, String> marks = new LinkedHashMap<>();
    /** The reason, per advancement id. */
    public Map<String, String> why = new LinkedHashMap<>();

    /** How many advancements use each trigger no task says. */
    public Map<String, Integer> triggers = new LinkedHashMap<>();

    /** How the tree was brought in. */
    public String mode = "new";
    /**
     * Only a merge fills these; AdvCommands.account prints them only when mode is MERGED.
     */
    public int added;
    public int updated;
    public int edited;
    public int removed;
    /** At most a dozen, for the report. */
    public List<String> changes = new ArrayList<>();

    /**
     * Changes past the twelfth are dropped silently, so the report line stays short; the counters
     * above still count them all.
     */
    void change(String what) {
        if (changes.size() < 12) changes.add(what);
    }

    /**
     * The values of mode; the field's default "new" equals NEW.
     */
    public static final String NEW = "new";
    public static final String REPLACED = "replaced";
    public static final String MERGED = "merged";
    public static final String COPIED = "copy";

    /**
     * A second mark for the same id overwrites both how and why but keeps the id's first place in
     * the order.
     */
    void mark(String quest, String how, String reason) {
        marks.put(quest, how);
        why.put(quest, reason);
    }

    /**
     * Counts one more use of the trigger, starting at 1 for a new id.
     */
    void trigger(String id) {
        triggers.merge(id, 1, Integer::sum);
    }

    /** The triggers, most used first, without the minecraft namespace. */
    public String triggersInWords(int most) {
        StringBuilder sb = new StringBuilder();
        var all = new ArrayList<>(triggers.entrySet());
        // Counts are positive, so the subtraction cannot overflow; the sort is stable, so equal
        // counts stay in the order first seen.
        all.sort((a, b) -> b.getValue() - a.getValue());
        for (int i = 0; i < all.size() && i < most; i++) {
            if (sb.length() > 0) sb.append(", ");
            String id = all.get(i).getKey();
            // For example "minecraft:location" used 3 times reads "location ×3"; other namespaces
            // are kept.
            sb.append(id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id)
                    .append(" ×").append(all.get(i).getValue());
        }
        // Names how many were left out: 8 triggers with most 6 end in ", +2".
        if (all.size() > most) sb.append(", +").append(all.size() - most);
        return sb.toString();
    }
}

/*
 * Holds the editor's current selection, which is either a set of quests and decoration indices or
 * a single dependency link, never both. The mutators clear the other form before filling one, and
 * each real change increments revision so callers can detect a change by comparing revisions. kind
 * classifies the contents, and quest and decoration return the single element only for the
 * matching kind. retain prunes entries that a changed chapter no longer contains.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/// What the editor currently has selected: quests, decorations by index, or one dependency link.
final class Selection {

    /// What the selection currently holds.
    enum Kind {NOTHING, QUEST, DECORATION, SEVERAL, LINK}

    /**
     * LinkedHashSet keeps selection order and ignores duplicate ids.
     */
    private final Set<String> quests = new LinkedHashSet<>();
    private final Set<Integer> decorations = new LinkedHashSet<>();

    /// The selected dependency link: `linkTo` depends on `linkFrom`.
    private @Nullable String linkFrom;
    /**
     * linkFrom and linkTo are set and cleared together; the code tests only linkFrom to tell
     * whether a link is selected.
     */
    private @Nullable String linkTo;

    /// Bumped on every change.
    private int revision;

    /**
     * Returns the backing set itself, so changes made through it do not bump revision.
     */
    Set<String> quests() {
        return quests;
    }

    Set<Integer> decorations() {
        return decorations;
    }

    int revision() {
        return revision;
    }

    boolean isEmpty() {
        return quests.isEmpty() && decorations.isEmpty() && linkFrom == null;
    }

    /**
     * Counts quests and decorations only; a selected link contributes 0.
     */
    int size() {
        return quests.size() + decorations.size();
    }

    boolean has(String questId) {
        return quests.contains(questId);
    }

    boolean hasDecoration(int index) {
        return decorations.contains(index);
    }

    boolean hasLink(String from, String to) {
        return from.equals(linkFrom) && to.equals(linkTo);
    }

    @Nullable String linkFrom() {
        return linkFrom;
    }

    @Nullable String linkTo() {
        return linkTo;
    }

    /**
     * A link takes precedence; exactly one quest with no decorations is QUEST, exactly one
     * decoration with no quests is DECORATION, and any other non-empty mix is SEVERAL.
     */
    Kind kind() {
        if (linkFrom != null) return Kind.LINK;
        if (quests.size() == 1 && decorations.isEmpty()) return Kind.QUEST;
        if (decorations.size() == 1 && quests.isEmpty()) return Kind.DECORATION;
        return isEmpty() ? Kind.NOTHING : Kind.SEVERAL;
    }

    @Nullable String quest() {
        return kind() == Kind.QUEST ? quests.iterator().next() : null;
    }

    int decoration() {
        return kind() == Kind.DECORATION ? decorations.iterator().next() : -1;
    }

    /**
     * Returns false and leaves revision alone when there is nothing to clear.
     */
    boolean clear() {
        if (isEmpty()) return false;
        quests.clear();
        decorations.clear();
        linkFrom = linkTo = null;
        revision++;
        return true;
    }

    /**
     * The clear call may bump revision too, so one call can raise it by 2; callers should compare
     * revisions rather than count steps.
     */
    void only(String questId) {
        if (kind() == Kind.QUEST && quests.contains(questId)) return;
        clear();
        quests.add(questId);
        revision++;
    }

    void onlyDecoration(int index) {
        if (kind() == Kind.DECORATION && decorations.contains(index)) return;
        clear();
        decorations.add(index);
        revision++;
    }

    /**
     * Selecting a link drops every selected quest and decoration.
     */
    void link(String from, String to) {
        if (hasLink(from, to)) return;
        clear();
        linkFrom = from;
        linkTo = to;
        revision++;
    }

    /// Adds or removes a quest from the selection; any selected link is dropped.
    void toggle(String questId) {
        linkFrom = linkTo = null;
        if (!quests.remove(questId)) quests.add(questId);
        revision++;
    }

    void toggleDecoration(int index) {
        linkFrom = linkTo = null;
        if (!decorations.remove(index)) decorations.add(index);
        revision++;
    }

    /// Replaces the whole selection; does nothing when it already matches.
    void set(Collection<String> quests, Collection<Integer> decorations) {
        // The early return compares sizes and checks that this selection contains every given
        // element; a selected link always forces the replace.
        if (linkFrom == null
                && this.quests.size() == quests.size() && this.decorations.size() == decorations.size()
                && this.quests.containsAll(quests) && this.decorations.containsAll(decorations)) return;
        this.quests.clear();
        this.decorations.clear();
        this.linkFrom = linkTo = null;
        this.quests.addAll(quests);
        this.decorations.addAll(decorations);
        revision++;
    }

    /// Drops quests and decorations no longer in the chapter, and a link that no longer holds.
    void retain(Chapter chapter) {
        // Quest ids that chapter.quest no longer resolves are removed.
        boolean changed = quests.removeIf(id -> chapter.quest(id) == null);
        // Decorations are kept by index, so any index outside 0 to decorations.size() - 1 is
        // dropped.
        changed |= decorations.removeIf(i -> i < 0 || i >= chapter.decorations.size());
        if (linkFrom != null) {
            Quest to = chapter.quest(linkTo);
            // The link survives only if both quests still exist and linkTo still depends on
            // linkFrom according to EditorOps.dependsOn.
            if (to == null || chapter.quest(linkFrom) == null
                    || !EditorOps.dependsOn(chapter, to, linkFrom)) {
                linkFrom = linkTo = null;
                changed = true;
            }
        }
        // Revision rises by one at most, however many entries were pruned.
        if (changed) revision++;
    }
}

package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Quest-book search. Every query word must appear in a quest's title or in the rest of its text (subtitle,
 * description, tags, task/reward labels, chapter title and id); title hits score higher than the rest.
 *
 * <p>The documents are rebuilt whenever {@link QuestsState#index()} hands out a different index.
 */
public final class QuestSearch {

    private QuestSearch() {}

    /** A search hit: the matched quest and its relevance (higher is better). */
    public record Hit(BookIndex.Entry entry, int score) {}

    private record Doc(BookIndex.Entry entry, String title, String rest) {}

    // The index the documents were built from, and the documents themselves.
    private static @Nullable BookIndex indexed;
    private static final List<Doc> DOCS = new ArrayList<>();

    /** Rebuilds the documents if the index object changed since the last query. */
    private static void indexIfStale() {
        BookIndex index = QuestsState.index();
        // The check compares object identity, so an index that is rebuilt with equal content still
        // triggers a rebuild here.
        if (index == indexed) return;
        indexed = index;
        DOCS.clear();
        // With no index the documents stay empty and every query returns no hits.
        if (index == null) return;

        for (BookIndex.Entry entry : index.all()) {
            Quest quest = entry.quest();
            StringBuilder body = new StringBuilder();
            body.append(quest.subtitle).append(' ');
            for (String line : quest.description) body.append(line).append(' ');
            for (String tag : quest.tags) body.append(tag).append(' ');
            for (Task task : quest.tasks) body.append(QuestText.label(task).getString()).append(' ');
            for (Reward reward : quest.rewards) {
                body.append(QuestText.label(reward).getString()).append(' ');
                for (Reward choice : reward.choices) body.append(QuestText.label(choice).getString()).append(' ');
            }
            body.append(QuestText.title(entry.chapter()).getString()).append(' ').append(quest.id);
            // Title and body are lowercased with Locale.ROOT to match the query, which is
            // lowercased the same way, whatever the user's locale.
            DOCS.add(new Doc(entry, QuestText.title(entry).getString().toLowerCase(Locale.ROOT),
                    body.toString().toLowerCase(Locale.ROOT)));
        }
    }

    /** The best {@code limit} matches for {@code query}, strongest first. Empty query → empty list. */
    public static List<Hit> find(String query, int limit) {
        List<Hit> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return out;
        indexIfStale();
        String[] words = q.split("\\s+");

        for (Doc doc : DOCS) {
            int score = 0;
            boolean allTermsMatch = true;
            for (String word : words) {
                // Scoring per word: title start 100, start of a later title word 80, inside a
                // title word 60, found only in the rest 20. Any word found nowhere drops the
                // quest.
                int at = doc.title().indexOf(word);
                if (at == 0) score += 100;
                else if (at > 0) score += doc.title().charAt(at - 1) == ' ' ? 80 : 60;
                else if (doc.rest().contains(word)) score += 20;
                else { allTermsMatch = false; break; }
            }
            if (!allTermsMatch) continue;
            Rules.Status status = QuestsState.status(doc.entry().key());
            // Hidden quests, and secret ones still locked, never show in results.
            if (status == Rules.Status.HIDDEN
                    || status == Rules.Status.LOCKED && doc.entry().quest().visibility == Quest.Visibility.SECRET) continue;
            // Status nudges are small, ±6 at most, so they reorder near-equal hits without
            // outranking a better text match.
            if (status.open()) score += 6;
            else if (status == Rules.Status.CLAIMABLE) score += 4;
            else if (status == Rules.Status.LOCKED) score -= 4;
            // An exact whole-title match gets a bonus of 50; "iron pick" against the title "iron
            // pick" scores 100+80+50.
            if (doc.title().equals(q)) score += 50;
            out.add(new Hit(doc.entry(), score));
        }

        out.sort((a, b) -> {
            if (b.score() != a.score()) return Integer.compare(b.score(), a.score());
            // Ties break on entry key, so equal scores come out in a stable order between
            // searches.
            return a.entry().key().compareTo(b.entry().key());
        });
        // The list is trimmed only after the full sort, so the kept hits really are the top ones.
        if (out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
        return out;
    }
}

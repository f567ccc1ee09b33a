package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.QuestState;

/**
 * Packs quest states for the {@code Progress} packet, as the client reads them back with
 * {@code JsonWire.decode(BookJson.GSON, bytes, QuestState[].class)}.
 */
final class Wire {

    /**
     * Static helpers only.
     */
    private Wire() {}

    /** The states as gzip JSON. */
    static byte[] pack(QuestState[] states) {
        // Must stay in step with the client's decode: same Gson, and an array of QuestState.
        return JsonWire.encode(BookJson.GSON, states);
    }
}

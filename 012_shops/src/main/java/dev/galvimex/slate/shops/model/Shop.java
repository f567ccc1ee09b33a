package dev.galvimex.slate.shops.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One shop.
 *
 * <p>A shop belongs either to a player or to the server ({@link #server}).
 */
public final class Shop {

    /** Stable id. */
    public String id = "";

    /** What the shop is called. */
    public String name = "";

    /** One line about it. Optional. */
    public String description = "";

    /** Server-owned shop. */
    public boolean server;

    /** Owner, when {@link #server} is false. */
    @Nullable
    public UUID owner;

    /** Owner's name. */
    public String ownerName = "";

    /** Open to trade. */
    public boolean open = true;

    /** Epoch millis when created. */
    public long created;

    /** Next offer id to hand out. */
    public int nextOffer = 1;

    /**
     * Offer ids are unique within the shop; nextOffer stays above every one of them once sanitize
     * has run.
     */
    public List<Offer> offers = new ArrayList<>();

    @Nullable
    public Offer offer(int id) {
        // Linear scan; returns null when no offer has this id.
        for (Offer o : offers) if (o.id == id) return o;
        return null;
    }

    public long stockTotal() {
        // Sums stock across offers into a long; each stock is non-negative once sanitized.
        long n = 0;
        for (Offer o : offers) n += o.stock;
        return n;
    }

    public boolean ownedBy(@Nullable UUID player) {
        // A server shop never counts as owned, and a null player never matches.
        return !server && owner != null && owner.equals(player);
    }

    /** Force every field into a range the rest of the code can trust. */
    public void sanitize() {
        if (id == null) id = "";
        if (name == null) name = "";
        if (description == null) description = "";
        if (ownerName == null) ownerName = "";
        if (offers == null) offers = new ArrayList<>();
        // Null offers are dropped before the loop, so o.sanitize() cannot hit a null.
        offers.removeIf(o -> o == null);

        // Ids start at 1; with offers 3 and 7 and nextOffer 2, next becomes 8.
        int next = Math.max(1, nextOffer);
        for (Offer o : offers) {
            o.sanitize();
            next = Math.max(next, o.id + 1);
        }
        nextOffer = next;

        // A server shop keeps no owner, so ownedBy cannot match it.
        if (server) owner = null;
    }
}

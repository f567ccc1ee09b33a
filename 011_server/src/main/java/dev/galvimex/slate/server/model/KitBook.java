package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The server's kits. */
public final class KitBook {

    /** In reading order. */
    public List<Kit> kits = new ArrayList<>();

    /** The kit a request names, ignoring case. */
    public @Nullable Kit get(String id) {
        // The first match wins, so with ids that differ only in case the later kit can never be
        // found.
        for (Kit k : kits) if (k.id.equalsIgnoreCase(id)) return k;
        return null;
    }

    /** Repairs a book read from disk. Never throws. */
    public KitBook sanitize() {
        if (kits == null) kits = new ArrayList<>();
        // Kits with no usable id are dropped, since they could be neither asked for nor gated.
        kits.removeIf(kit -> kit == null || kit.id == null || kit.id.isBlank());
        for (Kit k : kits) k.sanitize();
        return this;
    }
}

package dev.galvimex.slate.crafting.port;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Shares one canonical {@code CompoundTag} instance among tags with equal
 * contents.
 *
 * <p>The map is keyed by the canonical tag itself and its value only refers to
 * that tag weakly, so a shared entry does not keep its canonical tag alive.</p>
 */
public final class NbtShare {
    /**
     * Weak keys let an entry drop once nothing else holds the canonical tag; a strong value would
     * keep the key reachable and the entry would never go.
     */
    private static final Map<CompoundTag, WeakReference<CompoundTag>> SHARED = new WeakHashMap<>();

    private NbtShare() {
    }

    /**
     * Return a stable canonical instance for {@code tag}, or {@code null} for a
     * {@code null} tag.
     *
     * <p>The first time a tag's contents are seen, a copy of it becomes the
     * canonical instance and is returned. Later equal tags resolve to that same
     * instance.</p>
     */
    @Nullable
    public static synchronized CompoundTag share(@Nullable CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        // Looked up by content equality, so any equal tag finds the entry, not only the canonical
        // instance.
        WeakReference<CompoundTag> ref = SHARED.get(tag);
        // The referent may already be cleared even though the entry is still present; that counts
        // as not found.
        CompoundTag kept = ref == null ? null : ref.get();
        if (kept != null) {
            return kept;
        }
        // The caller's tag is copied and not stored, so later changes to it cannot alter the
        // canonical instance or its map key.
        CompoundTag copy = tag.m_6426_();
        SHARED.put(copy, new WeakReference<>(copy));
        return copy;
    }
}

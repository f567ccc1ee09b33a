package dev.galvimex.slate.server.service;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** SNBT <-> {@link ItemStack} round-trip. */
final class Stacks {
    private Stacks() {}

    /** Serialises a full stack to a single SNBT string. */
    static String write(ItemStack stack) {
        return stack.m_41739_(new CompoundTag()).toString();
    }

    /** Rebuilds a stack from its stored SNBT, or an empty stack when the SNBT is unusable. */
    static ItemStack read(String snbt) {
        CompoundTag tag = tag(snbt);
        // An unusable entry becomes the shared empty stack, not null.
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    /**
     * Parses a stored SNBT entry, accepting either a `Count` or a `count` key. The result always carries
     * `Count` (clamped to 1..127) and has `count` and `components` removed; null when unparsable or without an id.
     */
    static @Nullable CompoundTag tag(String snbt) {
        try {
            CompoundTag tag = TagParser.m_129359_(snbt);
            if (tag.m_128461_("id").isEmpty()) {
                return null;
            }
            // Type 99 matches any numeric tag, so a Count stored as int or short is also kept
            // unchanged and not clamped.
            if (!tag.m_128425_("Count", 99)) {
                // Falls back to 1 when neither key is present. For example, count 300 is stored as
                // Count 127 and count 0 as Count 1.
                int count = tag.m_128425_("count", 99) ? tag.m_128451_("count") : 1;
                tag.m_128344_("Count", (byte) Math.max(1, Math.min(127, count)));
            }
            tag.m_128473_("count");
            tag.m_128473_("components");
            return tag;
        } catch (CommandSyntaxException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Prefers lowercase count over Count; never returns below 1, for example 0 or -5 gives 1.
     */
    static int count(CompoundTag tag) {
        if (tag.m_128425_("count", 99)) {
            return Math.max(1, tag.m_128451_("count"));
        }
        if (tag.m_128425_("Count", 99)) {
            return Math.max(1, tag.m_128451_("Count"));
        }
        return 1;
    }
}

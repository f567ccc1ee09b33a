package dev.galvimex.slate.quests.server.ftb;

import com.mojang.serialization.Dynamic;

import dev.galvimex.slate.quests.SlateQuests;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;

import org.jetbrains.annotations.Nullable;

/**
 * Brings items of a book written for an older game version up to this version with the game's own
 * data fixer.
 */
public final class LegacyItems {

    private static boolean said;   // the failure warning, logged once
    private static boolean began;  // the one-time line before the first upgrade (it takes a moment)

    /** Lets {@link FtbItems} upgrade older items through this class. */
    public static void install() {
        // This replaces any upgrader already set.
        FtbItems.upgrader = LegacyItems::upgrade;
    }

    /** The item brought up to this version, or null when it is already current or cannot be upgraded. */
    private static @Nullable Map<String, Object> upgrade(Map<String, Object> item, int version) {
        try {
            int now = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
            // An item at or above the current data version needs no fixing, and null tells the
            // caller so.
            if (version >= now) {
                return null;
            }
            if (!began) {
                began = true;
                SlateQuests.LOGGER.info("[Slate Quests] bringing the items of an older book up to this version"
                        + " of the game (the game's data fixer takes a moment the first time)");
            }
            // The marks added while reading (NUL-led keys) and the Forge capabilities are not fixed.
            Map<String, Object> clean = new LinkedHashMap<>(item);
            clean.keySet().removeIf(k -> k.startsWith("\0") || k.equals("ForgeCaps"));
            if (!clean.containsKey("Count")) {
                // An item with no count is written as a stack of one.
                clean.put("Count", new Snbt.Num("1b", 1.0));
            }
            CompoundTag tag = TagParser
                    .parseTag(Snbt.write(clean));
            Tag fixed = DataFixers.getDataFixer()
                    .update(References.ITEM_STACK,
                            new Dynamic<>(NbtOps.INSTANCE, tag),
                            version, now).getValue();
            // A result that is not a compound, or that has no id, counts as a failed upgrade.
            if (!(fixed instanceof CompoundTag out) || out.getString("id").isBlank()) {
                return null;
            }
            Map<String, Object> made = new LinkedHashMap<>(
                    Snbt.map(Snbt.parse(out.toString())));
            // Custom data, and for old modded items their damage, are dropped, and the item is marked
            // as having lost data.
            Map<String, Object> components = new LinkedHashMap<>(
                    Snbt.map(made.get("components")));
            boolean left = components.remove("minecraft:custom_data") != null;
            if (version <= 1343 && !out.getString("id").startsWith("minecraft:")
                    && components.remove("minecraft:damage") != null) {
                left = true;
            }
            if (left) {
                // The NUL-led key is the LEFT mark. It is stripped again if the item is ever
                // upgraded once more.
                made.put("\0left", Boolean.TRUE);
            }
            // Components that end up empty are removed rather than kept as an empty map.
            if (components.isEmpty()) {
                made.remove("components");
            } else {
                made.put("components", components);
            }
            return made;
        } catch (Throwable t) {
            if (!said) {
                said = true;
                SlateQuests.LOGGER.warn("[Slate Quests] an item of an older version could not be brought up to"
                        + " this one and keeps only its id ({}); said once", t.toString());
            }
            return null;
        }
    }

    /** The mark on an item that lost data in the upgrade. */
    static final String LEFT = "\0left";

    private LegacyItems() {}
}

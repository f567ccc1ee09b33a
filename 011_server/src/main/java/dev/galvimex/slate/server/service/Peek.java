package dev.galvimex.slate.server.service;

import java.util.List;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3917;

/** A player's inventory or ender chest, opened as a chest screen for another player. */
final class Peek {
    /**
     * 5 rows give 45 slots: 41 used by the inventory and 4 of padding.
     */
    private static final int ROWS = 5;
    /** A player inventory's slots held on screen: the 36 of the hotbar and the main inventory, then the 4 of the armour and the 1 of the off-hand. */
    private static final int USED = 41;

    /** The live player inventory of [target], opened for [viewer], editable if [edit] is set. */
    static class_1707 inventory(int id, class_1661 viewer, class_3222 target, boolean edit) {
        // The view works on the target's live lists, so edits land directly in their inventory.
        return new Locked(class_3917.field_18667, id, viewer, new View(target), ROWS, edit, USED);
    }

    /** The ender chest of [target], opened for [viewer], editable if [edit] is set. */
    static class_1707 enderChest(int id, class_1661 viewer, class_3222 target, boolean edit) {
        // The ender chest fills all 3 rows of 27 slots, so it has no padding slots.
        return new Locked(class_3917.field_17326, id, viewer, new Guarded(target.method_7274(), target), 3, edit, 27);
    }

    private Peek() {}

    /** An inventory that stays usable only while its owner is still present and connected. */
    private static final class Guarded implements class_1263 {
        private final class_1263 inner;
        private final class_3222 owner;

        Guarded(class_1263 inner, class_3222 owner) {
            this.inner = inner;
            this.owner = owner;
        }

        @Override public int method_5439() { return inner.method_5439(); }
        @Override public boolean method_5442() { return inner.method_5442(); }
        @Override public class_1799 method_5438(int slot) { return inner.method_5438(slot); }
        @Override public class_1799 method_5434(int slot, int amount) { return inner.method_5434(slot, amount); }
        @Override public class_1799 method_5441(int slot) { return inner.method_5441(slot); }
        @Override public void method_5447(int slot, class_1799 stack) { inner.method_5447(slot, stack); }
        @Override public void method_5431() { inner.method_5431(); }
        /**
         * Only the owner's state decides usability; the viewer's distance is never checked.
         */
        @Override public boolean method_5443(class_1657 player) { return !owner.method_31481() && !owner.method_14239(); }
        /**
         * Closing the screen leaves the owner's inventory untouched.
         */
        @Override public void method_5448() {}
    }

    /** A chest screen that, unless edit is on, ignores every click on the container and every shortcut that could move items into it, and that always ignores the padding slots past the used ones. */
    private static final class Locked extends class_1707 {
        private final boolean edit;
        private final int used;
        private final int size;

        Locked(class_3917<?> type, int id, class_1661 viewer, class_1263 container, int rows, boolean edit, int used) {
            super(type, id, viewer, container, rows);
            this.edit = edit;
            this.used = used;
            // Slots below `size` belong to the container; from `size` onward they are the viewer's
            // own inventory.
            this.size = rows * 9;
        }

        @Override
        public void method_7593(int slot, int button, class_1713 type, class_1657 player) {
            // Read-only mode refuses every click on a container slot, and the listed click kinds
            // on any slot, since those can move items into the container.
            if (!edit && (slot < size || type == class_1713.field_7794 || type == class_1713.field_7793
                || type == class_1713.field_7789)) return;
            // Padding slots refuse clicks even in edit mode, for example slots 41 to 44 of an
            // inventory view.
            if (slot >= used && slot < size) return;
            super.method_7593(slot, button, type, player);
        }

        @Override
        public class_1799 method_7601(class_1657 player, int index) {
            // Shift-moves work only in edit mode. Out-of-range and padding indexes move nothing.
            if (!edit || index < 0 || index >= field_7761.size() || index >= used && index < size) return class_1799.field_8037;
            class_1735 slot = field_7761.get(index);
            if (!slot.method_7681()) return class_1799.field_8037;
            class_1799 stack = slot.method_7677();
            // A copy is kept before the move, because the move changes `stack` in place.
            class_1799 before = stack.method_7972();
            // Items from the container go to the viewer's slots. Items from the viewer go only to
            // slots 0 to `used`, never into padding.
            if (index < size ? !method_7616(stack, size, field_7761.size(), true)
                : !method_7616(stack, 0, used, false)) return class_1799.field_8037;
            // An emptied stack clears the slot; otherwise the slot is marked changed.
            if (stack.method_7960()) slot.method_53512(class_1799.field_8037);
            else slot.method_7668();
            return before;
        }
    }

    /**
     * Matches the 45 slots of a 5-row chest, so the view and the screen agree on size.
     */
    private static final int SIZE = ROWS * 9;

    /** A player's inventory laid out as one container: slots 0-26 the main inventory, 27-35 the hotbar, 36-39 the armour from the head down, 40 the off-hand, and the rest empty. */
    private static final class View implements class_1263 {
        private final class_3222 target;

        View(class_3222 target) {
            this.target = target;
        }

        /** The list a slot lives in, or `null` for a padding slot. */
        private List<class_1799> list(int slot) {
            class_1661 inv = target.method_31548();
            // Slots 0 to 35 share the main list, which holds the hotbar at 0 to 8 and the rest
            // from 9.
            if (slot < 36) return inv.field_7547;
            if (slot < 40) return inv.field_7548;
            return slot == 40 ? inv.field_7544 : null;
        }

        private static int index(int slot) {
            // Slot 0 maps to main index 9 and slot 26 to 35; slots 27 to 35 map to hotbar indexes
            // 0 to 8.
            if (slot < 27) return slot + 9;
            if (slot < 36) return slot - 27;
            // Armour runs in reverse: slot 36 maps to index 3 and slot 39 to index 0.
            if (slot < 40) return 39 - slot;
            // Only the off-hand reaches this line with a list, and it holds its single stack at
            // index 0.
            return 0;
        }

        @Override public int method_5439() { return SIZE; }
        /**
         * Reports whether the owner's whole inventory is empty, not only the shown slots.
         */
        @Override public boolean method_5442() { return target.method_31548().method_5442(); }

        @Override
        public class_1799 method_5438(int slot) {
            java.util.List<class_1799> list = list(slot);
            return list == null ? class_1799.field_8037 : list.get(index(slot));
        }

        @Override
        public class_1799 method_5434(int slot, int amount) {
            java.util.List<class_1799> list = list(slot);
            if (list == null) return class_1799.field_8037;
            class_1799 out = class_1262.method_5430(list, index(slot), amount);
            // The inventory is marked changed only when something was actually taken.
            if (!out.method_7960()) method_5431();
            return out;
        }

        @Override
        public class_1799 method_5441(int slot) {
            java.util.List<class_1799> list = list(slot);
            return list == null ? class_1799.field_8037 : class_1262.method_5428(list, index(slot));
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            java.util.List<class_1799> list = list(slot);
            // Writes to padding slots are dropped.
            if (list == null) return;
            // The write goes straight into the owner's list, and the owner's inventory is then
            // marked changed.
            list.set(index(slot), stack);
            method_5431();
        }

        @Override
        public void method_5431() {
            target.method_31548().method_5431();
        }

        @Override
        public boolean method_5443(class_1657 player) {
            return !target.method_31481() && !target.method_14239();
        }

        @Override
        public void method_5448() {}
    }
}

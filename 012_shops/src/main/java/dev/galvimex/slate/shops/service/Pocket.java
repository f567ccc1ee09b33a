package dev.galvimex.slate.shops.service;

import java.util.List;

import net.minecraft.class_1799;

/**
 * A list of item slots that can be counted, searched for room, taken from and
 * given to; the callback runs whenever something actually moved.
 */
public final class Pocket {
    private final List<class_1799> slots;
    private final Runnable changed;

    public Pocket(List<class_1799> slots, Runnable changed) {
        this.slots = slots;
        this.changed = changed;
    }

    public int size() {
        return slots.size();
    }

    /** The stack at a slot, the live one: changing it is changing the slot. */
    public class_1799 slot(int index) {
        // Out of range gives the shared empty stack, which must never be changed.
        return index >= 0 && index < slots.size() ? slots.get(index) : class_1799.field_8037;
    }

    /** The total carried of anything matching {@code like}. */
    public long count(class_1799 like) {
        long n = 0;
        for (class_1799 s : slots) {
            if (!s.method_7960() && Stacks.same(s, like)) n += s.method_7947();
        }
        return n;
    }

    /** Room for {@code like}: empty slots times its stack size, plus headroom in matching stacks. */
    public long room(class_1799 like) {
        // Headroom in a matching stack is capped by the smaller of the two stack sizes; with a
        // limit of 64, a stack of 60 adds 4 and an empty slot adds 64.
        int max = like.method_7914();
        long n = 0;
        for (class_1799 s : slots) {
            if (s.method_7960()) n += max;
            else if (Stacks.same(s, like)) n += Math.max(0, Math.min(max, s.method_7914()) - s.method_7947());
        }
        return n;
    }

    /** Takes at most {@code n} of anything matching, from the last slot back. Returns what was taken. */
    public long take(class_1799 like, long n) {
        long left = n;
        // Going from the last slot back leaves the first slots, the hotbar, for last.
        for (int i = slots.size() - 1; i >= 0 && left > 0; i--) {
            class_1799 s = slots.get(i);
            if (s.method_7960() || !Stacks.same(s, like)) continue;
            // The cast is safe because the take is capped by a stack's count, which is an int.
            int t = (int) Math.min(left, s.method_7947());
            s.method_7934(t);
            // A stack emptied to zero is replaced by the shared empty stack so the slot reads as
            // free.
            if (s.method_7960()) slots.set(i, class_1799.field_8037);
            left -= t;
        }
        // The callback runs only if something actually moved; a request for zero, or for nothing
        // carried, stays silent.
        if (left != n) changed.run();
        return n - left;
    }

    /** Gives at most {@code n}: matching stacks first, then empty slots. Returns what was given; check {@link #room} first for all or nothing. */
    public long give(class_1799 like, long n) {
        int max = like.method_7914();
        long left = n;
        for (int i = 0; i < slots.size() && left > 0; i++) {
            class_1799 s = slots.get(i);
            if (s.method_7960() || !Stacks.same(s, like)) continue;
            // Headroom may be zero or less; then nothing is added and the loop moves on.
            int add = (int) Math.min(left, Math.max(0, Math.min(max, s.method_7914()) - s.method_7947()));
            if (add > 0) {
                s.method_7933(add);
                left -= add;
            }
        }
        for (int i = 0; i < slots.size() && left > 0; i++) {
            if (!slots.get(i).method_7960()) continue;
            // Each empty slot takes at most a full stack; 100 with a limit of 64 fills 64 and then
            // 36.
            int add = (int) Math.min(left, max);
            // A fresh copy each time, so the slots never share a stack with the template or with
            // each other.
            slots.set(i, like.method_46651(add));
            left -= add;
        }
        if (left != n) changed.run();
        return n - left;
    }
}

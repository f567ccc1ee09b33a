package dev.galvimex.slate.shops.service;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2477;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/**
 * Stacks in, stacks out, kept as SNBT strings with id and components.
 */
public final class Stacks {

    /** The stack, id and components both, as an SNBT string. */
    public static String write(class_1799 stack, class_7225.class_7874 registries) {
        return stack.method_57358(registries).toString();
    }

    /** The stack behind a string, empty if it is absent or cannot be read. */
    public static class_1799 read(String snbt, class_7225.class_7874 registries) {
        if (snbt == null || snbt.isEmpty()) {
            return class_1799.field_8037;
        }
        try {
            // A parse that yields nothing also comes back as the empty stack.
            return class_1799.method_57360(registries, class_2522.method_10718(snbt)).orElse(class_1799.field_8037);
        } catch (Exception e) {
            // A type that no longer exists, or a broken string: an empty
            // stack, never a crash.
            return class_1799.field_8037;
        }
    }

    /** Same kind of thing, count aside. */
    public static boolean same(class_1799 a, class_1799 b) {
        // Compares item and components; counts are ignored.
        return class_1799.method_31577(a, b);
    }

    /** A stack by id alone; empty if the id names no item. */
    public static class_1799 plain(String id) {
        // An id that does not parse as a resource location gives the empty stack, just as a null
        // or empty id does.
        class_2960 rl = id == null || id.isEmpty() ? null : class_2960.method_12829(id);
        if (rl == null) {
            return class_1799.field_8037;
        }
        // Unknown ids fall back to air, so air and unknown both come out as the empty stack.
        class_1792 item = class_7923.field_41178.method_17966(rl).orElse(class_1802.field_8162);
        return item == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(item);
    }

    /** A line: a count, a symbol, and the thing. */
    public static class_5250 named(class_1799 stack, long count) {
        // For example, 3 of an item shows as "3 × " followed by its name.
        return class_2561.method_43470(count + " \u00d7 ").method_10852(name(stack));
    }

    /** A stack's name, the registry id standing in where no translation exists. */
    private static class_2561 name(class_1799 stack) {
        class_2561 name = stack.method_7964();
        // Where the name is a translation key that the server's language has no entry for, the raw
        // key would show; the registry id is shown instead.
        if (name.method_10851() instanceof class_2588 t
                && !class_2477.method_10517().method_4678(t.method_11022())) {
            return class_2561.method_43470(class_7923.field_41178.method_10221(stack.method_7909()).toString());
        }
        return name;
    }

    private Stacks() {
    }
}

package dev.galvimex.slate.core.layout.action;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * An action a module offers (see {@code SlateModule.actions()}): an id, a label, the arguments it
 * takes, and what it does with their values (argument key to value).
 */
public record ActionType(String id, Component label, List<Arg> args, Consumer<Map<String, String>> run) {

    /**
     * One argument of an action: free text, or one of {@code choices} when that list is not empty.
     */
    public record Arg(String key, Component label, String def, List<String> choices) {

        public static Arg text(String key, Component label, String def) {
            // Free text: the choice list is empty.
            return new Arg(key, label, def, List.of());
        }

        public static Arg choice(String key, Component label, String def, List<String> choices) {
            // The choices are copied, so later changes to the caller's list do not reach the
            // argument. List.copyOf throws on a null entry.
            return new Arg(key, label, def, List.copyOf(choices));
        }
    }
}

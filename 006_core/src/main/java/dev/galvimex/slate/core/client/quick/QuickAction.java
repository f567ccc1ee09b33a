package dev.galvimex.slate.core.client.quick;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.Locale;

import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.jetbrains.annotations.Nullable;

/**
 * The three one-click toggles {@link QuickBar} shows: the current state is read live from the client,
 * the next click issues the command for the step after it, and {@link QuickActions} shows the asked-for
 * state for a few seconds until the client sees it.
 */
enum QuickAction {

    TIME("time") {
        @Override
        State now(class_310 mc) {
            class_638 level = mc.field_1687;
            // Math.floorMod keeps the hour in 0..23999 even when the level's time is negative or
            // past many days; 25000 maps to 1000. With no level loaded it reads as 0, which is
            // DAY.
            long time = level == null ? 0 : Math.floorMod(level.method_8532(), DAY_LENGTH);
            // Night runs from SUNSET up to but not including SUNRISE, so 23000..23999 and 0..3499
            // both count as DAY.
            if (time >= SUNSET && time < SUNRISE) return State.NIGHT;
            if (time >= LATE_MORNING && time < SUNSET) return State.NOON;
            return State.DAY;
        }

        @Override
        State after(State now) {
            // Cycles DAY to NOON to NIGHT and back to DAY, so three clicks return to the start.
            return now == State.DAY ? State.NOON : now == State.NOON ? State.NIGHT : State.DAY;
        }
    },

    GAME_MODE("gamemode") {
        @Override
        State now(class_310 mc) {
            // With no interaction manager the mode reads as the same one SURVIVAL stands for, so
            // it shows as SURVIVAL.
            class_1934 mode = mc.field_1761 == null ? class_1934.field_9215 : mc.field_1761.method_2920();
            if (mode == class_1934.field_9220) return State.CREATIVE;
            if (mode == class_1934.field_9216) return State.ADVENTURE;
            if (mode == class_1934.field_9219) return State.SPECTATOR;
            return State.SURVIVAL;
        }

        @Override
        State after(State now) {
            // Every state but CREATIVE, ADVENTURE and SPECTATOR included, steps to SURVIVAL, so
            // the click never lands on a state whose command is null.
            return now == State.CREATIVE ? State.SURVIVAL : State.CREATIVE;
        }

        @Override
        class_2561 title(State state) {
            // Game-mode states all share the key "gamemode", so the title takes the mode's own
            // name instead of a state key.
            return class_2561.method_43469("slate.quick.gamemode", new Object[]{state.mode.method_32763()});
        }

        @Override
        class_2561 hint(State next) {
            return class_2561.method_43469("slate.quick.gamemode.go", new Object[]{next.mode.method_32763()});
        }
    },

    WEATHER("weather") {
        @Override
        State now(class_310 mc) {
            class_638 level = mc.field_1687;
            if (level == null) return State.CLEAR;
            return level.method_8546() ? State.THUNDER
                    : level.method_8419() ? State.RAIN : State.CLEAR;
        }

        @Override
        State after(State now) {
            // THUNDER steps to CLEAR like RAIN does; THUNDER has no command and is never a target.
            return now == State.CLEAR ? State.RAIN : State.CLEAR;
        }
    };

    /// Minecraft's day length in ticks, and where the key points sit inside it (by the level's
    /// {@code dayTime}), good enough to call the sky.
    private static final long DAY_LENGTH = 24000;
    /**
     * These bounds are only compared against the time after floorMod, so each must lie in
     * 0..DAY_LENGTH.
     */
    private static final long LATE_MORNING = 3500;
    private static final long SUNSET = 12000;
    private static final long SUNRISE = 23000;

    enum State {
        DAY(Icon.SUNRISE, "time.day", "time set day", null),
        NOON(Icon.SUN, "time.noon", "time set noon", null),
        NIGHT(Icon.MOON, "time.night", "time set night", null),
        SURVIVAL(Icon.SURVIVAL, "gamemode", "gamemode survival", class_1934.field_9215),
        CREATIVE(Icon.CREATIVE, "gamemode", "gamemode creative", class_1934.field_9220),
        // No command to land on; the toggle never targets these.
        ADVENTURE(Icon.ADVENTURE, "gamemode", null, class_1934.field_9216),
        SPECTATOR(Icon.SPECTATOR, "gamemode", null, class_1934.field_9219),
        CLEAR(Icon.CLOUD, "weather.clear", "weather clear", null),
        RAIN(Icon.RAIN, "weather.rain", "weather rain", null),
        THUNDER(Icon.THUNDER, "weather.thunder", null, null);

        /// Sub-lines of {@code slate.quick.<key>}: the name of this state, and the {@code .go} variant
        /// that names a destination instead.
        final Icon icon;
        final String key;

        /// The command that gets here. Null when this state is never a click target.
        @Nullable
        final String command;

        /// The game mode this state stands for; null outside the game-mode states.
        @Nullable
        final class_1934 mode;

        State(Icon icon, String key, @Nullable String command, @Nullable class_1934 mode) {
            this.icon = icon;
            this.key = key;
            this.command = command;
            this.mode = mode;
        }
    }

    /// The root command name, looked up in the client's command tree to see whether it is available.
    final String command;

    QuickAction(String command) {
        this.command = command;
    }

    /// The current state, read from the client.
    abstract State now(class_310 mc);

    /// The state one click away.
    abstract State after(State now);

    /// The action's name with the given state's name filled in.
    class_2561 title(State state) {
        // The enum constant's name in lower case picks the line, such as slate.quick.game_mode for
        // GAME_MODE, with the state's name filled in as its argument.
        return class_2561.method_43469("slate.quick." + name().toLowerCase(Locale.ROOT),
                new Object[]{class_2561.method_43471("slate.quick." + state.key)});
    }

    class_2561 hint(State next) {
        // Only called for a state one click away, which always has a command and so a .go line.
        return class_2561.method_43471("slate.quick." + next.key + ".go");
    }
}

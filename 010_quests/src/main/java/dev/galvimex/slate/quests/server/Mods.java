package dev.galvimex.slate.quests.server;

import com.mojang.brigadier.StringReader;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.SlateQuests;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integrations with other mods, reached by reflection so that none of them has to be installed; a failed
 * call is logged once and falls back.
 */
final class Mods {
    /**
     * Holds the text of every message already logged, so repeats are dropped. Because warnings are
     * keyed by text, two failures with the same message log only once.
     */
    private static final Set<String> SAID = new HashSet<>();

    private Mods() {
    }

    /** Logs a warning the first time each message comes up. */
    private static void once(String what, Throwable why) {
        // Only the Throwable's toString is logged, not its stack trace.
        if (SAID.add(what)) {
            SlateQuests.LOGGER.warn("[Slate Quests] {} ({}); said once", what, why.toString());
        }
    }

    /** Whether the mod with that id is loaded. */
    static boolean has(String mod) {
        // Any failure in the platform lookup counts as the mod not being loaded.
        try {
            return SlatePlatform.get().isModLoaded(mod);
        } catch (Throwable fallen) {
            return false;
        }
    }

    // FTB Library's stages, reached by reflection since the mod may not be installed.
    private static @Nullable Object stages;
    private static @Nullable Method stageHas;
    private static @Nullable Method stageAdd;
    private static @Nullable Method stageRemove;
    private static boolean stagesAsked;

    private static @Nullable Object stages() {
        // The lookup and binding happen once. If they fail, every later call falls back to tags
        // without trying again.
        if (!stagesAsked) {
            stagesAsked = true;
            if (has("ftblibrary")) {
                try {
                    Class<?> helper = Class.forName("dev.ftb.mods.ftblibrary.integration.stages.StageHelper");
                    Class<?> provider = Class.forName("dev.ftb.mods.ftblibrary.integration.stages.StageProvider");
                    stageHas = provider.getMethod("has", Player.class, String.class);
                    stageAdd = provider.getMethod("add", ServerPlayer.class, String.class);
                    stageRemove = provider.getMethod("remove", ServerPlayer.class, String.class);
                    // The instance is set last, so a non-null stages value means every method was
                    // bound.
                    stages = helper.getMethod("getInstance").invoke(null);
                } catch (Throwable fallen) {
                    stages = null;
                    once("FTB Library's stages could not be reached: a stage is a tag on the player", fallen);
                }
            }
        }
        if (stages == null) return null;
        try {
            // The provider is fetched again on every call instead of being cached, and a failure
            // here falls back silently without logging.
            return stages.getClass().getMethod("getProvider").invoke(stages);
        } catch (Throwable fallen) {
            return null;
        }
    }

    /** Whether the player has that stage: FTB Library's where it can be reached, a player tag otherwise. */
    static boolean hasStage(ServerPlayer player, String stage) {
        // A blank stage never counts as held, and is never stored as a tag.
        if (stage.isBlank()) return false;
        Object provider = stages();
        if (provider != null && stageHas != null) {
            try {
                // A null result or anything other than TRUE counts as the stage not being held.
                return Boolean.TRUE.equals(stageHas.invoke(provider, player, stage));
            } catch (Throwable fallen) {
                once("asking for a stage failed: a stage is a tag on the player", fallen);
            }
        }
        // Tags are also the fallback after a failed reflective call, so the answer can come from
        // either source.
        return player.getTags().contains(stage);
    }

    /** Adds or removes a stage: FTB Library's where it can be reached, a player tag otherwise. */
    static void stage(ServerPlayer player, String stage, boolean remove) {
        if (stage.isBlank()) return;
        Object provider = stages();
        Method how = remove ? stageRemove : stageAdd;
        if (provider != null && how != null) {
            try {
                how.invoke(provider, player, stage);
                return;
            } catch (Throwable fallen) {
                once("setting a stage failed: a stage is a tag on the player", fallen);
            }
        }
        // The tag fallback is also used when the one method needed could not be bound.
        if (remove) player.removeTag(stage);
        else player.addTag(stage);
    }

    /**
     * Gives the player currency through FTB Library's currency provider.
     *
     * @return whether a valid provider was there to take it.
     */
    static boolean currency(ServerPlayer player, int amount) {
        // Nothing here is cached: the classes and methods are looked up again on every payment.
        if (!has("ftblibrary")) return false;
        try {
            // CurrencyHelper.getInstance().getProvider()
            Class<?> helper = Class.forName("dev.ftb.mods.ftblibrary.integration.currency.CurrencyHelper");
            Object provider = helper.getMethod("getProvider")
                    .invoke(helper.getMethod("getInstance").invoke(null));
            if (provider == null) return false;
            Class<?> type = Class.forName("dev.ftb.mods.ftblibrary.integration.currency.CurrencyProvider");
            // An invalid provider means the currency was not given, and the caller learns this
            // from the false return.
            if (!Boolean.TRUE.equals(type.getMethod("isValidProvider").invoke(provider))) return false;
            type.getMethod("giveCurrency", Player.class, int.class).invoke(provider, player, amount);
            return true;
        } catch (Throwable fallen) {
            once("FTB Library's currency could not be reached: money rewards give nothing", fallen);
            return false;
        }
    }

    /**
     * Reads an FTB Filter System expression: a smart filter stack carrying the expression is built and handed to
     * the mod's API. Returns {@code null} when the expression is blank, the mod is not loaded, or reading fails
     * (the failure is logged once).
     */
    static @Nullable Predicate<ItemStack> filter(String expression, HolderLookup.Provider registries) {
        if (expression.isBlank() || !has("ftbfiltersystem")) return null;
        try {
            // The expression is embedded as a quoted component value on a smart_filter item.
            // Quoting keeps its quotes and backslashes from ending the value early.
            ItemParser.ItemResult made = new ItemParser(registries).parse(new StringReader(
                    "ftbfiltersystem:smart_filter[ftbfiltersystem:filter=" + quote(expression) + "]"));
            ItemStack filter = new ItemStack(made.item(), 1, made.components());
            Class<?> api = Class.forName("dev.ftb.mods.ftbfiltersystem.api.FTBFilterSystemAPI");
            Object instance = api.getMethod("api").invoke(null);
            Method parse = Class.forName("dev.ftb.mods.ftbfiltersystem.api.FTBFilterSystemAPI$API")
                    .getMethod("parseFilter", ItemStack.class, HolderLookup.Provider.class);
            Object smart = parse.invoke(instance, filter, registries);
            // Anything other than a Predicate is turned down without a log message.
            if (!(smart instanceof Predicate<?>)) return null;
            @SuppressWarnings("unchecked")
            Predicate<ItemStack> test = (Predicate<ItemStack>) smart;
            return stack -> {
                try {
                    return test.test(stack);
                } catch (Throwable fallen) {
                    // This guard keeps a broken filter from propagating exceptions into quest
                    // checks.
                    return false; // a filter that throws matches nothing
                }
            };
        } catch (Throwable fallen) {
            // Long expressions are cut to 80 characters so the log line stays short. Each distinct
            // expression still logs once.
            once("FTB Filter System did not read the filter \""
                    + (expression.length() > 80 ? expression.substring(0, 80) + "..." : expression) + "\"",
                    fallen);
            return null;
        }
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes. Doing it the other way round would double the
        // backslashes added for the quotes.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

// Stand-in for Minecraft's SharedSuggestionProvider: the source type of a command tree on either side (the client's
// copy of the server's tree is typed with it).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
    /** The names of the players online. */
    java.util.Collection<String> getOnlinePlayerNames();

    /** The names of the scoreboard teams. */
    java.util.Collection<String> getAllTeams();

    /** Suggests each candidate that starts with what is typed so far, ignoring case. */
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            Iterable<String> candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String candidate : candidates) {
            // Prefix matches only; the game also matches text after an underscore.
            if (candidate.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            String[] candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }
}

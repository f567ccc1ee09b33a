// Stand-in for Minecraft's EntityArgument: players named by name or selector.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(
            new LiteralMessage("Invalid name or UUID"));

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // This accepts @e too, unlike Minecraft, which rejects it for a players-only argument,
            // and it reads no bracketed selector options after the letter.
            if (reader.canRead() && "aeprs".indexOf(reader.peek()) >= 0) {
                reader.skip();
                return new EntitySelector(reader.getString().substring(start, reader.getCursor()));
            }
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        // A name of any length passes here, while Minecraft also rejects names over sixteen
        // characters.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw INVALID.createWithContext(reader);
        return new EntitySelector(name);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider source) names.addAll(source.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(names, builder);
    }
}

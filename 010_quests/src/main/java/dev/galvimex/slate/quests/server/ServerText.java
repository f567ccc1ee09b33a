package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Task;

import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** The words the server itself writes into chat. */
final class ServerText {

    /** A translatable chat line with English wording to fall back on. */
    static MutableComponent msg(String key, String english, Object... args) {
        return Component.translatableWithFallback(key, english, args);
    }

    /**
     * Book text as a component: a language key in curly braces is translated, anything else is literal with its color codes applied.
     * An empty line is an empty line.
     */
    static MutableComponent text(@Nullable String s) {
        if (s == null || s.isEmpty()) {
            return Component.empty();
        }
        // A word wrapped in curly braces with no spaces is a language key and is looked up.
        if (s.length() > 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}' && s.indexOf(' ') < 0) {
            return Component.translatable(s.substring(1, s.length() - 1));
        }
        return Component.literal(codes(s));
    }

    /**
     * An ampersand before a color letter is read as the section sign, and a doubled one stands for a single ampersand. Anything else is
     * left alone, so words containing an ampersand come through intact.
     */
    static String codes(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing ampersand has no following character and is kept as written.
            if (c == '&' && i + 1 < s.length()) {
                char n = Character.toLowerCase(s.charAt(i + 1));
                if (n == '&') {
                    sb.append('&');
                    i++;
                    continue;
                }
                // The letter is lowercased, so "&A" becomes a section sign followed by "a".
                if ("0123456789abcdefklmnor".indexOf(n) >= 0) {
                    sb.append('\u00A7').append(n);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Words with their formatting codes taken out. */
    static String plain(@Nullable String s) {
        if (s == null) {
            return "";
        }
        String coded = codes(s);
        StringBuilder sb = new StringBuilder(coded.length());
        for (int i = 0; i < coded.length(); i++) {
            // Every section sign drops the character after it, so a literal section sign in the
            // input also swallows its neighbour; a trailing one is kept.
            if (coded.charAt(i) == '\u00A7' && i + 1 < coded.length()) {
                i++;
            } else {
                sb.append(coded.charAt(i));
            }
        }
        return sb.toString();
    }

    /** A chapter's name for a chat line: its written title, else its id. */
    static Component title(Chapter chapter) {
        return text(chapter.title.isBlank() ? chapter.id : chapter.title);
    }

    /**
     * A quest's name for a chat line: what it wrote itself, else the thing its first task asks for, else its subtree chapter's title when it is a
     * gateway, else {@code Quest}.
     */
    static Component title(QuestBook book, Quest quest) {
        if (!quest.title.isBlank()) {
            return text(quest.title);
        }
        if (!quest.tasks.isEmpty()) {
            Component subject = subject(quest.tasks.get(0));
            if (subject != null) {
                return subject;
            }
        }
        if (quest.isGateway()) {
            Chapter sub = book.chapter(quest.subtree);
            if (sub != null) {
                return title(sub);
            }
        }
        return msg("slate_quests.quest.untitled", "Quest");
    }

    /**
     * The plain words of a quest's title, or the quest's id when it has no title.
     */
    static String plainTitle(BookIndex.Entry entry) {
        String title = plain(entry.quest().title);
        return title.isBlank() ? entry.quest().id : title;
    }

    /** What a task is for, as the name of the item, entity or block it asks for. */
    @Nullable
    private static Component subject(Task task) {
        if (!task.item.isBlank()) {
            // A task names its subject by item first, then entity, then block; only the first
            // non-blank one is used.
            return thing(task.item, id -> BuiltInRegistries.ITEM.getOptional(id).map(Item::getDescription).orElse(null));
        }
        if (!task.entity.isBlank()) {
            return thing(task.entity, id -> BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(EntityType::getDescription).orElse(null));
        }
        if (!task.block.isBlank()) {
            return thing(task.block, id -> BuiltInRegistries.BLOCK.getOptional(id).map(Block::getName).orElse(null));
        }
        return null;
    }

    /**
     * A registry spec as a name: a wildcard is "Item", a tag is "Any" and the tag's words, and an id is the registered thing's own name, or the
     * id tidied into words when nothing is registered under it.
     */
    private static Component thing(String spec, Function<ResourceLocation, Component> name) {
        String s = spec.trim();
        // Anything from the bracket on is item data and is left out of the lookup.
        int bracket = s.indexOf('[');
        if (s.startsWith("*")) {
            return msg("slate_quests.task.item.name", "Item");
        }
        if (s.startsWith("#")) {
            // For example "#minecraft:logs" reads "Any Logs".
            return msg("slate_quests.any", "Any %s", readable(bracket < 0 ? s.substring(1) : s.substring(1, bracket)));
        }
        ResourceLocation id = ResourceLocation.tryParse(bracket < 0 ? s : s.substring(0, bracket));
        Component named = id == null ? null : name.apply(id);
        // The fallback keeps the bracket part, which ends up inside the last word.
        return named != null ? named : Component.literal(readable(s));
    }

    /**
     * An id laid out as a name: the namespace and folders are dropped, the last path part is split at underscores and dots, and each word
     * gets a capital first letter.
     */
    static String readable(String id) {
        // For example "minecraft:blocks/oak_log" reads "Oak Log".
        String path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        if (path.indexOf('/') >= 0) {
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("[_.]")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // A word's first letter is put up and what follows is left alone.
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * A quest named as a word in brackets, in the given colour, with its title and first line of description one hover away.
     */
    static Component badge(QuestBook book, Quest quest, ChatFormatting color) {
        Component title = title(book, quest);
        MutableComponent hover = ComponentUtils.mergeStyles(title.copy(), Style.EMPTY.withColor(color));
        // The subtitle, or else the first description line, goes under the title in the hover.
        String about = !quest.subtitle.isBlank() ? quest.subtitle : quest.description.isEmpty() ? "" : unmarked(quest.description.get(0));
        if (!about.isBlank()) {
            hover.append("\n").append(text(about).withStyle(ChatFormatting.WHITE));
        }
        // The title is copied twice so that the hover's colour stays off the bracketed name, and
        // the badge's colour stays off the hover.
        Component named = title.copy().withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
        return ComponentUtils.wrapInSquareBrackets(named).withStyle(color);
    }

    /** A description line with its markdown symbols taken off. */
    private static String unmarked(String line) {
        String s = line.replace("**", "").replace("__", "").replace("~~", "").replace("`", "");
        // Only one leading heading or bullet marker is removed, and only with a space after it.
        if (s.startsWith("# ")) {
            s = s.substring(2);
        } else if (s.startsWith("- ")) {
            s = s.substring(2);
        }
        return s.trim();
    }

    private ServerText() {
    }
}

/*
 * Exercises the text conversions between Discord and game chat: markdown to styled Components,
 * length cuts, @names to mentions of cached members only, the allowed_mentions payload, and emoji
 * to and from shortcodes. Rendered Components are checked both as flat strings and through part,
 * which searches the sibling tree for a piece with a given text and style.
 */
package dev.galvimex.slate.bridge.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.bridge.BridgeConfig;
import dev.galvimex.slate.bridge.discord.DiscordCache;
import dev.galvimex.slate.bridge.discord.DiscordRest;
import dev.galvimex.slate.bridge.discord.Js;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

/** How words cross between Discord and the game: markdown, mentions, emoji, and the length cuts. */
class TextRulesTest {
    /**
     * A name lookup that knows nobody: empty user and channel names and a null role, so rendering
     * falls back to its placeholder words.
     */
    static final DiscordText.Names NONE = new DiscordText.Names() {
        @Override public String user(String id) { return ""; }
        @Override public DiscordText.RoleName role(String id) { return null; }
        @Override public String channel(String id) { return ""; }
    };

    /**
     * Depth-first search of a Component and its siblings for a node whose full string equals text
     * and whose style passes test; false when no node does.
     */
    static boolean part(Component c, String text, Predicate<Style> test) {
        if (c.getString().equals(text) && test.test(c.getStyle())) return true;
        return c.getSiblings().stream().anyMatch(s -> part(s, text, test));
    }

    @Test
    void markdownBecomesStyledChat() {
        // The last argument caps the rendered lines; six leaves all three lines here.
        Component c = DiscordText.render("# Head\n> quoted __under__ ~~gone~~\n- item `code` ||secret||", NONE, 6);
        // Heading, quote and list markers lose their markdown signs; the quote gains a bar and the
        // list item a bullet.
        assertEquals("Head\n│ quoted under gone\n• item code secret", c.getString());
        assertTrue(part(c, "Head", Style::isBold));
        assertTrue(part(c, "under", Style::isUnderlined));
        assertTrue(part(c, "gone", Style::isStrikethrough));
        assertTrue(part(c, "secret", s -> s.isObfuscated() && s.getHoverEvent() != null));
        // Mentions nobody can resolve, custom emoji and timestamps still read as words.
        assertEquals("@unknown-user #unknown @deleted-role :creeper: 1970-01-01",
                DiscordText.render("<@1> <#2> <@&3> <:Creeper:4> <t:0:d>", NONE, 6).getString());
    }

    @Test
    void longMessagesAreCutToLinesAndCharacters() {
        // With a two-line cap the third line is dropped, and the cut is marked by a space and an
        // ellipsis.
        assertEquals("a\nb …", DiscordText.render("a\nb\nc", NONE, 2).getString());
        // 5000 characters are cut to MAX_CHARS, plus the same two-character space-and-ellipsis
        // mark.
        assertEquals(DiscordText.MAX_CHARS + 2, DiscordText.render("x".repeat(5000), NONE, 6).getString().length());
        assertEquals(ToDiscord.MAX_CONTENT, ToDiscord.cut("y".repeat(2500)).length());
        // Usernames stop at 80 characters, and a name made only of @, # and : falls back to
        // Player. A death event's embed author name stops at 250.
        assertEquals(80, ToDiscord.username("n".repeat(100)).length());
        assertEquals("Player", ToDiscord.username("@#:"));
        assertEquals(250, Js.str(Js.obj(Js.obj(ToDiscord.event(ToDiscord.Event.DEATH, "z".repeat(300), null)
                .embeds().get(0).getAsJsonObject(), "author")), "name").length());
        // Upload names lose their path separators, quotes and line breaks before going into the
        // multipart header.
        assertEquals("..__file__.txt", DiscordRest.quoteName("../\"file\r\n.txt"));
    }

    @Test
    void atNamesBecomeMentionsOfKnownMembersOnly() {
        DiscordCache cache = new DiscordCache();
        cache.author(JsonParser.parseString("{\"id\":\"11\",\"username\":\"ann\"}").getAsJsonObject(), null);
        cache.author(JsonParser.parseString("{\"id\":\"12\",\"username\":\"ann lee\"}").getAsJsonObject(), null);
        // Matching ignores case and prefers the longer cached name, so @Ann Lee maps to 12 rather
        // than to 11 followed by "Lee". me@ann sits inside a word and @everyone is no member, so
        // both stay text.
        ToDiscord.Post post = ToDiscord.chat("@Ann Lee and @ann, not me@ann nor @everyone", null, null, cache,
                new BridgeConfig());
        assertEquals("<@12> and <@11>, not me@ann nor @everyone", post.content());
        assertEquals(List.of("12", "11"), post.pingUsers());
        JsonObject allowed = Js.obj(ToDiscord.payload(post, "x", null), "allowed_mentions");
        // An empty parse list stops Discord from deriving pings from the content; only the listed
        // user ids are pinged.
        assertEquals("{\"parse\":[],\"users\":[\"12\",\"11\"]}", allowed.toString());
    }

    @Test
    void emojiTravelAsShortcodesInTheGame() {
        // The variation selector after the fire emoji is dropped along with it.
        assertEquals("hot :fire: stuff", Emoji.toMinecraft("hot \uD83D\uDD25\uFE0F stuff"));
        // Unknown shortcodes and the colon in a time stay exactly as typed.
        assertEquals("hot \uD83D\uDD25 :nosuchcode: 10:30", Emoji.toDiscord("hot :fire: :nosuchcode: 10:30"));
    }
}

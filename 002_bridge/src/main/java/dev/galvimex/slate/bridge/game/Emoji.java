package dev.galvimex.slate.bridge.game;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps Unicode emoji to and from the `:shortcode:` form.
 *
 * <p>Minecraft's chat font lacks most emoji glyphs, so known emoji are shown there as shortcodes; known
 * shortcodes are expanded back to emoji for Discord.
 */
public final class Emoji {

    /**
     * Insertion order is kept, and put overwrites, so a shortcode registered twice sends its last
     * emoji.
     */
    private static final Map<String, String> TO_DISCORD = new LinkedHashMap<>();
    /**
     * putIfAbsent makes the first registration of an emoji win, so slate entries take precedence
     * over named ones registered later.
     */
    private static final Map<String, String> TO_MINECRAFT = new HashMap<>();
    private static final Pattern CODE = Pattern.compile(":([a-z_]{2,16}):");

    /** Registers a shortcode that converts both ways; the first emoji is the one sent to Discord. */
    private static void slate(String name, String... emoji) {
        TO_DISCORD.put(name, emoji[0]);
        for (String e : emoji) TO_MINECRAFT.putIfAbsent(e, name);
    }

    /** Maps an emoji to a shortcode for Minecraft only; the shortcode isn't expanded for Discord. */
    private static void named(String name, String emoji) {
        TO_MINECRAFT.putIfAbsent(emoji, name);
    }

    static {
        // Shortcodes that convert both ways.
        slate("smile", "😄", "🙂", "😊", "☺");
        slate("grin", "😁", "😀", "😃");
        slate("laugh", "😂", "🤣", "😆");
        slate("wink", "😉", "😜");
        slate("sad", "😞", "😔", "🙁", "☹", "😟");
        slate("cry", "😭", "😢");
        slate("angry", "😠", "😡", "🤬");
        slate("surprised", "😮", "😯", "😲", "😱");
        slate("thinking", "🤔");
        slate("cool", "😎");
        slate("heart", "❤", "♥", "💖", "💕", "💗", "💓", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎");
        slate("broken_heart", "💔");
        slate("thumbs_up", "👍");
        slate("thumbs_down", "👎");
        slate("fire", "🔥");
        slate("skull", "💀", "☠");
        slate("wave", "👋");
        slate("clap", "👏");
        slate("eyes", "👀");
        slate("sparkles", "✨");
        slate("sword", "⚔", "🗡");
        slate("pickaxe", "⛏");
        slate("diamond", "💎");

        // Emoji shown as shortcodes in Minecraft only.
        named("heart_eyes", "😍");
        named("pleading_face", "🥺");
        named("pray", "🙏");
        // This shortcode contains digits, which CODE's [a-z_] cannot match; it only works in the
        // Minecraft direction, as named entries do anyway.
        named("100", "💯");
        named("tada", "🎉");
        named("partying_face", "🥳");
        named("white_check_mark", "✅");
        named("heavy_check_mark", "✔");
        named("x", "❌");
        named("star", "⭐");
        named("shrug", "🤷");
        named("rolling_eyes", "🙄");
        named("sweat_smile", "😅");
        named("sleeping", "😴");
        named("handshake", "🤝");
        named("ok_hand", "👌");
        named("v", "✌");
        named("muscle", "💪");
        named("rocket", "🚀");
        named("flushed", "😳");
        named("grimacing", "😬");
        named("clown", "🤡");
        named("poop", "💩");
        named("video_game", "🎮");
        named("upside_down", "🙃");
        named("neutral_face", "😐");
        named("smirk", "😏");
        named("innocent", "😇");
        named("hugging", "🤗");
        named("yum", "😋");
        named("exploding_head", "🤯");
        named("salute", "🫡");
        named("crown", "👑");
        named("trophy", "🏆");
        named("zap", "⚡");
        named("point_up", "☝");
        named("point_right", "👉");
        named("raised_hands", "🙌");
        // These emoji already have slate shortcodes, so putIfAbsent ignores them and they stay
        // mapped to the slate names.
        named("sob", "😭");
        named("joy", "😂");
        named("pensive", "😔");
        named("cat", "🐱");
        named("dog", "🐶");
        named("pizza", "🍕");
        named("warning", "⚠");
        named("question", "❓");
        named("exclamation", "❗");
    }

    /** Replaces mappable emoji with their shortcode for rendering in Minecraft. */
    public static String toMinecraft(String text) {
        // The builder is made only when something changes, so text with no emoji or joiners comes
        // back as the same string.
        if (text.isEmpty()) return text;
        StringBuilder out = null;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int width = Character.charCount(cp);
            // Variation selectors and zero-width joiners are dropped.
            if (cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D) {
                if (out == null) out = new StringBuilder(text.substring(0, i));
                i += width;
                continue;
            }
            // All mapped emoji are at or above U+2000, so lower code points skip the lookup.
            if (cp >= 0x2000) {
                String code = TO_MINECRAFT.get(new String(Character.toChars(cp)));
                if (code != null) {
                    if (out == null) out = new StringBuilder(text.substring(0, i));
                    out.append(':').append(code).append(':');
                    i += width;
                    continue;
                }
            }
            if (out != null) out.appendCodePoint(cp);
            i += width;
        }
        return out == null ? text : out.toString();
    }

    /** Expands :shortcode: tokens back to emoji for Discord; unknown tokens and plain colons pass through. */
    public static String toDiscord(String text) {
        // Text with no colon can hold no shortcode.
        if (text.indexOf(':') < 0) return text;
        Matcher m = CODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        while (m.find()) {
            String e = TO_DISCORD.get(m.group(1));
            // An unknown shortcode is skipped but last isn't moved, so its text is copied through
            // with the next append.
            if (e == null) continue;
            out.append(text, last, m.start()).append(e);
            last = m.end();
        }
        // If nothing was replaced the original string is returned unchanged.
        if (last == 0) return text;
        out.append(text, last, text.length());
        return out.toString();
    }

    private Emoji() {
    }
}

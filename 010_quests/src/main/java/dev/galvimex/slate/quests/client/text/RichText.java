/*
 * Turns quest-editor text lines into blocks of styled word atoms, then lays those atoms out into
 * positioned runs at a given pixel width and draws or hit-tests them. Parsing happens once, in
 * of(): each line may first be translated as a whole, is split on newlines, is typed by block(),
 * and has its inline text tokenised by Reader into atoms that carry a style plus any URL, quest or
 * item target. layout(width) builds one Layout per clamped width and caches it, and the Layout
 * constructor stacks the blocks vertically while wrap() merges matching neighbour atoms into Runs.
 * draw() records the hovered run on each frame, which hovered() then returns, and click() hands a
 * hit run to the Host callbacks.
 */
package dev.galvimex.slate.quests.client.text;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.logic.BookIndex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Markdown subset with inline links, parsed once per source and laid out (and
 * cached) per width.
 *
 * <p>Forgiving by design: unknown tokens show verbatim, bad links render as
 * plain text.
 * <ul>
 *   <li>Blocks: {@code #}/{@code ##} headings, {@code -}/{@code *} bullets, a
 *       {@code ![alt](image.png)}-only line drawn as a centred image, a rule
 *       ({@code ---}), paragraphs; blank lines are the spacing.</li>
 *   <li>Inline: {@code **bold**}, {@code *italic*}, {@code ~~strike~~},
 *       {@code __underline__}, {@code `code`}, {@code [label](url)},
 *       {@code \} escape, and native {@code &} colour / style codes ({@code &o}
 *       italic, {@code &n} underline, {@code &m} strike).</li>
 *   <li>Localisation: a {@code {key.name}} naming a known lang key is replaced by
 *       its translation. A brace group that is not a known key stays verbatim, so
 *       literal braces still render. {@code {item:id}} renders the item icon and
 *       its name; {@code {quest:id}} links the quest by its title.</li>
 * </ul>
 */
public final class RichText {

    /**
     * Block kinds held in Block.type and branched on by the Layout constructor. GAP stands for a
     * blank line; it only adds vertical spacing, and of() removes gaps from both ends.
     */
    private static final int PARA = 0, HEADING = 1, SUBHEADING = 2, BULLET = 3,
            RULE = 4, IMAGE = 5, GAP = 6;

    /** Receives clicks on interactive runs. */
    public interface Host {
        /**
         * Called by Layout.click when the hit run carries a quest id; that check runs before the
         * URL check.
         */
        void quest(String id);

        void url(String url);
    }

    // ===== Parsed source ====================================================

    private static final class Atom {
        String text = "";
        Style style = Style.EMPTY;
        /**
         * True when whitespace came before this atom, so wrap() puts a space's width before it
         * unless it starts a line.
         */
        boolean space;
        boolean code;
        @Nullable
        String url;
        @Nullable
        String quest;
        @Nullable
        String item;
        /** Set for an item icon atom ({@code {item:id}}); its text stays empty. */
        @Nullable
        ItemStack icon;
        /**
         * Cached pixel width, where 0 means not measured yet; wrap() fills it in, and every
         * width's layout reuses it because the blocks are parsed only once.
         */
        int width;

        /**
         * Two atoms merge into one Run only if neither is an icon and their code flag, style and
         * all three targets match; in "**a** b" the style differs, so the words become two runs.
         */
        boolean sameRun(Atom other) {
            return icon == null && other.icon == null
                    && code == other.code
                    && style.equals(other.style)
                    && Objects.equals(url, other.url)
                    && Objects.equals(quest, other.quest)
                    && Objects.equals(item, other.item);
        }
    }

    /**
     * Only IMAGE blocks use image, imageW and imageH; only the text kinds (PARA, HEADING,
     * SUBHEADING, BULLET) fill atoms.
     */
    private static final class Block {
        int type = PARA;
        final List<Atom> atoms = new ArrayList<>();
        @Nullable
        ResourceLocation image;
        int imageW, imageH;
    }

    // ===== Laid-out output ==================================================

    /** One positioned, runs-of-style piece a renderer can draw or hit. */
    public static final class Run {
        /**
         * Position relative to the layout's top-left corner; text and icon runs are always 10 px
         * high.
         */
        int x, y, w, h;
        @Nullable
        FormattedCharSequence text;
        @Nullable
        ItemStack icon;
        @Nullable
        ResourceLocation image;
        /**
         * rule and bullet mark decorative runs that draw() paints as plain fills; code adds a
         * background plate behind the text.
         */
        boolean code, rule, bullet;
        @Nullable
        String url, quest, item;

        @Nullable
        public String url() {
            return url;
        }

        @Nullable
        public String quest() {
            return quest;
        }

        @Nullable
        public String item() {
            return item;
        }

        /**
         * Item-only runs count for hover and hit tests, but click() does not consume them.
         */
        public boolean interactive() {
            return url != null || quest != null || item != null;
        }
    }

    /**
     * Filled only while of() runs and never changed afterwards, so a cached Layout stays valid.
     */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Keyed by the clamped width; entries are never removed.
     */
    private final Map<Integer, Layout> layouts = new HashMap<>();

    private RichText() {
    }

    /**
     * Also true when the input held only blank lines, because of() trims leading and trailing
     * gaps.
     */
    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    // ===== Parsing ==========================================================

    /** Parses quest-editor lines (each may contain {@code \n}). */
    public static RichText of(@Nullable List<String> lines) {
        // Each entry goes through translate() before it is split, with limit -1 so that empty
        // pieces survive as GAP blocks; "a\n\nb" gives PARA, GAP, PARA. A null list gives empty
        // text and null entries are skipped.
        RichText text = new RichText();
        if (lines == null) return text;
        for (String raw : lines) {
            if (raw == null) continue;
            for (String line : translate(raw).split("\n", -1)) {
                text.blocks.add(block(line));
            }
        }
        // Leading/trailing gaps make no sense.
        while (!text.blocks.isEmpty() && text.blocks.get(0).type == GAP)
            text.blocks.remove(0);
        while (!text.blocks.isEmpty() && text.blocks.get(text.blocks.size() - 1).type == GAP)
            text.blocks.remove(text.blocks.size() - 1);
        return text;
    }

    /**
     * Localises a line whose WHOLE visible content is one known lang key, e.g.
     * {@code {quest.example.intro}}. Only a bare, space-free, colon-free token
     * counts, so a sentence that merely contains braces (code, item ids) - the
     * inline {@code {item:...}} case - is left for the inline pass and never
     * mistaken for a key.
     */
    private static String translate(String line) {
        // Checks run on the trimmed copy, but an untranslated line is returned unchanged, so
        // block() still sees its original spacing.
        String s = line.trim();
        // The length check rejects "{}", so a key has at least one character.
        if (s.length() <= 2 || s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}') return line;
        // The first '}' must be the last character, so "{a}{b}" is not taken as one key "a}{b".
        if (s.indexOf(' ') >= 0 || s.indexOf(':') >= 0 || s.indexOf('}') != s.length() - 1) return line;
        String key = s.substring(1, s.length() - 1);
        // The translation replaces the whole line and is split on "\n" afterwards, so one key can
        // yield several blocks.
        return I18n.exists(key) ? I18n.get(key) : line;
    }

    /**
     * Tests in a fixed order: blank line to GAP, rule, image line, heading or bullet prefix,
     * otherwise paragraph. Only the text kinds go on to the inline Reader.
     */
    private static Block block(String raw) {
        Block b = new Block();
        String s = raw.strip();
        if (s.isEmpty()) {
            b.type = GAP;
            return b;
        }
        // Needs three or more of one character with nothing else, so "--" is a paragraph and "- -
        // -" is a bullet whose text is "- -".
        if (s.length() >= 3 && (s.chars().allMatch(c -> c == '-') || s.chars().allMatch(c -> c == '_')
                || s.chars().allMatch(c -> c == '*'))) {
            b.type = RULE;
            return b;
        }
        // If the target is unclosed or does not parse as a resource location, the line falls
        // through and is read as ordinary inline text.
        if (s.startsWith("![")) {
            int close = s.indexOf("](");
            int end = close < 0 ? -1 : s.indexOf(')', close + 2);
            ResourceLocation id = end < 0 ? null : ResourceLocation.tryParse(s.substring(close + 2, end).trim());
            if (id != null) {
                b.type = IMAGE;
                b.image = id;
                // Starts from the natural pixel size read from the PNG, or 16 x 16 when it cannot
                // be read.
                int[] size = imageSize(id);
                b.imageW = size[0];
                b.imageH = size[1];
                // Optional {w=..,h=..} sizes it; a single figure preserves the
                // aspect ratio.
                int brace = s.indexOf('{', end);
                // The brace is searched only after the closing ')' and the group must end the
                // line; otherwise the natural size stands.
                if (brace >= 0 && s.endsWith("}")) {
                    int w = 0, h = 0;
                    // Parts are split on spaces and commas; a part whose number fails to parse is
                    // skipped and leaves that side at 0.
                    for (String part : s.substring(brace + 1, s.length() - 1).split("[ ,]+")) {
                        try {
                            if (part.startsWith("w="))
                                w = Integer.parseInt(part.substring(2));
                            else if (part.startsWith("h="))
                                h = Integer.parseInt(part.substring(2));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // With only w given, the height follows the aspect ratio: a 64 x 32 image with
                    // {w=32} gets h = round(32 * 32/64) = 16. When both are given, both are used
                    // as they are.
                    if (w > 0) {
                        b.imageH = h > 0 ? h : Math.max(1, Math.round(w * ((float) b.imageH / Math.max(1, b.imageW))));
                        b.imageW = w;
                    } else if (h > 0) {
                        // With only h given, a 64 x 32 image with {h=8} gets w = round(8 * 64/32)
                        // = 16; Math.max(1, ...) keeps sizes from rounding to 0.
                        b.imageW = Math.max(1, Math.round(h * ((float) b.imageW / Math.max(1, b.imageH))));
                        b.imageH = h;
                    }
                }
                return b;
            }
        }
        String rest = s;
        // "### " is also a subheading; the text starts after the first space. "####" has no rule
        // and stays a paragraph.
        if (s.startsWith("## ") || s.startsWith("### ")) {
            b.type = SUBHEADING;
            rest = s.substring(s.indexOf(' ') + 1);
        } else if (s.startsWith("# ")) {
            b.type = HEADING;
            rest = s.substring(2);
        } else if (s.startsWith("- ") || s.startsWith("* ") || s.startsWith("\u2022 ")) {
            b.type = BULLET;
            rest = s.substring(2);
        }
        // Headings start from the theme's heading style, so inline toggles and colour codes are
        // layered on top of it.
        Reader r = new Reader(b.atoms, b.type == HEADING || b.type == SUBHEADING ? Theme.current().headingStyle() : Style.EMPTY);
        r.read(rest.strip());
        // Flushes the word left in the buffer at the end of the line.
        r.word();
        return b;
    }

    /** Reads a PNG's pixel size from its IHDR (image blocks size before load). */
    private static final Map<ResourceLocation, int[]> SIZES = new HashMap<>();

    /**
     * The result is cached per id, the 16 x 16 fallback too, so a missing or unreadable resource
     * is opened only once.
     */
    private static int[] imageSize(ResourceLocation id) {
        return SIZES.computeIfAbsent(id, k -> {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(k);
                 DataInputStream data = new DataInputStream(in)) {
                // A PNG begins with an 8-byte signature, then the IHDR chunk's 4-byte length and
                // 4-byte type; the next two big-endian ints are the width and height.
                data.skipBytes(16); // signature (8) + IHDR length + type
                int w = data.readInt(), h = data.readInt();
                // A width or height outside 1..8191 is treated as unreadable and falls back to 16
                // x 16.
                if (w > 0 && h > 0 && w < 8192 && h < 8192) return new int[]{w, h};
            } catch (Exception ignored) {
            }
            return new int[]{16, 16};
        });
    }

    /** Token reader for inline formatting. */
    private static final class Reader {
        /**
         * Shared parse state: the style toggles last until toggled again, even across a link
         * label, while the url, quest and item targets are set only while a link label or brace
         * reference is being read.
         */
        final List<Atom> out;
        final Style base;
        final StringBuilder word = new StringBuilder();
        /**
         * space is set by whitespace and taken by the next emitted atom; an empty flush leaves it
         * pending, so in "a **b" the atom "b" still gets its space.
         */
        boolean bold, italic, underline, strike, code, space;
        @Nullable
        ChatFormatting color;
        @Nullable
        String url, quest, item;

        Reader(List<Atom> out, Style base) {
            this.out = out;
            this.base = base;
        }

        /**
         * Rebuilt from base and the flags on every call; a colour code's colour goes on top of the
         * base style.
         */
        Style style() {
            Style s = base;
            if (bold) s = s.withBold(true);
            if (italic) s = s.withItalic(true);
            if (underline) s = s.withUnderlined(true);
            if (strike) s = s.withStrikethrough(true);
            if (color != null) s = s.withColor(color);
            return s;
        }

        /**
         * Turns the buffer into one atom that snapshots the current style and targets. With an
         * empty buffer it does nothing, so the many calls at token boundaries are harmless.
         */
        void word() {
            if (word.length() == 0) return;
            Atom a = new Atom();
            a.text = word.toString();
            a.style = style();
            a.space = space;
            a.code = code;
            a.url = url;
            a.quest = quest;
            a.item = item;
            out.add(a);
            word.setLength(0);
            space = false;
        }

        /** Adds plain text without re-parsing tokens (item/quest names). */
        void plain(String s) {
            // Splits only on whitespace, so characters such as '*', '[' or '&' in a name appear
            // literally.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    word();
                    space = true;
                } else {
                    word.append(c);
                }
            }
        }

        /**
         * One pass with a fixed order of checks: escape, then code span, whitespace, paired
         * toggles, single '*', '&' codes, links, braces, and otherwise a literal character. Each
         * token flushes the current word so that style changes fall between atoms.
         */
        void read(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;

                // escape: \* \[ \& ...
                if (c == '\\' && next != 0) {
                    // The escaped character is appended raw and skipped; a trailing backslash has
                    // next == 0 and stays literal.
                    word.append(next);
                    i++;
                    continue;
                }
                // code span: verbatim to the closing backtick
                if (c == '`') {
                    // Each backtick flips code mode; an unclosed span runs to the end of the line.
                    word();
                    code = !code;
                    continue;
                }
                // Inside a code span only whitespace splits words, and all markup is literal
                // except the backslash escape, which is checked earlier.
                if (code) {
                    if (Character.isWhitespace(c)) {
                        word();
                        space = true;
                    } else
                        word.append(c);
                    continue;
                }
                if (Character.isWhitespace(c)) {
                    word();
                    space = true;
                    continue;
                }
                // paired toggles
                if (c == '*' && next == '*') {
                    // "**" is taken before the single '*' test, so "**" never toggles italic.
                    word();
                    bold = !bold;
                    i++;
                    continue;
                }
                if (c == '_' && next == '_') {
                    word();
                    underline = !underline;
                    i++;
                    continue;
                }
                if (c == '~' && next == '~') {
                    word();
                    strike = !strike;
                    i++;
                    continue;
                }
                // A single '*' opens italic only before a non-space and closes it only after a
                // non-space, so in "2 * 3" it stays literal.
                if (c == '*') {
                    char before = i > 0 ? s.charAt(i - 1) : ' ';
                    boolean opens = !italic && next != 0 && !Character.isWhitespace(next);
                    boolean closes = italic && !Character.isWhitespace(before);
                    if (opens || closes) {
                        word();
                        italic = !italic;
                        continue;
                    }
                    // else literal '*' - fall through to word.append
                }
                // native colour/style codes: &o italic, &6 gold, &&...
                if (c == '&' && next != 0) {
                    // "&&" yields a literal '&'.
                    if (next == '&') {
                        word.append('&');
                        i++;
                        continue;
                    }
                    // The code is lowercased, so "&L" works like "&l". An unknown code such as
                    // "&z" falls through, and the '&' and the 'z' are appended literally.
                    ChatFormatting f = ChatFormatting.getByCode(Character.toLowerCase(next));
                    if (f != null) {
                        word();
                        i++;
                        // Like the game's legacy codes, a reset or colour code clears bold,
                        // italic, underline and strike; a colour code then sets the colour and a
                        // reset clears it.
                        if (f == ChatFormatting.RESET) {
                            bold = italic = underline = strike = false;
                            color = null;
                        } else if (f.isColor()) {
                            bold = italic = underline = strike = false;
                            color = f;
                        } else if (f == ChatFormatting.BOLD)
                            bold = true;
                        else if (f == ChatFormatting.ITALIC)
                            italic = true;
                        else if (f == ChatFormatting.UNDERLINE)
                            underline = true;
                        else if (f == ChatFormatting.STRIKETHROUGH)
                            strike = true;
                        // OBFUSCATED: ignored
                        continue;
                    }
                }
                // A link needs "](" after the '[' and a ')' after that; without them the '[' is
                // literal.
                if (c == '[') {
                    int close = s.indexOf("](", i + 1);
                    int end = close < 0 ? -1 : s.indexOf(')', close + 2);
                    if (end > 0) {
                        word();
                        String target = s.substring(close + 2, end).trim();
                        // The label is read recursively, so formatting inside it works and its
                        // atoms carry the target. Afterwards only url and quest are restored;
                        // style toggles changed inside the label carry on.
                        String hadUrl = url, hadQuest = quest;
                        if (target.startsWith("quest:"))
                            quest = target.substring(6).trim();
                        else
                            url = target;
                        read(s.substring(i + 1, close));
                        word();
                        url = hadUrl;
                        quest = hadQuest;
                        // Moves to the ')', and the loop's increment steps past it.
                        i = end;
                        continue;
                    }
                }
                // When braces() rejects the content, the '{' becomes literal and scanning goes on
                // inside the group.
                if (c == '{') {
                    int end = s.indexOf('}', i + 1);
                    if (end > 0 && braces(s.substring(i + 1, end).trim())) {
                        i = end;
                        continue;
                    }
                }
                word.append(c);
            }
        }

        /** Handles {@code {item:...}}, {@code {quest:...}} and lang keys; {@code false} = literal. */
        private boolean braces(String inside) {
            // The icon atom is added only when the spec yields a non-empty stack. The name that
            // follows carries the same item target, so the icon and the name light up together on
            // hover.
            if (inside.startsWith("item:")) {
                // The spec drives both the icon and the name; the icon atom
                // carries the spec and the draw pass renders it as a small item.
                String spec = inside.substring(5).trim();
                ItemStack stack = ItemSpecs.stack(spec);
                word();
                String had = item;
                item = spec;
                if (!stack.isEmpty()) {
                    Atom a = new Atom();
                    a.icon = stack;
                    a.space = space;
                    a.item = spec;
                    out.add(a);
                    // Forces a space between the icon and the name.
                    space = true;
                }
                // Bold is set back to what it was before the name was added.
                boolean wasBold = bold;
                plain(ItemSpecs.name(spec).getString());
                word();
                bold = wasBold;
                item = had;
                return true;
            }
            if (inside.startsWith("quest:")) {
                // An unknown quest id shows the raw id as its text, still linked to that id.
                String key = inside.substring(6).trim();
                BookIndex.Entry e = QuestsState.entry(key);
                word();
                String had = quest;
                quest = key;
                plain(e == null ? key : QuestText.title(e).getString());
                word();
                quest = had;
                return true;
            }
            // A known lang key is replaced by its translation.
            if (!inside.isEmpty() && inside.indexOf(' ') < 0 && I18n.exists(inside)) {
                // A key's translation is added as plain text, so markup inside it is not parsed.
                plain(I18n.get(inside));
                return true;
            }
            return false;
        }
    }

    // ===== Layout ===========================================================

    public Layout layout(int width) {
        // Widths below 24 are clamped to 24, so layout(10) and layout(20) return the same cached
        // Layout.
        return layouts.computeIfAbsent(Math.max(24, width), k -> new Layout(k));
    }

    /** The source laid out at one width. */
    public final class Layout {
        private final int width;
        private final List<Run> runs = new ArrayList<>();
        private int height;
        @Nullable
        private Run hovered;

        /**
         * y builds up block by block: a rule adds 9, an image its height plus 5, a gap 4, and a
         * text block its wrapped lines plus 3 after a heading or 4 after any other text.
         */
        Layout(int width) {
            this.width = width;
            Font font = SlateDraw.font();
            int y = 0;
            for (int bi = 0; bi < blocks.size(); bi++) {
                Block b = blocks.get(bi);
                if (b.type == RULE) {
                    Run r = new Run();
                    r.rule = true;
                    r.x = 0;
                    // The rule sits 3 px below the top of its 9 px slot.
                    r.y = y + 3;
                    r.w = width;
                    r.h = 1;
                    runs.add(r);
                    y += 9;
                    continue;
                }
                if (b.type == IMAGE) {
                    // Never upscaled: the image keeps its own size up to the
                    // width, a wider one shrinks to fit; it is centred.
                    Run r = new Run();
                    r.image = b.image;
                    // Scales only down: a 200 x 100 image at width 150 gets s = 0.75 and becomes
                    // 150 x 75, while a 100 px wide image keeps its size.
                    float s = Math.min(1f, width / (float) Math.max(1, b.imageW));
                    r.w = Math.max(1, Math.round(b.imageW * s));
                    r.h = Math.max(1, Math.round(b.imageH * s));
                    r.x = (width - r.w) / 2;
                    r.y = y + 1;
                    runs.add(r);
                    y += r.h + 5;
                    continue;
                }
                if (b.type == GAP) {
                    y += 4;
                    continue;
                }

                // A heading gets 3 px of extra space above it unless it is at the very top.
                if (b.type == HEADING && y > 0) y += 3;
                // Text runs are 10 px high and wrap() bottom-aligns them in the taller heading
                // lines.
                int lineH = b.type == HEADING ? 13 : b.type == SUBHEADING ? 12 : 10;
                // Bullet text is indented 9 px past a 3 x 3 dot drawn at x 2.
                int indent = b.type == BULLET ? 9 : 0;
                if (b.type == BULLET) {
                    Run dot = new Run();
                    dot.bullet = true;
                    dot.x = 2;
                    dot.y = y + 3;
                    dot.w = 3;
                    dot.h = 3;
                    runs.add(dot);
                }

                y = wrap(font, b, indent, y, lineH);
                y += b.type == HEADING ? 3 : 4;
            }
            // Drops the spacing added after the last block: a single one-line paragraph gives 10 +
            // 4 = 14, so the height is 10. Empty text gives 0.
            this.height = Math.max(0, y - 4);
        }

        /**
         * Greedy word wrap that returns the y just below the last line. Neighbour atoms that match
         * by sameRun are merged into one text Run, so each visual segment with the same style and
         * target is drawn as one string.
         */
        private int wrap(Font font, Block b, int indent, int top, int lineH) {
            int y = top;
            int x = indent;
            Run run = null;
            Atom last = null;
            StringBuilder text = null;

            for (Atom a : b.atoms) {
                // An icon counts as 10 px wide; text is measured with its style once and cached on
                // the atom.
                if (a.width == 0)
                    a.width = a.icon != null ? 10 : font.width(Component.literal(a.text).withStyle(a.style));
                // A space counts only when the atom does not start a line, so a wrapped line drops
                // its leading space.
                int spaceW = a.space && x > indent
                        ? font.width(Component.literal(" ").withStyle(a.style))
                        : 0;
                // Wraps only when something is already on the line, so an atom wider than the
                // whole width still goes on a line of its own and the loop always moves on.
                if (x > indent && x + spaceW + a.width > width) {
                    if (run != null) close(font, run, text, last);
                    run = null;
                    y += lineH;
                    x = indent;
                }
                boolean lead = x == indent;
                // Merges into the open run; the new atom is never the first on its line.
                if (run != null && !lead && last != null && a.sameRun(last)) {
                    if (a.space) text.append(' ');
                    text.append(a.text);
                    x += (a.space ? spaceW : 0) + a.width;
                    last = a;
                    continue;
                }
                if (run != null) close(font, run, text, last);
                run = new Run();
                // A run that starts mid-line begins after its space, so the space's width is not
                // part of the run.
                run.x = x + (lead ? 0 : spaceW);
                // Bottom-aligns the 10 px run in the line: a heading line of 13 gives an offset of
                // 3.
                run.y = y + (lineH - 10);
                run.h = 10;
                run.code = a.code;
                run.url = a.url;
                run.quest = a.quest;
                run.item = a.item;
                // Icons are always a run of their own, 10 px wide, because sameRun never matches
                // an icon.
                if (a.icon != null) {
                    run.icon = a.icon;
                    run.w = 10;
                    runs.add(run);
                    x = run.x + 10;
                    run = null;
                    last = a;
                    continue;
                }
                text = new StringBuilder(a.text);
                x = run.x + a.width;
                last = a;
            }
            if (run != null) close(font, run, text, last);
            return y + lineH;
        }

        /**
         * Takes the style from the last merged atom, which matches every atom in the run, and
         * measures the width over the whole text, spaces included.
         */
        private void close(Font font, Run run, StringBuilder text, Atom style) {
            Component c = Component.literal(text.toString()).withStyle(style.style);
            run.text = c.getVisualOrderText();
            run.w = font.width(c);
            runs.add(run);
        }

        public int height() {
            return height;
        }

        public int width() {
            return width;
        }

        /** Draws the block at ({@code x}, {@code y}), fading with {@code alpha}. */
        public void draw(GuiGraphics g, int x, int y, int mouseX, int mouseY, float alpha) {
            // Two passes: the first finds the hovered run (the last matching run wins), the second
            // draws each run knowing whether it shares that run's target.
            Theme t = Theme.current();
            Palette p = t.palette();
            boolean van = t.isVanilla();
            Font font = SlateDraw.font();
            int body = van ? 0xFFE0E0E0 : p.text();
            // Links take the theme's accent ink; Vanilla uses a fixed light blue.
            int link = van ? 0xFF7FB8FF : p.accentInk();
            // Inline/literal code runs read as a distinct amber, not just a plate.
            int codeC = van ? 0xFFFFE08A : Colors.mix(p.text(), p.warning(), 0.55f);

            hovered = null;
            for (Run r : runs) {
                int rx = x + r.x, ry = y + r.y;
                // The hit box reaches 1 px beyond the run on the left, the right and the top,
                // which matches at().
                boolean over = r.interactive() && mouseX >= rx - 1 && mouseX < rx + r.w + 1
                        && mouseY >= ry - 1 && mouseY < ry + r.h;
                if (over) hovered = r;
            }
            Run hot = hovered;
            for (Run r : runs) {
                int rx = x + r.x, ry = y + r.y;
                if (r.rule) {
                    g.fill(rx, ry, rx + r.w, ry + 1, Colors.scaleAlpha(van ? 0xFF6F6F6F : p.border(), alpha));
                    continue;
                }
                if (r.bullet) {
                    g.fill(rx, ry, rx + r.w, ry + r.h, Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.accent(), alpha));
                    continue;
                }
                if (r.image != null) {
                    SlateDraw.blit(g, r.image, rx, ry, r.w, r.h,
                            0, 0, 16, 16, 16, 16, alpha);
                    continue;
                }
                // Every run sharing the hovered run's target lights up together,
                // so a wrapped link goes bright as a whole.
                boolean lit = hot != null && r.interactive()
                        && Objects.equals(r.url, hot.url)
                        && Objects.equals(r.quest, hot.quest)
                        && Objects.equals(r.item, hot.item);
                if (r.icon != null) {
                    // The item icon is drawn small (0.625 of 16px = 10px) so it sits
                    // in the text line rather than as a full-size slot icon.
                    if (alpha > 0.6f) {
                        // The icon is drawn only when alpha is above 0.6; the push and pop keep
                        // the translate and scale from reaching later runs.
                        g.pose().pushPose();
                        // The icon is moved 1 px up from the text top.
                        g.pose().translate(rx, ry - 1, 0);
                        g.pose().scale(0.625f, 0.625f, 1f);
                        g.renderFakeItem(r.icon, 0, 0);
                        g.pose().popPose();
                    }
                    continue;
                }
                if (r.text == null) continue;
                int color = body;
                if (r.code) {
                    color = codeC;
                    // The plate reaches 2 px past each side of the text and runs from 1 px above
                    // it down to ry + 9.
                    g.fill(rx - 2, ry - 1, rx + r.w + 2, ry + 9,
                            Colors.scaleAlpha(van ? 0x60000000 : Colors.withAlpha(p.surfaceActive(), 192), alpha));
                }
                // Link colouring wins over item colouring, so an item reference inside a link
                // label takes the link colour.
                if (r.url != null || r.quest != null) {
                    // Link runs take the link colour plus an underline that is
                    // solid on hover and dim at rest.
                    color = lit ? Colors.brighten(link, 0.30f) : link;
                    g.fill(rx, ry + 9, rx + r.w, ry + 10,
                            Colors.scaleAlpha(Colors.withAlpha(color, lit ? 255 : 0x70), alpha));
                } else if (r.item != null) {
                    // An item reference is a little brighter than body text and
                    // brightens further on hover.
                    color = lit ? (van ? 0xFFFFFFA0 : Colors.brighten(p.text(), 0.4f))
                            : (van ? 0xFFFFFFFF : Colors.brighten(p.text(), 0.15f));
                }
                // The last argument is GuiGraphics' drop-shadow flag, so text is shadowed only
                // under the Vanilla theme; alpha is floored at 0.02 for text.
                g.drawString(font, r.text, rx, ry, Colors.scaleAlpha(color, Math.max(0.02f, alpha)), van);
            }
        }

        @Nullable
        public Run hovered() {
            return hovered;
        }

        @Nullable
        public Run at(double x, double y) {
            for (Run r : runs) {
                if (r.interactive() && x >= r.x - 1 && x < r.x + r.w + 1
                        && y >= r.y - 1 && y < r.y + r.h) return r;
            }
            return null;
        }

        /** Passes a click on a quest or URL run to the {@code host}; {@code true} = consumed. */
        public boolean click(double x, double y, Host host) {
            Run r = at(x, y);
            if (r == null) return false;
            if (r.quest != null) {
                host.quest(r.quest);
                return true;
            }
            if (r.url != null) {
                host.url(r.url);
                return true;
            }
            return false;
        }
    }
}

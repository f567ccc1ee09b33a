package dev.galvimex.slate.quests.server.ftb;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * <b>What a FTB item means here.</b>
 * <p>
 * FTB Quests wrote its items in several shapes: as a loose
 * {@code "id count damage"} string, as a map with an old-style {@code tag},
 * and as a map with data components. Each field is read by what it
 * <i>looks like</i>.
 * </p>
 * <p>
 * Item data of an older version of the game goes through the
 * {@link #upgrader} when one is set; without it the item keeps only its id,
 * and a note says so.
 * </p>
 * <p>
 * Filter items are read the same way. An FTB Filter System filter made only
 * of {@code item}, {@code item_tag}, {@code mod}, {@code or} and a
 * one-child {@code and} becomes a plain "any of these" list; any other
 * filter passes through under the {@code ftbfilter:} prefix, with a note.
 * </p>
 */
final class FtbItems {

    /** One item, read: its spec, the spec with its data, the count, and whether it is a filter. */
    record Item(String spec, String full, long count, boolean filter) {

        /**
         * An empty spec marks "no item"; isEmpty tests only the spec, so the count of 1 here never
         * matters.
         */
        static final Item NONE = new Item("", "", 1, false);

        boolean isEmpty() {
            return spec.isEmpty();
        }
    }

    /**
     * The hook where item data of older versions is rewritten on its way
     * across. Null when none is set; the item is then kept by its id.
     */
    @Nullable
    static volatile java.util.function.BiFunction<Map<String, Object>, Integer,
            Map<String, Object>> upgrader = null;

    private final int version;
    private final boolean oldTags;
    private final Notes notes;

    interface Notes {
        void approx(String message, String detail);
        void turn(String message, String detail);
        void needs(String message, String detail);
    }

    /**
     * @param version  the book's data version
     * @param oldTags  whether tag ids are still old-style ({@code forge:})
     */
    FtbItems(int version, boolean oldTags, Notes notes) {
        this.version = version;
        this.oldTags = oldTags;
        this.notes = notes;
    }

    /**
     * Read one item field, whatever shape it takes.
     *
     * @param where path of the field, for notes
     */
    Item read(@Nullable Object raw, String where) {
        if (raw instanceof String s) {
            String trimmed = s.trim();
            if (trimmed.isEmpty()) {
                return Item.NONE;
            }
            // A bare id; on data version 1343 even a bare id is read as a
            // loose "id count damage" string below.
            if (trimmed.indexOf(' ') < 0 && version != 1343) {
                // Without old tags or an upgrader a bare id needs no data work and crosses as it
                // is; otherwise it is wrapped as a map so the upgrader sees it.
                if (!oldTags || upgrader == null) {
                    return new Item(trimmed, trimmed, 1, false);
                }
                Map<String, Object> bare = new java.util.LinkedHashMap<>();
                bare.put("id", trimmed);
                return read(bare, where);
            }
            // "minecraft:stone 3 1" gives id minecraft:stone, Count 3b and Damage 1s, written as
            // SNBT numbers with their type suffix.
            String[] parts = trimmed.split("\\s+");
            Map<String, Object> made = new java.util.LinkedHashMap<>();
            made.put("id", parts[0]);
            if (parts.length > 1) {
                made.put("Count", number(parts[1], "b"));
            }
            if (parts.length > 2) {
                made.put("Damage", number(parts[2], "s"));
            }
            return read(made, where);
        }

        Map<String, Object> map = Snbt.map(raw);

        // A map that has "item" but no "id" is treated as a wrapper; a count of zero or less keeps
        // the inner item's own count.
        if (!map.containsKey("id") && map.containsKey("item")) {
            // A filter entry wraps its item ({item: ..., count: N}).
            Item inner = read(map.get("item"), where);
            long n = Snbt.number(map, "count", Snbt.number(map, "Count", 0));
            return n > 0 && !inner.isEmpty()
                    ? new Item(inner.spec(), inner.full(), n, inner.filter())
                    : inner;
        }

        String id = Snbt.string(map, "id", "").trim();
        if (id.isEmpty()) {
            return Item.NONE;
        }

        Map<String, Object> components = Snbt.map(map.get("components"));
        Map<String, Object> tag = Snbt.map(map.get("tag"));
        // A missing, zero or negative count reads as 1.
        long count = Math.max(1, Snbt.number(map, "count", Snbt.number(map, "Count", 1)));

        return switch (id) {
            // An item FTB could not load: the original item is kept inside.
            case "ftbquests:missing_item" -> {
                // The components key wins over the old "Item" tag; the larger of the outer and
                // inner counts is kept.
                Object kept = components.containsKey("ftbquests:missing_item")
                        ? components.get("ftbquests:missing_item") : tag.get("Item");
                Item inner = read(kept, where);
                yield inner.isEmpty() ? Item.NONE
                        : new Item(inner.spec(), inner.full(), Math.max(count, inner.count()), inner.filter());
            }
            // An FTB Filter System filter: its expression is read by filter().
            case "ftbfiltersystem:smart_filter" -> {
                String filter = Snbt.string(components, "ftbfiltersystem:filter",
                        Snbt.string(tag, "ftbfiltersystem:filter", "")).trim();
                String converted = filter(filter, where);
                yield new Item(converted, converted, count, true);
            }
            default -> {
                if (id.startsWith("itemfilters:")) {
                    String from = oldFilter(id, map, where);
                    yield from.isEmpty() ? Item.NONE
                            : new Item(from, from, count, true);
                }
                Map<String, Object> item = map;
                // Only an item without components counts as older data, and only when tags are
                // old-style or it carries a tag or a Damage.
                if (components.isEmpty() && (oldTags || !tag.isEmpty()
                        || map.containsKey("Damage"))) {
                    // Item data of an older version: rewritten by the
                    // upgrader if one is set, otherwise the item keeps only
                    // its id.
                    Map<String, Object> upgraded = null;
                    // The volatile field is read once, so the null check and the call use the same
                    // upgrader.
                    java.util.function.BiFunction<Map<String, Object>, Integer,
                            Map<String, Object>> up = upgrader;
                    if (up != null) {
                        // An upgrader that fails leaves the item to cross by its id.
                        try {
                            upgraded = up.apply(map, version);
                        } catch (RuntimeException cannotUpgrade) {
                            upgraded = null;
                        }
                    }
                    // An upgrader result without an id is ignored as if no upgrader were set.
                    if (upgraded != null
                            && !Snbt.string(upgraded, "id", "").isBlank()) {
                        item = upgraded;
                        if (upgraded.containsKey("\0left")) {
                            // The upgrader marks with this key that part of
                            // the data was left behind.
                            notes.approx("An item with data of a mod, written for an older version of"
                                            + " the game (here: the item with what the game itself knows"
                                            + " of that data; the mod's part is left behind)",
                                    where + ": " + id);
                        }
                    } else if (!tag.isEmpty()
                            || Snbt.number(map, "Damage", 0) != 0) {
                        notes.approx("An item with data of an older version of the game (here: the item"
                                        + " by its id, without that data)",
                                where + ": " + id);
                    }
                }
                String nowId = Snbt.string(item, "id", id).trim();
                Map<String, Object> data = Snbt.map(item.get("components"));
                if (data.isEmpty()) {
                    yield new Item(nowId, nowId, count, false);
                }
                // Components are written as id[key=value,...] in the map's order, e.g.
                // "minecraft:apple[minecraft:damage=3]".
                StringBuilder sb = new StringBuilder(nowId).append('[');
                boolean first = true;
                for (var entry : data.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append(entry.getKey()).append('=').append(Snbt.write(entry.getValue()));
                }
                sb.append(']');
                // Past this length the item is named by its id alone.
                if (sb.length() > LONGEST_SPEC) {
                    notes.approx("An item with a great deal of data (here: the item without it)", where + ": " + nowId);
                    yield new Item(nowId, nowId, count, false);
                }
                yield new Item(nowId, sb.toString(), count, false);
            }
        };
    }

    /** A number of one spelling, as an item count writes it. */
    private static Snbt.Num number(String text, String suffix) {
        try {
            long n = Long.parseLong(text.trim());
            return new Snbt.Num(n + suffix, n);
        } catch (NumberFormatException away) {
            // A count that does not parse becomes 0 with the same suffix instead of failing the
            // read.
            return new Snbt.Num("0" + suffix, 0.0);
        }
    }

    /**
     * A chapter or node icon: a custom icon becomes a texture path, any
     * other an item spec.
     */
    String icon(@Nullable Object icon, String where) {
        Map<String, Object> map = Snbt.map(icon);
        if (Snbt.string(map, "id", "").equals("ftbquests:custom_icon")) {
            String texture = Snbt.string(Snbt.map(map.get("components")),
                    "ftbquests:icon", Snbt.string(Snbt.map(map.get("tag")), "Icon", "")).trim();
            return texture.isEmpty() ? "" : "texture:" + texture(texture);
        }
        Item item = read(icon, where);
        if (item.isEmpty()) {
            return "";
        }
        // A filter spec may be an " | " list, so only its first member is drawn; for any other
        // item the full spec with data is used.
        String spec = item.filter() ? first(item.spec()) : item.full();
        if (spec.startsWith("ftbfilter:") || spec.startsWith("@")) {
            // A filter expression or a whole mod is no single item to draw.
            return "";
        }
        // A long spec is cut back to its id.
        if (spec.length() > 200 && spec.indexOf('[') > 0) {
            spec = spec.substring(0, spec.indexOf('['));
        }
        return spec;
    }

    /** First member of an "or" list: "a | b" reads "a". */
    private static String first(String spec) {
        int bar = spec.indexOf(" | ");
        return bar < 0 ? spec : spec.substring(0, bar);
    }

    /** A texture path in FTB's spelling, as a full texture location. */
    static String texture(String ftb) {
        String t = ftb.trim();
        // An "item:" texture passes unchanged, without namespace or .png added.
        if (t.startsWith("item:")) {
            return t;
        }
        int colon = t.indexOf(':');
        // Without a namespace the path is minecraft's.
        String namespace = colon < 0 ? "minecraft" : t.substring(0, colon);
        String path = colon < 0 ? t : t.substring(colon + 1);
        // "mymod:gui/icon" becomes "mymod:textures/gui/icon.png"; a path already ending in .png is
        // kept as written.
        if (!path.endsWith(".png")) {
            path = (path.startsWith("textures/") ? path : "textures/" + path) + ".png";
        }
        return namespace + ":" + path;
    }

    /**
     * A tag id: old books say {@code forge:} where {@code c:} is meant now;
     * other ids pass unchanged.
     */
    String tag(String tag) {
        String t = tag.trim();
        // Only old books have the forge: prefix rewritten; "forge:ingots/iron" becomes
        // "c:ingots/iron".
        if (oldTags && t.startsWith("forge:")) {
            return "c:" + t.substring("forge:".length());
        }
        return t;
    }

    /**
     * A filter expression. The plain cases become an "any of these" list
     * joined by {@code " | "}; any other expression crosses under the
     * {@code ftbfilter:} prefix, with a note.
     */
    String filter(String expression, String where) {
        if (expression.isEmpty()) {
            return "";
        }
        // A linked set drops duplicates and keeps the order in which members were first found.
        Set<String> out = new java.util.LinkedHashSet<>();
        // A plain expression that yields no members is still passed on marked.
        if (plain(expression, out) && !out.isEmpty()) {
            return String.join(" | ", out);
        }
        notes.needs("An item filter that asks more than items, tags and mods (kept as it is:"
                + " it works where FTB Filter System is installed)", where + ": " + clip(expression));
        return "ftbfilter:" + expression;
    }

    /**
     * Reduce an expression to a list of items, tags and mods, at any depth
     * of {@code or} and one-child {@code and}. False when any part is
     * something else.
     */
    private boolean plain(String expression, Set<String> out) {
        String e = expression.trim();
        int open = e.indexOf('(');
        // An expression must be name(...); open <= 0 also refuses one that begins with '(' and has
        // no name.
        if (open <= 0 || !e.endsWith(")")) {
            return false;
        }
        // Keywords count in any case.
        String name = e.substring(0, open).trim().toLowerCase(java.util.Locale.ROOT);
        String arg = e.substring(open + 1, e.length() - 1).trim();
        // A namespace before the keyword is dropped.
        String kind = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
        switch (kind) {
            case "item" -> {
                // A nested call inside item, item_tag or mod is refused, so it crosses marked.
                if (arg.isEmpty() || arg.indexOf('(') >= 0) {
                    return false;
                }
                out.add(arg);
                return true;
            }
            case "item_tag" -> {
                if (arg.isEmpty() || arg.indexOf('(') >= 0) {
                    return false;
                }
                // The leading '#' is optional in the argument and always present in the result.
                out.add("#" + tag(arg.startsWith("#") ? arg.substring(1) : arg));
                return true;
            }
            case "mod" -> {
                if (arg.isEmpty() || arg.indexOf('(') >= 0) {
                    return false;
                }
                out.add("@" + arg);
                return true;
            }
            case "or", "and" -> {
                List<String> children = children(arg);
                if (children == null || children.isEmpty()) {
                    return false;
                }
                // An 'and' of several is no "any of these"; one child is
                // just that child.
                if (kind.equals("and") && children.size() != 1) {
                    return false;
                }
                for (String child : children) {
                    // Members found before a failing child stay in out; the caller then ignores
                    // out.
                    if (!plain(child, out)) {
                        return false;
                    }
                }
                return true;
            }
            default -> {
                // 'not' and every other call cross marked.
                return false;
            }
        }
    }

    /**
     * The calls inside {@code or(...)}, split at their top-level closing
     * brackets, with their nesting intact; null when the brackets do not
     * balance.
     */
    @Nullable
    private static List<String> children(String arg) {
        List<String> out = new java.util.ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // A ')' with no matching '(' makes the whole argument unbalanced.
                if (depth < 0) {
                    return null;
                }
                if (depth == 0) {
                    out.add(arg.substring(start, i + 1).trim());
                    start = i + 1;
                }
            }
        }
        // Text left after the last closing bracket, or an unclosed '(', also returns null;
        // "item(a) item(b)" gives two children.
        return depth == 0 && arg.substring(start).isBlank() ? out : null;
    }

    /** An old {@code itemfilters:} filter item, from what its tag records. */
    private String oldFilter(String id, Map<String, Object> map, String where) {
        Map<String, Object> tag = Snbt.map(map.get("tag"));
        String value = Snbt.string(tag, "value", "").trim();
        return switch (id) {
            case "itemfilters:tag" -> value.isEmpty() ? "" : "#" + tag(value);
            case "itemfilters:mod" -> value.isEmpty() ? "" : "@" + value;
            case "itemfilters:or", "itemfilters:and", "itemfilters:xor", "itemfilters:not" -> {
                // Every combination keeps the items it names, as an
                // "any of these" list.
                Set<String> any = new java.util.LinkedHashSet<>();
                for (Object it : Snbt.list(tag.get("items"))) {
                    Item inner = read(it, where);
                    if (!inner.isEmpty()) {
                        // An inner filter's whole list is kept; a plain item keeps only the part
                        // before " | ".
                        any.add(inner.filter() ? inner.spec() : first(inner.spec()));
                    }
                }
                if (any.isEmpty()) {
                    yield "";
                }
                // Anything but an "or" (or a one-item "and"/"xor") loses
                // its meaning here, and says so.
                if ((!id.equals("itemfilters:or") && any.size() > 1)
                        || id.equals("itemfilters:not")) {
                    notes.approx("An item filter that is not a plain \"any of these\" (here: any"
                                    + " of the items it names)",
                            where + ": " + id);
                }
                yield String.join(" | ", any);
            }
            case "itemfilters:filter" -> {
                // An ore dictionary filter of 1.12: the ore name sits in the
                // ForgeCaps parent.
                Map<String, Object> parent = Snbt.map(Snbt.map(map.get("ForgeCaps"))
                        .get("Parent"));
                String kind = Snbt.string(parent, "id", "");
                String data = Snbt.string(parent, "data", "").trim();
                // Only an "ore" parent with a non-empty name is read; any other crosses as
                // nothing.
                if (!kind.equals("ore") || data.isEmpty()) {
                    yield "";
                }
                String now = oreTag(data);
                notes.approx("An ore dictionary name of 1.12 (here: the tag that took its place,"
                        + " as near as its name tells)", where + ": " + data + " -> #" + now);
                yield "#" + now;
            }
            default -> "";
        };
    }

    /**
     * Ore dictionary prefixes and the {@code c:} tag folders they became,
     * tried in order; the first match wins.
     */
    private static final String[][] ORE_PREFIXES = {
            {"ingot", "ingots"}, {"nugget", "nuggets"}, {"dust", "dusts"},
            {"gem", "gems"}, {"ore", "ores"}, {"block", "storage_blocks"},
            {"plate", "plates"}, {"gear", "gears"}, {"rod", "rods"},
            {"stick", "rods"}, {"wire", "wires"}, {"crop", "crops"},
            {"seed", "seeds"}, {"dye", "dyes"}, {"log", "logs"},
            {"plank", "planks"}, {"glass", "glass_blocks"}, {"crystal", "gems"},
    };

    static String oreTag(String ore) {
        for (String[] p : ORE_PREFIXES) {
            // The prefix, then a capitalized material (ingotIron); the bare
            // prefix alone never matches.
            if (ore.length() > p[0].length() && ore.startsWith(p[0])
                    && Character.isUpperCase(ore.charAt(p[0].length()))) {
                return "c:" + p[1] + "/" + snake(ore.substring(p[0].length()));
            }
        }
        // No known prefix: the whole name, snake-cased.
        return "c:" + snake(ore);
    }

    private static String snake(String camel) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                // An underscore before an uppercase letter that follows a
                // character that is not uppercase.
                if (i > 0 && !Character.isUpperCase(camel.charAt(i - 1))) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String clip(String s) {
        return s.length() > 100 ? s.substring(0, 100) + "..." : s;
    }

    /** The longest item spec with data that is kept; longer ones fall back to the id. */
    private static final int LONGEST_SPEC = 1200;
}

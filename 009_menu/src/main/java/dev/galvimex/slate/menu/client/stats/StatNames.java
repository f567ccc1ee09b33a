package dev.galvimex.slate.menu.client.stats;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.client.stats.data.StatKeys;
import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3448;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** Stat names as game text: blocks, items and entities ask the registry, mod ids the loader,
 *  everything else one prettifying pass. */
public final class StatNames {
    /** Mod display names, one loader lookup per namespace. */
    private static final Map<String, String> MOD_NAMES = new ConcurrentHashMap<>();

    /** minecraft:custom stats: the lang key when one exists, else the prettified path
     *  without a trailing "_one_cm". */
    public static class_2561 custom(class_2960 id) {
        // minecraft:walk_one_cm looks up stat.minecraft.walk_one_cm and falls back to "Walk".
        return class_2561.method_48321("stat." + id.method_12836() + "." + id.method_12832(),
                pretty(strip(id.method_12832())));
    }
    public static class_2561 block(class_2960 id) {
        // Ids not in the registry fall back to the prettified path.
        return class_7923.field_41175.method_17966(id).map(b -> b.method_9518()).orElseGet(() -> class_2561.method_43470(pretty(id.method_12832())));
    }
    public static class_2561 item(class_2960 id) {
        return class_7923.field_41178.method_17966(id).map(i -> i.method_7848()).orElseGet(() -> class_2561.method_43470(pretty(id.method_12832())));
    }
    public static class_2561 entity(class_2960 id) {
        return class_7923.field_41177.method_17966(id).map(e -> e.method_5897()).orElseGet(() -> class_2561.method_43470(pretty(id.method_12832())));
    }

    /** A stat key in words. */
    public static class_2561 ofKey(String key) {
        StatKeys.Parsed p = StatKeys.parse(key);
        // Keys that don't parse, such as afk_ticks, use slate_menu.stats.extra.<key> and fall back
        // to the prettified key.
        if (p == null) return class_2561.method_48321("slate_menu.stats.extra." + key, pretty(key));
        if (p.total()) {
            class_2960 t = class_2960.method_12829(p.type());
            // A total of minecraft:mined uses slate_menu.stats.total.mined; an unparsable type id
            // is used as it stands.
            return class_2561.method_48321("slate_menu.stats.total." + (t == null ? p.type() : t.method_12832()), pretty(p.type()));
        }
        class_2960 id = p.id();
        // A parsed key without an id is shown raw.
        if (id == null) return class_2561.method_43470(key);
        if ("minecraft:custom".equals(p.type())) return custom(id);
        var what = switch (p.type()) {
            case "minecraft:mined" -> block(id);
            case "minecraft:killed", "minecraft:killed_by" -> entity(id);
            // every other type names an item
            default -> item(id);
        };
        return class_2561.method_43469("slate_menu.stats.of_type", what, typeName(p.type()));
    }

    /** The stat type in words: kills and deaths have their own words, the rest use the
     *  registered type's name, or the prettified id when it isn't registered. */
    public static class_2561 typeName(String typeId) {
        // Kills and deaths reuse the column tips' words.
        if ("minecraft:killed".equals(typeId)) return class_2561.method_43471("slate_menu.stats.col.kills.tip");
        if ("minecraft:killed_by".equals(typeId)) return class_2561.method_43471("slate_menu.stats.col.deaths.tip");
        class_2960 id = class_2960.method_12829(typeId);
        class_3448<?> t = id == null ? null : class_7923.field_41193.method_10223(id);
        return t != null ? t.method_30739() : class_2561.method_43470(pretty(id == null ? typeId : id.method_12832()));
    }

    /** How a column formats a key's values: afk_ticks is time, custom stats their own kind,
     *  everything else a count. */
    public static StatKind kindOfKey(String key) {
        // afk_ticks is matched before parsing because it is not a typed stat key.
        if ("afk_ticks".equals(key)) return StatKind.TIME;
        StatKeys.Parsed p = StatKeys.parse(key);
        // Totals and every non-custom type read as plain counts.
        if (p == null || p.total() || !"minecraft:custom".equals(p.type())) return StatKind.COUNT;
        class_2960 id = p.id();
        return id == null ? StatKind.COUNT : StatKind.ofCustom(id);
    }

    /** The custom stat id behind a key, or null when it isn't a single custom stat. */
    public static @Nullable class_2960 customIdOfKey(String key) {
        StatKeys.Parsed p = StatKeys.parse(key);
        return p == null || p.total() || !"minecraft:custom".equals(p.type()) ? null : p.id();
    }

    /** The mod's display name from the loader; the prettified namespace when there is none. */
    public static String modName(String namespace) {
        // Fallbacks are cached too, so a failed loader lookup is made only once per namespace.
        return MOD_NAMES.computeIfAbsent(namespace, id -> {
            try {
                return SlatePlatform.get().modInfo(id)
                        .map(m -> m.name() == null || m.name().isBlank() ? pretty(id) : m.name())
                        .orElseGet(() -> pretty(id));
            } catch (RuntimeException e) {
                return pretty(id); // loader lookup failed: fall back to the prettified id
            }
        });
    }

    /** {@code used_pickaxe} becomes "Used Pickaxe". Last resort. */
    public static String pretty(String key) {
        StringBuilder out = new StringBuilder(key.length());
        boolean up = true;
        for (char c : key.toCharArray()) {
            // Separators become spaces and capitalise what follows: "minecraft:used_pickaxe"
            // becomes "Minecraft Used Pickaxe". Repeated separators leave repeated spaces.
            if (c == '_' || c == '/' || c == ':' || c == '.') { out.append(' '); up = true; }
            else { out.append(up ? Character.toUpperCase(c) : c); up = false; }
        }
        return out.toString();
    }

    private static String strip(String key) {
        // "walk_one_cm" becomes "walk"; other keys are returned unchanged.
        return key.endsWith("_one_cm") ? key.substring(0, key.length() - "_one_cm".length()) : key;
    }

    private StatNames() {}
}

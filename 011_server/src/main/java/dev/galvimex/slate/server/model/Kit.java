package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A set of items the server hands out. */
public final class Kit {

    public static final int ID_MAX = 24;
    public static final int NAME_MAX = 32;

    /** The name a player asks for. */
    public String id = "";

    /** What the kit reads as on the menu. */
    public String name = "";

    /** An item id, or empty for the stock icon. */
    public String icon = "";

    /** What the kit is made of, one entry per line. */
    public List<String> items = new ArrayList<>();

    /** Seconds between two givings. Zero for none. */
    public int cooldownSeconds = 0;

    /** Given once per player, ever. */
    public boolean oneTime = false;

    /** Given to a player the first time they join. */
    public boolean firstJoin = false;

    /** Whether the kit is restricted. */
    public boolean restricted = false;

    /** The permission node that gates this kit. */
    public String node() {
        // Lower-casing with Locale.ROOT makes "Starter" and "starter" share one node, whatever the
        // server's locale.
        return "slate_server.kit.use." + id.toLowerCase(Locale.ROOT);
    }

    /** A kit as the menu shows it: with what is in it, and the moment it is yours again. */
    public static final class View {

        public String id = "";
        public String name = "";
        public String icon = "";
        public List<Entry> contents = new ArrayList<>();

        /** Wall time at which it is available again. */
        public long readyAt;

        /** One kind of item, by id and count. */
        public static final class Entry {
            public String item = "minecraft:air";
            public int count = 1;
        }

        public View sanitize() {
            if (id == null) id = "";
            // Only a null name falls back to the id; a blank one is kept, unlike Kit.sanitize.
            if (name == null) name = id;
            if (icon == null) icon = "";
            if (contents == null) contents = new ArrayList<>();
            contents.removeIf(e -> e == null || e.item == null);
            return this;
        }
    }

    /** Repairs a kit loaded from disk or off the wire. Never throws. */
    public Kit sanitize() {
        if (id == null) id = "";
        // A blank name reads as the id on the menu.
        if (name == null || name.isBlank()) name = id;
        if (icon == null) icon = "";
        if (items == null) items = new ArrayList<>();
        items.removeIf(s -> s == null || s.isBlank());
        // A negative cooldown is clamped to zero, which means no cooldown.
        if (cooldownSeconds < 0) cooldownSeconds = 0;
        return this;
    }
}

/*
 * Renders one Discord message twice for the game. The vanilla text is the tag, name, reply prefix,
 * content and link chips. The structured translatable line carries a source sign, the tag, the
 * name and a Slate tree in which up to three fetched images become inline blob tokens. Author,
 * roles and colour come from DiscordCache. Mention, role and channel names resolve through
 * names(), which looks in the message's own mentions array before the cache. Each inline image is
 * paired with a fresh ServerBlobs id as a Relay and returned in the Line next to both texts.
 */
package dev.galvimex.slate.bridge.game;

import com.google.gson.JsonObject;

import dev.galvimex.slate.bridge.BridgeConfig;
import dev.galvimex.slate.bridge.discord.DiscordCache;
import dev.galvimex.slate.bridge.discord.Js;
import dev.galvimex.slate.core.media.Attachment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a Discord message into pieces of styled text for the game. Nothing here touches
 * Discord or the game; the output is plain data.
 */
public final class ToMinecraft {
    /**
     * RGB colours: BLURPLE for the tag and the bot marker, NAME as the default author colour,
     * MUTED for secondary text.
     */
    public static final int BLURPLE = 0x7984F5;

    public static final int NAME = 0xffffff;

    public static final int MUTED = 0x9A9DA3;

    /** Translation key marking a Discord-bridged line. */
    public static final String LINE_KEY = "slate_bridge.line";

    /** The line's fallback format: `[tag] channel name: text`; the first argument, the source sign, is left out. */
    public static final String LINE_FORMAT = "%2$s%3$s: %4$s";

    /**
     * Image bytes to hand over under id; gif is copied from the fetched item.
     */
    public record Relay(String id, byte[] bytes, boolean gif) {
    }

    /**
     * One message, told two ways, so the same Discord line can render plain words for a
     * client with no bridge mod and the structured form for one that has it.
     */
    public record Line(class_2561 vanilla, class_2561 slate, List<Relay> relays,
                       @Nullable Avatars.Avatar avatar, String author) {
        public @Nullable Avatars.Avatar avatar() {
            return avatar;
        }
    }

    public static Line build(JsonObject message, BridgeConfig cfg, DiscordCache cache,
                             List<DiscordMedia.Fetched> fetched, String channelLabel, String guildName,
                             @Nullable Avatars.Avatar avatar) {
        var author = Js.obj(message, "author");
        var member = Js.obj(message, "member");
        var who = cache.author(author, member);
        boolean bot = Js.bool(author, "bot");

        // A blank display name falls back to "Discord user". That value is also used for the click
        // text and as the Line's author.
        String display = who.display().isEmpty() ? "Discord user" : who.display();
        List<String> roleIds = new ArrayList<>();
        // Only primitive entries of member.roles are kept. color is 0 when roleColors is off, and
        // 0 later means the NAME colour.
        for (var e : Js.arr(member, "roles")) if (e.isJsonPrimitive()) roleIds.add(e.getAsString());
        int color = cfg.roleColors ? cache.color(roleIds) : 0;
        var top = cache.topRole(roleIds);

        var names = names(message, cache);

        var tag = class_2561.method_43473();
        String channel = channelLabel.isEmpty() ? "" : channelLabel;
        // The bracketed tag appears only for a non-blank cfg.tag. Its hover reads "Discord", then
        // the guild and channel when known, joined by middle dots.
        if (!cfg.tag.isBlank()) {
            var hover = class_2561.method_43470("Discord"
                    + (guildName.isEmpty() ? "" : " \u00b7 " + guildName)
                    + (channel.isEmpty() ? "" : " \u00b7 " + channel));
            tag.method_10852(class_2561.method_43470("[" + DiscordText.clean(cfg.tag).replace("\n", " ")
                            + "] ").method_27696(class_2583.field_24360.method_36139(BLURPLE)
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, hover))));
        }
        // The channel label is added in MUTED even when no tag is configured.
        if (!channel.isEmpty()) {
            tag.method_10852(class_2561.method_43470(channel + " ")
                    .method_27696(class_2583.field_24360.method_36139(MUTED)));
        }

        // The hover starts with the bold display name. Optional lines follow for the @username
        // when it differs, the top role in its own colour (MUTED when that is 0) and a bot marker,
        // each with bold turned off.
        var hover = class_2561.method_43470(display).method_27696(class_2583.field_24360.method_10982(true));
        if (!who.username().isEmpty() && !who.username().equals(display)) {
            hover.method_10852(class_2561.method_43470("\n@" + who.username())
                    .method_27696(class_2583.field_24360.method_10982(false).method_36139(MUTED)));
        }
        if (top != null) {
            hover.method_10852(class_2561.method_43470("\n" + top.name())
                    .method_27696(class_2583.field_24360.method_10982(false)
                            .method_36139(top.color() != 0 ? top.color() : MUTED)));
        }
        if (bot) {
            hover.method_10852(class_2561.method_43470("\nbot")
                    .method_27696(class_2583.field_24360.method_10982(false).method_36139(BLURPLE)));
        }
        // Newlines in the name are flattened so it stays on one line; the click value is "@" +
        // display + " ".
        var name = class_2561.method_43470(DiscordText.clean(display).replace("\n", " "))
                .method_27696(class_2583.field_24360.method_36139(color != 0 ? color : NAME)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, hover))
                        .method_10958(new class_2558(class_2558.class_2559.field_11745,
                                "@" + display + " ")));

        class_2561 reply = reply(message, cache, names);

        String content = Js.str(message, "content");
        List<Relay> relays = new ArrayList<>();
        var shown = new ArrayList<DiscordMedia.Fetched>();
        int inline = 0;
        // Every fetched item keeps a slot in relays, null when it has no bytes or three images are
        // already inline, so relays and shown stay index-aligned. For example, four fetched images
        // give three relays and one null slot.
        for (var f : fetched) {
            if (f.bytes() != null && inline < 3) {
                relays.add(new Relay(ServerBlobs.newId(), f.bytes(), f.gif()));
                inline++;
            } else {
                relays.add(null);
            }
            shown.add(f);
        }

        // A message that is only a link to its own media shows just the chip in the vanilla
        // line. The Slate line drops links to relayed media and videos, which are shown apart.
        String vanillaText = content;
        String slateText = content;
        for (int i = 0; i < shown.size(); i++) {
            var item = shown.get(i).item();
            // When the whole content is just this item's link, the vanilla text is dropped and the
            // item's chip stands in for it.
            if (content.trim().equals(item.link())) vanillaText = "";
            if (relays.get(i) != null || item.kind() == DiscordMedia.Kind.VIDEO) {
                // Each link is replaced by a space to keep neighbouring words apart; the next line
                // folds the extra spaces.
                slateText = slateText.replace(item.link(), " ");
            }
        }
        slateText = slateText.replaceAll(" {2,}", " ").trim();

        // The vanilla line always starts with tag, name and a muted ": ".
        var vanilla = class_2561.method_43473()
                .method_10852(tag).method_10852(name)
                .method_10852(class_2561.method_43470(": ").method_27696(class_2583.field_24360
                        .method_36139(MUTED)));
        var slate = class_2561.method_43473();
        // The same reply component goes into both trees.
        if (reply != null) {
            vanilla.method_10852(reply);
            slate.method_10852(reply);
        }
        if (!vanillaText.isBlank()) {
            vanilla.method_10852(DiscordText.render(vanillaText, names, cfg.maxLines));
        }
        if (!slateText.isBlank()) {
            slate.method_10852(DiscordText.render(slateText, names, cfg.maxLines));
        }
        // vw and sw record whether something already follows the prefix, so a space is inserted
        // only between pieces and never before the first.
        boolean vw = !vanillaText.isBlank();
        boolean sw = !slateText.isBlank();
        for (int i = 0; i < shown.size(); i++) {
            var item = shown.get(i).item();
            Relay relay = relays.get(i);
            // The vanilla line gets a chip for each item whose link is not already visible in its
            // own text.
            if (!vanillaText.contains(item.link())) {
                if (vw) vanilla.method_27693(" ");
                vanilla.method_10852(chip(item));
                vw = true;
            }
            if (sw) slate.method_27693(" ");
            // In the Slate tree, relayed images become blob tokens, videos become bare links and
            // everything else becomes a chip.
            if (relay != null) {
                // Inline image token pointing at the relayed blob.
                slate.method_10852(class_2561.method_43470(
                        Attachment.token(Attachment.Kind.IMAGE_BLOB, relay.id(), 0)));
            } else if (item.kind() == DiscordMedia.Kind.VIDEO) {
                slate.method_10852(DiscordText.link(item.link(), item.link(), class_2583.field_24360));
            } else {
                slate.method_10852(chip(item));
            }
            sw = true;
        }

        // Source sign: `discord;<avatar-id>;<rgb hex>`.
        String sign = "discord;" + (avatar == null ? "-" : avatar.id())
                + ";" + Integer.toHexString(color & 0xffffff);
        // The fourth argument carries the Slate tree (see {@link #LINE_KEY}); the fallback
        // format shows tag, name and that tree but leaves the sign out.
        var structured = class_2561.method_48322(LINE_KEY, LINE_FORMAT,
                class_2561.method_43470(sign), tag, name, slate);
        // The sign holds the avatar id, or "-" without one, and the colour in lower-case hex
        // without padding: 0x5CB176 gives "5cb176" and 0 gives "0". Only the non-null relays are
        // returned, so their positions no longer match the fetched list.
        return new Line(vanilla, structured, nonNull(relays), avatar, display);
    }

    /** The relays without the empty slots. */
    private static List<Relay> nonNull(List<Relay> relays) {
        // Drops the null slots while keeping the order of the relayed images.
        var out = new ArrayList<Relay>();
        for (var r : relays) {
            if (r != null) out.add(r);
        }
        return out;
    }

    /** A prefix naming who the message replies to, with the quoted message on hover. */
    static @Nullable class_2561 reply(JsonObject message, DiscordCache cache, DiscordText.Names names) {
        // Without a referenced message there is at most a bare arrow; with one, the prefix names
        // its author.
        var ref = Js.obj(message, "referenced_message");
        if (ref == null) {
            // A reply-type message without its referenced message still gets the arrow.
            if (Js.num(message, "type", 0L) == 19L) {
                return class_2561.method_43470("\u21AA ").method_27696(class_2583.field_24360
                        .method_36139(MUTED));
            }
            return null;
        }
        var author = Js.obj(ref, "author");
        var member = Js.obj(ref, "member");
        // The quoted author's name falls back from member nick to global_name to username, then
        // "?".
        String name = Js.str(member, "nick");
        if (name.isEmpty()) name = Js.str(author, "global_name");
        if (name.isEmpty()) name = Js.str(author, "username");
        if (name.isEmpty()) name = "?";
        String content = Js.str(ref, "content");
        var hover = class_2561.method_43470(name).method_27696(class_2583.field_24360.method_10982(true));
        // Quoted content is rendered with 4 in the place where build passes cfg.maxLines; with no
        // text but attachments, the hover shows "[attachment]".
        if (!content.isBlank()) {
            hover.method_10852(class_2561.method_43470("\n").method_27696(class_2583.field_24360.method_10982(false)))
                    .method_10852(DiscordText.render(content, names, 4)
                            .method_27696(class_2583.field_24360.method_10982(false)));
        } else if (!Js.arr(ref, "attachments").isEmpty()) {
            hover.method_10852(class_2561.method_43470("\n[attachment]").method_27696(class_2583.field_24360
                    .method_10982(false).method_36139(MUTED)));
        }
        return class_2561.method_43470("\u21AA @" + DiscordText.clean(name).replace("\n", " ") + " ")
                .method_27696(class_2583.field_24360.method_36139(MUTED)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, hover)));
    }

    /** A clickable chip that opens a media item's link. */
    static class_2561 chip(DiscordMedia.Item item) {
        // Names over 40 characters keep their first 37 plus "...".
        String name = item.name().length() > 40 ? item.name().substring(0, 37) + "..." : item.name();
        // The label is chosen by kind; spoiler images show no name, and any kind not listed is
        // labelled as a file.
        var label = switch (item.kind()) {
            case GIF -> class_2561.method_48321("slate_bridge.chip.gif", "[GIF]");
            case IMAGE -> item.spoiler()
                    ? class_2561.method_48321("slate_bridge.chip.spoiler", "[spoiler]")
                    : class_2561.method_48322("slate_bridge.chip.image", "[image: %s]", name);
            case VIDEO -> class_2561.method_48322("slate_bridge.chip.video", "[video: %s]", name);
            case STICKER -> class_2561.method_48322("slate_bridge.chip.sticker", "[sticker: %s]", name);
            default -> class_2561.method_48322("slate_bridge.chip.file", "[file: %s]", name);
        };
        String url = item.link();
        var hover = class_2561.method_48321("slate_bridge.chip.open", "Open in your browser");
        // The hover shows the link, cut to 117 characters plus "..." when longer than 120.
        hover.method_10852(class_2561.method_43470("\n" + (url.length() > 120 ? url.substring(0, 117) + "..." : url))
                .method_27696(class_2583.field_24360.method_36139(MUTED)));
        // The chip is light blue, is given method_30938(false), and carries the item's link as its
        // click value.
        return label.method_27696(class_2583.field_24360.method_36139(0x8AB4F8).method_30938(false)
                .method_10958(new class_2558(class_2558.class_2559.field_11749, url))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, hover)));
    }

    /** Name lookups for a message, falling back to the cache for unseen ids. */
    static DiscordText.Names names(JsonObject message, DiscordCache cache) {
        // Lookups are created per message, so user names prefer the nick and names given in that
        // message's mentions.
        return new DiscordText.Names() {
            public String user(String id) {
                // A mentioned user found in the message resolves to nick, then global_name, then
                // username, without consulting the cache.
                for (var e : Js.arr(message, "mentions")) {
                    var u = Js.obj(e);
                    if (u != null && id.equals(Js.str(u, "id"))) {
                        var m = Js.obj(u, "member");
                        return !Js.str(m, "nick").isEmpty() ? Js.str(m, "nick")
                                : !Js.str(u, "global_name").isEmpty() ? Js.str(u, "global_name")
                                : Js.str(u, "username");
                    }
                }
                // Ids missing from the mentions array fall back to the cached member's display
                // name, or "" when unknown.
                var m = cache.member(id);
                return m == null ? "" : m.display();
            }

            public DiscordText.RoleName role(String id) {
                var r = cache.role(id);
                // Unknown role ids give null, and unknown channel ids give "".
                return r == null ? null : new DiscordText.RoleName(r.name(), r.color());
            }

            public String channel(String id) {
                var c = cache.channel(id);
                return c == null ? "" : c.name();
            }
        };
    }

    private ToMinecraft() {
    }
}

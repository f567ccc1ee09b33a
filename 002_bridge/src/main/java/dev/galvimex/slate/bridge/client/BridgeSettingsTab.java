/*
 * Builds the client-side Discord settings tab for the bridge and binds its controls to
 * BridgeConfig. register adds the tab to the multiplayer page, along with a reload hook and a
 * screen factory. sections builds bot, to-Discord and to-Minecraft groups of bindings. Their
 * getters read BridgeConfig.get() each time they are called, and their setters go through edit,
 * which changes and re-sanitizes the config inside the file's update. The status and token rows
 * compute display text from the live Bridge runtime and from the stored or environment token. The
 * paste action checks the pasted value against a pattern before it stores it.
 */
package dev.galvimex.slate.bridge.client;

import dev.galvimex.slate.bridge.Bridge;
import dev.galvimex.slate.bridge.BridgeConfig;
import dev.galvimex.slate.bridge.BridgeRuntime;
import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.option.OptionValues;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.widget.SlateToasts;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class BridgeSettingsTab {

    public static final String TAB_ID = "discord";

    /**
     * A fresh config used only as the source of each binding's default value, so defaults are the
     * field initialisers of BridgeConfig.
     */
    private static final BridgeConfig DEFAULTS = new BridgeConfig();

    /**
     * Three dot-separated runs of letters, digits, underscores or hyphens, at least 20, 4 and 20
     * characters long; pasteToken rejects anything else before storing.
     */
    private static final Pattern TOKEN =
            Pattern.compile("^[A-Za-z0-9_\\-]{20,}\\.[A-Za-z0-9_\\-]{4,}\\.[A-Za-z0-9_\\-]{20,}$");

    private static final String GUIDE =
            "https://github.com/example-user/example-repo/blob/main/docs/bridge.md";

    public static void register() {
        SettingsTabs.register("multiplayer", new SettingsTabs.Tab(
                TAB_ID, class_2561.method_43471("slate_bridge.settings.tab"), Icon.LINK,
                BridgeSettingsTab::sections, 140));
        // The reload hook named "bridge" re-reads and re-sanitizes the config through
        // BridgeConfig.reload.
        SlateConfigApi.registerReloadHook("bridge", BridgeConfig::reload);
        // Maps this action key to a factory that opens the config hub at multiplayer/discord, with
        // the given screen passed to SlateConfigApi.hub.
        CoreActions.SCREEN_FACTORIES.put(
                "slate_config:hub/multiplayer/discord",
                (Function<class_437, class_437>) p -> SlateConfigApi.hub(
                        p, "multiplayer/discord"));
    }

    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();

        Section bot = new Section("bot", text("section.bot"), text("section.bot.about"));
        // INFO rows show the getter's result: a class_2561 passes through unchanged, and anything
        // else is wrapped as literal text via String.valueOf.
        bot.add(Binding.of("slate_bridge:status", OptionType.INFO, text("status"))
                .tooltip(text("status.tip"))
                .getter(BridgeSettingsTab::status)
                .format(v -> v instanceof class_2561 t ? t : class_2561.method_43470(String.valueOf((Object) v)))
                .searchWords("bridge discord status"));
        bot.add(bool("enabled", c -> c.enabled, (c, v) -> c.enabled = v));
        bot.add(Binding.of("slate_bridge:token", OptionType.INFO, text("token"))
                .tooltip(text("token.tip"))
                .getter(BridgeSettingsTab::tokenState)
                .format(v -> v instanceof class_2561 t ? t : class_2561.method_43470(String.valueOf((Object) v)))
                .searchWords("bridge discord bot token"));
        bot.add(Binding.of("slate_bridge:token_paste", OptionType.ACTION, text("token.paste"))
                .tooltip(text("token.paste.tip"))
                .action(text("token.paste.button"), BridgeSettingsTab::pasteToken)
                .actionIcon(Icon.COPY)
                .searchWords("bridge discord bot token paste"));
        // Disabled while the stored token is blank, so a token supplied only by the environment
        // cannot be cleared here; the token is non-null because sanitize replaces null with empty.
        bot.add(Binding.of("slate_bridge:token_clear", OptionType.ACTION, text("token.clear"))
                .tooltip(text("token.clear.tip"))
                .action(text("token.clear.button"), () -> edit(c -> c.token = ""))
                .actionIcon(Icon.TRASH)
                .enabledIf(() -> !BridgeConfig.get().token.isBlank())
                .searchWords("bridge discord bot token clear"));
        // The getter hands the editor a copy; the setter stores the edited list as given, and
        // edit's sanitize then reduces it to unique digit-only ids, so an entry "abc" disappears
        // once saved.
        bot.add(Binding.of("slate_bridge:channels", OptionType.LIST, text("channels"))
                .tooltip(text("channels.tip"))
                .getter(() -> new ArrayList<String>(BridgeConfig.get().channels))
                .setter(v -> edit(c -> c.channels = new ArrayList<String>(OptionValues.asList(v))))
                .def(List.<String>of())
                .searchWords("bridge discord channel id"));
        bot.add(Binding.of("slate_bridge:event_channels", OptionType.LIST, text("eventChannels"))
                .tooltip(text("eventChannels.tip"))
                .getter(() -> new ArrayList<String>(BridgeConfig.get().eventChannels))
                .setter(v -> edit(c -> c.eventChannels = new ArrayList<String>(OptionValues.asList(v))))
                .def(List.<String>of())
                .searchWords("bridge discord events channel id"));
        // One choice for each Integrated constant, with label keys such as integrated.lan.
        List<Choice> when = new ArrayList<>();
        for (BridgeConfig.Integrated i : BridgeConfig.Integrated.values()) {
            when.add(new Choice(i.name(), text("integrated." + i.name().toLowerCase(Locale.ROOT))));
        }
        // The getter shows integrated().name() rather than the raw field, so unrecognised stored
        // text appears as ALWAYS.
        bot.add(Binding.of("slate_bridge:integrated", OptionType.CHOICE, text("integrated"))
                .tooltip(text("integrated.tip"))
                .choices(when)
                .getter(() -> BridgeConfig.get().integrated().name())
                .setter(v -> edit(c -> c.integratedServer = OptionValues.asString(v)))
                .def(DEFAULTS.integratedServer)
                .searchWords("bridge discord singleplayer lan"));
        // Enabled under the same condition that reconnect checks: method_1576 must return
        // non-null.
        bot.add(Binding.of("slate_bridge:reconnect", OptionType.ACTION, text("reconnect"))
                .tooltip(text("reconnect.tip"))
                .action(text("reconnect.button"), BridgeSettingsTab::reconnect)
                .actionIcon(Icon.REFRESH)
                .enabledIf(() -> class_310.method_1551().method_1576() != null)
                .searchWords("bridge discord reconnect reload"));
        bot.add(Binding.of("slate_bridge:guide", OptionType.ACTION, text("guide"))
                .tooltip(text("guide.tip"))
                .action(text("guide.button"),
                        () -> SlatePlatform.get().openUri(URI.create(GUIDE)))
                .actionIcon(Icon.EXTERNAL)
                .searchWords("bridge discord setup guide help"));
        out.add(bot);

        Section toDiscord = new Section("to_discord", text("section.to_discord"),
                text("section.to_discord.about"));
        toDiscord.add(bool("chatToDiscord", c -> c.chatToDiscord, (c, v) -> c.chatToDiscord = v));
        toDiscord.add(bool("mediaToDiscord", c -> c.mediaToDiscord, (c, v) -> c.mediaToDiscord = v));
        toDiscord.add(bool("filesToDiscord", c -> c.filesToDiscord, (c, v) -> c.filesToDiscord = v));
        toDiscord.add(bool("mentionDiscordUsers", c -> c.mentionDiscordUsers,
                (c, v) -> c.mentionDiscordUsers = v));
        toDiscord.add(bool("joinLeave", c -> c.joinLeave, (c, v) -> c.joinLeave = v));
        toDiscord.add(bool("deaths", c -> c.deaths, (c, v) -> c.deaths = v));
        toDiscord.add(bool("advancements", c -> c.advancements, (c, v) -> c.advancements = v));
        toDiscord.add(bool("serverStartStop", c -> c.serverStartStop,
                (c, v) -> c.serverStartStop = v));
        out.add(toDiscord);

        Section toMinecraft = new Section("to_minecraft", text("section.to_minecraft"),
                text("section.to_minecraft.about"));
        toMinecraft.add(bool("chatToMinecraft", c -> c.chatToMinecraft,
                (c, v) -> c.chatToMinecraft = v));
        toMinecraft.add(bool("mediaToMinecraft", c -> c.mediaToMinecraft,
                (c, v) -> c.mediaToMinecraft = v));
        toMinecraft.add(bool("roleColors", c -> c.roleColors, (c, v) -> c.roleColors = v));
        toMinecraft.add(bool("ignoreBots", c -> c.ignoreBots, (c, v) -> c.ignoreBots = v));
        toMinecraft.add(Binding.of("slate_bridge:tag", OptionType.STRING, text("tag"))
                .tooltip(text("tag.tip"))
                .getter(() -> BridgeConfig.get().tag)
                .setter(v -> edit(c -> c.tag = OptionValues.asString(v)))
                .def(DEFAULTS.tag)
                .searchWords("bridge discord tag prefix"));
        // The editor offers 1 to 20 in steps of 1, while sanitize clamps stored values separately
        // to 1..30; DEFAULTS.maxLines is passed to asLong as its fallback.
        toMinecraft.add(Binding.of("slate_bridge:maxLines", OptionType.INT, text("maxLines"))
                .tooltip(text("maxLines.tip"))
                .getter(() -> BridgeConfig.get().maxLines)
                .setter(v -> edit(c -> c.maxLines = (int) OptionValues.asLong(v, DEFAULTS.maxLines)))
                .range(1.0, 20.0, 1.0)
                .def(DEFAULTS.maxLines)
                .searchWords("bridge discord lines long"));
        out.add(toMinecraft);

        return out;
    }

    /**
     * The field name supplies the id, label and tooltip key, e.g. "deaths" gives
     * slate_bridge:deaths, slate_bridge.settings.deaths and slate_bridge.settings.deaths.tip;
     * Boolean.TRUE.equals stores any null or non-Boolean value as false.
     */
    private static Binding bool(String field,
            Function<BridgeConfig, Boolean> get, BiConsumer<BridgeConfig, Boolean> put) {
        return Binding.of("slate_bridge:" + field, OptionType.BOOLEAN, text(field))
                .tooltip(text(field + ".tip"))
                .getter(() -> get.apply(BridgeConfig.get()))
                .setter(v -> edit(c -> put.accept(c, Boolean.TRUE.equals(v))))
                .def(get.apply(DEFAULTS))
                .searchWords("bridge discord " + field);
    }

    /**
     * The change is applied to the object held by the config file within its update call and
     * sanitized there, so edited values get the same normalisation as loaded ones.
     */
    private static void edit(Consumer<BridgeConfig> change) {
        BridgeConfig.file().update(c -> {
            change.accept(c);
            c.sanitize();
        });
    }

    /**
     * When method_1576 returns null, reports remote if method_1562 is non-null and no world
     * otherwise. With a non-null result and no live runtime, shows Bridge.notRunning's reason, or
     * off when it gives null. Otherwise it maps the runtime phase, and any phase other than
     * CONNECTED, FAILED or RECONNECTING shows as connecting.
     */
    private static class_2561 status() {
        class_1132 server = class_310.method_1551().method_1576();
        if (server == null) {
            return class_310.method_1551().method_1562() != null
                    ? text("status.remote") : text("status.no_world");
        }
        BridgeRuntime r = Bridge.live();
        if (r == null) {
            String why = Bridge.notRunning();
            return why == null ? text("status.off") : class_2561.method_43470(why);
        }
        return switch (r.phase()) {
            case CONNECTED -> class_2561.method_43469(
                    "slate_bridge.settings.status.connected", new Object[]{r.botName()});
            case FAILED -> class_2561.method_43470(r.problem());
            case RECONNECTING -> class_2561.method_43469(
                    "slate_bridge.settings.status.reconnecting", new Object[]{r.problem()});
            default -> text("status.connecting");
        };
    }

    /**
     * A stored token shows only its last four characters, e.g. "abcdefgh" shows "efgh", and one of
     * four characters or fewer shows none. With no stored token, it reports whether
     * SLATE_BRIDGE_TOKEN is non-blank. Any "Bot " prefix in the stored value is not stripped here.
     */
    private static class_2561 tokenState() {
        String t = BridgeConfig.get().token == null ? "" : BridgeConfig.get().token.trim();
        if (t.isEmpty()) {
            String env = System.getenv("SLATE_BRIDGE_TOKEN");
            return env != null && !env.isBlank() ? text("token.env") : text("token.none");
        }
        return class_2561.method_43469("slate_bridge.settings.token.set",
                new Object[]{t.length() > 4 ? t.substring(t.length() - 4) : ""});
    }

    /**
     * Takes text from field_1774.method_1460, treats null as empty, trims it and strips a leading
     * "Bot " as effectiveToken does. A value that fails TOKEN only triggers a warning toast and
     * changes nothing.
     */
    private static void pasteToken() {
        String clip = class_310.method_1551().field_1774.method_1460();
        if (clip == null) clip = "";
        clip = clip.trim();
        if (clip.startsWith("Bot ")) clip = clip.substring(4).trim();
        if (!TOKEN.matcher(clip).matches()) {
            SlateToasts.show(text("token.paste.bad"), text("token.paste.bad.body"), Icon.WARNING);
            return;
        }
        // Copied into a local that is never reassigned so the lambda below can capture it, since
        // clip is reassigned above.
        String token = clip;
        edit(c -> c.token = token);
        // Called with an empty string only after the token has been stored, just before the
        // confirmation toast.
        class_310.method_1551().field_1774.method_1455("");
        SlateToasts.show(text("token.paste.done"), text("token.paste.done.body"), Icon.CHECK);
    }

    /**
     * Does nothing when method_1576 returns null; otherwise passes Bridge::reload to the server's
     * execute and shows the toast without waiting for the reload's outcome.
     */
    private static void reconnect() {
        class_1132 server = class_310.method_1551().method_1576();
        if (server == null) return;
        server.execute(Bridge::reload);
        SlateToasts.show(text("reconnect.done"), null, Icon.REFRESH);
    }

    /**
     * Every key is prefixed, so text("status") resolves slate_bridge.settings.status.
     */
    private static class_2561 text(String key) {
        return class_2561.method_43471("slate_bridge.settings." + key);
    }

    private BridgeSettingsTab() {}
}

/*
 * Builds a form part that invites a player by name: a text field sits above a five-row list of
 * suggested players. build runs collect once to fill `all`, and each later edit of the field
 * refilters the list, except for edits that choose makes. Choosing a row copies its name into the
 * field. Activating a row also submits through the host, once host has been set. submit invites by
 * id when the typed name matches a suggestion that has one, and by the typed name otherwise, then
 * reports the result to the host. Every method that reads field or list needs build to have run
 * first.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.HintField;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * Form to invite a player by name. It suggests the players of the server and, when Slate
 * Multiplayer is loaded ({@link Modules#isLoaded}), its friends; a freely typed name is
 * invited as well.
 */
public final class InviteForm implements FormPart {

    /**
     * Row pitch in pixels: rows are drawn ROW - 2 = 16 high with a gap of 2, so ROWS of them fill
     * ROW * ROWS = 90 pixels.
     */
    private static final int ROW = 18;
    private static final int ROWS = 5;

    private @Nullable SlateTextField field;
    private @Nullable SlateList<Candidate> list;
    /**
     * All suggestions, sorted by collect; filter shows a subset of them and submit searches them
     * for the typed name.
     */
    private final List<Candidate> all = new ArrayList<>();
    private @Nullable Host host;
    /**
     * Set only while choose writes into the field, so that the onChange handler leaves the list
     * and its selection alone.
     */
    private boolean choosing;

    @Override
    public class_2561 title() {
        return TeamsText.t("invite.title");
    }

    @Override
    public Icon icon() {
        return Icon.INVITE;
    }

    @Override
    public int preferredWidth() {
        return 216;
    }

    @Override
    public int build(int width, Placer placer) {
        // Runs before the list is made so that all.isEmpty() already picks the right empty text
        // below.
        collect();

        field = new HintField(0, 0, width, TeamsText.t("invite.name"))
                .icon(Icon.USER).maxLength(16);
        field.onChange(s -> {
            if (!choosing) {
                filter();
            }
        });
        placer.place(field, 0, 0);

        list = new SlateList<Candidate>(0, 0, width, ROW * ROWS, ROW - 2, new Row())
                .gap(2);
        // "invite.nobody" when there is no suggestion at all, "invite.no_match" when suggestions
        // exist but the search hides them.
        list.emptyText(TeamsText.t(all.isEmpty() ? "invite.nobody" : "invite.no_match"));
        list.onSelect(this::choose);
        list.onActivate(c -> {
            choose(c);
            if (host != null) {
                submit(host);
            }
        });
        // The list starts at y 36, which leaves room under the field for the caption that render
        // draws at y + 25.
        placer.place(list, 0, 36);

        filter();
        // Total height 36 + 18 * 5 = 126.
        return 36 + ROW * ROWS;
    }

    /**
     * Gathers the suggestions: the players of the server (or, in preview, the team owners of
     * the directory), then the friends of Slate Multiplayer, each name once and leaving out
     * members, invited players and oneself. Online candidates come first, then by name.
     */
    private void collect() {
        all.clear();
        TeamData team = TeamsView.team();
        // Lowercased names to leave out. Because taken.add returns false for a name already in the
        // set, each name is suggested once, and the source read first keeps it.
        Set<String> taken = new HashSet<>();
        if (team != null) {
            for (TeamData.Member m : team.members) {
                taken.add(m.name.toLowerCase(Locale.ROOT));
            }
            for (TeamData.Invite i : team.invites) {
                taken.add(i.playerName.toLowerCase(Locale.ROOT));
            }
        }
        // The local player is never suggested.
        taken.add(TeamsView.selfName().toLowerCase(Locale.ROOT));

        class_310 mc = class_310.method_1551();
        // When method_1562 returns null, the team owners of the directory are suggested instead,
        // and only in preview.
        if (mc.method_1562() != null) {
            for (class_640 info : mc.method_1562().method_2880()) {
                String n = info.method_2966().getName();
                if (n != null && !n.isEmpty() && taken.add(n.toLowerCase(Locale.ROOT))) {
                    // Players from this list are always marked as online and not as friends.
                    all.add(new Candidate(n, info.method_2966().getId(), false, true));
                }
            }
        } else if (TeamsView.preview()) {
            // No server to ask: suggest the owners of the teams listed in the directory.
            for (TeamSummary s : TeamsView.directory()) {
                if (!s.ownerName.isEmpty()
                        && taken.add(s.ownerName.toLowerCase(Locale.ROOT))) {
                    all.add(new Candidate(s.ownerName, s.owner, false, true));
                }
            }
        }
        if (Modules.isLoaded("slate_multiplayer")) {
            // Friends keep their own friend and online flags. A friend who was already added from
            // the player list is skipped here, so that friend shows without the friend tag.
            Friends.each(c -> {
                if (taken.add(c.name().toLowerCase(Locale.ROOT))) {
                    all.add(c);
                }
            });
        }
        // Online candidates come before offline ones, then names compare ignoring case; for
        // example, an online "zed" comes before an offline "Amy".
        all.sort((a, b) -> a.online() != b.online()
                ? a.online() ? -1 : 1
                : a.name().compareToIgnoreCase(b.name()));
    }

    private void choose(Candidate c) {
        choosing = true;
        // The flag stays set only around this call, so the change event it fires does not
        // refilter.
        field.method_1852(c.name());
        choosing = false;
    }

    private void filter() {
        // An empty query matches every candidate.
        String q = field.method_1882().trim().toLowerCase(Locale.ROOT);
        List<Candidate> shown = new ArrayList<>();
        for (Candidate c : all) {
            if (q.isEmpty() || c.name().toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(c);
            }
        }
        // Those who start with the search, then those who contain it.
        shown.sort((a, b) -> Boolean.compare(
                !a.name().toLowerCase(Locale.ROOT).startsWith(q),
                !b.name().toLowerCase(Locale.ROOT).startsWith(q)));
        // Whenever the shown items are replaced, the selection is cleared.
        list.clearSelection();
        list.items(shown);
        list.emptyText(TeamsText.t(all.isEmpty() ? "invite.nobody" : "invite.no_match"));
    }

    @Override
    public void render(class_332 g, int x, int y, int width, float alpha,
                       int mouseX, int mouseY) {
        // The caption goes between the field at y 0 and the list at y 36.
        TeamsDraw.text(g, TeamsText.t("invite.suggestions"), x,
                y + 25, TeamsDraw.caption(), alpha);
    }

    @Override
    public class_2561 submitLabel() {
        return TeamsText.t("invite.submit");
    }

    @Override
    public boolean ready() {
        return !field.method_1882().isBlank();
    }

    @Override
    public void submit(Host host) {
        String typed = field.method_1882().trim();
        if (typed.isEmpty()) {
            return;
        }
        // A name matching a suggestion invites that player by id.
        Candidate known = null;
        for (Candidate c : all) {
            if (c.name().equalsIgnoreCase(typed)) {
                known = c;
                break;
            }
        }
        // On failure the host gets the reason; on success the message uses the name as typed, for
        // example "alex" even when the suggestion was "Alex", and then the host is finished.
        Consumer<TeamsNet.Result> then = result -> {
            if (!result.ok()) {
                host.fail(TeamFlows.reason(result));
                return;
            }
            TeamFlows.tell(TeamsText.t("invite.sent", typed));
            host.done();
        };
        // Candidates without an id, such as friends whose uuid field held no UUID, are invited by
        // name.
        if (known != null && known.id() != null) {
            TeamActions.invite(known.id(), then);
        } else {
            TeamActions.invite(typed, then);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The down and up arrows move through the suggestions.
        if ((keyCode == 264 || keyCode == 265)
                && !list.items().isEmpty()) {
            // The list handles the arrow key only when it has rows to move through.
            return list.method_25404(keyCode, scanCode, modifiers);
        }
        // Other keys are not consumed.
        return false;
    }

    /**
     * Sets the host used to submit when a suggestion is activated.
     */
    public InviteForm host(Host host) {
        this.host = host;
        return this;
    }

    @Override
    public @Nullable class_339 firstFocus() {
        return field;
    }

    /** A suggested player; the id is null when it is not known. */
    private record Candidate(String name, @Nullable UUID id,
                             boolean friend, boolean online) {

        @Nullable
        public UUID id() {
            return id;
        }
    }

    private static final class Row implements SlateList.RowRenderer<Candidate> {

        @Override
        public void render(class_332 g, Candidate c, int index,
                           int x, int y, int w, int h, boolean hovered,
                           boolean selected, int mouseX, int mouseY) {
            Palette p = Theme.current().palette();
            // A candidate without an id gets a UUID built from the hash of its name, so the same
            // name always gets the same head.
            TeamsDraw.head(g, c.id() == null
                            ? new UUID(0, c.name().hashCode()) : c.id(),
                    c.name(), x + 4, y + (h - 10) / 2,
                    10, null, 1f);

            class_2561 tag = TeamsText.t(c.friend() ? "invite.friend" : "invite.online");
            int tagW = SlateDraw.width(tag);
            // The name starts at x + 18 and is cut so that it does not reach the tag or the friend
            // icon; for example, w 200 and tagW 30 leave 128 pixels.
            TeamsDraw.textFit(g, class_2561.method_43470(c.name()),
                    x + 18, y + (h - 8) / 2,
                    w - 30 - tagW - 12,
                    !hovered && !selected ? p.textMuted() : p.text(), 1f);
            if (c.friend()) {
                // The friend icon is drawn just left of the right-aligned tag.
                Icons.draw(g, Icon.FRIENDS, x + w - tagW - 16,
                        y + (h - 8) / 2, 8, p.textDim());
            }
            TeamsDraw.textRight(g, tag, x + w - 5,
                    y + (h - 8) / 2, TeamsDraw.caption(), 1f);
        }
    }

    /**
     * Reads the friends of Slate Multiplayer by reflection, so that Teams does not depend on
     * that mod. When they cannot be read, this is logged at debug level.
     */
    private static final class Friends {

        /**
         * Any reflective or runtime failure ends the loop and is logged. Candidates already passed
         * to out stay passed, and a result of friends that is not a Collection yields none. online
         * counts only when it returns Boolean.TRUE, so null gives offline. The fields are looked
         * up again on each friend's own class.
         */
        static void each(Consumer<Candidate> out) {
            try {
                Class<?> client = Class.forName("dev.galvimex.slate.multiplayer.client.SocialClient");
                Object social = client.getMethod("get").invoke(null);
                Object friends = client.getMethod("friends").invoke(social);
                if (!(friends instanceof Collection<?> c)) {
                    return;
                }
                for (Object f : c) {
                    Field uuid = f.getClass().getField("uuid");
                    Field name = f.getClass().getField("name");
                    Method online = f.getClass().getMethod("online");
                    Object n = name.get(f);
                    Object id = uuid.get(f);
                    if (n instanceof String s && !s.isEmpty()) {
                        out.accept(new Candidate(s,
                                id instanceof UUID u ? u : null, true,
                                Boolean.TRUE.equals(online.invoke(f))));
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                SlateTeams.LOGGER.debug("[Slate Teams] the friends of Slate Multiplayer "
                        + "could not be read: {}", e.toString());
            }
        }
    }
}

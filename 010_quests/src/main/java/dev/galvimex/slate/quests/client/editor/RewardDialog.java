/*
 * Edits one quest reward in a dialog, working on a draft obtained from Kinds.copy and passing
 * onDone a tidied copy only when the primary button submits; cancel just closes. fill lays out the
 * form from draft.type: the type dropdown changes the type and calls rebuild, and a switch picks
 * the fields for that type. The composite kinds choice, random and all list their children through
 * choices, where each row or menu entry opens a nested RewardDialog one level deeper whose onDone
 * writes back into draft.choices and rebuilds. Depth decides which kinds the dropdown offers and
 * whether the top-level toggles appear.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class RewardDialog extends EditorDialog {

    /// Nesting depth from which the choice kinds are left out of the type dropdown.
    private static final int DEEPEST = 2;

    /**
     * Every field callback writes into this draft, and submit hands onDone a copy of it, so the
     * reward passed to the constructor is never assigned to here.
     */
    private final Reward draft;
    private final boolean weighted;
    private final int depth;
    private final Consumer<Reward> onDone;
    /**
     * When set by only, this list replaces the depth-based kind list entirely.
     */
    private @Nullable List<String> only;

    /**
     * depth is 0 for a top-level reward and one more for each nested choice dialog; weighted makes
     * the weight field appear and is passed as true by choices only for children of a random
     * reward.
     */
    RewardDialog(Reward reward, boolean fresh, boolean weighted, int depth, Consumer<Reward> onDone) {
        // The title key uses the choice wording for any nested dialog (depth above 0) and picks
        // new or edit from fresh.
        super(Tr.t(depth > 0
                ? fresh ? "reward.choice.new" : "reward.choice.edit"
                : fresh ? "reward.new" : "reward.edit"), Icon.STAR_FILLED, 260);
        this.draft = Kinds.copy(reward);
        this.weighted = weighted;
        this.depth = depth;
        this.onDone = onDone;
        button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        button(Tr.t(fresh ? "dialog.add" : "dialog.done"), SlateButton.Variant.PRIMARY, this::submit);
    }

    @Override
    protected void submit() {
        // Flushes the form when one exists before closing, and only then calls onDone, so onDone
        // receives tidy applied to a copy of the draft rather than the draft that this dialog
        // keeps.
        if (form != null) form.flush();
        close();
        onDone.accept(Kinds.tidy(Kinds.copy(draft)));
    }

    Reward draftForTest() {
        return draft;
    }

    /// Limits the type dropdown to the given kinds.
    RewardDialog only(String... kinds) {
        // List.of rejects a null kind with a NullPointerException.
        only = List.of(kinds);
        return this;
    }

    /**
     * Worked example: a top-level reward (depth 0) and its child (depth 1) get the full
     * Kinds.REWARDS list, while a grandchild (depth 2) gets it minus choice, random and all, which
     * stops nesting deeper through the dropdown.
     */
    private List<String> kinds() {
        if (only != null) return only;
        if (depth < DEEPEST) return Kinds.REWARDS;
        List<String> flat = new ArrayList<>(Kinds.REWARDS);
        flat.remove("choice");
        flat.remove("random");
        flat.remove("all");
        return flat;
    }

    @Override
    protected void fill(Form f) {
        f.row(new Bits.Reading(f.width, () -> QuestIcons.of(draft), () -> QuestText.label(draft)));

        // Changing the type keeps every other draft field as it was and calls rebuild, because the
        // fields shown below depend on draft.type.
        f.dropdown("reward.type", kinds(), draft.type, type -> Tr.value("reward", type), type -> {
            draft.type = type;
            rebuild();
        });

        // Any type not named in a case, including an unknown one, falls to the advancement fields
        // in default.
        switch (draft.type) {
            case "item" -> {
                f.first(f.pick("reward.item", draft.item, Pickers.What.GIFT, v -> draft.item = v));
                f.number("reward.count", draft.count, 1L, 1_000_000L, v -> draft.count = v.intValue());
                f.number("reward.bonus", draft.bonus, 0L, 1_000_000L, v -> draft.bonus = v.intValue());
            }
            case "xp" -> {
                f.first(f.number("reward.xp", draft.xp, 0L, 1_000_000_000L, v -> draft.xp = v.intValue()));
                f.toggle("reward.levels", draft.levels, v -> draft.levels = v);
            }
            case "team_xp" -> {
                f.first(f.number("reward.xp", draft.xp, 0L, 1_000_000_000L, v -> draft.xp = v.intValue()));
                f.note(Tr.t("reward.team_xp.note"));
            }
            case "command" -> {
                f.first(f.text("reward.command", draft.command, 4096, v -> draft.command = v));
                f.number("reward.level", draft.level, 0L, 4L, v -> draft.level = v.intValue());
                f.text("reward.said", draft.text, 1024, v -> draft.text = v);
                f.note(Tr.t("reward.command.note"));
            }
            case "loot" -> f.first(f.pick("reward.loot", draft.loot, Pickers.What.LOOT, v -> draft.loot = v));
            case "choice" -> choices(f);
            case "random" -> {
                choices(f);
                f.number("reward.rolls", draft.rolls, 1L, 64L, v -> draft.rolls = v.intValue());
                f.number("reward.empty", draft.empty, 0L, 1_000_000L, v -> draft.empty = v.intValue());
            }
            case "all" -> choices(f);
            case "toast" -> {
                f.first(f.text("reward.text", draft.text, 1024, v -> draft.text = v));
                f.note(Tr.t("reward.toast.note"));
            }
            case "stage" -> {
                f.first(f.text("reward.stage", draft.value, 256, v -> draft.value = v.trim()));
                f.toggle("reward.remove", draft.remove, v -> draft.remove = v);
                f.note(Tr.t("reward.stage.note"));
            }
            case "counter" -> {
                f.first(f.text("reward.counter", draft.value, 256, v -> draft.value = v.trim()));
                f.number("reward.amount", draft.count, 1L, 1_000_000_000L, v -> draft.count = v.intValue());
                f.note(Tr.t("reward.counter.note"));
            }
            case "currency" -> {
                f.first(f.number("reward.amount", draft.count, 1L, 1_000_000_000L, v -> draft.count = v.intValue()));
                f.note(Tr.t("reward.currency.note"));
            }
            case "custom" -> {
                f.first(f.text("reward.name", draft.value, 256, v -> draft.value = v.trim()));
                f.note(Tr.t("reward.custom.note"));
            }
            default -> {
                f.first(f.pick("reward.advancement", draft.advancement, Pickers.What.ADVANCEMENT, v -> draft.advancement = v));
                f.text("reward.criterion", draft.criterion, 256, v -> draft.criterion = v);
            }
        }

        // Only children of a random reward set weighted, and their weights feed the percentages
        // that choices shows.
        if (weighted) f.number("reward.weight", draft.weight, 1L, 1_000_000L, v -> draft.weight = v.intValue());

        // The team, auto, hidden and excluded toggles are offered only on a top-level reward,
        // never inside a choice.
        if (depth == 0) {
            f.toggle("reward.team", draft.team, v -> draft.team = v);
            f.toggle("reward.auto", draft.auto, v -> draft.auto = v);
            f.toggle("reward.hidden", draft.hidden, v -> draft.hidden = v);
            f.toggle("reward.excluded", draft.excluded, v -> draft.excluded = v);
        }

        f.gap(2);
        // Command and loot rewards get a different hint key for the title than the other types.
        f.text("reward.title", draft.title, 256, v -> draft.title = v)
                .hint(Tr.t(draft.is("command") || draft.is("loot")
                        ? "reward.title.hint.needed" : "reward.title.hint"));
        f.icon("reward.icon", draft.icon, Pickers.What.ICON, () -> QuestIcons.of(draft), v -> draft.icon = v);
    }

    /**
     * Lists the children of a choice, random or all reward with edit, move and remove actions, and
     * an add button; every change edits draft.choices in place and calls rebuild.
     */
    private void choices(Form f) {
        boolean random = draft.is("random");
        f.label(Tr.t(random ? "reward.choices.random" : draft.is("all") ? "reward.choices.all" : "reward.choices"));
        if (draft.choices.isEmpty()) f.note(Tr.t("reward.choices.none"));

        // Only random counts the empty weight, and each child counts at least 1. Example: weights
        // 3 and 1 with empty 4 give total 8, shown as Math.round(37.5) = 38% and Math.round(12.5)
        // = 13%, with the remaining share going to empty.
        int total = random ? Math.max(0, draft.empty) : 0;
        for (Reward c : draft.choices) total += Math.max(1, c.weight);

        for (int i = 0; i < draft.choices.size(); i++) {
            // The index is captured per row because the lambdas below run later on click and need
            // a fixed position in draft.choices.
            int at = i;
            Reward c = draft.choices.get(i);
            Component note = random
                    ? Component.literal(Math.round(100f * Math.max(1, c.weight) / Math.max(1, total)) + "%")
                    : null;
            Bits.ListRow row = new Bits.ListRow(f.width, QuestIcons.of(c),
                    QuestText.label(c), note,
                    () -> new RewardDialog(c, false, random, depth + 1, changed -> {
                        draft.choices.set(at, changed);
                        rebuild();
                    }).show());
            // The move-up action is null for the first row and move-down is null for the last, so
            // each swap stays inside the list bounds.
            row.actions(
                    at > 0 ? () -> {
                        Collections.swap(draft.choices, at, at - 1);
                        rebuild();
                    } : null,
                    at < draft.choices.size() - 1 ? () -> {
                        Collections.swap(draft.choices, at, at + 1);
                        rebuild();
                    } : null,
                    () -> {
                        draft.choices.remove(at);
                        rebuild();
                    });
            f.stop("reward.choice." + i, row);
            f.row(row);
        }

        // A one-element array lets the click lambda reach the button that f.button returns; add[0]
        // is assigned before any click can run the lambda.
        SlateButton[] add = new SlateButton[1];
        add[0] = f.button("reward.choice.add", Tr.t("reward.choice.add"), Icon.PLUS, () -> {
            List<MenuPopup.Item> items = new ArrayList<>();
            for (String type : Kinds.REWARDS) {
                // The add menu leaves out choice, random and all at every depth, so new children
                // are always plain rewards; a child can become composite only through its own type
                // dropdown.
                if (type.equals("choice") || type.equals("random") || type.equals("all")) continue;
                items.add(MenuPopup.Item.of(Tr.value("reward", type), Kinds.rewardIcon(type), () ->
                        new RewardDialog(Kinds.reward(type), true, random, depth + 1, made -> {
                            draft.choices.add(made);
                            rebuild();
                        }).show()));
            }
            // The menu opens one pixel below the add button and matches its width.
            Popups.open(new MenuPopup(add[0].getX(), add[0].getY() + add[0].getHeight() + 1, items, add[0].getWidth()));
        });
        // Adding is disabled once the list reaches 64 children.
        add[0].active = draft.choices.size() < 64;
    }
}

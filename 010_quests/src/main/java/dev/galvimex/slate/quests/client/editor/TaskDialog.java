/*
 * Edits one quest task in a dialog, working on a draft obtained from Kinds.copy and passing onDone
 * a tidied copy only when the primary button submits; cancel just closes. fill shows a preview
 * row, a type dropdown that calls rebuild on change, then a switch that picks the fields for
 * draft.type, followed by the optional toggle, title and icon shared by all types. The count
 * helper supplies the shared count field, and here fills a location task from the player's current
 * position.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Task;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class TaskDialog extends EditorDialog {

    /**
     * Field callbacks write into this draft; submit passes a tidied copy of it to onDone.
     */
    private final Task draft;
    private final Consumer<Task> onDone;

    TaskDialog(Task task, boolean fresh, Consumer<Task> onDone) {
        super(Tr.t(fresh ? "task.new" : "task.edit"), Icon.QUEST, 260);
        this.draft = Kinds.copy(task);
        this.onDone = onDone;
        button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        button(Tr.t(fresh ? "dialog.add" : "dialog.done"), SlateButton.Variant.PRIMARY, this::submit);
    }

    @Override
    protected void submit() {
        if (form != null) form.flush();
        close();
        onDone.accept(Kinds.tidy(Kinds.copy(draft)));
    }

    Task draftForTest() {
        return draft;
    }

    @Override
    protected void fill(Form f) {
        f.row(new Bits.Reading(f.width, () -> QuestIcons.of(draft), () -> QuestText.label(draft)));

        // Switching to team resets value to members unless it already holds a team value, because
        // value is shared with the free-text kinds such as stage, counter and custom names.
        f.dropdown("task.type", Kinds.TASKS, draft.type, type -> Tr.value("task", type), type -> {
            draft.type = type;
            if (type.equals("team") && !Kinds.TEAM_VALUES.contains(draft.value)) {
                draft.value = "members";
            }
            rebuild();
        });

        // Any type not named in a case falls to default, which treats value as a custom task name.
        switch (draft.type) {
            case "item" -> {
                f.first(f.pick("task.item", draft.item, Pickers.What.ITEM, v -> draft.item = v));
                count(f);
                f.toggle("task.consume", draft.consume, v -> draft.consume = v);
            }
            case "fluid" -> {
                // The fluid id is trimmed, while the item, block and entity picks are stored as
                // returned.
                f.first(f.pick("task.fluid", draft.fluid, Pickers.What.FLUID, v -> draft.fluid = v.trim()));
                // Fluid amounts are stored in count as a long, up to a trillion, without narrowing
                // to int.
                f.number("task.millibuckets", draft.count, 1L, 1_000_000_000_000L, v -> draft.count = v);
                f.toggle("task.consume", draft.consume, v -> draft.consume = v);
                f.note(Tr.t("task.fluid.note"));
            }
            case "energy" -> {
                f.first(count(f));
                f.note(Tr.t("task.energy.note"));
            }
            case "craft" -> {
                f.first(f.pick("task.item", draft.item, Pickers.What.ITEM, v -> draft.item = v));
                count(f);
            }
            case "stage" -> {
                f.first(f.text("task.stage", draft.value, 256, v -> draft.value = v.trim()));
                f.note(Tr.t("task.stage.note"));
            }
            case "kill" -> {
                f.first(f.pick("task.entity", draft.entity, Pickers.What.MOB, v -> draft.entity = v));
                count(f);
                f.text("task.mobname", draft.name, 256, v -> draft.name = v);
            }
            case "location" -> {
                f.first(f.pick("task.dimension", draft.dimension, Pickers.What.DIMENSION, v -> draft.dimension = v));
                f.pick("task.biome", draft.biome, Pickers.What.BIOME, v -> draft.biome = v);
                f.pick("task.structure", draft.structure, Pickers.What.STRUCTURE, v -> draft.structure = v);
                f.label(Tr.t("task.place"));
                // The three callbacks in the list map in order to x, y and z.
                f.trio(new String[]{"task.x", "task.y", "task.z"},
                        new int[]{draft.x, draft.y, draft.z},
                        List.of(v -> draft.x = v, v -> draft.y = v, v -> draft.z = v));
                f.number("task.radius", draft.radius, 0L, 100_000L, v -> draft.radius = v.intValue());
                f.label(Tr.t("task.box"));
                // Box sizes below zero are clamped to 0 before they are stored.
                f.trio(new String[]{"task.sizeX", "task.sizeY", "task.sizeZ"},
                        new int[]{draft.sizeX, draft.sizeY, draft.sizeZ},
                        List.of(v -> draft.sizeX = Math.max(0, v), v -> draft.sizeY = Math.max(0, v),
                                v -> draft.sizeZ = Math.max(0, v)));
                // The here button is added only when a player exists at fill time; here checks
                // again because it runs later on click.
                if (Minecraft.getInstance().player != null) {
                    f.button("task.here", Tr.t("task.here"), Icon.COMPASS, this::here);
                }
                f.note(Tr.t("task.location.note"));
            }
            case "counter" -> {
                f.first(f.text("task.counter", draft.value, 256, v -> draft.value = v.trim()));
                count(f);
                f.note(Tr.t("task.counter.note"));
            }
            case "break", "place" -> {
                f.first(f.pick("task.block", draft.block, Pickers.What.BLOCK, v -> draft.block = v));
                count(f);
            }
            case "observe" -> {
                f.first(f.pick("task.block", draft.block, Pickers.What.BLOCK, v -> draft.block = v));
                f.pick("task.entity", draft.entity, Pickers.What.MOB, v -> draft.entity = v);
                f.number("task.seconds", draft.seconds, 0L, 3600L, v -> draft.seconds = v.intValue());
            }
            case "advancement" -> {
                f.first(f.pick("task.advancement", draft.advancement, Pickers.What.ADVANCEMENT, v -> draft.advancement = v));
                f.text("task.criterion", draft.criterion, 256, v -> draft.criterion = v);
            }
            case "stat" -> {
                f.first(f.pick("task.stat", draft.stat, Pickers.What.STAT, v -> draft.stat = v));
                count(f);
                f.note(Tr.t("task.stat.note"));
            }
            case "xp" -> {
                f.first(count(f));
                f.toggle("task.points", draft.points, v -> draft.points = v);
                f.toggle("task.consume", draft.consume, v -> draft.consume = v);
            }
            case "checkmark" -> f.note(Tr.t("task.checkmark.note"));
            case "quest" -> f.first(f.pick("task.quest", draft.quest, Pickers.What.QUEST, v -> draft.quest = v));
            case "chapter" -> f.first(f.pick("task.chapter", draft.chapter, Pickers.What.CHAPTER, v -> draft.chapter = v));
            case "team" -> {
                // An unknown stored value is shown as members, though draft.value changes only
                // when a choice is made.
                f.choice("task.value", Kinds.TEAM_VALUES,
                        Kinds.TEAM_VALUES.contains(draft.value) ? draft.value : "members",
                        v -> Tr.value("team", v), v -> draft.value = v);
                count(f);
                f.note(Tr.t("task.team.note"));
            }
            // Unlike stage and counter, the custom name is stored without trimming.
            default -> {
                f.first(f.text("task.name", draft.value, 256, v -> draft.value = v));
                count(f);
                f.note(Tr.t("task.custom.note"));
            }
        }

        f.gap(2);
        f.toggle("task.optional", draft.optional, v -> draft.optional = v);
        f.text("task.title", draft.title, 256, v -> draft.title = v)
                .hint(Tr.t("task.title.hint"));
        f.icon("task.icon", draft.icon, Pickers.What.ICON, () -> QuestIcons.of(draft), v -> draft.icon = v);
    }

    /**
     * Shared count field with a range of 1 to a trillion, stored as a long; it returns the field
     * so callers can pass it to f.first.
     */
    private EditField count(Form f) {
        return f.number("task.count", draft.count, 1L, 1_000_000_000_000L, v -> draft.count = v);
    }

    private void here() {
        Minecraft mc = Minecraft.getInstance();
        // Returns without changes when the player or level is gone, since the click may come after
        // either is cleared.
        if (mc.player == null || mc.level == null) return;
        draft.x = mc.player.getBlockX();
        draft.y = mc.player.getBlockY();
        draft.z = mc.player.getBlockZ();
        // A radius above 0 is kept; only 0 or less is replaced with 16.
        if (draft.radius <= 0) draft.radius = 16;
        // The dimension is stored as the level's dimension id in string form, and rebuild follows
        // so the form shows the new coordinates.
        draft.dimension = mc.level.dimension().location().toString();
        rebuild();
    }
}

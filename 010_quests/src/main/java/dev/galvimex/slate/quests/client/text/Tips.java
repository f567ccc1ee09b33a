package dev.galvimex.slate.quests.client.text;

import dev.galvimex.slate.quests.client.view.ItemSpecs;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Tooltip lines for quest tasks and rewards.
 */
public final class Tips {

    /** How many alternatives or choices are listed before the rest is summed up. */
    private static final int LISTED = 12;


    private Tips() {}



    /** The tooltip for a task. */
    public static List<Component> task(Task task, int grey) {
        List<Component> out = new ArrayList<>();

        // Several alternatives are listed; a single spec shows its item tooltip or its name.
        String spec = !task.item.isBlank() ? task.item : task.block;
        List<String> parts = ItemSpecs.split(task.item);
        // With a single part this branch is skipped and the spec is shown directly below.
        if (parts.size() > 1) {
            out.add(Component.translatable("slate_quests.task.tip.either"));
            for (int i = 0; i < parts.size() && i < LISTED; i++) {
                out.add(Component.literal("• ").append(ItemSpecs.name(parts.get(i)))
                        .withStyle(s -> s.withColor(grey)));
            }
            if (parts.size() > LISTED) {
                // For example 15 alternatives list 12 and then report 3 more.
                out.add(Component.translatable("slate_quests.tip.more", parts.size() - LISTED)
                        .withStyle(s -> s.withColor(grey)));
            }
        } else if (!spec.isBlank()) {
            if (ItemSpecs.isTag(spec) || spec.startsWith("@") || ItemSpecs.isFilter(spec)) {
                // Tags, "@" specs and filters have no single stack to show, only a name.
                out.add(ItemSpecs.name(spec));
            } else {
                out.addAll(RichTextView.itemTip(ItemSpecs.stack(spec), ItemSpecs.name(spec)));
            }
        } else out.add(QuestText.label(task));

        // Each filter part shows its text, cut to 60 characters.
        for (String part : parts) {
            if (ItemSpecs.isFilter(part)) {
                // The text after the prefix is shown; for example a 75-character text shows its
                // first 60 and an ellipsis.
                String words = part.substring("ftbfilter:".length());
                out.add(Component.literal(words.length() > 60 ? words.substring(0, 60) + "…" : words)
                        .withStyle(s -> s.withColor(grey)));
                // Warn when filters cannot be evaluated here.
                if (!ItemSpecs.filtersKnown()) {
                    out.add(Component.translatable("slate_quests.task.tip.filter")
                            .withStyle(s -> s.withColor(14722136)));
                }
            }
        }

        if (!task.name.isBlank()) out.add(Component.translatable("slate_quests.task.tip.named", task.name)
                .withStyle(s -> s.withColor(grey)));

        // Item and xp tasks share the consume or have wording; fluid has its own; any other type
        // uses its type name as the key.
        String how = task.is("item") || task.is("xp") ? (task.consume ? "consume" : "have")
                : task.is("fluid") ? (task.consume ? "fluid.consume" : "fluid") : task.type;
        out.add(Component.translatable("slate_quests.task.how." + how).withStyle(s -> s.withColor(grey)));

        if (task.optional) out.add(Component.translatable("slate_quests.task.tip.optional")
                .withStyle(s -> s.withColor(grey)));
        return out;
    }


    /** The tooltip for a reward. */
    public static List<Component> reward(Reward reward, int grey) {
        // A plain item reward shows the item's own tooltip, plus the bonus range if any.
        if (reward.is("item") && !reward.item.isBlank()) {
            List<Component> item = new ArrayList<>(RichTextView.itemTip(
                    ItemSpecs.stack(reward.item), ItemSpecs.name(reward.item)));
            // The range runs from count to count plus bonus, for example 2 and 3 give 2 to 5.
            if (reward.bonus > 0) item.add(Component.translatable("slate_quests.reward.tip.bonus",
                    reward.count, reward.count + reward.bonus).withStyle(s -> s.withColor(grey)));
            return item;
        }

        List<Component> out = new ArrayList<>();
        out.add(QuestText.label(reward));

        if (reward.group()) {
            // Weights below 1 count as 1 and a negative empty weight as 0, so every choice has
            // some chance and the total matches the parts shown.
            long total = Math.max(0, reward.empty);
            for (Reward c : reward.choices) total += Math.max(1, c.weight);

            for (int i = 0; i < reward.choices.size() && i < LISTED; i++) {
                Reward c = reward.choices.get(i);
                MutableComponent line = Component.literal("• ").append(QuestText.label(c));
                // A random group with one choice shows no chance, since it would always be 100.
                if (reward.is("random") && reward.choices.size() > 1) {
                    line.append(" ").append(Component.translatable("slate_quests.reward.tip.chance",
                            chance(Math.max(1, c.weight), total)));
                }
                out.add(line.withStyle(s -> s.withColor(grey)));
            }
            if (reward.choices.size() > LISTED) {
                out.add(Component.translatable("slate_quests.tip.more", reward.choices.size() - LISTED)
                        .withStyle(s -> s.withColor(grey)));
            }
            // Example: choices weighted 3 and 1 with empty 4 give a total of 8, so nothing has a
            // 50 chance.
            if (reward.is("random") && reward.empty > 0) {
                out.add(Component.translatable("slate_quests.reward.tip.nothing",
                        chance(reward.empty, total)).withStyle(s -> s.withColor(grey)));
            }
        }

        // A toast with no title shows no text line here.
        if (reward.is("toast") && !reward.title.isBlank() && !reward.text.isBlank()) {
            out.add(QuestText.text(reward.text).withStyle(s -> s.withColor(grey)));
        }

        out.add(Component.translatable("slate_quests.reward.how." + reward.type)
                .withStyle(s -> s.withColor(grey)));
        return out;
    }


    /** {@code part} of {@code whole} as a percentage: whole numbers from 10 up or when exact,
     *  one decimal below that, and "<0.1" for anything smaller. */
    private static String chance(long part, long whole) {
        // A zero total would divide by zero, so it reads as 0.
        if (whole <= 0) return "0";
        double percent = 100.0 * part / whole;
        // Example: 1 of 3 is 33.33, shown as 33; 1 of 40 is 2.5, shown as 2.5; 1 of 50 is exactly
        // 2, shown as 2.
        if (percent >= 10 || percent == Math.rint(percent)) return Long.toString(Math.round(percent));
        // Example: 1 of 2000 is 0.05, which would round to 0.1, so it reads as under 0.1.
        if (percent < 0.1) return "<0.1";
        return String.format(Locale.ROOT, "%.1f", percent);
    }
}

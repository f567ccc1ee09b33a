package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Handing a finished quest's rewards out. Every kind of reward lands here, so a new kind is one new arm.
 */
final class Rewards {

    /** The most stacks one item reward hands out. */
    private static final int MAX_STACKS = 100;

    /**
     * Everything a reward needs beyond the reward itself: the team it is for, how many stand in it, and the quest it came from.
     */
    record About(String team, String teamId, long members, long online, String quest) {
    }

    /** A reward with nothing known beyond the team's name. */
    static void give(MinecraftServer server, ServerPlayer player, Reward reward, String team) {
        // Placeholder ids fall back in command: a blank team becomes the player's name and a blank
        // team id the player's UUID, and the empty quest fills {quest} with nothing.
        give(server, player, reward, new About(team, "", 1L, 1L, ""));
    }

    /** Gives one reward to one player. */
    static void give(MinecraftServer server, ServerPlayer player, Reward reward, About about) {
        String team = about.team();
        switch (reward.type) {
            case "toast" -> {
                // Sent as a notice when the player has the mod, otherwise written as a chat line.
                String title = reward.title;
                String text = reward.text;
                if (QuestsNet.has(player)) {
                    QuestsNet.send(player, new QuestsNet.Notice(cut(title, 256), cut(text, 1024), cut(reward.icon, 512)));
                } else if (!title.isBlank() || !text.isBlank()) {
                    MutableComponent line = ServerText.text(title);
                    if (!title.isBlank() && !text.isBlank()) {
                        line.append(": ");
                    }
                    player.sendSystemMessage(line.append(ServerText.text(text)));
                }
            }
            case "stage" -> Mods.stage(player, reward.value, reward.remove);
            case "currency" -> {
                // Currency is kept by another mod; when none keeps it, the player is told and the server logs it.
                if (!Mods.currency(player, reward.count)) {
                    player.sendSystemMessage(ServerText.msg("slate_quests.reward.currency.none", "This reward is %s coins, but no mod on this server keeps money.", reward.count));
                    SlateQuests.LOGGER.warn("[Slate Quests] a reward of {} coins for {} was not handed out: no mod here keeps money (FTB Library with a currency)", reward.count, player.getGameProfile().getName());
                }
            }
            case "custom" -> {
                // Handed to whichever listeners are registered, with the quest it came from and the reward as NBT text.
                String nbt = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, BookJson.GSON.toJsonTree(reward)).toString();
                String key = about.quest();
                QuestsApi.REWARD.invoke(listener -> listener.reward(player, key, nbt));
            }
            case "item" -> {
                // Zero or a negative count still gives one item.
                int want = Math.max(1, reward.count);
                // Resolved with a count of one so that items can split it by the item's own stack
                // size.
                ItemStack one = Specs.stack(reward.item, server.registryAccess(), 1);
                if (one.isEmpty()) {
                    SlateQuests.LOGGER.warn("[Slate Quests] the reward \"{}\" names no item and was not handed out", reward.item);
                } else {
                    items(player, one, want);
                }
            }
            case "xp" -> {
                if (reward.levels) {
                    player.giveExperienceLevels(reward.xp);
                } else {
                    player.giveExperiencePoints(reward.xp);
                }
            }
            case "command" -> {
                command(server, player, reward.command, about, reward.level);
                if (!reward.text.isBlank()) {
                    // A chat line names what the command just did.
                    player.sendSystemMessage(ServerText.text(reward.text));
                }
            }
            case "loot" -> loot(server, player, reward.loot);
            case "advancement" -> advancement(server, player, reward.advancement, reward.criterion);
            default -> SlateQuests.LOGGER.warn("[Slate Quests] a reward of the unknown type \"{}\" was not handed out", reward.type);
        }
    }

    /**
     * Gives {@code count} of an item, split into stacks no larger than the item's own stack size, and at most {@link #MAX_STACKS} stacks.
     */
    private static void items(ServerPlayer player, ItemStack one, int count) {
        if (one.isEmpty()) {
            return;
        }
        int size = Math.max(1, one.getMaxStackSize());
        // Capped at MAX_STACKS full stacks, so a stack size of 64 gives at most 6400 items,
        // however large the count.
        int left = Math.min(Math.max(1, count), size * MAX_STACKS);
        while (left > 0) {
            int n = Math.min(left, size);
            left -= n;
            stack(player, one.copyWithCount(n));
        }
    }

    static void stack(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // The inventory takes what fits and shrinks the stack by that much, so a partial fit
        // leaves the rest in the stack.
        boolean added = player.getInventory().add(stack);
        // The pickup sound plays only when everything went in; whatever is left over is dropped at
        // the player's feet.
        if (added && stack.isEmpty()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F,
                    ((player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F);
            player.containerMenu.broadcastChanges();
        } else {
            ItemEntity dropped = player.drop(stack, false);
            if (dropped != null) {
                // The drop has no pickup delay and is targeted at the player, so it can be picked
                // up at once.
                dropped.setNoPickUpDelay();
                dropped.setTarget(player.getUUID());
            }
        }
    }

    /**
     * Runs a reward's command as the player: a leading slash is taken off, the tokens are filled in, and the result is run through the
     * prefixed-command path with output suppressed.
     */
    private static void command(MinecraftServer server, ServerPlayer player, String raw, About about, int asked) {
        String command = raw.trim();
        // Only one leading slash is removed, after trimming.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.isEmpty()) {
            return;
        }
        String name = player.getGameProfile().getName();
        // Tokens are replaced in this order and by plain text, so a name containing another
        // token's braces would be filled in again by a later replace.
        command = command.replace("{player}", name)
            .replace("{team}", about.team().isBlank() ? name : about.team())
            .replace("{team_id}", about.teamId().isBlank() ? player.getUUID().toString() : about.teamId())
            .replace("{members}", Long.toString(about.members()))
            .replace("{online}", Long.toString(about.online()))
            .replace("{x}", Integer.toString(player.blockPosition().getX()))
            .replace("{y}", Integer.toString(player.blockPosition().getY()))
            .replace("{z}", Integer.toString(player.blockPosition().getZ()))
            .replace("{quest}", about.quest());
        // The level the reward asked for, capped at four; otherwise the editor permission level, kept between two and four.
        int level = asked > 0 ? Math.min(4, asked) : Math.max(2, Math.min(4, QuestsServerConfig.get().editorPermissionLevel));
        // Output is suppressed, so the command's own feedback never reaches the player; the
        // reward's text is the only line they see.
        var source = server.createCommandSourceStack().withEntity(player).withPosition(player.position()).withRotation(player.getRotationVector())
            .withLevel(player.serverLevel()).withPermission(level).withSuppressedOutput();
        server.getCommands().performPrefixedCommand(source, command);
    }

    /**
     * Rolls a loot table at the player and gives out what it rolled.
     */
    private static void loot(MinecraftServer server, ServerPlayer player, String table) {
        ResourceLocation id = ResourceLocation.tryParse(table.trim());
        // An unparsable id and an unknown table both end as the empty table, so each is logged the
        // same way.
        var loot = id == null ? LootTable.EMPTY
                : server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
        if (loot == LootTable.EMPTY) {
            SlateQuests.LOGGER.warn("[Slate Quests] the loot reward \"{}\" names no loot table and gave nothing", table);
            return;
        }
        // Rolled as the player, at the player's position and with the player's luck.
        var params = new LootParams.Builder(player.serverLevel())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withLuck(player.getLuck())
                .create(LootContextParamSets.ADVANCEMENT_REWARD);
        for (ItemStack stack : loot.getRandomItems(params)) {
            stack(player, stack);
        }
    }

    /**
     * Awards a vanilla advancement: the one named criterion when one was named, otherwise every criterion the advancement still lacks.
     */
    private static void advancement(MinecraftServer server, ServerPlayer player, String advancement, String only) {
        ResourceLocation id = ResourceLocation.tryParse(advancement.trim());
        var holder = id == null ? null : server.getAdvancements().get(id);
        if (holder == null) {
            SlateQuests.LOGGER.warn("[Slate Quests] the advancement reward \"{}\" names no advancement", advancement);
            return;
        }
        if (!only.isBlank()) {
            // A criterion the advancement does not have awards nothing.
            player.getAdvancements().award(holder, only.trim());
        } else {
            // Copied before it is walked, because awarding a criterion changes this set and a live view would be changing while it is read.
            List<String> remaining = new ArrayList<>();
            for (String criterion : player.getAdvancements().getOrStartProgress(holder).getRemainingCriteria()) {
                remaining.add(criterion);
            }
            for (String criterion : remaining) {
                player.getAdvancements().award(holder, criterion);
            }
        }
    }

    /** A string cut to at most {@code max} characters. */
    private static String cut(String s, int max) {
        // Counts UTF-16 chars, so a cut can split a surrogate pair.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private Rewards() {
    }
}

package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Reward;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the quest engine asks of the world.
 *
 * <p>The engine names a {@link Seat} and reads every world fact through this interface,
 * so it never touches the game's player objects directly.
 */
interface World {

    /** The current time. */
    long now();

    /**
     * The quest settings in force on this server.
     */
    QuestsServerConfig config();

    /** Who counts as one team. */
    TeamLink teams();

    /** The datapack set. */
    Object datapacks();

    /** Whether the seat has a live client, and can therefore be sent a packet. */
    boolean hasClient(Seat seat);

    /** Sends one of the quest book's own packet records. */
    void send(Seat seat, CustomPacketPayload packet);

    /** Tells one seat something. */
    void tell(Seat seat, Component of);

    /** Says something to everybody. */
    void broadcast(Component of);

    /** How the seat is named to everybody else. */
    Component displayName(Seat seat);

    /** Whether quest completions are announced the way advancements are. */
    boolean announcesAdvancements();

    /** Whether the seat may change the quest book. */
    boolean mayEdit(Seat seat);

    /** Calls {@code action} once per stack the seat carries. */
    void inventory(Seat seat, Consumer<ItemStack> action);

    /** The value of a statistic for the seat. */
    long statistic(Seat seat, Stat<?> stat);

    /** Whether the seat has the advancement, or the named criterion of it. */
    boolean advancement(Seat seat, ResourceLocation id, String criterion);

    /** Whether the seat has the stage. */
    boolean stage(Seat seat, String wanted);

    /**
     * The amount of the named kind the seat has, in the units drain counts in.
     */
    long fluid(Seat seat, Specs.Named what);

    /** Takes up to {@code cap} of the kind. Returns how much was taken. */
    long drain(Seat seat, Specs.Named what, long cap);

    /** Drains stored energy, capped. Returns how much was actually drained. */
    long takeEnergy(Seat seat, long cap);

    /** Called when the book is handed over. */
    default void bookSent(Seat seat) {}

    /** Levels or raw points, as {@code levels} says. */
    int experience(Seat seat, boolean levels);

    /** Whether the seat is at the situation behind {@code ref}. */
    boolean at(Seat seat, TriggerIndex.Ref ref);

    /** What the seat is looking at, or null. */
    @Nullable Sight sight(Seat seat);

    /** What the seat is aiming at: a block and an entity, either of them possibly absent. */
    record Sight(@Nullable Block block,
                 @Nullable EntityType<?> entity) {}

    /** Takes up to {@code amount} of an item, returning what was taken. */
    long take(Seat seat, Specs.ItemSpec named, long amount);

    /** Pays the seat {@code points}. */
    void pay(Seat seat, int points, boolean quiet);

    /** Gives the seat a quest's reward. */
    void give(Seat seat, Reward reward, String by);

    /**
     * Called when the seat completes the quest behind entry.
     */
    void questDone(Seat seat, BookIndex.Entry entry);

    /**
     * Called when the seat completes every quest of chapter.
     */
    void chapterDone(Seat seat, Chapter chapter);
}

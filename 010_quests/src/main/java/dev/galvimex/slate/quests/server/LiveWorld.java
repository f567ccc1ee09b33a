/*
 * Answers the quest logic's questions about a running server and carries out its effects there.
 * Most calls take a Seat and turn it into the current ServerPlayer through player(Seat), which
 * swaps in a fresh entity once the stored one has been removed. Reads cover inventory, statistics,
 * advancements, stages, experience, location and the block or entity being looked at. Writes take
 * items, fluids, energy and experience, give rewards and fire the quest and chapter events. The
 * server and team link are fixed at construction and shared by every call.
 */
package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.QuestsServerConfig;
import dev.galvimex.slate.quests.api.QuestsApi;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The {@link World} as a live server shows it. */
final class LiveWorld implements World {
    /** {@link #sight(Seat)}'s reach. */
    private static final double SIGHT = 16;

    private final MinecraftServer server;
    private final TeamLink teams;

    LiveWorld(MinecraftServer server, TeamLink teams) {
        this.server = server;
        this.teams = teams;
    }

    /**
     * The seat's player; when the stored one has been removed (for instance after a reconnect), the current one
     * with the same id is fetched and stored on the seat.
     */
    private ServerPlayer player(Seat seat) {
        // If the stored player is removed and nobody online has that id, the removed entity is
        // still returned rather than null.
        ServerPlayer home = seat.player;
        if (home.isRemoved()) {
            ServerPlayer fetched = server.getPlayerList().getPlayer(seat.id);
            // The identity check leaves the seat alone when the list hands back the very entity
            // already stored.
            if (fetched != null && fetched != home) {
                home = fetched;
                seat.player = fetched;
            }
        }
        return home;
    }

    @Override public long now() {
        return System.currentTimeMillis();
    }

    @Override public QuestsServerConfig config() {
        return QuestsServerConfig.get();
    }

    @Override public TeamLink teams() {
        return teams;
    }

    @Override public Object datapacks() {
        return server.getAdvancements();
    }

    @Override public boolean hasClient(Seat seat) {
        return QuestsNet.has(player(seat));
    }

    @Override public void send(Seat seat, CustomPacketPayload payload) {
        QuestsNet.send(player(seat), payload);
    }

    @Override public void tell(Seat seat, Component line) {
        player(seat).sendSystemMessage(line);
    }

    @Override public void broadcast(Component line) {
        server.getPlayerList().broadcastSystemMessage(line, false);
    }

    @Override public Component displayName(Seat seat) {
        return player(seat).getDisplayName();
    }

    @Override public boolean announcesAdvancements() {
        return server.getGameRules().getBoolean(GameRules.RULE_ANNOUNCE_ADVANCEMENTS);
    }

    @Override public boolean mayEdit(Seat seat) {
        return QuestsServer.mayEdit(player(seat));
    }

    @Override public void inventory(Seat seat, Consumer<ItemStack> each) {
        Inventory inventory = player(seat).getInventory();
        int size = inventory.getContainerSize();
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) each.accept(stack);
        }
    }

    @Override public long statistic(Seat seat, Stat<?> stat) {
        return player(seat).getStats().getValue(stat);
    }

    @Override public boolean advancement(Seat seat, ResourceLocation id, String criterion) {
        AdvancementHolder advancement = server.getAdvancements().get(id);
        // An advancement id the server does not know counts as not done instead of failing.
        if (advancement == null) return false;
        AdvancementProgress progress = player(seat).getAdvancements().getOrStartProgress(advancement);
        // An empty criterion asks about the whole advancement; otherwise only the named criterion
        // counts, and an unknown name counts as not done.
        if (criterion.isEmpty()) return progress.isDone();
        CriterionProgress one = progress.getCriterion(criterion);
        return one != null && one.isDone();
    }

    @Override public boolean stage(Seat seat, String stage) {
        return Mods.hasStage(player(seat), stage);
    }

    @Override public long fluid(Seat seat, Specs.Named fluid) {
        return Carried.fluid(player(seat), f -> fluid.matches(f.builtInRegistryHolder(), Registries.FLUID));
    }

    @Override public long drain(Seat seat, Specs.Named fluid, long amount) {
        return Carried.drain(player(seat), f -> fluid.matches(f.builtInRegistryHolder(), Registries.FLUID), amount);
    }

    @Override public long takeEnergy(Seat seat, long amount) {
        return Carried.takeEnergy(player(seat), amount);
    }

    @Override public void bookSent(Seat seat) {
        QuestsServer.sendWords(player(seat));
    }

    @Override public int experience(Seat seat, boolean points) {
        // With points the total from points(Player) is given, otherwise just the level number.
        return points ? points(player(seat)) : player(seat).experienceLevel;
    }

    /**
     * The player's total experience points: what reaching the current level costs by vanilla's formula, plus the
     * progress into the next level, capped at {@link Integer#MAX_VALUE}.
     */
    static int points(Player player) {
        int level = player.experienceLevel;
        // Worked numbers: level 10 gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550,
        // level 40 gives 7200 - 6500 + 2220 = 2920. The arithmetic is done in long so very high
        // levels reach the cap instead of overflowing.
        long points = level <= 16 ? (long) level * level + 6L * level
                : level <= 31 ? Math.round(2.5 * level * level - 40.5 * level + 360.0)
                : Math.round(4.5 * level * level - 162.5 * level + 2220.0);
        // The progress fraction times this level's cost is rounded and added before capping.
        return (int) Math.min(Integer.MAX_VALUE,
                points + Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
    }

    @Override public boolean at(Seat seat, TriggerIndex.Ref place) {
        ServerPlayer player = player(seat);
        ServerLevel level = player.serverLevel();
        Task t = place.task;
        // A null dimension id lets the place match in any dimension.
        if (place.id != null && !level.dimension().location().equals(place.id)) return false;
        BlockPos pos = player.blockPosition();
        if (t.box()) {
            // The box is half-open on block coordinates, so x = 10 with sizeX = 3 accepts 10, 11
            // and 12 but not 13.
            if (pos.getX() < t.x || pos.getX() >= t.x + t.sizeX || pos.getY() < t.y || pos.getY() >= t.y + t.sizeY
                    || pos.getZ() < t.z || pos.getZ() >= t.z + t.sizeZ) return false;
        } else if (t.radius > 0 && player.distanceToSqr(t.x + 0.5, t.y + 0.5, t.z + 0.5)
                > (double) t.radius * t.radius) return false;
        // Biome and structure are both checked at the player's block position.
        if (place.biome != null && !place.biome.matches(level.getBiome(pos), Registries.BIOME)) return false;
        if (place.structure != null) {
            // The structure lookup needs the chunk to be loaded; until it is, the player does not count as inside.
            if (!level.isLoaded(pos)) return false;
            if (!level.structureManager()
                    .getStructureWithPieceAt(pos, s -> place.structure.matches(s, Registries.STRUCTURE))
                    .isValid()) return false;
        }
        return true;
    }

    @Override public World.@Nullable Sight sight(Seat seat) {
        ServerPlayer player = player(seat);
        Vec3 eye = player.getEyePosition();
        // The view direction is stretched to the full SIGHT reach of 16 blocks.
        Vec3 reach = player.getViewVector(1.0F).scale(SIGHT);
        Vec3 end = eye.add(reach);
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        boolean hit = block.getType() != HitResult.Type.MISS;
        // The squared distance to the hit block, or the full reach squared on a miss, caps the
        // entity search so an entity behind a wall is not seen.
        double within = hit ? block.getLocation().distanceToSqr(eye) : SIGHT * SIGHT;
        // The search box spans the whole ray and is grown by one block to catch entities whose
        // boxes overhang it.
        AABB box = player.getBoundingBox().expandTowards(reach).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(
                player, eye, end, box, e -> !e.isSpectator() && e.isPickable(), within);
        // An entity in the way wins over the block behind it; a Sight carries either an entity
        // type or a block, never both.
        if (entity != null) return new World.Sight(null, entity.getEntity().getType());
        // Nothing within reach gives null.
        if (!hit) return null;
        Block looked = player.level().getBlockState(block.getBlockPos()).getBlock();
        return new World.Sight(looked, null);
    }

    @Override public long take(Seat seat, Specs.ItemSpec items, long count) {
        Inventory inventory = player(seat).getInventory();
        long left = count;
        int size = inventory.getContainerSize();
        // The loop stops as soon as the requested count has been taken.
        for (int slot = 0; slot < size && left > 0; slot++) {
            // Worn armor is never taken; the main inventory and the offhand are.
            if (slot >= inventory.items.size() && slot < inventory.items.size() + inventory.armor.size()) continue;
            ItemStack stack = inventory.getItem(slot);
            if (!items.test(stack)) continue;
            // taken never exceeds the stack size, so the int cast holds; with 100 left and a stack
            // of 64 it takes 64 and leaves 36.
            int taken = (int) Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
            // An emptied stack is replaced with ItemStack.EMPTY in its slot.
            if (stack.isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
        }
        // The inventory is marked changed and the open menu synced only when at least one item was
        // taken.
        if (left < count) {
            inventory.setChanged();
            player(seat).containerMenu.broadcastChanges();
        }
        // The amount actually taken, which may fall short of count.
        return count - left;
    }

    @Override public void pay(Seat seat, int amount, boolean points) {
        // Zero or negative amounts do nothing, so paying can never add experience.
        if (amount <= 0) return;
        if (points) player(seat).giveExperiencePoints(-amount);
        else player(seat).giveExperienceLevels(-amount);
    }

    @Override public void give(Seat seat, Reward reward, String quest) {
        boolean team = teams.isTeam(seat.team.id);
        // The member figure comes from the team link for a team and is 1 otherwise; the seat count
        // is never below 1.
        Rewards.give(server, player(seat), reward, new Rewards.About(
                teams.name(seat.team.id),
                seat.team.id.toString(),
                team ? teams.figure(seat.team.id, "members") : 1,
                Math.max(1, seat.team.seats.size()),
                quest));
    }

    @Override public void questDone(Seat doer, BookIndex.Entry entry) {
        // Listeners get the freshly resolved player together with the entry's key.
        QuestsApi.QUEST_DONE.invoke(l -> l.done(player(doer), entry.key()));
    }

    @Override public void chapterDone(Seat seat, Chapter chapter) {
        // Listeners get the freshly resolved player together with the chapter's id.
        QuestsApi.CHAPTER_DONE.invoke(l -> l.done(player(seat), chapter.id));
    }
}

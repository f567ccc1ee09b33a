package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

/**
 * The little notes that slide out of the lower right when something lands in the inventory,
 * summed so a busy loop reads as {@code +64} on one line rather than sixty-four toasts.
 *
 * <p>Gains are found by comparing the server's reports of the inventory against the view at
 * the last sum; item pickups and experience are noted directly.
 */
public final class PickupsPart {
    /** Most notes shown at once; the oldest is cut to make room. */
    private static final int MOST = 5;
    /** Extra lines beyond {@link #MOST}, so cut notes can fade out. */
    private static final int SPARE = 2;
    /** Gap between the notes and the screen edge. */
    private static final int MARGIN = 6;
    /** Space kept between the notes and what they must not cover. */
    private static final int GAP = 4;
    /** Widest a note grows, corner to corner. */
    private static final int WIDEST = 176;
    /** Least room beside the hotbar for the notes to sit there; otherwise they move above it. */
    private static final int NARROWEST = 120;
    /** Width of a note besides its words and amount: padding and icon. */
    private static final int FRAME = 30;
    /** Height kept clear for subtitles. */
    private static final int SUBTITLES = 60;
    /** How long a note lasts, at the default notification time. 4 seconds. */
    private static final int STAY = 80;
    /** Ticks a note spends fading out. */
    private static final int LEAVE = 5;
    /** Ticks reports are collected before they are summed, so what arrives together lands in
     *  one sum. */
    private static final int WINDOW = 2;
    /** Ticks without a container screen before inventory gains are trusted as pickups. */
    private static final int QUIET = 20;
    /** Ticks a shown pickup is remembered, so the inventory gain it causes is not shown again. */
    private static final int OWED_FOR = 40;
    /** Ticks after a new player appears before the inventory is adopted as it stands. */
    private static final int YOUNG = 100;
    private static final ResourceLocation ORBS = ResourceLocation.withDefaultNamespace(
        "textures/entity/experience_orb.png");
    /** Experience amounts at which the orb icon moves to its next frame. */
    private static final int[] ORB_SIZES = {3, 7, 17, 37, 73, 149, 307, 617, 1237, 2477};
    private static final Component EXPERIENCE = Component.translatable("slate_hud.pickups.experience");

    /** The player the view describes. */
    @Nullable private static LocalPlayer seenPlayer;
    /** Whether the view has been set up for {@link #seenPlayer}. */
    private static boolean kept;
    /** Ticks left before a new player's inventory is adopted. */
    private static int young;
    /** Whether the view holds the actual inventory. */
    private static boolean known;

    /** What each inventory slot holds, as last reported. */
    private static Item[] viewItem = new Item[0];
    /**
     * Counts per slot as last reported; together with viewItem these are what sums read, while
     * viewStack is kept only to copy components onto a note's icon.
     */
    private static int[] viewCount = new int[0];
    private static ItemStack[] viewStack = new ItemStack[0];
    /** The view at the last sum; gains are measured against it. */
    private static Item[] baseItem = new Item[0];
    /**
     * Counts matching baseItem; a slot's gain is its view count less this, when the item is the
     * same.
     */
    private static int[] baseCount = new int[0];
    /** Changes have been reported and not yet summed. */
    private static boolean open;
    /**
     * Ticks since open was set; a sum runs once this reaches WINDOW.
     */
    private static int sinceOpened;
    /** Ticks since a container screen was last open, up to {@link #QUIET}. */
    private static int quiet = QUIET;

    /** Items the player picked up since the last sum, one per pickup. */
    private static final ItemStack[] TOOK = new ItemStack[16];
    /**
     * Amounts reported with each entry of TOOK; set to zero when an inventory gain of the same
     * item is shown instead. A pickup beyond the sixteenth before a sum is not noted.
     */
    private static final int[] TOOK_COUNT = new int[16];
    private static int took;

    /** Shown pickups whose inventory gain may still arrive, and for how many ticks more. */
    private static final Item[] OWED = new Item[16];
    /**
     * Amounts still owed per entry of OWED, and the ticks each entry has left; an entry is freed
     * when either reaches zero.
     */
    private static final int[] OWED_COUNT = new int[16];
    private static final int[] OWED_LEFT = new int[16];

    /**
     * One note on screen. The array of these is fixed, so a note is reused rather than allocated:
     * end clears the stack and words, and add sets every field a fresh note needs.
     */
    private static final class Line {
        boolean live;
        boolean experience;
        ItemStack stack = ItemStack.EMPTY;
        int count;
        int ticksLeft;
        /** Arrival order; the oldest is cut when a new note needs the room. */
        int order;

        /** The count changed; words and amount need rebuilding. */
        boolean stale;
        FormattedCharSequence words = FormattedCharSequence.EMPTY;
        String amount = "";
        int wordsWidth;
        int amountWidth;
        /** Glides for sliding in and moving between rows. */
        final Glide in = new Glide();
        final Glide row = new Glide();
        /** How fresh the latest count is; warms the amount's colour. */
        final Glide risen = new Glide();
        /**
         * False until the first frame that draws the note, so the row glide snaps into place then
         * instead of sliding in from row zero.
         */
        boolean placed;

        /** Drawn this frame. */
        boolean shown;
        int x;
        int y;
        int w;
        /** Colour of the amount. */
        int amountInk;
    }

    /**
     * MOST rows can be shown at once, plus SPARE so notes pushed out can finish fading while new
     * ones take their rows.
     */
    private static final Line[] LINES = new Line[MOST + SPARE];
    /** Counts arrivals; gives each note its order. */
    private static int orders;
    /**
     * Number of lines with live set; draw skips all work at zero. Only add and end change it, so
     * the two must stay paired.
     */
    private static int live;
    /**
     * Visible rows of the scoreboard sidebar, 0 when none; refreshed once a second by tick.
     */
    private static int sidebar;
    private static int sinceLooked;
    private static HudInks inks;
    private static Font font;
    /**
     * Right edge and bottom of the column, set by place each frame before any line is positioned.
     */
    private static int right;
    private static int foot;
    /** Most rows that fit between the sidebar and the bottom edge. */
    private static int rows = MOST;
    /** Widest a note is allowed to grow, corner to corner. */
    private static int widest = WIDEST;

    /**
     * Kept in a field so each frame hands the same callback to drawManaged instead of a new
     * lambda.
     */
    private static final Runnable PAINT = PickupsPart::paint;

    private PickupsPart() {
    }

    static {
        for (int i = 0; i < LINES.length; i++) {
            LINES[i] = new Line();
        }
    }

    /** Sets the view up for a new player, and says whether the feed runs at all. */
    private static boolean ready(@Nullable LocalPlayer player) {
        // Any change of player object, including a respawn or reconnect, restarts the grace
        // period, so a freshly loaded inventory is not read as a heap of pickups.
        if (player != seenPlayer) {
            seenPlayer = player;
            kept = false;
            young = player == null ? 0 : YOUNG;
        }
        // Turning the part off drops kept, so turning it back on rebuilds the view from scratch
        // rather than comparing against a stale one.
        if (player == null || !HudClient.draws(Part.PICKUPS)) {
            kept = false;
            return false;
        }
        if (kept) {
            return true;
        }
        kept = true;
        // Arrays are sized to the inventory now, so a different container size on a new player
        // cannot index out of range.
        int size = player.getInventory().getContainerSize();
        viewItem = new Item[size];
        viewCount = new int[size];
        viewStack = new ItemStack[size];
        baseItem = new Item[size];
        baseCount = new int[size];
        open = false;
        took = 0;
        quiet = QUIET;
        Arrays.fill(TOOK, null);
        Arrays.fill(OWED, null);
        known = false;
        experienceSeen = -1;
        // During the grace period known stays false; tick adopts the inventory once young runs
        // out, or a whole player menu marks it known sooner.
        if (young <= 0) {
            adopt(player);
        }
        return true;
    }

    /** Takes the inventory as it stands as both the view and the base. */
    private static void adopt(LocalPlayer player) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < viewItem.length; i++) {
            ItemStack stack = inventory.getItem(i);
            viewStack[i] = stack;
            viewItem[i] = baseItem[i] = stack.isEmpty() ? null : stack.getItem();
            viewCount[i] = baseCount[i] = stack.isEmpty() ? 0 : stack.getCount();
        }
        known = true;
        // Only the first adoption sets the experience baseline; later ones keep the rise still to
        // be noted.
        if (experienceSeen < 0) {
            experienceSeen = player.totalExperience;
        }
    }

    /** An item entity was picked up; noted when the player is the collector. */
    public static void taken(int entity, int collector, int amount) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (!ready(player) || mc.level == null || amount <= 0
                || collector != player.getId() || took >= TOOK.length) {
                return;
            }
            // The entity must still be on the client to read its item; the stack is copied at
            // count 1 because the amount comes from the packet, not the entity.
            if (!(mc.level.getEntity(entity) instanceof ItemEntity item) || item.getItem().isEmpty()) {
                return;
            }
            TOOK[took] = item.getItem().copyWithCount(1);
            TOOK_COUNT[took++] = amount;
            open();
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    /** One slot changed on the wire; {@code -2} names an inventory slot directly. */
    public static void told(int container, int slot, ItemStack stack) {
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            if (!ready(player)) {
                return;
            }
            // For -2 the slot number is already an inventory index; note ignores it when it is out
            // of range.
            if (container == -2) {
                note(player.getInventory(), slot, stack);
                return;
            }
            AbstractContainerMenu menu = menu(player, container);
            if (menu == null || slot < 0 || slot >= menu.slots.size()) {
                return;
            }
            // Slots that are not the player's map to -1 and are skipped by note, so chest contents
            // never count as gains.
            note(player.getInventory(), inventorySlot(player, menu.slots.get(slot)), stack);
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    /** Every slot of one menu at once. */
    public static void toldAll(int container, List<ItemStack> stacks) {
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            if (!ready(player)) {
                return;
            }
            AbstractContainerMenu menu = menu(player, container);
            if (menu == null) {
                return;
            }
            // A list longer or shorter than the menu is cut to the shorter of the two.
            int n = Math.min(stacks.size(), menu.slots.size());
            for (int i = 0; i < n; i++) {
                note(player.getInventory(), inventorySlot(player, menu.slots.get(i)), stacks.get(i));
            }
            if (container == 0) {
                // The player's own menu was sent whole, so the view now holds the inventory.
                known = true;
            }
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    /** Total experience last seen; {@code -1} until read. */
    private static int experienceSeen = -1;

    /** Notes any rise in the player's total experience. */
    public static void experience() {
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            if (!ready(player)) {
                return;
            }
            int total = player.totalExperience;
            // Only rises are noted; a drop, such as spending levels, just moves the baseline down.
            if (experienceSeen >= 0 && total > experienceSeen) {
                add(true, ItemStack.EMPTY, total - experienceSeen);
            }
            experienceSeen = total;
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    /** The menu a slot packet named, when it was the open menu or the pack menu. */
    @Nullable
    private static AbstractContainerMenu menu(LocalPlayer player, int container) {
        // Container 0 is always the player's own menu; any other id counts only while it matches
        // the open menu, so packets for a menu already closed are dropped.
        return container == 0 ? player.inventoryMenu
            : container == player.containerMenu.containerId ? player.containerMenu : null;
    }

    /** The inventory index a menu's slot stands for, or {@code -1} when it is not the player's. */
    private static int inventorySlot(LocalPlayer player, Slot slot) {
        return slot.container == player.getInventory() ? slot.getContainerSlot() : -1;
    }

    /** Records one reported slot in the view. */
    private static void note(Inventory inventory, int index, ItemStack stack) {
        // An index of -1 or one past the view's end is ignored.
        if (index < 0 || index >= viewItem.length) {
            return;
        }
        Item item = stack.isEmpty() ? null : stack.getItem();
        int count = item == null ? 0 : stack.getCount();
        Item was = viewItem[index];
        int wasCount = viewCount[index];
        viewStack[index] = stack;
        // Resending an unchanged slot still refreshes viewStack, so a later note shows the latest
        // components.
        if (was == item && wasCount == count) {
            return;
        }
        viewItem[index] = item;
        viewCount[index] = count;
        // A change the inventory does not show yet is the server's and waits for a sum; one it
        // already shows was made on the client, so the base follows it.
        ItemStack held = inventory.getItem(index);
        // An empty slot matches only a null item; otherwise item and count must both agree with
        // the client's inventory.
        boolean own = held.isEmpty() ? item == null : held.getItem() == item && held.getCount() == count;
        if (known && !own) {
            open();
        } else if (baseItem[index] == was && item == was) {
            baseCount[index] = Math.max(0, baseCount[index] + count - wasCount);
        } else {
            baseItem[index] = item;
            baseCount[index] = count;
        }
    }

    /** Starts the wait before the next sum, unless one is already running. */
    private static void open() {
        if (open) {
            return;
        }
        open = true;
        sinceOpened = 0;
    }

    /** Takes what is still owed for an item out of a gain, and returns how much was. */
    private static int paid(Item item, int gain) {
        // Owed entries for the item are used in array order until the gain is covered. Gain 5
        // against owed 3 and 4 takes 3, then 2, leaving 2 owed.
        int paid = 0;
        for (int i = 0; i < OWED.length && paid < gain; i++) {
            if (OWED[i] == item) {
                int n = Math.min(gain - paid, OWED_COUNT[i]);
                paid += n;
                if ((OWED_COUNT[i] -= n) <= 0) {
                    OWED[i] = null;
                }
            }
        }
        return paid;
    }

    /** Remembers a shown pickup for {@link #OWED_FOR} ticks; dropped when no entry is free. */
    private static void owe(Item item, int count) {
        // An existing entry for the item gains the count and its timer restarts; otherwise the
        // first free entry is used.
        int free = -1;
        for (int i = 0; i < OWED.length; i++) {
            if (OWED[i] == item) {
                OWED_COUNT[i] += count;
                OWED_LEFT[i] = OWED_FOR;
                return;
            }
            if (OWED[i] == null && free < 0) {
                free = i;
            }
        }
        if (free >= 0) {
            OWED[free] = item;
            OWED_COUNT[free] = count;
            OWED_LEFT[free] = OWED_FOR;
        }
    }

    /** Notes what the inventory gained since the last sum, and the pickups heard meanwhile. */
    private static void sum(boolean trusted) {
        open = false;
        // Untrusted sums, and any sum before the view is known, show only the pickups heard, never
        // inventory gains, and leave nothing owed.
        boolean told = known && trusted;
        if (told) {
            // Once per item, at its first slot.
            for (int i = 0; i < viewItem.length; i++) {
                Item item = viewItem[i];
                // first() finds the item's lowest slot, so each item is summed once however many
                // slots hold it.
                if (item == null || first(item) != i) {
                    continue;
                }
                // Net change across all slots, so moving a stack between slots gives 0 and is not
                // noted.
                int gain = total(viewItem, viewCount, item) - total(baseItem, baseCount, item);
                if (gain <= 0) {
                    continue;
                }
                // What pickups already shown before this window are still owed is taken off, so
                // one pickup does not show twice.
                gain -= paid(item, gain);
                if (gain <= 0) {
                    continue;
                }
                // The gain is shown instead of the pickups of the same item, spread over the
                // slots that grew.
                for (int t = 0; t < took; t++) {
                    if (TOOK[t].getItem() == item) {
                        TOOK_COUNT[t] = 0;
                    }
                }
                // The gain is shared out from the first slot up by how much each slot grew. Gain
                // 10, slots grown by 4 and 8, gives notes of 4 and 6, which join into one note of
                // 10.
                for (int slot = i; slot < viewItem.length && gain > 0; slot++) {
                    if (viewItem[slot] != item) {
                        continue;
                    }
                    int more = Math.min(gain, viewCount[slot]
                        - (baseItem[slot] == item ? baseCount[slot] : 0));
                    if (more > 0) {
                        ItemStack sent = viewStack[slot];
                        // The reported stack supplies the icon and components when it still holds
                        // the item; otherwise a bare stack of the item is made.
                        add(false, sent != null && sent.getItem() == item ? sent.copyWithCount(1)
                            : new ItemStack(item), more);
                        gain -= more;
                    }
                }
            }
        }
        // The base moves on to the view whether or not the gains were trusted.
        System.arraycopy(viewItem, 0, baseItem, 0, viewItem.length);
        System.arraycopy(viewCount, 0, baseCount, 0, viewCount.length);
        for (int t = 0; t < took; t++) {
            if (TOOK_COUNT[t] > 0) {
                add(false, TOOK[t], TOOK_COUNT[t]);
                // The inventory gain this pickup causes later is not shown again.
                if (told) {
                    owe(TOOK[t].getItem(), TOOK_COUNT[t]);
                }
            }
            TOOK[t] = null;
        }
        took = 0;
    }

    /** The first slot the view holds an item in, or {@code -1}. */
    private static int first(Item item) {
        for (int i = 0; i < viewItem.length; i++) {
            if (viewItem[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** How many of an item the given slots hold together. */
    private static int total(Item[] items, int[] counts, Item item) {
        int sum = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                sum += counts[i];
            }
        }
        return sum;
    }

    static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        boolean on = ready(player);
        // Counts down even while the feed is off, so the grace period runs from the player's
        // arrival.
        if (young > 0) {
            young--;
        }
        if (!on) {
            if (live > 0) {
                clear();
            }
            return;
        }
        if (!known && young <= 0) {
            adopt(player);
        }
        // Any container screen resets quiet to 0; twenty ticks without one must pass before
        // inventory gains count as pickups, so moves out of a chest are not noted.
        if (mc.screen instanceof AbstractContainerScreen<?>) {
            quiet = 0;
        } else if (quiet < QUIET) {
            quiet++;
        }
        for (int i = 0; i < OWED.length; i++) {
            // Owed entries expire after OWED_FOR ticks, so a gain arriving later is shown as new.
            if (OWED[i] != null && --OWED_LEFT[i] <= 0) {
                OWED[i] = null;
            }
        }
        // Gains are trusted only once no container screen has been open for a while.
        if (open && ++sinceOpened >= WINDOW) {
            sum(quiet >= QUIET);
        }
        // The sidebar and minimaps are looked up once a second.
        if (++sinceLooked >= 20) {
            sinceLooked = 0;
            sidebar = sidebarRows(mc);
            Minimaps.look(mc, mc.getWindow().getGuiScaledHeight());
        }
        for (Line line : LINES) {
            // A line lives ticksLeft ticks, the last LEAVE of them fading out.
            if (line.live && --line.ticksLeft <= 0) {
                end(line);
            }
        }
    }

    private static void clear() {
        for (Line line : LINES) {
            if (line.live) {
                end(line);
            }
        }
    }

    private static void end(Line line) {
        line.live = false;
        line.stack = ItemStack.EMPTY;
        line.words = FormattedCharSequence.EMPTY;
        live--;
    }

    private static void add(boolean experience, ItemStack stack, int amount) {
        if (amount <= 0) {
            return;
        }
        // Joins a live note of the same thing that is not fading yet.
        Line line = null;
        for (Line l : LINES) {
            // Only notes not yet fading are joined; a fading note is left to finish and a new one
            // starts.
            if (l.live && l.ticksLeft > LEAVE && l.experience == experience
                && (experience || ItemStack.isSameItemSameComponents(l.stack, stack))) {
                line = l;
                break;
            }
        }
        if (line != null) {
            // Widened to long so joins cap at Integer.MAX_VALUE instead of wrapping negative.
            line.count = (int) Math.min(Integer.MAX_VALUE, (long) line.count + amount);
            line.risen.snap(1);
        } else {
            // room may hand back a live line, the nearest its end; it is then overwritten in
            // place, so live is not counted again.
            line = room();
            if (!line.live) {
                live++;
            }
            line.live = true;
            line.experience = experience;
            line.stack = stack;
            line.count = amount;
            // Each new note takes a fresh order, placing it above every older live note.
            line.order = ++orders;
            line.placed = false;
            line.in.snap(0);
            line.risen.snap(0);
        }
        // Words and widths are rebuilt on the next frame.
        line.stale = true;
        // Lifetime scales with the notification time option. At the default 1.0 that is 80 + 5 =
        // 85 ticks; it never falls below 1 + LEAVE.
        line.ticksLeft = Math.max(1, (int) (STAY
            * Minecraft.getInstance().options.notificationDisplayTime().get())) + LEAVE;
    }

    /** A line for a new note: a free one, else the one closest to its end. */
    private static Line room() {
        Line unused = null;
        Line oldest = null;
        Line last = null;
        int staying = 0;
        for (Line l : LINES) {
            if (!l.live) {
                if (unused == null) {
                    unused = l;
                }
            } else {
                if (last == null || l.ticksLeft < last.ticksLeft) {
                    last = l;
                }
                // Fading notes are not counted as taking a row, so a row frees as soon as its note
                // starts to fade.
                if (l.ticksLeft > LEAVE) {
                    staying++;
                    if (oldest == null || l.order < oldest.order) {
                        oldest = l;
                    }
                }
            }
        }
        // With every row taken, the oldest note starts fading to make room.
        if (oldest != null && staying >= rows) {
            oldest.ticksLeft = LEAVE;
        }
        // With no free line, the one nearest its end is reused even if it is still showing.
        return unused != null ? unused : last;
    }

    /**
     * How many rows the scoreboard sidebar shows: the team colour's objective when there is
     * one, otherwise the sidebar's, at most 15. Zero when nothing is shown.
     */
    private static int sidebarRows(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            return 0;
        }
        Scoreboard board = mc.level.getScoreboard();
        Objective objective = null;
        PlayerTeam team = board.getPlayersTeam(mc.player.getScoreboardName());
        if (team != null) {
            DisplaySlot slot = DisplaySlot.teamColorToSlot(team.getColor());
            if (slot != null) {
                objective = board.getDisplayObjective(slot);
            }
        }
        if (objective == null) {
            objective = board.getDisplayObjective(DisplaySlot.SIDEBAR);
        }
        if (objective == null) {
            return 0;
        }
        int rows = 0;
        for (PlayerScoreEntry entry : board.listPlayerScores(objective)) {
            // Hidden entries are not counted, and counting stops at 15.
            if (!entry.isHidden() && ++rows >= 15) {
                break;
            }
        }
        // At least 1 row when an objective is displayed, so the sidebar's title still pushes the
        // ceiling down.
        return Math.max(1, rows);
    }

    public static void draw(GuiGraphics g) {
        if (live <= 0 || !HudClient.draws(Part.PICKUPS)) {
            return;
        }
        try {
            frame(g);
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    private static void frame(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Theme theme = HudClient.theme();
        HudInks ink = inks = HudInks.of(theme);
        font = mc.font;
        place(mc, g.guiWidth(), g.guiHeight());
        float motion = theme.motion();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = System.nanoTime();
        boolean any = false;
        for (Line line : LINES) {
            line.shown = false;
            if (!line.live) {
                continue;
            }
            // A note's row is how many older notes are still live.
            int under = 0;
            for (Line other : LINES) {
                if (other.live && other.order < line.order) {
                    under++;
                }
            }
            // Notes beyond the rows that fit are skipped this frame but stay live, and appear as
            // older notes end.
            if (under >= rows) {
                continue;
            }
            if (line.stale) {
                words(line);
            }
            if (!line.placed) {
                line.placed = true;
                line.row.snap(under);
            } else {
                line.row.to(under);
            }
            float row = line.row.step(now, 70.0F, motion);
            line.in.to(1);
            float in = line.in.step(now, 60.0F, motion);
            // Fractional ticks left, using the partial tick, so the fade is smooth between ticks.
            // Halfway through LEAVE, out is 0.5 squared, 0.25.
            float left = Math.max(0, line.ticksLeft - partial);
            // A fading note slides back out, eased quadratically.
            float out = motion <= 0 || left >= LEAVE ? 0 : 1 - left / LEAVE;
            out *= out;
            line.w = FRAME + line.wordsWidth + line.amountWidth;
            // The note sits off screen by its own width plus MARGIN and 2 when fully out;
            // whichever of entering or leaving is further out wins.
            line.x = right - line.w + Math.round(Math.max(1 - in, out) * (line.w + MARGIN + 2));
            line.y = foot - 18 - Math.round(row * 20.0F);
            // The amount cools from pale to muted after each rise.
            line.risen.to(0);
            line.amountInk = Colors.lerp(ink.muted, ink.pale, line.risen.step(now, 220.0F, motion));
            line.shown = true;
            any = true;
        }
        if (!any) {
            return;
        }

        batch(g);

        for (Line line : LINES) {
            if (!line.shown) {
                continue;
            }
            if (line.experience) {
                orb(g, line);
            } else {
                g.renderItem(line.stack, line.x + 3, line.y + 1);
            }
        }
    }

    /** Rebuilds a note's amount and words, cutting the name to fit beside the amount. */
    private static void words(Line line) {
        line.stale = false;
        line.amount = "+" + line.count;
        line.amountWidth = font.width(line.amount);
        Component name = line.experience ? EXPERIENCE : HudPlatform.get().itemName(line.stack);
        // The name gets what is left of widest after the frame and the amount. Widest 176, frame
        // 30, amount 24 leaves 122 for the name.
        line.words = SlateDraw.truncate(name, Math.max(0, widest - FRAME - line.amountWidth));
        line.wordsWidth = font.width(line.words);
    }

    /**
     * Lays out the column: beside the hotbar when there is room, above it otherwise, clear of
     * subtitles, the sidebar and minimaps.
     */
    private static void place(Minecraft mc, int sw, int sh) {
        right = sw - MARGIN;
        boolean taken = mc.options.mainHand().get() == HumanoidArm.LEFT
            || mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR;
        // Room right of the hotbar: it reaches 91 from the centre, or 124 when something sits
        // beside it on the right (left main hand or the hotbar attack indicator).
        int beside = right - (sw / 2 + (taken ? 124 : 91) + GAP);
        if (beside >= NARROWEST) {
            widest = Math.min(WIDEST, beside);
            foot = sh - MARGIN;
        } else {
            widest = Math.min(WIDEST, sw / 3);
            // Above the hotbar and the bars over it, 62 from the bottom.
            foot = sh - 62 - GAP;
        }
        if (mc.options.showSubtitles().get()) {
            foot = Math.min(foot, sh - 30 - SUBTITLES - GAP);
        }
        // Below the sidebar's bottom edge, or the middle of the screen without one.
        int ceiling = sidebar > 0 ? sh / 2 + sidebar * 9 / 3 + 2 + GAP : sh / 2;
        for (int i = 0; i < Minimaps.count; i++) {
            int top = Minimaps.RECTS[i * 4 + 1];
            int end = Minimaps.RECTS[i * 4 + 2];
            int bottom = Minimaps.RECTS[i * 4 + 3];
            // RECTS holds four ints per minimap; only minimaps whose right edge reaches into the
            // column's widest span are counted.
            if (end <= right - widest) {
                continue;
            }
            // A minimap in the lower half lowers the ceiling of nothing but the foot; one in
            // the upper half pushes the ceiling down.
            if (top + bottom > sh) {
                foot = Math.min(foot, top - GAP);
            } else {
                ceiling = Math.max(ceiling, bottom + GAP);
            }
        }
        // Rows are 20 apart and the lowest one is 18 tall.
        rows = Mth.clamp((foot - ceiling + 20 - 18) / 20, 1, MOST);
    }

    /** Draws the plates and words in one managed pass. */
    private static void batch(GuiGraphics g) {
        // The canvas is shared and holds the GuiGraphics for paint to use, so it must be set
        // before drawManaged.
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(PAINT);
    }

    /** Guarded on its own because it runs inside the managed callback. */
    private static void paint() {
        try {
            Canvas g = GuiCanvas.INSTANCE;
            GuiGraphics ui = GuiCanvas.INSTANCE.g;
            HudInks ink = inks;
            // Every shadow first, then the bodies, so one note's shadow never falls over another's
            // plate.
            for (Line line : LINES) {
                if (line.shown) {
                    HudLook.plateShadow(g, ink, line.x, line.y, line.w, 18, ink.smallRadius, 1.0F);
                }
            }
            for (Line line : LINES) {
                if (!line.shown) {
                    continue;
                }
                HudLook.plateBody(g, ink, line.x, line.y, line.w, 18, ink.smallRadius, 1.0F);
                ui.drawString(font, line.words, line.x + 23, line.y + 5, ink.text, false);
                ui.drawString(font, line.amount, line.x + 27 + line.wordsWidth, line.y + 5, line.amountInk, false);
            }
        } catch (RuntimeException e) {
            HudClient.fail("the pickup feed", e);
        }
    }

    private static void orb(GuiGraphics g, Line line) {
        int size = 0;
        // Frame index is how many thresholds the count reaches: 20 gives 3, past 3, 7 and 17;
        // above 2477 it is 10.
        while (size < ORB_SIZES.length && line.count >= ORB_SIZES[size]) {
            size++;
        }
        RenderSystem.enableBlend();
        g.setColor(0.5F, 1.0F, 0.125F, 1.0F);
        // Frames lie in a 4 by 4 grid of 16-pixel cells on a 64 by 64 texture; frame 6 is column
        // 2, row 1.
        g.blit(ORBS, line.x + 3, line.y + 1, (size % 4) * 16, (size / 4) * 16, 16, 16, 64, 64);
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }
}

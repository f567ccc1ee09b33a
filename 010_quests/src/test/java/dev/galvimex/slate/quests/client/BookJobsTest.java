/*
 * Drives the client side of the quest book through a game started once for this class, fed text
 * commands by Game.in: ticks, key presses, clicks at screen coordinates, screenshots and chat
 * commands run for the player "Dev". Each test sets up progress with /slatequests commands, opens
 * the book by its key or through QuestsClient.open, acts on it, then checks the open screen,
 * QuestsState, the player's inventory or pixels of a shot. After each test the layout override,
 * screen, Dev's progress, inventory and toasts are put back, so every test begins from the same
 * state. Where a mixin would pass an event on in the real game, the tests call the handler
 * themselves, and some read private fields by reflection.
 */
package dev.galvimex.slate.quests.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.dev.AdvClient;
import dev.galvimex.slate.quests.client.text.Tips;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.ui.QuestSearch;
import dev.galvimex.slate.quests.client.vanilla.AdvancementChapters;
import dev.galvimex.slate.quests.client.vanilla.VanillaBookScreen;
import dev.galvimex.slate.quests.client.view.QuestCanvas;
import dev.galvimex.slate.quests.client.view.TreeFilter;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;
import dev.galvimex.slate.quests.server.adv.AdvService;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest book on the player's side: the book the server sent, opened by its key and in each layout. */
class BookJobsTest {
    @BeforeAll
    static void start() {
        // Starts the game only once; the later Game.in calls reuse the same instance.
        Game.get();
        // Runs five ticks first, so the world is running before any test sends input.
        Game.in("tick 5");
    }

    @AfterEach
    void close() {
        // A null override drops the layout a test forced, so the next test opens the book in its
        // usual layout.
        MenuSlots.setLayoutOverride("slate_quests:book", null);
        Game.in("esc");
        // Wipes every quest of Dev's that a test completed, claimed or handed in.
        Game.in("/slatequests reset Dev all");
        dev().getInventory().clearContent();
        SlateToasts.clear();
    }

    /** Clicks the middle of the visible widget with this label (a translation key), wherever it sits on the screen. */
    private static void press(String key) {
        // The stand-in game draws a frame only for a shot; the sheet lays its rows out as it is drawn.
        Game.in("shot " + Game.dir.resolve("frame.png"));
        // The label is matched as displayed text, so the key is first turned into its translated
        // string.
        AbstractWidget w = find(Minecraft.getInstance().screen, Component.translatable(key).getString());
        assertNotNull(w, key);
        // Clicks the widget's centre: a widget at x 100 with width 40 is clicked at x 120, and the
        // same for y.
        Game.in("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2));
        Game.in("tick 2");
    }

    /**
     * Searches depth first and returns the first visible widget whose text equals the label, or
     * null. A hidden widget is never returned, but its children are still searched when it is a
     * container.
     */
    private static AbstractWidget find(ContainerEventHandler parent, String label) {
        for (GuiEventListener c : parent.children()) {
            if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) return w;
            AbstractWidget inner = c instanceof ContainerEventHandler h ? find(h, label) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static Player dev() {
        // Looks Dev up on the integrated server's player list, by name.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Dev");
    }

    /** Lets the toasts of what was just done come up, then clears them off the book's header. */
    private static void settle() {
        Game.in("tick 3");
        SlateToasts.clear();
    }

    private static QuestBookScreen openBook() {
        Game.in("key key.slate_quests.book");
        Game.in("tick 2");
        // Fails with the class of whatever screen is open when the key did not open the overhaul
        // book.
        return assertInstanceOf(QuestBookScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void bookKeyOpensTheBookTheServerSent() {
        List<String> out = Game.in("key key.slate_quests.book");
        // The game prints a line for each screen that opens; the test looks for the book's line in
        // the key press's output.
        assertTrue(out.contains("[screen] QuestBookScreen \"Quests\""), out::toString);
        assertNotNull(QuestsState.book(), "the server's book reached the client");
        assertTrue(QuestsState.connected());
        QuestBookScreen book = assertInstanceOf(QuestBookScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(QuestCanvas.class, book.tree());
        assertNotNull(book.shown());
    }

    @Test
    void eachLayoutOpensItsOwnScreenAtTheAskedChapter() {
        MenuSlots.setLayoutOverride("slate_quests:book", Layout.VANILLA);
        QuestsClient.open("the_end", null);
        VanillaBookScreen vanilla = assertInstanceOf(VanillaBookScreen.class, Minecraft.getInstance().screen);
        // Closes the vanilla-layout screen before the overhaul layout is opened at the same
        // chapter.
        Game.in("esc");

        MenuSlots.setLayoutOverride("slate_quests:book", Layout.OVERHAUL);
        QuestsClient.open("the_end", null);
        QuestBookScreen overhaul = assertInstanceOf(QuestBookScreen.class, Minecraft.getInstance().screen);
        // Opened at the_end, the overhaul screen's tree view is an IslandView, checked by its
        // simple class name.
        assertEquals("IslandView", overhaul.tree().getClass().getSimpleName());
        assertEquals("the_end", overhaul.shown().id);
        assertNotNull(vanilla);
    }

    @Test
    void searchNeedsEveryWordAndCtrlFTakesTheBookToTheHit() {
        // With a limit of 5 hits, "wood" must rank the logs quest first.
        assertEquals("first_steps/logs", QuestSearch.find("wood", 5).get(0).entry().key(), "a title hit ranks first");
        // Every word of the query must match, so one unknown word leaves no hits at all.
        assertTrue(QuestSearch.find("getting nothingatall", 5).isEmpty());
        QuestBookScreen book = openBook();
        Game.in("key left.control+f");
        Game.in("type getting wood");
        Game.in("key enter");
        Game.in("tick 2");
        // After Ctrl+F, typing and Enter, the sheet shown is the quest the search found.
        assertEquals("first_steps/logs", book.sheet().key());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFilterMenuKeepsTheTreeToDoneQuests() throws Exception {
        Game.in("/slatequests complete Dev first_steps/logs");
        settle();
        QuestBookScreen book = openBook();
        // Fixed screen coordinates of the filter button in the book's header.
        Game.in("click 359 15");
        assertTrue(Popups.any(), "the filter menu is open");
        Field rows = MenuPopup.class.getDeclaredField("items");
        rows.setAccessible(true);
        for (MenuPopup.Item row : (List<MenuPopup.Item>) rows.get(Popups.top())) {
            // Each row reads as a capitalised name and a count in brackets, such as "Done (1)".
            assertTrue(row.label().getString().matches("[A-Z][a-z ]+ \\(\\d+\\)"), row.label().getString());
        }
        // The menu hangs under the filter button: All, To do, Rewards, Done, 16 pixels each. Clicks reach
        // popups through core's mouse mixin, which the stand-in game does not apply: it is called as the mixin would.
        Popups.mouseClicked(360, 27 + 3 + 3 * 16 + 8, 0);
        Popups.mouseReleased(360, 27 + 3 + 3 * 16 + 8, 0);
        assertEquals(TreeFilter.DONE, book.tree().filter());
    }

    /** Each task type (kept or handed in) and each reward type the model names ends its tooltip saying how, in words. */
    @Test
    void everyTaskAndRewardTipSaysHowItIsDone() throws Exception {
        // Collects the task type names from Task's public static String fields, each tried both
        // kept and handed in.
        for (Field type : Task.class.getFields()) {
            if (type.getType() != String.class || !Modifier.isStatic(type.getModifiers())) continue;
            for (boolean consume : new boolean[] {false, true}) {
                Task task = new Task();
                task.type = (String) type.get(null);
                task.consume = consume;
                List<Component> tip = Tips.task(task, 0);
                // A line still starting with "slate_quests." is a translation key with no text
                // behind it.
                assertFalse(tip.get(tip.size() - 1).getString().startsWith("slate_quests."), tip.toString());
            }
        }
        for (Field type : Reward.class.getFields()) {
            if (type.getType() != String.class || !Modifier.isStatic(type.getModifiers())) continue;
            Reward reward = new Reward();
            reward.type = (String) type.get(null);
            List<Component> tip = Tips.reward(reward, 0);
            assertFalse(tip.get(tip.size() - 1).getString().startsWith("slate_quests."), tip.toString());
        }
    }

    @Test
    void theSheetClaimsSubmitsAndPinsAndTheTrackerShowsThePin() throws Exception {
        // Completing the table quest leaves its reward waiting to be claimed; completing harvest
        // lets larder be worked on.
        Game.in("/slatequests complete Dev first_steps/table");
        Game.in("/slatequests complete Dev field_and_kitchen/harvest");
        Game.in("give minecraft:wheat 32");
        settle();
        // GUI scale 1, as on a full-size window: the sheet then shows its rewards without scrolling.
        Minecraft.getInstance().getWindow().setGuiScale(1);
        openBook().show(null, "first_steps/table");
        Thread.sleep(400);
        press("slate_quests.sheet.claim");
        // Claiming the table quest adds exactly one chest.
        assertEquals(1, dev().getInventory().countItem(Items.CHEST));
        ((QuestBookScreen) Minecraft.getInstance().screen).show(null, "field_and_kitchen/larder");
        Thread.sleep(400);
        press("slate_quests.pin");
        press("slate_quests.task.submit");
        // Handing in takes all 32 wheat given above, and the quest then counts as done.
        assertEquals(0, dev().getInventory().countItem(Items.WHEAT));
        assertTrue(QuestsState.state("field_and_kitchen/larder").done);
        assertTrue(QuestsState.pinned("field_and_kitchen/larder"));
        // The first Escape leaves the sheet, the second closes the book.
        Game.in("esc");
        Game.in("esc");
        // Goes back to GUI scale 2 and takes a shot, so the HUD is drawn with the book closed.
        Minecraft.getInstance().getWindow().setGuiScale(2);
        Game.in("shot " + Game.dir.resolve("tracker.png"));
        var entries = Class.forName("dev.galvimex.slate.quests.client.hud.QuestTracker").getDeclaredField("ENTRIES");
        entries.setAccessible(true);
        // ENTRIES is read by reflection: one entry means the single pinned quest made it into the
        // tracker.
        assertEquals(1, ((List<?>) entries.get(null)).size(), "the pinned quest is drawn");
        // Unpins the quest so it does not carry into later tests.
        QuestsState.pin("field_and_kitchen/larder", false);
    }

    @Test
    void claimAllClaimsEveryWaitingReward() {
        Game.in("/slatequests complete Dev first_steps/table");
        Game.in("/slatequests complete Dev first_steps/tools");
        settle();
        openBook();
        // Fixed screen coordinates of the claim-all button; the output of this click and the ticks
        // after it is gathered to look for a toast.
        List<String> out = Game.in("click 395 15");
        out.addAll(Game.in("tick 2"));
        assertEquals(1, dev().getInventory().countItem(Items.CHEST));
        // One reward from each of the two completed quests: a chest and an iron shovel.
        assertEquals(1, dev().getInventory().countItem(Items.IRON_SHOVEL));
        assertTrue(out.toString().contains("[toast]"), out::toString);
    }

    @Test
    void finishingShowsAToastAndAWholeChapterItsBanner() throws Exception {
        List<String> out = Game.in("/slatequests complete Dev first_steps/logs");
        out.addAll(Game.in("tick 3"));
        assertTrue(out.toString().contains("\"Quest complete\""), out::toString);
        Path before = Game.dir.resolve("hud0.png");
        Path after = Game.dir.resolve("banner.png");
        Game.in("shot " + before);
        assertTrue(SlateToasts.anyVisible());
        SlateToasts.clear();
        // A second shot, taken once the toast is gone, overwrites hud0.png, so the baseline has no
        // toast in it.
        Game.in("shot " + before);
        // Completing these three quests finishes the whole the_end chapter, which brings up the
        // banner.
        for (String q : new String[] {"arrive", "cities", "endermen"}) Game.in("/slatequests complete Dev the_end/" + q);
        settle();
        Thread.sleep(700);
        Game.in("shot " + after);
        // The banner hangs in the middle, 26 to 60 GUI pixels down (the shot is at GUI scale 2).
        BufferedImage a = ImageIO.read(before.toFile()), b = ImageIO.read(after.toFile());
        int w = b.getWidth() / 2;
        // Both spots sit in the banner's band at scale 2: y 86 is 43 GUI pixels down and y 70 is
        // 35. A changed pixel at either spot passes.
        assertTrue(a.getRGB(w, 86) != b.getRGB(w, 86) || a.getRGB(w - 60, 70) != b.getRGB(w - 60, 70), "the banner is drawn");
    }

    @Test
    void theSettingsButtonOpensTheQuestsTabWhoseRowsChangeTheSettings() throws Exception {
        openBook();
        press("slate_quests.settings.open_from_book");
        assertEquals("ConfigHubScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        // The tracker's switch is the first row's, on the right of the page.
        Game.in("click 375 94");
        assertFalse(QuestsConfig.get().tracker);
        // The change is written to the config file at once, not only kept in memory.
        assertTrue(Files.readString(QuestsConfig.file().file()).matches("(?s).*\"tracker\": false.*"));
        Game.in("click 375 94");
        assertTrue(QuestsConfig.get().tracker);
    }

    @Test
    void theConverterListsPreviewsAndConvertsATree() {
        // Asks the server for its advancement trees; the two ticks let the answer arrive.
        AdvClient.want();
        Game.in("tick 2");
        assertTrue(AdvClient.trees().trees.stream().anyMatch(t -> t.root.equals("minecraft:story/root")));
        // The callbacks store their results in this array, since a lambda cannot assign a local
        // variable.
        Object[] got = new Object[2];
        AdvClient.preview("minecraft:story/root", AdvClient.options(), (p, why) -> got[0] = p);
        AdvClient.convert(List.of("minecraft:story/root"), AdvClient.options(), (d, why) -> got[1] = d);
        Game.in("tick 2");
        // The story tree previews as a chapter of three quests.
        assertEquals(3, ((AdvService.Preview) got[0]).chapter.quests.size());
        String made = ((AdvService.Done) got[1]).accounts.get(0).chapter;
        assertNotNull(QuestsState.book().chapter(made), "the book has the new chapter");
        // Undoes the conversion, so the chapter it made does not stay in the book for later tests.
        AdvClient.undo(why -> { });
        Game.in("tick 2");
    }

    /**
     * Builds an advancement under the "test" namespace, with one display shared by all; a null
     * parent makes it a root.
     */
    private static AdvancementHolder advancement(String id, String parent, AdvancementRequirements need) {
        DisplayInfo shown = new DisplayInfo(new ItemStack(Items.STONE), Component.literal(id), Component.literal(id),
                Optional.of(ResourceLocation.withDefaultNamespace("block/stone")), AdvancementType.TASK, true, false, false);
        return new AdvancementHolder(ResourceLocation.fromNamespaceAndPath("test", id), new Advancement(
                Optional.ofNullable(parent).map(p -> ResourceLocation.fromNamespaceAndPath("test", p)), Optional.of(shown),
                AdvancementRewards.EMPTY, Map.of(), need, false));
    }

    @Test
    void advancementUpdatesBecomeAChapterAndItsProgress() {
        ClientAdvancements client = Minecraft.getInstance().getConnection().getAdvancements();
        AdvancementRequirements need = AdvancementRequirements.allOf(List.of("done"));
        AdvancementHolder child = advancement("rocks/dig", "rocks", need);
        // As the game applies each update, and the module's mixin then passes it on.
        ClientboundUpdateAdvancementsPacket first = new ClientboundUpdateAdvancementsPacket(true,
                List.of(advancement("rocks", null, need), child), Set.of(), Map.of());
        // Applies the packet to the client's advancements before handing it to
        // AdvancementChapters, the order the game and the mixin use.
        client.update(first);
        AdvancementChapters.updated(client, first);
        Game.in("tick 2");
        // Picks the chapter that AdvancementChapters recognises as made from advancements.
        var chapter = QuestsState.book().chapters.values().stream().filter(AdvancementChapters::is).findFirst().orElseThrow();
        String dig = chapter.id + "/" + chapter.quests.stream().filter(q -> q.id.contains("dig")).findFirst().orElseThrow().id;
        assertFalse(QuestsState.state(dig).done);
        AdvancementProgress progress = new AdvancementProgress();
        // The progress has to learn the requirements before the "done" criterion can be granted.
        progress.update(need);
        progress.grantProgress("done");
        ClientboundUpdateAdvancementsPacket second = new ClientboundUpdateAdvancementsPacket(false, List.of(), Set.of(),
                Map.of(child.id(), progress));
        client.update(second);
        AdvancementChapters.updated(client, second);
        Game.in("tick 2");
        assertTrue(QuestsState.state(dig).done, "the progress reached the chapter");
    }
}

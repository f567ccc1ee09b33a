package dev.galvimex.slate.crafting.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiCraftingRecipe;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.registry.EmiRecipes;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.screen.BoMScreen;
import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.ui.OptionPageBase;
import dev.galvimex.slate.core.client.ScreenInput;
import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.crafting.compat.BetterInventoryCompat;
import dev.galvimex.slate.crafting.config.CraftingSettingsTab;
import dev.galvimex.slate.crafting.look.Look;
import dev.galvimex.slate.crafting.Game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The planner and the tree model, started on the stand-in game whose recipes the viewer baked on joining. */
class PlannerJobsTest {
    /**
     * Starting the game first ensures the viewer has baked its recipes before the lookup.
     */
    private static EmiRecipe recipe(String id) {
        Game.get();
        return EmiApi.getRecipeManager().getRecipe(ResourceLocation.parse(id));
    }

    /** J14, J1, J2, J11: a recipe's tree started for the planner opens EMI's tree screen on it; keys walk its rows. */
    @Test
    void startingATreeOpensThePlannerOnIt() throws Exception {
        EmiRecipe furnace = recipe("minecraft:blast_furnace");
        Tree.start(furnace, true);
        assertInstanceOf(BoMScreen.class, Minecraft.getInstance().screen);
        assertSame(furnace, Trees.active().tree.goal.recipe);
        Path shot = Files.createTempFile("planner", ".png");
        // The shot command draws a frame and prints "[shot]" once the picture is taken.
        assertTrue(Game.in("shot " + shot).contains("[shot]"));
        String before = Trees.active().selected;
        Game.in("key down");
        Game.in("key down");
        assertNotEquals(before, Trees.active().selected);
        // Started again, the kept tree is shown rather than a new one.
        TreeSession first = Trees.active();
        Tree.start(furnace, true);
        assertSame(first, Trees.active());
        Game.in("esc");
        // The planner was opened with no screen beneath it, so leaving it shows no screen.
        assertNull(Minecraft.getInstance().screen);
    }

    /** The tree, the cost strip and the detail panel are painted over their plates once these have eased in. */
    @Test
    void thePlanIsPaintedOverItsPlates() throws Exception {
        Tree.start(recipe("minecraft:iron_pickaxe"), true, true);
        draw();
        Thread.sleep(300); // the plates ease in for 240 ms
        Path shot = Files.createTempFile("planner", ".png");
        Game.in("shot " + shot);
        BufferedImage image = ImageIO.read(shot.toFile());
        // The shot is in window pixels, so GUI coordinates are scaled by the GUI scale before
        // reading.
        double k = Minecraft.getInstance().getWindow().getGuiScale();
        for (String plate : new String[] {"treeRect", "costRect", "panelRect"}) {
            Field field = PlannerScreen.class.getDeclaredField(plate);
            field.setAccessible(true);
            Rect r = (Rect) field.get(Minecraft.getInstance().screen);
            Set<Integer> colours = new HashSet<>();
            // A 3-pixel inset keeps the plate's edge out of the sample, so only what is painted
            // inside is counted.
            for (int x = r.x() + 3; x < r.right() - 3; x++) {
                for (int y = r.y() + 3; y < r.bottom() - 3; y++) colours.add(image.getRGB((int) (x * k), (int) (y * k)));
            }
            // More than 4 colours means something is drawn over the plate's flat fill.
            assertTrue(colours.size() > 4, plate + " shows " + colours.size() + " colours");
        }
        Game.in("esc");
    }

    /** J8: paths, batches and the figures of each place against an inventory. */
    @Test
    void figuresFollowTheInventory() {
        MaterialTree tree = new MaterialTree(recipe("minecraft:blast_furnace"));
        // Resolving smooth stone to its recipe makes its node a step that has figures of its own.
        tree.addResolution(EmiStack.of(Items.SMOOTH_STONE), recipe("minecraft:smooth_stone"));
        TreeSession s = new TreeSession(tree, new TreeMarks()).grown();
        String smooth = s.outline().goal.children.stream().filter(n -> n.ingredient().getEmiStacks().get(0).isEqual(
                EmiStack.of(Items.SMOOTH_STONE))).findFirst().orElseThrow().path;
        // A blast furnace takes 3 smooth stone and 5 iron ingots, so 2 batches want 6 smooth stone
        // and 10 ingots.
        s.batches(2);
        // Six stone is enough to make the 6 smooth stone, so that step is READY, while the goal,
        // which lacks its parts, is WAITING.
        s.look(new EmiPlayerInventory(List.of(EmiStack.of(Items.STONE, 6))), null, false);
        assertEquals(6, s.figures(smooth).wanted);
        assertEquals(TreeFigures.State.READY, s.figures(smooth).state);
        // The empty path names the goal.
        assertEquals(TreeFigures.State.WAITING, s.figures("").state);
        s.look(new EmiPlayerInventory(List.of(EmiStack.of(Items.SMOOTH_STONE, 6))), null, false);
        assertEquals(TreeFigures.State.DONE, s.figures(smooth).state);
        // No ingots are held, so all 10 are missing.
        assertTrue(s.raws().stream().anyMatch(r -> r.ingredient.getEmiStacks().get(0).isEqual(EmiStack.of(Items.IRON_INGOT))
                && r.missing == 10));
    }

    /** J12: a tree written and read back is the same tree, its name, batches, folds and chosen recipes kept. */
    @Test
    void codecRoundTrip() {
        MaterialTree tree = new MaterialTree(recipe("minecraft:iron_pickaxe"));
        tree.addResolution(EmiStack.of(Items.STICK), recipe("minecraft:stick"));
        TreeSession s = new TreeSession(tree, new TreeMarks()).grown();
        s.rename("Picks");
        s.batches(4);
        // The first step at depth 1 is the sticks, since their recipe was chosen above.
        String sticks = s.outline().all.stream().filter(n -> n.depth == 1 && n.step()).findFirst().orElseThrow().path;
        s.fold(sticks, true);
        JsonObject json = TreeCodec.write(s.tree, s.marks);
        TreeSession back = TreeCodec.read(json);
        assertNotNull(back);
        assertEquals("Picks", back.marks.name);
        assertEquals(4, back.tree.batches);
        assertTrue(back.folded(sticks));
        // Writing the tree back gives the same JSON, so the codec loses nothing and adds nothing.
        assertEquals(json, TreeCodec.write(back.tree, back.marks));
        // An object with no tree in it reads as null.
        assertNull(TreeCodec.read(new JsonObject()));
    }

    /** Draws the open screen, as a frame does. */
    static void draw() throws Exception {
        // Taking a shot draws one frame of the open screen.
        assertTrue(Game.in("shot " + Files.createTempFile("planner", ".png")).contains("[shot]"));
    }

    /** Clicks the open screen's shown widget whose text has this key, {@code at} its width, as the player does. */
    static void click(String key, double at) {
        AbstractWidget w = Minecraft.getInstance().screen.children().stream().filter(c -> c instanceof AbstractWidget a && a.visible
                && a.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(key));
        // The click's x is the fraction at across the widget, and its y is the widget's vertical
        // middle.
        Game.in("click " + (int) (w.getX() + w.getWidth() * at) + " " + (w.getY() + w.getHeight() / 2));
    }

    /** J3, J4: the graph zooms by wheel and walks to a part by keys; the panel's button makes it given; the switch shows the list. */
    @Test
    void graphViewAndDetailPanel() throws Exception {
        Tree.start(recipe("minecraft:iron_pickaxe"), true, true);
        TreeSession s = Trees.active();
        s.tree.addResolution(EmiStack.of(Items.STICK), recipe("minecraft:stick"));
        // Graph mode is set before the first draw, so the planner lays out the graph.
        TreeConfig.get().plannerGraph = true;
        PlannerScreen planner = (PlannerScreen) Minecraft.getInstance().screen;
        draw();
        float zoom = planner.graph().zoom();
        // One wheel step up at (60, 120) must zoom in.
        Game.in("scroll 60 120 1");
        assertTrue(planner.graph().zoom() > zoom);
        // Down, down, right walks to the sticks, whose chosen recipe is the stick recipe.
        for (String key : new String[] {"down", "down", "right"}) Game.in("key " + key);
        assertSame(recipe("minecraft:stick"), s.outline().at(s.selected).recipe());
        draw();
        click("slate_crafting.tree.menu.given", 0.5);
        assertTrue(s.outline().at(s.selected).given);
        // A quarter of the way across, the switch turns the graph off and shows the list.
        click("slate_crafting.planner.view", 0.25);
        assertFalse(TreeConfig.get().plannerGraph);
        Game.in("esc");
    }

    /** The rows of the open menu, as they read. */
    @SuppressWarnings("unchecked")
    static List<String> menuRows() throws Exception {
        Field items = MenuPopup.class.getDeclaredField("items");
        items.setAccessible(true);
        // Separators are dropped, and each row reads as its shown label.
        return ((List<MenuPopup.Item>) items.get(Popups.top())).stream().filter(i -> !i.separator()).map(i -> i.label().getString()).toList();
    }

    /**
     * J7, J13: the tree menu, opened from the header and worked by keys (as core's key hook hands them), copies the shopping
     * list and toggles crafting mode; each step's menu, opened by a right click on its row, reads in words.
     */
    @Test
    void treeMenuCopiesTheListAndTogglesCraftingMode() throws Exception {
        Tree.start(recipe("minecraft:iron_pickaxe"), true, true);
        ((PlannerScreen) Minecraft.getInstance().screen).graph(false);
        draw();
        List<String> rows = new ArrayList<>();
        for (TreeRow row : Trees.active().rows()) {
            int[] at = ((PlannerScreen) Minecraft.getInstance().screen).view().placeOf(row.id);
            Game.in("click " + at[0] + " " + at[1] + " right");
            rows.addAll(menuRows());
            // Each menu is closed before the next right click opens another.
            Popups.closeAll();
        }
        assertTrue(rows.contains("Choose another recipe") && rows.contains("Choose a recipe")
                && rows.stream().noneMatch(r -> r.startsWith("slate_crafting.")), rows.toString());
        boolean mode = BoM.craftingMode;
        // Each round reopens the menu from the header. The rows 4 and 5 downs from its start are
        // the copy and crafting-mode actions checked below.
        for (int item : new int[] {4, 5}) {
            click("slate_crafting.tree.more", 0.5);
            for (int i = 0; i < item; i++) ScreenInput.keyPressed(GLFW.GLFW_KEY_DOWN, 0, 0);
            ScreenInput.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        }
        // An iron pickaxe takes 3 iron ingots, so the copied list has a "3x " line.
        assertTrue(Minecraft.getInstance().keyboardHandler.getClipboard().contains("3x "), Minecraft.getInstance().keyboardHandler.getClipboard());
        assertEquals(!mode, BoM.craftingMode);
        Game.in("esc");
    }

    /** J9: over a crafting table the player used, Enter on the tree's step lays the given planks into the table's grid. */
    @Test
    void craftingFromTheTreeFillsTheCraftingTable() throws Exception {
        Game.in("block 2 70 2 crafting_table");
        Game.in("use 2 70 2");
        CraftingScreen table = assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().screen);
        // Given on the server, the planks reach the client's inventory, which the tree reads.
        Game.in("give birch_planks 5");
        Thread.sleep(300); // the tree looks at the inventory at most every 250 ms
        Tree.start(recipe("minecraft:stick"), true, true);
        draw();
        Game.in("key down");
        // Two sticks take 2 planks, which fill grid slots 1 and 2, so 5 - 2 = 3 planks remain.
        Game.in("key enter");
        for (int slot : new int[] {1, 2}) assertTrue(table.getMenu().getSlot(slot).getItem().is(Items.BIRCH_PLANKS));
        assertEquals(3, Minecraft.getInstance().player.getInventory().countItem(Items.BIRCH_PLANKS));
        Game.in("esc");
        // The first esc leaves the planner, and the second leaves the crafting table.
        Game.in("esc");
    }

    /** J17: a sidebar of EMI's asks the Slate look for its plate, which paints the panel's region and nothing far off. */
    @Test
    void lookPaintsThePanelPlate() {
        Game.get();
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        // The plate is asked for at (20, 20), 60 by 40, in a 200 by 100 image.
        assertTrue(Look.plate(new GuiGraphics(Minecraft.getInstance(), image), 20, 20, 60, 40));
        // The top byte is alpha: the plate's middle must be opaque and the far corner untouched.
        assertNotEquals(0, image.getRGB(50, 40) >>> 24);
        assertEquals(0, image.getRGB(170, 90));
    }

    /** J10: a modded part no recipe was chosen for gets its own mod's recipe; a vanilla part gets none. */
    @Test
    void moddedPartsGetASuggestedRecipe() {
        Game.get();
        TreeConfig.get().findRecipes = true; // the setting the settings test turns
        EmiRecipeManager m = EmiApi.getRecipeManager();
        // The items go in the testmod namespace, so the tree treats them as modded parts.
        Item gear = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("testmod:gear"), new Item(new Item.Properties()));
        Item box = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("testmod:gear_box"), new Item(new Item.Properties()));
        EmiRecipe makeGear = new EmiCraftingRecipe(List.of(EmiStack.of(Items.IRON_INGOT)), EmiStack.of(gear), ResourceLocation.parse("testmod:gear"));
        EmiRecipe makeBox = new EmiCraftingRecipe(List.of(EmiStack.of(gear), EmiStack.of(Items.CHEST)), EmiStack.of(box), ResourceLocation.parse("testmod:box"));
        List<EmiRecipe> all = new ArrayList<>(m.getRecipes());
        all.addAll(List.of(makeGear, makeBox));
        Map<EmiRecipeCategory, List<EmiIngredient>> stations = new HashMap<>();
        m.getCategories().forEach(c -> stations.put(c, m.getWorkstations(c)));
        // Baking again with the two added recipes and the existing workstations makes the manager
        // know them.
        EmiRecipes.bake(all, stations);
        TreeSession s = new TreeSession(new MaterialTree(makeBox), new TreeMarks()).grown();
        // The gear, a modded part, gets its own mod's recipe, while the chest, a vanilla part,
        // gets none.
        assertSame(makeGear, s.tree.goal.children.get(0).recipe);
        assertNull(s.tree.goal.children.get(1).recipe);
    }

    /** J16, J15: EMI's settings button opens the crafting tab on a row; the tree's own row there writes the tree settings' file. */
    @Test
    void settingsTabWritesTheTreeSettings() throws Exception {
        Game.get();
        assertTrue(Look.openSettings(null, "ui.vertical-margin"));
        ConfigHubScreen hub = (ConfigHubScreen) Minecraft.getInstance().screen;
        assertEquals(CraftingSettingsTab.PATH, hub.leaf().id());
        boolean find = TreeConfig.get().findRecipes;
        draw();
        ((OptionPageBase) hub.leaf()).focusRow("slate_crafting:tree.findRecipes");
        SlateScrollPanel list = hub.children().stream().filter(SlateScrollPanel.class::isInstance).map(SlateScrollPanel.class::cast).findFirst().orElseThrow();
        List<AbstractWidget> rows = list.children().stream().map(AbstractWidget.class::cast).toList();
        int at = 0;
        while (!(rows.get(at).getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals("slate_crafting.tree.settings.findRecipes"))) at++;
        AbstractWidget row = rows.get(at); // the row's toggle, labelled
        Game.in("click " + (row.getX() + row.getWidth() / 2) + " " + (row.getY() + row.getHeight() / 2));
        assertEquals(!find, TreeConfig.get().findRecipes);
        // The file must hold the new value, not just the setting in memory.
        assertTrue(Files.readString(JsonConfig.dir().resolve("crafting.json")).contains("\"findRecipes\": " + !find));
        Game.in("esc");
    }

    /**
     * J5: beside a crafting table the dock key opens the dock in the room left of the table, where it lays out and
     * draws; a tree started there stays in it; the key closes it. The seam is called as EMI's (patched) screen
     * manager calls it: layout with the room, the key, render.
     */
    @Test
    void dockKeyOpensTheDockBesideTheTable() {
        Game.in("block 2 70 2 crafting_table");
        Game.in("use 2 70 2");
        CraftingScreen table = assertInstanceOf(CraftingScreen.class, Minecraft.getInstance().screen);
        // The room is the strip left of the 176-wide table panel. For example, a width of 480
        // gives 152.
        Bounds room = new Bounds(0, 0, (table.width - 176) / 2, table.height);
        // A closed dock takes no room.
        assertTrue(TreeDockSeam.layout(table, room, List.of()).empty());
        // The dock key reports that it was handled.
        assertTrue(TreeDockSeam.keyPressed(GLFW.GLFW_KEY_T, 0, 0));
        Bounds dock = TreeDockSeam.layout(table, room, List.of());
        // An open dock sits inside the room and is at least 80 high.
        assertTrue(dock.x() > 0 && dock.right() < room.right() && dock.height() >= 80, dock.toString());
        // When not started for the planner, the tree goes into the dock and the table stays the
        // screen.
        Tree.start(recipe("minecraft:stick"), false);
        assertSame(table, Minecraft.getInstance().screen);
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance()); // a window's frame: GUI pixel x scale
        TreeDockSeam.render(EmiDrawContext.wrap(g), 0, 0, 0);
        g.flush();
        double k = Minecraft.getInstance().getWindow().getGuiScale();
        // The middle of the dock is painted, while a point 4 pixels past the room's right edge
        // stays clear.
        assertNotEquals(0, g.image().getRGB((int) (k * (dock.x() + dock.width() / 2)), (int) (k * (dock.y() + dock.height() / 2))) >>> 24);
        assertEquals(0, g.image().getRGB((int) (k * (room.right() + 4)), (int) (k * (dock.y() + 4))) >>> 24);
        assertTrue(TreeDockSeam.keyPressed(GLFW.GLFW_KEY_T, 0, 0));
        assertFalse(TreeDockSeam.isOpen());
        Game.in("esc");
    }

    /** J24 without BetterInventory (CompatJobsTest has it loaded): EMI's screen manager gets no area kept clear. */
    @Test
    void noBetterInventoryNoExclusion() {
        Game.get();
        List<Bounds> out = new ArrayList<>();
        // Without the mod loaded, even the survival inventory gets nothing kept clear.
        BetterInventoryCompat.exclusion(new InventoryScreen(Minecraft.getInstance().player), out::add);
        assertTrue(out.isEmpty());
    }

    /** J6: the planner's keep button saves its tree to the trees' file; under another tree, its chip in the quick row opens it again. */
    @Test
    void keptTreeIsOfferedInTheQuickRow() throws Exception {
        Tree.start(recipe("minecraft:crafting_table"), true, true);
        TreeEntry kept = Trees.shown();
        draw();
        // The keep button has no label: it is the header's action after fold, which follows unfold-all.
        var c = Minecraft.getInstance().screen.children();
        int at = 0;
        while (!(c.get(at) instanceof AbstractWidget w && w.getMessage().getContents() instanceof TranslatableContents t
                && t.getKey().equals("slate_crafting.tree.menu.unfold_all"))) at++;
        // The children run unfold-all, fold and then keep, so keep is two past unfold-all.
        AbstractWidget keep = (AbstractWidget) c.get(at + 2);
        Game.in("click " + (keep.getX() + 4) + " " + (keep.getY() + 4));
        assertTrue(kept.saved);
        assertTrue(Files.readString(TreeStore.defaultFile()).contains("minecraft:crafting_table"));
        Tree.start(recipe("minecraft:stick"), true, true);
        draw();
        Field row = PlannerScreen.class.getDeclaredField("quick");
        row.setAccessible(true);
        // The chip's place is looked up by the kept tree's index in the quick row.
        int[] chip = ((QuickAccess) row.get(Minecraft.getInstance().screen)).placeOf(Trees.quick().indexOf(kept));
        // The row finds the chip under the pointer as it draws; then a click opens it.
        Game.in("click " + chip[0] + " " + chip[1]);
        // The first click only lets the row find the chip during the draw, and the second click
        // opens it.
        draw();
        Game.in("click " + chip[0] + " " + chip[1]);
        assertSame(kept, Trees.shown());
        Game.in("esc");
    }
}

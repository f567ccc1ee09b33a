package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.EmiPort;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiResolutionRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.RecipeFillButtonWidget;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.input.EmiBind;
import dev.emi.emi.input.EmiInput;
import dev.emi.emi.registry.EmiRecipeFiller;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiLog;
import dev.emi.emi.screen.EmiScreenManager;
import dev.emi.emi.screen.RecipeDisplay;
import dev.emi.emi.screen.WidgetGroup;
import dev.emi.emi.screen.tooltip.RecipeTooltipComponent;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/// Detail panel for the selected node of the tree: what it is and its status,
/// the actions that apply to it, the other recipes that make it or the stacks
/// its ask accepts, the chosen recipe as EMI draws it, and the workstations
/// that recipe is made at. When the content is taller than the panel, the
/// panel scrolls.
///
/// Drawn and clicked by [#render] and [#mouseClicked]: one painting and one
/// hit-testing pass over the same geometry, laid out once in `describe`.
final class PlannerPanel {
  private static final int INSET = 7;

  /// Chip spacing: a 20-pixel chip plus a 1-pixel gap.
  private static final int PITCH = 21;

  /// Height of the action row.
  private static final int BUTTON_H = 14;

  private final class_327 font = class_310.method_1551().field_1772;

  // === Where this all is ===

  private Rect rect = Rect.of(0, 0, 0, 0);

  // === What it is about, laid out once ===

  @Nullable
  private TreeNode node;

  @Nullable
  private String path;

  private int revision = -1;
  private int laidWidth = -1;
  private int laidStatus = -1;

  /// The chosen recipe's widgets; `null` when there is no recipe to show or
  /// its widgets could not be built.
  @Nullable
  private WidgetGroup card;

  /// Every recipe that yields it, the one in use first.
  private List<EmiRecipe> ways = List.of();

  /// The stacks the ask accepts, when it accepts more than one.
  private List<EmiStack> choices = List.of();

  /// The workstations of the chosen recipe's category.
  private List<EmiIngredient> stations = List.of();

  /// Layout offsets from the top of the panel, measured once in `describe`
  /// and read by both the drawing and the hit-testing.
  private int headH;
  private int buttonsY;
  /// `-1` when there is no choice to draw.
  private int waysY = -1;
  private int chipsY;
  private int perRow;
  private int chipRows;
  /// Chips actually drawn; the rest are summed up by one `+N` chip.
  private int waysShown;
  /// `-1` when there are no stations to show.
  private int stationsY = -1;
  /// Where the station chips start: beside the caption when the row fits
  /// there, under it otherwise.
  private int stationsChipsX;
  private int stationsChipsY;
  /// How far down everything goes; what exceeds the panel is scrolled through.
  private int content;

  private float scroll;

  // === The things that can be done for it ===

  /// Crafts the node when it is ready here.
  private final SlateButton make = new SlateButton(0, 0, 60, 16,
          class_2561.method_43471("slate_crafting.planner.make"), this::make)
          .variant(SlateButton.Variant.PRIMARY).icon(Icon.HAMMER).iconSize(8);

  /// Opens the recipe choice for a node that has no recipe yet.
  private final SlateButton recipe = new SlateButton(0, 0, 60, 16,
          class_2561.method_43471("slate_crafting.planner.recipes"),
          () -> { if (node != null) TreeActions.chooseRecipe(node); })
          .icon(Icon.LIST).iconSize(8);

  /// Marks the node as given, or back to being made.
  private final SlateButton given = new SlateButton(0, 0, 60, 16,
          class_2561.method_43473(),
          this::toggleGiven)
          .variant(SlateButton.Variant.GHOST).icon(Icon.LOCK).iconSize(8);

  // === Where the pointer last was ===

  @Nullable
  private Widget pressedSlot;
  @Nullable
  private EmiStackInteraction hovered;
  @Nullable
  private List<class_5684> tooltip;

  /// Lets [#keyPressed] tell whether the pointer is over the panel and what
  /// under it the key is aimed at.
  private int lastMouseX;
  private int lastMouseY;

  PlannerPanel(Consumer<class_339> add) {
    // Hidden until placeButtons shows them.
    for (SlateButton b : List.of(make, recipe, given)) {
      b.field_22764 = false;
      add.accept(b);
    }
  }

  // === Placement ===

  void setRect(Rect rect) {
    // A moved or resized panel needs a new layout.
    if (rect.w() != this.rect.w() || rect.h() != this.rect.h()
            || rect.x() != this.rect.x() || rect.y() != this.rect.y()) {
      // A revision of -1 never matches the tree's, so the next prepare lays out again.
      this.revision = -1;
    }
    this.rect = rect;
  }

  Rect rect() { return this.rect; }

  /// Whether the pointer is over the panel.
  boolean contains(double mx, double my) {
    return this.rect.w() > 0 && this.rect.contains(mx, my);
  }

  void hidden() {
    for (SlateButton b : List.of(this.make, this.recipe, this.given)) {
      b.field_22764 = false;
    }
    this.node = null;
    this.card = null;
    this.pressedSlot = null;
  }

  /// What the panel is about right now.
  @Nullable
  TreeNode node() { return this.node; }

  /// The stack under the pointer, when there is one.
  @Nullable
  EmiStackInteraction hoveredStack() { return this.hovered; }

  @Nullable
  List<class_5684> tooltip() { return this.tooltip; }

  // === Actions ===

  private void make() {
    TreeSession s = Trees.active();
    if (s != null && this.node != null) {
      TreeActions.craft(s, this.node, EmiInput.isShiftDown());
    }
  }

  private void toggleGiven() {
    TreeSession s = Trees.active();
    if (s == null || this.node == null) return;
    if (TreeActions.fetched(s, this.node)) {
      TreeActions.makeAgain(s, this.node);
    } else {
      s.give(this.node.path, !this.node.given);
    }
    Trees.synthetic();
  }

  // === Layout ===

  /// Picks the selected node (or the goal), lays the panel out again when the
  /// node, the tree or the room changed, and places the buttons.
  void prepare(TreeSession s) {
    TreeNode newNode = s.outline().at(s.selected);
    if (newNode == null) newNode = s.outline().goal;

    int statusLines = statusLines(newNode, s.figures(newNode.path));

    // Any change of node, tree revision, width or status line count forces a new layout; the
    // status can grow from one line to two without the node changing.
    if (newNode != this.node
            || !newNode.path.equals(this.path)
            || this.revision != s.tree.revision
            || this.laidWidth != this.rect.w()
            || this.laidStatus != statusLines) {
      // A different node starts at the top.
      if (!newNode.path.equals(this.path)) this.scroll = 0;
      describe(s, newNode, statusLines);
    }

    // Clamped on every prepare, so a layout that became shorter cannot leave the panel scrolled
    // past its end.
    this.scroll = class_3532.method_15363(this.scroll, 0, maxScroll());

    // Buttons are only made visible where they are drawn.
    placeButtons(s);
  }

  private int textWidth() {
    return this.rect.w() - INSET * 2 - 24; // Icon + gap on the left.
  }

  /// How many lines the status takes at the text width.
  private int statusLines(TreeNode node, TreeFigures f) {
    // The status always counts as at least one line, and the wrap width never drops below 20
    // pixels so a very narrow panel still measures.
    return Math.max(1, twoLines(status(node, f), Math.max(20, textWidth())).size());
  }

  /// At most two lines of it: everything past the first wrapped line is put
  /// on a second line and truncated.
  private List<class_5481> twoLines(class_2561 text, int width) {
    List<class_5481> lines = this.font.method_1728(text, width);
    if (lines.size() <= 2) return lines;
    // The rest of the text starts where the first wrapped line ends.
    StringBuilder first = new StringBuilder();
    lines.get(0).accept((i, style, codePoint) -> {
      first.appendCodePoint(codePoint);
      return true;
    });
    String all = text.getString();
    // The first wrapped line's code points are counted as chars of the string; the rest of the
    // text is what follows that many chars, and is empty if the first line covers it all.
    String rest = all.length() > first.length() ? all.substring(first.length()).trim() : "";
    return List.of(lines.get(0), SlateDraw.truncate(class_2561.method_43470(rest)
            .method_27696(text.method_10866()), width));
  }

  private void describe(TreeSession s, TreeNode newNode, int statusLines) {
    this.node = newNode;
    this.path = newNode.path;
    this.revision = s.tree.revision;
    this.laidWidth = this.rect.w();
    this.laidStatus = statusLines;

    this.card = null;
    this.ways = List.of();
    this.choices = List.of();
    this.stations = List.of();
    this.pressedSlot = null;

    EmiRecipe chosenRecipe = newNode.recipe();
    EmiIngredient want = newNode.asked();

    // Below the goal, an ask that accepts several stacks offers them as
    // choices.
    if (newNode.depth > 0 && want != null && want.getEmiStacks().size() > 1) {
      this.choices = want.getEmiStacks();
    }

    EmiIngredient shown = newNode.ingredient();
    if (shown != null && shown.getEmiStacks().size() == 1) {
      EmiStack target = shown.getEmiStacks().get(0);
      List<EmiRecipe> all = new ArrayList<>();
      for (EmiRecipe r : EmiApi.getRecipeManager().getRecipesByOutput(target)) {
        if (r.supportsRecipeTree() && r.getOutputs().stream().anyMatch(o -> o.isEqual(target))) {
          all.add(r);
        }
      }
      // The one the tree is going with comes first.
      if (chosenRecipe != null && all.remove(chosenRecipe)) all.add(0, chosenRecipe);
      this.ways = all;
    }

    if (chosenRecipe != null && newNode.hasRecipe()) {
      this.stations = EmiApi.getRecipeManager().getWorkstations(chosenRecipe.getCategory());
    }

    // Laying out, measured from the top of the panel.
    int inner = this.rect.w() - INSET * 2;
    int y = INSET;
    // The heading line is 10 pixels and each status line 10 more; the head is never shorter than
    // the 18-pixel icon plate.
    this.headH = 10 + statusLines * 10;
    y += Math.max(18, this.headH) + 4;
    this.buttonsY = y;
    y += BUTTON_H + 6;
    // Recipe chips take precedence over stack choices, and a single recipe is not offered as a
    // choice.
    int chips = this.ways.size() > 1 ? this.ways.size() : this.choices.size();
    this.waysY = -1;
    if (chips > 0) {
      this.waysY = y;
      // A row holds as many 21-pixel chips as fit in the inner width; the last chip needs no gap,
      // hence the added pixel: 104 pixels inside give 5 per row.
      this.perRow = Math.max(1, (inner + 1) / PITCH);
      // At most two rows are ever laid out; more chips than that are summed up by the `+N` chip.
      this.chipRows = Math.min(2, (chips + this.perRow - 1) / this.perRow);
      // The 11 pixels leave room for the caption line above the chips.
      this.chipsY = y + 11;
      y = this.chipsY + this.chipRows * PITCH + 4;
    }
    if (chosenRecipe != null && newNode.hasRecipe()) {
      try {
        RecipeDisplay display = new RecipeDisplay(chosenRecipe);
        // The card is placed in unscrolled screen coordinates; scrolling is applied by translating
        // the drawing and offsetting the pointer.
        this.card = display.getWidgets(this.rect.x() + INSET, this.rect.y() + y + 5, inner,
                display.getHeight());
      } catch (Throwable t) {
        EmiLog.error("Error constructing recipe widgets for the planner", t);
      }
      if (this.card != null) {
        y += 5 + this.card.getHeight() + 4 + 6;
      }
    } else {
      // Without a recipe, room is kept for the up to two lines that render draws in its place.
      y += 24;
    }
    this.stationsY = -1;
    if (!this.stations.isEmpty()) {
      this.stationsY = y;
      int captionW = this.font.method_27525(
              class_2561.method_43471("slate_crafting.planner.stations"))
              + 6;
      // At least one station chip is measured even in a narrow panel.
      int shownChips = Math.min(this.stations.size(), Math.max(1, (inner + 1) / PITCH));
      if (captionW + shownChips * PITCH <= inner) {
        this.stationsChipsX = this.rect.x() + INSET + captionW;
        this.stationsChipsY = y;
        y += PITCH + 4;
      } else {
        this.stationsChipsX = this.rect.x() + INSET;
        this.stationsChipsY = y + 11;
        y += 11 + PITCH + 4;
      }
    }
    // The bottom gets the inset back less the 6 pixels of spacing already added after the last
    // block.
    this.content = y + INSET - 6;
  }

  private int maxScroll() {
    return Math.max(0, this.content - this.rect.h());
  }

  private void placeButtons(TreeSession s) {
    SlateButton[] bs = {this.make, this.recipe, this.given};
    for (SlateButton b : bs) b.field_22764 = false;

    TreeNode n = this.node;
    if (n == null) return;
    TreeFigures f = s.figures(n.path);

    int y = this.rect.y() + this.buttonsY - Math.round(this.scroll);
    // When the button row is scrolled out of the panel, every button stays hidden instead of
    // drawing over the clip edge.
    if (y < this.rect.y() + 2 || y + BUTTON_H > this.rect.bottom() - 2) return;

    int x = this.rect.x() + INSET;
    int right = this.rect.right() - INSET;

    if (n.step() && f.state == TreeFigures.State.READY && f.here) {
      this.make.method_25355(class_2561.method_43469(
              f.crafts > 1 && EmiInput.isShiftDown()
                      ? "slate_crafting.planner.make_all" : "slate_crafting.planner.make", f.crafts));
      x = place(this.make, x, y, right);
    }
    boolean fetched = TreeActions.fetched(s, n);
    if (n.depth > 0 && (n.hasRecipe() || fetched)) {
      boolean off = n.given || fetched;
      this.given.method_25355(class_2561.method_43471(
              off ? "slate_crafting.tree.menu.make" : "slate_crafting.tree.menu.given"));
      this.given.icon(off ? Icon.HAMMER : Icon.LOCK);
      x = place(this.given, x, y, right);
    }
    if (!n.hasRecipe() && !fetched && TreeActions.hasRecipes(n)) {
      this.recipe.method_25355(class_2561.method_43471("slate_crafting.planner.recipes"));
      place(this.recipe, x, y, right);
    }
  }

  /// Places a button and returns where the next goes, never past the right
  /// edge: a button that does not fit shrinks to icon width, and stays hidden
  /// when even that does not fit.
  private static int place(SlateButton b, int x, int y, int right) {
    b.method_25358(b.preferredWidth() + 2);
    int gap = 4;
    if (x + b.method_25368() > right) {
      // A button that cannot fit even at its 18-pixel icon width is left hidden and takes no room.
      if (x + 18 > right) return x;
      b.method_25358(18);
    }
    b.method_46421(x);
    b.method_46419(y);
    b.field_22764 = true;
    return x + b.method_25368() + gap;
  }

  // === Painting ===

  void render(class_332 draw, TreeSession s, int mx, int my, float pt, boolean panelOpen) {
    this.tooltip = null;
    this.hovered = null;
    this.lastMouseX = mx;
    this.lastMouseY = my;
    TreeNode n = this.node;
    if (n == null || n.ingredient() == null || this.rect.w() <= 0) return;
    Theme theme = Theme.current();
    Palette p = theme.palette();
    boolean vanilla = theme.isVanilla();
    TreeFigures f = s.figures(n.path);
    int dy = Math.round(this.scroll);

    // The pointer only counts when it is over the panel; its y is taken in
    // scrolled content coordinates.
    boolean over = panelOpen && contains(mx, my);
    // An off-panel pointer is moved far away so no hover test can match.
    int px = over ? mx : -10000;
    int py = over ? my + dy : -10000;

    int x = this.rect.x() + INSET;
    int rx = this.rect.right() - INSET;

    // Everything is clipped to the panel less a 1-pixel border, then shifted up by the scroll; the
    // finally block undoes both even if drawing throws.
    draw.method_44379(this.rect.x() + 1, this.rect.y() + 1, this.rect.right() - 1,
            this.rect.bottom() - 1);
    draw.method_51448().method_22903();
    draw.method_51448().method_46416(0, -dy, 0);

    try {
      int y = this.rect.y() + INSET;
      int color = f.state == TreeFigures.State.READY ? (vanilla ? 0xFFFFFFFF : p.accent())
              : n.given ? TreePaint.muted() : 0;
      TreePaint.plate(draw, x, y, 0, f.state == TreeFigures.State.DONE, color, n.given, 1);
      n.ingredient().render(draw, x + 1, y + 1, pt, -3);

      // What it is, and its status in at most two lines.
      draw.method_51430(this.font, SlateDraw.truncate(Fonts.heading(
              TreeActions.name(n.ingredient())), textWidth()), x + 24, y, vanilla ? 0xFFFFFFFF : p.text(), vanilla);
      List<class_5481> status = twoLines(status(n, f), Math.max(20, textWidth()));
      for (int i = 0; i < status.size(); i++) {
        draw.method_51430(this.font, status.get(i), x + 24, y + 10 + i * 10, statusColor(f), vanilla);
      }
      if (px >= x && px < x + 18 && py >= y && py < y + 18) {
        this.hovered = new EmiStackInteraction(n.ingredient(), n.recipe(), true);
        this.tooltip = new ArrayList<>(n.ingredient().getTooltip());
      }

      // The other recipes that make it, or the stacks the ask accepts.
      int chips = this.ways.size() > 1 ? this.ways.size() : this.choices.size();
      this.waysShown = 0;
      if (this.waysY >= 0 && chips > 0) {
        draw.method_51439(this.font,
                class_2561.method_43469(this.ways.size() > 1
                                ? "slate_crafting.planner.ways" : "slate_crafting.planner.choices", chips),
                x, this.rect.y() + this.waysY, TreePaint.dim(), vanilla);

        // When there are more than fit, the last slot is a `+N` chip.
        int slots = this.perRow * this.chipRows;
        // When the chips overflow, one slot is given up to the `+N` chip: with 9 per row, 2 rows
        // and 25 chips, 17 are drawn and the `+N` chip reads 8.
        int show = chips <= slots ? chips : slots - 1;
        for (int i = 0; i < show; i++) {
          int cx = x + (i % this.perRow) * PITCH;
          int cy = this.rect.y() + this.chipsY + (i / this.perRow) * PITCH;
          boolean chipOver = px >= cx && px < cx + 20
                  && py >= cy && py < cy + 20;
          boolean current = this.ways.size() > 1
                  ? this.ways.get(i) == n.recipe()
                  : n.tag != null && this.choices.get(i).isEqual(n.ingredient().getEmiStacks().get(0));
          chip(draw, cx, cy, chipOver, current);

          if (this.ways.size() > 1) {
            EmiRecipe way = this.ways.get(i);
            way.getCategory().renderSimplified(draw, cx + 2, cy + 2, pt);
            if (chipOver) {
              List<class_5684> tt = new ArrayList<>();
              tt.add(class_5684.method_32662(
                      way.getCategory().getName().method_30937()));
              tt.add(new RecipeTooltipComponent(way, true));
              tt.add(class_5684.method_32662(
                      (current ? class_2561.method_43471("slate_crafting.planner.ways.current")
                              : class_2561.method_43471("slate_crafting.planner.ways.use"))
                              .method_27694(st -> st.method_36139(TreePaint.dim() & 0x00FFFFFF))
                              .method_30937()));
              this.tooltip = tt;
            }
          } else {
            EmiStack choice = this.choices.get(i);
            choice.render(draw, cx + 2, cy + 2, pt, 1);
            if (chipOver) {
              this.tooltip = new ArrayList<>(choice.getTooltip());
              this.hovered = new EmiStackInteraction(choice, null, true);
            }
          }
          this.waysShown++;
        }
        if (chips > this.waysShown) {
          int cx = x + (this.waysShown % this.perRow) * PITCH;
          int cy = this.rect.y() + this.chipsY + (this.waysShown / this.perRow) * PITCH;
          boolean chipOver = px >= cx && px < cx + 20
                  && py >= cy && py < cy + 20;
          chip(draw, cx, cy, chipOver, false);
          TreePaint.pixelsCentered(draw, TreePaint.DOTS, cx + 10, cy + 10,
                  chipOver ? TreePaint.text() : TreePaint.muted());
          if (chipOver) {
            this.tooltip = List.of(class_5684.method_32662(
                    class_2561.method_43469("slate_crafting.planner.ways.more",
                            chips - this.waysShown).method_30937()));
          }
        }
      }

      // The recipe, drawn by EMI's own widgets.
      WidgetGroup c = this.card;
      if (c != null) {
        EmiDrawContext ctx = EmiDrawContext.wrap(draw);
        int relX = px - c.x();
        int relY = py - c.y();
        ctx.push();
        ctx.translate(c.x(), c.y());
        // EMI widgets read the model-view matrix, so it is applied after the translate and again
        // after the pop.
        EmiPort.applyModelViewMatrix();
        try {
          for (Widget w : c.widgets) w.method_25394(draw, relX, relY, pt);
          for (Widget w : c.widgets) {
            // Only a fill button under the pointer gets the handler's overlay; without a handled
            // screen or handler, the missing ingredients are drawn against the tree's inventory.
            if (!(w instanceof RecipeFillButtonWidget) || !w.getBounds().contains(relX, relY)) continue;
            class_465 screen = EmiApi.getHandledScreen();
            EmiRecipeHandler handler = screen == null ? null
                    : EmiRecipeFiller.getFirstValidHandler(c.recipe, screen);
            if (handler != null) {
              handler.render(c.recipe, new EmiCraftContext<class_465>(screen,
                      handler.getInventory(screen), EmiCraftContext.Type.FILL_BUTTON), c.widgets,
                      draw);
            } else {
              StandardRecipeHandler.renderMissing(c.recipe, Trees.inventory(), c.widgets, draw);
            }
            break;
          }
        } catch (Throwable e) {
          EmiLog.error("Error rendering widget", e);
          // A widget failure is logged and handed to the group rather than thrown out of the
          // panel's render.
          c.error(e);
        } finally {
          ctx.pop();
          EmiPort.applyModelViewMatrix();
        }

        // Tooltip of the first widget under the pointer that has one.
        if (over) {
          try {
            for (Widget w : c.widgets) {
              if (!w.getBounds().contains(relX, relY)) continue;
              List<class_5684> tt = w.getTooltip(relX, relY);
              if (!tt.isEmpty()) {
                this.tooltip = tt;
                break;
              }
            }
          } catch (Throwable e) {
            EmiLog.error("Error rendering widget group", e);
            c.error(e);
          }
        }
      } else if (!n.hasRecipe()) {
        // The hint goes where the card would have started: under the chips, or under the buttons
        // when there are none.
        int ty = this.rect.y() + (this.waysY >= 0 ? this.chipsY + this.chipRows * PITCH + 4 : this.buttonsY + BUTTON_H + 6)
                + 6;
        List<class_5481> bl = this.font.method_1728(class_2561.method_43471(
                TreeActions.fetched(s, n) ? "slate_crafting.planner.fetched"
                        : TreeActions.hasRecipes(n) ? "slate_crafting.planner.raw.choose" : "slate_crafting.planner.raw"),
                rx - x);
        for (int i = 0; i < bl.size() && i < 2; i++) {
          draw.method_51430(this.font, bl.get(i), x, ty + i * 10, TreePaint.muted(), vanilla);
        }
      }

      // Where the recipe is made, only drawn where there is a recipe.
      if (this.stationsY >= 0 && n.hasRecipe()) {
        draw.method_51439(this.font,
                class_2561.method_43471("slate_crafting.planner.stations"), x,
                this.rect.y() + this.stationsY + (this.stationsChipsY == this.stationsY ? 6 : 0), TreePaint.dim(),
                vanilla);
        int sx = this.stationsChipsX;
        int sy = this.rect.y() + this.stationsChipsY;
        for (EmiIngredient station : this.stations) {
          // Station chips that would cross the right edge are not drawn.
          if (sx + 20 > rx) break;
          boolean chipOver = px >= sx && px < sx + 20
                  && py >= sy && py < sy + 20;
          chip(draw, sx, sy, chipOver, false);
          station.render(draw, sx + 2, sy + 2, pt, 1);
          if (chipOver) {
            this.tooltip = new ArrayList<>(station.getTooltip());
            this.hovered = new EmiStackInteraction(station, null, true);
          }
          sx += PITCH;
        }
      }
    } finally {
      draw.method_51448().method_22909();
      draw.method_44380();
    }
    scrollbar(draw);
  }

  /// Only drawn when there is somewhere to scroll to.
  private void scrollbar(class_332 draw) {
    int max = maxScroll();
    if (max <= 0) return;
    Theme theme = Theme.current();
    int h = this.rect.h() - 4;
    // The bar is as tall as the visible share of the content, but never under 10 pixels: a
    // 100-pixel panel over 400 of content gives a 24-pixel bar.
    int barH = Math.max(10, h * this.rect.h() / Math.max(1, this.content));
    int barY = this.rect.y() + 2 + Math.round((h - barH) * (this.scroll / max));
    if (theme.isVanilla()) {
      draw.method_25294(this.rect.right() - 4, barY, this.rect.right() - 2, barY + barH, 0xFFA0A0A0);
    } else {
      SlateDraw.pixelRound(draw, this.rect.right() - 4, barY, 2, barH, theme.palette().borderStrong(), 1);
    }
  }

  /// One 20-pixel chip: square in the vanilla theme, rounded otherwise, with
  /// the current one outlined.
  static void chip(class_332 draw, int x, int y, boolean over, boolean current) {
    Theme theme = Theme.current();
    Palette p = theme.palette();
    if (theme.isVanilla()) {
      draw.method_25294(x, y, x + 20, y + 20,
              over ? 0xFF6A6A6A : 0xFF4A4A4A);
      SlateDraw.outline(draw, x, y, 20, 20,
              current ? 0xFFFFFFFF : 0xFF000000, 0);
    } else {
      SlateDraw.pixelRound(draw, x, y, 20, 20,
              over ? p.surfaceHover() : p.surface(), 2);
      SlateDraw.outline(draw, x, y, 20, 20,
              current ? p.accent() : over ? p.borderStrong() : p.border(), 2);
    }
  }

  /// The status sentence for a node: how much there is, is wanted or is missing.
  static class_2561 status(TreeNode n, TreeFigures f) {
    String have = TreeTips.amount(n.ingredient(), f.have(), f.chance);
    String wanted = TreeTips.amount(n.ingredient(), f.wanted, f.chance);
    String missing = TreeTips.amount(n.ingredient(), f.missing, f.chance);
    return switch (f.state) {
      case DONE -> f.unasked()
              ? class_2561.method_43471("slate_crafting.tree.tip.unasked")
              : class_2561.method_43469("slate_crafting.tree.tip.done", wanted);
      case COVERED -> class_2561.method_43469("slate_crafting.tree.tip.covered", wanted);
      case READY -> class_2561.method_43469("slate_crafting.planner.status.ready",
              have, wanted, f.crafts);
      case WAITING -> class_2561.method_43469("slate_crafting.planner.status.waiting",
              have, wanted, f.crafts);
      case MISSING -> class_2561.method_43469("slate_crafting.planner.status.missing",
              missing, have, wanted);
      case GIVEN -> class_2561.method_43469("slate_crafting.planner.status.given", missing);
    };
  }

  static int statusColor(TreeFigures f) {
    return switch (f.state) {
      case DONE -> TreePaint.success();
      case READY -> TreePaint.vanilla() ? 0xFFFFFF55 : TreePaint.accent();
      case MISSING, GIVEN -> TreePaint.warning();
      default -> TreePaint.muted();
    };
  }

  // === Input ===

  boolean mouseClicked(double mx, double my, int button) {
    this.pressedSlot = null;
    if (!contains(mx, my)) return false;

    TreeSession s = Trees.active();
    TreeNode n = this.node;
    if (s == null || n == null) return true;
    int x = (int) mx;
    // Clicks are hit-tested in the same scrolled content coordinates that render used, so the
    // pointer y gets the rounded scroll added back.
    int y = (int) my + Math.round(this.scroll);
    int px = this.rect.x() + INSET;
    int py = this.rect.y();

    // Choosing among the recipes that make it, or among the stacks the ask
    // accepts.
    int chips = this.ways.size() > 1 ? this.ways.size() : this.choices.size();
    if (button == 0 && this.waysY >= 0 && chips > 0
            && x >= px && y >= py + this.chipsY && y < py + this.chipsY + this.chipRows * PITCH) {
      int col = (x - px) / PITCH;
      int row = (y - py - this.chipsY) / PITCH;
      // The remainder test drops clicks on the 1-pixel gap between chips; with PITCH 21, an x
      // offset of 41 is column 1 at remainder 20 and misses.
      if ((x - px) % PITCH < 20 && (y - py - this.chipsY) % PITCH < 20
              && col < this.perRow) {
        int i = row * this.perRow + col;
        // Only the chips actually drawn can be picked; waysShown comes from the last render, so a
        // click before the first render picks nothing.
        if (i < this.waysShown) {
          if (this.ways.size() > 1) {
            s.choose(n, this.ways.get(i));
          } else if (n.asked() != null) {
            // The chosen stack is recorded as an EMI resolution of the ask.
            s.tree.addResolution(n.asked(), new EmiResolutionRecipe(n.asked(), this.choices.get(i)));
          }
          Trees.synthetic();
          SlateSounds.click();
          return true;
        }
        // The `+N` chip opens the full recipe choice.
        if (i == this.waysShown && chips > this.waysShown) {
          TreeActions.chooseRecipe(n);
          return true;
        }
      }
    }

    // The recipe card: its widgets first, then EMI's recipe bindings.
    WidgetGroup c = this.card;
    if (c != null) {
      try {
        int relX = x - c.x();
        int relY = y - c.y();
        // The card's bindings also answer within 4 pixels around it, so a press just outside the
        // widgets still reaches EMI's recipe interaction.
        boolean overRecipe = x >= c.x() - 4 && x < c.x() + c.getWidth() + 4
                && y >= c.y() - 4 && y < c.y() + c.getHeight() + 4;
        for (Widget w : c.widgets) {
          if (w.getBounds().contains(relX, relY)) {
            if (w instanceof SlotWidget) {
              // A slot is not clicked on press: it is remembered here and clicked in mouseReleased
              // only if the pointer is still over it, and only the first slot under the pointer is
              // kept.
              if (this.pressedSlot == null) this.pressedSlot = w;
            } else if (w.mouseClicked(relX, relY, button)) return true;
            overRecipe = true;
          }
        }
        if (overRecipe
                && EmiScreenManager.recipeInteraction(c.recipe, bind -> bind.matchesMouse(button))) {
          return true;
        }
        // A pressed slot is clicked on release.
        if (this.pressedSlot != null) return true;
      } catch (Throwable e) {
        EmiLog.error("Error handling widget input", e);
        c.error(e);
      }
    }

    if (this.hovered != null
            && EmiScreenManager.stackInteraction(this.hovered, bind -> bind.matchesMouse(button))) {
      return true;
    }
    // A click over the panel is consumed even when nothing handles it, so it does not reach what
    // lies behind.
    return true; // Over the panel and nothing answered: still consumed.
  }

  boolean mouseReleased(double mx, double my, int button) {
    WidgetGroup c = this.card;
    // The slot must still belong to the current card; a layout between press and release rebuilds
    // the card and drops the old slot.
    if (this.pressedSlot instanceof SlotWidget slot && c != null && c.widgets.contains(slot)) {
      this.pressedSlot = null;
      try {
        int x = (int) mx - c.x();
        // The release position is turned into card coordinates the same way as the press: add the
        // scroll, then subtract the card's origin.
        int y = (int) my + Math.round(this.scroll) - c.y();
        if (slot.getBounds().contains(x, y) && slot.mouseClicked(x, y, button)) return true;
      } catch (Throwable e) {
        EmiLog.error("Error handling widget input", e);
        c.error(e);
      }
    }
    this.pressedSlot = null;
    return false;
  }

  boolean mouseScrolled(double mx, double my, double amount) {
    if (!contains(mx, my)) return false;
    // One scroll notch moves 18 pixels, clamped to the content.
    this.scroll = class_3532.method_15363(this.scroll - (float) amount * 18, 0, maxScroll());
    return true;
  }

  boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Keys carry no pointer position, so the last position seen by render decides whether the
    // panel is the target.
    if (!contains(this.lastMouseX, this.lastMouseY)) return false;

    Function<EmiBind, Boolean> bind = b -> b.matchesKey(keyCode, scanCode);
    WidgetGroup c = this.card;
    if (c != null) {
      try {
        int relX = this.lastMouseX - c.x();
        // The key path uses the same scrolled coordinates and the same 4-pixel margin around the
        // card as mouseClicked.
        int relY = this.lastMouseY + Math.round(this.scroll) - c.y();
        boolean over = relX >= -4 && relX < c.getWidth() + 4
                && relY >= -4 && relY < c.getHeight() + 4;
        for (Widget w : c.widgets) {
          if (w.getBounds().contains(relX, relY)) {
            if (w.keyPressed(keyCode, scanCode, modifiers)) return true;
            over = true;
          }
        }
        if (over && EmiScreenManager.recipeInteraction(c.recipe, bind)) return true;
      } catch (Throwable e) {
        EmiLog.error("Error handling widget input", e);
        c.error(e);
      }
    }
    return this.hovered != null
            && EmiScreenManager.stackInteraction(this.hovered, bind);
  }
}

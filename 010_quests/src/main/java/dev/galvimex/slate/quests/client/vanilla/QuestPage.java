package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.text.RichText;
import dev.galvimex.slate.quests.client.text.RichTextView;
import dev.galvimex.slate.quests.client.text.Tips;
import dev.galvimex.slate.quests.client.ui.GuidePages;
import dev.galvimex.slate.quests.client.view.BookStats;
import dev.galvimex.slate.quests.client.view.CanvasDraw;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.logic.Rules;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The book's detail sheet: a page sliding in from the right with the quest's
 * name in its title bar and everything else — description, tasks, rewards,
 * the links to other quests — in its scrolling body. The things you do for a
 * quest (claim, pin, open the guide) live on the same page.
 */
final class QuestPage extends AbstractContainerWidget implements RichText.Host {

  /** What the page reaches back for. */
  interface Host {
    /** Open another page — a link was followed. */
    void goTo(String questKey);

    /** Open a quest's tree. */
    void enterTree(String questKey);

    /** Close the page. */
    void closePage();

    /** Whether a gateway quest's subtree opens inline instead of in its own tree. */
    default boolean opensInPlace(String relationKey) { return false; }

    /** Whether that quest is unfolded right now. */
    default boolean unfolded(String relationKey) { return false; }

    /** Fold it out, or close it back up. */
    default void unfold(String relationKey, boolean unfold) {}
  }

  /** Height of the title bar. */
  private static final int BAR = 26;

  /** Inner margin of the page. */
  private static final int PAD = 6;

  /** Height of one pinned button row. */
  private static final int FOOT_ROW = 22;

  private final Host host;
  private final SlateScrollPanel body = new SlateScrollPanel(0, 0, 10, 10);
  private final PageParts.Cross close;
  private final List<GuiEventListener> children = new ArrayList<>();

  /** The button rows pinned under the body. */
  private final List<List<Button>> foot = new ArrayList<>();

  /** 0..1 — the page's slide in; opening and closing ride it. */
  private final Anim open = new Anim(0f, 240, Ease.OUT_CUBIC);

  /** Whether the page is meant to be open, and the quest it is for. */
  private boolean wanted;
  private @Nullable String key;

  /** The chapter the page is reading about, when there's no quest to show. */
  private @Nullable String about;

  /** Where the page sits, and the area it is clipped to. */
  private int ax, ay, aw, ah;
  private Rect clip = new Rect(0, 0, 0, 0);

  /** Fractions the task bars remember, their last builds', so a click's
   *  progress fills rather than appears. */
  private final Map<String, Float> shown = new HashMap<>();

  private @Nullable BookIndex.Entry entry;
  private Rules.Status status = Rules.Status.LOCKED;
  private Component title = Component.empty();
  private int accent;
  private boolean secret;
  private @Nullable QuestIcons.Drawable headIcon;
  private Quest.Frame headFrame = Quest.Frame.TASK;

  /** The title bar's progress fill. */
  private final Anim progress = new Anim(0f, 480, Ease.OUT_CUBIC);

  /** Whether the quest is a gateway whose subtree opens inline, with an
   *  open/fold button instead of a way into its tree. */
  private boolean folder;

  /** What the open/close button read last, so a real flip rebuilds the page
   *  rather than every frame it isn't flipped. */
  private boolean folderUnfolded;

  QuestPage(Host host) {
    super(0, 0, 10, 10, Component.translatable("slate_quests.sheet"));
    this.host = host;
    this.close = new PageParts.Cross(Component.translatable("slate_quests.sheet.close"), host::closePage);
    this.body.edgeFades(false);
    this.body.scrollStep(20);
  }

  /** The page's width for the space it gets: 40% of it, kept between 176 and 226. */
  static int widthFor(int margin) { return Mth.clamp(Math.round(margin * 0.40f), 176, 226); }

  /** Sits in `inside` — the part of the middle that's left uncovered. */
  void place(Rect inside) {
    this.clip = inside;
    // Width is widthFor, kept at least 36 px (PAD × 6) narrower than the area and never under 60.
    // With inside.w 500: 200, then min(200, 464) gives 200. With inside.w 100: 176, then 64 gives
    // 64.
    this.aw = Math.max(60, Math.min(widthFor(inside.w()), inside.w() - PAD * 6));
    this.ah = inside.h();
    this.ax = inside.right() - aw;
    this.ay = inside.y();
    setX(ax); setY(ay); setWidth(aw); setHeight(ah);
    // Re-placing rebuilds with no entrance, so a resize keeps the scroll position and the bar
    // fills.
    if (key != null || about != null) build(false);
  }

  /** Open the page for a quest. */
  void show(String questKey) {
    // Showing the same quest again is not fresh. Its scroll position and remembered bar fractions
    // survive.
    boolean fresh = !questKey.equals(key);
    this.key = questKey;
    this.about = null;
    if (fresh) { this.shown.clear(); body.snapScroll(0); }
    // open is only set when the page was not meant to be open, so showing again while open does
    // not restart the slide.
    if (!wanted) { wanted = true; open.set(1f); }
    build(true);
  }

  /** Open the page for a chapter — a tree folder, which there is no quest to
   *  show but a chapter to explain: its name, what it holds, and when it opens. */
  void showChapter(String chapterId) {
    // Coming from a quest page always counts as fresh, even for a chapter read before.
    boolean fresh = key != null || !chapterId.equals(about);
    this.key = null;
    this.about = chapterId;
    if (fresh) { this.shown.clear(); body.snapScroll(0); }
    if (!wanted) { wanted = true; open.set(1f); }
    build(true);
  }

  /** Rebuild for the current key when the snapshot or progress moved. */
  void refresh() {
    if (key != null) {
      // The quest left the index, so the page closes instead of showing stale content.
      if (QuestsState.entry(key) == null) { host.closePage(); return; }
      build(false);
    } else if (about != null) {
      QuestBook book = QuestsState.book();
      // A missing book or chapter closes the page the same way.
      if (book == null || book.chapter(about) == null) { host.closePage(); return; }
      build(false);
    }
  }

  /** Slide the page away. */
  void close() {
    if (!wanted) return;
    wanted = false;
    open.set(0f);
    // Focus is dropped so keys stop going to a page that is sliding away.
    setFocused((GuiEventListener) null);
  }

  boolean isOpen() { return wanted; }

  /**
   * A closed page still counts as showing until the slide is nearly done, so the slide-out is
   * still drawn.
   */
  boolean showing() { return wanted || open.get() > 0.01f; }

  /**
   * Reports zero as soon as closing starts, while the page may still be sliding out.
   */
  int cover() { return wanted ? aw : 0; }

  /** The page's current left edge, or Integer.MAX_VALUE while it isn't showing. */
  int left() {
    return showing() ? slideX() : Integer.MAX_VALUE;
  }

  /** The page's width when open. */
  int openWidth() { return aw; }

  /** The quest the page stands for, or null once it has closed. */
  @Nullable String key() { return wanted ? key : null; }

  /** The chapter the page is reading about, or null once closed or quest-bound. */
  @Nullable String aboutChapter() { return wanted && key == null ? about : null; }

  /** Scroll the body to its end. */
  void scrollToEnd() { body.snapScroll(body.maxScroll()); }

  /** Rebuild the body for the standing quest. */
  private void build(boolean entrance) {
    // Scroll is read before the body is cleared, so finish can restore it on a rebuild.
    double keep = body.scrollAmount();
    body.clear();
    foot.clear();
    children.clear();
    // These lists are what the container hands out for input. Close and body are always first, and
    // the pinned buttons follow.
    children.add(close);
    children.add(body);
    headIcon = null;
    entry = key == null ? null : QuestsState.entry(key);
    if (key == null) { chapter(entrance, keep); return; }
    // A key with no entry leaves the body empty; refresh is what closes the page then.
    if (entry == null) return;
    BookIndex.Entry e = entry;
    Quest q = e.quest();
    String k = e.key();
    QuestState state = QuestsState.state(k);
    status = QuestsState.status(k);
    accent = QuestPainter.accentOf(e.chapter());
    headIcon = QuestIcons.of(e);
    headFrame = q.frame;
    // A new page starts its bar at empty so it fills up. A rebuild animates from wherever the bar
    // is.
    if (entrance) progress.snap(0f);
    // Done is full, locked is empty, anything else shows its fraction.
    progress.set(status.done() ? 1f
        : status == Rules.Status.LOCKED ? 0f
        : QuestsState.fraction(k));
    secret = status == Rules.Status.LOCKED && q.visibility == Quest.Visibility.SECRET;
    title = secret ? QuestText.secret() : QuestText.title(e);

    boolean game = AdvancementChapters.is(e.chapter());
    boolean pinned = QuestsState.pinned(k);

    final Font font = SlateDraw.font();
    QuestBook book = QuestsState.book();
    Chapter sub = q.isGateway() && book != null ? book.chapter(q.subtree) : null;
    // Rewards claimed by hand exist only on a finished quest that neither claims itself nor is an
    // advancement. The loop below runs zero times otherwise.
    boolean claims = status.done() && !q.autoClaim && !q.isAdvancement();
    int claimable = 0;
    boolean hasChoice = false;
    for (int i = 0; i < q.rewards.size() && claims; i++) {
      if (state.claimed(i) || q.rewards.get(i).atOnce()) continue;
      claimable++;
      if (q.rewards.get(i).is("choice")) hasChoice = true;
    }

    // The pinned rows: a gateway's open/close or way in, then pin and claim.
    // The claim-all button is kept off a choice: it would claim the reward
    // without a pick being made.
    folder = sub != null && !secret && host.opensInPlace(k);
    if (folder) {
      folderUnfolded = host.unfolded(k);
      Button fold = Button.builder(Component.translatable(
              folderUnfolded ? "slate_quests.inline.fold" : "slate_quests.inline.open"),
          b0 -> host.unfold(k, !host.unfolded(k))).size(100, 20).build();
      fold.setTooltip(Tooltip.create(Component.translatable(
          folderUnfolded ? "slate_quests.inline.fold.tip" : "slate_quests.inline.open.tip")));
      foot.add(List.of(fold));
    } else if (sub != null && !secret) {
      boolean opens = BookStats.open(sub);
      Button into = Button.builder(Component.translatable("slate_quests.open_tree"),
          b0 -> host.enterTree(k)).size(100, 20).build();
      // A locked subtree still gets its button, greyed, with the tooltip saying why.
      into.active = opens;
      if (!opens) into.setTooltip(Tooltip.create(Component.translatable("slate_quests.sheet.tree_locked")));
      foot.add(List.of(into));
    }
    List<Button> actions = new ArrayList<>();
    // Pin is offered while unfinished, and after finishing only to unpin.
    if (!secret && (pinned || !status.done())) {
      Button pin = Button.builder(Component.translatable(
              pinned ? "slate_quests.unpin" : "slate_quests.vanilla.pin"),
          b0 -> QuestsState.pin(k, !QuestsState.pinned(k))).size(60, 20).build();
      pin.setTooltip(Tooltip.create(Component.translatable(
          pinned ? "slate_quests.vanilla.unpin.tip" : "slate_quests.vanilla.pin.tip")));
      actions.add(pin);
    }
    // claim_one against claim depends only on the count of claimable rewards. A choice anywhere
    // hides the button, since claim-all would pass no pick.
    if (claimable >= 1 && !hasChoice) {
      Button claim = Button.builder(Component.translatable(
              claimable > 1 ? "slate_quests.claim" : "slate_quests.vanilla.claim_one"),
          b0 -> QuestActions.claim(k, -1, 0, null)).size(60, 20).build();
      actions.add(claim);
    }
    if (!actions.isEmpty()) foot.add(actions);
    // Pinned buttons are added after close and body, so they take clicks after them.
    for (List<Button> row : foot) children.addAll(row);
    body.setWidth(aw - PAD - 3);
    // Body height is what is left after the bar, the gaps and the pinned rows, at least 20. With
    // ah 240 and one row (27): 240 − 26 − 4 − 27 − 3 = 180.
    body.setHeight(Math.max(20, ah - BAR - 4 - footHeight() - 3));
    int w = body.innerWidth() - 2;
    int x = 0;
    int y = 1;

    if (secret) {
      PageParts.Words words = new PageParts.Words(w, Component.translatable("slate_quests.card.secret"), PageParts.Ink.MUTED, 4);
      y = add(words, x, y) + 6;
      y = links(e, w, x, y);
      finish(y, keep, entrance);
      return;
    }

    // Advancement chapters use the advancement's own description.
    String told = game ? AdvancementChapters.description(k) : "";
    var about = !told.isEmpty() ? Component.literal(told)
        : q.subtitle.isBlank() ? null : QuestText.text(q.subtitle);
    if (about != null) {
      y = add(new PageParts.Words(w, about, q.frame == Quest.Frame.CHALLENGE
          ? PageParts.Ink.SAID_CHALLENGE : PageParts.Ink.SAID, 8), x, y) + 3;
    }
    // The position line: status · frame/sync · flags.
    Component standing = standing(e, q, state);
    y = add(new PageParts.Words(w, standing, status == Rules.Status.COMPLETE ? PageParts.Ink.MUTED
        : status == Rules.Status.CLAIMABLE ? PageParts.Ink.GOLD
        : status == Rules.Status.LOCKED ? PageParts.Ink.DIM : PageParts.Ink.TEXT, 3), x, y) + 5;

    // A locked quest with hidden details shows only the reason and its links.
    if (q.hideDetails && status == Rules.Status.LOCKED && !QuestsState.canEdit()) {
      y = add(new PageParts.Words(w, Component.translatable("slate_quests.sheet.details_hidden"), PageParts.Ink.DIM, 3), x, y) + 6;
      y = links(e, w, x, y);
      finish(y, keep, entrance);
      return;
    }

    // Description — skipped when the advancement has its own words. Hidden
    // text stays hidden until the quest is done.
    if (!q.description.isEmpty() && told.isEmpty() && q.hideText && !status.done() && !QuestsState.canEdit()) {
      y = add(new PageParts.Words(w, Component.translatable("slate_quests.sheet.text_hidden"), PageParts.Ink.DIM, 3), x, y) + 6;
    } else if (!q.description.isEmpty() && told.isEmpty()) {
      RichText text = RichText.of(q.description);
      if (!text.isEmpty()) y = add(new RichTextView(0, 0, w, text, this), x, y) + 7;
    }

    if (!q.guide.isBlank()) {
      // The button is only live when guide pages are available; the tooltip
      // names the page either way.
      boolean there = GuidePages.available();
      String words = GuidePages.words(q.guide);
      Button guide = Button.builder(Component.translatable("slate_quests.sheet.guide"),
              b -> GuidePages.open(q.guide))
          .size(Math.min(w, 150), 20).build();
      guide.active = there;
      guide.setTooltip(Tooltip.create(Component.translatable(
          there ? "slate_quests.sheet.guide.tip" : "slate_quests.sheet.guide.missing", words)));
      y = add(guide, x, y) + 6;
    }

    // A gateway's subtree: its name and how much of it is done.
    if (sub != null) {
      BookStats.Stat ts = BookStats.of(sub);
      y = add(new PageParts.Words(w, Component.translatable("slate_quests.vanilla.page.tree",
          QuestText.title(sub), ts.done(), ts.total()), PageParts.Ink.MUTED, 2), x, y) + 6;
    }

    // Tasks. An advancement quest with a single one-count task skips the list.
    if (!q.tasks.isEmpty() && (!game || q.tasks.size() != 1 || q.tasks.get(0).count > 1)) {
      int done = 0;
      for (int i0 = 0; i0 < q.tasks.size(); i0++) {
        if (status.done() || Rules.taskDone(q.tasks.get(i0), state.task(i0))) done++;
      }
      Component wayNote = q.anyTask && q.tasks.size() > 1
          ? Component.translatable("slate_quests.sheet.any_task")
          : Component.literal(QuestText.count(done, q.tasks.size()));
      y = add(new PageParts.Caption(w, Component.translatable("slate_quests.tasks"), wayNote), x, y) + 2;
      for (int i = 0; i < q.tasks.size(); i++) {
        Task task = q.tasks.get(i);
        long count = status.done() ? task.count : state.task(i);
        boolean taskDone = Rules.taskDone(task, count);
        // A step in a sequential quest is marked blocked only while it is unfinished and an
        // earlier one is still open.
        boolean seq = q.sequential && !taskDone && !status.done() && !Rules.taskOpen(q, state.tasks, i);
        // A submit button needs a manual task that is unfinished, in an open quest, and not
        // blocked.
        boolean act = task.manual() && !taskDone && status.open() && !seq;
        float fraction = Rules.taskFraction(task, count);
        String barKey = k + "#" + i;
        // The bar starts from the fraction shown at the last build. With no memory, an entrance
        // starts at 0 and a rebuild starts at the target, so it does not animate.
        float shownFrac = shown.getOrDefault(barKey, entrance ? 0f : fraction);
        // Stored now, so the next build animates from this value.
        shown.put(barKey, fraction);
        Component submitText = Component.translatable(
            task.is("checkmark") ? "slate_quests.task.tick" : "slate_quests.task.submit");
        int btnW = act ? Math.max(44, font.width(submitText) + 12) : 0;
        // An unfinished task's note, when there is one, follows its label in grey.
        Component need = taskDone ? null : QuestText.note(q, task, i, state);
        Component taskName = need == null ? QuestText.label(task)
            : Component.empty().append(QuestText.label(task)).append(" ")
                .append(need.copy().withStyle(s -> s.withColor(0xA0A0A0)));
        PageParts.TaskRow way = new PageParts.TaskRow(w, QuestIcons.of(task),
            taskName, QuestText.count(task, count).getString(),
            shownFrac, fraction, taskDone,
            status == Rules.Status.LOCKED || seq, task.count > 1 && !game, act ? btnW + 4 : 0, taskTip(task));
        add(way, x, y);
        if (act) {
          int ti = i;
          Button submit = Button.builder(submitText,
                  b -> QuestActions.submit(k, ti, null)).size(btnW, 18).build();
          submit.setTooltip(Tooltip.create(Component.translatable(
              task.is("checkmark") ? "slate_quests.task.tick.tip" : "slate_quests.task.submit.tip")));
          // The button is laid over the row's reserved right edge, 2 px down.
          body.add(submit, x + w - btnW, y + 2);
        }
        y += way.getHeight() + 2;
      }
      y += 5;
    }

    // Rewards, with a claim button on each one still waiting.
    if (!q.rewards.isEmpty()) {
      Component have = !status.done() ? null
          : claimable > 0 ? Component.translatable("slate_quests.sheet.rewards.waiting", claimable)
          : Component.translatable("slate_quests.sheet.rewards.claimed");
      y = add(new PageParts.Caption(w, Component.translatable("slate_quests.rewards"), have), x, y) + 2;
      Component claimText = Component.translatable("slate_quests.sheet.claim");
      Component chooseText = Component.translatable("slate_quests.sheet.choose");
      for (int i = 0; i < q.rewards.size(); i++) {
        Reward reward = q.rewards.get(i);
        if (reward.hidden && !QuestsState.canEdit()) continue;
        int ri = i;
        // "Got" means a finished quest where this reward needs no hand claim: claimed, given at
        // once, or the quest does not claim by hand.
        boolean got = status.done() && (!claims || state.claimed(i) || reward.atOnce());
        // "Take" means waiting for a hand claim. A choice gets no row button; its options carry
        // buttons instead.
        boolean take = claims && !state.claimed(i) && !reward.atOnce();
        boolean pick = reward.is("choice");
        int btnW = take && !pick ? Math.max(40, font.width(claimText) + 12) : 0;
        Component note = reward.team ? Component.translatable("slate_quests.sheet.reward.team")
            : reward.hidden ? Component.translatable("slate_quests.sheet.reward.hidden")
            : reward.auto && !q.autoClaim ? Component.translatable("slate_quests.sheet.reward.auto") : null;
        PageParts.RewardRow row = new PageParts.RewardRow(w, QuestIcons.of(reward),
            QuestText.label(reward), note, got, take, btnW > 0 ? btnW + 4 : 0, 0, () -> rewardTip(reward));
        add(row, x, y);
        if (btnW > 0) {
          body.add(Button.builder(claimText, b -> QuestActions.claim(k, ri, 0, null)).size(btnW, 18).build(),
              x + w - btnW, y + 2);
        }
        y += row.getHeight() + 2;
        // An unclaimed choice reward lists its options, indented.
        if (pick && !got) {
          // Options of a choice that cannot be taken yet are listed without buttons (cw 0) and
          // with a 10 px indent.
          int cw = take ? Math.max(44, font.width(chooseText) + 12) : 0;
          for (int c = 0; c < reward.choices.size(); c++) {
            Reward offered = reward.choices.get(c);
            int ci = c;
            PageParts.RewardRow opt = new PageParts.RewardRow(w, QuestIcons.of(offered),
                QuestText.label(offered), null, false, false, cw > 0 ? cw + 4 : 0, 10, () -> rewardTip(offered));
            add(opt, x, y);
            if (cw > 0) {
              // The claim passes the reward index and the picked option index.
              body.add(Button.builder(chooseText, b -> QuestActions.claim(k, ri, ci, null)).size(cw, 18).build(),
                  x + w - cw, y + 2);
            }
            y += opt.getHeight() + 2;
          }
        }
      }
      y += 5;
    }

    y = links(e, w, x, y);

    // Facts last: when it was done, how many times, when it comes back.
    if (status.done()) {
      String by = state.doneBy;
      long ago = state.doneAt;
      // The text is built at draw time, so "ago" keeps counting without a rebuild. No fact is
      // shown when there is no done time.
      if (ago > 0) y = add(new PageParts.Fact(w, PageParts.Ink.MUTED, () -> {
        if (by.isBlank() || game) return Component.translatable("slate_quests.sheet.done", QuestText.ago(ago));
        return Component.translatable("slate_quests.sheet.done_by", by, QuestText.ago(ago));
      }), x, y) + 2;
    }
    if (q.repeatable) {
      if (state.times > 0) {
        y = add(new PageParts.Fact(w, PageParts.Ink.MUTED, () ->
            Component.translatable(state.times == 1 ? "slate_quests.sheet.times.one" : "slate_quests.sheet.times", state.times)), x, y) + 2;
      }
      // Only added when the cooldown is still ahead at build time. The supplier switches to
      // "ready" once it passes, with no rebuild.
      if (state.readyAt > System.currentTimeMillis()) {
        y = add(new PageParts.Fact(w, PageParts.Ink.GOLD, () -> {
          long left = state.readyAt - System.currentTimeMillis();
          return left > 0 ? Component.translatable("slate_quests.sheet.resting", QuestText.span(left))
              : Component.translatable("slate_quests.sheet.ready");
        }), x, y) + 2;
      }
    }

    finish(y, keep, entrance);
  }

  /** A chapter's page: its subtitle, progress or what opens it, and its description. */
  private void chapter(boolean entrance, double keep) {
    var bk = QuestsState.book();
    Chapter chap = bk == null ? null : bk.chapter(about);
    if (chap == null) return;
    boolean chapUnlocked = BookStats.open(chap);
    BookStats.Stat own = BookStats.of(chap);
    BookStats.Stat deep = BookStats.deep(chap);
    status = !chapUnlocked ? Rules.Status.LOCKED
        : own.complete() ? Rules.Status.COMPLETE
        : own.done() > 0 ? Rules.Status.IN_PROGRESS : Rules.Status.AVAILABLE;
    accent = QuestPainter.accentOf(chap);
    if (entrance) progress.snap(0f);
    progress.set(chapUnlocked ? own.fraction() : 0f);
    secret = false;
    title = QuestText.title(chap);
    headIcon = QuestIcons.of(chap.icon);
    headFrame = Quest.Frame.TASK;

    body.setWidth(aw - PAD - 3);
    body.setHeight(Math.max(20, ah - BAR - 4 - 3));
    int w = body.innerWidth() - 2;
    int y = 1;
    if (!chap.subtitle.isBlank()) {
      y = add(new PageParts.Words(w, QuestText.text(chap.subtitle), PageParts.Ink.SAID, 4), 0, y) + 3;
    }
    if (!chapUnlocked) {
      y = add(new PageParts.Words(w, Component.translatable("slate_quests.rail.locked"), PageParts.Ink.GOLD, 3), 0, y) + 4;
      List<String> opens = new ArrayList<>(BookStats.needs(chap));
      if (!opens.isEmpty()) y = chips(opens, w, 0, y) + 6;
    } else if (own.total() > 0) {
      var line = Component.translatable("slate_quests.rail.progress", own.done(), own.total());
      int waiting = deep.claimable();
      if (waiting > 0) {
        line.append("  ·  ").append(Component.translatable(
            waiting == 1 ? "slate_quests.rail.waiting.one" : "slate_quests.rail.waiting", waiting));
      }
      y = add(new PageParts.Words(w, line, waiting > 0 ? PageParts.Ink.GOLD
          : own.complete() ? PageParts.Ink.GOOD : PageParts.Ink.MUTED, 3), 0, y) + 5;
    }
    RichText text = RichText.of(chap.description);
    if (!text.isEmpty()) y = add(new RichTextView(0, 0, w, text, this), 0, y) + 7;
    finish(y, keep, entrance);
  }

  /** status · frame/sync · optional · repeatable — the position line's facts. */
  private Component standing(BookIndex.Entry e, Quest q, QuestState state) {
    var line = Component.empty().append(QuestText.status(status));
    String sep = "  ·  ";
    if (q.isAdvancement()) line.append(sep).append(Component.translatable(
        "slate_quests.sheet.frame." + q.frame.name().toLowerCase(Locale.ROOT)));
    else line.append(sep).append(QuestText.sync(e));
    if (q.optional) line.append(sep).append(Component.translatable("slate_quests.sheet.optional"));
    if (q.repeatable) line.append(sep).append(Component.translatable("slate_quests.sheet.repeatable"));
    return line;
  }

  /** What leads here, and what opens here next: chip rows labelled "requires"
   *  and "leads to". Every chip navigates. A locked quest also shows what
   *  opens its chapter, beyond its own dependencies. */
  private int links(BookIndex.Entry e, int w, int x, int y) {
    BookIndex idx = QuestsState.index();
    if (idx == null) return y;
    Quest q = e.quest();
    if (!e.deps().isEmpty()) {
      Component via = q.depMode == Quest.DepMode.ANY && e.deps().size() > 1
          ? Component.translatable("slate_quests.sheet.needs.any",
              Math.min(e.deps().size(), Math.max(1, q.minDeps)), e.deps().size()) : null;
      y = add(new PageParts.Caption(w, Component.translatable(q.looseDeps
          ? "slate_quests.vanilla.page.after" : "slate_quests.sheet.needs"), via), x, y) + 3;
      y = chips(e.deps(), w, x, y) + 6;
    }
    if (status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN) {
      List<String> opens = new ArrayList<>(BookStats.needs(e.chapter()));
      // Own dependencies are already listed above, so they are dropped here to avoid repeating
      // chips.
      opens.removeAll(e.deps());
      if (!opens.isEmpty()) {
        y = add(new PageParts.Caption(w, Component.translatable(
            e.chapter().isSubtree() ? "slate_quests.sheet.tree_needs" : "slate_quests.sheet.chapter_needs"), null), x, y) + 3;
        y = chips(opens, w, x, y) + 6;
      }
    }
    List<String> leads = new ArrayList<>();
    for (String d : idx.dependents(e.key())) {
      // Dependents that are not visible are left out, so nothing hidden shows up as a chip.
      if (QuestsState.status(d).visible()) leads.add(d);
    }
    if (!leads.isEmpty()) {
      y = add(new PageParts.Caption(w, Component.translatable("slate_quests.sheet.leads"), null), x, y) + 3;
      y = chips(leads, w, x, y) + 6;
    }
    return y;
  }

  /** A wrapping row of navigation chips. Secret targets hide their names. */
  private int chips(List<String> list, int w, int x, int y) {
    var font = SlateDraw.font();
    int cx = 0;
    int cy = y;
    int hidden = 0;
    int shown = 0;
    for (String target : list) {
      BookIndex.Entry t = QuestsState.entry(target);
      if (t == null) continue;
      // A dependency web can be wide; an endless wrap of chips helps no one.
      if (shown >= 12) { hidden++; continue; }
      Rules.Status st = QuestsState.status(target);
      // Hidden targets, and secret ones still locked, get the secret title, but the chip still
      // navigates.
      boolean veiled = st == Rules.Status.HIDDEN
          || st == Rules.Status.LOCKED && t.quest().visibility == Quest.Visibility.SECRET;
      Component label = veiled ? QuestText.secret() : QuestText.title(t);
      int tone = st == Rules.Status.COMPLETE ? PageParts.Ink.GOOD.color()
          : st == Rules.Status.CLAIMABLE ? PageParts.Ink.GOLD.color()
          : st == Rules.Status.LOCKED || st == Rules.Status.HIDDEN ? PageParts.Ink.DIM.color() : PageParts.Ink.TEXT.color();
      Component text = Component.empty()
          .append(Component.literal("■ ").withStyle(s0 -> s0.withColor(tone & 0xFFFFFF)))
          .append(label);
      // A chip is never wider than the row.
      int cw = Math.min(w, font.width(text) + 10);
      // Wraps only when the chip is not first in its row, so an overwide chip still gets a row of
      // its own.
      if (cx > 0 && cx + cw > w) { cx = 0; cy += 18; }
      Button chip = Button.builder(text, b -> host.goTo(target)).size(cw, 16).build();
      body.add(chip, x + cx, cy);
      cx += cw + 3;
      shown++;
    }
    // Adds the height of the last row; nothing is added when no chip was placed.
    cy += shown > 0 ? 16 : 0;
    if (hidden > 0) {
      int n = hidden;
      y = add(new PageParts.Fact(w, PageParts.Ink.DIM, () -> Component.translatable("slate_quests.card.more", n)), x, cy + 3);
    } else {
      y = cy;
    }
    return y;
  }

  /** Add a widget at the current scroll-content offset and advance. */
  private int add(AbstractWidget widget, int x, int y) {
    body.add(widget, x, y);
    return y + widget.getHeight();
  }

  /** Size the scroll content; a new page plays its entrance, a rebuild keeps
      its scroll position. */
  private void finish(int contentHeight, double keep, boolean entrance) {
    // Leaves 4 px below the content.
    body.setContentHeight(contentHeight + 4);
    if (entrance) {
      int delay = 2;
      for (var child : body.children()) {
        // Each child's entrance starts later than the one before, beginning at a delay of 2.
        if (child instanceof Renderable r) delay = SlateScreen.entrance(r, delay);
      }
    } else {
      body.snapScroll(keep);
    }
  }

  /** Plain vanilla tooltip lines for a task way. */
  private static List<Component> taskTip(Task task) {
    return Tips.task(task, 0xA0A0A0);
  }

  /** Plain vanilla tooltip lines for a reward. */
  private static List<Component> rewardTip(Reward reward) {
    if (!reward.is("choice")) return Tips.reward(reward, 0xA0A0A0);
    List<Component> lines = new ArrayList<>();
    lines.add(QuestText.label(reward));
    lines.add(Component.translatable("slate_quests.reward.how." + reward.type)
        .withStyle(s0 -> s0.withColor(0xA0A0A0)));
    return lines;
  }

  // ---- RichText.Host: quest links navigate inside the book -------------

  @Override
  public void quest(String target) {
    host.goTo(target);
  }

  @Override
  public void url(String address) {
    try {
      // Malformed addresses throw and are ignored.
      var uri = new URI(address.trim());
      var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      // Only http and https links are offered, and always through the confirmation screen.
      if (!scheme.equals("http") && !scheme.equals("https")) return;
      ConfirmLinkScreen.confirmLinkNow(Minecraft.getInstance().screen, uri, false);
    } catch (Exception ignored) {}
  }

  // ---- AbstractContainerWidget -----------------------------------------

  @Override
  public List<? extends GuiEventListener> children() {
    return children;
  }

  boolean holds(@Nullable GuiEventListener focus) {
    // Counts focus on the page itself, on close, body and pinned buttons, and on any widget inside
    // the body.
    return focus == this || focus != null && (children.contains(focus) || body.children().contains(focus));
  }

  /** Room below the body for the pinned rows; zero when there are none. */
  private int footHeight() {
    // With 2 rows this is 2 × 22 + 5 = 49.
    return foot.isEmpty() ? 0 : foot.size() * FOOT_ROW + 5;
  }

  /** This frame's left edge — mid-slide while it moves. */
  private int slideX() {
    // Left edge for this frame. At open 1 it is ax; at 0 it is ax + aw + 4, fully past the right
    // edge. With aw 200 and open 0.5 it is ax + 102.
    return ax + Math.round((1f - open.get()) * (aw + 4));
  }

  private boolean within(double mouseX, double mouseY) {
    // Only the left edge follows the slide; the right edge stays at ax + aw, so a page mid-slide
    // takes input only over the part already drawn.
    return showing() && mouseX >= slideX() && mouseX < ax + aw && mouseY >= ay && mouseY < ay + ah;
  }

  @Override
  public boolean isMouseOver(double mouseX, double mouseY) {
    return within(mouseX, mouseY);
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (wanted && within(mouseX, mouseY)) {
      // Children move with the slide, so they are re-seated before the click is routed to them.
      layout();
      // A click inside the page that hits no child clears focus. It is still consumed, so nothing
      // behind the page gets it.
      if (!super.mouseClicked(mouseX, mouseY, button)) setFocused((GuiEventListener) null);
      return true;
    }
    return false;
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Scrolling over the page is always consumed, even when the body is already at its end.
    if (!within(mouseX, mouseY)) return false;
    layout();
    body.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    return true;
  }

  /** Re-seat the children at the page's current (slide-shifted) origin. */
  private void layout() {
    int x = slideX();
    setX(x);
    close.setX(x + aw - 19);
    close.setY(ay + PAD);
    body.setX(x + PAD);
    body.setY(ay + BAR + 3);
    // The rows start 2 px below the top of the pinned area, one every 22 px.
    int by = ay + ah - footHeight() + 2;
    for (List<Button> row : foot) {
      int bx = x + PAD;
      int gap = 4;
      // Buttons in a row share the inner width evenly. With aw 200 and two buttons: (200 − 12 − 4)
      // / 2 = 92 each.
      int each = (aw - PAD * 2 - gap * (row.size() - 1)) / row.size();
      for (Button b : row) {
        b.setWidth(each);
        b.setX(bx);
        b.setY(by);
        bx += each + gap;
      }
      by += FOOT_ROW;
    }
  }

  @Override
  protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    if (!showing()) return;
    // The host can fold or open the subtree elsewhere. A change is caught here, and the page is
    // rebuilt only when the label would change.
    if (folder && key != null && host.unfolded(key) != folderUnfolded) build(false);
    layout();
    var th = Theme.current();
    boolean vanilla = th.isVanilla();
    int x = slideX();
    // Clip to the area the page was placed in, so the slide draws nothing outside it.
    g.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
    try {
    CanvasDraw.layer(g);
    if (vanilla) {
      // A black panel under the window frame.
      g.fill(x, ay, x + aw, ay + ah, 0xFF000000);
      WindowArt.box(g, x, ay - 3, aw, ah + 6, 1f);
    } else {
      g.fill(x - 2, ay, x, ay + ah, th.palette().shadow());
      g.fill(x, ay, x + aw, ay + ah, th.chrome(th.palette().bg2()));
      SlateDraw.outline(g, x, ay - 1, aw + 1, ah + 2, th.palette().borderStrong(), 0);
    }
    // The two try blocks make sure that exitPanel and disableScissor run even if drawing throws.
    Theme.enterPanel();
    try {
      head(g, x, vanilla);
      close.render(g, mouseX, mouseY, partialTick);
      body.render(g, mouseX, mouseY, partialTick);
      if (!foot.isEmpty()) {
        // The divider sits 1 px above the pinned rows.
        int line = ay + ah - footHeight() - 1;
        g.fill(x + PAD, line, x + aw - PAD, line + 1,
            vanilla ? 0xFF555555 : th.palette().border());
        for (List<Button> row : foot) {
          for (Button b : row) b.render(g, mouseX, mouseY, partialTick);
        }
      }
    } finally {
      Theme.exitPanel();
    }
    } finally {
      g.disableScissor();
    }
  }

  /** The title bar: the progress fill behind the name, the framed icon, and the name. */
  private void head(GuiGraphics g, int x, boolean vanilla) {
    QuestIcons.Drawable icon = headIcon;
    // With no icon, which means no build has succeeded, the title bar is not drawn.
    if (icon == null) return;
    var th = Theme.current();
    boolean locked = status == Rules.Status.LOCKED || status == Rules.Status.HIDDEN;
    WindowArt.titleBar(g, x + 1, ay, aw - 2, progress.get(), status, accent, locked ? 0.6f : 1f, 1f);
    WindowArt.frame(g, headFrame, status, accent, x + PAD + 11, ay + BAR / 2, 13, locked ? 0.7f : 1f, 0f, 1f);
    if (secret) {
      g.drawString(SlateDraw.font(), "?",
          x + PAD + 11 - SlateDraw.font().width("?") / 2 + 1, ay + 9, vanilla ? 0xFF404040 : th.palette().textDim(), false);
    } else {
      icon.draw(g, x + PAD + 11, ay + BAR / 2, 16f, vanilla ? 0xFF2B2622 : th.palette().text());
    }
    Component name = vanilla ? title : Fonts.heading(title);
    g.pose().pushPose();
    // Pushed forward so the name draws above the bar and the icon.
    g.pose().translate(0, 0, 200);
    SlateDraw.drawScrollingText(g, name, x + PAD + 27, ay + 9,
        aw - PAD - 27 - 23, Colors.withAlpha(vanilla ? 0xFFFFFF : th.palette().text(), 255), true);
    g.pose().popPose();
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput narration) {
  }
}

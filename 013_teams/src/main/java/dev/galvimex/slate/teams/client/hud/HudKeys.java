package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.client.TeamsState;

/**
 * The HUD's key-bindings and how the hub key behaves while a screen is open.
 */
public final class HudKeys {
  public static final net.minecraft.class_304 BORDERS_KEY =
      new net.minecraft.class_304(
          "key.slate_teams.borders", net.minecraft.class_3675.class_307.field_1668, 79, "key.categories.slate");

  /**
   * -1 matches no real key, so nothing counts as a repeat before the first event.
   */
  private static int lastKey = -1;
  private static int lastAction = 0;

  /** Slate Chat's team-tab selector, looked up once by name; null when unavailable. */
  @org.jetbrains.annotations.Nullable
  private static java.lang.reflect.Method selectTeam;

  private static boolean selectTeamLooked;

  static void tick() {
    // Drains every queued press so presses between ticks are not lost.
    while (TeamsClient.CHAT_KEY.method_1436()) {
      openTeamChat();
    }
  }

  /** Opens team chat. */
  static void openTeamChat() {
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // Does nothing over another screen, without a player, or when team state is not available.
    if (mc.field_1755 != null || mc.field_1724 == null || !TeamsState.available()) {
      return;
    }
    if (!TeamsState.hasTeam()) {
      mc.field_1705.method_1758(
          net.minecraft.class_2561.method_43471("slate_teams.hud.chat.no_team"), false);
      return;
    }
    // With Slate Chat's team tab selected the line goes to the team as typed; otherwise the
    // chat opens prefilled with the team chat command.
    mc.method_1507(new net.minecraft.class_408(selectTeamTab() ? "" : "/tc "));
  }

  /**
   * Puts Slate Chat on its team tab, reached by reflection so this works without Slate Chat.
   * Returns whether the tab was selected.
   */
  private static boolean selectTeamTab() {
    if (!dev.galvimex.slate.core.module.Modules.isLoaded("slate_chat")) {
      return false;
    }
    try {
      // The lookup is tried once; a failure leaves selectTeam null and later calls return false
      // without retrying.
      if (!selectTeamLooked) {
        selectTeamLooked = true;
        selectTeam =
            Class.forName("dev.galvimex.slate.chat.client.ChatChannels")
                .getMethod("selectTeam");
      }
      // Only an explicit TRUE from the invoked method counts as selected; null or any other result
      // opens the /tc prefill.
      return selectTeam != null && Boolean.TRUE.equals(selectTeam.invoke(null));
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      // A failed invocation disables the method for the rest of the session.
      selectTeam = null;
      return false;
    }
  }

  /** Records the latest key event (key code and press / repeat / release action). */
  public static void keyEvent(int key, int action) {
    lastKey = key;
    lastAction = action;
  }

  /**
   * Closes a Slate Teams menu when the hub key is pressed while it is open.
   *
   * <p>Returns {@code true} when the press closed the menu so the caller swallows the key.
   */
  public static boolean closesTeamsMenu(net.minecraft.class_437 screen, int key, int scancode) {
    // An unbound hub key or a different key leaves the event to the screen.
    if (TeamsClient.HUB_KEY.method_1415() || !TeamsClient.HUB_KEY.method_1417(key, scancode)) {
      return false;
    }
    // Repeats of a held key must not close the menu; only a fresh press may.
    if (lastKey == key && lastAction == 2) {
      return false;
    }
    if (teamsScreen(screen) && !typing(screen)) {
      screen.method_25419();
      return true;
    }
    return false;
  }

  /** True when {@code screen} is one of Slate Teams' own menus. */
  private static boolean teamsScreen(net.minecraft.class_437 screen) {
    // Matches either the hub menu slot or any screen class from this mod's package.
    return "slate_teams:hub".equals(dev.galvimex.slate.core.screen.slot.MenuSlots.slotOf(screen))
        || screen.getClass().getName().startsWith("dev.galvimex.slate.teams.");
  }

  /** True while a text field has focus, so the key edits the field instead of closing the menu. */
  private static boolean typing(net.minecraft.class_437 screen) {
    net.minecraft.class_364 focused = screen.method_25399();
    // Follows nested focus at most 8 levels deep to find the innermost focused element.
    for (int i = 0; i < 8 && focused instanceof net.minecraft.class_4069 nested && nested.method_25399() != null; i++) {
      focused = nested.method_25399();
    }
    return focused instanceof net.minecraft.class_342 field && field.method_25370();
  }

  private HudKeys() {}
}

package dev.galvimex.slate.crafting.look;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.crafting.config.CraftingSettingsTab;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The seam between Slate Crafting and EMI's screens.
 *
 * <p>Every call site in an upstream surface asks this façade whether
 * ground-up chrome should draw. In Vanilla mode the predicate is false and
 * each path reduces to EMI's existing render call.</p>
 */
public final class Look {

  private Look() {}

  /** The reskin prefix for every EMI-owned screen; invariant, not a toggle. */
  private static final String UPSTREAM_SCREENS = "dev.emi.emi.screen.";

  /** Install the reskin allowlist and the native settings side. */
  public static void init() {
    Reskin.own(UPSTREAM_SCREENS);
    // The settings tab is registered only when Slate Config is loaded.
    if (hasSlateConfig()) ConfigSide.register();
    LookShots.init();
  }

  /** True when Slate Config is loaded. */
  private static boolean hasSlateConfig() {
    return SlatePlatform.get().isModLoaded("slate_config");
  }

  /**
   * Open EMI's settings page on {@code parent}. Returns false when Slate
   * Config is absent.
   */
  public static boolean openSettings(@Nullable class_437 parent) {
    return openSettings(parent, null);
  }

  /**
   * Open EMI's native settings page, optionally selecting a section by
   * {@code key}. Returns false when Slate Config is absent.
   */
  public static boolean openSettings(
      @Nullable class_437 parent,
      @Nullable String key) {
    if (!hasSlateConfig()) return false;
    ConfigSide.open(parent, key);
    return true;
  }

  /**
   * Holds the references to the settings tab; reached only after Slate
   * Config is known to be loaded.
   */
  private static final class ConfigSide {
    static void register() {
      CraftingSettingsTab.register();
    }

    static void open(@Nullable class_437 parent,
        @Nullable String key) {
      CraftingSettingsTab.open(parent, key);
    }
  }

  /**
   * True whenever the current theme is not Vanilla; every Slate draw path is gated on this.
   */
  public static boolean slate() {
    return !Theme.current().isVanilla();
  }

  /** Draws Slate's panel plate behind a region; false in Vanilla mode. */
  public static boolean plate(class_332 g, int x, int y, int w, int h) {
    if (!slate()) return false;
    // Passes the full screen size with the panel region.
    LookDraw.panelPlate(g, x, y, w, h, 0, g.method_51421(), g.method_51443(), 1.0F);
    return true;
  }

  /** Brackets Slate Crafting's own tooltip rendering for the reskin. */
  public static void beginTooltip() {
    Reskin.beginOwnTooltip();
  }

  public static void endTooltip() {
    Reskin.endOwnTooltip();
  }

  static Theme theme() {
    return Theme.current();
  }

  static Palette palette() {
    return Theme.current().palette();
  }

  /**
   * EMI color-code substitution: under Slate, a handful of EMI's fixed colors
   * snap to theme-aware tones. Other colors, and everything in Vanilla mode,
   * pass through untouched.
   */
  public static int color(int upstream) {
    if (!slate()) return upstream;
    var p = palette();
    // Only these exact ARGB values are remapped, alpha included; an identical RGB with a different
    // alpha passes through.
    return switch (upstream) {
      case 0xFF00FFFF -> p.accent();
      case 0xFFFF0000 -> p.danger();
      case 0x3300FF00 -> Colors.withAlpha(p.success(), 0x40);
      case 0x33FF0000 -> Colors.withAlpha(p.danger(), 0x48);
      case 0x44AA00FF -> Colors.withAlpha(p.accent(), 0x50);
      case 0x44FF0000 -> Colors.withAlpha(p.danger(), 0x58);
      case 0x77000000 -> Colors.withAlpha(p.bg(), 0xB0);
      case 0x7700BBFF -> Colors.withAlpha(p.accent(), 0x66);
      default -> upstream;
    };
  }
}

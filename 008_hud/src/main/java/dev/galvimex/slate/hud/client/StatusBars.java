package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/// The health, armour, hunger, air and mount bars.
///
/// Each bar eases toward the true value instead of snapping to it. Health lost to a hit
/// stays ghosted behind the bar for a moment before the trail settles, and the hunger and
/// health rows can preview what the food in hand would bring.
///
/// Parameters for a paint are captured in static fields and drawn by a fixed callback
/// through [#batch].
public final class StatusBars {
    /// How long the trail holds at the old health after a hit before easing down.
    private static final long HOLD_NS = 420_000_000L;

    /// Health, as drawn. Snapped to the truth when the player changes.
    private static final Glide HEALTH = new Glide();
    /// The ghosted health behind a falling [#HEALTH]; it eases down once [#HOLD_NS]
    /// has passed.
    private static final Glide TRAIL = new Glide();
    /// The hurt flash on the track: 1 on a hit, easing back to 0.
    private static final Glide FLASH = new Glide();
    private static final Glide ARMOR = new Glide();
    private static final Glide FOOD = new Glide();
    private static final Glide AIR = new Glide();
    private static final Glide MOUNT = new Glide();

    /// The player the glides were seated for.
    @Nullable
    private static Player seenPlayer;

    /// The mount [#MOUNT] was seated for.
    @Nullable
    private static LivingEntity seenMount;

    /// Last observed health, for damage detection.
    private static float lastHealth;

    /// When the trail may start easing down after a blow.
    private static long holdUntil;

    /// Inks for the current frame, read by the deferred painters below.
    private static HudInks inks;

    /// Parameters for the current bar paint.
    private static int x, y;
    private static int rowHeight;
    private static int ink;
    private static int absorptionInk;
    private static int frameInk;
    private static int trackInk;
    private static int shine;
    private static int cells;
    private static int size;
    private static int ruleInk;
    private static float most;
    private static float value;
    private static float trail;
    private static float absorption;
    private static float from;
    private static float to;
    private static float ruleFrom;
    private static float ruleTo;
    private static boolean fromRight;
    /// The exhaustion share reported for the next hunger row, or `-1` when there is
    /// none. Read and cleared by [#food].
    private static float spent = -1;

    // The draw callbacks, created once. They take no arguments and read the
    // parameters captured in the fields above.
    private static final Runnable PAINT_HEALTH = StatusBars::paintHealth;
    private static final Runnable PAINT_ROW = StatusBars::paintRow;
    private static final Runnable PAINT_MOUNT = StatusBars::paintMount;
    private static final Runnable PAINT_RULE = StatusBars::paintRule;
    private static final Runnable PAINT_FOOD_AHEAD = StatusBars::paintFoodAhead;
    private static final Runnable PAINT_HEALTH_AHEAD = StatusBars::paintHealthAhead;

    private StatusBars() {
    }

    /// Seats the glides for this player if they are not already.
    private static void meet(Player player) {
        // Compared by identity: a new Player object, such as after respawn or a world change,
        // reseats every glide so no bar eases in from the previous player's values.
        if (player == seenPlayer) return;
        seenPlayer = player;
        // Health is clamped at zero so a negative value never seeds the glides.
        lastHealth = Math.max(0, player.getHealth());
        HEALTH.snap(lastHealth);
        TRAIL.snap(lastHealth);
        FLASH.snap(0);
        ARMOR.snap(player.getArmorValue());
        FOOD.snap(player.getFoodData().getFoodLevel());
        AIR.snap(airCells(player));
    }

    /// Draws the health rows.
    ///
    /// Returns the height used, `-1` when the part is not drawn, the platform has no
    /// heart kind for the player, or drawing failed, and `0` when the part is hidden.
    public static int health(GuiGraphics g, Player player, int left, int top) {
        if (!HudClient.draws(Part.HEALTH)) return -1;
        if (HudClient.hidden(Part.HEALTH)) return 0;
        try {
            int poison = HudPlatform.get().heartKind(player);
            if (poison == -1) return -1;
            meet(player);

            var theme = HudClient.theme();
            inks = HudInks.of(theme);
            float motion = theme.motion();
            long now = System.nanoTime();

            float health = Math.max(0, player.getHealth());
            float absorb = Math.max(0, player.getAbsorptionAmount());
            // The maximum is raised to the rounded-up current health, so a health above the
            // attribute (for example 21.5 against 20 gives 22) still fits the rows.
            float max = Math.max((float) player.getAttributeValue(Attributes.MAX_HEALTH), Mth.ceil(health));
            int rows = HudLook.healthRows(max, absorb);

            // Took a hit: hold the trail at the old health and flash the track.
            if (health < lastHealth - 0.01f) {
                // Only the trail is moved back here, never forward past what is already ghosted:
                // if a second blow lands during the hold, the trail keeps the higher of its own
                // value and the drawn health, so the full loss from both hits stays visible.
                TRAIL.snap(Math.max(TRAIL.value, HEALTH.value)); // a second blow keeps the older trail
                // Every hit restarts the hold, so repeated blows keep the trail parked until
                // HOLD_NS passes after the last one.
                holdUntil = now + HOLD_NS;
                FLASH.snap(1);
            }
            // Updated after the hit test so the next frame compares against this frame's health;
            // the 0.01 margin keeps float noise from counting as a hit.
            lastHealth = health;

            HEALTH.to(health);
            float shown = HEALTH.step(now, 55, motion);

            // With motion off the trail and flash are snapped rather than eased, so nothing lags
            // behind the bar.
            if (motion <= 0) {
                TRAIL.snap(shown);
                FLASH.snap(0);
            } else if (now >= holdUntil) {
                TRAIL.to(health);
            }
            float ghost = TRAIL.step(now, 190, motion);
            // Never trail below the bar: after a heal the two converge from opposite
            // sides.
            if (ghost < shown) {
                // Snapping also moves the glide itself, not just the drawn value, so the next
                // frame's easing starts from the bar.
                TRAIL.snap(shown);
                ghost = shown;
            }

            FLASH.to(0);
            float flash = FLASH.step(now, 150, motion);

            int heart = switch (poison) {
                case 1 -> inks.poison;
                case 2 -> inks.wither;
                case 3 -> inks.frozen;
                default -> inks.health;
            };
            // Nearly dead: the hearts pulse.
            if (motion > 0 && health > 0 && health + absorb <= 4)
                heart = Colors.brighten(heart, 0.30f * beat(900));

            x = left;
            y = top;
            rowHeight = HudLook.healthRowHeight(rows);
            most = max;
            value = shown;
            trail = ghost;
            absorption = absorb;
            ink = heart;
            absorptionInk = poison == 2 ? inks.wither : inks.absorption;
            frameInk = player.level().getLevelData().isHardcore() ? inks.hardcoreFrame : inks.frame;
            trackInk = flash > 0.01f ? Colors.lerp(inks.track, inks.pale, 0.45f * flash) : inks.track;
            shine = -1;
            // Regeneration: a shine runs along the hearts, timed by the GUI ticks.
            if (motion > 0 && player.hasEffect(MobEffects.REGENERATION)) {
                // The shine sweeps one heart per GUI tick over a cycle of ceil(max + 5) ticks and
                // is shown only in the first ceil(max / 2) ticks; with 20 max health that is 10
                // lit steps out of 25, then a pause.
                int beat = Minecraft.getInstance().gui.getGuiTicks() % Mth.ceil(max + 5.0f);
                if (beat < Mth.ceil(max / 2.0f)) shine = beat;
            }
            batch(g, PAINT_HEALTH);
            // The first row is 10 high and each extra row adds rowHeight; with two rows of height
            // 8 that is 18.
            return (rows - 1) * rowHeight + 10;
        } catch (RuntimeException e) {
            HudClient.fail("health", e);
            return -1;
        }
    }

    /// Deferred health draw, from the fields [#health] captured.
    private static void paintHealth() {
        try {
            HudLook.health(GuiCanvas.INSTANCE, inks, x, y, rowHeight, most, value, trail, absorption,
                    ink, absorptionInk, frameInk, trackInk, shine);
        } catch (RuntimeException e) {
            HudClient.fail("health", e);
        }
    }

    /// Draws the armour row. Returns `false` when the part is not drawn or drawing
    /// failed, `true` once it is handled.
    public static boolean armor(GuiGraphics g, Player player, int left, int top) {
        if (!HudClient.draws(Part.ARMOR)) return false;
        if (HudClient.hidden(Part.ARMOR)) return true;
        try {
            int armor = player.getArmorValue();
            meet(player);
            // With no armour the glide is snapped to zero so that, when armour returns, the row
            // eases up from empty rather than from a stale value.
            if (armor <= 0) {
                ARMOR.snap(0);
                return true;
            }
            var theme = HudClient.theme();
            inks = HudInks.of(theme);
            ARMOR.to(armor);
            // Armour and food points are halved because each cell holds two points; 7 armour fills
            // 3.5 cells.
            row(g, left, top, false, 10, 3, ARMOR.step(System.nanoTime(), 70, theme.motion()) / 2f, inks.armor,
                    -1);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("armour", e);
            return false;
        }
    }

    /// Draws the food row, with the exhaustion rule reported by [#exhaustion]. Returns
    /// `false` when the part is not drawn or drawing failed, `true` once it is handled.
    public static boolean food(GuiGraphics g, Player player, int right, int top) {
        if (!HudClient.draws(Part.HUNGER)) return false;
        if (HudClient.hidden(Part.HUNGER)) return true;
        try {
            meet(player);
            var theme = HudClient.theme();
            inks = HudInks.of(theme);
            FOOD.to(player.getFoodData().getFoodLevel());
            // The reported exhaustion is used once.
            float ahead = spent;
            spent = -1;
            row(g, right, top, true, 10, 5, FOOD.step(System.nanoTime(), 70, theme.motion()) / 2f,
                    player.hasEffect(MobEffects.HUNGER) ? inks.rotten : inks.food, ahead);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("hunger", e);
            return false;
        }
    }

    /// Whether the air row is worth showing: under water, or not yet breathed back to full.
    public static boolean airShown(Player player) {
        return submerged(player) || player.getAirSupply() < player.getMaxAirSupply();
    }

    private static boolean submerged(Player player) {
        return player.isEyeInFluid(FluidTags.WATER);
    }

    /// Air left, in cells out of ten.
    private static float airCells(Player player) {
        int max = Math.max(1, player.getMaxAirSupply());
        // Air is clamped to the valid range and scaled to ten cells; 150 of 300 gives 5 cells. The
        // max of 1 keeps a zero maximum from dividing by zero.
        return Mth.clamp(player.getAirSupply(), 0, max) * 10f / max;
    }

    /// Draws the air row. Returns `false` when the part is not drawn or drawing failed,
    /// `true` once it is handled.
    public static boolean air(GuiGraphics g, Player player, int right, int top) {
        if (!HudClient.draws(Part.AIR)) return false;
        if (HudClient.hidden(Part.AIR)) return true;
        try {
            meet(player);
            var theme = HudClient.theme();
            inks = HudInks.of(theme);
            float motion = theme.motion();
            float left = airCells(player);
            AIR.to(left);
            int color = inks.air;
            // Running low under water: the row pulses, faster when nearly out.
            if (motion > 0 && left < 3 && submerged(player))
                color = Colors.brighten(color, 0.35f * beat(left < 1 ? 450 : 900));
            row(g, right, top, true, 10, 5, AIR.step(System.nanoTime(), 90, motion), color, -1);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("air", e);
            return false;
        }
    }

    /// Captures one row of cells and queues [#paintRow]. `head` is the share of the row
    /// to rule as exhaustion, or `-1` for none.
    private static void row(GuiGraphics g, int edge, int top, boolean right, int count, int height, float full,
                            int color, float head) {
        // These shared fields are overwritten by every capture, so each paint must be queued right
        // after its own capture, before another bar sets them.
        x = edge;
        y = top;
        fromRight = right;
        cells = count;
        size = height;
        value = full;
        ink = color;
        ruleTo = head;
        batch(g, PAINT_ROW);
    }

    /// Deferred row draw, from the fields [#row] captured.
    private static void paintRow() {
        try {
            HudLook.row(GuiCanvas.INSTANCE, inks, x, y, fromRight, cells, size, value, ink);
            // Zero and the -1 "none" value both skip the rule; the share is scaled to cells, so
            // 0.4 on ten cells rules four.
            if (ruleTo > 0) {
                // A right-anchored row is measured from its right edge, so the rule starts one bar
                // width to the left.
                HudLook.rule(GuiCanvas.INSTANCE, fromRight ? x - HudLook.barWidth(cells) : x, y, cells, size,
                        fromRight, false, 0, ruleTo * cells, inks.exhaustion);
            }
        } catch (RuntimeException e) {
            HudClient.fail("a bar", e);
        }
    }

    /// Records the exhaustion share, clamped to 0..1, for the next hunger row [#food] draws.
    public static boolean exhaustion(float share) {
        if (!HudClient.draws(Part.HUNGER)) return false;
        if (HudClient.hidden(Part.HUNGER)) return true;
        // Clamped so the rule never reaches past the row.
        spent = Mth.clamp(share, 0, 1);
        return true;
    }

    /// Draws the saturation as a rule on the hunger row.
    public static boolean saturation(GuiGraphics g, int right, int top, float saturation) {
        if (!HudClient.draws(Part.HUNGER)) return false;
        if (HudClient.hidden(Part.HUNGER)) return true;
        try {
            inks = HudInks.of(HudClient.theme());
            // The hunger row grows from the right, so its left edge is one ten-cell bar width in
            // from the right anchor.
            x = right - HudLook.barWidth(10); // the row's left edge
            y = top;
            ruleFrom = 0;
            // Saturation is in half cells like food; 7 saturation rules 3.5 cells.
            ruleTo = saturation / 2f;
            ruleInk = inks.saturation;
            batch(g, PAINT_RULE);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the saturation", e);
            return false;
        }
    }

    /// Deferred saturation-rule draw.
    private static void paintRule() {
        try {
            HudLook.rule(GuiCanvas.INSTANCE, x, y, 10, 5, true, true, ruleFrom, ruleTo, ruleInk);
        } catch (RuntimeException e) {
            HudClient.fail("the saturation", e);
        }
    }

    /// Previews, on the hunger row, what the food in hand would add to food and
    /// saturation.
    public static boolean foodAhead(GuiGraphics g, int right, int top, int food, int gain,
                                    float saturation, float saturationGain) {
        if (!HudClient.draws(Part.HUNGER)) return false;
        if (HudClient.hidden(Part.HUNGER)) return true;
        try {
            Theme theme = HudClient.theme();
            inks = HudInks.of(theme);
            float ghost = ahead(theme.motion());
            x = right - HudLook.barWidth(10);
            y = top;
            // Food and saturation are clamped to the 0..20 range of a ten-cell row before halving,
            // so a large gain stops at the row's end.
            from = Mth.clamp(food, 0, 20) / 2f;
            to = Mth.clamp(food + gain, 0, 20) / 2f;
            ink = Colors.scaleAlpha(Colors.lerp(inks.food, inks.pale, 0.45f), ghost);
            ruleFrom = Mth.clamp(saturation, 0, 20) / 2f;
            ruleTo = Mth.clamp(saturation + saturationGain, 0, 20) / 2f;
            ruleInk = Colors.scaleAlpha(inks.saturation, ghost);
            batch(g, PAINT_FOOD_AHEAD);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("what the food in hand is worth", e);
            return false;
        }
    }

    /// Deferred preview drawn by [#foodAhead].
    private static void paintFoodAhead() {
        try {
            HudLook.fill(GuiCanvas.INSTANCE, x, y, 10, 5, true, from, to, ink, false);
            HudLook.rule(GuiCanvas.INSTANCE, x, y, 10, 5, true, true, ruleFrom, ruleTo, ruleInk);
        } catch (RuntimeException e) {
            HudClient.fail("what the food in hand is worth", e);
        }
    }

    /// Previews, on the health rows, the span from the current health up to `restored`,
    /// capped at the maximum.
    public static boolean healthAhead(GuiGraphics g, Player player, int left, int top, float restored) {
        if (!HudClient.draws(Part.HEALTH)) return false;
        if (HudClient.hidden(Part.HEALTH)) return true;
        try {
            Theme theme = HudClient.theme();
            inks = HudInks.of(theme);
            float shown = Math.max(0, player.getHealth());
            // Computed as in health so the preview lines up with the drawn rows.
            float max = Math.max((float) player.getAttributeValue(Attributes.MAX_HEALTH), Mth.ceil(shown));
            x = left;
            y = top;
            rowHeight = HudLook.healthRowHeight(HudLook.healthRows(max, Math.max(0, player.getAbsorptionAmount())));
            cells = Mth.ceil(max / 2f);
            from = shown / 2f;
            // The preview's end is capped at the maximum health so it never runs past the last
            // heart.
            to = Math.min(restored, max) / 2f;
            ink = Colors.scaleAlpha(Colors.lerp(inks.health, inks.pale, 0.45f), ahead(theme.motion()));
            batch(g, PAINT_HEALTH_AHEAD);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("what the food in hand is worth", e);
            return false;
        }
    }

    /// Deferred preview drawn by [#healthAhead].
    private static void paintHealthAhead() {
        try {
            HudLook.healthSpan(GuiCanvas.INSTANCE, x, y, rowHeight, cells, from, to, ink);
        } catch (RuntimeException e) {
            HudClient.fail("what the food in hand is worth", e);
        }
    }

    /// Alpha for the previews: steady without motion, breathing with it.
    private static float ahead(float motion) {
        // With motion the alpha swings between 0.25 and 0.85 over 1.1 s.
        return motion <= 0 ? 0.6f : 0.25f + 0.6f * beat(1100);
    }

    /// The living entity the player rides, or `null` when there is none.
    @Nullable
    public static LivingEntity mountOf(@Nullable Player player) {
        return player != null && player.getVehicle() instanceof LivingEntity living ? living : null;
    }

    /// How many hearts to show for the mount, at most thirty, or `0` when its health
    /// should not be shown.
    public static int mountHearts(@Nullable LivingEntity mount) {
        if (mount == null || !mount.showVehicleHealth()) return 0;
        // Maximum health is rounded to the nearest whole point before halving, so 15 max health
        // gives 8 hearts; the cap is thirty hearts.
        return Math.min(30, (int) (mount.getMaxHealth() + .5f) / 2);
    }

    /// Draws the mount's health. Returns the rows used, `-1` when the part is not drawn
    /// or drawing failed, and `0` when it is hidden or there is nothing to show.
    public static int mount(GuiGraphics g, LivingEntity mount, int right, int top) {
        if (!HudClient.draws(Part.MOUNT_HEALTH)) return -1;
        if (HudClient.hidden(Part.MOUNT_HEALTH)) return 0;
        try {
            int hearts = mountHearts(mount);
            if (hearts == 0) return 0;
            var theme = HudClient.theme();
            inks = HudInks.of(theme);
            float shown = Math.max(0, mount.getHealth());
            // A new mount is snapped rather than eased so its bar doesn't slide from the previous
            // mount's health.
            if (mount != seenMount) {
                seenMount = mount;
                MOUNT.snap(shown);
            }
            MOUNT.to(shown);
            x = right;
            y = top;
            cells = hearts;
            value = MOUNT.step(System.nanoTime(), 70, theme.motion());
            batch(g, PAINT_MOUNT);
            // Ten hearts per row, rounded up: 15 hearts use 2 rows.
            return (hearts + 9) / 10;
        } catch (RuntimeException e) {
            HudClient.fail("a mount's health", e);
            return -1;
        }
    }

    /// Deferred mount-bar draw, from the fields [#mount] captured.
    private static void paintMount() {
        try {
            HudLook.mount(GuiCanvas.INSTANCE, inks, x, y, cells, value);
        } catch (RuntimeException e) {
            HudClient.fail("a mount's health", e);
        }
    }

    /// A 0..1 beat with the given period in milliseconds.
    private static float beat(long periodMs) {
        // Maps the time within one period to a full sine turn, shifted into 0..1.
        return 0.5f + 0.5f * Mth.sin(Util.getMillis() % periodMs / (float) periodMs * 6.2831855f);
    }

    /// Binds the frame's graphics to the canvas and queues the painter.
    private static void batch(GuiGraphics g, Runnable paint) {
        // The canvas is a single shared instance, so it is bound to this frame's graphics before
        // every queued paint reads it.
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(paint);
    }
}

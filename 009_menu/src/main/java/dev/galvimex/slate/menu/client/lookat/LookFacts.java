/*
 * Turns the mob being looked at into cached panel lines, flags, bar fractions and effect icons,
 * rebuilding each line only when the value behind it changes. read is the entry point: it first
 * checks the language, where a change calls forget and rebuilds the labels, then runs the name,
 * vitals, owner, villager, mount and effect readers. Each reader compares fresh values with its
 * seen fields and returns whether anything visible changed; any change bumps revision. All state
 * is static, so it describes one mob at a time, and forget wipes it so the next read refills
 * everything.
 */
package dev.galvimex.slate.menu.client.lookat;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1058;
import net.minecraft.class_1074;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1501;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_3850;
import net.minecraft.class_3851;
import net.minecraft.class_3852;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7689;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** Every line the panel can show, resolved only when it changes. */
final class LookFacts {
    /** Most effect icons shown; the rest are counted in MORE. */
    static final int MAX_EFFECTS = 6;

    /** Pixel budget for the name. */
    static final int NAME_ROOM = 110;

    /** Turns the movement speed attribute into blocks per second. */
    private static final double BLOCKS_A_SECOND = 42.15779058762798;

    /**
     * Each Line's set and clear return a boolean, which the readers fold into their changed
     * result.
     */
    static final Line NAME = new Line();
    static final Line KIND = new Line();
    static final Line HEALTH = new Line();
    static final Line ABSORPTION = new Line();
    static final Line ARMOR = new Line();
    static final Line OWNER = new Line();
    static final Line VILLAGER = new Line();
    static final Line SPEED = new Line();
    static final Line JUMP = new Line();
    static final Line MORE = new Line();

    /** Row labels. */
    static final Line L_BABY = new Line();
    static final Line L_OWNER = new Line();
    static final Line L_TAMED = new Line();

    /** Fill fractions for the health and absorption bars. */
    static float health;
    static float absorption;
    /** Width of the health text at its longest. */
    static int healthRoom;

    /**
     * baby and tamed have no line of their own; the panel sees them only as flags next to their
     * labels.
     */
    static boolean baby;
    static boolean tamed;
    static boolean mount;

    /**
     * Number of filled EFFECT slots, from 0 to MAX_EFFECTS; slots past it are null.
     */
    static int effects;
    static final class_1058[] EFFECT = new class_1058[MAX_EFFECTS];

    /** Bumped on any visible change. */
    static int revision;

    /**
     * Reads since the last forget; drives the name refresh every tenth read and the owner retry.
     */
    private static int ticks;

    /**
     * -1 marks a value as not yet seen, so the first read after forget differs from any
     * non-negative value.
     */
    private static int seenHealth = -1;
    private static int seenMost = -1;
    private static int seenExtra = -1;
    private static int seenArmor = -1;
    private static int seenLevel = -1;
    private static int seenSpeed = -1;
    private static int seenJump = -1;
    /**
     * Zero matches a mob with no running effects, which forget has already cleared, so no change
     * is reported then.
     */
    private static int seenEffects = 0;
    private static int effectsSign = 0;
    private static boolean ownerKnown;
    private static @Nullable UUID seenOwner;
    private static @Nullable class_3852 seenProfession;
    /**
     * null forces labels to rebuild on the first read.
     */
    private static @Nullable String language;

    private LookFacts() {}

    static void forget() {
        // With ticks at 0, the next read refreshes the name at once.
        ticks = 0;
        seenHealth = seenMost = seenExtra = seenArmor = seenLevel = seenSpeed = seenJump = -1;
        seenEffects = effectsSign = 0;
        seenOwner = null;
        seenProfession = null;
        ownerKnown = false;
        language = null;

        mount = tamed = baby = false;
        effects = 0;
        for (int i = 0; i < MAX_EFFECTS; i++) EFFECT[i] = null;

        NAME.clear();
        KIND.clear();
        HEALTH.clear();
        ABSORPTION.clear();
        ARMOR.clear();
        OWNER.clear();
        VILLAGER.clear();
        SPEED.clear();
        JUMP.clear();
        MORE.clear();
        // Bumped so the panel redraws the emptied lines.
        revision++;
    }

    /** Rebuilds the row labels, and forgets every line, when the language changes. */
    private static void labels(class_310 mc, class_327 font) {
        String selected = mc.method_1526().method_4669();
        if (selected.equals(language)) return;
        // forget sets language to null, so it has to run before the new language is stored, or
        // every read would rebuild again.
        forget();
        language = selected;

        L_BABY.clear();
        L_OWNER.clear();
        L_TAMED.clear();

        L_BABY.set(class_1074.method_4662("slate_lookat.baby"), font);
        L_OWNER.set(class_1074.method_4662("slate_lookat.owner"), font);
        L_TAMED.set(class_1074.method_4662("slate_lookat.tamed"), font);
    }

    /** Refreshes the lines from the mob. */
    static void read(class_310 mc, class_327 font, class_1309 mob) {
        // Runs first, so a language change wipes the lines before this same read refills them.
        labels(mc, font);

        // The counter is tested before it advances, and && skips name on the other reads: reads 0,
        // 10, 20 and so on refresh it.
        boolean changed = ticks++ % 10 == 0 && name(font, mob);
        // |= does not short-circuit, so every later reader runs on every read.
        changed |= vitals(font, mob);
        changed |= owner(mc, font, mob);
        changed |= villager(font, mob);
        changed |= mount(font, mob);
        changed |= effects(mc, font, mob);
        if (changed) revision++;
    }

    private static boolean name(class_327 font, class_1309 mob) {
        class_2561 shown = mob.method_5476();
        boolean changed = NAME.set(shown, shown.getString(), font, NAME_ROOM);
        // KIND is kept only when method_16914 is true or the mob is a player; otherwise it is
        // cleared.
        boolean named = mob.method_16914() || mob instanceof class_1657;
        changed |= named ? KIND.set(kind(mob), font) : KIND.clear();
        return changed;
    }

    /** A villager's kind is its profession. */
    private static String kind(class_1309 mob) {
        if (mob instanceof class_1646 villager) return profession(villager.method_7231().method_16924());
        // Any other mob shows its entity type's name.
        return mob.method_5864().method_5897().getString();
    }

    /** The numbers stay exact; only the bar is told how much to fill. */
    private static boolean vitals(class_327 font, class_1309 mob) {
        float points = Math.max(0f, mob.method_6032());
        float most = Math.max(0f, mob.method_6063());
        float extra = Math.max(0f, mob.method_6067());
        // The fractions share one denominator: 20 points, 20 max and 4 extra give a whole of 24,
        // so health is 0.833 and absorption 0.167.
        float whole = Math.max(most, points + extra);

        // A zero whole yields empty bars instead of a division by zero.
        health = whole <= 0f ? 0f : class_3532.method_15363(points / whole, 0f, 1f);
        absorption = whole <= 0f ? 0f : class_3532.method_15363(extra / whole, 0f, 1f);

        boolean changed = false;
        // Whole-number forms decide what counts as a change; small float drifts that map to the
        // same int are ignored.
        int shown = class_3532.method_15386(points);
        int shownMost = class_3532.method_15386(most);
        int shownExtra = class_3532.method_15386(extra);
        // The room is measured with the larger number in both slots.
        if (shown != seenHealth || shownMost != seenMost) {
            if (shownMost != seenMost) {
                // healthRoom is remeasured only when the max changes; at 7 of 20 both slots get
                // "20", so the width holds for any current value up to 20.
                String longest = Integer.toString(Math.max(shown, shownMost));
                healthRoom = font.method_1727(class_1074.method_4662("slate_lookat.health", longest, longest));
            }
            seenHealth = shown;
            seenMost = shownMost;
            // Plain assignment is fine because changed is still false here.
            changed = HEALTH.set(class_1074.method_4662("slate_lookat.health",
                    Integer.toString(shown), Integer.toString(shownMost)), font);
        }
        if (shownExtra != seenExtra) {
            seenExtra = shownExtra;
            // The absorption line exists only while there is some; at zero it is cleared.
            changed |= shownExtra > 0
                    ? ABSORPTION.set(class_1074.method_4662("slate_lookat.absorption",
                    Integer.toString(shownExtra)), font)
                    : ABSORPTION.clear();
        }

        int armor = mob.method_6096();
        if (armor != seenArmor) {
            seenArmor = armor;
            changed |= armor > 0 ? ARMOR.set(Integer.toString(armor), font) : ARMOR.clear();
        }

        boolean young = mob.method_6109();
        if (young != baby) {
            baby = young;
            changed = true;
        }
        return changed;
    }

    private static boolean owner(class_310 mc, class_327 font, class_1309 mob) {
        // Only class_6025 mobs carry an owner id; any other mob gives null.
        UUID id = mob instanceof class_6025 owned ? owned.method_6139() : null;
        // Also tame when a class_1321 reports method_6181 or a class_1496 reports method_6727,
        // even with no owner id.
        boolean tame = id != null
                || (mob instanceof class_1321 pet && pet.method_6181())
                || (mob instanceof class_1496 horse && horse.method_6727());
        // A failed name lookup is asked for again every 20 reads.
        boolean again = id != null && !ownerKnown && ticks % 20 == 1;
        if (Objects.equals(id, seenOwner) && tame == tamed && !again) return false;
        // The earlier flag is kept to report a tamed change even when the owner line is unchanged.
        boolean was = tamed;
        seenOwner = id;
        tamed = tame;

        String name = id == null ? null : playerName(mc, id);
        ownerKnown = name != null;
        // A tame mob whose owner cannot be found shows no owner line.
        boolean words = name != null ? OWNER.set(name, font) : OWNER.clear();
        return words || tame != was;
    }

    /** Tab list first, then players loaded in the world. */
    private static @Nullable String playerName(class_310 mc, UUID id) {
        class_634 connection = mc.method_1562();
        class_640 listed = connection == null ? null : connection.method_2871(id);
        // The name comes from the entry's profile.
        if (listed != null) return listed.method_2966().getName();
        class_1657 near = mc.field_1687 == null ? null : mc.field_1687.method_18470(id);
        // null when the player is neither listed nor loaded.
        return near == null ? null : near.method_7334().getName();
    }

    private static boolean villager(class_327 font, class_1309 mob) {
        // Mobs that are not class_3851 clear the line on every read.
        if (!(mob instanceof class_3851 holder)) return VILLAGER.clear();

        class_3850 data = holder.method_7231();
        class_3852 profession = data.method_16924();
        int level = data.method_16925();
        if (profession == seenProfession && level == seenLevel) return false;
        seenProfession = profession;
        seenLevel = level;

        // These two professions get no line.
        if (profession == class_3852.field_17051 || profession == class_3852.field_17062) {
            return VILLAGER.clear();
        }

        // Level 3 looks up "merchant.level.3"; without that translation, the generic level text
        // with "3" is used.
        String key = "merchant.level." + level;
        String rank = class_1074.method_4663(key)
                ? class_1074.method_4662(key)
                : class_1074.method_4662("slate_lookat.villager.level", Integer.toString(level));

        // A class_1646 shows only its rank, as its kind line already names the profession; other
        // holders show profession and rank.
        return VILLAGER.set(mob instanceof class_1646
                ? rank
                : class_1074.method_4662("slate_lookat.villager.both", profession(profession), rank), font);
    }

    /** The translation when there is one, else a name made from the id. */
    private static String profession(class_3852 profession) {
        class_2960 id = class_7923.field_41195.method_10221(profession);
        String key = "entity.minecraft.villager.";
        // For id example:smith, "entity.minecraft.villager.example.smith" is tried first, then
        // "entity.minecraft.villager.smith".
        if (!"minecraft".equals(id.method_12836())
                && class_1074.method_4663(key + id.method_12836() + "." + id.method_12832())) {
            return class_1074.method_4662(key + id.method_12836() + "." + id.method_12832());
        }
        if (class_1074.method_4663(key + id.method_12832())) {
            return class_1074.method_4662(key + id.method_12832());
        }

        // `nitwit` -> `Nitwit`.
        String path = id.method_12832();
        StringBuilder words = new StringBuilder();
        boolean up = true;
        // Uses the last path segment only and turns underscores into spaces, each word
        // capitalized: "a/master_smith" becomes "Master Smith".
        for (int i = path.lastIndexOf('/') + 1; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '_') {
                words.append(' ');
                up = true;
            } else {
                words.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return words.toString();
    }

    private static boolean mount(class_327 font, class_1309 mob) {
        // Needs both attributes present, as the reads below look up both.
        boolean steed = horse(mob)
                && mob.method_5996(class_5134.field_23719) != null
                && mob.method_5996(class_5134.field_23728) != null;
        if (!steed) {
            if (!mount) return false;
            mount = false;
            // Reset to -1 so a later return to a mount refills both lines.
            seenSpeed = seenJump = -1;
            SPEED.clear();
            JUMP.clear();
            return true;
        }

        // Both kept in tenths.
        int speed = (int) Math.round(mob.method_45326(class_5134.field_23719) * BLOCKS_A_SECOND * 10);
        int jump = (int) Math.round(jumpHeight(mob.method_45326(class_5134.field_23728)) * 10);
        if (mount && speed == seenSpeed && jump == seenJump) return false;
        mount = true;
        seenSpeed = speed;
        seenJump = jump;
        // The results of set are ignored; reaching here always counts as a change.
        SPEED.set(class_1074.method_4662("slate_lookat.speed", tenths(speed)), font);
        JUMP.set(class_1074.method_4662("slate_lookat.jump", tenths(jump)), font);
        return true;
    }

    /** Horse-like mounts, except llamas and camels. */
    static boolean horse(class_1309 mob) {
        return mob instanceof class_1496
                && !(mob instanceof class_1501)
                && !(mob instanceof class_7689);
    }

    /** Sums the rise of each tick until the jump stops climbing. */
    static double jumpHeight(double strength) {
        double height = 0.0;
        double speed = strength;
        // Capped at 200 ticks; strength 0.5 adds 0.5, then speed (0.5 − 0.08) × 0.98 = 0.4116, for
        // a height of 0.9116 after two ticks.
        for (int tick = 0; tick < 200 && speed > 0.0; tick++) {
            height += speed;
            // Each tick takes away 0.08 gravity, then applies drag once.
            speed = (speed - 0.08) * 0.98;
        }
        return height;
    }

    private static String tenths(int tenths) {
        // 95 becomes "9.5" and 120 becomes "12.0".
        return tenths / 10 + "." + Math.abs(tenths % 10);
    }

    /** The identity of each effect type tells apart sets of the same size. */
    private static boolean effects(class_310 mc, class_327 font, class_1309 mob) {
        Collection<class_1293> active = mob.method_6026();
        int count = 0;
        int sign = 0;
        if (!active.isEmpty()) {
            for (class_1293 effect : active) {
                if (!running(effect)) continue;
                count++;
                // A rolling hash of effect type identities in iteration order, so two sets of the
                // same size with different types usually get different signs.
                sign = sign * 31 + System.identityHashCode(effect.method_5579());
            }
        }
        // Same count and sign: the icons are left as they are.
        if (count == seenEffects && sign == effectsSign) return false;
        seenEffects = count;
        effectsSign = sign;

        // Fills slots with the first MAX_EFFECTS running effects, in collection order.
        effects = 0;
        if (count > 0) {
            for (class_1293 effect : active) {
                if (!running(effect)) continue;
                if (effects == MAX_EFFECTS) break;
                EFFECT[effects++] = mc.method_18505().method_18663(effect.method_5579());
            }
        }
        // Clears slots left over from a larger earlier set.
        for (int i = effects; i < MAX_EFFECTS; i++) EFFECT[i] = null;

        // Eight running effects give six icons and a MORE line counting 2.
        if (count > effects) {
            MORE.set(class_1074.method_4662("slate_lookat.more", Integer.toString(count - effects)), font);
        } else {
            MORE.clear();
        }
        return true;
    }

    /** Effects that show an icon and have time left. */
    private static boolean running(class_1293 effect) {
        return effect.method_5592() && (effect.method_48559() || effect.method_5584() > 0);
    }
}

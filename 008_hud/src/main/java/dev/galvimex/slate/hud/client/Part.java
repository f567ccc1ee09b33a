/*
 * Lets callers read and write HudConfig's per-element booleans through enum constants instead of
 * naming fields directly. Each constant carries a key string, and on and set each map all sixteen
 * constants to the same field with one switch apiece.
 */
package dev.galvimex.slate.hud.client;

import dev.galvimex.slate.hud.HudConfig;

/** HUD element on/off flags, each backed by a boolean field of {@link HudConfig}. */
public enum Part {
    HOTBAR("hotbar"),
    HEALTH("health"),
    ARMOR("armor"),
    HUNGER("hunger"),
    AIR("air"),
    MOUNT_HEALTH("mountHealth"),
    JUMP_BAR("jumpBar"),
    EXPERIENCE("experience"),
    EFFECTS("effects"),
    ITEM_NAME("itemName"),
    /**
     * Declaration order matters: hideable() returns true for this constant and all above it
     * (ordinals 0 to 10) and false for PICKUPS onward (11 to 15), so inserting a constant above
     * here changes that split.
     */
    BOSS_BAR("bossBar"),
    PICKUPS("pickups"),
    HEALTH_BARS("healthBars"),
    DAMAGE_NUMBERS("damageNumbers"),
    COMPASS("compass"),
    CROSSHAIR("crosshair");

    /**
     * Cached once because values() returns a new array on each call; callers share this array, so
     * they must not write into it.
     */
    static final Part[] ALL = values();

    /**
     * Matches the camelCase name of the HudConfig field the constant reads and writes.
     */
    public final String key;

    Part(String key) { this.key = key; }

    /** True for the elements declared up to and including the boss bar. */
    public boolean hideable() { return ordinal() <= BOSS_BAR.ordinal(); }

    /** This flag's current value. */
    public boolean on(HudConfig cfg) {
        // As a switch expression, this must cover every constant, so a new constant without a case
        // fails to compile.
        return switch (this) {
            case HOTBAR -> cfg.hotbar;
            case HEALTH -> cfg.health;
            case ARMOR -> cfg.armor;
            case HUNGER -> cfg.hunger;
            case AIR -> cfg.air;
            case MOUNT_HEALTH -> cfg.mountHealth;
            case JUMP_BAR -> cfg.jumpBar;
            case EXPERIENCE -> cfg.experience;
            case EFFECTS -> cfg.effects;
            case ITEM_NAME -> cfg.itemName;
            case BOSS_BAR -> cfg.bossBar;
            case PICKUPS -> cfg.pickups;
            case HEALTH_BARS -> cfg.healthBars;
            case DAMAGE_NUMBERS -> cfg.damageNumbers;
            case COMPASS -> cfg.compass;
            case CROSSHAIR -> cfg.crosshair;
        };
    }

    /** Write this flag's value. */
    public void set(HudConfig cfg, boolean on) {
        // A switch statement is not checked for completeness, so a constant left out here would
        // compile and write nothing.
        switch (this) {
            case HOTBAR -> cfg.hotbar = on;
            case HEALTH -> cfg.health = on;
            case ARMOR -> cfg.armor = on;
            case HUNGER -> cfg.hunger = on;
            case AIR -> cfg.air = on;
            case MOUNT_HEALTH -> cfg.mountHealth = on;
            case JUMP_BAR -> cfg.jumpBar = on;
            case EXPERIENCE -> cfg.experience = on;
            case EFFECTS -> cfg.effects = on;
            case ITEM_NAME -> cfg.itemName = on;
            case BOSS_BAR -> cfg.bossBar = on;
            case PICKUPS -> cfg.pickups = on;
            case HEALTH_BARS -> cfg.healthBars = on;
            case DAMAGE_NUMBERS -> cfg.damageNumbers = on;
            case COMPASS -> cfg.compass = on;
            case CROSSHAIR -> cfg.crosshair = on;
        }
    }
}

package dev.galvimex.slate.shops.client.ui.kit;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Pack-namespaced translations plus a relative-time formatter.
 */
public final class Txt {

    /** A translatable component for {@code slate_shops.ui.<key>}. */
    public static class_5250 t(String key, Object... args) {
        return class_2561.method_43469("slate_shops.ui." + key, args);
    }

    /** A translated plain string for {@code slate_shops.ui.<key>} (use where a {@link String} is required). */
    public static String s(String key, Object... args) {
        return class_1074.method_4662("slate_shops.ui." + key, args);
    }

    /** A coarse "ago" label for an epoch-millis timestamp, in minutes, hours or days. */
    public static class_2561 ago(long epochMs) {
        // Clamped at 0 so a timestamp in the future reads as "now" rather than a negative age.
        long s = Math.max(0, (System.currentTimeMillis() - epochMs) / 1000L);
        if (s < 60) return t("ago.now");
        // Integer division floors the value, so 119 seconds shows as 1 minute and 7199 seconds as
        // 1 hour.
        if (s < 3600) return t("ago.minutes", s / 60);
        if (s < 86400) return t("ago.hours", s / 3600);
        return t("ago.days", s / 86400);
    }

    private Txt() {}
}

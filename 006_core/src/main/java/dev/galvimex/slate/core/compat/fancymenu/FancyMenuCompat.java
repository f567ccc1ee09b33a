package dev.galvimex.slate.core.compat.fancymenu;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlot;
import dev.galvimex.slate.core.screen.slot.MenuSlots;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Reflection bridge to FancyMenu. Menus FancyMenu has a layout of its own for are left to it,
 * and Slate's own screens are kept off FancyMenu's customization through a blacklist rule.
 *
 * <p>None of FancyMenu's types exist when it is absent, so every call into it is gated on
 * {@link #active()}, and the bindings resolve once in {@link #init()}.
 */
public final class FancyMenuCompat {

    private static final String MOD = "fancymenu";

    private static final String PKG = "de.keksuccino.fancymenu.";

    /** Drippy Loading Screen's mod id. */
    private static final String DRIPPY = "drippyloadingscreen";

    private static final String DRIPPY_SCREEN =
            "de.keksuccino.drippyloadingscreen.customization.DrippyOverlayScreen";

    /** Whether Drippy Loading Screen is installed. */
    private static boolean drippy;

    /** How long an answer is kept before FancyMenu is asked again. */
    private static final long KEEP_NS = 1_000_000_000L;

    private static boolean installed;
    /** Set once a lookup or a call into FancyMenu fails; from then on the bridge answers no. */
    private static volatile boolean broken;

    private static Method customizationOn, customizedScreen, blacklisted,
            readCustomizable, reInit, layoutsFor, identifierOf;
    /** Null if the customizable-screens registry could not be found in this version. */
    @Nullable
    private static Field customizable;
    @Nullable
    private static Method containersOfType;

    /** @param yes the answer. @param at when it was given, in {@link System#nanoTime()}. */
    private record Answer(boolean yes, long at) {}

    /** The answer per screen class, with the moment it was given. */
    private static final Map<String, Answer> HELD = new ConcurrentHashMap<>();

    @Nullable
    private static class_437 lastScreen;
    private static Answer lastAnswer = new Answer(false, 0);

    private FancyMenuCompat() {
    }

    /** Whether a mod is loaded; false when the platform cannot tell. */
    private static boolean isLoaded(String modId) {
        try {
            return SlatePlatform.get().isModLoaded(modId);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Resolves the bindings into FancyMenu and registers Slate's hooks. If any required
     * lookup fails, the bridge is marked broken and nothing is registered.
     */
    public static void init() {
        // Without FancyMenu none of its classes exist, so nothing below may be touched; broken
        // stays false and active() stays false through installed alone.
        installed = isLoaded(MOD);
        if (!installed) {
            return;
        }
        // Every binding the bridge calls is looked up here, before any hook is registered, so a
        // version missing one of them leaves Slate with no hooks rather than half of them.
        try {
            Class<?> customization = Class.forName(PKG + "customization.ScreenCustomization");
            customizationOn = customization.getMethod("isScreenCustomizationEnabled");
            customizedScreen = customization.getMethod("isCustomizationEnabledForScreen", class_437.class);
            blacklisted = customization.getMethod("isScreenBlacklisted", String.class);
            readCustomizable = customization.getMethod("readCustomizableScreensFromFile");
            reInit = customization.getMethod("reInitCurrentScreen");
            layoutsFor = Class.forName(PKG + "customization.layout.LayoutHandler")
                    .getMethod("getEnabledLayoutsForScreenIdentifier", String.class, boolean.class);
            identifierOf = Class.forName(PKG + "customization.screen.identifier.ScreenIdentifierHandler")
                    .getMethod("getIdentifierOfScreen", class_437.class);
            // The blacklist rule is registered inside the same try, so a failed registration also
            // marks the bridge broken.
            keepOffSlateScreens(customization);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken = true;
            Slate.LOGGER.warn("[Slate] FancyMenu is installed, but this version of it is not one Slate knows ({}): its layouts and Slate's do not take turns",
                    e.toString());
            return;
        }
        // The registry of customizable screens is optional: without it, any layout counts.
        try {
            // The class is looked up again because the first lookup's local went out of scope with
            // its try.
            Class<?> customization = Class.forName(PKG + "customization.ScreenCustomization");
            Field f = customization.getDeclaredField("customizableScreens");
            // The field is declared rather than public, so it must be made accessible before it
            // can be read.
            f.setAccessible(true);
            customizable = f;
            containersOfType = f.getType().getMethod("getContainersOfType", String.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            customizable = null;
            containersOfType = null;
        }
        // Read only when FancyMenu itself resolved, so Drippy is never consulted without
        // FancyMenu.
        drippy = isLoaded(DRIPPY);
        MenuSlots.heldBy(FancyMenuCompat::holder);
        Reskin.leaveTo(FancyMenuCompat::customizes);
        Slate.LOGGER.info("[Slate] FancyMenu is installed: menus it has a layout for are its own, and Slate's screens are Slate's");
    }

    /** Installed and still answering. Everything gates on this. */
    public static boolean active() {
        return installed && !broken;
    }

    /**
     * Registers a {@code ScreenBlacklistRule} with FancyMenu that blacklists Slate's own
     * screens. The rule type is implemented through a {@code Proxy}.
     */
    private static void keepOffSlateScreens(Class<?> customization) throws ReflectiveOperationException {
        Class<?> rule = Class.forName(PKG + "customization.ScreenCustomization$ScreenBlacklistRule");
        // The proxy must answer hashCode, equals and toString itself, since FancyMenu may keep the
        // rule in collections or log it; any other method throws so an unexpected call fails
        // loudly.
        Object slate = Proxy.newProxyInstance(rule.getClassLoader(), new Class<?>[] {rule}, (proxy, method, args) -> switch (method.getName()) {
            // Only a single String argument naming one of Slate's own classes is blacklisted; any
            // other shape of call answers no.
            case "isScreenBlacklisted" -> args != null && args.length == 1
                    && args[0] instanceof String cls && Reskin.ownClass(cls);
            // Identity hashing matches the identity equals below, so two rules are never taken for
            // one another.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> args != null && args.length == 1 && proxy == args[0];
            case "toString" -> "Slate's own screens";
            default -> throw new UnsupportedOperationException(method.getName());
        });
        customization.getMethod("addScreenBlacklistRule", rule).invoke(null, slate);
    }

    /**
     * The mod that has a layout of its own for a menu slot, or null. The loading screen is
     * checked against Drippy Loading Screen; every other slot against FancyMenu, by the
     * slot's vanilla screen classes. A change of holder is logged once.
     */
    @Nullable
    private static String holder(MenuSlot slot) {
        String who = null;
        // The loading slot has no vanilla screen class FancyMenu owns; Drippy's overlay screen
        // stands in for it.
        if ("slate:loading".equals(slot.id())) {
            if (drippy && holds(DRIPPY_SCREEN)) {
                who = "Drippy Loading Screen";
            }
        } else {
            // The first vanilla class that FancyMenu holds decides; the rest are not asked.
            for (String cls : slot.vanillaClasses()) {
                if (holds(cls)) {
                    who = "FancyMenu";
                    break;
                }
            }
        }
        // No holder is stored as "" because the map cannot hold null values.
        String before = SAID.put(slot.id(), who == null ? "" : who);
        // Logs only on a change to a holder; a return to no holder is recorded but not logged.
        if (who != null && !who.equals(before)) {
            Slate.LOGGER.info("[Slate] {} has a layout of its own for {}: that menu shows it (choosing a layout for the menu under Options > Interface > Menus shows Slate's)",
                    who, slot.id());
        }
        return who;
    }

    /** The last holder reported per slot id ("" for none), so each change is logged once. */
    private static final Map<String, String> SAID = new ConcurrentHashMap<>();

    /**
     * True when FancyMenu has an enabled layout for this screen class that brings its own look.
     * Answers are cached for {@link #KEEP_NS}; off the render thread only the cache is read.
     *
     * @param className the screen's class.
     */
    public static boolean holds(String className) {
        if (!active()) {
            return false;
        }
        long now = System.nanoTime();
        Answer known = HELD.get(className);
        // Example: an answer given at t and asked again at t + 0.5 s is reused; at t + 1 s it is
        // asked afresh.
        if (known != null && now - known.at() < KEEP_NS) {
            return known.yes();
        }
        // Calls into FancyMenu are made only from the render thread; other threads get the stale
        // answer, or no when none was ever given.
        if (!RenderSystem.isOnRenderThread()) {
            return known != null && known.yes();
        }
        boolean yes = ask(className);
        // Stored with the time of the question, so a slow ask does not stretch the next second.
        HELD.put(className, new Answer(yes, now));
        return yes;
    }

    private static boolean ask(String className) {
        try {
            // Customization switched off globally, or the class blacklisted, means FancyMenu
            // leaves the screen alone whatever its layouts.
            if (!(Boolean) customizationOn.invoke(null) || (Boolean) blacklisted.invoke(null, className)) {
                return false;
            }
            if (!customizable(className)) {
                return false;
            }
            // The false argument is passed through unchanged to the lookup; a result that is not a
            // List counts as no layout.
            Object layouts = layoutsFor.invoke(null, className, false);
            if (!(layouts instanceof List<?> list)) {
                return false;
            }
            for (Object layout : list) {
                // A layout that only rearranges vanilla elements does not claim the menu; one
                // layout bringing its own look is enough.
                if (buildsItsOwn(layout)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure marks the whole bridge broken, so later calls stop at active().
            fail("asking FancyMenu about " + className, e);
            return false;
        }
    }

    /**
     * Whether a layout brings its own look: a shown menu background, or any element that is
     * not one of the vanilla ones. A layout that cannot be read counts as yes.
     */
    private static boolean buildsItsOwn(Object layout) {
        try {
            Class<?> c = layout.getClass();
            // Public fields read by name; a missing one lands in the catch and counts as yes.
            for (Object background : (List<?>) c.getField("menuBackgrounds").get(layout)) {
                if (shown(background)) {
                    return true;
                }
            }
            for (Object element : (List<?>) c.getField("serializedElements").get(layout)) {
                Object type = element.getClass().getMethod("getValue", String.class)
                        .invoke(element, "element_type");
                // An element with no type counts as its own, like any type not prefixed with
                // vanilla_.
                if (type == null || !type.toString().startsWith("vanilla_")) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true;
        }
    }

    /** Whether a menu background is shown; one without the setting always is. */
    private static boolean shown(Object background) {
        try {
            Object property = background.getClass().getField("showBackground").get(background);
            Object on = property.getClass().getMethod("get").invoke(property);
            return on instanceof Boolean b && b;
        } catch (NoSuchFieldException e) {
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static boolean customizable(String className) throws ReflectiveOperationException {
        if (customizable == null || containersOfType == null) {
            // Returning true lets the layout check alone decide.
            return true; // registry unreadable: any layout counts
        }
        Object set = customizable.get(null);
        if (set == null) {
            // Not read yet: read it from file now.
            readCustomizable.invoke(null);
            set = customizable.get(null);
        }
        // Still unread after the file read: treated like an unreadable registry.
        if (set == null) {
            return true;
        }
        Object containers = containersOfType.invoke(set, className);
        // A class counts as customizable only when the registry holds at least one container for
        // it.
        return containers instanceof List<?> l && !l.isEmpty();
    }

    private static boolean  hasLayout(String identifier) throws ReflectiveOperationException {
        Object layouts = layoutsFor.invoke(null, identifier, false);
        return layouts instanceof List<?> l && !l.isEmpty();
    }

    /**
     * True when FancyMenu customizes this screen instance and has a layout for its
     * identifier. Never true for Slate's own screens. The answer for the last screen is
     * cached for {@link #KEEP_NS}.
     */
    public static boolean customizes(@Nullable class_437 screen) {
        // Slate's own screens are never handed to FancyMenu, matching the blacklist rule.
        if (screen == null || !active() || Reskin.ownClass(screen.getClass().getName())) {
            return false;
        }
        long now = System.nanoTime();
        // Caches only the last screen instance, compared by identity; a different screen always
        // asks again.
        if (screen == lastScreen && now - lastAnswer.at() < KEEP_NS) {
            return lastAnswer.yes();
        }
        boolean yes = false;
        try {
            if ((Boolean) customizedScreen.invoke(null, screen)) {
                Object id = identifierOf.invoke(null, screen);
                // Any layout for the identifier counts here, unlike holds(), which needs one with
                // its own look.
                yes = id instanceof String s && hasLayout(s);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The answer still caches as no for this screen, and the bridge is now inactive.
            fail("asking FancyMenu about " + screen.getClass().getName(), e);
        }
        lastScreen = screen;
        lastAnswer = new Answer(yes, now);
        return yes;
    }

    /** Drops the cached answers, so the next questions ask FancyMenu afresh. */
    public static void forget() {
        HELD.clear();
        // lastAnswer is left in place; a null lastScreen alone keeps it from matching any screen.
        lastScreen = null;
    }

    /**
     * Lays the open screen out again through FancyMenu.
     *
     * @return whether FancyMenu did it.
     */
    public static boolean reInitOpenScreen() {
        if (!active()) {
            return false;
        }
        try {
            reInit.invoke(null);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail("laying the screen out again through FancyMenu", e);
            return false;
        }
    }

    private static void fail(String what, Throwable e) {
        if (broken) {
            // Later failures return here, so only the first cause is logged.
            return; // warn once, not once a frame
        }
        // Set before logging, so a failure while logging cannot warn twice.
        broken = true;
        Slate.LOGGER.warn("[Slate] FancyMenu stopped answering ({}): its layouts and Slate's do not take turns for the rest of the session",
                what, e);
    }
}

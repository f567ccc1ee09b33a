// Stand-in for FancyMenu's LayoutHandler: the enabled layouts, found by screen identifier.
package de.keksuccino.fancymenu.customization.layout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The layouts FancyMenu has. */
public final class LayoutHandler {
    /** The enabled layouts. */
    public static final List<Layout> LAYOUTS = new CopyOnWriteArrayList<>();

    private LayoutHandler() {}

    public static List<Layout> getEnabledLayoutsForScreenIdentifier(String identifier, boolean includeUniversal) {
        // includeUniversal is ignored; FancyMenu adds universal layouts when it is true.
        return LAYOUTS.stream().filter(l -> l.screenIdentifier.equals(identifier)).toList();
    }
}

// Stand-in for FancyMenu's Layout: one saved layout of a screen, with its backgrounds and elements.
package de.keksuccino.fancymenu.customization.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A layout of the screen named by its identifier. */
public class Layout {
    public final String screenIdentifier;
    public final List<Object> menuBackgrounds = new ArrayList<>();
    public final List<SerializedElement> serializedElements = new ArrayList<>();

    public Layout(String screenIdentifier) {
        this.screenIdentifier = screenIdentifier;
    }

    /** An element as the layout file holds it: named values. */
    public static class SerializedElement {
        private final Map<String, String> values;

        public SerializedElement(Map<String, String> values) {
            this.values = values;
        }

        public String getValue(String key) {
            return values.get(key);
        }
    }
}

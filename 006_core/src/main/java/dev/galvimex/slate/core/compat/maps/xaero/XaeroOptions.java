package dev.galvimex.slate.core.compat.maps.xaero;

import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.theme.Palette;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;

import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** Slate's right-click entries as Xaero's own menu option type: a title, the
 * point's actions and the places entry. */
final class XaeroOptions {

    /**
     * Keeps only the RGB bits, because the style colour takes no alpha.
     */
    private static final int DANGER = Palette.dark(-7726052).danger() & 0xFFFFFF;

    /**
     * The widest label in gui pixels before it is cut.
     */
    private static final int FITS = 144;
    private static final String CUT = "…";

    /** A title entry that does nothing when chosen. */
    static RightClickOption title(String name, int index, IRightClickableElement target) {
        class_2561 words = fit(class_2561.method_43470(name));
        return new RightClickOption(name, index, target) {
            public void onAction(class_437 screen) {
            }

            @Override
            public class_2561 getDisplayName() {
                return words;
            }
        };
    }

    /** One point action: disabled ones are dark grey, dangerous ones in the
     * danger colour. A label too wide for the menu is cut. */
    static RightClickOption action(MapAction action, int index, IRightClickableElement target) {
        class_2561 label = fit(action.label());
        class_2561 words = !action.enabled()
                ? label.method_27661().method_27692(class_124.field_1063)
                : action.danger() ? label.method_27661().method_27694(s -> s.method_36139(DANGER)) : label;
        // The option's own name stays the full uncut label text; only the displayed text is cut.
        return new RightClickOption(action.label().getString(), index, target) {
            public void onAction(class_437 screen) {
                MapMenus.run(action);
            }

            @Override
            public class_2561 getDisplayName() {
                return words;
            }
        };
    }

    /** Cuts a label wider than {@link #FITS} gui pixels and ends it with an ellipsis. */
    private static class_2561 fit(class_2561 label) {
        class_327 font = class_310.method_1551().field_1772;
        if (font.method_27525(label) <= FITS) {
            return label;
        }
        // Example: with FITS 144 and an ellipsis 6 pixels wide, the label is cut to 138 pixels
        // plus the ellipsis. Any styling on the label is lost.
        return class_2561.method_43470(font.method_27523(label.getString(), FITS - font.method_1727(CUT)) + CUT);
    }

    /** The entry that opens Slate's places. */
    static RightClickOption places(int index, IRightClickableElement target) {
        // The text is resolved and cut once, when the option is built.
        class_2561 label = fit(MapMenus.placesLabel());
        return new RightClickOption(label.getString(), index, target) {
            public void onAction(class_437 screen) {
                MapMenus.places();
            }

            @Override
            public class_2561 getDisplayName() {
                return label;
            }
        };
    }

    private XaeroOptions() {
    }
}

/*
 * Draws Slate's place pins on Xaero's World Map through its element renderer API and supplies each
 * pin's right-click menu. Drawing runs only in the non-shadow WORLD_MAP pass. preRender caches the
 * map's dimension string in the View, the Provider walks a list from MapPins.pins(), and the
 * Reader hides pins of other dimensions and gives fixed boxes scaled by unit(). renderElement
 * paints each visible pin, with a label when it is hovered. A throwable while painting sets
 * broken, and nothing is drawn after that.
 */
package dev.galvimex.slate.core.compat.maps.xaero;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.Linkage;
import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.compat.maps.MapPins;
import dev.galvimex.slate.core.compat.maps.PinPainter;
import dev.galvimex.slate.core.map.MapAction;
import dev.galvimex.slate.core.map.MapPoints;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.map.element.render.ElementRenderProvider;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * Slate's place pins on Xaero's World Map, drawn through its element
 * renderers, with their own right-click menu.
 */
final class WorldMapPins extends ElementRenderer<MapPins.Pin, WorldMapPins.View, WorldMapPins> {

    /**
     * Caches the map's dimension string and the key it came from. With no keyed flag, a null key
     * simply re-reads the current level on every frame.
     */
    static final class View {
        String dimension = "";
        @Nullable class_5321<class_1937> key;
    }

    /**
     * Set by any throwable in renderElement and never cleared.
     */
    private boolean broken;

    WorldMapPins() {
        super(new View(), new Provider(), new Reader());
    }

    /**
     * True only when Linkage.complete holds for this class, its provider and its reader.
     */
    static boolean fits() {
        return Linkage.complete(WorldMapPins.class)
                && Linkage.complete(Provider.class)
                && Linkage.complete(Reader.class);
    }

    /** Map units per gui pixel: the gui scale, clamped to 2..3. */
    static float unit() {
        // Examples: a gui scale of 1 gives 2, and 4 gives 3.
        return (float) class_3532.method_15350(class_310.method_1551().method_22683().method_4495(), 2.0, 3.0);
    }

    /**
     * Every condition must hold: not the shadow pass, not broken, not switched off, location
     * WORLD_MAP, and at least one pin.
     */
    public boolean shouldRender(ElementRenderLocation location, boolean shadow) {
        return !shadow && !this.broken && !XaeroWorldMapPlaces.off()
                && location == ElementRenderLocation.WORLD_MAP && !MapPins.pins().isEmpty();
    }

    public int getOrder() {
        return 240;
    }

    public boolean shouldBeDimScaled() {
        return false;
    }

    /**
     * A null info or a null map key clears the cached key and reads the current level each frame.
     * A non-null key rebuilds the string only when its identity differs from the cached one, so
     * after a null frame the next real key is always re-read.
     */
    public void preRender(ElementRenderInfo info, class_4597.class_4598 buffers,
                          MultiTextureRenderTypeRendererProvider renderers, boolean shadow) {
        View view = this.getContext();
        class_5321<class_1937> key = info == null ? null : info.mapDimension;
        if (key == null) {
            view.key = null;
            class_310 mc = class_310.method_1551();
            view.dimension = mc.field_1687 == null ? "" : mc.field_1687.method_27983().method_29177().toString();
        } else if (key != view.key) {
            view.key = key;
            view.dimension = key.method_29177().toString();
        }
    }

    /**
     * Nothing to undo, because preRender changes no render state here.
     */
    public void postRender(ElementRenderInfo info, class_4597.class_4598 buffers,
                           MultiTextureRenderTypeRendererProvider renderers, boolean shadow) {
    }

    /**
     * Left empty; shouldRender already returns false for the shadow pass.
     */
    @Override
    public void renderElementShadow(MapPins.Pin pin, boolean hovered, float optionalScale, double partialX,
                                    double partialY, ElementRenderInfo info, class_332 g,
                                    class_4597.class_4598 buffers,
                                    MultiTextureRenderTypeRendererProvider renderers) {
    }

    /**
     * Returns false only while broken, and true both after drawing and on the call that failed.
     */
    @Override
    public boolean renderElement(MapPins.Pin pin, boolean hovered, double optionalDepth, float optionalScale,
                                 double partialX, double partialY, ElementRenderInfo info, class_332 g,
                                 class_4597.class_4598 buffers,
                                 MultiTextureRenderTypeRendererProvider renderers) {
        if (this.broken) {
            return false;
        }
        class_4587 pose = g.method_51448();
        // Pushed here and popped in finally, so the pose stack stays balanced even when painting
        // throws.
        pose.method_22903();
        try {
            // Example: a unit of 3 and an optionalScale of 0.5 give s = 1.5 on x and y; z stays 1.
            float s = unit() * (float) optionalScale;
            pose.method_22904(0.0, 0.0, optionalDepth);
            pose.method_22905(s, s, 1.0f);
            // Unlike the minimap renderer, every pin here is painted at 1.0; hovering only adds
            // the label.
            PinPainter.pin(g, pin, hovered, 1.0f);
            if (hovered) {
                PinPainter.label(g, pin.name(), MapPins.distanceText(pin), 1.0f, 1.0f);
            }
        } catch (Throwable t) {
            // Logs the failure once and turns off drawing on the world map for the session.
            this.broken = true;
            Slate.LOGGER.warn("[Slate] drawing on Xaero's World Map failed, Slate's places are off there: {}", t.toString());
            return true;
        } finally {
            pose.method_22909();
        }
        return true;
    }

    /**
     * Iterates over the list taken at begin for the whole pass; end swaps in an empty list, and
     * the next begin resets the index.
     */
    private static final class Provider extends ElementRenderProvider<MapPins.Pin, View> {
        private List<MapPins.Pin> pins = List.of();
        private int next;

        @Override
        public void begin(ElementRenderLocation location, View view) {
            this.pins = MapPins.pins();
            this.next = 0;
        }

        @Override
        public boolean hasNext(ElementRenderLocation location, View view) {
            return this.next < this.pins.size();
        }

        @Override
        public MapPins.Pin getNext(ElementRenderLocation location, View view) {
            return this.pins.get(this.next++);
        }

        @Override
        public void end(ElementRenderLocation location, View view) {
            this.pins = List.of();
        }
    }

    private static final class Reader extends ElementReader<MapPins.Pin, View, WorldMapPins> {

        @Override
        public boolean isHidden(MapPins.Pin pin, View view) {
            // Only pins whose dimension string equals the map's are shown.
            return !pin.dimension().equals(view.dimension);
        }

        @Override
        public double getRenderX(MapPins.Pin pin, View view, float partialTick) {
            return pin.x();
        }

        @Override
        public double getRenderY(MapPins.Pin pin, View view, float partialTick) {
            return pin.y();
        }

        @Override
        public double getRenderZ(MapPins.Pin pin, View view, float partialTick) {
            return pin.z();
        }

        public boolean hasYCoordinate() {
            return true;
        }

        public boolean shouldScaleBoxWithOptionalScale() {
            return true;
        }

        /**
         * The interaction box is -8..8 by -18..1, 16 by 19 before getBoxScale multiplies it by
         * unit().
         */
        @Override
        public int getInteractionBoxLeft(MapPins.Pin pin, View view, float partialTick) {
            return -8;
        }

        @Override
        public int getInteractionBoxRight(MapPins.Pin pin, View view, float partialTick) {
            return 8;
        }

        @Override
        public int getInteractionBoxTop(MapPins.Pin pin, View view, float partialTick) {
            return -18;
        }

        @Override
        public int getInteractionBoxBottom(MapPins.Pin pin, View view, float partialTick) {
            return 1;
        }

        /**
         * The render box is -96..96 by -20..18, wide enough for the hover label.
         */
        @Override
        public int getRenderBoxLeft(MapPins.Pin pin, View view, float partialTick) {
            return -96;
        }

        @Override
        public int getRenderBoxRight(MapPins.Pin pin, View view, float partialTick) {
            return 96;
        }

        @Override
        public int getRenderBoxTop(MapPins.Pin pin, View view, float partialTick) {
            return -20;
        }

        @Override
        public int getRenderBoxBottom(MapPins.Pin pin, View view, float partialTick) {
            return 18;
        }

        @Override
        public float getBoxScale(ElementRenderLocation location, MapPins.Pin pin, View view) {
            return WorldMapPins.unit();
        }

        @Override
        public boolean isInteractable(ElementRenderLocation location, MapPins.Pin pin) {
            // Pins respond to interaction wherever they are rendered.
            return true;
        }

        /** Valid only while the pin's id still resolves to this same pin. */
        @Override
        public boolean isRightClickValid(MapPins.Pin pin) {
            // Compared by identity, so a different object registered under the same id also makes
            // the menu invalid.
            return MapPins.byId(pin.id) == pin;
        }

        @Override
        public int getLeftSideLength(MapPins.Pin pin, class_310 mc) {
            return 9 + mc.field_1772.method_1727(pin.name());
        }

        @Override
        public String getMenuName(MapPins.Pin pin) {
            return pin.name();
        }

        @Override
        public String getFilterName(MapPins.Pin pin) {
            return this.getMenuName(pin);
        }

        /** No colour dot is painted, so the menu text needs no padding. */
        @Override
        public int getMenuTextFillLeftPadding(MapPins.Pin pin) {
            return 0;
        }

        /** The menu title is filled with the pin's colour. */
        @Override
        public int getRightClickTitleBackgroundColor(MapPins.Pin pin) {
            return 0xFF000000 | pin.rgb();
        }

        @Override
        public ArrayList<RightClickOption> getRightClickOptions(MapPins.Pin pin, IRightClickableElement target) {
            try {
                ArrayList<RightClickOption> options = new ArrayList<>();
                // The pin's name as the title.
                options.add(XaeroOptions.title(pin.name(), 0, target));
                // The point's own actions.
                for (MapAction action : MapPoints.actions(pin.point())) {
                    options.add(XaeroOptions.action(action, options.size(), target));
                }
                // Then the actions that hide the place.
                for (MapAction action : MapMenus.hideActions(pin)) {
                    options.add(XaeroOptions.action(action, options.size(), target));
                }
                return options;
            } catch (Throwable t) {
                return null;
            }
        }
    }
}

/*
 * Draws Slate's place pins through Xaero's Minimap element renderer API, either over the minimap
 * or in the world, chosen by the constructor flag. For each pass the renderer is asked
 * shouldRender, then preRender refreshes the cached dimension strings in the shared View. The
 * Provider walks a list taken from MapPins.pins(), the Reader decides for each pin whether it is
 * hidden, where it sits and how large its boxes are, and renderElement paints it. postRender turns
 * the depth test back on. A throwable while painting sets broken, after which shouldRender and
 * renderElement both refuse to draw.
 */
package dev.galvimex.slate.core.compat.maps.xaero;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.Linkage;
import dev.galvimex.slate.core.compat.maps.MapPins;
import dev.galvimex.slate.core.compat.maps.PinPainter;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5321;

import org.jetbrains.annotations.Nullable;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

/**
 * Slate's place pins, drawn through Xaero's Minimap element renderers.
 *
 * <p>One instance draws over the minimap, another in the world. A failure
 * while drawing turns the instance off for the rest of the session.
 */
final class MinimapPins extends MinimapElementRenderer<MapPins.Pin, MinimapPins.View> {

    /** In the world, pins closer than this to the player are not drawn. */
    private static final double TOO_NEAR = 4.0;
    /** Scale of a pin over the minimap. */
    private static final float ON_MAP = 0.75F;

    /**
     * Per-renderer context handed to the Reader and Provider. It caches the dimension id strings
     * of the map and of the rendered entity, together with the keys they were made from, so the
     * strings are rebuilt only when a key changes.
     */
    static final class View {
        /**
         * Copy of the constructor flag, because the Reader only sees the View and must still tell
         * the two modes apart.
         */
        final boolean world;
        String mapDimension = "";
        String entityDimension = "";
        @Nullable class_5321<class_1937> mapKey;
        @Nullable class_5321<class_1937> entityKey;
        /**
         * False until the first preRender. Without it, a null key on the first frame would equal
         * the initial null and the empty strings would never be filled from current().
         */
        boolean keyed;

        View(boolean world) {
            this.world = world;
        }
    }

    /**
     * Same flag as View.world; shouldRender and renderElement read this copy.
     */
    private final boolean world;
    /**
     * Set by any throwable in renderElement and never cleared, so a failed instance stays silent
     * for the rest of the session.
     */
    private boolean broken;

    /**
     * Each instance gets its own Reader, Provider and View, so the over-map and in-world renderers
     * share no iteration state.
     */
    MinimapPins(boolean world) {
        super(new Reader(), new Provider(), new View(world));
        this.world = world;
    }

    /**
     * True only when Linkage.complete holds for this class, its provider and its reader;
     * XaeroMinimapPlaces throws before registering any instance when it is false.
     */
    static boolean fits() {
        return Linkage.complete(MinimapPins.class)
                && Linkage.complete(Provider.class)
                && Linkage.complete(Reader.class);
    }

    /** World units per gui pixel: the gui scale, clamped to 2..4. */
    private static float worldUnit() {
        // Examples: a gui scale of 1 gives 2, 3 gives 3, and 6 gives 4.
        return (float) class_3532.method_15350(class_310.method_1551().method_22683().method_4495(), 2.0, 4.0);
    }

    /**
     * The session-wide switch, this instance's broken flag and an empty pin list each stop both
     * modes. After that, the world instance needs IN_WORLD and MapPins.inWorld(), while the
     * overlay instance needs OVER_MINIMAP.
     */
    public boolean shouldRender(MinimapElementRenderLocation location) {
        if (this.broken || XaeroMinimapPlaces.off() || MapPins.pins().isEmpty()) {
            return false;
        }
        return this.world
                ? location == MinimapElementRenderLocation.IN_WORLD && MapPins.inWorld()
                : location == MinimapElementRenderLocation.OVER_MINIMAP;
    }

    public int getOrder() {
        return 140;
    }

    public void preRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
                          MultiTextureRenderTypeRendererProvider renderers) {
        View view = this.getContext();
        // Keys are compared by identity; a change to null counts as a change too.
        if (!view.keyed || info.mapDimension != view.mapKey) {
            view.mapKey = info.mapDimension;
            // A null key falls back to current(), which is the loaded level's id, or "" when none
            // is loaded.
            view.mapDimension = info.mapDimension == null ? current() : info.mapDimension.method_29177().toString();
        }
        if (!view.keyed || info.renderEntityDimension != view.entityKey) {
            view.entityKey = info.renderEntityDimension;
            view.entityDimension = info.renderEntityDimension == null ? current() : info.renderEntityDimension.method_29177().toString();
        }
        view.keyed = true;
        // Flush what is buffered, then draw the pins without the depth test.
        buffers.method_22993();
        RenderSystem.disableDepthTest();
    }

    public void postRender(MinimapElementRenderInfo info, class_4597.class_4598 buffers,
                           MultiTextureRenderTypeRendererProvider renderers) {
        // Flushes what the pins buffered before the depth test comes back on, mirroring the flush
        // in preRender.
        buffers.method_22993();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
    }

    /**
     * Id string of the client's current level, or "" when there is none; used when Xaero gives no
     * dimension key.
     */
    private static String current() {
        class_310 mc = class_310.method_1551();
        return mc.field_1687 == null ? "" : mc.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Returns false for a pin it skips, and true both after drawing and on the call that failed.
     */
    @Override
    public boolean renderElement(MapPins.Pin pin, boolean highlighted, boolean outOfBounds, double optionalDepth,
                                 float optionalScale, double partialX, double partialY,
                                 MinimapElementRenderInfo info, class_332 g, class_4597.class_4598 buffers) {
        if (this.broken) {
            return false;
        }
        // Up close the flag is not drawn; a negative (unknown) distance keeps it in view.
        if (this.world) {
            // Example: a distance of 3.0 is skipped, 4.0 is drawn, and -1 is drawn.
            double distance = MapPins.distance(pin);
            if (distance >= 0.0 && distance < TOO_NEAR) {
                return false;
            }
        }
        class_4587 pose = g.method_51448();
        // Pushed here and popped in finally, so the pose stack stays balanced even when painting
        // throws.
        pose.method_22903();
        try {
            pose.method_22904(0.0, 0.0, optionalDepth);
            if (this.world) {
                // World units per gui pixel, times the element's own scale.
                float s = worldUnit() * (float) optionalScale;
                pose.method_22905(s, s, 1.0f);
                // A highlighted pin is painted at 1.0 and gets a name-and-distance label; other
                // pins are painted at 0.80, the same value used to dim out-of-bounds pins.
                PinPainter.pin(g, pin, highlighted, highlighted ? 1.0f : 0.80f);
                if (highlighted) {
                    PinPainter.label(g, pin.name(), MapPins.distanceText(pin), 1.0f, 1.0f);
                }
            } else {
                // Example: an optionalScale of 1.0 gives 0.75 on both axes.
                pose.method_22905((float) optionalScale * ON_MAP, (float) optionalScale * ON_MAP, 1.0f);
                // A pin outside the minimap's bounds is moved down and drawn dimmer.
                if (outOfBounds) {
                    // The 8.5 offset is applied after scaling, so it shrinks along with the pin.
                    pose.method_46416(0.0f, 8.5f, 0.0f);
                }
                PinPainter.pin(g, pin, false, outOfBounds ? 0.80f : 1.0f);
            }
        } catch (Throwable t) {
            this.broken = true;
            Slate.LOGGER.warn("[Slate] drawing with Xaero's Minimap failed, Slate's places are off {}: {}",
                    this.world ? "in the world" : "on it", t.toString());
            return true;
        } finally {
            pose.method_22909();
        }
        return true;
    }

    /**
     * Iterates over the list taken at begin for the whole pass; next is its index. getNext assumes
     * hasNext was checked first.
     */
    private static final class Provider extends MinimapElementRenderProvider<MapPins.Pin, View> {
        private List<MapPins.Pin> pins = List.of();
        private int next;

        @Override
        public void begin(MinimapElementRenderLocation location, View view) {
            this.pins = MapPins.pins();
            this.next = 0;
        }

        @Override
        public boolean hasNext(MinimapElementRenderLocation location, View view) {
            return this.next < this.pins.size();
        }

        @Override
        public MapPins.Pin getNext(MinimapElementRenderLocation location, View view) {
            return this.pins.get(this.next++);
        }

        @Override
        public void end(MinimapElementRenderLocation location, View view) {
            // Drops the pass's list by swapping in an empty one; next is reset at the following
            // begin.
            this.pins = List.of();
        }
    }

    private static final class Reader extends MinimapElementReader<MapPins.Pin, View> {

        @Override
        public boolean isHidden(MapPins.Pin pin, View view) {
            // A pin in the dimension the player is in is always shown.
            if (pin.dimension().equals(view.entityDimension)) {
                return false;
            }
            // In the world nothing else is shown; over the minimap, pins of
            // the map's dimension are.
            return view.world || !pin.dimension().equals(view.mapDimension);
        }

        @Override
        public double getRenderX(MapPins.Pin pin, View view, float partialTick) {
            return pin.x();
        }

        @Override
        public double getRenderY(MapPins.Pin pin, View view, float partialTick) {
            // In the world the point is lifted 1.6 blocks above the pin.
            return view.world ? pin.y() + 1.6 : pin.y();
        }

        @Override
        public double getRenderZ(MapPins.Pin pin, View view, float partialTick) {
            return pin.z();
        }

        @Override
        public double getCoordinateScale(MapPins.Pin pin, View view, MinimapElementRenderInfo info) {
            // Pins of the player's dimension use the entity dimension's scale; all others use the
            // background map's scale.
            return pin.dimension().equals(view.entityDimension)
                    ? info.renderEntityDimensionScale : info.backgroundCoordinateScale;
        }

        public boolean shouldScaleBoxWithOptionalScale() {
            return true;
        }

        /**
         * Over the minimap the box spans -8..8 across and -18..1 down, 16 by 19. In the world each
         * side grows by 8, the top by 8 and the bottom by 12, giving -16..16 and -26..13.
         */
        @Override
        public int getInteractionBoxLeft(MapPins.Pin pin, View view, float partialTick) {
            return -8 - (view.world ? 8 : 0);
        }

        @Override
        public int getInteractionBoxRight(MapPins.Pin pin, View view, float partialTick) {
            return 8 + (view.world ? 8 : 0);
        }

        @Override
        public int getInteractionBoxTop(MapPins.Pin pin, View view, float partialTick) {
            return -18 - (view.world ? 8 : 0);
        }

        @Override
        public int getInteractionBoxBottom(MapPins.Pin pin, View view, float partialTick) {
            return 1 + (view.world ? 12 : 0);
        }

        @Override
        public int getRenderBoxLeft(MapPins.Pin pin, View view, float partialTick) {
            // The render box is -16..16 by -20..4 over the minimap, and -96..96 by -20..18 in the
            // world, which leaves room for the label.
            return view.world ? -96 : -16;
        }

        @Override
        public int getRenderBoxRight(MapPins.Pin pin, View view, float partialTick) {
            return view.world ? 96 : 16;
        }

        @Override
        public int getRenderBoxTop(MapPins.Pin pin, View view, float partialTick) {
            return -20;
        }

        @Override
        public int getRenderBoxBottom(MapPins.Pin pin, View view, float partialTick) {
            return view.world ? 18 : 4;
        }

        @Override
        public float getBoxScale(MinimapElementRenderLocation location, MapPins.Pin pin, View view) {
            // Matches the scale renderElement applies in each mode: worldUnit() in the world,
            // unscaled over the minimap.
            return view.world ? MinimapPins.worldUnit() : 1.0f;
        }

        @Override
        public int getLeftSideLength(MapPins.Pin pin, class_310 mc) {
            // Space for the colour mark before the name.
            return 9 + mc.field_1772.method_1727(pin.name());
        }

        @Override
        public String getMenuName(MapPins.Pin pin) {
            return pin.name();
        }

        @Override
        public String getFilterName(MapPins.Pin pin) {
            // Filtering matches on the same text as the menu.
            return this.getMenuName(pin);
        }

        /** No colour dot is painted, so the menu text needs no padding. */
        @Override
        public int getMenuTextFillLeftPadding(MapPins.Pin pin) {
            return 0;
        }

        @Override
        public int getRightClickTitleBackgroundColor(MapPins.Pin pin) {
            // Forces the top byte to 0xFF over the pin's 24-bit colour.
            return 0xFF000000 | pin.rgb();
        }

        @Override
        public boolean isInteractable(MinimapElementRenderLocation location, MapPins.Pin pin) {
            // Only in-world pins respond to interaction; pins over the minimap do not.
            return location == MinimapElementRenderLocation.IN_WORLD;
        }
    }
}

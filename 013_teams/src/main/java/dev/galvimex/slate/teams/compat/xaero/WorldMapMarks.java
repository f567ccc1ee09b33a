/*
 * Puts the same team marks on the full world map. Provider takes a snapshot of MapMarks.marks() in
 * begin, and preRender resolves the single dimension string in View. Reader then hides any mark
 * outside that dimension and gives each position and box. renderElement scales each mark by unit()
 * times the map's optionalScale and paints it through MarkPainter. The first Throwable sets
 * broken, which turns the marks off for good. Unlike the minimap, this renderer skips the shadow
 * pass and gives each mark a right-click menu with a single title entry.
 */
package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.compat.Linkage;
import dev.galvimex.slate.teams.compat.MapMark;
import dev.galvimex.slate.teams.compat.MapMarks;
import dev.galvimex.slate.teams.compat.MarkPainter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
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
 * Team marks from {@link MapMarks#marks} drawn on Xaero's World Map, using the same
 * {@link MapMark} model and label as on the minimap.
 */
final class WorldMapMarks extends ElementRenderer<MapMark, WorldMapMarks.View, WorldMapMarks> {
    /**
     * Holds one dimension id because the world map has no separate entity dimension. The key is
     * kept only to notice when it changes.
     */
    static final class View {
        String dimension = "";
        @Nullable class_5321<class_1937> key;
    }

    /** Set after the first drawing failure; the marks stay off from then on. */
    private boolean broken;

    WorldMapMarks() { super(new View(), new Provider(), new Reader()); }

    /** True when this renderer and its helper classes link against the installed world map. */
    static boolean fits() {
        // Evaluated left to right, this stops at the first class that fails to link.
        return Linkage.complete(WorldMapMarks.class)
                && Linkage.complete(Provider.class)
                && Linkage.complete(Reader.class);
    }

    /** GUI scale clamped to 2..3: the base size of the marks on the world map. */
    static float unit() {
        return (float) class_3532.method_15350(class_310.method_1551().method_22683().method_4495(), 2.0D, 3.0D);
    }

    public boolean shouldRender(ElementRenderLocation location, boolean shadow) {
        // The shadow pass is refused here, which is why renderElementShadow can stay empty.
        return !shadow && !broken && !XaeroWorldMapBridge.off() && location == ElementRenderLocation.WORLD_MAP && !MapMarks.marks().isEmpty();
    }

    public int getOrder() {
        return 250;
    }

    public boolean shouldBeDimScaled() {
        return false;
    }

    public void preRender(ElementRenderInfo info, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp, boolean shadow) {
        View view = (View) getContext();
        // A null info is tolerated. A null key resets the view to MapMarks.dimensionNow() on every
        // pass, while a non-null key rebuilds the string only when a different key object appears.
        class_5321<class_1937> key = info == null ? null : info.mapDimension;
        if (key == null) {
            view.key = null;
            view.dimension = MapMarks.dimensionNow();
        } else if (key != view.key) {
            view.key = key;
            view.dimension = key.method_29177().toString();
        }
    }

    /**
     * Left empty because preRender changes no render state.
     */
    public void postRender(ElementRenderInfo info, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp, boolean shadow) {
    }

    @Override
    public void renderElementShadow(MapMark mark, boolean hovered, float optionalScale, double partialX, double partialY, ElementRenderInfo info, class_332 g, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp) {
    }

    @Override
    public boolean renderElement(MapMark mark, boolean hovered, double optionalDepth, float optionalScale, double partialX, double partialY, ElementRenderInfo info, class_332 g, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp) {
        if (broken) return false;
        class_4587 p = g.method_51448();
        p.method_22903();
        try {
            // For example, a unit() of 2 and an optionalScale of 1.5 give s = 3. The same unit()
            // is returned by Reader.getBoxScale, so the boxes match the drawing.
            float s = unit() * optionalScale;
            p.method_22904(0, 0, optionalDepth);
            p.method_22905(s, s, 1f);
            // Everything but waypoints is labelled; waypoints only while hovered.
            boolean labelled = hovered || mark.kind != MapMark.Kind.WAYPOINT;
            // The last argument is always 1f. An unhovered waypoint passes 0f as the fourth
            // argument, and a hovered waypoint or any other kind passes 1f.
            MarkPainter.paint(g, mark, hovered, labelled ? 1f : 0f, 1f);
        } catch (Throwable t) {
            broken = true;
            SlateTeams.LOGGER.warn("[Slate Teams] drawing on Xaero's World Map failed, the marks are off there: {}", t.toString());
            // The failure is logged once and the call still returns true, and finally still runs.
            return true;
        } finally {
            p.method_22909();
        }
        return true;
    }

    /**
     * Works like the minimap Provider: begin takes the list, getNext walks it by index, and end
     * releases it.
     */
    private static final class Provider extends ElementRenderProvider<MapMark, View> {
        private List<MapMark> marks = List.of();
        private int next;

        @Override
        public void begin(ElementRenderLocation location, View view) {
            this.marks = MapMarks.marks();
            this.next = 0;
        }

        @Override
        public boolean hasNext(ElementRenderLocation location, View view) {
            return next < marks.size();
        }

        @Override
        public MapMark getNext(ElementRenderLocation location, View view) {
            // Has no bounds check and depends on hasNext being called first.
            return marks.get(next++);
        }

        @Override
        public void end(ElementRenderLocation location, View view) {
            this.marks = List.of();
        }
    }

    private static final class Reader extends ElementReader<MapMark, View, WorldMapMarks> {
        @Override
        public boolean isHidden(MapMark e, View view) {
            // Visibility depends only on an exact match between the dimension ids.
            return !e.dimension().equals(view.dimension);
        }

        @Override
        public double getRenderX(MapMark e, View view, float partial) { return e.drawX(partial); }

        @Override
        public double getRenderZ(MapMark e, View view, float partial) { return e.drawZ(partial); }

        @Override public int getInteractionBoxLeft(MapMark e, View view, float partial) { return -7; }
        @Override public int getInteractionBoxRight(MapMark e, View view, float partial) { return 7; }
        @Override public int getInteractionBoxTop(MapMark e, View view, float partial) { return -7; }
        @Override public int getInteractionBoxBottom(MapMark e, View view, float partial) { return 7; }

        /**
         * The render box is 128 wide, extends 18 above the mark and 24 below, and is twice as wide
         * as the minimap's.
         */
        @Override public int getRenderBoxLeft(MapMark e, View view, float partial) { return -64; }
        @Override public int getRenderBoxRight(MapMark e, View view, float partial) { return 64; }
        @Override public int getRenderBoxTop(MapMark e, View view, float partial) { return -18; }
        @Override public int getRenderBoxBottom(MapMark e, View view, float partial) { return 24; }

        /**
         * A label 30 pixels wide gives 39.
         */
        @Override public int getLeftSideLength(MapMark e, class_310 mc) { return 9 + mc.field_1772.method_27525(e.label()); }
        @Override public String getMenuName(MapMark e) { return e.label().getString(); }
        @Override public String getFilterName(MapMark e) { return getMenuName(e); }
        @Override public int getMenuTextFillLeftPadding(MapMark e) { return 0; }
        /**
         * Sets alpha to full, for example 0x00FF00 becomes 0xFF00FF00.
         */
        @Override public int getRightClickTitleBackgroundColor(MapMark e) { return 0xff000000 | e.color(); }

        public boolean shouldScaleBoxWithOptionalScale() { return true; }

        /** Boxes scale with the same clamped GUI scale as the drawn marks. */
        @Override public float getBoxScale(ElementRenderLocation location, MapMark e, View view) {
            return WorldMapMarks.unit();
        }

        @Override public boolean isInteractable(ElementRenderLocation location, MapMark e) { return true; }
        /**
         * The menu stays valid only while the mark, compared with equals, is still in the current
         * marks list.
         */
        @Override public boolean isRightClickValid(MapMark e) { return MapMarks.marks().contains(e); }

        /** A single title entry without an action; null when the option can't be built. */
        @Override
        public ArrayList<RightClickOption> getRightClickOptions(MapMark e, IRightClickableElement parent) {
            // The single option gets index 0 because options.size() is read before it is added.
            // onAction is empty, so choosing the option does nothing. Any Throwable while building
            // it returns null instead of a list.
            try {
                ArrayList<RightClickOption> options = new ArrayList<>();
                options.add(new RightClickOption(e.label().getString(), options.size(), parent) {
                    public void onAction(class_437 screen) {
                    }
                });
                return options;
            } catch (Throwable t) {
                return null;
            }
        }
    }
}

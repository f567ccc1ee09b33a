/*
 * Feeds team marks into the minimap's element pipeline. Provider takes a snapshot of
 * MapMarks.marks() at the start of each pass and hands the marks out one by one. Reader hides any
 * mark whose dimension matches neither string in View and supplies its position and coordinate
 * scale. preRender refreshes those View strings before the marks are read. renderElement paints
 * each mark through MarkPainter, and the first Throwable sets broken, which both shouldRender and
 * renderElement check, so nothing is drawn after that. fits() must confirm that all three classes
 * link before the renderer is used.
 */
package dev.galvimex.slate.teams.compat.xaero;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.compat.Linkage;
import dev.galvimex.slate.teams.compat.MapMark;
import dev.galvimex.slate.teams.compat.MapMarks;
import dev.galvimex.slate.teams.compat.MarkPainter;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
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
 * Team marks from {@link MapMarks#marks} drawn over Xaero's Minimap, in the map's
 * own dimension or in the dimension of the rendered entity.
 */
final class MinimapMarks extends MinimapElementRenderer<MapMark, MinimapMarks.View> {
    /**
     * The dimensions are kept as id strings so Reader can compare them with mark.dimension() using
     * equals. The keys are kept only so preRender can tell when they change. Both strings start
     * empty.
     */
    static final class View {
        String mapDimension = "";
        String entityDimension = "";
        @Nullable class_5321<class_1937> mapKey;
        @Nullable class_5321<class_1937> entityKey;
    }

    /** Set after the first drawing failure; the marks stay off from then on. */
    private boolean broken;

    /**
     * The single View created here is the one preRender gets back through getContext() and casts.
     */
    MinimapMarks() { super(new Reader(), new Provider(), new View()); }

    /** True when this renderer and its helper classes link against the installed minimap. */
    static boolean fits() {
        // Because && short-circuits, Provider and Reader are not checked once an earlier class
        // fails to link.
        return Linkage.complete(MinimapMarks.class)
                && Linkage.complete(Provider.class)
                && Linkage.complete(Reader.class);
    }

    public boolean shouldRender(MinimapElementRenderLocation location) {
        // The empty-list check skips the whole pass when there is nothing to draw, and
        // Provider.begin reads the same list.
        return !broken && !XaeroMinimapBridge.off() && location == MinimapElementRenderLocation.OVER_MINIMAP && !MapMarks.marks().isEmpty();
    }

    public int getOrder() {
        return 150;
    }

    public void preRender(MinimapElementRenderInfo info, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp) {
        View view = (View) getContext();
        // Keys are compared by reference, so the string is rebuilt only when a different key
        // object arrives. A null key takes the id from MapMarks.dimensionNow().
        if (info.mapDimension != view.mapKey) {
            view.mapKey = info.mapDimension;
            view.mapDimension = info.mapDimension == null ? MapMarks.dimensionNow() : info.mapDimension.method_29177().toString();
        }
        if (info.renderEntityDimension != view.entityKey) {
            view.entityKey = info.renderEntityDimension;
            view.entityDimension = info.renderEntityDimension == null ? MapMarks.dimensionNow() : info.renderEntityDimension.method_29177().toString();
        }
        buffer.method_22993();
        // Depth testing stays off for every mark in the pass and is turned back on in postRender.
        RenderSystem.disableDepthTest();
    }

    public void postRender(MinimapElementRenderInfo info, class_4597.class_4598 buffer, MultiTextureRenderTypeRendererProvider mtrtrp) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515); // GL_LEQUAL
    }

    @Override
    public boolean renderElement(MapMark mark, boolean highlighted, boolean outOfBounds, double optionalDepth, float optionalScale, double partialX, double partialY, MinimapElementRenderInfo info, class_332 g, class_4597.class_4598 buffer) {
        // Once broken, marks report false instead of being painted.
        if (broken) return false;
        class_4587 p = g.method_51448();
        p.method_22903();
        try {
            p.method_22904(0, 0, optionalDepth);
            p.method_22905(optionalScale, optionalScale, 1f);
            // Only teammates inside the bounds pass 0.5f as the fourth argument. A teammate in
            // bounds gets 0.5f and 1f, a teammate out of bounds gets 0f and 0.8f, and any other
            // kind in bounds gets 0f and 1f.
            boolean labelled = mark.kind == MapMark.Kind.TEAMMATE && !outOfBounds;
            MarkPainter.paint(g, mark, false, labelled ? 0.5f : 0f, outOfBounds ? 0.8f : 1f);
        } catch (Throwable t) {
            broken = true;
            SlateTeams.LOGGER.warn("[Slate Teams] drawing on Xaero's Minimap failed, the marks are off there: {}", t.toString());
            return true;
        } finally {
            // Runs on both the normal path and the failure path, pairing with method_22903 above.
            p.method_22909();
        }
        return true;
    }

    /**
     * begin replaces the list and end drops it, so no list is held between passes. Before the
     * first begin the list is empty and hasNext returns false.
     */
    private static final class Provider extends MinimapElementRenderProvider<MapMark, View> {
        private List<MapMark> marks = List.of();
        private int next;

        @Override
        public void begin(MinimapElementRenderLocation location, View view) {
            this.marks = MapMarks.marks();
            this.next = 0;
        }

        @Override
        public boolean hasNext(MinimapElementRenderLocation location, View view) {
            return next < marks.size();
        }

        @Override
        public MapMark getNext(MinimapElementRenderLocation location, View view) {
            // There is no bounds check here, so this relies on the caller asking hasNext first.
            return marks.get(next++);
        }

        @Override
        public void end(MinimapElementRenderLocation location, View view) {
            this.marks = List.of();
        }
    }

    private static final class Reader extends MinimapElementReader<MapMark, View> {
        @Override
        public boolean isHidden(MapMark e, View view) {
            // A mark stays visible if it matches either the map's dimension or the rendered
            // entity's dimension.
            return !e.dimension().equals(view.mapDimension) && !e.dimension().equals(view.entityDimension);
        }

        @Override
        public double getRenderX(MapMark e, View view, float partial) { return e.drawX(partial); }

        @Override
        public double getRenderY(MapMark e, View view, float partial) { return e.y(); }

        @Override
        public double getRenderZ(MapMark e, View view, float partial) { return e.drawZ(partial); }

        @Override
        public double getCoordinateScale(MapMark e, View view, MinimapElementRenderInfo info) {
            // When a mark matches the entity dimension, the entity's scale is used even if it also
            // matches the map dimension.
            return e.dimension().equals(view.entityDimension) ? info.renderEntityDimensionScale : info.backgroundCoordinateScale;
        }

        /**
         * The interaction box is 14 by 14 and centred on the mark.
         */
        @Override public int getInteractionBoxLeft(MapMark e, View view, float partial) { return -7; }
        @Override public int getInteractionBoxRight(MapMark e, View view, float partial) { return 7; }
        @Override public int getInteractionBoxTop(MapMark e, View view, float partial) { return -7; }
        @Override public int getInteractionBoxBottom(MapMark e, View view, float partial) { return 7; }

        /** Room for the mark and its label. */
        @Override public int getRenderBoxLeft(MapMark e, View view, float partial) { return -32; }
        @Override public int getRenderBoxRight(MapMark e, View view, float partial) { return 32; }
        @Override public int getRenderBoxTop(MapMark e, View view, float partial) { return -18; }
        @Override public int getRenderBoxBottom(MapMark e, View view, float partial) { return 18; }

        /**
         * For example, a label 40 pixels wide gives 9 + 40 = 49.
         */
        @Override public int getLeftSideLength(MapMark e, class_310 mc) { return 9 + mc.field_1772.method_27525(e.label()); }
        @Override public String getMenuName(MapMark e) { return e.label().getString(); }
        @Override public String getFilterName(MapMark e) { return getMenuName(e); }
        @Override public int getMenuTextFillLeftPadding(MapMark e) { return 0; }
        /**
         * Forces full alpha, so a colour of 0x3366CC becomes 0xFF3366CC.
         */
        @Override public int getRightClickTitleBackgroundColor(MapMark e) { return 0xff000000 | e.color(); }

        public boolean shouldScaleBoxWithOptionalScale() { return true; }
    }
}

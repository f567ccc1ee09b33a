package dev.galvimex.slate.core.stage;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.galvimex.slate.core.stage.node.StageNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * A small 3D scene drawn inside a screen rectangle: nodes, a camera, a light rig and a picture
 * finish. It keeps which node the pointer is over and which one has keyboard focus.
 *
 * <p>Each {@link #render} moves the camera on, works out the hovered node, calls
 * {@link StageNode#update} on every node, then draws the opaque pass and the translucent pass
 * into the rectangle. A node that throws is left out of that frame and reported once through
 * {@link StageTrouble}.
 */
public final class Stage {
    private final List<StageNode> nodes = new ArrayList<>();
    private final StageCamera camera = new StageCamera();
    private final StageLighting lighting = new StageLighting();
    @Nullable private StageFinish finish;
    private final long bornMs = Util.getMillis();
    private long lastMs = -1;

    @Nullable private StageNode hovered;
    @Nullable private StageNode focused;
    @Nullable private StageNode pressed;
    private boolean focusVisible;

    @Nullable private net.minecraft.client.gui.screens.Screen owner;
    @Nullable private StageLevel level;
    private boolean soft = true;
    private float resolutionScale = 1.0F;
    private boolean focusOutline = true;
    private int background;
    private boolean fog;
    private float fogStart;
    private float fogEnd;
    private int fogColor;
    private boolean closed;

    /** Stages made and not closed yet. */
    private static final java.util.concurrent.atomic.AtomicInteger LIVE = new java.util.concurrent.atomic.AtomicInteger();

    {
        LIVE.incrementAndGet();
    }

    /** Frames drawn so far, how long the last took, and the pixel size it was drawn at. */
    private int frames;
    private float frameMs;
    private int targetWidth;
    private int targetHeight;

    /** How many stages are open (made and not closed). */
    public static int liveCount() {
        return LIVE.get();
    }

    /** Milliseconds since the stage was made. */
    public long timeMs() {
        return Util.getMillis() - bornMs;
    }

    /** How many frames the stage has drawn. */
    public int frames() {
        return frames;
    }

    /** How long the last frame took to draw, in milliseconds. */
    public float frameMs() {
        return frameMs;
    }

    /** The width in pixels the last frame was drawn at: its size on screen times the resolution scale. */
    public int targetWidth() {
        return targetWidth;
    }

    public int targetHeight() {
        return targetHeight;
    }

    /** The screen the stage is drawn on. */
    public Stage bind(net.minecraft.client.gui.screens.Screen owner) {
        this.owner = owner;
        return this;
    }

    @Nullable
    public net.minecraft.client.gui.screens.Screen owner() {
        return owner;
    }

    /** The stage's own little world, where block nodes put their blocks; made when first asked for. */
    public StageLevel level() {
        if (level == null) level = new StageLevel(lighting);
        return level;
    }

    /** Whether blocks are drawn through {@link StageSoft} rather than the game's block shaders. */
    public Stage soft(boolean soft) {
        this.soft = soft;
        return this;
    }

    /** Pixels drawn per screen pixel, for the finish. */
    public Stage resolutionScale(float scale) {
        this.resolutionScale = Math.max(0.25F, scale);
        return this;
    }

    /** Whether the focused node gets an outline on screen. */
    public Stage focusOutline(boolean outline) {
        this.focusOutline = outline;
        return this;
    }

    /** The colour the rectangle is filled with before the nodes are drawn (ARGB; transparent for none). */
    public Stage background(int argb) {
        this.background = argb;
        return this;
    }

    /** Top and bottom colours of a vertical gradient filled in place of the background; both transparent for none. */
    private int gradientTop;
    private int gradientBottom;
    /** How much of the whole stage shows, 0..1. */
    private float alpha = 1.0F;

    /** Fills the rectangle with a vertical gradient (ARGB, top to bottom) before the nodes are drawn. */
    public Stage gradient(int top, int bottom) {
        this.gradientTop = top;
        this.gradientBottom = bottom;
        return this;
    }

    /** Fades the whole stage: 0 draws nothing, 1 draws it as it is. */
    public Stage alpha(float alpha) {
        this.alpha = Math.max(0.0F, Math.min(1.0F, alpha));
        return this;
    }

    public float alpha() {
        return alpha;
    }

    private int faded(int argb) {
        return Math.round((argb >>> 24) * alpha) << 24 | (argb & 0xFFFFFF);
    }

    /** Fog from {@code start} to {@code end} blocks from the camera, fading into {@code color}. */
    public Stage fog(boolean on, float start, float end, int color) {
        this.fog = on;
        this.fogStart = start;
        this.fogEnd = end;
        this.fogColor = color;
        return this;
    }

    /** The nodes, in drawing order; the live list, so a caller may reorder it. */
    public List<StageNode> nodes() {
        return nodes;
    }

    /** Takes every node off and lets go of what they hold; the stage draws nothing after. */
    public void close() {
        if (closed) return;
        closed = true;
        LIVE.decrementAndGet();
        for (StageNode n : List.copyOf(nodes)) remove(n);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Adds a node; it is drawn from the next frame on, over the nodes added before it. */
    public <T extends StageNode> T add(T node) {
        nodes.add(node);
        return node;
    }

    /** Takes a node off the stage and lets it release what it holds. */
    public void remove(StageNode node) {
        if (!nodes.remove(node)) return;
        if (hovered == node) hovered = null;
        if (focused == node) focused = null;
        if (pressed == node) pressed = null;
        node.dispose();
    }

    public StageCamera camera() {
        return camera;
    }

    public StageLighting lighting() {
        return lighting;
    }

    /** The picture finish, or null for none. */
    @Nullable
    public StageFinish finish() {
        return finish;
    }

    public Stage finish(@Nullable StageFinish finish) {
        this.finish = finish;
        return this;
    }

    /** The node under the pointer as of the last frame. */
    @Nullable
    public StageNode hovered() {
        return hovered;
    }

    /** The node with keyboard focus. */
    @Nullable
    public StageNode focused() {
        return focused;
    }

    /** Whether the focused node is marked (only while the host widget has focus). */
    public void focusVisible(boolean visible) {
        this.focusVisible = visible;
    }

    /** Moves focus to the next ({@code 1}) or previous ({@code -1}) pickable node, wrapping round. */
    public void focusNext(int direction) {
        List<StageNode> pickable = new ArrayList<>();
        for (StageNode n : nodes) {
            if (n.isPickable()) pickable.add(n);
        }
        if (pickable.isEmpty()) {
            focused = null;
            return;
        }
        int at = focused == null ? (direction > 0 ? -1 : 0) : pickable.indexOf(focused);
        focused = pickable.get(Math.floorMod(at + (direction >= 0 ? 1 : -1), pickable.size()));
    }

    /** A press on the node under the pointer focuses it; true when there was one. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || hovered == null) return false;
        pressed = hovered;
        focused = hovered;
        return true;
    }

    /** Ends a press that began on a node; true when there was one. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || pressed == null) return false;
        // A press and release on the same node is a click on it.
        if (pressed == hovered) pressed.click();
        pressed = null;
        return true;
    }

    /** Tab and Shift+Tab move focus between nodes. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) && focused != null) return focused.click();
        if (keyCode != GLFW.GLFW_KEY_TAB) return false;
        focusNext((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
        return true;
    }

    /**
     * Draws the stage into the GUI rectangle (x, y, w, h); the pointer is at (mouseX, mouseY) in
     * GUI pixels, far outside when it is not over the stage.
     */
    public void render(GuiGraphics g, int x, int y, int w, int h, double mouseX, double mouseY, float partialTick) {
        if (w <= 0 || h <= 0 || closed || alpha <= 0.0F) return;
        long started = System.nanoTime();
        if ((background >>> 24) != 0) g.fill(x, y, x + w, y + h, faded(background));
        if ((gradientTop >>> 24) != 0 || (gradientBottom >>> 24) != 0) {
            g.fillGradient(x, y, x + w, y + h, faded(gradientTop), faded(gradientBottom));
        }
        long now = Util.getMillis() - bornMs;
        float dt = lastMs < 0 ? 0.0F : Math.min(0.25F, (now - lastMs) / 1000.0F);
        lastMs = now;
        camera.update(now, w / (float) h);

        boolean inside = mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
        hovered = inside ? pick((float) ((mouseX - x) / w * 2.0 - 1.0), (float) (1.0 - (mouseY - y) / h * 2.0)) : null;
        for (StageNode n : nodes) {
            n.place(n == hovered || focusVisible && n == focused, dt);
            n.markFocused(focusVisible && n == focused, dt);
        }

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        int light = LightTexture.pack(lighting.blockLight(), lighting.skyLight());
        Vector3f rayOrigin = new Vector3f();
        Vector3f rayDir = new Vector3f();
        if (inside) camera.ray((float) ((mouseX - x) / w * 2.0 - 1.0), (float) (1.0 - (mouseY - y) / h * 2.0), rayOrigin, rayDir);
        StageRenderContext ctx = new StageRenderContext(new PoseStack(), camera, buffers, light, soft, partialTick, now,
                dt * 1000.0F, inside, rayOrigin, rayDir, level);
        for (StageNode n : List.copyOf(nodes)) {
            try {
                n.update(ctx);
            } catch (RuntimeException e) {
                StageTrouble.once("updating the stage node " + n.name().getString(), "left as it was", e);
            }
        }

        g.flush();
        Window window = Minecraft.getInstance().getWindow();
        double scale = window.getGuiScale();
        targetWidth = (int) Math.round(w * scale * resolutionScale);
        targetHeight = (int) Math.round(h * scale * resolutionScale);
        RenderSystem.viewport((int) Math.round(x * scale), (int) Math.round(window.getHeight() - (y + h) * scale),
                (int) Math.round(w * scale), (int) Math.round(h * scale));
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(camera.projection(), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();
        try {
            for (StageNode n : List.copyOf(nodes)) {
                drawNode(ctx, n, false);
            }
            buffers.endBatch();
            for (StageNode n : List.copyOf(nodes)) {
                if (n.hasTranslucentPass()) drawNode(ctx, n, true);
            }
            buffers.endBatch();
        } finally {
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
            // The GUI drawn after the stage goes over it.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        }

        if (focusOutline && focusVisible && focused != null) ring(g, focused, x, y, w, h);
        frames++;
        frameMs = (System.nanoTime() - started) / 1_000_000.0F;
    }

    private void drawNode(StageRenderContext ctx, StageNode n, boolean translucent) {
        if (n.alpha() <= 0.0F || !n.isVisible()) return;
        float own = n.alpha();
        // The stage's fade is put on each node while it draws.
        n.alpha(own * alpha);
        ctx.pose.pushPose();
        try {
            ctx.pose.last().pose().set(camera.view()).mul(n.model());
            ctx.pose.last().normal().set(ctx.pose.last().pose()).invert().transpose();
            if (translucent) n.drawTranslucentPass(ctx);
            else n.drawOpaque(ctx);
        } catch (RuntimeException e) {
            StageTrouble.once("drawing the stage node " + n.name().getString(), "left out of the picture", e);
        } finally {
            ctx.pose.popPose();
            n.alpha(own);
        }
    }

    /** The nearest pickable node whose box the ray through a device-space point meets. */
    @Nullable
    private StageNode pick(float ndcX, float ndcY) {
        Vector3f origin = new Vector3f();
        Vector3f dir = new Vector3f();
        camera.ray(ndcX, ndcY, origin, dir);
        StageNode best = null;
        float bestT = Float.MAX_VALUE;
        Vector3f o = new Vector3f();
        Vector3f d = new Vector3f();
        for (StageNode n : nodes) {
            if (!n.isPickable()) continue;
            // The ray is carried into the node's own space, where its box is axis-aligned.
            n.modelInverse().transformPosition(origin, o);
            n.modelInverse().transformDirection(dir, d);
            float t = hit(n.bounds(), o, d);
            if (t >= 0.0F && t < bestT) {
                bestT = t;
                best = n;
            }
        }
        return best;
    }

    /** Where along the ray (in ray units) it enters the box, or -1 when it misses. */
    private static float hit(float[] b, Vector3f o, Vector3f d) {
        float near = 0.0F;
        float far = Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float oa = o.get(axis);
            float da = d.get(axis);
            float lo = b[axis];
            float hi = b[axis + 3];
            if (Math.abs(da) < 1.0E-9F) {
                if (oa < lo || oa > hi) return -1.0F;
                continue;
            }
            float t0 = (lo - oa) / da;
            float t1 = (hi - oa) / da;
            near = Math.max(near, Math.min(t0, t1));
            far = Math.min(far, Math.max(t0, t1));
            if (near > far) return -1.0F;
        }
        // An empty box is never hit.
        return b[3] > b[0] || b[4] > b[1] || b[5] > b[2] ? near : -1.0F;
    }

    /** An outline round the focused node's box, as it shows on screen. */
    private void ring(GuiGraphics g, StageNode n, int x, int y, int w, int h) {
        float[] b = n.bounds();
        Vector3f c = new Vector3f();
        Vector3f ndc = new Vector3f();
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? b[0] : b[3], (i & 2) == 0 ? b[1] : b[4], (i & 4) == 0 ? b[2] : b[5]);
            n.model().transformPosition(c);
            if (!camera.project(c.x, c.y, c.z, ndc)) return;
            minX = Math.min(minX, ndc.x);
            maxX = Math.max(maxX, ndc.x);
            minY = Math.min(minY, ndc.y);
            maxY = Math.max(maxY, ndc.y);
        }
        int x0 = Math.max(x, x + Math.round((minX + 1.0F) / 2.0F * w) - 2);
        int x1 = Math.min(x + w, x + Math.round((maxX + 1.0F) / 2.0F * w) + 2);
        int y0 = Math.max(y, y + Math.round((1.0F - maxY) / 2.0F * h) - 2);
        int y1 = Math.min(y + h, y + Math.round((1.0F - minY) / 2.0F * h) + 2);
        if (x1 > x0 && y1 > y0) g.renderOutline(x0, y0, x1 - x0, y1 - y0, 0xFFFFFFFF);
    }
}

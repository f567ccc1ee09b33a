package dev.galvimex.slate.chat.client.player;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.port.vertex.BufferBuilder;
import dev.galvimex.slate.core.port.vertex.BufferUploader;
import dev.galvimex.slate.core.port.vertex.Tesselator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

// One page, one MCEF texture, and the GUI rectangle it is painted into. Coordinates handed in
// are GUI pixels (scaled); they are converted to page pixels here.
public final class BrowserView {
    // Largest page size, in real pixels, the view will ask the browser for.
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    private final MCEFBrowser browser;
    private int x;
    private int y;
    private int w;
    private int h;
    private int pixelW;
    private int pixelH;
    private boolean painted;
    private boolean closed;

    private BrowserView(MCEFBrowser browser) {
        this.browser = browser;
    }

    public static boolean ready() {
        return MCEF.isInitialized();
    }

    // Opens the page sized for w x h GUI pixels, already scaled for the monitor.
    public static BrowserView open(String url, int x, int y, int w, int h) {
        // The page is sized before the browser exists, so it first lays out at its final size
        // rather than being resized right after.
        int[] pixels = pixels(w, h);
        MCEFBrowser browser = MCEF.createBrowser(url, true, pixels[0], pixels[1]);
        browser.useBrowserControls(false);
        browser.setFocus(true);
        BrowserView view = new BrowserView(browser);
        view.x = x;
        view.y = y;
        view.w = w;
        view.h = h;
        view.pixelW = pixels[0];
        view.pixelH = pixels[1];
        return view;
    }

    // The page size for a w x h GUI rectangle: real pixels under the GUI scale, shrunk to fit
    // within MAX_WIDTH x MAX_HEIGHT.
    private static int[] pixels(int w, int h) {
        double scale = Minecraft.m_91087_().m_91268_().m_85449_();
        // Shrinks only, never enlarges. At GUI scale 3, a 800x400 rectangle needs 2400x1200 real
        // pixels, so shrink is 0.8 and the page is 1920x960.
        double shrink = Math.min(1.0, Math.min(MAX_WIDTH / (w * scale), MAX_HEIGHT / (h * scale)));
        return new int[] {
            Math.max(1, (int) Math.round(w * scale * shrink)),
            Math.max(1, (int) Math.round(h * scale * shrink))
        };
    }

    // Moves or resizes the view; the page is laid out again only when it actually changed size.
    public void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        int[] pixels = pixels(w, h);
        // The rectangle always updates so contains() and draw() follow it. A closed browser is
        // never resized, and an unchanged pixel size skips a relayout.
        if (!closed && (pixels[0] != pixelW || pixels[1] != pixelH)) {
            pixelW = pixels[0];
            pixelH = pixels[1];
            browser.resize(pixelW, pixelH);
        }
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // Whether the browser has painted into the texture yet.
    public boolean painted() {
        // Once true, this stays true without touching GL again. After close it reports the last
        // known value and leaves the texture alone.
        if (painted || closed) return painted;
        int texture = browser.getRenderer().getTextureID();
        // Texture id 0 means the renderer has no texture yet.
        if (texture == 0) return false;
        // Binding here leaves this texture bound as a side effect.
        RenderSystem.bindTexture(texture);
        // A nonzero level-0 width means a frame has been uploaded.
        painted = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) > 0;
        return painted;
    }

    // Paints the last frame the browser handed over, stretched across the rectangle, at the given alpha.
    public void draw(GuiGraphics graphics, float alpha) {
        // Alpha at or below about 1/255 would draw nothing visible.
        if (closed || alpha <= 0.004F) return;
        if (!painted()) return;
        graphics.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, browser.getRenderer().getTextureID());
        // All four channels are scaled by alpha, which fits the premultiplied blend: a fade dims
        // colour and coverage together.
        RenderSystem.setShaderColor(alpha, alpha, alpha, alpha);
        RenderSystem.enableBlend();
        // Premultiplied-alpha blending.
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // V runs 1 at the bottom to 0 at the top, so the page appears upright.
        buffer.addVertex(pose, x, y + h, 0.0F).setUv(0.0F, 1.0F);
        buffer.addVertex(pose, x + w, y + h, 0.0F).setUv(1.0F, 1.0F);
        buffer.addVertex(pose, x + w, y, 0.0F).setUv(1.0F, 0.0F);
        buffer.addVertex(pose, x, y, 0.0F).setUv(0.0F, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Blend and colour go back to defaults so later GUI drawing is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // GUI pixel to page pixel (0-based, top-left), floored.
    private int pageX(double mx) {
        // For example, w 200 and pixelW 600 with mx - x of 50.5 give 151. Points outside the
        // rectangle give negative or out-of-range values, which are passed on as they are. max(1,
        // w) avoids dividing by zero.
        return (int) Math.floor((mx - x) * pixelW / (double) Math.max(1, w));
    }

    private int pageY(double my) {
        return (int) Math.floor((my - y) * pixelH / (double) Math.max(1, h));
    }

    public void mouseMoved(double mx, double my) {
        if (!closed) browser.sendMouseMove(pageX(mx), pageY(my));
    }

    public void mousePressed(double mx, double my, int button) {
        if (closed) return;
        // Each click refocuses the page so that following keys reach it.
        browser.setFocus(true);
        browser.sendMousePress(pageX(mx), pageY(my), button);
    }

    public void mouseReleased(double mx, double my, int button) {
        if (!closed) browser.sendMouseRelease(pageX(mx), pageY(my), button);
    }

    public void mouseScrolled(double mx, double my, double amount) {
        if (!closed) browser.sendMouseWheel(pageX(mx), pageY(my), amount, 0);
    }

    public void keyPressed(int key, int scanCode, int modifiers) {
        if (!closed) browser.sendKeyPress(key, scanCode, modifiers);
    }

    public void keyReleased(int key, int scanCode, int modifiers) {
        if (!closed) browser.sendKeyRelease(key, scanCode, modifiers);
    }

    public void charTyped(char c, int modifiers) {
        if (!closed) browser.sendKeyTyped(c, modifiers);
    }

    public void close() {
        // Safe to call twice; only the first call closes the browser.
        if (closed) return;
        closed = true;
        browser.close();
    }
}

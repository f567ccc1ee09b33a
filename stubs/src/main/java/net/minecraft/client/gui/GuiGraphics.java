// Stand-in for Minecraft's GuiGraphics: draws fills, gradients and text (with the Font stand-in's Java2D
// font) and a grey box for each sprite, texture or item into a BufferedImage the size of the window, so
// a screen can be written to a PNG. Coordinates are GUI pixels, moved by the pose stack and clipped by
// the scissor stack as in the real one. Making one begins a frame: meshes drawn through BufferUploader until
// the next one is made go into its image.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private static final int SPRITE = 0xFF8B8B8B;
    private static final int SPRITE_EDGE = 0xFF555555;

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final double scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1f, 1f, 1f, 1f};
    private MultiBufferSource.BufferSource bufferSource;
    /** The frame being drawn: the last one made. */
    private static GuiGraphics frame;

    /** Draws into a new image the size of the window, at the window's GUI scale. */
    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, new BufferedImage(minecraft.getWindow().getScreenWidth(),
                minecraft.getWindow().getScreenHeight(), BufferedImage.TYPE_INT_ARGB));
    }

    /** Draws with those buffers, into a new image the size of the window, as the game's own frame does. */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this(minecraft);
        this.bufferSource = buffers;
    }

    /** Draws into {@code image}, one GUI pixel being the window's GUI scale in image pixels. */
    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.scale = minecraft.getWindow().getGuiScale();
        this.g2 = image.createGraphics();
        this.g2.scale(scale, scale);
        // As the game's renderer does before it draws the GUI: the viewport is the whole window and the
        // projection maps GUI pixels onto it.
        RenderSystem.viewport(0, 0, image.getWidth(), image.getHeight());
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, (float) (image.getWidth() / scale),
                (float) (image.getHeight() / scale), 0f, 1000f, 21000f), VertexSorting.ORTHOGRAPHIC_Z);
        frame = this;
    }

    /** The frame being drawn, which meshes drawn through BufferUploader go into; null before the first. */
    @Nullable
    public static GuiGraphics frame() {
        return frame;
    }

    /** The scissor area in image pixels ({x0, y0, x1, y1}), or null with none. */
    @Nullable
    public int[] scissorPixels() {
        int[] top = scissors.peek();
        if (top == null) return null;
        return new int[] {(int) Math.round(top[0] * scale), (int) Math.round(top[1] * scale),
                (int) Math.round(top[2] * scale), (int) Math.round(top[3] * scale)};
    }

    /** The picture drawn so far. */
    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** The buffers that world-style rendering (items, text in batch) writes to; they draw nothing here. */
    public MultiBufferSource.BufferSource bufferSource() {
        // The real GuiGraphics(Minecraft) draws into the game's render buffers. Here, when no
        // buffers were given, a private immediate source is made on first use.
        if (bufferSource == null) {
            bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        }
        return bufferSource;
    }

    /** Ends what was queued in the buffers. */
    public void flush() {
        if (bufferSource != null) bufferSource.endBatch();
    }

    /** Runs {@code drawing} with the buffers flushed before and after it. */
    public void drawManaged(Runnable drawing) {
        flush();
        drawing.run();
        flush();
    }

    /** Tints everything drawn after it, as the shader colour does. */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int argb) {
        fillRect(minX, minY, maxX, maxY, argb);
    }

    public void hLine(int minX, int maxX, int y, int argb) {
        if (maxX < minX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        fill(minX, y, maxX + 1, y + 1, argb);
    }

    public void vLine(int x, int minY, int maxY, int argb) {
        if (maxY < minY) {
            int t = minY;
            minY = maxY;
            maxY = t;
        }
        fill(x, minY + 1, x + 1, maxY, argb);
    }

    /** A one-pixel frame around the area. */
    public void renderOutline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** A fill fading from {@code colorFrom} at the top to {@code colorTo} at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        float[] a = corner(x1, y1);
        float[] b = corner(x2, y2);
        paint(new GradientPaint(0, a[1], awt(colorFrom), 0, b[1], awt(colorTo)), rect(a, b));
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] next = {minX, minY, maxX, maxY};
        int[] top = scissors.peek();
        if (top != null) {
            next = new int[] {Math.max(minX, top[0]), Math.max(minY, top[1]),
                    Math.min(maxX, top[2]), Math.min(maxY, top[3])};
        }
        scissors.push(next);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** Whether a point is inside the current scissor area (always, with none). */
    public boolean containsPointInScissor(int x, int y) {
        int[] top = scissors.peek();
        return top == null || x >= top[0] && x < top[2] && y >= top[1] && y < top[3];
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        return text(font, text, x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /** A sprite of the GUI atlas: drawn as a grey box. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        box(x, y, width, height);
    }

    /** Part of a texture, stretched over the area: drawn as a grey box. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        box(x, y, width, height);
    }

    /** Part of a 256 x 256 texture at its own size: drawn as a grey box. */
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
        box(x, y, width, height);
    }

    /** Part of a texture at its own size: drawn as a grey box. */
    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        box(x, y, width, height);
    }

    /** An item's icon: a grey box in its 16 x 16 cell. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) box(x, y, 16, 16);
    }

    /** An item's icon without the player's look at it: drawn as {@link #renderItem} draws it. */
    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    /** An item's count in the corner of its cell, when it is not 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn. The real method also draws the durability bar and the cooldown
        // overlay.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 200.0F);
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
        pose.popPose();
    }

    private void box(int x, int y, int width, int height) {
        fillRect(x, y, x + width, y + height, SPRITE_EDGE);
        fillRect(x + 1, y + 1, x + width - 1, y + height - 1, SPRITE);
    }

    private int text(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        if ((argb & 0xFC000000) == 0) argb |= 0xFF000000;
        if (dropShadow) {
            int shadow = (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000;
            glyphs(text, x + 1, y + 1, shadow);
        }
        glyphs(text, x, y, argb);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    private void glyphs(String text, int x, int y, int argb) {
        Matrix4f m = pose.last().pose();
        float[] at = corner(x, y);
        float size = Font.AWT.getSize2D() * Math.abs(m.m00());
        Graphics2D g = (Graphics2D) g2.create();
        clip(g);
        g.setFont(Font.AWT.deriveFont(size));
        g.setColor(awt(argb));
        g.drawString(text, at[0], at[1] + 8 * Math.abs(m.m11()));
        g.dispose();
    }

    private void fillRect(int x1, int y1, int x2, int y2, int argb) {
        paint(awt(argb), rect(corner(x1, y1), corner(x2, y2)));
    }

    private void paint(java.awt.Paint paint, Shape shape) {
        Graphics2D g = (Graphics2D) g2.create();
        clip(g);
        g.setComposite(AlphaComposite.SrcOver);
        g.setPaint(paint);
        g.fill(shape);
        g.dispose();
    }

    private void clip(Graphics2D g) {
        int[] top = scissors.peek();
        if (top != null) g.clipRect(top[0], top[1], Math.max(0, top[2] - top[0]), Math.max(0, top[3] - top[1]));
    }

    /** A point moved by the current pose. */
    private float[] corner(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        return new float[] {v.x, v.y};
    }

    private static Rectangle2D rect(float[] a, float[] b) {
        float x = Math.min(a[0], b[0]);
        float y = Math.min(a[1], b[1]);
        return new Rectangle2D.Float(x, y, Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
    }

    /** An ARGB colour with the tint applied. */
    private Color awt(int argb) {
        int a = Math.round((argb >>> 24) * color[3]);
        int r = Math.round((argb >> 16 & 0xFF) * color[0]);
        int g = Math.round((argb >> 8 & 0xFF) * color[1]);
        int b = Math.round((argb & 0xFF) * color[2]);
        return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** The part {@code uPosition, vPosition, uWidth x vHeight} of a sprite {@code textureWidth x textureHeight}: a grey box. */
    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition,
                           int x, int y, int uWidth, int vHeight) {
        if (uWidth > 0 && vHeight > 0) box(x, y, uWidth, vHeight);
    }

    /** An atlas sprite stretched over the area: a grey box. */
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        box(x, y, width, height);
    }

    /** The gradient fill at a depth; the stand-in draws in one plane, so the depth is not kept. */
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        fillGradient(x1, y1, x2, y2, colorFrom, colorTo);
    }

    /** One line of tooltip text in a dark box beside the pointer. */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltipLines(font, java.util.List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    /** The hover text of a style (its show-text hover event) as a tooltip; nothing for other styles. */
    public void renderComponentHoverEffect(Font font, @org.jetbrains.annotations.Nullable net.minecraft.network.chat.Style style,
                                           int mouseX, int mouseY) {
        // The real method also shows item and entity hover events as tooltips. This stub shows
        // only show-text ones.
        if (style == null || style.getHoverEvent() == null) return;
        Component text = style.getHoverEvent().getValue(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT);
        if (text != null) renderTooltipLines(font, font.split(text, Math.max(this.guiWidth() / 2, 170)), mouseX, mouseY);
    }

    private void renderTooltipLines(Font font, java.util.List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() * 10 - 2;
        int x = Math.min(mouseX + 12, this.guiWidth() - w - 4);
        int y = Math.max(4, Math.min(mouseY - 12, this.guiHeight() - h - 4));
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, w + 6, h + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF);
    }
}

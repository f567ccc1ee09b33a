package dev.galvimex.slate.menu.client.loading.scene;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Flat 2D drawing for the start-up window, which has a bare GL context and none of the game's own
 * drawing: coloured rectangles, pictures and a vignette, in window pixels from the top left. Made
 * and used on the thread that owns the context; {@link #begin} starts each frame.
 */
public final class Gfx implements AutoCloseable {

    /** Floats a vertex: x, y, u, v, r, g, b, a. */
    private static final int FLOATS = 8;

    /**
     * Maps window pixels to clip space with y flipped, so (0, 0) is the top left. On an 800 by 600
     * frame, x 400 gives 0, and y 0 gives 1, the top edge.
     */
    private static final String VERTEX = """
            #version 150
            in vec2 pos; in vec2 uv; in vec4 color;
            uniform vec2 screen;
            out vec2 fuv; out vec4 fcolor;
            void main() {
                gl_Position = vec4(pos.x / screen.x * 2.0 - 1.0, 1.0 - pos.y / screen.y * 2.0, 0.0, 1.0);
                fuv = uv; fcolor = color;
            }
            """;
    /**
     * Untextured quads use the vertex colour alone, so a rectangle needs no texture bound; a
     * textured one is tinted by it.
     */
    private static final String FRAGMENT = """
            #version 150
            in vec2 fuv; in vec4 fcolor;
            uniform sampler2D tex; uniform int textured;
            out vec4 outColor;
            void main() {
                outColor = textured == 1 ? texture(tex, fuv) * fcolor : fcolor;
            }
            """;

    private int program;
    private int vao;
    private int vbo;
    private int uScreen;
    private int uTextured;
    private final FloatBuffer quad = MemoryUtil.memAllocFloat(4 * FLOATS);

    /** Starts a frame of {@code w} by {@code h} pixels: the program, the viewport, blending. */
    public void begin(float w, float h) {
        // The program is built on the first frame, so constructing a Gfx needs no current context.
        if (program == 0) make();
        GL32C.glViewport(0, 0, Math.round(w), Math.round(h));
        GL32C.glUseProgram(program);
        GL32C.glUniform2f(uScreen, w, h);
        GL32C.glEnable(GL32C.GL_BLEND);
        GL32C.glBlendFunc(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE_MINUS_SRC_ALPHA);
        // With depth testing off, quads stack in call order, each over the ones drawn before it.
        GL32C.glDisable(GL32C.GL_DEPTH_TEST);
        GL32C.glBindVertexArray(vao);
    }

    /** A rectangle of one colour (ARGB). */
    public void rect(float x, float y, float w, float h, int argb) {
        draw(0, x, y, w, h, 0, 0, 0, 0, argb, argb, argb, argb);
    }

    /** A picture's texture over the rectangle, its (u0, v0)-(u1, v1) part, multiplied by {@code argb} (-1 for none). */
    public void image(int texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1, int argb) {
        draw(texture, x, y, w, h, u0, v0, u1, v1, argb, argb, argb, argb);
    }

    /** Darkens the window's edges with {@code argb}, fading to nothing a third of the way in. */
    public void vignette(float w, float h, int argb) {
        // Same colour at zero alpha, so the bands fade out rather than shading towards black.
        int clear = argb & 0x00FFFFFF;
        float bx = w / 3, by = h / 3;
        // Top, bottom, left and right bands, each solid at the edge and clear inside.
        draw(0, 0, 0, w, by, 0, 0, 0, 0, argb, argb, clear, clear);
        draw(0, 0, h - by, w, by, 0, 0, 0, 0, clear, clear, argb, argb);
        draw(0, 0, 0, bx, h, 0, 0, 0, 0, argb, clear, clear, argb);
        draw(0, w - bx, 0, bx, h, 0, 0, 0, 0, clear, argb, argb, clear);
    }

    /** One quad; the colours are those of the top left, top right, bottom right and bottom left corners. */
    private void draw(int texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1,
                      int tl, int tr, int br, int bl) {
        // One buffer serves every quad: clear, four vertices, then flip, so exactly 32 floats are
        // uploaded each draw.
        quad.clear();
        vertex(x, y, u0, v0, tl);
        vertex(x + w, y, u1, v0, tr);
        vertex(x + w, y + h, u1, v1, br);
        vertex(x, y + h, u0, v1, bl);
        quad.flip();
        // Texture 0 means a plain colour; the flag is set on every draw because the uniform
        // persists between quads.
        GL32C.glUniform1i(uTextured, texture != 0 ? 1 : 0);
        if (texture != 0) {
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
        }
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, quad, GL32C.GL_STREAM_DRAW);
        // The fan needs the corners in the order given (top left, top right, bottom right, bottom
        // left) to make two triangles covering the rectangle.
        GL32C.glDrawArrays(GL32C.GL_TRIANGLE_FAN, 0, 4);
    }

    private void vertex(float x, float y, float u, float v, int argb) {
        // ARGB is unpacked to RGBA floats; the unsigned shift puts alpha in 0..255 without a mask.
        // For example, 0x80FF0000 becomes r 1, g 0, b 0, a about 0.5.
        quad.put(x).put(y).put(u).put(v)
                .put((argb >> 16 & 0xFF) / 255f).put((argb >> 8 & 0xFF) / 255f).put((argb & 0xFF) / 255f)
                .put((argb >>> 24) / 255f);
    }

    private void make() {
        int vs = shader(GL32C.GL_VERTEX_SHADER, VERTEX);
        int fs = shader(GL32C.GL_FRAGMENT_SHADER, FRAGMENT);
        program = GL32C.glCreateProgram();
        GL32C.glAttachShader(program, vs);
        GL32C.glAttachShader(program, fs);
        // Locations are bound before linking, so they match the attribute indices 0, 1 and 2 used
        // below.
        GL32C.glBindAttribLocation(program, 0, "pos");
        GL32C.glBindAttribLocation(program, 1, "uv");
        GL32C.glBindAttribLocation(program, 2, "color");
        GL32C.glLinkProgram(program);
        // After linking, the program keeps what it needs, so the shader objects can go.
        GL32C.glDeleteShader(vs);
        GL32C.glDeleteShader(fs);
        if (GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("the start-up window's drawing program did not link: "
                    + GL32C.glGetProgramInfoLog(program));
        }
        uScreen = GL32C.glGetUniformLocation(program, "screen");
        uTextured = GL32C.glGetUniformLocation(program, "textured");
        vao = GL32C.glGenVertexArrays();
        vbo = GL32C.glGenBuffers();
        GL32C.glBindVertexArray(vao);
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        // The stride is 32 bytes; uv starts 8 bytes in, after x and y, and colour 16 bytes in,
        // after u and v.
        GL32C.glVertexAttribPointer(0, 2, GL32C.GL_FLOAT, false, FLOATS * 4, 0L);
        GL32C.glVertexAttribPointer(1, 2, GL32C.GL_FLOAT, false, FLOATS * 4, 8L);
        GL32C.glVertexAttribPointer(2, 4, GL32C.GL_FLOAT, false, FLOATS * 4, 16L);
        GL32C.glEnableVertexAttribArray(0);
        GL32C.glEnableVertexAttribArray(1);
        GL32C.glEnableVertexAttribArray(2);
    }

    private static int shader(int type, String source) {
        int s = GL32C.glCreateShader(type);
        GL32C.glShaderSource(s, source);
        GL32C.glCompileShader(s);
        if (GL32C.glGetShaderi(s, GL32C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("a start-up window shader did not compile: " + GL32C.glGetShaderInfoLog(s));
        }
        return s;
    }

    @Override
    public void close() {
        // GL objects exist only if a frame was begun; the vertex buffer memory is freed either
        // way.
        if (program != 0) {
            GL32C.glDeleteProgram(program);
            GL32C.glDeleteVertexArrays(vao);
            GL32C.glDeleteBuffers(vbo);
        }
        program = 0;
        MemoryUtil.memFree(quad);
    }
}

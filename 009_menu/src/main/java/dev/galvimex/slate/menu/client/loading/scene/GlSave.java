package dev.galvimex.slate.menu.client.loading.scene;

import org.lwjgl.opengl.GL32C;

/** GL state the start-up window sets back to plain before it uploads pictures. */
final class GlSave {

    private GlSave() {
    }

    /** Pixel rows read tightly packed from the start of the buffer, whatever other code left set. */
    static void plainUnpack() {
        // Puts unpack state back to GL's defaults, so uploads read rows from client memory with no
        // offsets.
        GL32C.glBindBuffer(GL32C.GL_PIXEL_UNPACK_BUFFER, 0);
        GL32C.glPixelStorei(GL32C.GL_UNPACK_ROW_LENGTH, 0);
        GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_ROWS, 0);
        GL32C.glPixelStorei(GL32C.GL_UNPACK_SKIP_PIXELS, 0);
        GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, 4);
    }
}

package dev.galvimex.slate.menu.client.infohud;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.WGL;
import org.lwjgl.opengl.WGLAMDGPUAssociation;
import org.lwjgl.opengl.WGLCapabilities;
import org.lwjgl.system.Platform;

/**
 * The AMD card's total video memory, read through AMD's WGL GPU association extension. Only available on Windows with a driver
 * that offers the extension.
 */
final class AmdCard {

    private AmdCard() {
    }

    /** Total memory in whole kilobytes, or -1 when no card of this kind answered. AMD's figure is in megabytes. */
    static long totalKb() {
        if (Platform.get() != Platform.WINDOWS) return -1;
        WGLCapabilities wgl = GL.getCapabilitiesWGL();
        if (wgl == null || !wgl.WGL_AMD_gpu_association) return -1;

        // Room for sixteen card ids; a driver reporting more is clamped so only the ids the array
        // holds are read.
        int[] ids = new int[16];
        int cards = Math.min(ids.length, WGLAMDGPUAssociation.wglGetGPUIDsAMD(ids));
        if (cards <= 0) return -1;

        // This context's own card.
        int gpu = WGLAMDGPUAssociation.wglGetContextGPUIDAMD(WGL.wglGetCurrentContext());
        // Zero means the driver tied no card to the current context.
        if (gpu == 0) gpu = ids[0]; // no card known for this context: take the first one

        int[] megabytes = new int[1];
        // 5125 is GL_UNSIGNED_INT
        int read = WGLAMDGPUAssociation.wglGetGPUInfoAMD(gpu, WGLAMDGPUAssociation.WGL_GPU_RAM_AMD, 5125, megabytes);
        // Multiplies as a long so a large megabyte count cannot overflow an int; for example 8192
        // megabytes gives 8388608 kilobytes.
        return read > 0 && megabytes[0] > 0 ? megabytes[0] * 1024L : -1;
    }
}

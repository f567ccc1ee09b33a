// Stand-in for MCEF's renderer, which uploads the browser's frames into a GL texture. Without Chromium no frame
// comes, so no texture is made: its id stays 0.
package com.cinemamod.mcef;

public class MCEFRenderer {
    public int getTextureID() {
        return 0;
    }
}

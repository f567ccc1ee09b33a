// Stand-in for Xaero's Minimap's bridge to World Map.
package xaero.common.mods;

/** The minimap's bridge to World Map. */
public class SupportXaeroWorldmap {
    private boolean renderingRadar;

    /** Whether World Map draws the minimap's radar entities on its own map. */
    public boolean worldMapIsRenderingRadar() {
        return renderingRadar;
    }

    public void setRenderingRadar(boolean renderingRadar) {
        this.renderingRadar = renderingRadar;
    }
}

// Stand-in for Xaero's Minimap's SupportMods: which companion mods are installed, and the bridge to World Map.
package xaero.common.mods;

/** The companion mods the minimap works with. */
public class SupportMods {
    /** The bridge to World Map; null while World Map is not installed. */
    public SupportXaeroWorldmap worldmapSupport;

    /** Whether World Map is installed. */
    public boolean worldmap() {
        return worldmapSupport != null;
    }
}

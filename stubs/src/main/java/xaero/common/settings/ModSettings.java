// Stand-in for Xaero's Minimap's ModSettings: its settings, named by the project only as a type.
package xaero.common.settings;

/** The minimap's settings. */
public class ModSettings {
}

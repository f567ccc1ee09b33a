// Stand-in for EMI's EmiPort: calls that differ between game versions. The stand-in's rendering
// keeps no model-view matrix, so applying it does nothing.
package dev.emi.emi;

public class EmiPort {
    public static void applyModelViewMatrix() {
    }
}

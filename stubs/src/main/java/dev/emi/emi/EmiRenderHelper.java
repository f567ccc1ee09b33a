// Stand-in for EMI's EmiRenderHelper.
package dev.emi.emi;

public class EmiRenderHelper {
}

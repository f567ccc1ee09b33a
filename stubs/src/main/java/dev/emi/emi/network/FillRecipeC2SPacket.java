// Stand-in for EMI's FillRecipeC2SPacket.
package dev.emi.emi.network;

public class FillRecipeC2SPacket {
}

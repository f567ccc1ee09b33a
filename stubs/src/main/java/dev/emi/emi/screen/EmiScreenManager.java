// Stand-in for EMI's EmiScreenManager.
package dev.emi.emi.screen;

public class EmiScreenManager {
}

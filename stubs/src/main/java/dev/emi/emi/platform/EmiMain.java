// Stand-in for EMI's EmiMain.
package dev.emi.emi.platform;

public class EmiMain {
}

// Stand-in for EMI's ConfigScreen.
package dev.emi.emi.screen;

public class ConfigScreen {
}

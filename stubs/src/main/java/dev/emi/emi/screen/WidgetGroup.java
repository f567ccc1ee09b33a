// Stand-in for EMI's WidgetGroup.
package dev.emi.emi.screen;

public class WidgetGroup {
}

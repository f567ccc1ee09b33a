// Stand-in for EMI's EmiStackList.
package dev.emi.emi.registry;

public class EmiStackList {
}

// Stand-in for EMI's EmiCommands.
package dev.emi.emi.registry;

public class EmiCommands {
}

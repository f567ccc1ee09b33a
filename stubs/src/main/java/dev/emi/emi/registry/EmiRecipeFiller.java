// Stand-in for EMI's EmiRecipeFiller.
package dev.emi.emi.registry;

public class EmiRecipeFiller {
}

// Stand-in for EMI's EmiDrawContext.
package dev.emi.emi.runtime;

public class EmiDrawContext {
}

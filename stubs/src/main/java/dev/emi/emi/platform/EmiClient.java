// Stand-in for EMI's EmiClient.
package dev.emi.emi.platform;

public class EmiClient {
}

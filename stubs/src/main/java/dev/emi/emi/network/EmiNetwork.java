// Stand-in for EMI's EmiNetwork.
package dev.emi.emi.network;

public class EmiNetwork {
}

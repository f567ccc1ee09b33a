// Stand-in for EMI's EmiPacket.
package dev.emi.emi.network;

public interface EmiPacket {
}

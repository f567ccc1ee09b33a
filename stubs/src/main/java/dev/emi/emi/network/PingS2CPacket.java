// Stand-in for EMI's PingS2CPacket.
package dev.emi.emi.network;

public class PingS2CPacket {
}

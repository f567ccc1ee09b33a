// Stand-in for EMI's CommandS2CPacket.
package dev.emi.emi.network;

public class CommandS2CPacket {
}

// Stand-in for EMI's EmiChessPacket.
package dev.emi.emi.network;

public class EmiChessPacket {
}

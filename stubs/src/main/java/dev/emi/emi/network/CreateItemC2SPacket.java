// Stand-in for EMI's CreateItemC2SPacket.
package dev.emi.emi.network;

public class CreateItemC2SPacket {
}

// Stand-in for Minecraft's ServerboundClientInformationPacket: a client's settings, sent to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.server.level.ClientInformation;

public record ServerboundClientInformationPacket(ClientInformation information) {
    public String language() {
        return this.information.language();
    }
}

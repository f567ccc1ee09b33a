// Stand-in for Minecraft's ClientInformation: the settings a client reports to the server (here its language).
package net.minecraft.server.level;

/**
 * Only the language; the game's record holds more settings.
 */
public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}

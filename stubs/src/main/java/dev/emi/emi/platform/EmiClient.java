// Stand-in for EMI's EmiClient: the client's knowledge of whether the server runs the viewer.
package dev.emi.emi.platform;

public class EmiClient {
    /** Set by the server's ping; fills then go through packets rather than slot clicks. */
    public static boolean onServer = false;
}

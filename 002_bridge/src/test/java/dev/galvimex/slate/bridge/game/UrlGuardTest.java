/*
 * Checks which link addresses the bridge's URL guard lets it fetch. The constructor takes the
 * allowed Discord hosts and a flag. With the flag off, https to a public address or to a listed
 * host passes. With the flag on, only the listed host and port pass.
 */
package dev.galvimex.slate.bridge.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Links in Discord messages are fetched only from the public internet, or from the Discord the bridge talks to. */
class UrlGuardTest {
    @Test
    void onlyPublicAddressesAreFetched() {
        UrlGuard guard = new UrlGuard(List.of("cdn.example.test"), false);
        // Refused: loopback, private, link-local, shared and unspecified ranges, IPv4-mapped
        // private IPv6, other schemes, embedded credentials and unparsable text.
        for (String url : List.of("http://127.0.0.1/a.png", "http://localhost/a.png", "http://10.1.2.3/",
                "http://192.168.0.9/", "http://172.20.0.1/", "http://169.254.169.254/latest/", "http://100.64.0.1/",
                "http://0.0.0.0/", "http://[::1]/", "http://[fd00::1]/", "http://[::ffff:10.0.0.1]/",
                "ftp://8.8.8.8/a.gif", "file:///etc/passwd", "https://user:pw@8.8.8.8/", "not a url")) {
            assertFalse(guard.allowed(url), url);
        }
        assertTrue(guard.allowed("https://8.8.8.8/a.gif"));
        assertTrue(guard.allowed("https://cdn.example.test/a.gif"));
    }

    @Test
    void aDiscordOnThisMachineKeepsEveryFetchOnIt() {
        UrlGuard guard = new UrlGuard(List.of("127.0.0.1:4000"), true);
        assertTrue(guard.allowed("http://127.0.0.1:4000/cdn/a.png"));
        assertFalse(guard.allowed("http://127.0.0.1:4001/cdn/a.png"));
        // Even a public https address is refused once the flag ties fetching to the listed local
        // host.
        assertFalse(guard.allowed("https://8.8.8.8/a.gif"));
    }
}

package dev.galvimex.slate.bridge.game;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Decides which addresses the bridge may fetch media from. A link in a Discord message is
 * written by whoever sent it, so it must not make the server reach into its own network:
 * only addresses on the public internet are fetched.
 *
 * <p>The hosts of the Discord the bridge is configured to talk to are trusted as they are.
 * When that Discord is on this machine (a stand-in for development and tests), nothing else is
 * fetched at all, so such a run never reaches out of the machine.
 */
public final class UrlGuard {

    /** Hosts (with their port, when one is given) fetched from without the address check. */
    private final Set<String> trusted;

    /** Whether only the trusted hosts may be fetched from. */
    private final boolean trustedOnly;

    /**
     * @param trusted     the configured endpoints' hosts, as {@code host} or {@code host:port}
     * @param trustedOnly true to fetch from those hosts and nowhere else
     */
    public UrlGuard(Collection<String> trusted, boolean trustedOnly) {
        this.trusted = trusted.stream().map(h -> h.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
        this.trustedOnly = trustedOnly;
    }

    /** Whether {@code url} may be fetched: http or https, to a trusted host or a public address. */
    public boolean allowed(String url) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (!scheme.equals("http") && !scheme.equals("https") || host == null || host.isEmpty()) return false;
        // Credentials in the address are never sent anywhere.
        if (uri.getRawUserInfo() != null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        if (trusted.contains(h) || uri.getPort() >= 0 && trusted.contains(h + ":" + uri.getPort())) return true;
        if (trustedOnly) return false;
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            if (all.length == 0) return false;
            // Every address the name resolves to must be public, or a second lookup could land
            // on the private one.
            for (InetAddress a : all) {
                if (!isPublic(a)) return false;
            }
            return true;
        } catch (UnknownHostException | SecurityException e) {
            return false;
        }
    }

    /** Whether an address is on the public internet: not this machine, a private or link-local range, or a reserved one. */
    static boolean isPublic(InetAddress a) {
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || a.isMulticastAddress()) return false;
        byte[] b = a.getAddress();
        if (a instanceof Inet4Address) {
            int first = b[0] & 0xFF;
            int second = b[1] & 0xFF;
            return first != 0                                     // "this network"
                    && first < 240                                // reserved, and the broadcast address
                    && !(first == 100 && second >= 64 && second < 128)   // shared address space (carrier NAT)
                    && !(first == 192 && second == 0 && (b[2] & 0xFF) == 0) // protocol assignments
                    && !(first == 198 && (second == 18 || second == 19));  // benchmarking
        }
        if (a instanceof Inet6Address) {
            // Unique local addresses (fc00::/7), and IPv4 addresses carried inside IPv6.
            if ((b[0] & 0xFE) == 0xFC) return false;
            boolean mapped = true;
            for (int i = 0; i < 10; i++) mapped &= b[i] == 0;
            if (mapped && (b[10] == 0 && b[11] == 0 || (b[10] & 0xFF) == 0xFF && (b[11] & 0xFF) == 0xFF)) {
                try {
                    return isPublic(InetAddress.getByAddress(new byte[]{b[12], b[13], b[14], b[15]}));
                } catch (UnknownHostException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}

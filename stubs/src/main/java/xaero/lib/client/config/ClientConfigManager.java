// Stand-in for xaero.lib's ClientConfigManager: holds the config profile in use.
package xaero.lib.client.config;

import xaero.lib.common.config.profile.ConfigProfile;

/** The client's config profiles. */
public class ClientConfigManager {
    private final ConfigProfile currentProfile = new ConfigProfile();

    /** The profile in use. */
    public ConfigProfile getCurrentProfile() {
        return currentProfile;
    }
}

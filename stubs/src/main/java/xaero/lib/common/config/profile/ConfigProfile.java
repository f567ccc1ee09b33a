// Stand-in for xaero.lib's ConfigProfile: one profile's option values, kept as set.
package xaero.lib.common.config.profile;

import java.util.HashMap;
import java.util.Map;

import xaero.lib.common.config.option.ConfigOption;

/** A config profile. */
public class ConfigProfile {
    private final Map<ConfigOption<?>, Object> values = new HashMap<>();

    public <T> void set(ConfigOption<T> option, T value) {
        values.put(option, value);
    }

    /** The value set for the option, or its default. */
    @SuppressWarnings("unchecked")
    public <T> T get(ConfigOption<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }
}

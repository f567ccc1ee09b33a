// Stand-in for xaero.lib's ConfigOption: a config option's id and default value.
package xaero.lib.common.config.option;

/** A config option. */
public class ConfigOption<T> {
    private final String id;
    private final T defaultValue;

    public ConfigOption(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}

// Stand-in for JourneyMap's EnumField: a settings field holding one enum value.
package journeymap.common.properties.config;

/** A setting with an enum value. */
public class EnumField<E extends Enum<E>> {
    private E value;

    public EnumField(E value) {
        this.value = value;
    }

    public E get() {
        return value;
    }

    public void set(E value) {
        this.value = value;
    }
}

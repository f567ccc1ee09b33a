// Stand-in for Forge's Capability: a named kind of service an object can offer.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}

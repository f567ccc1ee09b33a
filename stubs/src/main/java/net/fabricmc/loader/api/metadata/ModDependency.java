// Stand-in for Fabric Loader's ModDependency: one entry of a depends/recommends/suggests/conflicts/breaks block in fabric.mod.json.
package net.fabricmc.loader.api.metadata;

/** A declared relation to another mod. */
public final class ModDependency {
    /** The block of fabric.mod.json the relation is declared in. */
    public enum Kind {
        DEPENDS("depends"),
        RECOMMENDS("recommends"),
        SUGGESTS("suggests"),
        CONFLICTS("conflicts"),
        BREAKS("breaks");

        /** The block's key in fabric.mod.json. */
        final String key;

        Kind(String key) {
            this.key = key;
        }
    }

    private final Kind kind;
    /**
     * Keeps no version range, unlike Fabric Loader's.
     */
    private final String modId;

    ModDependency(Kind kind, String modId) {
        this.kind = kind;
        this.modId = modId;
    }

    public Kind getKind() {
        return kind;
    }

    /** The id of the mod depended on. */
    public String getModId() {
        return modId;
    }
}

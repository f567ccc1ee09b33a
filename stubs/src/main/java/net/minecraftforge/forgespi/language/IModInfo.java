// Stand-in for Forge's IModInfo: what a mod's mods.toml says of it (id, display name, version, dependencies). Here
// it reads the mod as the launcher registered it from that file in the stand-in's one registry of found mods.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    List<? extends ModVersion> getDependencies();

    /** One [[dependencies.<modId>]] entry. */
    interface ModVersion {
        String getModId();

        /** Whether the mod cannot run without it. */
        boolean isMandatory();;
    }

    /** The registered mod's metadata as an IModInfo. */
    static IModInfo of(ModMetadata meta) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return meta.getId();
            }

            @Override
            public String getDisplayName() {
                return meta.getName();
            }

            @Override
            public ArtifactVersion getVersion() {
                return new DefaultArtifactVersion(meta.getVersion().getFriendlyString());
            }

            @Override
            public List<? extends ModVersion> getDependencies() {
                return meta.getDependencies().stream().map(IModInfo::version).toList();
            }
        };
    }

    private static ModVersion version(ModDependency dependency) {
        return new ModVersion() {
            @Override
            public String getModId() {
                return dependency.getModId();
            }

                @Override
                public boolean isMandatory() {
                    return dependency.getKind() == ModDependency.Kind.DEPENDS;
                }
        };
    }
}

package dev.galvimex.slate.core.compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies one compat mixin config only when the other mod is installed, told by one of its
 * classes being on the class path. The class is looked up as a resource, so nothing of the
 * other mod is loaded this early; this matters for the mixins that target vanilla classes,
 * which would otherwise apply without the mod.
 */
public abstract class CompatMixinPlugin implements IMixinConfigPlugin {

    private final String[] markers;
    /**
     * False until onLoad runs; Mixin calls onLoad before it asks shouldApplyMixin.
     */
    private boolean installed;

    /** @param markers class names (with slashes) of which any one marks the mod as installed */
    protected CompatMixinPlugin(String... markers) {
        this.markers = markers;
    }

    @Override
    public void onLoad(String mixinPackage) {
        ClassLoader loader = getClass().getClassLoader();
        for (String marker : markers) {
            // Any one marker found is enough. The flag is only ever set, never cleared, so the
            // order of the markers does not matter.
            if (loader.getResource(marker + ".class") != null) installed = true;
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap the mixin config names itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // One answer for every mixin of the config: all of them apply or none does.
        return installed;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

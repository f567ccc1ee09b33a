// Stand-in for Xaero's XaeroPath: a path of named nodes (container, world, ...) naming a saved world.
package xaero.hud.path;

import org.jetbrains.annotations.Nullable;

/** A node of a path, with its parent. */
public class XaeroPath {
    private final @Nullable XaeroPath parent;
    private final String node;

    public XaeroPath(@Nullable XaeroPath parent, String node) {
        this.parent = parent;
        this.node = node;
    }

    /** The path's first node. */
    public XaeroPath getRoot() {
        XaeroPath p = this;
        while (p.parent != null) p = p.parent;
        return p;
    }
}

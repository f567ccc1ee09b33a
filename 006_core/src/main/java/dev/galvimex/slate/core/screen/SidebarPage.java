package dev.galvimex.slate.core.screen;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;

import net.minecraft.class_2561;
import net.minecraft.class_332;

/**
 * One page of a {@link SidebarScreen}, with an id, a sidebar title and icon, and
 * the widgets it builds.
 */
public abstract class SidebarPage {

    private final String id;
    private final class_2561 title;
    private final Icon icon;

    /**
     * Subclasses give every field; the id should stay the same across rebuilds since it is the
     * page's key.
     */
    protected SidebarPage(String id, class_2561 title, Icon icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    /** Stable id. */
    public String id() {
        return id;
    }

    /** The sidebar label. */
    public class_2561 title() {
        return title;
    }

    /** The sidebar glyph. */
    public Icon icon() {
        return icon;
    }

    /** The sidebar badge count. 0 by default. */
    public int badge() {
        // Override to show a count; 0 shows no badge.
        return 0;
    }

    /** Builds this page's widgets into {@code area} of the screen. */
    public abstract void build(SidebarScreen screen, Rect area);

    /** Draws extra content for the page each frame. The default draws nothing. */
    public void render(SidebarScreen screen, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {}

    /** Called every tick while the page is shown. The default does nothing. */
    public void tick() {}

    /** Called when the page is hidden. The default does nothing. */
    public void onHide() {}
}

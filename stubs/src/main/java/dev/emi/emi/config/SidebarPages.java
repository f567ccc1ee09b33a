// Stand-in for EMI's SidebarPages: the pages one sidebar cycles through.
package dev.emi.emi.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SidebarPages {
    public final List<SidebarPage> pages = new ArrayList<>();
    public final SidebarSide side;

    public SidebarPages(SidebarSide side, List<SidebarType> types) {
        this.side = side;
        for (SidebarType type : types) pages.add(new SidebarPage(type));
        unique();
    }

    /** Drops repeated pages and pages of nothing. */
    public void unique() {
        LinkedHashSet<SidebarType> seen = new LinkedHashSet<>();
        pages.removeIf(page -> page.type == SidebarType.NONE || !seen.add(page.type));
    }

    public static class SidebarPage {
        public final SidebarType type;

        public SidebarPage(SidebarType type) {
            this.type = type;
        }
    }
}

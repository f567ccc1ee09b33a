// Stand-in for EMI's SidebarSubpanels: small panels stacked above a sidebar, each a page of some
// rows.
package dev.emi.emi.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SidebarSubpanels {
    public final List<Subpanel> subpanels = new ArrayList<>();

    public SidebarSubpanels(List<Subpanel> subpanels) {
        this.subpanels.addAll(subpanels);
    }

    /** Drops repeated kinds, keeping the first of each. */
    public void unique() {
        LinkedHashSet<SidebarType> seen = new LinkedHashSet<>();
        subpanels.removeIf(s -> s.type == SidebarType.NONE || !seen.add(s.type));
    }

    public static class Subpanel {
        public SidebarType type;
        public int rows;

        public Subpanel(SidebarType type, int rows) {
            this.type = type;
            this.rows = rows;
        }
    }
}

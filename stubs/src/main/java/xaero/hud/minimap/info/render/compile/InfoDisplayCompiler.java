// Stand-in for Xaero's InfoDisplayCompiler: gathers the text lines shown in the minimap's info panel.
package xaero.hud.minimap.info.render.compile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Collects info-panel lines. */
public class InfoDisplayCompiler {
    private final List<Component> lines = new ArrayList<>();

    public void addLine(Component line) {
        lines.add(line);
    }
}

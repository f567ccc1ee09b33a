// Stand-in for Minecraft's VertexFormat: names the attributes of a vertex; the stand-in keeps only
// their names, since no vertex data reaches a GPU.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    VertexFormat(String... elements) {
        this.elements = List.of(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    public enum Mode {
        QUADS,
        /** Each two vertices a line. */
        LINES;

        /** Indices needed to draw this many vertices: two triangles for every quad, two ends for every line. */
        public int indexCount(int vertices) {
            // Minecraft counts LINES like QUADS, but this stub does not.
            return this == LINES ? vertices : vertices / 4 * 6;
        }
    }
}

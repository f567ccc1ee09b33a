// Stand-in for Minecraft's VertexSorting: the order translucent quads are drawn in, from their centres.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.ToDoubleFunction;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = centres -> farthestFirst(centres, c -> -c.z());

    /** The quad indices, farthest first. */
    int[] sort(Vector3f[] centres);

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f from = new Vector3f(x, y, z);
        return centres -> farthestFirst(centres, c -> from.distanceSquared(c));
    }

    private static int[] farthestFirst(Vector3f[] centres, ToDoubleFunction<Vector3f> key) {
        Integer[] order = new Integer[centres.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingDouble((Integer i) -> key.applyAsDouble(centres[i])).reversed());
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }
}

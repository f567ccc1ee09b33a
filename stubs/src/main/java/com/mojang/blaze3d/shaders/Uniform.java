// Stand-in for Minecraft's Uniform: a named shader input; the values set are kept.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    private final org.joml.Matrix4f matrix = new org.joml.Matrix4f();
    private int uploads;

    public void set(float x) {
        values[0] = x;
    }

    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        if (values.length > 3) values[3] = w;
    }

    /**
     * This is kept apart from the values, while the real one writes the matrix into its float
     * values.
     */
    public void set(org.joml.Matrix4f matrix) {
        this.matrix.set(matrix);
    }

    /** Sends the values to the program; no GL here, so it counts. */
    public void upload() {
        uploads++;
    }
}

// Stand-in for Minecraft's Mth: the math helpers the code calls (clamp, floor, ceil, lerp, sin, cos).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float sin(float value) {
        // Exact here; Minecraft's Mth.sin reads a precomputed table, so its results are slightly
        // coarser.
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        // Exact here too; Minecraft's reads the same table as sin.
        return (float) Math.cos(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    /** The part after the point: value minus its floor. */
    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    /** The value rounded toward positive infinity to a multiple of the factor. */
    public static int roundToward(int value, int factor) {
        return Math.floorDiv(value + factor - 1, factor) * factor;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static double square(double value) {
        return value * value;
    }

    public static float square(float value) {
        return value * value;
    }

    /** The angle brought into -180 (exclusive) to 180 (inclusive) degrees. */
    public static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float positiveModulo(float numerator, float denominator) {
        return (numerator % denominator + denominator) % denominator;
    }

    /** The whole number at {@code delta} between start and end, rounded down. */
    public static int lerpDiscrete(float delta, int start, int end) {
        int span = end - start;
        return start + floor(delta * (span - 1)) + (delta > 0.0F ? 1 : 0);
    }

    /** {@code a / b} rounded up, for positive {@code b}. */
    public static int positiveCeilDiv(int a, int b) {
        return -Math.floorDiv(-a, b);
    }

    /** From one angle toward another by {@code delta}, the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}

// Stand-in for Minecraft's net.minecraft.util.Mth: only the maths helpers Punchy calls, computed exactly.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    /**
     * Minecraft's sin and cos read a precomputed lookup table, so its results can differ slightly
     * from the ones computed here.
     */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return m_14179_(delta, start, end);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static float m_14121_(float value, float target, float maxStep) {
        maxStep = Math.abs(maxStep);
        return value < target ? m_14036_(value + maxStep, value, target) : m_14036_(value - maxStep, target, value);
    }
}

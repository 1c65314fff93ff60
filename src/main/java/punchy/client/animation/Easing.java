/*
 * Easing curves map a progress value t, nominally 0 to 1, to an eased value. The back curves
 * overshoot outside 0..1, while smoothStep clamps its input first.
 */
package punchy.client.animation;

public final class Easing {
    private Easing() {}

    private static final float C1 = 1.9f;
    private static final float C3 = C1 + 1.0f;

    public static float easeInBack(float t) {
        return C3 * t * t * t - C1 * t * t;
    }

    public static float easeOutBack(float t) {
        float x = t - 1.0f;
        // At t = 0 this gives 1 - C3 + C1 = 1 - 2.9 + 1.9 = 0, and at t = 1 it gives 1.
        return 1.0f + C3 * x * x * x + C1 * x * x;
    }

    /**
     * Stronger overshoot than {@link #easeOutBack(float)} (c1 = 3.61).
     */
    public static float easeOutBackStrong(float t) {
        float c1 = 3.61f;
        float c3 = 1f + c1;
        float x = t - 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

    public static float smoothStep(float t) {
        float x = Math.max(0.0f, Math.min(1.0f, t));
        return x * x * (3.0f - 2.0f * x);
    }
}

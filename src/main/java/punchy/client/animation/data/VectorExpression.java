/*
 * Builds a keyframe vector from up to three per-axis expressions evaluated at an animation time in
 * seconds, with any axis lacking an expression taken from a caller-supplied base vector.
 */
package punchy.client.animation.data;

import org.joml.Vector3f;

/**
 * Per-axis expressions of a keyframe vector; an axis without an expression keeps its base value.
 */
public final class VectorExpression {
    private final AnimationExpression x;
    private final AnimationExpression y;
    private final AnimationExpression z;

    public VectorExpression(AnimationExpression x, AnimationExpression y, AnimationExpression z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * False only when all three axes are null.
     */
    public boolean isPresent() {
        return x != null || y != null || z != null;
    }

    /**
     * Returns a new vector and leaves base untouched; with only y set, the result is (base.x,
     * y(t), base.z).
     */
    public Vector3f evaluate(Vector3f base, float animTimeSeconds) {
        return new Vector3f(
            x != null ? (float) x.evaluate(animTimeSeconds) : base.x,
            y != null ? (float) y.evaluate(animTimeSeconds) : base.y,
            z != null ? (float) z.evaluate(animTimeSeconds) : base.z
        );
    }
}

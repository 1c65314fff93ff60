/*
 * Holds one bone pose sample at a time stamp. It can carry static channels, optional V2 rotation
 * and position vectors, and optional per-channel expressions, and it turns each channel into a
 * fresh vector on request. Every sampled accessor goes through one helper. That helper takes the
 * stored vector or a default, then lets a present expression evaluate against it at the animation
 * time. The V2 accessors use their own explicit vectors first and otherwise fall back to the
 * legacy sampled position or Euler rotation, so callers can ask for V2 values on any keyframe.
 */
package punchy.client.animation.data;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Keyframe(
    float timeStamp,
    Vector3f position,
    Vector3f rotationEuler,
    Quaternionf rotation,
    Vector3f scale,
    String interpolation,
    Vector3f positionV2,
    Vector3f rotationPreEulerV2,
    Vector3f rotationPostEulerV2,
    VectorExpression positionExpression,
    VectorExpression rotationExpression,
    VectorExpression scaleExpression
) {
    /**
     * Legacy form: all V2 vectors and expressions are null, so every sampled value comes straight
     * from the static channels or their defaults.
     */
    public Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation,
                    Vector3f scale, String interpolation) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation,
            null, null, null, null, null, null);
    }

    public Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation,
                    Vector3f scale, String interpolation,
                    VectorExpression positionExpression,
                    VectorExpression rotationExpression,
                    VectorExpression scaleExpression) {
        this(timeStamp, position, rotationEuler, rotation, scale, interpolation,
            null, null, null, positionExpression, rotationExpression, scaleExpression);
    }

    public Vector3f sampledPosition(float animTimeSeconds) {
        return sampled(position, positionExpression, animTimeSeconds, new Vector3f(0f, 0f, 0f));
    }

    public Vector3f sampledPositionV2(float animTimeSeconds) {
        if (positionV2 != null) {
            return new Vector3f(positionV2);
        }
        return sampledPosition(animTimeSeconds);
    }

    public Vector3f sampledRotationEuler(float animTimeSeconds) {
        return sampled(rotationEuler, rotationExpression, animTimeSeconds, new Vector3f(0f, 0f, 0f));
    }

    public Vector3f sampledScale(float animTimeSeconds) {
        // Scale defaults to one on each axis rather than zero, so a keyframe without a scale
        // channel leaves the bone unscaled.
        return sampled(scale, scaleExpression, animTimeSeconds, new Vector3f(1f, 1f, 1f));
    }

    public boolean hasRotationV2() {
        return rotationPreEulerV2 != null || rotationPostEulerV2 != null;
    }

    /**
     * Both V2 rotation accessors fall back to the same legacy Euler rotation, so a keyframe with
     * neither V2 vector gives equal pre and post values.
     */
    public Vector3f sampledRotationPreEulerV2(float animTimeSeconds) {
        if (rotationPreEulerV2 != null) {
            return new Vector3f(rotationPreEulerV2);
        }
        Vector3f legacy = sampledRotationEuler(animTimeSeconds);
        return legacy == null ? null : new Vector3f(legacy);
    }

    public Vector3f sampledRotationPostEulerV2(float animTimeSeconds) {
        if (rotationPostEulerV2 != null) {
            return new Vector3f(rotationPostEulerV2);
        }
        Vector3f legacy = sampledRotationEuler(animTimeSeconds);
        return legacy == null ? null : new Vector3f(legacy);
    }

    /**
     * A null base selects the fallback: with position null and no expression, sampledPosition
     * gives (0, 0, 0). The no-expression path returns a copy, so callers can change the result
     * without altering the record's stored vector.
     */
    private static Vector3f sampled(Vector3f base, VectorExpression expr, float animTimeSeconds, Vector3f fallback) {
        Vector3f resolvedBase = base != null ? base : fallback;
        if (expr != null && expr.isPresent()) {
            return expr.evaluate(resolvedBase, animTimeSeconds);
        }
        return new Vector3f(resolvedBase);
    }
}

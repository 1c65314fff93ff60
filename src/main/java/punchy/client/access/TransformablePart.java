package punchy.client.access;

import org.joml.Matrix4f;

/**
 * Extra pose state carried by every ModelPart (added by ModelPartMixin).
 */
public interface TransformablePart {

    /** Target transform (translation in pixels) that replaces the part's own transform, or null. */
    void punchy$setExplicitTransform(Matrix4f matrix);

    Matrix4f punchy$getExplicitTransform();

    void punchy$setDirectPoseBase(float x, float y, float z,
                                  float xRot, float yRot, float zRot,
                                  float xScale, float yScale, float zScale);

    boolean punchy$hasDirectPoseBase();

    float punchy$getDirectPoseBaseX();

    float punchy$getDirectPoseBaseY();

    float punchy$getDirectPoseBaseZ();

    float punchy$getDirectPoseBaseXRot();

    float punchy$getDirectPoseBaseYRot();

    float punchy$getDirectPoseBaseZRot();

    float punchy$getDirectPoseBaseXScale();

    float punchy$getDirectPoseBaseYScale();

    float punchy$getDirectPoseBaseZScale();

    void punchy$clearDirectPoseBase();
}

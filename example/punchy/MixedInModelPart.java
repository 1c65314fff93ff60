/*
 * Gives a ModelPart the TransformablePart state by holding one ModelPartMixin per part and
 * forwarding every interface method to it, so the explicit transform and direct pose base live in
 * that object and not in ModelPart fields. A value set through a setter here is only visible
 * through getters on the same part, since each part has its own holder. The cube list, children
 * and pose go to the ModelPart constructor unchanged.
 */
package punchy;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.mixin.client.ModelPartMixin;

/**
 * A ModelPart as the game has it once ModelPartMixin is applied: it carries the mixin's explicit-transform and
 * pose-base state (kept by a ModelPartMixin instance). The stand-in weaves no mixins, so the mixin's
 * translateAndRotate hook is not applied here: drawing uses the part's own pose.
 */
public class MixedInModelPart extends ModelPart implements TransformablePart {
    /**
     * Created with the part and never replaced, so the state lives exactly as long as this part; a
     * part built anew from the same pose gets a separate holder and none of the old part's
     * transform or pose base.
     */
    private final ModelPartMixin mixin = new ModelPartMixin();

    public MixedInModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        super(cubes, children, pose);
    }

    @Override public void punchy$setExplicitTransform(Matrix4f matrix) { mixin.punchy$setExplicitTransform(matrix); }
    @Override public Matrix4f punchy$getExplicitTransform() { return mixin.punchy$getExplicitTransform(); }
    /**
     * All nine pose-base values go over in one call, and the separate getters below read them back
     * one axis at a time from the same holder.
     */
    @Override public void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot,
                                                   float xScale, float yScale, float zScale) {
        mixin.punchy$setDirectPoseBase(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }
    /**
     * Callers should check this before trusting the getters, since clearing the base leaves them
     * with whatever the holder reports for an unset base.
     */
    @Override public boolean punchy$hasDirectPoseBase() { return mixin.punchy$hasDirectPoseBase(); }
    @Override public float punchy$getDirectPoseBaseX() { return mixin.punchy$getDirectPoseBaseX(); }
    @Override public float punchy$getDirectPoseBaseY() { return mixin.punchy$getDirectPoseBaseY(); }
    @Override public float punchy$getDirectPoseBaseZ() { return mixin.punchy$getDirectPoseBaseZ(); }
    @Override public float punchy$getDirectPoseBaseXRot() { return mixin.punchy$getDirectPoseBaseXRot(); }
    @Override public float punchy$getDirectPoseBaseYRot() { return mixin.punchy$getDirectPoseBaseYRot(); }
    @Override public float punchy$getDirectPoseBaseZRot() { return mixin.punchy$getDirectPoseBaseZRot(); }
    @Override public float punchy$getDirectPoseBaseXScale() { return mixin.punchy$getDirectPoseBaseXScale(); }
    @Override public float punchy$getDirectPoseBaseYScale() { return mixin.punchy$getDirectPoseBaseYScale(); }
    @Override public float punchy$getDirectPoseBaseZScale() { return mixin.punchy$getDirectPoseBaseZScale(); }
    @Override public void punchy$clearDirectPoseBase() { mixin.punchy$clearDirectPoseBase(); }
}

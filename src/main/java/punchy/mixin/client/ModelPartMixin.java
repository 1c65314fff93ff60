/*
 * Adds per-ModelPart state through the TransformablePart interface: an optional explicit transform
 * matrix and a direct pose base of position, rotation and scale. Only the explicit matrix changes
 * rendering in this class. After translateAndRotate has applied the part's own transform to the
 * pose stack, the tail hook multiplies in a correction so the net effect equals the explicit
 * matrix. The pose base values are only stored, returned and reset here, and hasDirectPoseBase
 * tells callers whether the getters hold set values or the defaults.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

/**
 * Mixin to support explicit transform matrices and direct pose bases for ModelParts.
 * 
 * Conversions applied:
 * <ul>
 *   <li>Explicit matrix translation: pixels -> model units (divide by 16)</li>
 * </ul>
 * 
 * The handler injects at TAIL of ModelPart.translateAndRotate (after vanilla's
 * XYZ and Euler transforms are applied) and calculates the correction matrix
 * needed to transform from vanilla's state to the target explicit state.
 */
@Mixin(ModelPart.class)
public class ModelPartMixin implements TransformablePart {

    /**
     * Held by reference: changes a caller makes to the passed matrix after setting it show up in
     * the next render. Null turns the tail correction off.
     */
    @Unique
    private Matrix4f punchy$explicitMatrix;

    @Unique
    private boolean punchy$hasDirectPoseBase;

    @Unique
    private float punchy$directPoseBaseX;

    @Unique
    private float punchy$directPoseBaseY;

    @Unique
    private float punchy$directPoseBaseZ;

    @Unique
    private float punchy$directPoseBaseXRot;

    @Unique
    private float punchy$directPoseBaseYRot;

    @Unique
    private float punchy$directPoseBaseZRot;

    /**
     * Scales start at 1, the same values the clear method restores, so an unset base reports
     * identity scale rather than a collapsing 0.
     */
    @Unique
    private float punchy$directPoseBaseXScale = 1.0f;

    @Unique
    private float punchy$directPoseBaseYScale = 1.0f;

    @Unique
    private float punchy$directPoseBaseZScale = 1.0f;

    /**
     * Scratch matrices are reused by the tail hook so no matrix is allocated per render; their
     * contents carry no meaning between calls.
     */
    @Unique
    private final Matrix4f punchy$tempExplicitMatrix = new Matrix4f();

    @Unique
    private final Matrix4f punchy$tempVanillaMatrix = new Matrix4f();

    @Unique
    private final Matrix4f punchy$tempCorrectionMatrix = new Matrix4f();

    @Override
    public void punchy$setExplicitTransform(Matrix4f matrix) {
        this.punchy$explicitMatrix = matrix;
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        // Returns the stored reference itself, or null when no explicit transform is set.
        return punchy$explicitMatrix;
    }

    @Override
    public void punchy$setDirectPoseBase(float x, float y, float z,
                                         float xRot, float yRot, float zRot,
                                         float xScale, float yScale, float zScale) {
        // The flag is raised together with all nine values, so callers checking hasDirectPoseBase
        // never see a flagged base with only some fields set.
        punchy$hasDirectPoseBase = true;
        punchy$directPoseBaseX = x;
        punchy$directPoseBaseY = y;
        punchy$directPoseBaseZ = z;
        punchy$directPoseBaseXRot = xRot;
        punchy$directPoseBaseYRot = yRot;
        punchy$directPoseBaseZRot = zRot;
        punchy$directPoseBaseXScale = xScale;
        punchy$directPoseBaseYScale = yScale;
        punchy$directPoseBaseZScale = zScale;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return punchy$hasDirectPoseBase;
    }

    @Override
    public float punchy$getDirectPoseBaseX() {
        return punchy$directPoseBaseX;
    }

    @Override
    public float punchy$getDirectPoseBaseY() {
        return punchy$directPoseBaseY;
    }

    @Override
    public float punchy$getDirectPoseBaseZ() {
        return punchy$directPoseBaseZ;
    }

    @Override
    public float punchy$getDirectPoseBaseXRot() {
        return punchy$directPoseBaseXRot;
    }

    @Override
    public float punchy$getDirectPoseBaseYRot() {
        return punchy$directPoseBaseYRot;
    }

    @Override
    public float punchy$getDirectPoseBaseZRot() {
        return punchy$directPoseBaseZRot;
    }

    @Override
    public float punchy$getDirectPoseBaseXScale() {
        return punchy$directPoseBaseXScale;
    }

    @Override
    public float punchy$getDirectPoseBaseYScale() {
        return punchy$directPoseBaseYScale;
    }

    @Override
    public float punchy$getDirectPoseBaseZScale() {
        return punchy$directPoseBaseZScale;
    }

    @Override
    public void punchy$clearDirectPoseBase() {
        // Restores exactly the initial field values, so a cleared part is indistinguishable from
        // one that was never given a base.
        punchy$hasDirectPoseBase = false;
        punchy$directPoseBaseX = 0f;
        punchy$directPoseBaseY = 0f;
        punchy$directPoseBaseZ = 0f;
        punchy$directPoseBaseXRot = 0f;
        punchy$directPoseBaseYRot = 0f;
        punchy$directPoseBaseZRot = 0f;
        punchy$directPoseBaseXScale = 1.0f;
        punchy$directPoseBaseYScale = 1.0f;
        punchy$directPoseBaseZScale = 1.0f;
    }

    /**
     * Inject at the tail of translateAndRotate to overwrite any modified transforms.
     * <p>
     * We let vanilla apply its translation/rotations, then multiply by the inverse
     * of that intermediate matrix and by the desired explicit transform.
     * </p>
     */
    @Inject(
        method = "translateAndRotate",
        at = @At("TAIL")
    )
    private void punchy$applyExplicitTransformAtTail(PoseStack poseStack, CallbackInfo ci) {
        // With no explicit matrix, the part keeps the transform translateAndRotate just applied.
        if (punchy$explicitMatrix == null) {
            return;
        }

        ModelPart self = (ModelPart) (Object) this;
        // The stored matrix is copied into scratch before its translation is divided, so the
        // caller's matrix is never rescaled and repeated renders don't keep shrinking it.
        Matrix4f explicit = punchy$tempExplicitMatrix.set(punchy$explicitMatrix);
        // Only the translation column is converted; for example an m30 of 8 pixels becomes 0.5
        // model units, while the rotation and scale entries are used as given.
        explicit.m30(explicit.m30() / 16f);
        explicit.m31(explicit.m31() / 16f);
        explicit.m32(explicit.m32() / 16f);
    
        // Recreate vanilla's intermediate state: XYZ translation, Z -> Y -> X rotations, then scale.
        Matrix4f vanilla = punchy$tempVanillaMatrix.identity()
            .translate(self.f_104200_ / 16f, self.f_104201_ / 16f, self.f_104202_ / 16f)
            .rotateZ(self.f_104205_)
            .rotateY(self.f_104204_)
            .rotateX(self.f_104203_)
            .scale(self.f_233553_, self.f_233554_, self.f_233555_);

        // Correction = inverse(vanillaIntermediate) * explicitTarget
        Matrix4f correction = punchy$tempCorrectionMatrix.set(vanilla)
            .invert()
            .mul(explicit);

        // Right-multiplying the current pose by inverse(vanilla) times explicit cancels what
        // translateAndRotate applied and leaves the explicit transform in its place. Example: with
        // translation fields (16,0,0) and no rotation, vanilla moves by 1 unit and its inverse by
        // -1. An explicit translation of (0,16,0) pixels then leaves a net shift of (0,1,0) from
        // the parent pose.
        poseStack.m_252931_(correction);
    }
}

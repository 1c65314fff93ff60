/*
 * Injects at the end of Camera.setup to layer an extra offset and rotation, read from
 * CameraAnimationState, onto the camera that setup has just built. It returns early unless
 * mc.f_91066_.m_92176_().m_90612_() holds, f_90551_ is a LocalPlayer and the same object as
 * mc.f_91074_, and an animation is active. The offset is first rotated by the orientation
 * quaternion f_90559_, so it is expressed in view space. The rotation is then multiplied onto that
 * quaternion, and the three direction vectors are rebuilt from the result.
 */
package punchy.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CameraAnimationState;

@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * Basis vectors used to rebuild f_90554_, f_90555_ and f_90556_. They are only read through
     * set(), so these shared constants are never modified.
     */
    private static final Vector3f PUNCHY_FORWARD = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final Vector3f PUNCHY_UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f PUNCHY_LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);

    @Shadow private Vec3 f_90552_;

    @Shadow @Final private Quaternionf f_90559_;
    @Shadow @Final private Vector3f f_90554_;
    @Shadow @Final private Vector3f f_90555_;
    @Shadow @Final private Vector3f f_90556_;

    @Shadow private Entity f_90551_;

    @Shadow protected abstract void m_90581_(Vec3 position);

    @Inject(method = "setup", at = @At("TAIL"))
    private void punchy$applyCameraAnimation(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) {
            return;
        }

        // Only affect first-person local player camera.
        if (!mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        if (!(this.f_90551_ instanceof LocalPlayer)) {
            return;
        }
        if (mc.f_91074_ != this.f_90551_) {
            return;
        }

        // Only apply while a camera animation is active.
        if (!CameraAnimationState.isActive()) {
            return;
        }

        // The animation offset is relative to the camera; apply it in view space.
        Vector3f viewOffset = CameraAnimationState.offset();
        // A zero-length offset is skipped, so m_90581_ is not called at all in that case.
        if (viewOffset.lengthSquared() > 0.0F) {
            viewOffset.rotate(this.f_90559_);
            this.m_90581_(this.f_90552_.m_82520_(viewOffset.x, viewOffset.y, viewOffset.z));
        }

        // Apply rotation on the local camera rotation.
        Quaternionf animRot = CameraAnimationState.rotation();
        // Treats the rotation as identity when w is within 1e-4 of 1 and x, y and z are exactly
        // zero. For example, (x=0, y=0, z=0, w=0.99995) is skipped, while any non-zero x, y or z
        // triggers the update even when w is exactly 1.
        if (Math.abs(animRot.w - 1.0F) > 1e-4F || animRot.x != 0 || animRot.y != 0 || animRot.z != 0) {
            // Right-multiplying applies animRot in the camera's own local frame, on top of the
            // orientation setup produced, rather than in world axes.
            Quaternionf newRot = new Quaternionf(this.f_90559_).mul(animRot);
            this.f_90559_.set(newRot);

            // The vectors are recomputed from the new quaternion so they agree with it; without
            // this they would still describe the orientation left by setup.
            this.f_90554_.set(PUNCHY_FORWARD).rotate(this.f_90559_);
            this.f_90555_.set(PUNCHY_UP).rotate(this.f_90559_);
            this.f_90556_.set(PUNCHY_LEFT).rotate(this.f_90559_);
        }
    }
}

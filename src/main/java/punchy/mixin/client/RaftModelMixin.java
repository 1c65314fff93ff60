/*
 * Adds a fall-speed term to the f_104203_ values of two raft model parts after the model's own
 * animation setup has run. It only does this for boats that expose BoatLidState and report being
 * in hand, and only while the config leaves boat first-person animations enabled.
 */
package punchy.mixin.client;

import net.minecraft.client.model.RaftModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatLidState;
import punchy.config.PunchyConfig;

/**
 * Mixin for RaftModel that tilts the paddles by the raft's falling speed while it is held in hand.
 */
@Mixin(RaftModel.class)
public class RaftModelMixin {

    @Shadow @Final private ModelPart f_244618_;
    @Shadow @Final private ModelPart f_243747_;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/vehicle/Boat;FFFFF)V", at = @At("TAIL"))
    private void punchy$applyPaddlePhysics(Boat boat, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Returning early leaves the pose exactly as setupAnim produced it.
        if (PunchyConfig.disableBoatFirstPersonAnimations()) {
            return;
        }

        if (boat instanceof BoatLidState lidState && lidState.punchy$isInHand()) {
            double vy = lidState.punchy$getVy();
            // Only descent faster than 0.01 counts: vy = -0.4 gives fall = 0.4 * 1.275 = 0.51,
            // while rising or near-still boats give 0.
            float fall = vy < -0.01 ? (float) -vy * 1.275f : 0f;
            
            // The bounds passed here reuse 1.275, the same factor that scales fall.
            float offset = Mth.m_14036_(fall, -1.275f, 1.275f);

            // Adding rather than assigning keeps the value setupAnim wrote, which the TAIL
            // injection guarantees is already set.
            f_244618_.f_104203_ += offset;
            f_243747_.f_104203_ += offset;
        }
    }
}

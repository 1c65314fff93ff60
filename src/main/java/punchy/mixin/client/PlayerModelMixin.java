/*
 * Runs after the player model's own setupAnim finishes, and for client-side players hands the
 * already-posed PlayerModel to PunchyThirdPersonAnimator together with a frame fraction.
 */
package punchy.mixin.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.PunchyThirdPersonAnimator;

@Mixin(PlayerModel.class)
public class PlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void punchy$applyThirdPersonAnimation(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                                  float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        // The fraction is how far ageInTicks exceeds player.f_19797_; for example, 120.35 and 120
        // give 0.35.
        float partialTicks = ageInTicks - player.f_19797_;
        PunchyThirdPersonAnimator.apply(player, (PlayerModel) (Object) this, partialTicks);
    }
}

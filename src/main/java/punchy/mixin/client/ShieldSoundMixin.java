/*
 * Watches every sound handed to the sound manager and reacts to the shield block sound near the
 * local player. On a match it resolves which arm took the hit and passes that same arm to
 * ShieldImpactPhysics and to MovementStateMachine. Either config switch disables it.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.ShieldImpactPhysics;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

/**
 * Mixin to trigger shield physics when blocking sounds are played.
 */
@Mixin(SoundManager.class)
public class ShieldSoundMixin {

    /**
     * HEAD injection runs before the manager handles the sound, and ci is never cancelled, so
     * playback is unaffected.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void punchy$onPlaySound(SoundInstance sound, CallbackInfo ci) {
        if (sound == null) return;

        if (PunchyConfig.disableArmPhysics() || PunchyConfig.disableNativeItemPhysics()) {
            return;
        }

        ResourceLocation id = sound.m_7904_();
        // Matched by exact string equality on m_135815_ of the id; a null id skips all further
        // work.
        if (id != null && id.m_135815_().equals("item.shield.block")) {
            Minecraft mc = Minecraft.m_91087_();
            // Without a local player there is no position to measure against, so nothing fires.
            if (mc.f_91074_ != null) {
                double distSq = mc.f_91074_.m_20275_(
                    sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
                // The m_20275_ result against the sound's three coordinates must stay below 4.0
                // before any physics are triggered.
                if (distSq < 4.0) {
                    HumanoidArm arm = ShieldImpactPhysics.resolveImpactArm(mc.f_91074_);
                    // When resolveImpactArm yields null, neither system is told, so the two never
                    // get out of step.
                    if (arm != null) {
                        ShieldImpactPhysics.get().trigger(arm);
                        MovementStateMachine.get().triggerShieldBlockImpact(arm);
                    }
                }
            }
        }
    }
}

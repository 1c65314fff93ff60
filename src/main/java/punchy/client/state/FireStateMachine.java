/*
 * Plays the put-out-fire clip once when the local player stops burning, by tracking the previous
 * tick's fire flag and whether the clip already played for the current burn. The flag is not
 * updated while an equip animation runs, so a fire that ends during an equip triggers the clip on
 * the first tick after it.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class FireStateMachine {
    private static final float FIRE_ANIM_SECONDS = 1.7713f;
    /**
     * 1.7713 seconds at 20 ticks per second rounds to 35 ticks.
     */
    private static final int FIRE_ANIM_TICKS = Math.round(FIRE_ANIM_SECONDS * 20.0f);

    private boolean wasOnFire;
    private boolean playedThisFire;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        LocalPlayer player = client.f_91074_;
        boolean onFire = player.m_6060_();

        // A new burn resets playedThisFire, so the clip plays only on the on-to-off change and at
        // most once per burn.
        if (onFire) {
            if (!wasOnFire) {
                playedThisFire = false;
            }
        } else if (wasOnFire && !playedThisFire) {
            triggerPutOut();
            playedThisFire = true;
        }

        wasOnFire = onFire;
    }

    private void triggerPutOut() {
        AnimationClip clip = PunchyAnimationManager.PUT_OUT_FIRE_CLIP;
        if (clip == null) {
            return;
        }
        // The same clip already playing is not restarted.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return;
        }
        // Inverts the global speed, with a 0.01 floor to avoid dividing by zero; e.g.
        // ANIMATION_SPEED 2 gives 0.5.
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        Minecraft client = Minecraft.m_91087_();
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND));
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
    }
}

/*
 * Starts the wake-up clip once, on the first tick that client.f_91074_.m_5803_() turns false after
 * being true. tick must run every client tick, because wasSleeping carries the previous value
 * between calls. triggerWakeUp then sets up the shared POSE_HANDLER and plays the clip.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class WakeUpStateMachine {
	private boolean wasSleeping;

	public void tick(Minecraft client) {
		// A missing client or f_91074_ clears the flag, so no wake-up fires after that gap.
		if (client == null || client.f_91074_ == null) {
			wasSleeping = false;
			return;
		}

		boolean sleeping = client.f_91074_.m_5803_();
		if (sleeping) {
			wasSleeping = true;
			return;
		}

		if (wasSleeping) {
			wasSleeping = false;
			triggerWakeUp();
		}
	}

	private void triggerWakeUp() {
		AnimationClip clip = PunchyAnimationManager.WAKE_UP_CLIP;
		if (clip == null) {
			return;
		}

		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		// A different clip that is playing is left alone, but a playing wake_up clip gets
		// restarted.
		if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && current != null && !PunchyAnimationManager.isClipNamed(current, "wake_up")) {
			return;
		}

		Minecraft client = Minecraft.m_91087_();
		PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND));
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
		boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
		PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
	}
}

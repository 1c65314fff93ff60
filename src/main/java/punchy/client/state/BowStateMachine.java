/*
 * Drives the bow-drawing pose on each client tick by comparing this tick's bow use with the
 * previous tick's, kept in wasUsing and lastUsedHand, and then starting, restarting or stopping
 * the shared POSE_HANDLER. tick makes that decision and sets or clears the per-hand "useItem"
 * persistent type. playBow resolves a clip through resolveBowClip and hands the actual playback to
 * AnimationIntentCoordinator under the TWO_HANDED_USE source.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class BowStateMachine {
    /**
     * Result of the previous tick's bow-use check, used to detect when use starts and stops.
     */
    private boolean wasUsing;
    /**
     * Set only inside the coordinator callback, so it stays null until a requested play has
     * actually run, and tick then requests it again.
     */
    private AnimationClip activeClip;
    private InteractionHand lastUsedHand;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        boolean isBow = usingStack.m_41720_() instanceof BowItem;
        boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        // All three must hold; a bow stack with the use key released gives false, which stops the
        // pose if the previous tick was drawing.
        boolean usingBow = client.f_91074_.m_6117_() && isBow && useDown;
        InteractionHand usedHand = client.f_91074_.m_7655_();
        // A blacklisted hand stops any running pose and returns before lastUsedHand is updated, so
        // that field keeps its earlier value.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }
        if (usingBow && HandEquipStateMachine.isEquipInProgress()) {
            // If the equip animation cannot be aborted, tick returns with no state changed, so the
            // next tick tries again.
            if (!HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                return;
            }
        }
        if (usingBow) {
            ItemAnimationManager.setPersistentType(usedHand, "useItem", true, true);
            // The bow moved to the other hand while drawing: the old pose is stopped and a
            // rendered sync requested before the replay below.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Replays on a fresh start, a hand change, a pose that ended, or a request that has
            // not run yet.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playBow(client, usedHand, usingStack);
            }
        } else if (wasUsing) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUsedHand = null;
        } else {
            // Cleared on every idle tick, not only on the tick that use stops.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        }
        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
    }

    private void playBow(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        AnimationClip clip = resolveBowClip(client, hand, usingStack);
        if (clip == null) {
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        // A dual-handed clip gets a null arm, leaving the pose unbound to a single arm.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        // Arm, speed and blend choice are fixed now; the callback may run later, and only then is
        // activeClip recorded.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            // A clip that holds on its last frame is not looped.
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            activeClip = clip;
        });
    }

    private AnimationClip resolveBowClip(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        // Check custom override first with proper fallback chain.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(usingStack, "use_bow");
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(usingStack, "use_bow", entry, client, hand);
        if (lookup.clip() != null) {
            return lookup.clip();
        }
        // Fall back to the default handed clip.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        // Used only when the custom lookup yields no clip, with the stack's preferred mix option.
        return PunchyAnimationManager.resolveHandedClip("use_bow", client, hand, preferredOption);
    }
}

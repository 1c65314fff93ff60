/*
 * Plays and stops a shield-use animation once per client tick. When m_6117_ is true and the stack
 * from m_21211_ is a ShieldItem, it asks AnimationIntentCoordinator to start a "use_shield" clip
 * on PunchyAnimationManager.POSE_HANDLER, and it blends that clip out once use ends. The fields
 * carry the previous tick's result and what was last started, so playback restarts only on a new
 * use, a hand change or lost ownership. HandEquipStateMachine is consulted so that an equip in
 * progress does not block the shield.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Shield state machine - hold clip while using, stop when using ends.
 */
public class ShieldStateMachine {

    /**
     * Shield result of the previous tick; comparing it with the current one detects when use
     * starts and stops.
     */
    private boolean wasUsing;
    /**
     * These three are written only inside the coordinator callback in playShield, so they stay
     * null if that callback never runs.
     */
    private AnimationClip activeClip;
    private HumanoidArm activeArm;
    private InteractionHand activeHand;
    /**
     * Hand of the latest real shield use, kept so a visual hold can continue on it after m_6117_
     * turns false.
     */
    private InteractionHand lastShieldHand;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        ItemStack usingStack = client.f_91074_.m_21211_();
        boolean isShield = usingStack.m_41720_() instanceof ShieldItem;
        // When m_6117_ is false this falls back to lastShieldHand, which is null before any shield
        // use.
        InteractionHand usedHand = client.f_91074_.m_6117_()
            ? client.f_91074_.m_7655_()
            : lastShieldHand;
        boolean visualHold = false;
        boolean usingShield = client.f_91074_.m_6117_() && isShield;
        if (usingShield) {
            lastShieldHand = usedHand;
        } else if (wasUsing && shouldKeepShieldVisualHold(client)) {
            usedHand = lastShieldHand;
            usingShield = true;
            visualHold = true;
        }
        // For a blacklisted hand, the clip is stopped only if this machine owns it, and every
        // field is reset, including lastShieldHand, so no visual hold follows.
        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            stopOwnedShield();
            clearState();
            return;
        }
        // If all three equip checks fail, the method returns before updating wasUsing, so a later
        // tick still sees a fresh start and plays the clip.
        if (usingShield && !visualHold && HandEquipStateMachine.isEquipInProgress()) {
            boolean preparedOppositeEquip = HandEquipStateMachine.prepareOppositeEquipForShieldUse(client, usedHand);
            if (!preparedOppositeEquip
                && !HandEquipStateMachine.isOppositeShieldEquipInProgress(usedHand)
                && !HandEquipStateMachine.abortEquipForAction(client, usedHand)
            ) {
                return;
            }
        }

        if (usingShield) {
            // Replays when use begins, when the hand changes (for example main hand to off hand),
            // or when something else has taken over POSE_HANDLER.
            if (!wasUsing || activeHand != usedHand || !ownsActiveShieldClip()) {
                playShield(client, usedHand);
            }
        } else if (wasUsing) {
            stopOwnedShield();
            clearState();
        }

        wasUsing = usingShield;
    }

    private boolean shouldKeepShieldVisualHold(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91066_ == null || lastShieldHand == null) {
            return false;
        }
        if (!client.f_91066_.f_92095_.m_90857_()) {
            return false;
        }
        ItemStack stack = client.f_91074_.m_21120_(lastShieldHand);
        return stack != null && stack.m_41720_() instanceof ShieldItem;
    }

    private void playShield(Minecraft client, InteractionHand hand) {
        AnimationClip clip = resolveShieldClip(client, hand);
        if (clip == null) {
            return;
        }

        // A dual-handed clip gets a null arm, and ownership checks then match on that null arm.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // If the coordinator never runs this callback, ownsActiveShieldClip stays false and the
        // next tick requests playback again.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            // Clips that hold on their last frame play once and freeze there; all others loop.
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
            activeClip = clip;
            activeArm = arm;
            activeHand = hand;
        });
    }

    private boolean ownsActiveShieldClip() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    private void stopOwnedShield() {
        if (!ownsActiveShieldClip()) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    private void clearState() {
        wasUsing = false;
        activeClip = null;
        activeArm = null;
        activeHand = null;
        lastShieldHand = null;
    }

    /**
     * Looks for an item-specific "use_shield" entry first and uses resolveHandedClip when that
     * lookup finds no clip or f_91074_ is null.
     */
    private AnimationClip resolveShieldClip(Minecraft client, InteractionHand hand) {
        if (client != null && client.f_91074_ != null) {
            ItemStack stack = client.f_91074_.m_21120_(hand);
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                "use_shield",
                CustomAnimationResolver.findEntry(stack, "use_shield"),
                client,
                hand
            );
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        return PunchyAnimationManager.resolveHandedClip("use_shield", client, hand);
    }

}

/*
 * Each tick this plays a one-shot custom "inspect" clip after an inspect action is recorded. It
 * runs only when no hand-equip is in progress and `InspectActionTracker.consume()` returns true.
 * It first forces the main hand's animation type to "inspect" once, then asks for a clip from the
 * main-hand stack, falling back to the off-hand stack. The chosen clip, hand and config entry
 * travel together in a `ClipSelection` and are handed to `AnimationIntentCoordinator` as a
 * sustained-use request.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class InspectStateMachine {
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // The equip check comes before `consume()`, so a tick blocked by an equip never calls
        // `consume()`.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (!InspectActionTracker.consume()) {
            return;
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemAnimationManager.forceTypeOnce(hand, "inspect");
        ClipSelection selection = resolveCustomClip(client, "inspect");
        if (selection.clip == null) {
            return;
        }
        playClip(client, selection);
    }

    private void playClip(Minecraft client, ClipSelection selection) {
        AnimationClip clip = selection.clip;
        if (clip == null) {
            return;
        }
        // A null hand leaves no requested arm, and a clip that `isDualHandedActive` reports at
        // time 0 also clears it, so no single arm is set active.
        HumanoidArm requestedArm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        if (PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f)) {
            requestedArm = null;
        }
        InteractionHand hand = selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand;
        HumanoidArm armToUse = requestedArm;
        // Values are computed here and captured by the lambda, so the request carries the state as
        // of this tick.
        final float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE,
            () -> {
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
                PunchyAnimationManager.setSourceHand(client, hand);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(armToUse);
                // Looping is switched off before `play`, so the clip runs once rather than
                // repeating.
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false);
            });
    }

    private ClipSelection resolveCustomClip(Minecraft client, String type) {
        if (client == null || client.f_91074_ == null) {
            return new ClipSelection(null, null, null);
        }
        ItemStack main = client.f_91074_.m_21205_();
        ClipSelection mainSelection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type);
        if (mainSelection.clip != null) {
            return mainSelection;
        }
        // The off-hand is tried only when the main hand produced no clip, so the main hand wins
        // when both have one.
        ItemStack offhand = client.f_91074_.m_21206_();
        return resolveFromStack(client, offhand, InteractionHand.OFF_HAND, type);
    }

    private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand, String type) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }
        // The entry found by type is passed to the lookup and also kept in the selection, where
        // `applyLoopSpeed` later uses it.
        PunchyTuningConfig.CustomAnimationEntry typeEntry = CustomAnimationResolver.findEntry(stack, type);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type,
            typeEntry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, typeEntry);
    }

    private record ClipSelection(AnimationClip clip, InteractionHand hand, PunchyTuningConfig.CustomAnimationEntry entry) {
    }
}

/*
 * Keeps an item-specific idle clip on the pose handler's secondary layer for the arm reported by
 * m_5737_, re-evaluated on every tick call. Each tick first looks for a blocker (no handler, a
 * non-equip primary pose playing, swim states, or item animations), then resolves the wanted clip
 * from the held stack's "idle" entry. It then either leaves a matching idle in place or starts the
 * clip with a blend. The layer is tagged with the compat-idle flag so later ticks can tell their
 * own layer from one set by other code, and two fields remember what was last applied.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class IdlePoseStateMachine {

    /**
     * Blend time handed to the pose handler when the idle starts, so it eases in from the current
     * pose instead of snapping.
     */
    private static final float IDLE_RETURN_BLEND_SECONDS = 0.27f;
    /**
     * Name and arm of the idle this instance last applied; both are always reset together, and
     * isDesiredIdleAlreadyApplied compares them so the clip is not restarted every tick.
     */
    private String activeIdleClipName = null;
    private HumanoidArm activeIdleArm = null;

    public void tick(Minecraft client) {
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.f_91074_ == null) {
            clearActiveIdle(poseHandler);
            return;
        }
        // Any blocker goes through clearActiveIdle, which only removes a tagged idle layer, so the
        // blocking animation's own layers are left alone.
        String blockReason = resolveBlockReason(poseHandler);
        if (blockReason != null) {
            clearActiveIdle(poseHandler);
            return;
        }

        IdleSelection desired = resolveDesiredIdle(client, poseHandler);
        if (desired == null || desired.clip() == null || desired.arm() == null) {
            clearActiveIdle(poseHandler);
            return;
        }

        // Never take over a secondary clip layer owned by something other than the idle pose.
        if (isForeignSecondaryActive(poseHandler, desired.arm())) {
            // When the foreign layer cannot be reclaimed, only the local record is dropped and the
            // other clip keeps playing; there is no tag to clear, because a foreign layer is by
            // definition untagged.
            if (!shouldIgnoreForeignSecondary(poseHandler)) {
                activeIdleClipName = null;
                activeIdleArm = null;
                return;
            }
            // Reclaiming an orphaned layer: it is cleared here and overwritten by the idle further
            // down in the same tick.
            poseHandler.clearSecondaryClip();
        }

        String desiredClipName = clipName(desired.clip());
        // Skipping here avoids restarting the clip and its blend on every tick while nothing has
        // changed.
        if (isDesiredIdleAlreadyApplied(poseHandler, desired, desiredClipName)) {
            return;
        }

        // The clip starts at time 0.0 at its configured speed multiplier, blending over
        // IDLE_RETURN_BLEND_SECONDS from whatever pose is current.
        float currentSpeed = PunchyAnimationManager.clipSpeedMultiplier(desired.clip());
        poseHandler.setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
            desired.clip(),
            desired.arm(),
            currentSpeed,
            0.0f,
            true,
            IDLE_RETURN_BLEND_SECONDS,
            desired.flags()
        );
        // The tag is what marks the layer as owned: isForeignSecondaryActive skips it and
        // clearActiveIdle blends it out.
        poseHandler.setSecondaryCompatIdle(true);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm();
    }

    private IdleSelection resolveDesiredIdle(Minecraft client, PoseHandler poseHandler) {
        // Only the arm from m_5737_ is ever tried, so the other arm never gets an idle from this
        // class.
        HumanoidArm preferredArm = client.f_91074_.m_5737_();
        return resolveIdleForArm(client, preferredArm);
    }

    private IdleSelection resolveIdleForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return null;
        }
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        // No idle when the arm has no mapped hand or the config blacklists that hand.
        if (hand == null || PunchyConfig.isHandBlacklisted(client.f_91074_, hand)) {
            return null;
        }
        ItemStack stack = resolveStack(client, arm);
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // The false-flagged lookup is tried first and the two-argument form is the fallback; the
        // entry found only supplies customFlags, so if neither finds one the selection carries
        // null flags while the clip still comes from resolveNamedOrTypeFallback.
        PunchyTuningConfig.CustomAnimationEntry typeEntry = CustomAnimationResolver.findEntry(stack, "idle", false);
        if (typeEntry == null) {
            typeEntry = CustomAnimationResolver.findEntry(stack, "idle");
        }
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "idle",
            typeEntry, client, hand);
        if (lookup == null || lookup.clip() == null) {
            return null;
        }
        return new IdleSelection(lookup.clip(), arm, typeEntry != null ? typeEntry.customFlags : null);
    }

    /**
     * Blends out and untags the secondary layer only when it carries the compat-idle tag, so
     * another owner's clip is never touched; the local record is reset on every path.
     */
    private void clearActiveIdle(PoseHandler poseHandler) {
        if (poseHandler == null) {
            activeIdleClipName = null;
            activeIdleArm = null;
            return;
        }
        if (poseHandler.isSecondaryCompatIdle()) {
            poseHandler.clearSecondaryClipWithBlendOut();
            poseHandler.setSecondaryCompatIdle(false);
        }
        activeIdleClipName = null;
        activeIdleArm = null;
    }

    /**
     * True when an untagged secondary clip with an arm is set; desiredArm only gates the null
     * check and is not compared with the secondary arm.
     */
    private boolean isForeignSecondaryActive(PoseHandler poseHandler, HumanoidArm desiredArm) {
        if (poseHandler == null || desiredArm == null) {
            return false;
        }
        // A secondary layer already marked as the idle pose is ours, not foreign.
        if (poseHandler.isSecondaryCompatIdle()) {
            return false;
        }
        return poseHandler.getSecondaryClip() != null
            && poseHandler.getSecondaryArm() != null;
    }

    private boolean shouldIgnoreForeignSecondary(PoseHandler poseHandler) {
        if (poseHandler == null) {
            return false;
        }
        AnimationClip secondary = poseHandler.getSecondaryClip();
        if (secondary == null) {
            return false;
        }
        // Equip clips (hand_in / hand_out) are never taken over.
        if (isEquipClip(secondary)) {
            return false;
        }
        // Only recover from orphaned secondary layers when no primary pose is active.
        return poseHandler.getCurrentClip() == null
            && !poseHandler.isPlaying()
            && !poseHandler.isBlendOutActive();
    }

    /**
     * A match is required at three levels: the local record, the compat tag, and the handler's
     * actual secondary clip name and arm. A layer replaced or cleared elsewhere is therefore
     * reapplied on the next tick even if the record still matches.
     */
    private boolean isDesiredIdleAlreadyApplied(PoseHandler poseHandler, IdleSelection desired, String desiredClipName) {
        if (poseHandler == null || desired == null || desiredClipName == null) {
            return false;
        }
        if (!desiredClipName.equals(activeIdleClipName) || desired.arm() != activeIdleArm) {
            return false;
        }
        if (!poseHandler.isSecondaryCompatIdle()) {
            return false;
        }
        AnimationClip secondary = poseHandler.getSecondaryClip();
        if (secondary == null
            || !desiredClipName.equals(clipName(secondary))
            || poseHandler.getSecondaryArm() != desired.arm()) {
            return false;
        }
        return true;
    }

    private ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        // Maps a physical arm to a stack: with the main arm on the right, RIGHT reads m_21205_ and
        // LEFT reads m_21206_, and with it on the left the two are swapped.
        boolean mainIsRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainIsRight ? client.f_91074_.m_21205_() : client.f_91074_.m_21206_();
        }
        return mainIsRight ? client.f_91074_.m_21206_() : client.f_91074_.m_21205_();
    }

    /**
     * Returns a short reason naming the blocker, or null when none applies; tick only tests it
     * against null. The checks run in order: a playing non-equip primary pose, then three swim
     * states, then item animations.
     */
    private String resolveBlockReason(PoseHandler poseHandler) {
        if (poseHandler == null) {
            return "no_handler";
        }

        AnimationClip primary = poseHandler.getCurrentClip();
        if (primary != null && !isEquipClip(primary) && poseHandler.isPlaying()) {
            return "pose_playing";
        }

        // walk_on_water_v2 counts only once its state machine has finished the render-entry blend.
        boolean walkOnWaterActive = ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && !PunchyClient.getWalkOnWaterStateMachine().isRenderEntryBlending();
        boolean compatIdleActive = poseHandler.isSecondaryCompatIdle();

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            // An already tagged idle survives swim states while walk on water is active. Once no
            // swim state remains, the walk-on-water check below blocks regardless, and an untagged
            // idle is never started during walk on water.
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_playing";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_blend_out";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_clip_lingering";
        }
        if (walkOnWaterActive) {
            return "item_walk_on_water";
        }
        if (ItemAnimationManager.isTypeActive("mining")) {
            return "item_mining";
        }
        if (ItemAnimationManager.isTypeActive("useItem")) {
            return "item_use";
        }
        return null;
    }

    /**
     * Matches hand_in or hand_out exactly, or followed by an underscore and a suffix, ignoring
     * case and surrounding spaces; for example " Hand_In_Sword " matches but "hand_inner" does
     * not.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
            || normalized.equals("hand_out")
            || normalized.startsWith("hand_in_")
            || normalized.startsWith("hand_out_");
    }

    /**
     * A null clip maps to the text "null" so names can be compared with equals; a clip whose
     * getName is null yields null, which isDesiredIdleAlreadyApplied treats as not applied.
     */
    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * What tick should apply; flags is null when no custom animation entry matched.
     */
    private record IdleSelection(AnimationClip clip, HumanoidArm arm, PunchyTuningConfig.CustomFlags flags) {
    }
}

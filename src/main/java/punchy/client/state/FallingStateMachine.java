/*
 * Each tick, decides whether the local player counts as falling, marks both hands with a
 * persistent "falling" item-animation type while it does, and plays a looping pose clip chosen
 * from the held items' config entries. The decision combines the onGround and inWater flags,
 * downward movement and a five-ray ground scan. The scan distance plus the current fall distance
 * picks which entry's min_blocks threshold applies, with the main hand tried before the off hand.
 * The clip, entry and ramp start time persist across ticks and are reset together by stopIfActive,
 * while activeType is static so other classes read it through getActiveType.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class FallingStateMachine {
    private static final float MIN_FALL_DISTANCE_BLOCKS = 0.5f;
    private static final float FALLING_ENTRY_EPSILON = 0.0001f;
    private static final double FALLING_GROUND_DISTANCE_TRIGGER = 2.0;
    private static final double GROUND_SCAN_DEPTH = 12.0;
    /**
     * A deltaY at or below this counts as a large fall even before fall distance reaches
     * MIN_FALL_DISTANCE_BLOCKS.
     */
    private static final double EARLY_TRIGGER_FALL_VELOCITY = -0.04;
    /**
     * The speed boost starts at 15 and moves toward 8 over FALLING_SPEED_RAMP_NANOS, one second of
     * continuous falling.
     */
    private static final float FALLING_SPEED_START_BOOST = 15.0f;
    private static final float FALLING_SPEED_END_BOOST = 8.0f;
    private static final long FALLING_SPEED_RAMP_NANOS = 1_000_000_000L;

    /**
     * Static, so every instance shares it and getActiveType reads it without an instance.
     */
    private static String activeType;
    private AnimationClip activeClip;
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    /**
     * -1 means no ramp has started; set on the first boost request of a fall and cleared by
     * stopIfActive.
     */
    private long fallingStartNanos = -1L;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        // While an equip animation runs, the falling flags are cleared but any playing falling
        // clip and the state fields are left as they are.
        if (HandEquipStateMachine.isEquipInProgress()) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "falling");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "falling");
            return;
        }

        boolean onGround = client.f_91074_.m_20096_();
        boolean inWater = client.f_91074_.m_20069_() || client.f_91074_.m_5842_();
        double deltaY = client.f_91074_.m_20184_().f_82480_;
        boolean descending = deltaY < 0.0 || client.f_91074_.f_19789_ > 0.0f;
        boolean largeFall = client.f_91074_.f_19789_ >= MIN_FALL_DISTANCE_BLOCKS
                || deltaY <= EARLY_TRIGGER_FALL_VELOCITY;
        double groundDistance = distanceToGround(client.f_91074_);
        float triggerFallBlocks = resolveTriggerFallBlocks(client.f_91074_, groundDistance);
        boolean twoBlocksAboveGround = groundDistance >= FALLING_GROUND_DISTANCE_TRIGGER;

        // Falls deeper than the 12-block scan give groundDistance -1, so only the
        // descending-and-largeFall path can trigger them; e.g. deltaY -0.05 satisfies both, being
        // below 0 and at most -0.04.
        boolean falling = !onGround
                && !inWater
                && (twoBlocksAboveGround || (descending && largeFall));

        if (!falling) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "falling");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "falling");
            stopIfActive();
            return;
        }

        ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "falling", true, true);
        ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "falling", true, true);

        // activeType is set before a clip is known, so it still reads "falling" when no clip is
        // found and nothing was playing.
        activeType = "falling";
        String desiredType = activeType;
        ClipSelection selection = resolveCustomClip(client, desiredType, triggerFallBlocks);
        if (selection.clip == null) {
            if (activeClip != null) {
                stopIfActive();
            }
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        // A clip whose name contains "attack" or "critical" is not interrupted; the falling clip
        // is retried on a later tick.
        if (playing && isAttackLikeClip(current)) {
            return;
        }

        // stopIfActive only halts the handler when the playing clip is this machine's own, so the
        // state is re-read for the checks below.
        if (playing && current != selection.clip) {
            stopIfActive();
            playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
            current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        }

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(selection.clip)
                * resolveFallingSpeedBoost();
        // The same clip is already looping, so only the speed is refreshed, letting the boost ramp
        // take effect without restarting playback.
        if (current == selection.clip && playing) {
            PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(speedMultiplier);
            return;
        }

        HumanoidArm arm = selection.hand == null
                ? null
                : PunchyAnimationManager.getUseArm(client, selection.hand);
        // A dual-handed clip gets a null arm instead of the selected hand's arm.
        if (PunchyAnimationManager.isDualHandedActive(client, selection.clip, 0.0f)) {
            arm = null;
        }
        CustomAnimationResolver.applyLoopSpeed(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        boolean skipBlendIn = true;
        // Loop speed from the entry is applied before play, and blend-in is skipped so the pose
        // shows at once.
        PunchyAnimationManager.POSE_HANDLER.play(selection.clip, speedMultiplier, skipBlendIn, false);
        activeClip = selection.clip;
        activeEntry = selection.entry;
        activeType = desiredType;
    }

    /**
     * Stops playback only when the handler's current clip is the one this machine started, so
     * clips from other sources are not cut off. The fields and ramp timer are reset either way, so
     * the next fall restarts the boost at 15.
     */
    private void stopIfActive() {
        if (activeClip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == activeClip) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // Entries marked to skip blend-out get a zero-length blend-out for this stop.
            if (CustomAnimationResolver.shouldSkipBlendOut(activeEntry)) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
            }
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        activeClip = null;
        activeType = null;
        activeEntry = null;
        fallingStartNanos = -1L;
    }

    public static String getActiveType() {
        return activeType;
    }

    private record ClipSelection(AnimationClip clip, InteractionHand hand,
                                 PunchyTuningConfig.CustomAnimationEntry entry) {
    }

    /**
     * The main hand wins when it yields a clip; the off hand is tried only otherwise, and an
     * all-null selection means neither did.
     */
    private ClipSelection resolveCustomClip(Minecraft client, String type, float triggerFallBlocks) {
        if (client == null || client.f_91074_ == null) {
            return new ClipSelection(null, null, null);
        }

        ItemStack main = client.f_91074_.m_21205_();
        ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, triggerFallBlocks);
        if (selection.clip != null) {
            return selection;
        }

        ItemStack off = client.f_91074_.m_21206_();
        return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, triggerFallBlocks);
    }

    private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand, String type,
                                           float triggerFallBlocks) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        // The entry may be null when no config entry qualifies, yet it is still passed to the
        // lookup; the hand is recorded only when a clip comes back.
        PunchyTuningConfig.CustomAnimationEntry entry = resolveBestEntryForFalling(stack, type, triggerFallBlocks);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type,
                entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    /**
     * Picks the entry with the highest min_blocks not above triggerFallBlocks, with a small
     * epsilon for float error. E.g. thresholds 0, 3 and 6 with a trigger of 4.5 give the 3 entry;
     * on equal thresholds the first in list order stays.
     */
    private PunchyTuningConfig.CustomAnimationEntry resolveBestEntryForFalling(ItemStack stack, String type,
                                                                               float triggerFallBlocks) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = CustomAnimationResolver.findEntries(stack, type);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry best = null;
        float bestMinBlocks = -1.0f;
        for (PunchyTuningConfig.CustomAnimationEntry candidate : entries) {
            if (candidate == null) {
                continue;
            }
            float minBlocks = resolveMinBlocks(candidate);
            if (triggerFallBlocks + FALLING_ENTRY_EPSILON < minBlocks) {
                continue;
            }
            if (best == null || minBlocks > bestMinBlocks) {
                best = candidate;
                bestMinBlocks = minBlocks;
            }
        }
        return best;
    }

    /**
     * A missing min_blocks means 0 and negatives are clamped to 0, so such entries qualify at any
     * trigger value.
     */
    private static float resolveMinBlocks(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.min_blocks == null) {
            return 0.0f;
        }
        return Math.max(0.0f, entry.min_blocks.floatValue());
    }

    /**
     * Adds the non-negative f_19789_ value to the non-negative ground distance; e.g. 1.5 and 3.0
     * give 4.5, while a ground distance of -1 adds nothing.
     */
    private static float resolveTriggerFallBlocks(LocalPlayer player, double groundDistance) {
        if (player == null) {
            return 0.0f;
        }
        float current = (float) Math.max(0.0, player.f_19789_);
        float distanceToGround = (float) Math.max(0.0, groundDistance);
        return current + distanceToGround;
    }

    // Casts rays down from the feet center and four inset corners; -1 when no block is within range.
    private static double distanceToGround(LocalPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return -1.0;
        }
        AABB box = player.m_20191_();
        double feetY = box.f_82289_ + 0.01;
        // Corner rays sit 35% of the box width in from each side, at least 0.01; a 0.6-wide box
        // puts them 0.21 in, 0.09 from the center line.
        double insetX = Math.max(0.01, (box.f_82291_ - box.f_82288_) * 0.35);
        double insetZ = Math.max(0.01, (box.f_82293_ - box.f_82290_) * 0.35);
        double centerX = (box.f_82288_ + box.f_82291_) * 0.5;
        double centerZ = (box.f_82290_ + box.f_82293_) * 0.5;
        double[] xs = new double[]{centerX, box.f_82288_ + insetX, box.f_82291_ - insetX, box.f_82288_ + insetX, box.f_82291_ - insetX};
        double[] zs = new double[]{centerZ, box.f_82290_ + insetZ, box.f_82290_ + insetZ, box.f_82293_ - insetZ, box.f_82293_ - insetZ};

        double best = -1.0;
        for (int i = 0; i < xs.length; i++) {
            Vec3 start = new Vec3(xs[i], feetY, zs[i]);
            Vec3 end = start.m_82492_(0.0, GROUND_SCAN_DEPTH, 0.0);
            // Fluids are ignored, so the ray passes through water or lava to the block beneath.
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                continue;
            }
            // Keeps the largest distance among rays that hit, so a ledge under one corner does not
            // shorten the result when another ray finds deeper ground.
            double distance = Math.max(0.0, start.f_82480_ - hit.m_82450_().f_82480_);
            if (distance > best) {
                best = distance;
            }
        }
        return best;
    }

    /**
     * The first call of a fall records the start and returns 15. Later calls pass the elapsed
     * fraction t, capped at 1 after one second, to Mth.m_14179_ with the start and end boosts;
     * e.g. 0.5 s gives t = 0.5.
     */
    private float resolveFallingSpeedBoost() {
        long now = System.nanoTime();
        if (fallingStartNanos < 0L) {
            fallingStartNanos = now;
            return FALLING_SPEED_START_BOOST;
        }
        long elapsed = Math.max(0L, now - fallingStartNanos);
        float t = Math.min(1.0f, elapsed / (float) FALLING_SPEED_RAMP_NANOS);
        return Mth.m_14179_(t, FALLING_SPEED_START_BOOST, FALLING_SPEED_END_BOOST);
    }

    /**
     * Case-insensitive substring match on the trimmed name; a null or blank name never counts.
     */
    private static boolean isAttackLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.contains("critical");
    }
}

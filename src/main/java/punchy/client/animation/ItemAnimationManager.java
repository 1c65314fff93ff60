/*
 * Drives per-arm item pose animations on the client. Each tick, tick takes the stack held in each
 * arm and picks an animation type: first a one-shot forced request, then a persistent request,
 * then idle. It then selects the best configured entry for that type, filtered by item list and by
 * world triggers such as water, weather, time, block and biome. That entry is resolved to a clip,
 * and the arm's PoseHandler starts, switches, overlays idle or blends out. Requests made here are
 * mirrored to BedrockItemAnimationManager, and static EnumMaps keyed by arm or hand hold state
 * that tick writes and applyToParts and the query methods read.
 */
package punchy.client.animation;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.ToolTuning;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Manages custom item animations per arm, resolved from the held item and the animation type.
 */
public final class ItemAnimationManager {
    /**
     * One PoseHandler per arm, created lazily by tick; applyToParts and the query methods skip an
     * arm until tick has created its handler.
     */
    private static final EnumMap<HumanoidArm, PoseHandler> HANDLERS = new EnumMap<>(HumanoidArm.class);
    /**
     * Clip the arm was last told to play, compared by identity with the newly desired clip to
     * decide between start, switch and stop; a null value means nothing is active.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Type string behind the active clip; isTypeActive reads it, and tick compares it with the new
     * type before firing an action trigger.
     */
    private static final EnumMap<HumanoidArm, String> ACTIVE_TYPES = new EnumMap<>(HumanoidArm.class);
    /**
     * Config entry behind the active clip; its skip_blend_out flag decides whether the next switch
     * or stop cuts instead of blending.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(HumanoidArm.class);
    /**
     * Reset to false at the start of each arm's pass in tick and set true when a matching entry
     * disables the swim animation; isSwimSuppressed reads it until the next tick.
     */
    private static final EnumMap<HumanoidArm, Boolean> SWIM_SUPPRESSION = new EnumMap<>(HumanoidArm.class);
    /**
     * Idle clip seen on the previous tick, so updateIdleTime can restart the idle clock at zero
     * when the idle clip changes.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> IDLE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Running idle playback time in seconds, advanced even while another clip plays, so an idle
     * that resumes or overlays stays in phase.
     */
    private static final EnumMap<HumanoidArm, Float> IDLE_TIMES = new EnumMap<>(HumanoidArm.class);
    /**
     * One-shot requests keyed by hand; a second request before the next tick replaces the first,
     * and resolveDesiredState removes the request when it reads it.
     */
    private static final EnumMap<InteractionHand, ForcedAction> FORCED_TYPES = new EnumMap<>(InteractionHand.class);
    /**
     * Requests that persist until cleared, or until tick finds the hand blacklisted.
     */
    private static final EnumMap<InteractionHand, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(InteractionHand.class);

    /**
     * Zero blend-in, used for a first clip with nothing playing before it and for any start with
     * skip_blend_in, so the pose snaps in.
     */
    private static final float ITEM_BLEND_IN_SECONDS = 0.0F;
    /**
     * Blend-in length when replacing a clip that is still playing.
     */
    private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.4F;
    /**
     * Blend-out length for a normal stop; skip_blend_out replaces it with zero, and
     * ITEM_BLEND_OUT_SLOW is passed alongside on every stop.
     */
    private static final float ITEM_BLEND_OUT_SECONDS = 3.0F;
    private static final float ITEM_BLEND_OUT_SLOW = 3.6F;
    /**
     * Fixed step of 0.05 s per tick, scaled by the global animation speed rather than measured
     * frame time.
     */
    private static final float ITEM_BASE_DELTA_SECONDS = 1.0F / 20.0F;

    private ItemAnimationManager() {
    }

    /**
     * Queue a one-shot item animation type for the given hand, or for both hands when hand is null.
     */
    public static void forceTypeOnce(InteractionHand hand, String type) {
        // Delegates with immediate false, so blend-in durations follow the non-immediate branch in
        // tick.
        forceTypeOnce(hand, type, false);
    }

    /**
     * Null or blank types are ignored. A null hand queues the same request for both hands, and
     * every accepted request is passed to BedrockItemAnimationManager with the same arguments.
     */
    public static void forceTypeOnce(InteractionHand hand, String type, boolean immediate) {
        if (type == null || type.isBlank()) {
            return;
        }
        if (hand == null) {
            FORCED_TYPES.put(InteractionHand.MAIN_HAND, new ForcedAction(type, immediate));
            FORCED_TYPES.put(InteractionHand.OFF_HAND, new ForcedAction(type, immediate));
            BedrockItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, type, immediate);
            BedrockItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, type, immediate);
            return;
        }
        FORCED_TYPES.put(hand, new ForcedAction(type, immediate));
        BedrockItemAnimationManager.forceTypeOnce(hand, type, immediate);
    }

    /**
     * Set a persistent item animation type for the given hand.
     */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loopOverride) {
        setPersistentType(hand, type, loopOverride, false);
    }

    /**
     * Unlike forceTypeOnce, a null hand is ignored here rather than meaning both hands. A null
     * loopOverride lets shouldLoop decide looping when the clip starts.
     */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loopOverride, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
        BedrockItemAnimationManager.setPersistentType(hand, type, loopOverride, immediate);
    }

    /**
     * Clear a persistent item animation type for the given hand.
     * If type is null or blank, clears any persistent type for that hand.
     */
    public static void clearPersistentType(InteractionHand hand, String type) {
        if (hand == null) {
            return;
        }
        // Nothing stored for the hand means nothing is cleared, and the Bedrock manager is not
        // called.
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current == null) {
            return;
        }
        // A null or blank type clears whatever is stored; a non-matching type leaves the stored
        // action and the Bedrock side untouched.
        if (type == null || type.isBlank() || type.equals(current.type)) {
            PERSISTENT_ACTIONS.remove(hand);
            BedrockItemAnimationManager.clearPersistentType(hand, type);
        }
    }

    /**
     * Drops persistent requests for both hands here and in the Bedrock manager; one-shot forced
     * requests are kept.
     */
    public static void clearAllPersistentTypes() {
        PERSISTENT_ACTIONS.clear();
        BedrockItemAnimationManager.clearAllPersistentTypes();
    }

    /**
     * Check if an item animation of the specific type is currently active.
     */
    public static boolean isTypeActive(String type) {
        if (type == null || type.isBlank()) {
            return false;
        }
        // A recorded type counts only while its arm's handler still reports playing, so a finished
        // one-shot clip whose type is still recorded returns false.
        for (HumanoidArm arm : HumanoidArm.values()) {
            String activeType = ACTIVE_TYPES.get(arm);
            if (!type.equals(activeType)) {
                continue;
            }
            PoseHandler handler = HANDLERS.get(arm);
            if (handler != null && handler.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if any dual-handed animation is currently active.
     */
    public static boolean isAnyDualHandedActive() {
        // Checks the primary clip through the handler, then the idle overlay held as the secondary
        // clip at its own time, so an overlay with a dual-handed effect also counts.
        for (HumanoidArm arm : HumanoidArm.values()) {
            PoseHandler handler = HANDLERS.get(arm);
            if (handler == null) {
                continue;
            }
            if (handler.isPlaying() && handler.isCurrentDualHandedActive()) {
                return true;
            }
            AnimationClip secondary = handler.getSecondaryClip();
            if (secondary != null && PunchyAnimationManager.isDualHandedActive(secondary, handler.getSecondaryTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per client tick and does nothing without a player. For each arm it resolves the
     * request, entry and clip. It then decides whether to keep, switch or stop the current clip,
     * syncs the idle overlay and advances the handler by one fixed step.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        // Read once so both arms advance at the same rate within a tick.
        float speed = PunchyAnimationManager.ANIMATION_SPEED;

        for (HumanoidArm arm : HumanoidArm.values()) {
            // Cleared first so suppression reflects only this tick's stack and entry.
            SWIM_SUPPRESSION.put(arm, false);

            PoseHandler handler = HANDLERS.computeIfAbsent(arm, a -> new PoseHandler());
            boolean swapTranslationYZ = true;
            boolean javaBlock = false;
            // resolveStack maps the arm to the main or off hand stack, so the left arm can carry
            // the main hand item.
            ItemStack stack = resolveStack(client, arm);
            InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);

            // A blacklisted hand loses its requests and idle tracking, is blended out if playing,
            // has its active records and particle state cleared, and skips the rest of the pass.
            if (PunchyConfig.isHandBlacklisted(client.f_91074_, hand)) {
                FORCED_TYPES.remove(hand);
                PERSISTENT_ACTIONS.remove(hand);
                IDLE_CLIPS.remove(arm);
                IDLE_TIMES.remove(arm);
                if (handler.isPlaying()) {
                    logPlaybackOnce(arm, stack, ACTIVE_TYPES.get(arm), ACTIVE_CLIPS.get(arm), ACTIVE_ENTRIES.get(arm), null, false, false, "blacklist_stop");
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                }
                // Stored as null rather than removed; both read back as null, so the later desired
                // != active check treats them alike.
                ACTIVE_CLIPS.put(arm, null);
                ACTIVE_TYPES.remove(arm);
                ACTIVE_ENTRIES.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
                continue;
            }
            // Entries are fetched once per arm and handed to every helper below.
            List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
            // Looks at every entry matching the item, whatever its type, so swim suppression holds
            // even when the resolved entry lacks the flag.
            if (hasItemSuppression(stack, entries, true)) {
                SWIM_SUPPRESSION.put(arm, true);
            }
            // The type is null when neither the requested type nor idle has a named entry or
            // fallback clip; desired then resolves to null and any active clip is stopped.
            ActionState desiredState = resolveDesiredState(client, arm, stack, entries);
            String type = desiredState.type;
            AnimationClip desired = resolveDesiredClip(client, arm, stack, entries, type);
            // Idle is resolved every tick even when another type is chosen, so its clock keeps
            // running and it can overlay the primary clip.
            AnimationClip idleClip = resolveDesiredClip(client, arm, stack, entries, "idle");
            // Computed before the switch logic because an idle clip starts at this time rather
            // than at zero.
            float idleTime = updateIdleTime(arm, handler, idleClip, ITEM_BASE_DELTA_SECONDS, speed);
            // Chosen with the same world checks as inside resolveDesiredClip, so this entry's
            // flags match the clip just resolved.
            PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, entries, type, client, arm);
            if (entry != null && entry.isJavaBlock != null) {
                javaBlock = entry.isJavaBlock;
            }
            // Without an entry the loop speed parameters are reset, so values from a previous
            // entry do not carry over.
            if (entry != null) {
                handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
            } else {
                handler.resetLoopSpeedParams();
            }
            if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                SWIM_SUPPRESSION.put(arm, true);
            }
            handler.setSwapTranslationYZ(swapTranslationYZ);
            handler.setJavaBlock(javaBlock);

            AnimationClip active = ACTIVE_CLIPS.get(arm);
            String activeType = ACTIVE_TYPES.get(arm);
            // A one-shot clip that is still playing, does not loop or hold its last frame and is
            // not force-looped, is kept when nothing else or only idle is wanted, so idle cannot
            // cut it short; a falling clip never gets this. Example: a swing clip mid-play while
            // the type falls back to idle keeps desired equal to active, so no switch happens.
            boolean allowActiveToFinish = active != null
                && handler.isPlaying()
                && handler.getCurrentClip() == active
                && !active.isLoop()
                && !active.isHoldOnLastFrame()
                && !handler.isForceLooping()
                && (desired == null || "idle".equals(type))
                && !"falling".equals(activeType);
            if (allowActiveToFinish) {
                desired = active;
            }
            // Skipped for the one item matched by m_150930_. When the global pose handler is on
            // this same clip and its timeline says mesh animation is suppressed, the item clip
            // blends out slowly and the particle state is cleared. This arm then skips
            // handler.tick for this tick.
            if (!stack.m_150930_(Items.f_42523_) && shouldSuppressMeshAnimation(desired)) {
                if (active != null) {
                    logPlaybackOnce(arm, stack, activeType, active, ACTIVE_ENTRIES.get(arm), null, false, false, "mesh_suppressed");
                    handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_CLIPS.put(arm, null);
                    ACTIVE_TYPES.remove(arm);
                }
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }
            // Identity comparison: the same clip object means nothing to change, so the handler
            // just keeps running.
            if (desired != active) {
                PunchyTuningConfig.CustomAnimationEntry activeEntry = ACTIVE_ENTRIES.get(arm);
                // A cut-out active entry forces the incoming clip to start without blend-in, so
                // the swap is instant on both sides.
                boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                if (desired != null) {
                    handler.setActiveArm(null);
                    // An explicit loop override from a persistent request wins; forced requests
                    // carry null, so shouldLoop decides for them.
                    boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride : shouldLoop(desired, type);
                    handler.setLooping(loop);
                    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired);
                    // Taken before play is called, so it describes the outgoing clip.
                    boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
                    // Identity test, so it also holds when another type resolves to the very clip
                    // object used for idle.
                    boolean isIdleDesired = desired == idleClip;
                    boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                    if (forceCutFromActive) {
                        skipBlendIn = true;
                    }
                    if (skipBlendIn) {
                        handler.setBlendInDurationNext(ITEM_BLEND_IN_SECONDS);
                    }
                    // Immediate starts with a clip playing use the transition blend-in; with
                    // nothing playing they call play or playAtTime directly with zero blend-in.
                    // Non-immediate starts always go through the blend-from-current calls unless
                    // skipBlendIn is set.
                    if (desiredState.immediate) {
                        if (hasPrevious) {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(ITEM_BLEND_TRANSITION_SECONDS);
                            }
                            if (isIdleDesired) {
                                if (skipBlendIn) {
                                    // Idle starts at idleTime rather than zero, keeping it in
                                    // phase with the clock kept by updateIdleTime.
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                } else {
                                    handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                                }
                            } else {
                                if (skipBlendIn) {
                                    handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                                } else {
                                    handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                                }
                            }
                        } else {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(ITEM_BLEND_IN_SECONDS);
                            }
                            if (isIdleDesired) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        }
                    } else {
                        if (!skipBlendIn) {
                            // Example: a clip already playing gives a 0.4 s blend-in, and nothing
                            // playing gives 0.
                            handler.setBlendInDurationNext(hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS : ITEM_BLEND_IN_SECONDS);
                        }
                        if (isIdleDesired) {
                            if (skipBlendIn) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                            }
                        } else {
                            if (skipBlendIn) {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            } else {
                                handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                            }
                        }
                    }
                    // Fires only for a non-idle type that differs from the previous one, so
                    // restarting the same type does not fire the state machine again.
                    if (!isIdleDesired && (activeType == null || !activeType.equals(type))) {
                        MovementStateMachine.get().triggerActionAnimation(arm);
                    }
                    ACTIVE_TYPES.put(arm, type);
                    ACTIVE_ENTRIES.put(arm, entry);
                    logPlaybackOnce(arm, stack, type, desired, entry, PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry), loop, desiredState.immediate, hasPrevious ? "switch" : "start");
                } else if (active != null) {
                    boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                    logPlaybackOnce(arm, stack, activeType, active, activeEntry, PunchyTuningConfig.getMixPreferredOptionForEntry(stack, activeEntry), false, false, skipBlendOut ? "stop_skip_blend" : "stop_blend_out");
                    if (skipBlendOut) {
                        handler.setBlendOutDurationNext(0.0F);
                    } else {
                        handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    }
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                }
                // Updated on start, switch and stop alike; after a stop it holds null.
                ACTIVE_CLIPS.put(arm, desired);
            }
            // Set here for the tick and again in applyToParts before posing.
            handler.setMirrorX(arm == HumanoidArm.LEFT);
            // Runs after ACTIVE_CLIPS is updated, so the overlay decision sees the new primary
            // clip.
            syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));
            handler.tick(ITEM_BASE_DELTA_SECONDS, speed);
            // Called after the handler advances so the particle system sees this tick's clip and
            // time.
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
        }
    }

    /**
     * Applies the arm's current pose to the given parts, interpolated by partialTicks. Nothing
     * happens for null or empty parts, or before tick has created the handler.
     */
    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        if (arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        PoseHandler handler = HANDLERS.get(arm);
        if (handler == null) {
            return;
        }
        handler.setMirrorX(arm == HumanoidArm.LEFT);
        handler.applyTransformations(parts, partialTicks, true);
    }

    /**
     * Fetches the stack's entries itself, then uses the main resolver.
     */
    private static AnimationClip resolveDesiredClip(Minecraft client, HumanoidArm arm, ItemStack stack, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        return resolveDesiredClip(client, arm, stack, entries, type);
    }

    /**
     * Returns null for a null type or an empty stack. An entry without a clip name falls back to
     * the type's global fallback clip. A named entry tries the arm-specific name first and then
     * the bare name, so an entry naming swing on the left arm tries swing_left, then swing. A
     * named entry whose clips all fail returns null rather than using the type fallback.
     */
    private static AnimationClip resolveDesiredClip(Minecraft client, HumanoidArm arm, ItemStack stack,
                                                    List<PunchyTuningConfig.CustomAnimationEntry> entries, String type) {
        if (type == null) {
            return null;
        }
        if (stack == null || stack.m_41619_()) {
            return null;
        }

        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, entries, type, client, arm);
        String name = resolveEntryName(entry);
        // The hand and the entry's preferred mix option are passed to every lookup, so the same
        // name can resolve to different clips per hand or option.
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        if (name == null || name.isBlank()) {
            PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
            if (resolution != null && resolution.clip() != null) {
                logResolutionOnce(arm, stack, type, type, preferredOption, entry, resolution);
                return resolution.clip();
            }
            return null;
        }

        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(name + suffix, client, hand, preferredOption);
            if (resolution != null && resolution.clip() != null) {
                logResolutionOnce(arm, stack, type, name + suffix, preferredOption, entry, resolution);
                return resolution.clip();
            }
        }
        PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(name, client, hand, preferredOption);
        if (resolution != null && resolution.clip() != null) {
            logResolutionOnce(arm, stack, type, name, preferredOption, entry, resolution);
            return resolution.clip();
        }
        return null;
    }

    private static void logResolutionOnce(HumanoidArm arm, ItemStack stack, String type, String clipLookupName,
                                          String preferredOption, PunchyTuningConfig.CustomAnimationEntry entry,
                                          PunchyAnimationManager.ClipResolution resolution) {
        // Diagnostics hook for clip resolution; intentionally does nothing.
    }

    private static void logPlaybackOnce(HumanoidArm arm, ItemStack stack, String type, AnimationClip clip,
                                        PunchyTuningConfig.CustomAnimationEntry entry, String preferredOption,
                                        boolean loop, boolean immediate, String note) {
        // Diagnostics hook for playback changes; intentionally does nothing.
    }

    /**
     * Keeps a per-arm idle clock. With no idle clip it forgets the arm and returns 0. Otherwise it
     * takes the handler's time when idle is the primary or secondary clip, or advances the stored
     * time itself by one step.
     */
    private static float updateIdleTime(HumanoidArm arm, PoseHandler handler, AnimationClip idleClip, float baseDeltaSeconds, float speed) {
        if (idleClip == null) {
            IDLE_CLIPS.remove(arm);
            IDLE_TIMES.remove(arm);
            return 0.0F;
        }
        // put returns the previous idle clip, and a different clip object restarts the clock at
        // zero.
        AnimationClip previous = IDLE_CLIPS.put(arm, idleClip);
        Float stored = IDLE_TIMES.get(arm);
        float idleTime = stored == null ? 0.0F : stored;
        if (previous != idleClip) {
            idleTime = 0.0F;
        }
        if (handler != null && handler.isPlaying() && handler.getCurrentClip() == idleClip) {
            idleTime = handler.getCurrentTime();
        } else if (handler != null && handler.getSecondaryClip() == idleClip) {
            idleTime = handler.getSecondaryTime();
        } else {
            // Example: speed 1 and clip multiplier 1 give a delta of 0.05; a looping idle of
            // length 2.0 at 1.98 moves to 2.03, which wraps to 0.03.
            float delta = baseDeltaSeconds * speed * PunchyAnimationManager.clipSpeedMultiplier(idleClip);
            idleTime = advanceLoopTime(idleClip, idleTime, delta);
        }
        IDLE_TIMES.put(arm, idleTime);
        return idleTime;
    }

    /**
     * Idle is overlaid as the secondary clip only while a different primary clip is active; with
     * no idle, no primary or idle as primary, any overlay is removed.
     */
    private static void syncIdleOverlay(PoseHandler handler, HumanoidArm arm, AnimationClip idleClip, float idleTime, AnimationClip primaryClip) {
        if (handler == null) {
            return;
        }
        if (idleClip == null || primaryClip == null || primaryClip == idleClip) {
            if (handler.getSecondaryClip() != null) {
                handler.clearSecondaryClip();
            }
            return;
        }
        // Set only when the overlay clip changes, so an overlay already running keeps its own time
        // instead of being reset each tick.
        if (handler.getSecondaryClip() != idleClip) {
            handler.setSecondaryClipAtTime(idleClip, arm, PunchyAnimationManager.clipSpeedMultiplier(idleClip), idleTime);
        }
    }

    /**
     * Looping clips wrap into the range from 0 up to the length; other clips stop at their length.
     * A clip of zero or negative length always gives 0.
     */
    private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 0.0F;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            // Java's remainder keeps the sign of the dividend, so a negative result is shifted up:
            // -0.1 on a 2.0 clip becomes 1.9.
            if (next < 0.0F) {
                next += length;
            }
            return next;
        }
        // Example: a non-looping clip of length 1.0 at 0.98 plus 0.05 stops at 1.0.
        return Math.min(next, length);
    }

    /**
     * Fetches the stack's entries itself, then uses the main resolver.
     */
    private static ActionState resolveDesiredState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        return resolveDesiredState(client, arm, stack, entries);
    }

    /**
     * Priority is forced request, then persistent request, then idle. Each type passes through
     * resolveTypeWithFallback, so an unavailable type can become idle or null.
     */
    private static ActionState resolveDesiredState(Minecraft client, HumanoidArm arm, ItemStack stack,
                                                   List<PunchyTuningConfig.CustomAnimationEntry> entries) {
        if (client == null || client.f_91074_ == null) {
            return ActionState.EMPTY;
        }

        if (!shouldAnimateArm(arm)) {
            return ActionState.EMPTY;
        }

        // Removing the forced request here means it shapes one tick's choice, even when its type
        // resolves to null.
        ForcedAction forced = consumeForcedTypeForArm(client, arm);
        if (forced != null) {
            return new ActionState(resolveTypeWithFallback(stack, entries, forced.type), null, forced.immediate);
        }
        PersistentAction persistent = getPersistentForArm(client, arm);
        if (persistent != null) {
            return new ActionState(resolveTypeWithFallback(stack, entries, persistent.type), persistent.loopOverride, persistent.immediate);
        }
        return new ActionState(resolveTypeWithFallback(stack, entries, "idle"), null, false);
    }

    /**
     * remove returns and clears the request for the arm's hand in one step.
     */
    private static ForcedAction consumeForcedTypeForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        return FORCED_TYPES.remove(hand);
    }

    private static PersistentAction getPersistentForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        return PERSISTENT_ACTIONS.get(hand);
    }

    private static boolean shouldAnimateArm(HumanoidArm arm) {
        // Item animations should play on both arms regardless of selected slot
        return arm != null;
    }

    /**
     * Without a player this returns the empty-stack constant. Otherwise, when m_5737_ reports
     * RIGHT, the right arm gets m_21205_'s stack and the left arm m_21206_'s; otherwise the two
     * are swapped.
     */
    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        boolean mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT ? (mainRight ? client.f_91074_.m_21205_() : client.f_91074_.m_21206_())
            : (mainRight ? client.f_91074_.m_21206_() : client.f_91074_.m_21205_());
    }

    /**
     * Without an override, only mining, useItem and idle loop; every other type plays once.
     */
    private static boolean shouldLoop(AnimationClip clip, String type) {
        if (clip == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        return "mining".equals(type) || "useItem".equals(type) || "idle".equals(type);
    }

    /**
     * Decides from the clip's timeline whether the item mesh animation is currently suppressed.
     * The check applies only when the clip carries one of the four effects and the global pose
     * handler is on this same clip. Example: suppress at 0.2 and start at 0.8. At time 0.5 no
     * start has been reached, so the arm is suppressed. At 1.0 the start is later than the
     * suppress, so it is not.
     */
    private static boolean shouldSuppressMeshAnimation(AnimationClip desired) {
        if (desired == null) {
            return false;
        }
        if (!desired.hasEffectAny("suppress_mesh_animation")
            && !desired.hasEffectAny("start_mesh_animation")
            && !desired.hasEffectAny("loadstart")
            && !desired.hasEffectAny("load_start")) {
            return false;
        }
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip == null || poseClip != desired) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        float lastSuppress = getLastEffectTime(desired, "suppress_mesh_animation", time);
        float lastStart = Math.max(
            getLastEffectTime(desired, "start_mesh_animation", time),
            Math.max(getLastEffectTime(desired, "loadstart", time), getLastEffectTime(desired, "load_start", time))
        );
        if (lastSuppress > lastStart) {
            return true;
        }
        // With no start effect reached yet, the animation stays suppressed, even when only start
        // effects exist on the clip.
        return lastStart < 0.0F;
    }

    /**
     * Returns negative infinity when the effect never appears up to time. When the clip reports it
     * through hasEffect it returns positive infinity, so it outranks any timeline time. Otherwise
     * it returns the key of the last matching timeline entry in iteration order.
     */
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (!entry.getValue().contains(effect)) {
                continue;
            }
            lastTime = entry.getKey();
        }
        return lastTime;
    }

    private static String resolveTypeWithFallback(ItemStack stack, String type) {
        return resolveTypeWithFallback(stack, ToolTuning.getCustomItemAnimation(stack), type);
    }

    /**
     * Keeps the type when the stack has a named entry for it or a global fallback clip exists;
     * otherwise falls back to idle under the same test, else null. Example: mining with neither,
     * but an idle entry, gives idle.
     */
    private static String resolveTypeWithFallback(ItemStack stack, List<PunchyTuningConfig.CustomAnimationEntry> entries, String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (hasEntry(stack, entries, type) || PunchyAnimationManager.hasTypeFallbackClip(type, preferredOption)) {
            return type;
        }
        if (!"idle".equals(type) && (hasEntry(stack, entries, "idle") || PunchyAnimationManager.hasTypeFallbackClip("idle", preferredOption))) {
            return "idle";
        }
        return null;
    }

    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(ItemStack stack, String targetType, Minecraft client, HumanoidArm arm) {
        return resolveEntry(stack, ToolTuning.getCustomItemAnimation(stack), targetType, client, arm);
    }

    /**
     * Picks the entry to use for a type. Candidates must match the normalized type, pass the item
     * list (an empty or missing list accepts any item) and satisfy their world triggers. An entry
     * that declares triggers beats one that declares none, and more declared triggers win. Ties
     * keep the earlier entry, because only a strictly higher score replaces it.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(ItemStack stack,
                                                                        List<PunchyTuningConfig.CustomAnimationEntry> entries,
                                                                        String targetType,
                                                                        Minecraft client,
                                                                        HumanoidArm arm) {
        if (stack == null || stack.m_41619_() || targetType == null || targetType.isBlank()) {
            return null;
        }
        if (entries == null || entries.isEmpty()) {
            logEntrySelectionOnce(arm, stack, targetType, entries, null, "no_entries");
            return null;
        }
        String normalizedTarget = normalizeType(targetType);
        PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
        int bestTriggeredScore = -1;
        PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
        int bestFallbackScore = -1;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!matchesWorldTriggers(entry, client, arm)) {
                continue;
            }
            // Example: an entry requiring in_water and biome scores 2 and beats a matching entry
            // with only in_water set, which scores 1.
            int score = triggerSpecificityScore(entry);
            if (score > 0) {
                if (score > bestTriggeredScore) {
                    bestTriggered = entry;
                    bestTriggeredScore = score;
                }
            } else if (score > bestFallbackScore) {
                bestFallback = entry;
                bestFallbackScore = score;
            }
        }
        PunchyTuningConfig.CustomAnimationEntry resolved = bestTriggered != null ? bestTriggered : bestFallback;
        logEntrySelectionOnce(arm, stack, targetType, entries, resolved, bestTriggered != null ? "triggered" : "fallback");
        return resolved;
    }

    private static void logEntrySelectionOnce(HumanoidArm arm, ItemStack stack, String targetType,
                                              List<PunchyTuningConfig.CustomAnimationEntry> entries,
                                              PunchyTuningConfig.CustomAnimationEntry resolved,
                                              String reason) {
        // Diagnostics hook for entry selection; intentionally does nothing.
    }

    /**
     * Uses the first non-blank of animation, name and var_1, trimmed; null means the entry has no
     * clip name.
     */
    private static String resolveEntryName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    private static boolean hasEntry(ItemStack stack, String targetType) {
        return hasEntry(stack, ToolTuning.getCustomItemAnimation(stack), targetType);
    }

    /**
     * Lighter than resolveEntry: it ignores item lists and world triggers and only needs an entry
     * of the type with a clip name.
     */
    private static boolean hasEntry(ItemStack stack, List<PunchyTuningConfig.CustomAnimationEntry> entries, String targetType) {
        if (stack == null || stack.m_41619_() || targetType == null || targetType.isBlank()) {
            return false;
        }
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        String normalizedTarget = normalizeType(targetType);
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            String name = resolveEntryName(entry);
            if (name != null && !name.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims, lower-cases with the root locale, and drops underscores, hyphens and spaces, so
     * Use_Item, use-item and useItem all become useitem; null becomes an empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Reports the value set during the last tick; before any tick it returns false.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
    }

    /**
     * Fetches the stack's entries itself, then uses the main check.
     */
    private static boolean hasItemSuppression(ItemStack stack, boolean swim) {
        return hasItemSuppression(stack, ToolTuning.getCustomItemAnimation(stack), swim);
    }

    /**
     * Ignores entry type and world triggers: any entry whose item list matches, or that has no
     * list, and sets disable_swim_animation turns suppression on.
     */
    private static boolean hasItemSuppression(ItemStack stack, List<PunchyTuningConfig.CustomAnimationEntry> entries, boolean swim) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the trigger fields that are set, from 0 to 6; it ranks entries only and does not show
     * whether they match.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.in_water != null) {
            score++;
        }
        if (entry.inside_water != null) {
            score++;
        }
        if (entry.block_detection != null) {
            score++;
        }
        if (entry.weather_detection != null) {
            score++;
        }
        if (entry.time_detection != null) {
            score++;
        }
        if (entry.biome_detection != null) {
            score++;
        }
        return score;
    }

    /**
     * An entry with no triggers always matches, even without a player or level. Once any trigger
     * is set, a missing player or level fails it, and every set trigger must match.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, HumanoidArm arm) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null
            && entry.inside_water == null
            && entry.block_detection == null
            && entry.weather_detection == null
            && entry.time_detection == null
            && entry.biome_detection == null) {
            return true;
        }
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        LocalPlayer player = client.f_91074_;
        ClientLevel level = client.f_91073_;
        if (level == null) {
            return false;
        }
        if (entry.in_water != null) {
            // Uses the wider contact test, so standing next to the fluid counts, while
            // inside_water below uses only the player's own fluid check.
            boolean inWater = isInWaterContact(level, player);
            if (entry.in_water != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.m_204029_(FluidTags.f_13131_);
            if (entry.inside_water != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, level, player.m_20183_())) {
            return false;
        }
        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, level, player.m_20183_())) {
            return false;
        }
        return true;
    }

    /**
     * Returns true on the player's own checks; otherwise it samples 27 points: three heights from
     * the feet up, each with x and z at the centre and 0.3 either side. Any point whose fluid has
     * tag f_13131_ counts.
     */
    private static boolean isInWaterContact(Level level, Player player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.m_20069_() || player.m_204029_(FluidTags.f_13131_)) {
            return true;
        }
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // Sample a small grid around the feet, waist and head for nearby water
        double[] ys = new double[]{y + 0.05D, y + 0.6D, y + 1.1D};
        double[] xs = new double[]{x, x - 0.3D, x + 0.3D};
        double[] zs = new double[]{z, z - 0.3D, z + 0.3D};
        for (double sampleY : ys) {
            for (double sampleX : xs) {
                for (double sampleZ : zs) {
                    BlockPos pos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                    FluidState fluid = level.m_6425_(pos);
                    if (fluid.m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each weather flag that is set must equal the level's state, and clear means neither raining
     * nor thundering. Example: clear true with raining reported fails.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, Level level) {
        if (weather == null || level == null) {
            return true;
        }
        boolean raining = level.m_46471_();
        boolean thundering = level.m_46470_();
        if (weather.raining != null && weather.raining != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering != thundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            if (weather.clear != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * A range list of at least two values replaces min and max, and a negative bound means
     * unbounded. The day time is m_46468_ modulo 24000. When min exceeds max the window wraps: min
     * 13000 and max 1000 match 20000 and 500 but not 6000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, Level level) {
        if (time == null || level == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        int dayTime = (int) (level.m_46468_() % 24000L);
        if (min < 0) {
            return dayTime <= max;
        }
        if (max < 0) {
            return dayTime >= min;
        }
        if (min <= max) {
            return dayTime >= min && dayTime <= max;
        }
        // Range wraps around midnight
        return dayTime >= min || dayTime <= max;
    }

    /**
     * A blocks list takes precedence over the single block field, and no targets means a match.
     * The centre is the origin plus the offsets. Radius 0 tests one block; otherwise the whole
     * cube is scanned, for example 27 blocks at radius 1, returning on the first match.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, Level level, BlockPos origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = block.blocks;
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        // Negative radii are clamped to 0, so they check the centre block only.
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        BlockPos center = origin.m_7918_(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(level.m_8055_(center), targets);
        }
        // One mutable position is reused for every block in the scan rather than creating a new
        // one each time.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    if (matchesBlockList(level.m_8055_(cursor), targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same layout as matchesBlock: the list takes precedence over the single field, offsets move
     * the centre, and a radius of 1 or more scans a cube for any matching biome.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, Level level, BlockPos origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
        BlockPos center = origin.m_7918_(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(level, center, targets);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    if (matchesBiomeList(level, cursor, targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A leading # names a biome tag; any other entry is a biome id matched against the holder's
     * key. Blank entries and ids that parse to null are skipped.
     */
    private static boolean matchesBiomeList(Level level, BlockPos pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Holder<net.minecraft.world.level.biome.Biome> holder = level.m_204166_(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<net.minecraft.world.level.biome.Biome> tag = TagKey.m_203882_(Registries.f_256952_, tagId);
                if (holder.m_203656_(tag)) {
                    return true;
                }
            } else {
                ResourceLocation id = ResourceLocation.m_135820_(trimmed);
                if (id == null) {
                    continue;
                }
                ResourceKey<net.minecraft.world.level.biome.Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
                if (holder.m_203565_(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the block's registry id string with each plain entry, or checks tag membership for
     * # entries; an entry whose id parses to null is skipped.
     */
    private static boolean matchesBlockList(BlockState state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String stateId = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<net.minecraft.world.level.block.Block> tag = TagKey.m_203882_(Registries.f_256747_, tagId);
                if (state.m_204336_(tag)) {
                    return true;
                }
            } else {
                ResourceLocation blockId = ResourceLocation.m_135820_(trimmed);
                if (blockId == null) {
                    continue;
                }
                if (stateId != null && stateId.equals(blockId.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same syntax as the block list. An empty list returns false here, so callers check for an
     * empty list first to treat it as matching any item.
     */
    private static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || stack.m_41619_() || items == null || items.isEmpty()) {
            return false;
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();

        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                // Tag-based matching
                ResourceLocation tagId = ResourceLocation.m_135820_(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<net.minecraft.world.item.Item> tag = TagKey.m_203882_(Registries.f_256913_, tagId);
                if (stack.m_204117_(tag)) {
                    return true;
                }
            } else {
                // Direct item ID matching
                ResourceLocation id = ResourceLocation.m_135820_(trimmed);
                if (id == null) {
                    continue;
                }
                if (current.equals(id.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One queued one-shot request; immediate selects the direct-start path in tick.
     */
    private record ForcedAction(String type, boolean immediate) {
    }

    /**
     * A stored persistent request; a null loopOverride defers looping to shouldLoop.
     */
    private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
    }

    /**
     * The outcome of resolveDesiredState, which tick reads to choose a clip and its start options.
     */
    private record ActionState(String type, Boolean loopOverride, boolean immediate) {
        /**
         * Its null type makes resolveDesiredClip return null, so any active clip is stopped or
         * allowed to finish.
         */
        private static final ActionState EMPTY = new ActionState(null, null, false);
    }
}

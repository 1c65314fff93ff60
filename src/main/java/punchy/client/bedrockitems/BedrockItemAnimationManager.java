/*
 * Drives per-arm animation of Bedrock-style item definitions on the client by keeping one
 * PoseHandler for each arm in static maps. Each tick call walks both arms: it resolves the
 * rendered stack and its definition, then picks an action type in this order: visual use pulse,
 * forced one-shot, persistent, consume, attack pulse, charge use, then idle. It then selects the
 * config entry whose type, item list and world triggers fit best, and starts, blends, keeps or
 * stops a clip. Callers queue requests with forceTypeOnce and setPersistentType before tick, and
 * renderers call applyToParts afterwards. Keep-loop entries play an intro clip and then switch to
 * a named looping clip, with per-arm grace counters smoothing trigger flicker.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Static-only holder: all state is process-wide and keyed by arm or hand, so there is one
 * animation state per arm for the local player.
 */
public final class BedrockItemAnimationManager {
    /**
     * One handler per arm, created lazily by tick and reused for the whole session; applyToParts
     * does nothing for an arm until tick has created its handler.
     */
    private static final EnumMap<HumanoidArm, PoseHandler> HANDLERS = new EnumMap<>(HumanoidArm.class);
    /**
     * Clip tick considers current for the arm, compared by identity with the newly desired clip; a
     * stored null and a missing key both read back as null.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Action type of the active clip; a change of type alone counts as a transition even when the
     * clip object is the same.
     */
    private static final EnumMap<HumanoidArm, String> ACTIVE_TYPES = new EnumMap<>(HumanoidArm.class);
    /**
     * Entry chosen in the latest tick, which may be null; tick reads the earlier value to honour
     * that entry's skip_blend_out when leaving it, and getActiveEntry exposes it.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(
            HumanoidArm.class);
    /**
     * Entry that started the clip now tracked, used to re-check its world triggers, to find its
     * keep_looping name and to restore it when an active clip is allowed to finish.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> CLIP_ENTRIES = new EnumMap<>(
            HumanoidArm.class);
    /**
     * Entry whose keep-loop clip is running; tick matches it by identity against the next chosen
     * entry to decide whether the loop continues.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> KEEP_LOOP_ACTIVE_ENTRY = new EnumMap<>(
            HumanoidArm.class);
    /**
     * Keep-loop clip name paired with the entry above, passed as the override name to
     * resolveDesiredClip while the loop continues.
     */
    private static final EnumMap<HumanoidArm, String> KEEP_LOOP_ACTIVE_NAME = new EnumMap<>(HumanoidArm.class);
    /**
     * Whether the handler was playing at the end of the previous tick, used to choose the slower
     * idle blend when idle returns after something played.
     */
    private static final EnumMap<HumanoidArm, Boolean> LAST_PLAYING = new EnumMap<>(HumanoidArm.class);
    /**
     * Rebuilt on every tick: set to false at the start of each arm and to true only if the item or
     * the chosen entry disables the swim animation.
     */
    private static final EnumMap<HumanoidArm, Boolean> SWIM_SUPPRESSION = new EnumMap<>(HumanoidArm.class);
    /**
     * Ticks of rain grace left per arm, refilled while rain is seen and counted down by
     * matchesWeather.
     */
    private static final EnumMap<HumanoidArm, Integer> RAIN_GRACE_TICKS = new EnumMap<>(HumanoidArm.class);
    /**
     * Grace countdown per arm for the inside_water check, handled the same way as the rain counter
     * but with a shorter refill.
     */
    private static final EnumMap<HumanoidArm, Integer> INSIDE_WATER_GRACE_TICKS = new EnumMap<>(HumanoidArm.class);
    /**
     * Grace countdown per arm for keep-looping entries whose triggers stop matching; only valid
     * for the entry recorded in KEEP_LOOP_GRACE_ENTRY.
     */
    private static final EnumMap<HumanoidArm, Integer> KEEP_LOOP_FALSE_GRACE_TICKS_MAP = new EnumMap<>(HumanoidArm.class);
    /**
     * Entry that owns the keep-loop grace counter, so a different entry on the same arm never
     * inherits leftover grace.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> KEEP_LOOP_GRACE_ENTRY = new EnumMap<>(
            HumanoidArm.class);
    /**
     * Whether the arm's clip must be mirrored on X; set by tick and applied by applyToParts.
     */
    private static final EnumMap<HumanoidArm, Boolean> ANIM_MIRROR = new EnumMap<>(HumanoidArm.class);
    /**
     * Key of the last stack seen on the arm; a different key resets all clip state so a swapped
     * item never continues the previous item's clip.
     */
    private static final EnumMap<HumanoidArm, String> LAST_STACK_KEY = new EnumMap<>(HumanoidArm.class);
    /**
     * Idle clip last used per arm; if a different idle clip appears, its tracked time restarts at
     * zero.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> IDLE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Idle phase per arm, kept running even while another clip plays so idle can resume, or be
     * overlaid, at a continuous phase.
     */
    private static final EnumMap<HumanoidArm, Float> IDLE_TIMES = new EnumMap<>(HumanoidArm.class);
    /**
     * Last attack epoch each arm has reacted to, so one attack event starts the attack clip at
     * most once per arm.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(HumanoidArm.class);
    /**
     * Last visual use-item epoch each arm has reacted to, so a clip restarts only when a new pulse
     * arrives.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_VISUAL_USE_ITEM_EPOCH = new EnumMap<>(HumanoidArm.class);
    /**
     * At most one pending one-shot request per hand, removed when tick reads it for that hand.
     */
    private static final EnumMap<InteractionHand, ForcedAction> FORCED_TYPES = new EnumMap<>(InteractionHand.class);
    /**
     * Persistent request per hand, kept until clearPersistentType or clearAllPersistentTypes
     * removes it.
     */
    private static final EnumMap<InteractionHand, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(InteractionHand.class);
    /**
     * Blend durations below are in seconds; a value of zero makes the new clip appear at once.
     */
    private static final float ITEM_BLEND_IN_SECONDS = 0.0F;
    private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.4F;
    private static final float ITEM_KEEP_LOOP_BLEND_SECONDS = 0.55F;
    private static final float ITEM_IDLE_BLEND_SECONDS = 0.6F;
    private static final float ITEM_TRIGGER_BLEND_OUT_SECONDS = 1.0F;
    private static final float ITEM_INSPECT_BLEND_IN_SECONDS = 0.0F;
    private static final float ITEM_INSPECT_BLEND_OUT_SECONDS = 0.18F;
    private static final float ITEM_INSPECT_BLEND_OUT_SLOW = 1.0F;
    /**
     * Grace lengths below count evaluations of the trigger check rather than ticks, and one tick
     * can evaluate the same entry several times.
     */
    private static final int RAIN_FALSE_GRACE_TICKS = 100;
    private static final float ITEM_BLEND_OUT_SECONDS = 3.0F;
    private static final float ITEM_BLEND_OUT_SLOW = 3.6F;
    /**
     * Fixed step added to every animation on each tick call, independent of real elapsed time.
     */
    private static final float ITEM_BASE_DELTA_SECONDS = 0.05F;
    private static final int INSIDE_WATER_FALSE_GRACE_TICKS = 4;
    private static final int KEEP_LOOP_FALSE_GRACE_TICKS = 6;
    private static final String TYPE_USE_DRINK = "useDrink";
    private static final String TYPE_USE_EAT = "useEat";

    private BedrockItemAnimationManager() {
    }

    /**
     * A null hand queues the request for both hands; a null or blank type is ignored, and
     * putForcedType keeps the higher-priority request when one is already pending.
     */
    public static void forceTypeOnce(InteractionHand hand, String type, boolean immediate) {
        if (type == null || type.isBlank()) {
            return;
        }
        if (hand == null) {
            putForcedType(InteractionHand.MAIN_HAND, type, immediate);
            putForcedType(InteractionHand.OFF_HAND, type, immediate);
            return;
        }
        putForcedType(hand, type, immediate);
    }

    /**
     * Replaces any earlier persistent request for the hand; a null loopOverride leaves looping to
     * shouldLoop, and the request wins over consume and idle states until cleared.
     */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loopOverride, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
    }

    /**
     * A null or blank type clears whatever is stored for the hand; otherwise the request is
     * removed only when its type matches exactly, case included.
     */
    public static void clearPersistentType(InteractionHand hand, String type) {
        if (hand == null) {
            return;
        }
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current == null) {
            return;
        }
        if (type == null || type.isBlank() || type.equals(current.type)) {
            PERSISTENT_ACTIONS.remove(hand);
        }
    }

    public static void clearAllPersistentTypes() {
        PERSISTENT_ACTIONS.clear();
    }

    /**
     * True when either arm's primary clip is playing and flagged dual-handed, or when its
     * secondary clip is dual-handed at the secondary's current time.
     */
    public static boolean isAnyDualHandedActive() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            PoseHandler handler = HANDLERS.get(arm);
            if (handler == null) {
                continue;
            }
            if (handler.isPlaying() && handler.isCurrentDualHandedActive()) {
                return true;
            }
            AnimationClip secondary = handler.getSecondaryClip();
            if (secondary != null
                    && PunchyAnimationManager.isDualHandedActive(secondary, handler.getSecondaryTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without the local player nothing is ticked, so every map keeps its previous contents until
     * the player exists.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        final float delta = ITEM_BASE_DELTA_SECONDS;
        for (HumanoidArm arm : HumanoidArm.values()) {
            // Cleared before any early continue, so an arm that leaves early reports no swim
            // suppression for this tick.
            SWIM_SUPPRESSION.put(arm, false);
            RAIN_GRACE_TICKS.putIfAbsent(arm, 0);
            INSIDE_WATER_GRACE_TICKS.putIfAbsent(arm, 0);
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.putIfAbsent(arm, 0);
            ANIM_MIRROR.putIfAbsent(arm, false);
            // Both flags are reset to false before the early exits, so no value set by an earlier
            // entry stays on the handler when this tick ends early.
            PoseHandler handler = HANDLERS.computeIfAbsent(arm, key -> new PoseHandler());
            boolean swapTranslationYZ = false;
            boolean javaBlock = false;
            handler.setSwapTranslationYZ(swapTranslationYZ);
            handler.setJavaBlock(javaBlock);
            // Read before this tick changes anything, so it reflects the state at the end of the
            // previous tick.
            boolean wasPlaying = Boolean.TRUE.equals(LAST_PLAYING.get(arm));

            ItemStack stack = resolveStack(client, arm);
            InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
            // With no usable stack, or a blacklisted hand, all clip state is dropped, including
            // the stack key, so the next item always counts as a change.
            if (stack.m_41619_() || PunchyConfig.isHandBlacklisted(client.f_91074_, hand)) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                LAST_STACK_KEY.remove(arm);
                LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
                continue;
            }
            // Same reset as above, except that particle state is only cleared for the arm instead
            // of being reset.
            if (BedrockItemSystem.get().isBlockedByCustomName(stack)) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                LAST_STACK_KEY.remove(arm);
                LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }
            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            // When the stack key changes, the previous item's clip is cut at once with no blend,
            // and its entries and particles are reset. A null key never triggers this reset but is
            // still stored.
            String currentKey = getStackKey(stack, def);
            String lastKey = LAST_STACK_KEY.get(arm);
            if (currentKey != null && !currentKey.equals(lastKey)) {
                stopHandler(handler, arm);
                ACTIVE_CLIPS.put(arm, null);
                ACTIVE_TYPES.remove(arm);
                ACTIVE_ENTRIES.remove(arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
            }
            LAST_STACK_KEY.put(arm, currentKey);
            // Without a definition the arm stops, but the stack key stays, so the same stack does
            // not re-trigger a reset each tick.
            if (def == null) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }

            // Item-wide swim suppression applies whatever the action type or world triggers.
            if (hasItemSuppression(def, stack, true)) {
                SWIM_SUPPRESSION.put(arm, true);
            }

            ActionState desiredState = resolveDesiredState(client, arm, stack);
            String type = desiredState.type;
            // The idle entry and clip are resolved on every tick, because they serve as fallback
            // targets and as the overlay under other clips.
            PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
            PunchyTuningConfig.CustomAnimationEntry idleEntry = resolveEntry(def, stack, "idle", client, arm);
            AnimationClip idleClip = resolveDesiredClip(def, idleEntry, arm, null);
            // When no entry exists for the requested type, the arm plays its idle entry instead.
            if (entry == null && idleEntry != null && !"idle".equals(type)) {
                entry = idleEntry;
                type = "idle";
            }
            String keepLoopOverride = null;
            // A running keep-loop continues only when the very same entry object was chosen again
            // and its triggers still hold (with grace); otherwise the loop record is dropped and
            // the intro clip is resolved normally.
            if (entry != null) {
                PunchyTuningConfig.CustomAnimationEntry activeKeepEntry = KEEP_LOOP_ACTIVE_ENTRY.get(arm);
                String activeKeepName = KEEP_LOOP_ACTIVE_NAME.get(arm);
                if (activeKeepEntry == entry && activeKeepName != null && !activeKeepName.isBlank()
                        && matchesWorldTriggersStable(entry, client, arm)) {
                    keepLoopOverride = activeKeepName;
                } else {
                    KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                    KEEP_LOOP_ACTIVE_NAME.remove(arm);
                }
            } else {
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
            }
            AnimationClip desired = resolveDesiredClip(def, entry, arm, keepLoopOverride);
            // A type whose entry names no existing clip falls back to the idle clip when one
            // exists.
            if (desired == null && idleClip != null && !"idle".equals(type)) {
                entry = idleEntry;
                type = "idle";
                desired = idleClip;
            }
            // When the idle clip exists, it is used even if the type is already idle. Otherwise, a
            // playing clip of the same type is kept, together with the entry that started it,
            // rather than being stopped.
            if (desired == null && entry != null) {
                if (idleClip != null) {
                    entry = idleEntry;
                    type = "idle";
                    desired = idleClip;
                } else if (handler.isPlaying() && handler.getCurrentClip() != null && ACTIVE_TYPES.get(arm) != null
                        && ACTIVE_TYPES.get(arm).equals(type)) {
                    desired = handler.getCurrentClip();
                    type = ACTIVE_TYPES.getOrDefault(arm, type);
                    PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
                    if (activeEntry != null) {
                        entry = activeEntry;
                    }
                }
            }
            // Only the left arm can be mirrored, and only when its chosen clip name ends in
            // "_left"; for example, "swing_left" on the left arm sets the flag, while plain
            // "swing" does not.
            boolean mirrorAnim = false;
            if (arm == HumanoidArm.LEFT && desired != null) {
                String name = desired.getName();
                if (name != null && name.endsWith("_left")) {
                    mirrorAnim = true;
                }
            }
            ANIM_MIRROR.put(arm, mirrorAnim);
            AnimationClip active = ACTIVE_CLIPS.get(arm);
            String activeType = ACTIVE_TYPES.get(arm);
            PunchyTuningConfig.CustomAnimationEntry previousActiveEntry = ACTIVE_ENTRIES.get(arm);
            PunchyTuningConfig.CustomAnimationEntry clipEntry = CLIP_ENTRIES.get(arm);
            // A non-looping intro whose handler has stopped switches into its keep_looping clip if
            // the entry's triggers still hold, starting from the handler's current time; that tick
            // then ends for this arm.
            if (active != null && clipEntry != null && clipEntry.keep_looping != null
                    && !clipEntry.keep_looping.isBlank() && !handler.isPlaying()) {
                if (!matchesWorldTriggersStable(clipEntry, client, arm)) {
                    // Trigger no longer matches; let normal transition flow handle swap/idle.
                } else {
                    AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
                    AnimationClip endedClip = active;
                    // The intro counts as ended either when the stopped clip is the entry's base
                    // or sided clip, or when the active clip is the entry's resolved intro clip.
                    boolean introEnded = isEndedClipForEntry(def, endedClip, clipEntry, arm)
                            || (introClip != null && active == introClip);
                    if (introEnded) {
                        if (startKeepLoopTransition(def, handler, arm, activeType != null ? activeType : type, clipEntry,
                                clipEntry.keep_looping.trim(), handler.getCurrentTime())) {
                            handler.tick(delta, 1.0F);
                            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                            LAST_PLAYING.put(arm, handler.isPlaying());
                            continue;
                        }
                    }
                }
            }
            // Idle time is advanced before any transition, so a clip that starts as idle this tick
            // starts at the same phase as the overlay.
            float idleTime = updateIdleTime(arm, handler, idleClip, delta);
            // The clip still playing has an entry whose world triggers no longer match, so it must
            // not continue.
            boolean triggerInvalid = active != null && handler.isPlaying() && handler.getCurrentClip() == active
                    && clipEntry != null && !matchesWorldTriggersStable(clipEntry, client, arm);
            if (triggerInvalid) {
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                // With an idle clip, the regular transition below switches to it; without one, the
                // clip fades out over 1 second (or cuts when skip_blend_out is set) and all state
                // is cleared.
                if (idleClip != null) {
                    desired = idleClip;
                    entry = idleEntry;
                    type = "idle";
                } else {
                    handler.setLooping(false);
                    boolean skipBlendOut = Boolean.TRUE.equals(clipEntry.skip_blend_out);
                    handler.setBlendOutDurationNext(skipBlendOut ? 0.0F : ITEM_TRIGGER_BLEND_OUT_SECONDS);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_CLIPS.put(arm, null);
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                    CLIP_ENTRIES.remove(arm);
                    active = null;
                    activeType = null;
                    ModelPartsParticleSystem.clearArmAnimationState(arm);
                    LAST_PLAYING.put(arm, handler.isPlaying());
                    continue;
                }
            }
            boolean consumeFinishLock = ConsumeStateMachine.isEquipBlockedByConsumeAnimation();
            // A playing one-shot clip finishes before idle or nothing takes over. This excludes
            // looping, hold-on-last-frame and force-looped clips, falling, and consume clips
            // unless the consume finish lock is active.
            boolean allowActiveToFinish = !triggerInvalid && active != null && handler.isPlaying()
                    && handler.getCurrentClip() == active && !active.isLoop() && !active.isHoldOnLastFrame()
                    && !handler.isForceLooping()
                    && (desired == null || "idle".equals(type))
                    && !"falling".equals(activeType)
                    && (!isConsumeType(activeType) || consumeFinishLock);
            // A clip that holds its last frame is not replaced when falling starts, so the held
            // pose stays through the fall.
            boolean preserveHoldOnLastFrameDuringFalling = !triggerInvalid && active != null
                    && handler.getCurrentClip() == active && active.isHoldOnLastFrame()
                    && "falling".equals(type) && !"falling".equals(activeType);
            if (allowActiveToFinish) {
                desired = active;
                if (activeType != null) {
                    type = activeType;
                }
                PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
                if (activeEntry != null) {
                    entry = activeEntry;
                }
            }
            if (preserveHoldOnLastFrameDuringFalling) {
                desired = active;
                if (activeType != null) {
                    type = activeType;
                }
                PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
                if (activeEntry != null) {
                    entry = activeEntry;
                }
            }
            // A consume clip that has ended with no blend-out running while the same consume type
            // is still wanted is marked inactive, so the transition below plays it again from the
            // start.
            boolean repeatConsumeWhileHolding = desired != null && desired == active
                    && isConsumeType(type) && !handler.isPlaying() && !handler.isBlendOutActive();
            if (repeatConsumeWhileHolding) {
                active = null;
                ACTIVE_CLIPS.put(arm, null);
            }
            // A new, non-immediate clip waits until a running blend-out has finished; until then
            // the handler only ticks, and ACTIVE_CLIPS stays null so the check repeats.
            if (active == null && desired != null && !desiredState.immediate && handler.isBlendOutActive()
                    && handler.getCurrentClip() != null) {
                handler.tick(delta, 1.0F);
                ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                LAST_PLAYING.put(arm, handler.isPlaying());
                continue;
            }

            // Recorded before the transition so getActiveEntry already reflects this tick's
            // choice.
            ACTIVE_ENTRIES.put(arm, entry);
            if (entry != null) {
                // The entry may turn on java-block handling; swapTranslationYZ is always written
                // back as false.
                if (entry.isJavaBlock != null) {
                    javaBlock = entry.isJavaBlock;
                }
                handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
            } else {
                handler.resetLoopSpeedParams();
            }
            handler.setSwapTranslationYZ(swapTranslationYZ);
            handler.setJavaBlock(javaBlock);
            if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                SWIM_SUPPRESSION.put(arm, true);
            }

            // A fresh visual use pulse clears the active clip, so a useItem clip that is already
            // playing is treated as new and restarts.
            boolean restartVisualForcedUseItem = shouldRestartVisualForcedUseItem(arm, type, desired);
            if (restartVisualForcedUseItem) {
                // A new visual use-item pulse restarts the clip.
                active = null;
                ACTIVE_CLIPS.put(arm, null);
            }

            // Same clip with a new type only relabels the state; a different clip, or a type
            // change with a different clip, goes through play or stop.
            boolean typeChanged = !Objects.equals(activeType, type);
            if (desired == active && typeChanged) {
                ACTIVE_TYPES.put(arm, type);
                CLIP_ENTRIES.put(arm, entry);
                ACTIVE_CLIPS.put(arm, desired);
            } else if (desired != active || typeChanged) {
                // The entry being left comes from this tick's previous ACTIVE_ENTRIES value, or
                // from CLIP_ENTRIES when none was stored.
                PunchyTuningConfig.CustomAnimationEntry activeEntry = previousActiveEntry != null
                        ? previousActiveEntry
                        : CLIP_ENTRIES.get(arm);
                boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                boolean forceCutToDesired = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                boolean hardCut = forceCutFromActive || forceCutToDesired;
                if (desired != null) {
                    final boolean inspectTransition = "inspect".equals(type);
                    // A hard cut from skip_blend_out on the old entry or skip_blend_in on the new
                    // one resets the handler, so no blend-out of the old clip overlaps the new
                    // one.
                    if (hardCut && (handler.isPlaying() || handler.isBlendOutActive())) {
                        handler.resetImmediate();
                    }
                    handler.setActiveArm(null);
                    // The requested loop override wins over shouldLoop. Entries with keep_looping
                    // play their intro once, because the loop comes from the keep clip, and a
                    // running keep-loop override always loops.
                    boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride : shouldLoop(type);
                    if (entry != null && entry.keep_looping != null && !entry.keep_looping.isBlank()) {
                        loop = false;
                    }
                    if (keepLoopOverride != null) {
                        loop = true;
                    }
                    handler.setLooping(loop);
                    // The previous clip counts only while the handler is still playing, so
                    // blending from it is meaningful.
                    boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
                    // Compared by identity with the idle clip, so a non-idle type that fell back
                    // to idle also counts as idle.
                    boolean isIdleDesired = desired == idleClip;
                    final float speedMultiplier = 1.0F;
                    boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                    boolean forceNoBlendIn = forceCutFromActive || forceCutToDesired;
                    if (forceNoBlendIn) {
                        skipBlendIn = true;
                    }
                    if (skipBlendIn) {
                        handler.setBlendInDurationNext(0.0F);
                    }
                    // For an immediate request over a playing clip, the new clip blends from the
                    // current pose. Inspect uses 0 s, idle replacing idle uses 0.6 s, and anything
                    // else uses 0.4 s; for example, an attack over a playing idle blends in over
                    // 0.4 s.
                    if (desiredState.immediate) {
                        if (hasPrevious) {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(inspectTransition
                                        ? ITEM_INSPECT_BLEND_IN_SECONDS
                                        : (isIdleDesired && "idle".equals(activeType))
                                        ? ITEM_IDLE_BLEND_SECONDS
                                        : ITEM_BLEND_TRANSITION_SECONDS);
                            }
                            if (isIdleDesired) {
                                if (skipBlendIn) {
                                    // Idle clips start at the tracked idle time rather than at
                                    // zero, so their phase matches the overlay that was running.
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                } else {
                                    handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(),
                                            idleTime);
                                }
                            } else if (skipBlendIn) {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            } else {
                                handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                            }
                        } else {
                            // Nothing is playing, so the clip starts with no blend, except that
                            // idle returning right after something played last tick blends over
                            // 0.6 s.
                            if (!skipBlendIn) {
                                float blend = inspectTransition ? ITEM_INSPECT_BLEND_IN_SECONDS : ITEM_BLEND_IN_SECONDS;
                                if (isIdleDesired && wasPlaying) {
                                    blend = ITEM_IDLE_BLEND_SECONDS;
                                }
                                handler.setBlendInDurationNext(blend);
                            }
                            if (isIdleDesired) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        }
                    } else {
                        // Non-immediate starts use 0.4 s over a playing clip and 0 s otherwise;
                        // idle after idle, or idle after a clip that played last tick, uses 0.6 s
                        // instead.
                        if (!skipBlendIn) {
                            float blend = inspectTransition
                                    ? ITEM_INSPECT_BLEND_IN_SECONDS
                                    : hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS : ITEM_BLEND_IN_SECONDS;
                            if (hasPrevious && isIdleDesired && "idle".equals(activeType)) {
                                blend = ITEM_IDLE_BLEND_SECONDS;
                            } else if (!hasPrevious && isIdleDesired && wasPlaying) {
                                blend = ITEM_IDLE_BLEND_SECONDS;
                            }
                            handler.setBlendInDurationNext(blend);
                        }
                        if (isIdleDesired) {
                            if (skipBlendIn) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(),
                                        idleTime);
                            }
                        } else if (skipBlendIn) {
                            handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                        } else {
                            handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                        }
                    }
                    // The movement state machine is told about the action only when the type
                    // really changes, not when a clip restarts under the same type.
                    if (!Objects.equals(type, activeType)) {
                        MovementStateMachine.get().triggerActionAnimation(arm);
                    }
                    ACTIVE_TYPES.put(arm, type);
                    CLIP_ENTRIES.put(arm, entry);
                } else if (active != null) {
                    boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                    if (skipBlendOut) {
                        handler.resetImmediate();
                    } else {
                        final boolean inspectBlendOut = "inspect".equals(activeType);
                        handler.setBlendOutDurationNext(inspectBlendOut
                                ? ITEM_INSPECT_BLEND_OUT_SECONDS
                                : ITEM_BLEND_OUT_SECONDS);
                        handler.setBlendOutSlowNext(inspectBlendOut
                                ? ITEM_INSPECT_BLEND_OUT_SLOW
                                : ITEM_BLEND_OUT_SLOW);
                        handler.setLooping(false);
                        handler.stopImmediateWithBlendOut();
                    }
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                    CLIP_ENTRIES.remove(arm);
                }
                // Stored even when null, so the next tick sees no active clip after a stop.
                ACTIVE_CLIPS.put(arm, desired);
            }

            // Run after the transition, so the overlay follows the clip that is now primary.
            syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));

            PunchyTuningConfig.CustomAnimationEntry liveEntry = CLIP_ENTRIES.get(arm);
            String liveKeepName = liveEntry != null ? liveEntry.keep_looping : null;
            AnimationClip liveClip = ACTIVE_CLIPS.get(arm);
            // A keep-looping intro that is about to end, with its triggers still holding, hands
            // over early so the keep clip's blend overlaps the intro's tail.
            if (liveEntry != null && liveKeepName != null && !liveKeepName.isBlank() && liveClip != null
                    && handler.isPlaying() && handler.getCurrentClip() == liveClip && !liveClip.isLoop()
                    && !liveClip.isHoldOnLastFrame() && !handler.isForceLooping()
                    && isEndedClipForEntry(def, liveClip, liveEntry, arm)
                    && matchesWorldTriggersStable(liveEntry, client, arm)) {
                // For example, an intro 2.0 s long at time 1.75 leaves 0.25 s, which is within 0.3
                // s, so the keep clip starts at time 1.75.
                float remaining = Math.max(0.0F, liveClip.getLength() - handler.getCurrentTime());
                if (remaining <= 0.3F) {
                    if (startKeepLoopTransition(def, handler, arm, type, liveEntry, liveKeepName.trim(),
                            handler.getCurrentTime())) {
                        handler.tick(delta, 1.0F);
                        ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                        LAST_PLAYING.put(arm, handler.isPlaying());
                        continue;
                    }
                }
            }

            // The regular per-tick advance; the branches above that called tick themselves skip
            // this line through continue.
            handler.tick(delta, 1.0F);
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);

            // The clip stopped during this tick's advance, so a keep-looping entry whose triggers
            // still hold gets its loop started for the next tick.
            if (!handler.isPlaying()) {
                clipEntry = CLIP_ENTRIES.get(arm);
                String keepName = clipEntry != null ? clipEntry.keep_looping : null;
                if (keepName != null && !keepName.isBlank() && matchesWorldTriggersStable(clipEntry, client, arm)) {
                    AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
                    AnimationClip endedClip = handler.getCurrentClip();
                    AnimationClip activeClip = ACTIVE_CLIPS.get(arm);
                    // When no clip is left on the handler, the intro counts as ended only if the
                    // tracked active clip is the entry's intro clip.
                    boolean introEnded = isEndedClipForEntry(def, endedClip, clipEntry, arm)
                            || (endedClip == null && introClip != null && activeClip == introClip);
                    if (!introEnded) {
                        ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                        LAST_PLAYING.put(arm, handler.isPlaying());
                        continue;
                    }
                    if (!startKeepLoopTransition(def, handler, arm, type, clipEntry, keepName.trim(),
                            handler.getCurrentTime())) {
                    }
                }
            }
            LAST_PLAYING.put(arm, handler.isPlaying());
        }
    }

    /**
     * Mirroring is set just before the transforms are applied, using the flag from the latest
     * tick; nothing happens for an arm tick has not yet handled.
     */
    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        if (arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        PoseHandler handler = HANDLERS.get(arm);
        if (handler == null) {
            return;
        }
        boolean mirrorX = Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
        handler.setMirrorX(mirrorX);
        handler.applyTransformations(parts, partialTicks, true);
    }

    /**
     * Reflects the most recent tick only, because tick clears the flag for each arm at its start.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
    }

    public static boolean isAnimMirrorActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
    }

    /**
     * May return null both before the first tick and when the last tick chose no entry.
     */
    public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        return ACTIVE_ENTRIES.get(arm);
    }

    /**
     * Looks at every entry whatever its type and world triggers; an entry applies when its item
     * list is empty or matches the stack. With swim set to false the method always returns false.
     */
    private static boolean hasItemSuppression(BedrockItemDefinition def, ItemStack stack, boolean swim) {
        if (def == null || stack == null || stack.m_41619_()) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty()) {
                if (!BedrockItemSystem.matchesItemList(stack, entry.items)) {
                    continue;
                }
            }
            if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an identity string from item id, CustomModelData, trimmed lower-case name and
     * definition id. For example, item "mymod:wand" with value 7 named " Fire Wand " and no
     * definition gives "mymod:wand:7|name=fire wand|def=null".
     */
    private static String getStackKey(ItemStack stack, BedrockItemDefinition def) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) {
            return null;
        }
        int cmd = -1;
        // CustomModelData is read only when m_128425_ confirms it with type id 3; otherwise, or if
        // reading throws, -1 is used.
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128425_("CustomModelData", 3)) {
                cmd = tag.m_128451_("CustomModelData");
            }
        } catch (Throwable ignored) {
        }
        String customName = "";
        // Any failure while reading the name leaves it empty, so the key is still built.
        try {
            Component hover = stack.m_41786_();
            if (hover != null) {
                String raw = hover.getString();
                customName = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
        }
        String defKey = def != null && def.getId() != null ? def.getId().toString() : "null";
        return itemId + ":" + cmd + "|name=" + customName + "|def=" + defKey;
    }

    /**
     * Clears only the active clip, type and entry; callers clear CLIP_ENTRIES and the keep-loop
     * maps themselves where needed.
     */
    private static void stopHandler(PoseHandler handler, HumanoidArm arm) {
        handler.setLooping(false);
        handler.resetImmediate();
        ACTIVE_CLIPS.put(arm, null);
        ACTIVE_TYPES.remove(arm);
        ACTIVE_ENTRIES.remove(arm);
    }

    /**
     * The first matching source wins, in this order: visual use pulse, pending one-shot,
     * persistent, consume finishing, attack pulse, live consume, charge use, idle. A pending
     * one-shot is not removed on a tick where the visual pulse wins, so it plays later.
     */
    private static ActionState resolveDesiredState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        if (client == null || client.f_91074_ == null) {
            return ActionState.EMPTY;
        }
        ActionState forcedVisualUseItem = resolveVisualForcedUseItemState(client, arm, stack);
        if (forcedVisualUseItem != null) {
            return forcedVisualUseItem;
        }
        ForcedAction forced = consumeForcedTypeForArm(client, arm);
        if (forced != null) {
            // One-shot and persistent requests never override looping themselves, except through
            // the persistent loopOverride; charge use below always asks for looping.
            return new ActionState(resolveTypeWithFallback(stack, forced.type), null, forced.immediate);
        }
        PersistentAction persistent = getPersistentForArm(client, arm);
        if (persistent != null) {
            return new ActionState(resolveTypeWithFallback(stack, persistent.type), persistent.loopOverride, persistent.immediate);
        }
        String consumeTypeFinishing = resolveConsumeTypeForArmDuringFinish(client, arm);
        if (consumeTypeFinishing != null) {
            return new ActionState(resolveTypeWithFallback(stack, consumeTypeFinishing), null, true);
        }
        if (consumeAttackPulseForArm(client, arm)) {
            return new ActionState(resolveTypeWithFallback(stack, "attack"), null, true);
        }
        String consumeType = resolveConsumeTypeForArm(client, arm);
        if (consumeType != null) {
            return new ActionState(resolveTypeWithFallback(stack, consumeType), null, true);
        }
        if (isChargeUseActiveForArm(client, arm)) {
            return new ActionState(resolveTypeWithFallback(stack, "useItem"), true, true);
        }
        // Idle is the only non-immediate default, so it waits for any blend-out in progress to
        // finish before starting.
        return new ActionState(resolveTypeWithFallback(stack, "idle"), null, false);
    }

    /**
     * Applies only while the arm's item is force-shown and the global pose handler plays a clip
     * whose name passes isVisualUseItemPose; stacks matching Items.f_220219_ are excluded. The
     * result requests useItem without looping, immediately.
     */
    private static ActionState resolveVisualForcedUseItemState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        if (client == null || client.f_91074_ == null || arm == null || stack == null || stack.m_41619_()) {
            return null;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return null;
        }
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        String poseName = poseClip.getName();
        if (poseName == null || poseName.isBlank()) {
            return null;
        }
        if (!isVisualUseItemPose(poseName)) {
            return null;
        }
        if (stack.m_150930_(Items.f_220219_)) {
            return null;
        }
        String resolved = resolveTypeWithFallback(stack, "useItem");
        if (resolved == null) {
            return null;
        }
        return new ActionState(resolved, false, true);
    }

    /**
     * Matching uses the normalized name; for example, "Use_Flint" becomes "useflint", which starts
     * with "use" and matches, and "Strike-Fire" becomes "strikefire", which also matches.
     */
    private static boolean isVisualUseItemPose(String poseName) {
        String normalized = normalizeType(poseName);
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.contains("strikefire")) {
            return true;
        }
        if (normalized.contains("interact") || normalized.contains("interaction")) {
            return true;
        }
        return normalized.startsWith("use") || normalized.contains("flintsteel");
    }

    /**
     * Records the current epoch for the arm each time it gets past the guards. The first positive
     * epoch counts as new because the stored default is 0, and a repeat of the same epoch returns
     * false.
     */
    private static boolean shouldRestartVisualForcedUseItem(HumanoidArm arm, String type, AnimationClip desired) {
        if (arm == null || desired == null || !"useItem".equals(type)) {
            return false;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return false;
        }
        long currentEpoch = UseItemStateMachine.getVisualUseItemEpoch();
        if (currentEpoch <= 0L) {
            return false;
        }
        long lastEpoch = LAST_VISUAL_USE_ITEM_EPOCH.getOrDefault(arm, 0L);
        LAST_VISUAL_USE_ITEM_EPOCH.put(arm, currentEpoch);
        return currentEpoch > lastEpoch;
    }

    /**
     * Requires the player to be using an item, the key f_92095_ to be held, and the hand in use to
     * be the hand mapped to this arm; only DRINK and EAT use animations produce a type.
     */
    private static String resolveConsumeTypeForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return null;
        }
        if (!client.f_91074_.m_6117_() || client.f_91066_ == null || !client.f_91066_.f_92095_.m_90857_()) {
            return null;
        }
        InteractionHand usedHand = client.f_91074_.m_7655_();
        InteractionHand expected = resolveHand(client, arm);
        if (usedHand != expected) {
            return null;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        if (usingStack == null || usingStack.m_41619_()) {
            return null;
        }
        UseAnim useAnim = usingStack.m_41780_();
        if (useAnim == UseAnim.DRINK) {
            return TYPE_USE_DRINK;
        }
        if (useAnim == UseAnim.EAT) {
            return TYPE_USE_EAT;
        }
        return null;
    }

    /**
     * Used only while ConsumeStateMachine blocks equipping. It prefers the type forced for the
     * arm, then falls back to the global clip named use_drink or use_eat when that clip has no arm
     * or belongs to this arm.
     */
    private static String resolveConsumeTypeForArmDuringFinish(Minecraft client, HumanoidArm arm) {
        if (!ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return null;
        }
        if (client == null || client.f_91074_ == null || arm == null) {
            return null;
        }
        String forcedType = ConsumeStateMachine.getForcedConsumeTypeForArm(arm);
        if (forcedType != null) {
            return forcedType;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return null;
        }
        HumanoidArm clipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (clipArm != null && clipArm != arm) {
            return null;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "use_drink")) {
            return TYPE_USE_DRINK;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "use_eat")) {
            return TYPE_USE_EAT;
        }
        return null;
    }

    /**
     * Same guards as the live consume check, but matches bows, crossbows, tridents and spear
     * stacks; tick keeps the resulting useItem clip looping while use continues.
     */
    private static boolean isChargeUseActiveForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return false;
        }
        if (!client.f_91074_.m_6117_() || client.f_91066_ == null || !client.f_91066_.f_92095_.m_90857_()) {
            return false;
        }
        InteractionHand usedHand = client.f_91074_.m_7655_();
        InteractionHand expected = resolveHand(client, arm);
        if (usedHand != expected) {
            return false;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        if (usingStack == null || usingStack.m_41619_()) {
            return false;
        }
        return usingStack.m_41720_() instanceof BowItem
                || usingStack.m_41720_() instanceof CrossbowItem
                || usingStack.m_41720_() instanceof TridentItem
                || SpearStateMachine.isSpearStack(usingStack);
    }

    /**
     * Removing the request is what makes it one-shot: the next tick for this hand no longer sees
     * it.
     */
    private static ForcedAction consumeForcedTypeForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = resolveHand(client, arm);
        return FORCED_TYPES.remove(hand);
    }

    /**
     * The hand's own persistent request wins. Otherwise, a force-shown arm that is not the source
     * arm can borrow the source arm's request while the global clip is dual-handed at its current
     * time.
     */
    private static PersistentAction getPersistentForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = resolveHand(client, arm);
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current != null) {
            return current;
        }
        if (client == null || client.f_91074_ == null || arm == null) {
            return null;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return null;
        }
        HumanoidArm sourceArm = PunchyAnimationManager.getSourceArm();
        if (sourceArm == null || sourceArm == arm) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return null;
        }
        InteractionHand sourceHand = resolveHand(client, sourceArm);
        return PERSISTENT_ACTIONS.get(sourceHand);
    }

    /**
     * The tracker's epoch is only peeked, never consumed, so each arm keeps its own seen epoch. A
     * pulse fires once per arm when the epoch rises and the last recorded hand is this arm's hand.
     */
    private static boolean consumeAttackPulseForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return false;
        }
        InteractionHand armHand = resolveHand(client, arm);
        InteractionHand attackHand = AttackActionTracker.peekLastRecordedHand();
        if (attackHand != armHand) {
            return false;
        }
        long epoch = AttackActionTracker.peekEpoch();
        long seen = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        if (epoch <= seen) {
            return false;
        }
        LAST_ATTACK_TRIGGER_EPOCH.put(arm, epoch);
        return true;
    }

    /**
     * A forced consume render stack takes precedence over the hands; the off hand reads the visual
     * offhand stack, and PunchyAnimationManager may then substitute the final render stack.
     */
    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        ItemStack forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.m_41619_()) {
            return forcedConsumeStack;
        }
        if (client == null || client.f_91074_ == null || arm == null) {
            return ItemStack.f_41583_;
        }
        boolean mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        InteractionHand hand = arm == HumanoidArm.RIGHT
                ? (mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND)
                : (mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        ItemStack baseStack = hand == InteractionHand.OFF_HAND
                ? HandEquipStateMachine.getVisualOffhandStack(client.f_91074_)
                : client.f_91074_.m_21205_();
        return PunchyAnimationManager.resolveRenderStack(client.f_91074_, arm, baseStack);
    }

    /**
     * Needs a non-null client and local player. With the main arm on the right, RIGHT maps to
     * MAIN_HAND and LEFT to OFF_HAND; with the main arm on the left, the mapping is swapped.
     */
    private static InteractionHand resolveHand(Minecraft client, HumanoidArm arm) {
        boolean mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, ItemStack stack, String type, Minecraft client,
            HumanoidArm arm) {
        if (def == null || type == null || type.isBlank()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
        return resolveDesiredClip(def, entry, arm, null);
    }

    /**
     * An override name is used only if its plain clip exists; its sided variant then wins.
     * Otherwise the entry name is tried with the arm suffix first; for example, "swing" on the
     * left arm tries "swing_left", then "swing".
     */
    private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, PunchyTuningConfig.CustomAnimationEntry entry,
            HumanoidArm arm, String overrideName) {
        if (def == null) {
            return null;
        }
        if (overrideName != null && !overrideName.isBlank()) {
            AnimationClip overrideClip = resolveClipByName(def, overrideName.trim());
            if (overrideClip != null) {
                if (arm != null) {
                    String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
                    AnimationClip sided = resolveClipByName(def, overrideName.trim() + suffix);
                    if (sided != null) {
                        return sided;
                    }
                }
                return overrideClip;
            }
        }
        String name = resolveEntryName(entry);
        if (name == null || name.isBlank()) {
            return null;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, name + suffix);
            if (sided != null) {
                return sided;
            }
        }
        return resolveClipByName(def, name);
    }

    /**
     * Tries the bare name, then the name prefixed with the definition id's namespace and a colon.
     */
    private static AnimationClip resolveClipByName(BedrockItemDefinition def, String name) {
        if (def == null || name == null || name.isBlank()) {
            return null;
        }
        AnimationClip clip = def.getAnimations().get(name);
        if (clip != null) {
            return clip;
        }
        return def.getAnimations().get(def.getId().m_135827_() + ":" + name);
    }

    /**
     * Unlike the override path, the sided keep clip is found even when no plain clip of that name
     * exists.
     */
    private static AnimationClip resolveKeepLoopClip(BedrockItemDefinition def, String name, HumanoidArm arm) {
        if (def == null || name == null || name.isBlank()) {
            return null;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, name + suffix);
            if (sided != null) {
                return sided;
            }
        }
        return resolveClipByName(def, name);
    }

    /**
     * True when the given clip is, by identity, the entry's plain clip or this arm's sided clip; a
     * missing sided clip resolves to null and never matches a non-null clip.
     */
    private static boolean isEndedClipForEntry(BedrockItemDefinition def, AnimationClip ended,
            PunchyTuningConfig.CustomAnimationEntry entry, HumanoidArm arm) {
        if (def == null || ended == null || entry == null) {
            return false;
        }
        String baseName = resolveEntryName(entry);
        if (baseName == null || baseName.isBlank()) {
            return false;
        }
        AnimationClip base = resolveClipByName(def, baseName);
        if (base != null && ended == base) {
            return true;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, baseName + suffix);
            return ended == sided;
        }
        return false;
    }

    /**
     * Returns false without touching the handler when the keep clip cannot be resolved, so the
     * caller falls through to its normal flow. It starts without a blend under skip_blend_in or
     * when nothing is playing, and otherwise blends over 0.55 s.
     */
    private static boolean startKeepLoopTransition(BedrockItemDefinition def, PoseHandler handler, HumanoidArm arm,
            String type, PunchyTuningConfig.CustomAnimationEntry clipEntry, String keepName, float keepStartTime) {
        if (def == null || handler == null || clipEntry == null || keepName == null || keepName.isBlank()) {
            return false;
        }
        AnimationClip keepClip = resolveKeepLoopClip(def, keepName, arm);
        if (keepClip == null) {
            return false;
        }
        final float speedMultiplier = 1.0F;
        boolean skipBlendIn = Boolean.TRUE.equals(clipEntry.skip_blend_in);
        boolean noActiveClipNow = !handler.isPlaying() || handler.getCurrentClip() == null;
        handler.setLooping(true);
        if (skipBlendIn || noActiveClipNow) {
            handler.playAtTime(keepClip, speedMultiplier, true, false, keepStartTime);
        } else {
            handler.setBlendInDurationNext(ITEM_KEEP_LOOP_BLEND_SECONDS);
            handler.playAtTimeWithBlendFromCurrent(keepClip, speedMultiplier, false, keepStartTime);
        }
        ACTIVE_CLIPS.put(arm, keepClip);
        ACTIVE_TYPES.put(arm, type);
        KEEP_LOOP_ACTIVE_ENTRY.put(arm, clipEntry);
        KEEP_LOOP_ACTIVE_NAME.put(arm, keepName);
        return true;
    }

    /**
     * Filters by normalized type, item list and stable world triggers. The candidate with the most
     * configured triggers wins; trigger-free candidates are used only when no triggered one
     * passes. On equal scores the earlier entry in the list is kept.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(BedrockItemDefinition def, ItemStack stack, String type,
            Minecraft client, HumanoidArm arm) {
        if (def == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String normalized = normalizeType(type);
        PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
        int bestTriggeredScore = -1;
        PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
        int bestFallbackScore = -1;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!matchesRequestedType(normalized, normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty()) {
                if (!BedrockItemSystem.matchesItemList(stack, entry.items)) {
                    continue;
                }
            }
            // Every candidate is checked here, so grace counters for triggers may advance even for
            // entries that end up not being chosen.
            if (!matchesWorldTriggersStable(entry, client, arm)) {
                continue;
            }
            int score = triggerSpecificityScore(entry);
            if (score > 0) {
                if (score > bestTriggeredScore) {
                    bestTriggeredScore = score;
                    bestTriggered = entry;
                }
            } else if (score > bestFallbackScore) {
                bestFallbackScore = score;
                bestFallback = entry;
            }
        }
        return bestTriggered != null ? bestTriggered : bestFallback;
    }

    /**
     * Field precedence is animation, then name, then var_1; each value is trimmed, and blank
     * values are skipped.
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

    /**
     * Takes the primary or secondary handler time when the idle clip is playing there. Otherwise
     * the stored time advances by the step; for example, a looping idle 2.0 s long at 1.98
     * advances to 0.03.
     */
    private static float updateIdleTime(HumanoidArm arm, PoseHandler handler, AnimationClip idleClip, float baseDeltaSeconds) {
        if (idleClip == null) {
            IDLE_CLIPS.remove(arm);
            IDLE_TIMES.remove(arm);
            return 0.0F;
        }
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
            float delta = baseDeltaSeconds;
            idleTime = advanceLoopTime(idleClip, idleTime, delta);
        }
        IDLE_TIMES.put(arm, idleTime);
        return idleTime;
    }

    /**
     * The idle clip runs as a secondary overlay only under a different primary clip. It is set
     * only when not already present, so its time is not reset on every tick.
     */
    private static void syncIdleOverlay(PoseHandler handler, HumanoidArm arm, AnimationClip idleClip,
            float idleTime, AnimationClip primaryClip) {
        if (handler == null) {
            return;
        }
        if (idleClip == null || primaryClip == null || primaryClip == idleClip) {
            if (handler.getSecondaryClip() != null) {
                handler.clearSecondaryClip();
            }
            return;
        }
        if (handler.getSecondaryClip() != idleClip) {
            handler.setSecondaryClipAtTime(idleClip, arm, 1.0F, idleTime);
        }
    }

    /**
     * A zero or negative length gives 0. Looping clips wrap within the clip length, correcting
     * negative results, while non-looping clips clamp at the length.
     */
    private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0f) {
            return 0.0F;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            if (next < 0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Only mining, useItem and idle loop by default; the comparison is exact, so other spellings
     * fall to false.
     */
    private static boolean shouldLoop(String type) {
        if (type == null) {
            return false;
        }
        return "mining".equals(type) || "useItem".equals(type) || "idle".equals(type);
    }

    private static boolean isConsumeType(String type) {
        return TYPE_USE_DRINK.equals(type) || TYPE_USE_EAT.equals(type);
    }

    private static String resolveTypeWithFallback(ItemStack stack, String type) {
        // The requested type is used unchanged.
        return type;
    }

    /**
     * For example, " Hand_Out " and "hand-out" both become "handout", which lets config types
     * match however they are written.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * A lower-priority request is dropped while a higher one is pending; an equal or higher one
     * replaces it. For example, a pending attack (100) drops an incoming inspect (80).
     */
    private static void putForcedType(InteractionHand hand, String type, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        ForcedAction incoming = new ForcedAction(type, immediate);
        ForcedAction current = FORCED_TYPES.get(hand);
        if (current == null) {
            FORCED_TYPES.put(hand, incoming);
            return;
        }

        int currentPriority = forcedTypePriority(current.type);
        int incomingPriority = forcedTypePriority(incoming.type);
        if (incomingPriority > currentPriority) {
            FORCED_TYPES.put(hand, incoming);
            return;
        }
        if (incomingPriority == currentPriority) {
            // Same priority: the newer request replaces the older one.
            FORCED_TYPES.put(hand, incoming);
        }
    }

    /**
     * Input is normalized first; unlisted types get 40, which is above idle's 0 but below the
     * consume types.
     */
    private static int forcedTypePriority(String type) {
        String normalized = normalizeType(type);
        if ("attack".equals(normalized)) {
            return 100;
        }
        if ("triggerable".equals(normalized)) {
            return 90;
        }
        if ("inspect".equals(normalized)) {
            return 80;
        }
        if ("handout".equals(normalized)) {
            return 60;
        }
        if ("handin".equals(normalized)) {
            return 55;
        }
        if ("mining".equals(normalized)) {
            return 50;
        }
        if ("useitem".equals(normalized)) {
            return 45;
        }
        if ("usedrink".equals(normalized) || "useeat".equals(normalized)) {
            return 44;
        }
        if ("idle".equals(normalized)) {
            return 0;
        }

        return 40;
    }

    private static boolean matchesRequestedType(String requestedType, String entryType) {
        if (requestedType == null || entryType == null) {
            return false;
        }
        if (requestedType.equals(entryType)) {
            return true;
        }
        // Idle fallback is allowed to resolve to inwater clips.
        return "idle".equals(requestedType) && "inwater".equals(entryType);
    }

    /**
     * Counts how many of the six trigger fields are set, giving 0 to 6, so an entry with water and
     * time triggers (2) beats one with only biome (1).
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
     * An entry with no triggers matches even without a player or level. Otherwise every configured
     * trigger must pass, and an inwater-typed entry without in_water still requires water contact.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry,
            Minecraft client, HumanoidArm arm) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null && entry.inside_water == null
                && entry.block_detection == null && entry.weather_detection == null
                && entry.time_detection == null && entry.biome_detection == null) {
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
        String normalizedType = normalizeType(entry.type);
        if ("inwater".equals(normalizedType) && entry.in_water == null) {
            boolean implicitWaterContact = isInWaterContact(level, player);
            if (!implicitWaterContact) {
                return false;
            }
        }
        if (entry.in_water != null) {
            boolean inWater = isInWaterContact(level, player);
            if (entry.in_water.booleanValue() != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.m_204029_(FluidTags.f_13131_);
            // Grace applies only when inside_water is wanted true: once refilled to 4, up to four
            // later failing evaluations still count as inside.
            if (Boolean.TRUE.equals(entry.inside_water) && arm != null) {
                int grace = INSIDE_WATER_GRACE_TICKS.getOrDefault(arm, 0);
                if (inside) {
                    grace = INSIDE_WATER_FALSE_GRACE_TICKS;
                } else if (grace > 0) {
                    grace--;
                    inside = true;
                }
                INSIDE_WATER_GRACE_TICKS.put(arm, grace);
            }
            if (entry.inside_water.booleanValue() != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level, player, arm)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, level, player.m_20183_())) {
            return false;
        }
        return entry.biome_detection == null || matchesBiome(entry.biome_detection, level, player.m_20183_());
    }

    /**
     * Only keep-looping entries get grace: a match refills the arm's counter to 6 and takes
     * ownership, after which up to six failing evaluations still pass. Other entries return the
     * raw result.
     */
    private static boolean matchesWorldTriggersStable(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client,
            HumanoidArm arm) {
        boolean matched = matchesWorldTriggers(entry, client, arm);
        if (arm == null || entry == null) {
            return matched;
        }
        if (entry.keep_looping == null || entry.keep_looping.isBlank()) {
            return matched;
        }
        boolean graceOwner = KEEP_LOOP_GRACE_ENTRY.get(arm) == entry;
        int grace = graceOwner ? KEEP_LOOP_FALSE_GRACE_TICKS_MAP.getOrDefault(arm, 0) : 0;
        if (matched) {
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, KEEP_LOOP_FALSE_GRACE_TICKS);
            KEEP_LOOP_GRACE_ENTRY.put(arm, entry);
            return true;
        }
        if (grace > 0) {
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, grace - 1);
            return true;
        }
        if (graceOwner) {
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, 0);
        }
        return false;
    }

    private static boolean isInWaterContact(Level level, Player player) {
        if (level == null || player == null) {
            return false;
        }
        // Beyond the player's own checks, 27 sample positions are tested: three heights (+0.05,
        // +0.6, +1.1) times a 3 by 3 grid offset by 0.3 on x and z.
        if (player.m_20069_() || player.m_204029_(FluidTags.f_13131_)) {
            return true;
        }
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        double[] ys = new double[] { y + 0.05D, y + 0.6D, y + 1.1D };
        double[] xs = new double[] { x, x - 0.3D, x + 0.3D };
        double[] zs = new double[] { z, z - 0.3D, z + 0.3D };
        for (double sampleY : ys) {
            for (double sampleX : xs) {
                for (double sampleZ : zs) {
                    BlockPos samplePos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                    if (level.m_6425_(samplePos).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, Level level, Player player,
            HumanoidArm arm) {
        if (weather == null || level == null) {
            return true;
        }
        // With a player, rain is checked at the block one above the player's feet and the block
        // above that, and thunder counts only where it also rains.
        boolean isRainingAt = level.m_46471_();
        boolean isThundering = level.m_46470_();
        if (player != null) {
            BlockPos pos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_());
            isRainingAt = level.m_46758_(pos) || level.m_46758_(pos.m_7494_());
            isThundering = level.m_46470_() && isRainingAt;
        }
        if (weather.raining != null) {
            boolean desired = weather.raining;
            boolean effectiveRaining = isRainingAt;
            // Only a raining=true requirement uses grace: seeing rain refills 100, and later dry
            // evaluations count down while still reporting rain.
            if (desired && arm != null) {
                int grace = RAIN_GRACE_TICKS.getOrDefault(arm, 0);
                if (isRainingAt) {
                    grace = RAIN_FALSE_GRACE_TICKS;
                } else if (grace > 0) {
                    grace--;
                    effectiveRaining = true;
                }
                RAIN_GRACE_TICKS.put(arm, grace);
            }
            if (desired != effectiveRaining) {
                return false;
            }
        }
        if (weather.thundering != null && weather.thundering.booleanValue() != isThundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !isRainingAt && !isThundering;
            if (weather.clear.booleanValue() != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * A range with two or more values overrides min and max, and a negative bound means unbounded.
     * With min 22000 and max 2000 the window wraps, so 23000 and 1000 match but 12000 does not.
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
        // The level time from m_46468_ is reduced modulo 24000 before comparing.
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
        return dayTime >= min || dayTime <= max;
    }

    /**
     * A blocks list wins over the single block field. A radius of r scans a cube of (2r+1)^3
     * positions around the offset centre, so radius 2 checks 125 blocks and returns on the first
     * hit.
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
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        BlockPos center = origin.m_7918_(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(level.m_8055_(center), targets);
        }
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
     * Same list, offset and cube-scan rules as block detection, but each position is tested
     * against biome ids and tags.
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
     * Entries starting with "#" are biome tags and others are biome ids; entries that do not parse
     * are skipped, and the first match returns true.
     */
    private static boolean matchesBiomeList(Level level, BlockPos pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Holder<Biome> holder = level.m_204166_(pos);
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
                TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_, tagId);
                if (holder.m_203656_(tag)) {
                    return true;
                }
            } else {
                ResourceLocation biomeId = ResourceLocation.m_135820_(trimmed);
                if (biomeId == null) {
                    continue;
                }
                ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, biomeId);
                if (holder.m_203565_(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain ids are compared as full strings after parsing; "#" entries test tag membership, and
     * unparsable entries are skipped.
     */
    private static boolean matchesBlockList(BlockState state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String current = id == null ? null : id.toString();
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
                TagKey<net.minecraft.world.level.block.Block> tag = TagKey
                        .m_203882_(Registries.f_256747_, tagId);
                if (state.m_204336_(tag)) {
                    return true;
                }
            } else {
                ResourceLocation match = ResourceLocation.m_135820_(trimmed);
                if (match == null) {
                    continue;
                }
                if (current != null && current.equals(match.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of resolveDesiredState: the type to play, an optional loop override (null defers to
     * shouldLoop) and whether to start now rather than wait for a blend-out.
     */
    private record ActionState(String type, Boolean loopOverride, boolean immediate) {
        private static final ActionState EMPTY = new ActionState(null, null, false);
    }

    /**
     * Pending one-shot request; its type decides which request is kept under forcedTypePriority.
     */
    private record ForcedAction(String type, boolean immediate) {
    }

    /**
     * Stored persistent request, returned on each tick until cleared.
     */
    private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
    }
}

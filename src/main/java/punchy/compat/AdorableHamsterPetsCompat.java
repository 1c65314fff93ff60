/*
 * Drives first-person pose clips and an in-hand hamster model from the state of a separately
 * loaded hamster mod, which is reached only through reflection that ensureReflectionReady resolves
 * once. tickClient runs each client tick: it compares copies of the three slot NBT tags with the
 * previous tick to spot mounts and dismounts, follows the mod's throw-queue and petting counters,
 * and plays clips through PunchyAnimationManager.POSE_HANDLER. tryRenderHamsterInGrip runs at
 * render time and reads the effects of the playing clips to decide whether, and in which arm, to
 * draw a cached dummy hamster and which state or triggered animation to force on it. Both entry
 * points share static fields and tick countdown timers.
 */
package punchy.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Static-only holder: every piece of tracking state is a static field with no synchronization,
 * written by tickClient and by the render path and read by both, so the two entry points must run
 * on the same thread.
 */
public final class AdorableHamsterPetsCompat {
    private static final boolean DEBUG_THROW_LOGS = true;

    /**
     * Mod id passed to the platform's isModLoaded check and used as the namespace of the two
     * entity ids compared against registry lookups.
     */
    private static final String MOD_ID = "adorablehamsterpets";
    private static final String CHANGE_TO_HAMSTER = "change_to_hamster";
    /**
     * Both prefixes must be followed by at least one more character to count, and the off prefix
     * itself begins with CHANGE_TO_HAMSTER_PREFIX, so every check for the plain prefix tests the
     * off prefix first or excludes it.
     */
    private static final String CHANGE_TO_HAMSTER_PREFIX = "change_to_hamster_";
    private static final String CHANGE_TO_HAMSTER_OFF_PREFIX = "change_to_hamster_off_";
    private static final String CHANGE_TO_ITEM = "change_to_item";
    /**
     * Default clip names used when neither hand's item carries a matching custom animation entry,
     * or when the configured clip cannot be resolved.
     */
    private static final String SHOULDER_MOUNT_ANIMATION = "adorable_cute_feat";
    private static final String SHOULDER_YEET_ANIMATION = "adorable_cute_feat2";
    /**
     * Type strings compared against config entry types through matchesType, which drops case,
     * underscores, hyphens and spaces, so an entry typed "Hamster-R-Shoulder" matches
     * TYPE_HAMSTER_RIGHT_SHOULDER; entries must normalize to these exact spellings.
     */
    private static final String TYPE_HAMSTER_RIGHT_SHOULDER = "hamster_r_shoulder";
    private static final String TYPE_HAMSTER_LEFT_SHOULDER = "hamster_l_shoulder";
    private static final String TYPE_HAMSTER_HEAD = "hamster_head";
    private static final String TYPE_HAMSTER_YEET = "hamster_yeet";
    private static final String TYPE_HAMSTER_THROW_RIGHT_SOULDER = "hamster_throw_right_soulder";
    private static final String TYPE_HAMSTER_THROW_LEFT_SOULDER = "hamster_throw_left_soulder";
    private static final String TYPE_HAMSTER_THROW_HEAD = "hamster_throw_head";
    private static final String TYPE_HAMSTER_PET = "hamster_pet";
    private static final String TYPE_HAMSTER_DISMOUNT = "hamster_dismount";
    /**
     * Generic type consulted by resolveShoulderMountAnimationName when no slot-specific entry
     * exists.
     */
    private static final String TYPE_USE_ITEM = "useitem";

    /**
     * Compared with the registry key of an entity's type to recognise real hamsters and the mod's
     * thrown-hamster projectile, and used to create dummy hamster entities.
     */
    private static final ResourceLocation HAMSTER_ID = new ResourceLocation(MOD_ID, "hamster");
    private static final ResourceLocation HAMSTER_PROJECTILE_ID = new ResourceLocation(MOD_ID, "hamster_projectile");

    /**
     * Uniform scale applied to the pose stack before the dummy is drawn in the hand.
     */
    private static final float HAMSTER_SCALE = 0.55F;
    /**
     * Horizontal velocity written to the dummy on each render when no movement token asks for
     * another speed; run and sprint tokens use 0.06 and 0.10, and any other non-empty token uses
     * zero.
     */
    private static final double WALK_SPEED = 0.03;
    /**
     * Number of ticks activeTransitHamster is kept after a mount or throw charge before tickClient
     * may clear it.
     */
    private static final int TRANSIT_HOLD_TICKS = 30;

    /**
     * Availability is computed on the first call only and then cached for the life of the class.
     */
    private static boolean availabilityChecked;
    private static boolean available;

    /**
     * Reflection setup is attempted until it succeeds or fails once; after a failure
     * reflectionFailed stops every later attempt.
     */
    private static boolean reflectionReady;
    private static boolean reflectionFailed;

    /**
     * Constants of the mod's slot enum; they are compared by identity in the slot-type resolvers
     * and used as keys of gripRenderDummies.
     */
    private static Object rightShoulderSlot;
    private static Object leftShoulderSlot;
    private static Object headSlot;

    /**
     * Reflective handles filled by ensureReflectionReady; only getShoulderHamsterMethod,
     * hamsterStateFromNbtMethod and applyHamsterStateMethod are required, so every other handle
     * may be null and each caller checks before invoking.
     */
    private static Method getShoulderHamsterMethod;
    private static Method getMountOrderQueueMethod;
    private static Method getNextHamsterToDismountDataMethod;
    private static Method getClientHamsterStateMethod;
    private static Method hamsterStateFromNbtMethod;
    private static Method hamsterStateToNbtMethod;
    private static Method saveToHamsterStateMethod;
    private static Method applyHamsterStateMethod;
    private static Method updateDummyStateMethod;
    private static Method setShoulderPetMethod;
    private static Method setSittingMethod;
    private static Method setBeggingMethod;
    private static Method setSleepingMethod;
    private static Method setKnockedOutMethod;
    private static Method setSulkingMethod;
    private static Method setTauntingMethod;
    private static Method setPresentingItemMethod;
    private static Method setOreTargetAboveMethod;
    private static Method setCelebratingDiamondMethod;
    private static Method setActiveCustomGoalDebugNameMethod;
    private static Method setCurrentDeepSleepAnimIdMethod;
    private static Method setDozingPhaseMethod;
    private static Method setHamsterFlagMethod;
    private static Method triggerAnimMethod;
    private static Method stopTriggeredAnimMethod;
    private static Method isLureItemMethod;
    private static Method getAnimatableInstanceCacheMethod;
    private static Method hamsterGetItemsMethod;
    private static Method getManagerForIdMethod;
    private static Method updatedAtMethod;

    /**
     * Static and instance fields read or written reflectively; CLEANING_FLAG and BEGGING_FLAG hold
     * int flag ids passed to setHamsterFlag.
     */
    private static Field lastRenderTimeField;
    private static Field cleaningFlagField;
    private static Field beggingFlagField;
    private static Field throwIsQueuingField;
    private static Field throwQueueTicksField;
    private static Field throwQueueRequiredTicksField;
    private static Field clientPettingTicksField;
    private static Field petHamsterKeyBindingField;
    private static Field playerPettingHamsterField;
    private static Field playerPettingTimerField;
    /**
     * Key binding accessors cached lazily and looked up again whenever their declaring class
     * differs from the runtime class of the binding being queried.
     */
    private static Method keyBindingIsDownMethod;
    private static Method keyBindingConsumeClickMethod;
    private static Method keyBindingGetKeyMethod;
    /**
     * Physical key state from the previous tick, used for press-edge detection in
     * isPetHamsterKeyJustPressed.
     */
    private static boolean lastPetHamsterPhysicalDown;

    /**
     * Renderer instance created with a null parent; it only serves as the receiver for
     * applyHamsterState and updateDummyState calls.
     */
    private static Object shoulderRendererInstance;

    /**
     * The player these snapshots belong to; a change of player reseeds the snapshots instead of
     * reporting mounts.
     */
    private static UUID trackedPlayerUuid;
    /**
     * Copies of each slot's hamster NBT from the previous tick; an empty tag means the slot was
     * free.
     */
    private static CompoundTag previousRightShoulder = new CompoundTag();
    private static CompoundTag previousLeftShoulder = new CompoundTag();
    private static CompoundTag previousHead = new CompoundTag();

    /**
     * Hamster NBT drawn in the hand during a mount or throw, the slot it came from, and the ticks
     * left before it may be dropped.
     */
    private static CompoundTag activeTransitHamster = new CompoundTag();
    private static Object activeTransitLocation;
    private static int activeTransitTicks;
    /**
     * Hand that held the lure item when the last mount was seen; the throw, dismount and petting
     * clips try this hand first.
     */
    private static InteractionHand lastLureHand = InteractionHand.MAIN_HAND;

    /**
     * Dismount seen while a throw charge was active; tickClient keeps watching for the thrown
     * projectile until the countdown ends.
     */
    private static Object pendingYeetLocation;
    private static int pendingYeetTicks;

    /**
     * Throw-queue flag and tick count from the previous tick, used to detect when queuing starts
     * and ends.
     */
    private static boolean lastThrowQueued;
    private static int lastThrowQueueTicks;
    private static Object activeThrowLocation;
    /**
     * True from the start of a charge clip until a release, abort or mount resolves it.
     */
    private static boolean throwChargeActive;
    /**
     * Petting edge tracking: previous petting flag, name of the petting clip last played, and
     * previous states of the two mouse-action bindings and the pet key.
     */
    private static boolean lastPettingActive;
    private static String lastPettingClipName = "";
    private static boolean lastAttackKeyDown;
    private static boolean lastUseKeyDown;
    private static boolean lastPetHamsterKeyDown;
    /**
     * While positive, updatePettingAnimation only counts down, so the release of a cancel press
     * cannot immediately restart petting.
     */
    private static int pettingCancelSuppressTicks;
    private static final int PETTING_CANCEL_SUPPRESS_TICKS = 8;
    /**
     * Fraction of the petting clip's length below which losing the petting state counts as a
     * cancel rather than the clip ending on its own.
     */
    private static final float PETTING_NATURAL_END_PROGRESS_THRESHOLD = 0.9F;
    /**
     * Ticks left to wait for the thrown projectile after the queue was released with enough
     * charge; reaching zero plays the abort clip.
     */
    private static int throwOutcomeWaitTicks;
    private static final int THROW_OUTCOME_TIMEOUT_TICKS = 8;

    /**
     * Ticks until triggered dummy animations are stopped and dummies discarded after a release or
     * abort.
     */
    private static int postReleaseCleanupTicks;
    private static final int POST_RELEASE_CLEANUP_DELAY_TICKS = 6;
    /**
     * While positive, tryRenderHamsterInGrip ignores state tokens from the clip timeline.
     */
    private static int suppressTimelineStateTicks;
    private static final int SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS = 12;
    /**
     * While positive, the timeline lifecycle does not stop the last triggered animation and the
     * same animation name is not retriggered.
     */
    private static int preserveTriggeredAnimTicks;
    private static final int PRESERVE_TRIGGERED_ANIM_TRANSITION_TICKS = 14;

    /**
     * Snapshot of a real hamster being aimed at or petted, drawn in the offhand by off-prefixed
     * effects; it expires after OFFHAND_PROXY_STATE_TTL ticks without an off-prefixed effect, and
     * entity id -1 means no entity to refresh from.
     */
    private static CompoundTag offhandProxyHamsterState = new CompoundTag();
    private static int offhandProxyHamsterStateTicks;
    private static final int OFFHAND_PROXY_STATE_TTL = 40;
    private static int offhandProxyHamsterEntityId = -1;
    /**
     * Set while petting so the proxy follows the petted hamster instead of whatever the player
     * currently aims at.
     */
    private static boolean lockOffhandProxyDuringPetting;

    /**
     * Deduplication state for triggered hamster animations: the key last fired, the clip and time
     * seen last, and the animation name that may need stopping.
     */
    private static String lastTimelineTriggerToken = "";
    private static AnimationClip lastTimelineClipRef;
    private static float lastTimelineClipTime = -1.0F;
    private static String lastTimelineTriggeredAnimName = "";

    /**
     * One dummy hamster entity per slot enum constant, reused across frames and emptied by
     * resetAllGripDummies and resetTracking.
     */
    private static final Map<Object, Entity> gripRenderDummies = new HashMap<>();

    private AdorableHamsterPetsCompat() {
    }

    /**
     * Order matters: throw-queue handling runs before the slot comparison, so a charge started
     * this tick sets throwChargeActive before a same-tick dismount chooses between waiting and the
     * plain dismount clip.
     */
    public static void tickClient(Minecraft client) {
        // Any missing prerequisite wipes tracking so stale snapshots cannot produce a false mount
        // or dismount once the mod or player becomes available.
        if (!isAvailable() || !ensureReflectionReady() || client == null) {
            resetTracking();
            return;
        }

        LocalPlayer player = client.f_91074_;
        if (player == null || client.f_91073_ == null) {
            resetTracking();
            return;
        }

        // getShoulderHamster returns a copy or an empty tag, never null, so these can be stored
        // directly as the next snapshots.
        UUID playerUuid = player.m_20148_();
        CompoundTag currentRight = getShoulderHamster(player, rightShoulderSlot);
        CompoundTag currentLeft = getShoulderHamster(player, leftShoulderSlot);
        CompoundTag currentHead = getShoulderHamster(player, headSlot);

        // On the first tick for a player the snapshots are only seeded and the method returns, so
        // hamsters already mounted are not reported as new mounts.
        if (trackedPlayerUuid == null || !trackedPlayerUuid.equals(playerUuid)) {
            trackedPlayerUuid = playerUuid;
            previousRightShoulder = copyTag(currentRight);
            previousLeftShoulder = copyTag(currentLeft);
            previousHead = copyTag(currentHead);
            activeTransitHamster = new CompoundTag();
            activeTransitTicks = 0;
            lastThrowQueued = false;
            lastThrowQueueTicks = 0;
            activeThrowLocation = null;
            throwChargeActive = false;
            throwOutcomeWaitTicks = 0;
            postReleaseCleanupTicks = 0;
            return;
        }

        updateThrowQueueAnimations(client, player, currentRight, currentLeft, currentHead);

        updatePettingAnimation(client, player);

        Object mountedLocation = null;
        Object dismountedLocation = null;
        // Slots are examined right, left, head; the first newly occupied slot wins, and once a
        // mount is found later slots are not checked for dismounts even though all snapshots are
        // overwritten below.
        CompoundTag mountedHamster = newlyOccupied(currentRight, previousRightShoulder);
        if (mountedHamster != null) {
            mountedLocation = rightShoulderSlot;
        } else if (becameEmpty(currentRight, previousRightShoulder)) {
            dismountedLocation = rightShoulderSlot;
        }

        if (mountedHamster == null) {
            mountedHamster = newlyOccupied(currentLeft, previousLeftShoulder);
            if (mountedHamster != null) {
                mountedLocation = leftShoulderSlot;
            } else if (dismountedLocation == null && becameEmpty(currentLeft, previousLeftShoulder)) {
                dismountedLocation = leftShoulderSlot;
            }
        }

        if (mountedHamster == null) {
            mountedHamster = newlyOccupied(currentHead, previousHead);
            if (mountedHamster != null) {
                mountedLocation = headSlot;
            } else if (dismountedLocation == null && becameEmpty(currentHead, previousHead)) {
                dismountedLocation = headSlot;
            }
        }

        // Snapshots are refreshed whatever happened, so each transition is reported on exactly one
        // tick.
        previousRightShoulder = copyTag(currentRight);
        previousLeftShoulder = copyTag(currentLeft);
        previousHead = copyTag(currentHead);

        // A mount cancels any pending yeet and any running throw charge and holds the new hamster
        // in the hand for TRANSIT_HOLD_TICKS.
        if (mountedHamster != null) {
            activeTransitHamster = mountedHamster;
            activeTransitLocation = mountedLocation;
            activeTransitTicks = TRANSIT_HOLD_TICKS;
            playShoulderMountAnimation(client, player, mountedLocation);
            pendingYeetLocation = null;
            pendingYeetTicks = 0;
            throwChargeActive = false;
            throwOutcomeWaitTicks = 0;
        } else if (dismountedLocation != null) {
            if (isPettingAnimationActive()) {
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else if (isHamsterProjectileNearby(player)) {
                playShoulderYeetAnimation(client, player, dismountedLocation);
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else if (throwChargeActive) {
                pendingYeetLocation = dismountedLocation;
                pendingYeetTicks = THROW_OUTCOME_TIMEOUT_TICKS;
            } else {
                playShoulderThrowPhaseAnimation(client, player, dismountedLocation, "dismount");
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
            }
        } else if (activeTransitTicks > 0) {
            activeTransitTicks--;
        } else if (isItemEffectActive(HumanoidArm.RIGHT)
                || isItemEffectActive(HumanoidArm.LEFT)
                || (!isGripEffectActive(HumanoidArm.RIGHT) && !isGripEffectActive(HumanoidArm.LEFT))) {
            activeTransitHamster = new CompoundTag();
            activeTransitLocation = null;
            activeTransitTicks = 0;
        }

        // A deferred dismount is resolved each tick: the yeet clip plays as soon as the projectile
        // appears, otherwise the countdown runs out and the location is forgotten without any
        // clip.
        if (pendingYeetTicks > 0) {
            if (isHamsterProjectileNearby(player)) {
                playShoulderYeetAnimation(client, player, pendingYeetLocation);
                pendingYeetLocation = null;
                pendingYeetTicks = 0;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
            } else {
                pendingYeetTicks--;
                if (pendingYeetTicks <= 0) {
                    pendingYeetLocation = null;
                }
            }
        }

        // With 8 ticks after a charged release and no projectile or dismount, the eighth tick
        // plays the abort clip for the charge location and ends the charge.
        if (throwChargeActive && throwOutcomeWaitTicks > 0) {
            throwOutcomeWaitTicks--;
            if (throwOutcomeWaitTicks <= 0) {
                if (activeThrowLocation != null) {
                    playShoulderThrowAbortAnimation(client, player, activeThrowLocation);
                }
                throwChargeActive = false;
                activeThrowLocation = null;
            }
        }

        // The cleanup fires on the tick the countdown reaches zero, after
        // POST_RELEASE_CLEANUP_DELAY_TICKS ticks, discarding dummies so the next render builds
        // fresh ones.
        if (postReleaseCleanupTicks > 0) {
            postReleaseCleanupTicks--;
            if (postReleaseCleanupTicks == 0) {
                stopLastTimelineTriggeredAnimationOnAllDummies();
                clearTimelineTriggerState();
                resetAllGripDummies();
            }
        }

        if (suppressTimelineStateTicks > 0) {
            suppressTimelineStateTicks--;
        }
        if (preserveTriggeredAnimTicks > 0) {
            preserveTriggeredAnimTicks--;
        }

        // The proxy snapshot is refreshed first; its TTL only counts down while no off-prefixed
        // effect is playing, so an effect that keeps running keeps the snapshot alive.
        refreshOffhandProxyHamsterState(player);
        boolean offOnlyActiveNow = hasAnyOffPrefixedEffectActive();
        if (!offOnlyActiveNow && offhandProxyHamsterStateTicks > 0) {
            offhandProxyHamsterStateTicks--;
            if (offhandProxyHamsterStateTicks <= 0) {
                offhandProxyHamsterState = new CompoundTag();
                offhandProxyHamsterEntityId = -1;
            }
        }
    }

    /**
     * Reports the mod's client petting counter being positive, after the same availability and
     * reflection gates as the tick.
     */
    public static boolean isPettingFeedbackActive(Minecraft client) {
        if (!isAvailable() || !ensureReflectionReady() || client == null) {
            return false;
        }

        return isClientPettingActive();
    }

    /**
     * Returns true only after drawing the dummy hamster for the given arm; each early return
     * declines without touching the pose stack.
     */
    public static boolean tryRenderHamsterInGrip(
            AbstractClientPlayer player,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float partialTicks
    ) {
        if (!isAvailable() || !ensureReflectionReady() || player == null || arm == null || poseStack == null || buffer == null) {
            return false;
        }

        // Off-only mode means an off-prefixed effect is active and no plain change_to_hamster
        // effect is active on either arm.
        boolean offOnlyActive = isOffOnlyGripActiveNow();
        if (!isGripEffectActive(arm)) {
            return false;
        }

        // In off-only mode the proxy is drawn solely on the player's offhand arm, whatever arm the
        // clip drives.
        if (offOnlyActive && !isPlayerOffhandArm(player, arm)) {
            return false;
        }

        if (!offOnlyActive && isItemEffectActive(arm)) {
            return false;
        }

        // Runs before the state is resolved so a stopped, switched or rewound clip stops the
        // previously triggered dummy animation before any new trigger.
        refreshTimelineTriggerLifecycle();

        Entity entity = null;
        // Off-only mode draws the proxy snapshot of an aimed-at or petted hamster through the
        // dummy of the offhand-side shoulder slot, and declines when no snapshot or dummy exists.
        if (offOnlyActive) {
            if (offhandProxyHamsterState != null && !offhandProxyHamsterState.m_128456_()) {
                Object offhandSlot = resolvePlayerOffhandSlot();
                if (offhandSlot != null) {
                    entity = getTransitDummy(player, offhandProxyHamsterState, offhandSlot);
                }
            }
            if (entity == null) {
                return false;
            }
        }

        if (!offOnlyActive) {
            entity = resolveRenderEntity(player);
        }
        if (entity == null) {
            return false;
        }

        // During the post-release window a null request makes applyRequestedHamsterState clear
        // forced flags and the trigger deduplication, and no timeline trigger is applied.
        RequestedHamsterState requestedState = resolveRequestedHamsterState(arm);
        if (suppressTimelineStateTicks > 0) {
            requestedState = null;
        }
        // Steps run in this order: velocity and rotation from the token, then forced state flags,
        // then the latest reached timeline trigger; the later steps overwrite what
        // resolveRenderEntity set.
        updateTransitState(entity, player, requestedState == null ? null : requestedState.token);
        applyRequestedHamsterState(entity, requestedState);
        applyReachedTimelineHamsterTrigger(entity,
                requestedState == null ? null : requestedState.clip,
                requestedState == null ? null : requestedState.clipArm,
                requestedState == null ? 0.0F : requestedState.clipTime,
                arm);
        applyShaderMultipassAnimationFix(entity, partialTicks);

        // The model is drawn at the pose stack origin, turned by 180 degrees and scaled by
        // HAMSTER_SCALE, inside a push and pop pair so the caller's transform is restored.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85841_(HAMSTER_SCALE, HAMSTER_SCALE, HAMSTER_SCALE);
        Minecraft.m_91087_().m_91290_()
                .m_114384_(entity, 0.0, 0.0, 0.0, 0.0F, partialTicks, poseStack, buffer, combinedLight);
        poseStack.m_85849_();
        return true;
    }

    /**
     * Records the lure hand before any clip lookup, so later throw and petting clips use this hand
     * even when no mount clip is found.
     */
    private static void playShoulderMountAnimation(Minecraft client, LocalPlayer player, Object mountedLocation) {
        InteractionHand hand = resolveLureHand(player);
        lastLureHand = hand == null ? InteractionHand.MAIN_HAND : hand;

        String animationName = resolveShoulderMountAnimationName(player, hand, mountedLocation);

        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, hand);
        // Falls back to the default mount clip name only when a configured name fails to resolve;
        // if that fails too, nothing plays.
        if (clip == null && !SHOULDER_MOUNT_ANIMATION.equals(animationName)) {
            clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_MOUNT_ANIMATION, client, hand);
        }
        if (clip == null) {
            return;
        }

        // Shared play sequence: record the source hand, make the arm for that hand active, then
        // play at the clip's speed multiplier with its own hold-on-last-frame setting.
        PunchyAnimationManager.setSourceHand(client, hand);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * Plays the release clip once a thrown hamster is confirmed; the starting hand is the one
     * remembered from the last mount.
     */
    private static void playShoulderYeetAnimation(Minecraft client, LocalPlayer player, Object dismountedLocation) {
        InteractionHand preferredHand = lastLureHand == null ? InteractionHand.MAIN_HAND : lastLureHand;
        String animationName = resolveShoulderYeetAnimationName(player, preferredHand, dismountedLocation, "release");
        if (animationName == null || animationName.isBlank()) {
            return;
        }

        // The three release timers are set before the clip lookup, so cleanup and timeline
        // suppression are scheduled even when no clip resolves.
        preserveTriggeredAnimTicks = PRESERVE_TRIGGERED_ANIM_TRANSITION_TICKS;
        postReleaseCleanupTicks = POST_RELEASE_CLEANUP_DELAY_TICKS;
        suppressTimelineStateTicks = SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS;

        // Lookup order: configured name in the preferred hand, the same name in the offhand, then
        // the default yeet name in each hand in turn; sourceHand follows whichever lookup
        // succeeded.
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, preferredHand);
        InteractionHand sourceHand = preferredHand;
        if (clip == null && preferredHand != InteractionHand.OFF_HAND) {
            clip = PunchyAnimationManager.resolveNamedClip(animationName, client, InteractionHand.OFF_HAND);
            if (clip != null) {
                sourceHand = InteractionHand.OFF_HAND;
            }
        }
        if (clip == null && !SHOULDER_YEET_ANIMATION.equals(animationName)) {
            clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_YEET_ANIMATION, client, preferredHand);
            if (clip == null && preferredHand != InteractionHand.OFF_HAND) {
                clip = PunchyAnimationManager.resolveNamedClip(SHOULDER_YEET_ANIMATION, client, InteractionHand.OFF_HAND);
                if (clip != null) {
                    sourceHand = InteractionHand.OFF_HAND;
                }
            }
        }
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, sourceHand);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    private static void playShoulderThrowChargeAnimation(Minecraft client, LocalPlayer player, Object throwLocation) {
        playShoulderThrowPhaseAnimation(client, player, throwLocation, "charge");
    }

    /**
     * Passes the phase as "abbort", which resolveThrowAnimationName accepts next to "abort"; it
     * also ends the preserve window and stops and forgets the last triggered animation on every
     * dummy at once.
     */
    private static void playShoulderThrowAbortAnimation(Minecraft client, LocalPlayer player, Object throwLocation) {
        playShoulderThrowPhaseAnimation(client, player, throwLocation, "abbort");
        preserveTriggeredAnimTicks = 0;
        postReleaseCleanupTicks = POST_RELEASE_CLEANUP_DELAY_TICKS;
        suppressTimelineStateTicks = SUPPRESS_TIMELINE_AFTER_RELEASE_TICKS;
        stopLastTimelineTriggeredAnimationOnAllDummies();
        clearTimelineTriggerState();
    }

    /**
     * Plays the charge, abort or dismount clip for a slot; unlike the release path it only falls
     * back between hands and never to the default yeet name.
     */
    private static void playShoulderThrowPhaseAnimation(Minecraft client, LocalPlayer player, Object throwLocation, String phase) {
        if (client == null || player == null || phase == null || phase.isBlank()) {
            return;
        }
        InteractionHand preferredHand = lastLureHand == null ? InteractionHand.MAIN_HAND : lastLureHand;
        String animationName = resolveShoulderYeetAnimationName(player, preferredHand, throwLocation, phase);
        if (animationName == null || animationName.isBlank()) {
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(animationName, client, preferredHand);
        InteractionHand sourceHand = preferredHand;
        if (clip == null && preferredHand != InteractionHand.OFF_HAND) {
            clip = PunchyAnimationManager.resolveNamedClip(animationName, client, InteractionHand.OFF_HAND);
            if (clip != null) {
                sourceHand = InteractionHand.OFF_HAND;
            }
        }
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, sourceHand);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * Lookup order for the hand's item: entry typed for the mounted slot, then an entry typed
     * useitem, then the default. Example: mounting on the left shoulder with entries useitem to a
     * and hamster_l_shoulder to b returns b.
     */
    private static String resolveShoulderMountAnimationName(LocalPlayer player, InteractionHand hand, Object mountedLocation) {
        if (player == null || hand == null) {
            return SHOULDER_MOUNT_ANIMATION;
        }

        // Examines only the item in the resolved lure hand; an empty stack or one without custom
        // entries yields the default name.
        ItemStack stack = hand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        if (stack == null || stack.m_41619_()) {
            return SHOULDER_MOUNT_ANIMATION;
        }

        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return SHOULDER_MOUNT_ANIMATION;
        }

        String preferredSlotType = resolveShoulderSlotType(mountedLocation);
        if (!preferredSlotType.isEmpty()) {
            String specific = resolveAnimationNameByType(entries, preferredSlotType);
            if (specific != null && !specific.isBlank()) {
                return specific;
            }
        }

        String legacyUseItem = resolveAnimationNameByType(entries, TYPE_USE_ITEM);
        if (legacyUseItem != null && !legacyUseItem.isBlank()) {
            return legacyUseItem;
        }
        return SHOULDER_MOUNT_ANIMATION;
    }

    /**
     * For each hand, preferred first: the dismount-typed entry when the phase is dismount, then
     * the slot throw entry for this phase, then a hamster_yeet entry. If both hands fail, the
     * dismount phase returns the literal hamster_dismount type string as the clip name and other
     * phases the default yeet clip.
     */
    private static String resolveShoulderYeetAnimationName(LocalPlayer player,
                                                           InteractionHand preferredHand,
                                                           Object dismountedLocation,
                                                           String phase) {
        if (player == null) {
            return SHOULDER_YEET_ANIMATION;
        }

        boolean dismountPhase = "dismount".equalsIgnoreCase(phase);
        String slotThrowType = resolveThrowSlotType(dismountedLocation);
        String resolved;
        ItemStack preferredStack = preferredHand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        // The dismount-typed entry is consulted only for the dismount phase and takes precedence
        // over slot throw entries.
        if (dismountPhase && (resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_DISMOUNT)) != null && !resolved.isBlank()) {
            return resolved;
        }
        resolved = resolveThrowAnimationName(preferredStack, slotThrowType, phase);
        if (resolved == null || resolved.isBlank()) {
            resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_YEET);
        }
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }

        // The other hand is tried with the same three-step order only when the preferred hand
        // produced nothing.
        InteractionHand otherHand = preferredHand == InteractionHand.OFF_HAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack otherStack = otherHand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        if (dismountPhase && (resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_DISMOUNT)) != null && !resolved.isBlank()) {
            return resolved;
        }
        resolved = resolveThrowAnimationName(otherStack, slotThrowType, phase);
        if (resolved == null || resolved.isBlank()) {
            resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_YEET);
        }
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        if (dismountPhase) {
            return TYPE_HAMSTER_DISMOUNT;
        }
        return SHOULDER_YEET_ANIMATION;
    }

    /**
     * Maps a slot constant to its throw type by identity; null or unknown slots give an empty
     * type, which resolveThrowAnimationName rejects.
     */
    private static String resolveThrowSlotType(Object location) {
        if (location == null) {
            return "";
        }
        if (location == rightShoulderSlot) {
            return TYPE_HAMSTER_THROW_RIGHT_SOULDER;
        }
        if (location == leftShoulderSlot) {
            return TYPE_HAMSTER_THROW_LEFT_SOULDER;
        }
        if (location == headSlot) {
            return TYPE_HAMSTER_THROW_HEAD;
        }
        return "";
    }

    /**
     * Only the first entry whose type matches decides: its phase-specific field if non-blank,
     * otherwise its general clip name; later matching entries are never read. A phase such as
     * dismount, which has no field, falls through to the general name.
     */
    private static String resolveThrowAnimationName(ItemStack stack, String throwType, String phase) {
        if (stack == null || throwType == null || throwType.isBlank() || phase == null || phase.isBlank()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || !matchesType(entry.type, throwType)) {
                continue;
            }
            String clipName;
            switch (phase.toLowerCase(Locale.ROOT)) {
                case "charge" -> clipName = trimToNull(entry.charge);
                case "release" -> clipName = trimToNull(entry.release);
                // The abbort field wins over abort whenever it is non-null, even when it trims to
                // nothing.
                case "abort", "abbort" -> clipName = trimToNull(entry.abbort != null ? entry.abbort : entry.abort);
                default -> clipName = null;
            }
            if (clipName != null) {
                return clipName;
            }
            return resolveAnimationName(entry);
        }
        return null;
    }

    /**
     * Turns null, empty or whitespace-only input into null and otherwise returns the trimmed text.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Example: "Hamster-Throw Head" and "hamster_throw_head" both normalise to "hamsterthrowhead"
     * and match; null on either side never matches.
     */
    private static boolean matchesType(String actualType, String targetType) {
        if (actualType == null || targetType == null) {
            return false;
        }
        String normalizedType = actualType.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        String normalizedTarget = targetType.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        return normalizedType.equals(normalizedTarget);
    }

    private static String resolveShoulderSlotType(Object mountedLocation) {
        if (mountedLocation == null) {
            return "";
        }
        if (mountedLocation == rightShoulderSlot) {
            return TYPE_HAMSTER_RIGHT_SHOULDER;
        }
        if (mountedLocation == leftShoulderSlot) {
            return TYPE_HAMSTER_LEFT_SHOULDER;
        }
        if (mountedLocation == headSlot) {
            return TYPE_HAMSTER_HEAD;
        }
        return "";
    }

    /**
     * Returns the first non-blank name among entries of the target type, skipping matching entries
     * that name no clip.
     */
    private static String resolveAnimationNameByType(List<PunchyTuningConfig.CustomAnimationEntry> entries, String targetType) {
        if (entries == null || entries.isEmpty() || targetType == null || targetType.isBlank()) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!matchesType(entry.type, targetType)) {
                continue;
            }
            String resolved = resolveAnimationName(entry);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Returns null for a null stack or an item with no custom animation entries.
     */
    private static String resolveAnimationNameForStackType(ItemStack stack, String targetType) {
        if (stack == null || targetType == null || targetType.isBlank()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return resolveAnimationNameByType(entries, targetType);
    }

    /**
     * Field priority: animation, name, clipName, clipId, clipKey; the first non-blank one is
     * returned trimmed.
     */
    private static String resolveAnimationName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.clipName != null && !entry.clipName.isBlank()) {
            return entry.clipName.trim();
        }
        if (entry.clipId != null && !entry.clipId.isBlank()) {
            return entry.clipId.trim();
        }
        if (entry.clipKey != null && !entry.clipKey.isBlank()) {
            return entry.clipKey.trim();
        }
        return null;
    }

    /**
     * Asks the mod's static lure check about the main-hand item first and the offhand item second;
     * no match or any reflective error yields the main hand.
     */
    private static InteractionHand resolveLureHand(LocalPlayer player) {
        if (player == null) {
            return InteractionHand.MAIN_HAND;
        }
        try {
            if (isLureItemMethod != null) {
                Object mainMatch = isLureItemMethod.invoke(null, player.m_21205_());
                if (mainMatch instanceof Boolean mainFlag && mainFlag) {
                    return InteractionHand.MAIN_HAND;
                }

                Object offMatch = isLureItemMethod.invoke(null, player.m_21206_());
                if (offMatch instanceof Boolean offFlag && offFlag) {
                    return InteractionHand.OFF_HAND;
                }
            }
        } catch (Throwable ignored) {
        }
        return InteractionHand.MAIN_HAND;
    }

    /**
     * Reports a free-to-occupied transition and returns a copy of the new tag; a slot that was
     * already occupied, even by a different hamster, is not a new mount.
     */
    private static CompoundTag newlyOccupied(CompoundTag current, CompoundTag previous) {
        if (current == null || current.m_128456_()) {
            return null;
        }
        if (previous != null && !previous.m_128456_()) {
            return null;
        }
        return copyTag(current);
    }

    /**
     * True only for an occupied-to-free transition; a swap between two hamsters is neither a mount
     * nor a dismount.
     */
    private static boolean becameEmpty(CompoundTag current, CompoundTag previous) {
        boolean currentEmpty = current == null || current.m_128456_();
        boolean previousOccupied = previous != null && !previous.m_128456_();
        return previousOccupied && currentEmpty;
    }

    /**
     * Searches a box built from the player's bounds with 5.0 for entities of the projectile type;
     * projectile instances count only if owned by this player, while other entities of that type
     * count regardless of owner.
     */
    private static boolean isHamsterProjectileNearby(AbstractClientPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return false;
        }

        AABB searchBox = player.m_20191_().m_82400_(5.0D);
        List<Entity> matches = player.m_9236_().m_6249_(player, searchBox, entity -> {
            if (entity == null) {
                return false;
            }
            ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (!HAMSTER_PROJECTILE_ID.equals(typeId)) {
                return false;
            }
            if (entity instanceof Projectile projectile) {
                Entity owner = projectile.m_19749_();
                return owner == player;
            }
            return true;
        });
        return !matches.isEmpty();
    }

    /**
     * Detects the start and end of the mod's throw queue from its static fields; the required tick
     * count defaults to 15 when the field is missing and is clamped to at least 1.
     */
    private static void updateThrowQueueAnimations(
            Minecraft client,
            LocalPlayer player,
            CompoundTag currentRight,
            CompoundTag currentLeft,
            CompoundTag currentHead
    ) {
        boolean isQueued = readStaticBoolean(throwIsQueuingField, false);
        int queueTicks = readStaticInt(throwQueueTicksField, 0);
        int requiredTicks = Math.max(1, readStaticInt(throwQueueRequiredTicksField, 15));

        // On queue start the next hamster to dismount is fetched; with no hamster or an active
        // cooldown the charge is not started and the last-state fields are still updated before
        // returning.
        if (isQueued && !lastThrowQueued) {
            CompoundTag queuedThrowHamster = getNextQueuedThrowHamsterData(player);
            if (queuedThrowHamster == null || queuedThrowHamster.m_128456_()) {
                activeThrowLocation = null;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
                lastThrowQueued = isQueued;
                lastThrowQueueTicks = queueTicks;
                return;
            }
            if (isThrowCooldownActive(player, queuedThrowHamster)) {
                activeThrowLocation = null;
                throwChargeActive = false;
                throwOutcomeWaitTicks = 0;
                lastThrowQueued = isQueued;
                lastThrowQueueTicks = queueTicks;
                return;
            }
            // Location comes from exact NBT equality with a current slot, else from
            // predictThrowLocation; the transit location is backfilled so the hand shows the
            // hamster from the slot being thrown.
            activeTransitHamster = queuedThrowHamster;
            activeTransitLocation = resolveThrowLocationFromNbt(queuedThrowHamster, currentRight, currentLeft, currentHead);
            activeTransitTicks = TRANSIT_HOLD_TICKS;
            activeThrowLocation = activeTransitLocation != null
                    ? activeTransitLocation
                    : predictThrowLocation(player, currentRight, currentLeft, currentHead);
            if (activeTransitLocation == null) {
                activeTransitLocation = activeThrowLocation;
            }
            if (activeThrowLocation != null) {
                playShoulderThrowChargeAnimation(client, player, activeThrowLocation);
                throwChargeActive = true;
                throwOutcomeWaitTicks = 0;
            }
        }

        // lastThrowQueueTicks holds the count from the tick before the queue ended. Example:
        // required 15, held 10 plays the abort clip; held 15 or more with a charge running starts
        // the projectile wait instead.
        if (!isQueued && lastThrowQueued) {
            if (activeThrowLocation != null) {
                if (lastThrowQueueTicks < requiredTicks) {
                    playShoulderThrowAbortAnimation(client, player, activeThrowLocation);
                    throwChargeActive = false;
                    throwOutcomeWaitTicks = 0;
                } else if (throwChargeActive) {
                    throwOutcomeWaitTicks = THROW_OUTCOME_TIMEOUT_TICKS;
                }
            }
            if (!throwChargeActive) {
                activeThrowLocation = null;
            }
        }

        lastThrowQueued = isQueued;
        lastThrowQueueTicks = queueTicks;
    }

    /**
     * Compares the hamster's throwCooldownEndTick long with the player's level time value; a
     * missing key means no cooldown.
     */
    private static boolean isThrowCooldownActive(LocalPlayer player, CompoundTag queuedThrowHamster) {
        if (player == null || player.m_9236_() == null || queuedThrowHamster == null) {
            return false;
        }
        if (!queuedThrowHamster.m_128441_("throwCooldownEndTick")) {
            return false;
        }
        long endTick = queuedThrowHamster.m_128454_("throwCooldownEndTick");
        return endTick > player.m_9236_().m_46467_();
    }

    /**
     * Both just-pressed checks run before any early return so their previous-state fields advance
     * every tick, including during the suppression window.
     */
    private static void updatePettingAnimation(Minecraft client, LocalPlayer player) {
        if (client != null && player != null) {
            boolean pettingActive = isClientPettingActive();
            AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            boolean petClipPlaying = isCurrentPettingClip(currentClip) && PunchyAnimationManager.POSE_HANDLER.isPlaying();
            boolean cancelClickJustPressed = isPettingCancelClickJustPressed(client);
            boolean petKeyJustPressed = isPetHamsterKeyJustPressed(client);
            // During suppression only the countdown runs; the proxy is cleared once neither
            // petting nor a petting clip is active.
            if (pettingCancelSuppressTicks > 0) {
                pettingCancelSuppressTicks--;
                if (!pettingActive && !(isCurrentPettingClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip())
                        && PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                    clearOffhandHamsterPetState();
                }
                lastPettingActive = pettingActive;
                return;
            }

            // Petting turning on starts the petting clip exactly once, on the rising edge.
            if (pettingActive && !lastPettingActive) {
                playPetHamsterAnimation(client, player);
                lastPettingActive = true;
                return;
            }

            // A fresh press of either mouse-action binding cancels petting only if petting was
            // active last tick or a petting clip is still playing.
            if (cancelClickJustPressed && (lastPettingActive || petClipPlaying)) {
                forceStopPettingAnimation(client);
                forceClearClientPettingFeedback();
                playPettingCancelDismountAnimation(client, player);
                clearOffhandHamsterPetState();
                lastPettingActive = false;
                return;
            }

            // A fresh pet key press while petting stops it, plays the dismount clip, and starts
            // the suppression window so the same key cannot restart petting on the next ticks.
            if (petKeyJustPressed && (pettingActive || lastPettingActive || petClipPlaying)) {
                forceStopPettingAnimation(client);
                forceClearClientPettingFeedback();
                playPettingCancelDismountAnimation(client, player);
                clearOffhandHamsterPetState();
                lastPettingActive = false;
                pettingCancelSuppressTicks = PETTING_CANCEL_SUPPRESS_TICKS;
                return;
            }

            if (!pettingActive && lastPettingActive && petKeyJustPressed) {
                forceStopPettingAnimation(client);
                forceClearClientPettingFeedback();
                playPettingCancelDismountAnimation(client, player);
                clearOffhandHamsterPetState();
            } else if (!pettingActive && lastPettingActive) {
                AnimationClip active = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
                boolean playingPetClip;
                playingPetClip = isCurrentPettingClip(active) && PunchyAnimationManager.POSE_HANDLER.isPlaying();
                if (playingPetClip) {
                    if (shouldTreatPettingDropAsExplicitCancel(active)) {
                        forceStopPettingAnimation(client);
                        forceClearClientPettingFeedback();
                        playPettingCancelDismountAnimation(client, player);
                        clearOffhandHamsterPetState();
                    }
                } else {
                    clearOffhandHamsterPetState();
                }
            }

            // Once petting is off and no petting clip plays, the proxy lock and snapshot are
            // released.
            if (!pettingActive && !lastPettingActive
                    && !(isCurrentPettingClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip())
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                clearOffhandHamsterPetState();
            }

            lastPettingActive = pettingActive;
            return;
        }

        // Without a client or player the petting state is reset, clearing the proxy only if
        // petting had been active.
        if (lastPettingActive) {
            clearOffhandHamsterPetState();
        }
        lastPettingActive = false;
        lastPettingClipName = "";
        lastAttackKeyDown = false;
        lastUseKeyDown = false;
        lastPetHamsterKeyDown = false;
    }

    /**
     * Reads the mod's static key binding field first; otherwise scans the options' keyMappings
     * array and returns the first mapping whose hint mentions the hamster mod and pet, else the
     * first hamster-related one.
     */
    private static KeyMapping resolvePetHamsterKeyMapping() {
        try {
            if (petHamsterKeyBindingField != null) {
                Object value = petHamsterKeyBindingField.get(null);
                if (value instanceof KeyMapping mapping) {
                    return mapping;
                }
            }
        } catch (Throwable ignored) {
        }

        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91066_ == null) {
            return null;
        }

        try {
            Field mappingsField = findField(client.f_91066_.getClass(), "keyMappings");
            if (mappingsField == null) {
                return null;
            }
            Object raw = mappingsField.get(client.f_91066_);
            if (!(raw instanceof KeyMapping[] mappings) || mappings.length == 0) {
                return null;
            }

            KeyMapping firstCandidate = null;
            for (KeyMapping mapping : mappings) {
                if (mapping == null) {
                    continue;
                }
                String hint = buildKeyMappingHint(mapping);
                if (hint.isBlank()) {
                    continue;
                }
                String normalized = hint.toLowerCase(Locale.ROOT);
                // The check is a plain substring match on the lowercased hint, so "pet" also
                // matches words that merely contain it.
                boolean looksAhp = normalized.contains("adorablehamsterpets") || normalized.contains("hamster");
                boolean looksPet = normalized.contains("pet");
                if (looksAhp && looksPet) {
                    return mapping;
                }
                if (looksAhp && firstCandidate == null) {
                    firstCandidate = mapping;
                }
            }
            return firstCandidate;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Concatenates getName, getCategory and toString results separated by spaces; a missing or
     * failing accessor simply contributes nothing.
     */
    private static String buildKeyMappingHint(KeyMapping mapping) {
        if (mapping == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            Method getName = findMethod(mapping.getClass(), "getName", 0);
            if (getName != null) {
                Object name = getName.invoke(mapping);
                if (name != null) {
                    sb.append(name).append(' ');
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Method getCategory = findMethod(mapping.getClass(), "getCategory", 0);
            if (getCategory != null) {
                Object category = getCategory.invoke(mapping);
                if (category != null) {
                    sb.append(category).append(' ');
                }
            }
        } catch (Throwable ignored) {
        }
        sb.append(mapping.toString());
        return sb.toString();
    }

    /**
     * A zero, negative or NaN length counts as a cancel because the negated comparison is also
     * true for NaN.
     */
    private static boolean shouldTreatPettingDropAsExplicitCancel(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        float len = clip.getLength();
        if (!(len > 0.0F)) {
            return true;
        }
        float t = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        float progress = t / len;
        return progress < PETTING_NATURAL_END_PROGRESS_THRESHOLD;
    }

    /**
     * Tries getKey and then key on the mapping's runtime class, caching the method and looking it
     * up again when the declaring class does not equal that runtime class.
     */
    private static InputConstants.Key resolveBoundInputKey(KeyMapping keyMapping) {
        if (keyMapping == null) {
            return null;
        }
        try {
            Method method = keyBindingGetKeyMethod;
            if (method == null || method.getDeclaringClass() != keyMapping.getClass()) {
                keyBindingGetKeyMethod = findMethod(keyMapping.getClass(), "getKey", 0);
                if (keyBindingGetKeyMethod == null) {
                    keyBindingGetKeyMethod = findMethod(keyMapping.getClass(), "key", 0);
                }
                method = keyBindingGetKeyMethod;
            }
            if (method == null) {
                return null;
            }
            Object value = method.invoke(keyMapping);
            if (value instanceof InputConstants.Key key) {
                return key;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Combines three signals with OR: a consumed click, a rising edge of the physical key or mouse
     * button read through GLFW, and a rising edge of the binding's down state.
     */
    private static boolean isPetHamsterKeyJustPressed(Minecraft client) {
        boolean down = false;
        boolean clickConsumed = false;
        boolean physicalDown = false;
        try {
            KeyMapping keyBinding = resolvePetHamsterKeyMapping();
            if (keyBinding != null) {
                Method consumeClick = keyBindingConsumeClickMethod;
                if (consumeClick == null || consumeClick.getDeclaringClass() != keyBinding.getClass()) {
                    keyBindingConsumeClickMethod = findMethod(keyBinding.getClass(), "consumeClick", 0);
                    if (keyBindingConsumeClickMethod == null) {
                        keyBindingConsumeClickMethod = findMethod(keyBinding.getClass(), "wasPressed", 0);
                    }
                    consumeClick = keyBindingConsumeClickMethod;
                }
                // Calling consumeClick takes one pending click from the shared binding, so that
                // click is no longer queued for other readers of the same binding.
                if (consumeClick != null) {
                    Object consumed = consumeClick.invoke(keyBinding);
                    clickConsumed = consumed instanceof Boolean flag && flag;
                }

                Method isDown = keyBindingIsDownMethod;
                if (isDown == null || isDown.getDeclaringClass() != keyBinding.getClass()) {
                    keyBindingIsDownMethod = findMethod(keyBinding.getClass(), "isDown", 0);
                    if (keyBindingIsDownMethod == null) {
                        keyBindingIsDownMethod = findMethod(keyBinding.getClass(), "isPressed", 0);
                    }
                    isDown = keyBindingIsDownMethod;
                }
                if (isDown != null) {
                    Object value = isDown.invoke(keyBinding);
                    down = value instanceof Boolean flag && flag;
                }

                InputConstants.Key boundKey = resolveBoundInputKey(keyBinding);
                if (client != null && client.m_91268_() != null && boundKey != null) {
                    int code = boundKey.m_84873_();
                    // Key codes equal to the code of InputConstants.f_84822_ are skipped;
                    // scancodes additionally need glfwGetKeyScancode to return something other
                    // than -1; mouse codes must be non-negative and the button must report
                    // GLFW_PRESS.
                    switch (boundKey.m_84868_()) {
                        case KEYSYM -> {
                            if (code != InputConstants.f_84822_.m_84873_()) {
                                physicalDown = InputConstants.m_84830_(client.m_91268_().m_85439_(), code);
                            }
                        }
                        case SCANCODE -> {
                            if (code != InputConstants.f_84822_.m_84873_()) {
                                physicalDown = GLFW.glfwGetKeyScancode(code) != -1
                                        && InputConstants.m_84830_(client.m_91268_().m_85439_(), code);
                            }
                        }
                        case MOUSE -> {
                            if (code >= 0) {
                                physicalDown = GLFW.glfwGetMouseButton(client.m_91268_().m_85439_(), code) == GLFW.GLFW_PRESS;
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any reflective or input failure reads as all released, and the previous-state fields
            // below are still updated from those false values.
            down = false;
            clickConsumed = false;
            physicalDown = false;
        }

        boolean physicalJustPressed = physicalDown && !lastPetHamsterPhysicalDown;
        boolean logicalJustPressed = down && !lastPetHamsterKeyDown;
        boolean justPressed = clickConsumed || physicalJustPressed || logicalJustPressed;
        lastPetHamsterPhysicalDown = physicalDown;
        lastPetHamsterKeyDown = down;
        return justPressed;
    }

    /**
     * Writes zero into the mod's client petting counter so isClientPettingActive reports false
     * from the next check on.
     */
    private static void forceClearClientPettingFeedback() {
        if (clientPettingTicksField == null) {
            return;
        }
        try {
            clientPettingTicksField.setInt(null, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops the pose handler and clears the source hand only when the current clip is recognised
     * as a petting clip, leaving other clips untouched.
     */
    private static void forceStopPettingAnimation(Minecraft client) {
        if (client == null) {
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!isCurrentPettingClip(current)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.stop();
        PunchyAnimationManager.clearSourceHand();
        lastPettingClipName = "";
    }

    /**
     * A clip counts as petting when its lowercased name contains hamster_pet or equals the last
     * petting clip played, so custom-named clips chosen by resolvePetAnimationName are recognised
     * too.
     */
    private static boolean isCurrentPettingClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (TYPE_HAMSTER_PET.equals(normalized) || normalized.contains(TYPE_HAMSTER_PET)) {
            return true;
        }
        return !lastPettingClipName.isBlank() && normalized.equals(lastPettingClipName.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean isClientPettingActive() {
        return getClientPettingTicks() > 0;
    }

    /**
     * True while the mod's petting counter is positive or a petting clip is playing; tickClient
     * uses it to skip any dismount clip during petting.
     */
    private static boolean isPettingAnimationActive() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return isClientPettingActive()
                || (isCurrentPettingClip(current) && PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    /**
     * Returns 0 when the field is missing or cannot be read, which reads as not petting.
     */
    private static int getClientPettingTicks() {
        if (clientPettingTicksField == null) {
            return 0;
        }
        try {
            return clientPettingTicksField.getInt(null);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The proxy target is locked before the clip lookup so the hand shows the hamster being petted
     * rather than whatever is aimed at next.
     */
    private static void playPetHamsterAnimation(Minecraft client, LocalPlayer player) {
        lockCurrentOffhandProxyTarget(player);
        InteractionHand preferredHand = lastLureHand == null ? InteractionHand.MAIN_HAND : lastLureHand;
        String animationName = resolvePetAnimationName(player, preferredHand);
        String clipName = animationName == null || animationName.isBlank() ? TYPE_HAMSTER_PET : animationName;

        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(clipName, client, preferredHand);
        InteractionHand sourceHand = preferredHand;
        if (clip == null && preferredHand != InteractionHand.OFF_HAND) {
            clip = PunchyAnimationManager.resolveNamedClip(clipName, client, InteractionHand.OFF_HAND);
            if (clip != null) {
                sourceHand = InteractionHand.OFF_HAND;
            }
        }
        // Fallback order matches the release path: configured name in each hand, then the default
        // hamster_pet name in each hand.
        if (clip == null && !TYPE_HAMSTER_PET.equals(clipName)) {
            clip = PunchyAnimationManager.resolveNamedClip(TYPE_HAMSTER_PET, client, preferredHand);
            if (clip == null && preferredHand != InteractionHand.OFF_HAND) {
                clip = PunchyAnimationManager.resolveNamedClip(TYPE_HAMSTER_PET, client, InteractionHand.OFF_HAND);
                if (clip != null) {
                    sourceHand = InteractionHand.OFF_HAND;
                }
            }
        }
        if (clip == null) {
            return;
        }
        // Remembered so isCurrentPettingClip recognises this clip even without hamster_pet in its
        // name.
        lastPettingClipName = clip.getName() == null ? "" : clip.getName();

        PunchyAnimationManager.setSourceHand(client, sourceHand);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, sourceHand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, clip.isHoldOnLastFrame());
    }

    /**
     * Uses the transit slot when known, otherwise the offhand-side shoulder slot, to pick the
     * dismount-phase clip.
     */
    private static void playPettingCancelDismountAnimation(Minecraft client, LocalPlayer player) {
        Object location = activeTransitLocation != null ? activeTransitLocation : resolvePlayerOffhandSlot();
        playShoulderThrowPhaseAnimation(client, player, location, "dismount");
    }

    /**
     * Looks for a hamster_pet entry on the preferred hand's item, then the other hand's; null
     * makes the caller use the default clip name.
     */
    private static String resolvePetAnimationName(LocalPlayer player, InteractionHand preferredHand) {
        if (player == null) {
            return null;
        }
        String resolved;
        ItemStack preferredStack = preferredHand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        resolved = resolveAnimationNameForStackType(preferredStack, TYPE_HAMSTER_PET);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }

        InteractionHand otherHand = preferredHand == InteractionHand.OFF_HAND
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        ItemStack otherStack = otherHand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        resolved = resolveAnimationNameForStackType(otherStack, TYPE_HAMSTER_PET);
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        return null;
    }

    /**
     * Rising-edge detection on the two option bindings stored in attackDown and useDown; either
     * one freshly going down counts.
     */
    private static boolean isPettingCancelClickJustPressed(Minecraft client) {
        if (client == null || client.f_91066_ == null) {
            return false;
        }

        boolean attackDown = client.f_91066_.f_92096_.m_90857_();
        boolean useDown = client.f_91066_.f_92095_.m_90857_();
        boolean justPressed = (attackDown && !lastAttackKeyDown) || (useDown && !lastUseKeyDown);

        lastAttackKeyDown = attackDown;
        lastUseKeyDown = useDown;
        return justPressed;
    }

    /**
     * Stops the receiving-pets animation on the proxy before the snapshot below is cleared,
     * because stopTimelineAnimationOnPetOffhandProxy needs that snapshot to rebuild the proxy
     * dummy.
     */
    private static void clearOffhandHamsterPetState() {
        if ("anim_hamster_receiving_pets".equals(lastTimelineTriggeredAnimName)) {
            stopTimelineAnimationOnPetOffhandProxy();
            clearTimelineTriggerState();
        }
        lockOffhandProxyDuringPetting = false;
        offhandProxyHamsterState = new CompoundTag();
        offhandProxyHamsterStateTicks = 0;
        offhandProxyHamsterEntityId = -1;
        lastPettingClipName = "";
        // Edge trackers are reset too, so a binding held across the cancel is seen as a fresh
        // press later.
        lastAttackKeyDown = false;
        lastUseKeyDown = false;
        lastPetHamsterKeyDown = false;
        lastPetHamsterPhysicalDown = false;
        pettingCancelSuppressTicks = 0;
    }

    /**
     * Rebuilds the offhand proxy dummy from the snapshot and stops the last triggered animation on
     * its main controller; any missing piece makes it do nothing.
     */
    private static void stopTimelineAnimationOnPetOffhandProxy() {
        if (stopTriggeredAnimMethod == null
                || lastTimelineTriggeredAnimName == null
                || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return;
        }
        LocalPlayer player = client.f_91074_;
        if (offhandProxyHamsterState == null || offhandProxyHamsterState.m_128456_()) {
            return;
        }
        Object offhandSlot = resolvePlayerOffhandSlot();
        if (offhandSlot == null) {
            return;
        }
        Entity proxy = getTransitDummy(player, offhandProxyHamsterState, offhandSlot);
        if (proxy == null) {
            return;
        }
        try {
            stopTriggeredAnimMethod.invoke(proxy, "mainController", lastTimelineTriggeredAnimName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the newest entry of the mod's mount-order deque, then its oldest; without a usable
     * deque it picks the first occupied slot in the order right, left, head.
     */
    private static Object predictThrowLocation(LocalPlayer player, CompoundTag currentRight, CompoundTag currentLeft, CompoundTag currentHead) {
        if (player != null && getMountOrderQueueMethod != null) {
            try {
                Object queueObj = getMountOrderQueueMethod.invoke(player);
                if (queueObj instanceof ArrayDeque<?> queue) {
                    if (!queue.isEmpty()) {
                        Object candidate = queue.peekLast();
                        if (candidate != null) {
                            return candidate;
                        }
                        candidate = queue.peekFirst();
                        if (candidate != null) {
                            return candidate;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (currentRight != null && !currentRight.m_128456_()) {
            return rightShoulderSlot;
        }
        if (currentLeft != null && !currentLeft.m_128456_()) {
            return leftShoulderSlot;
        }
        if (currentHead != null && !currentHead.m_128456_()) {
            return headSlot;
        }
        return null;
    }

    /**
     * Asks the mod for the NBT of the hamster that would dismount next and returns a copy; any
     * failure gives an empty tag.
     */
    private static CompoundTag getNextQueuedThrowHamsterData(LocalPlayer player) {
        if (player == null || getNextHamsterToDismountDataMethod == null) {
            return new CompoundTag();
        }
        try {
            Object result = getNextHamsterToDismountDataMethod.invoke(null, player);
            if (result instanceof CompoundTag tag) {
                return tag.m_6426_();
            }
        } catch (Throwable ignored) {
        }
        return new CompoundTag();
    }

    /**
     * Matches by exact NBT equality; the current tags must be non-null, which holds because they
     * come from getShoulderHamster.
     */
    private static Object resolveThrowLocationFromNbt(CompoundTag hamsterNbt, CompoundTag currentRight, CompoundTag currentLeft, CompoundTag currentHead) {
        if (hamsterNbt == null || hamsterNbt.m_128456_()) {
            return null;
        }
        if (!currentRight.m_128456_() && currentRight.equals(hamsterNbt)) {
            return rightShoulderSlot;
        }
        if (!currentLeft.m_128456_() && currentLeft.equals(hamsterNbt)) {
            return leftShoulderSlot;
        }
        if (!currentHead.m_128456_() && currentHead.equals(hamsterNbt)) {
            return headSlot;
        }
        return null;
    }

    /**
     * Reads a static field, returning the fallback when the field is missing or unreadable.
     */
    private static boolean readStaticBoolean(Field field, boolean fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getBoolean(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int readStaticInt(Field field, int fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            return field.getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Never returns null; a null input becomes a new empty tag, otherwise a copy is made.
     */
    private static CompoundTag copyTag(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    private static void updateTransitState(Entity entity, AbstractClientPlayer player) {
        updateTransitState(entity, player, null);
    }

    /**
     * Example: "running" gives 0.06, "walk" gives WALK_SPEED, "sitting" gives 0.0, and an empty
     * token keeps WALK_SPEED. The dummy also copies the player's f_19797_ value, which
     * applyShaderMultipassAnimationFix reads as its tick base, and has its rotation fields zeroed.
     */
    private static void updateTransitState(Entity entity, AbstractClientPlayer player, String requestedState) {
        String normalizedState = normalizeRequestedStateToken(requestedState);
        double horizontalSpeed = WALK_SPEED;
        if (!normalizedState.isEmpty()) {
            horizontalSpeed = 0.0;
            if ("walk".equals(normalizedState) || "walking".equals(normalizedState)) {
                horizontalSpeed = WALK_SPEED;
            } else if ("run".equals(normalizedState) || "running".equals(normalizedState)) {
                horizontalSpeed = 0.06;
            } else if ("sprint".equals(normalizedState) || "sprinting".equals(normalizedState)) {
                horizontalSpeed = 0.10;
            }
        }
        entity.f_19797_ = player.f_19797_;
        entity.m_20256_(new Vec3(horizontalSpeed, 0.0, 0.0));
        if (entity instanceof LivingEntity living) {
            living.m_146922_(0.0F);
            living.m_5618_(0.0F);
            living.m_5616_(0.0F);
            living.f_19859_ = 0.0F;
            living.f_20884_ = 0.0F;
            living.f_20886_ = 0.0F;
        }
    }

    /**
     * Priority: transit NBT drawn into the transit slot's dummy, then the real hamster on the
     * transit slot, then right shoulder, left shoulder and head; each candidate gets transit
     * overrides before being returned.
     */
    private static Entity resolveRenderEntity(AbstractClientPlayer player) {
        Entity transitEntity;
        if (player != null && activeTransitHamster != null && !activeTransitHamster.m_128456_()) {
            transitEntity = getTransitDummy(player, activeTransitHamster, activeTransitLocation);
            if (transitEntity != null) {
                applyTransitOverrides(transitEntity, player);
                return transitEntity;
            }
        }

        Entity entity = getShoulderDummy(player, activeTransitLocation);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, rightShoulderSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, leftShoulderSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        entity = getShoulderDummy(player, headSlot);
        if (entity != null) {
            applyTransitOverrides(entity, player);
            return entity;
        }

        return null;
    }

    /**
     * Reuses the dummy of the preferred slot, or of the first occupied slot, or of a shoulder
     * slot, and reapplies the given NBT on every call, so whatever state that dummy last carried
     * is replaced.
     */
    private static Entity getTransitDummy(AbstractClientPlayer player, CompoundTag hamsterNbt, Object preferredSlot) {
        if (player == null || hamsterNbt == null || hamsterNbt.m_128456_()) {
            return null;
        }

        Object slot = preferredSlot != null ? preferredSlot : resolveAnyOccupiedSlot(player);
        if (slot == null) {
            slot = rightShoulderSlot != null ? rightShoulderSlot : leftShoulderSlot;
        }
        if (slot == null) {
            return null;
        }

        try {
            Entity entity = getOrCreateGripRenderDummy(player, slot);
            if (entity == null) {
                return null;
            }

            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, hamsterNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }
            // updateDummyState is used when both it and the player's client hamster state are
            // available; otherwise the simpler applyHamsterState is called.
            Object clientData = getClientHamsterStateMethod == null ? null : getClientHamsterStateMethod.invoke(player);
            if (updateDummyStateMethod != null && clientData != null) {
                updateDummyStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), clientData, slot, player);
            } else {
                applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first occupied slot in the order right, left, head, or null when all are free.
     */
    private static Object resolveAnyOccupiedSlot(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        CompoundTag right = getShoulderHamster(player, rightShoulderSlot);
        if (!right.m_128456_()) {
            return rightShoulderSlot;
        }
        CompoundTag left = getShoulderHamster(player, leftShoulderSlot);
        if (!left.m_128456_()) {
            return leftShoulderSlot;
        }
        CompoundTag head = getShoulderHamster(player, headSlot);
        if (!head.m_128456_()) {
            return headSlot;
        }
        return null;
    }

    /**
     * change_to_item on the arm always wins; otherwise a plain effect for the arm, a plain
     * prefixed effect for the arm, an off-prefixed effect for the arm, or any off-prefixed effect
     * anywhere makes the grip active.
     */
    private static boolean isGripEffectActive(HumanoidArm arm) {
        if (isItemEffectActive(arm)) {
            return false;
        }
        return isEffectActive(CHANGE_TO_HAMSTER, arm)
                || isNormalHamsterPrefixedEffectActive(arm)
                || isOffPrefixedEffectActive(arm)
                || hasAnyOffPrefixedEffectActive();
    }

    /**
     * Off-prefixed effects belong to the arm opposite the clip's active arm, or to the player's
     * offhand arm when the clip has no arm; primary clips count only while playing and secondary
     * clips only while compat idle.
     */
    private static boolean isOffPrefixedEffectActive(HumanoidArm requestedArm) {
        if (requestedArm == null) {
            return false;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        HumanoidArm clipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        HumanoidArm expectedArm = clipArm != null ? oppositeArm(clipArm) : resolvePlayerOffhandArm();
        if (clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && expectedArm != null
                && requestedArm == expectedArm) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect != null
                        && effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                        && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }

        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        HumanoidArm secondaryArm = PunchyAnimationManager.POSE_HANDLER.getSecondaryArm();
        HumanoidArm secondaryExpectedArm = secondaryArm != null ? oppositeArm(secondaryArm) : resolvePlayerOffhandArm();
        if (secondaryClip != null
                && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && secondaryExpectedArm != null
                && requestedArm == secondaryExpectedArm) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect != null
                        && effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                        && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Off-only means some off-prefixed effect is active while no plain change_to_hamster effect,
     * exact or prefixed, is active on either arm.
     */
    private static boolean isOffOnlyGripActiveNow() {
        if (!hasAnyOffPrefixedEffectActive()) {
            return false;
        }
        boolean normalRight = isEffectActive(CHANGE_TO_HAMSTER, HumanoidArm.RIGHT)
                || isNormalHamsterPrefixedEffectActive(HumanoidArm.RIGHT);
        boolean normalLeft = isEffectActive(CHANGE_TO_HAMSTER, HumanoidArm.LEFT)
                || isNormalHamsterPrefixedEffectActive(HumanoidArm.LEFT);
        return !normalRight && !normalLeft;
    }

    /**
     * Arm-agnostic check for any off-prefixed effect with a suffix in the playing primary clip or
     * the compat-idle secondary clip.
     */
    private static boolean hasAnyOffPrefixedEffectActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect != null
                        && effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                        && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }

        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondaryClip != null && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect != null
                        && effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                        && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNormalHamsterPrefixedEffectActive(HumanoidArm requestedArm) {
        return hasNormalHamsterPrefixedEffectInClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getActiveArm(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime(),
                requestedArm
        ) || hasNormalHamsterPrefixedEffectInClip(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryArm(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime(),
                requestedArm
        );
    }

    /**
     * Excludes the off prefix because its effects also start with change_to_hamster_; a bare
     * prefix with nothing after it does not count.
     */
    private static boolean hasNormalHamsterPrefixedEffectInClip(AnimationClip clip,
                                                                boolean clipActive,
                                                                HumanoidArm clipArm,
                                                                float time,
                                                                HumanoidArm requestedArm) {
        if (clip == null || !clipActive || !isArmCompatible(requestedArm, clipArm)) {
            return false;
        }
        for (String effect : clip.getActiveEffects(time)) {
            if (effect != null
                    && !effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX)
                    && effect.startsWith(CHANGE_TO_HAMSTER_PREFIX)
                    && effect.length() > CHANGE_TO_HAMSTER_PREFIX.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats the arm opposite the player's main arm as the offhand arm.
     */
    private static boolean isPlayerOffhandArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        HumanoidArm main = player.m_5737_();
        HumanoidArm off = main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        return arm == off;
    }

    private static boolean isItemEffectActive(HumanoidArm arm) {
        return isEffectActive(CHANGE_TO_ITEM, arm);
    }

    /**
     * Matches the exact effect name at the current time in the playing primary clip, then in the
     * compat-idle secondary clip.
     */
    private static boolean isEffectActive(String effect, HumanoidArm requestedArm) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getActiveArm())
                && clip.isEffectActive(effect, PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
            return true;
        }

        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        return secondaryClip != null
                && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getSecondaryArm())
                && secondaryClip.isEffectActive(effect, PunchyAnimationManager.POSE_HANDLER.getSecondaryTime());
    }

    private static boolean isPrefixedEffectActive(String prefix, HumanoidArm requestedArm) {
        if (prefix == null || prefix.isEmpty()) {
            return false;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getActiveArm())) {
            for (String effect : clip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
                if (effect != null && effect.startsWith(prefix) && effect.length() > prefix.length()) {
                    return true;
                }
            }
        }

        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondaryClip != null
                && PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle()
                && isArmCompatible(requestedArm, PunchyAnimationManager.POSE_HANDLER.getSecondaryArm())) {
            for (String effect : secondaryClip.getActiveEffects(PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())) {
                if (effect != null && effect.startsWith(prefix) && effect.length() > prefix.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Token is never null; triggerKey is set only when the token comes from a timeline keyframe,
     * and clip, arm and time record where it was read.
     */
    private static final class RequestedHamsterState {
        final String token;
        final String triggerKey;
        final AnimationClip clip;
        final HumanoidArm clipArm;
        final float clipTime;

        private RequestedHamsterState(String token, String triggerKey) {
            this(token, triggerKey, null, null, 0.0F);
        }

        private RequestedHamsterState(String token, String triggerKey, AnimationClip clip, HumanoidArm clipArm, float clipTime) {
            this.token = token == null ? "" : token;
            this.triggerKey = triggerKey;
            this.clip = clip;
            this.clipArm = clipArm;
            this.clipTime = clipTime;
        }
    }

    /**
     * The primary clip's request wins; the secondary clip is consulted only when the primary
     * yields nothing.
     */
    private static RequestedHamsterState resolveRequestedHamsterState(HumanoidArm requestedArm) {
        RequestedHamsterState primary = resolveRequestedHamsterStateFromClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying(),
                PunchyAnimationManager.POSE_HANDLER.getActiveArm(),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime(),
                requestedArm
        );
        if (primary != null) {
            return primary;
        }
        return resolveRequestedHamsterStateFromClip(
                PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(),
                PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryArm(),
                PunchyAnimationManager.POSE_HANDLER.getSecondaryTime(),
                requestedArm
        );
    }

    /**
     * The latest reached timeline token wins. Otherwise active effects are collected, sorted and
     * the alphabetically first is returned without a trigger key. Example: active effects for
     * sitting and begging give "begging".
     */
    private static RequestedHamsterState resolveRequestedHamsterStateFromClip(AnimationClip clip,
                                                                              boolean clipActive,
                                                                              HumanoidArm clipArm,
                                                                              float time,
                                                                              HumanoidArm requestedArm) {
        if (clip == null || !clipActive) {
            return null;
        }
        RequestedHamsterState latestFromTimeline = resolveLatestTimelineStateToken(clip, time, requestedArm, clipArm);
        if (latestFromTimeline != null && !latestFromTimeline.token.isEmpty()) {
            return new RequestedHamsterState(latestFromTimeline.token, latestFromTimeline.triggerKey, clip, clipArm, time);
        }

        ArrayList<String> matches = new ArrayList<>();
        for (String effect : clip.getActiveEffects(time)) {
            String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
            if (token.isEmpty()) {
                continue;
            }
            matches.add(token);
        }
        if (matches.isEmpty()) {
            return null;
        }
        Collections.sort(matches);
        return new RequestedHamsterState(matches.get(0), null, clip, clipArm, time);
    }

    /**
     * Scans keyframes at or before the current time and keeps the last trigger-type token; the key
     * combines the clip's identity hash, keyframe time and token, so each trigger fires once per
     * clip instance and keyframe.
     */
    private static void applyReachedTimelineHamsterTrigger(Entity entity,
                                                           AnimationClip clip,
                                                           HumanoidArm clipArm,
                                                           float time,
                                                           HumanoidArm requestedArm) {
        if (entity == null || clip == null || requestedArm == null) {
            return;
        }
        String latestTrigger = "";
        Float latestTriggerTime = null;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
                if (!isTimelineHamsterAnimationTrigger(token)) {
                    continue;
                }
                latestTrigger = token;
                latestTriggerTime = entry.getKey();
            }
        }
        if (latestTriggerTime == null) {
            return;
        }
        String triggerKey = System.identityHashCode(clip) + ":" + latestTriggerTime + ":" + latestTrigger;
        tryApplyTimelineAnimationToken(entity, latestTrigger, triggerKey);
    }

    /**
     * Tokens equal to assume_throw_pose, starting with anim_ or ending with _pose trigger a
     * hamster animation instead of forcing a state.
     */
    private static boolean isTimelineHamsterAnimationTrigger(String token) {
        return "assume_throw_pose".equals(token) || token.startsWith("anim_") || token.endsWith("_pose");
    }

    /**
     * Example: keyframe 0.0 holds a sitting token and 1.0 holds anim_x; at time 1.2 the result is
     * anim_x with key hash:1.0:anim_x. A later keyframe overrides an earlier one.
     */
    private static RequestedHamsterState resolveLatestTimelineStateToken(AnimationClip clip, float time, HumanoidArm requestedArm, HumanoidArm clipArm) {
        if (clip == null) {
            return null;
        }
        NavigableMap<Float, Set<String>> timeline = clip.getTimelineEffects();
        if (timeline == null || timeline.isEmpty()) {
            return null;
        }

        String latest = "";
        Float latestKeyTime = null;
        for (Map.Entry<Float, Set<String>> entry : timeline.headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String token = resolveHamsterStateTokenForArm(effect, requestedArm, clipArm);
                if (token.isEmpty()) {
                    continue;
                }
                latest = token;
                latestKeyTime = entry.getKey();
            }
        }
        if (latest.isEmpty()) {
            return null;
        }
        String triggerKey = null;
        if (latestKeyTime != null) {
            triggerKey = System.identityHashCode(clip) + ":" + latestKeyTime + ":" + latest;
        }
        return new RequestedHamsterState(latest, triggerKey);
    }

    /**
     * Example with the clip's arm RIGHT: an off-prefixed sitting effect maps to the LEFT arm, so a
     * RIGHT request gets an empty token and a LEFT request gets "sitting"; a null arm matches
     * everything.
     */
    private static String resolveHamsterStateTokenForArm(String effect, HumanoidArm requestedArm, HumanoidArm clipArm) {
        if (effect == null) {
            return "";
        }
        if (effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_OFF_PREFIX.length()) {
            HumanoidArm offArm = clipArm != null ? oppositeArm(clipArm) : resolvePlayerOffhandArm();
            if (!isArmCompatible(requestedArm, offArm)) {
                return "";
            }
            return normalizeRequestedStateToken(effect.substring(CHANGE_TO_HAMSTER_OFF_PREFIX.length()));
        }
        if (effect.startsWith(CHANGE_TO_HAMSTER_PREFIX) && effect.length() > CHANGE_TO_HAMSTER_PREFIX.length()) {
            if (!isArmCompatible(requestedArm, clipArm)) {
                return "";
            }
            return normalizeRequestedStateToken(effect.substring(CHANGE_TO_HAMSTER_PREFIX.length()));
        }
        return "";
    }

    /**
     * Every call first clears all forced flags and then reapplies one; an empty token also clears
     * the trigger deduplication so the next trigger fires again.
     */
    private static void applyRequestedHamsterState(Entity entity, RequestedHamsterState requestedState) {
        if (entity == null) {
            return;
        }
        String normalizedState = normalizeRequestedStateToken(requestedState == null ? null : requestedState.token);
        String triggerKey = requestedState == null ? null : requestedState.triggerKey;
        clearForcedHamsterState(entity);
        if (normalizedState.isEmpty()) {
            clearTimelineTriggerState();
            return;
        }

        // Animation-trigger tokens are handled before the state switch and skip it when they
        // succeed.
        if (tryApplyTimelineAnimationToken(entity, normalizedState, triggerKey)) {
            return;
        }

        switch (normalizedState) {
            case "begging" -> setBegging(entity, true);
            case "sitting" -> invokeSitting(entity, true);
            case "cleaning" -> {
                invokeSitting(entity, true);
                setCleaning(entity, true);
            }
            case "idle", "idle1", "idle2" -> {
            }
            // Generic sleep names use the first sleep pose, the same as sleep_pose1.
            case "sleep", "sleeping", "deep_sleep" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose1");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose1" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose1");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose2" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose2");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "sleep_pose3" -> {
                invokeBoolean(setSleepingMethod, entity, true);
                invokeString(setCurrentDeepSleepAnimIdMethod, entity, "anim_hamster_sleep_pose3");
                setDozingPhase(entity, "DEEP_SLEEP");
            }
            case "drifting_off" -> setDozingPhase(entity, "DRIFTING_OFF");
            case "drifting_off_pose1" -> setDozingPhase(entity, "DRIFTING_OFF");
            case "drifting_off_pose2" -> setDozingPhase(entity, "DRIFTING_OFF");
            case "drifting_off_pose3" -> setDozingPhase(entity, "DRIFTING_OFF");
            case "knocked_out", "ko" -> invokeBoolean(setKnockedOutMethod, entity, true);
            case "sulk", "sulking" -> invokeBoolean(setSulkingMethod, entity, true);
            case "taunt", "taunting" -> invokeBoolean(setTauntingMethod, entity, true);
            case "presenting", "presenting_item" -> invokeBoolean(setPresentingItemMethod, entity, true);
            // Ore-seeking tokens replace the velocity set by updateTransitState, with a small
            // forward speed or none.
            case "seeking_ore" -> {
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, false);
                entity.m_20256_(new Vec3(0.05, 0.0, 0.0));
            }
            case "wants_to_seek_ore_above" -> {
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, true);
                entity.m_20256_(Vec3.f_82478_);
            }
            case "wants_to_seek_ore_below" -> {
                invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterSniffForOreGoal");
                invokeBoolean(setOreTargetAboveMethod, entity, false);
                entity.m_20256_(Vec3.f_82478_);
            }
            case "flying" -> entity.m_20256_(new Vec3(0.0, -0.05, 0.0));
            case "idle_looking_up", "idle_looking_up1", "idle_looking_up2", "idle_looking_up3" ->
                    invokeString(setActiveCustomGoalDebugNameMethod, entity, "HamsterLookAtEntityGoal");
            // Movement tokens need no flags here; their speed was already applied by
            // updateTransitState.
            case "walk", "walking" -> {
            }
            case "run", "running" -> {
            }
            case "sprint", "sprinting" -> {
            }
            default -> {
            }
        }
    }

    /**
     * Examples: "assume_throw_pose" plays anim_hamster_assume_throw_pose, "anim_foo" plays
     * anim_foo, and "sit_pose" plays anim_hamster_sit_pose; any other token returns false so the
     * state switch runs.
     */
    private static boolean tryApplyTimelineAnimationToken(Entity entity, String normalizedState, String triggerKey) {
        if (entity == null || normalizedState == null || normalizedState.isBlank()) {
            return false;
        }
        if ("assume_throw_pose".equals(normalizedState)) {
            return triggerTimelineHamsterAnimation(entity, normalizedState, "anim_hamster_assume_throw_pose", triggerKey);
        }
        if (normalizedState.startsWith("anim_")) {
            return triggerTimelineHamsterAnimation(entity, normalizedState, normalizedState, triggerKey);
        }
        if (normalizedState.endsWith("_pose")) {
            return triggerTimelineHamsterAnimation(entity, normalizedState, "anim_hamster_" + normalizedState, triggerKey);
        }
        return false;
    }

    /**
     * Skips retriggering, while still reporting success, when the preserve window keeps the same
     * animation name or the key was already fired; otherwise stops the previous animation and
     * records the new one only if triggering succeeds, so a failure is retried on the next render.
     */
    private static boolean triggerTimelineHamsterAnimation(Entity entity,
                                                           String token,
                                                           String animName,
                                                           String triggerKey) {
        if (token == null || token.isBlank()) {
            return false;
        }
        String key = triggerKey == null || triggerKey.isBlank() ? token : triggerKey;
        if (preserveTriggeredAnimTicks > 0
                && lastTimelineTriggeredAnimName != null
                && !lastTimelineTriggeredAnimName.isBlank()
                && lastTimelineTriggeredAnimName.equals(animName)) {
            return true;
        }
        if (key.equals(lastTimelineTriggerToken)) {
            return true;
        }

        stopLastTimelineTriggeredAnimation(entity);
        if (!triggerHamsterAnimation(entity, animName)) {
            return false;
        }
        lastTimelineTriggerToken = key;
        lastTimelineTriggeredAnimName = animName;
        return true;
    }

    /**
     * Triggers on the dummy's "mainController"; a reflective failure returns false.
     */
    private static boolean triggerHamsterAnimation(Entity entity, String animName) {
        if (entity == null || animName == null || animName.isBlank() || triggerAnimMethod == null) {
            return false;
        }
        try {
            triggerAnimMethod.invoke(entity, "mainController", animName);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void clearTimelineTriggerState() {
        if (lastTimelineTriggerToken.isBlank() && !lastTimelineTriggeredAnimName.isBlank()) {
        }
        // Resetting the key lets the next timeline token trigger again; the recorded clip and time
        // reset so the lifecycle check treats the next clip as new.
        lastTimelineTriggerToken = "";
        lastTimelineClipRef = null;
        lastTimelineClipTime = -1.0F;
        lastTimelineTriggeredAnimName = "";
    }

    /**
     * Uses the secondary clip for timeline tracking only when it is compat idle and the primary is
     * not playing, is absent, or carries no hamster tokens.
     */
    private static void refreshTimelineTriggerLifecycle() {
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean currentPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        float currentTime = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();

        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        boolean secondaryPlaying = PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle();
        float secondaryTime = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();

        AnimationClip timelineClip = currentClip;
        boolean timelinePlaying = currentPlaying;
        float timelineTime = currentTime;

        if (secondaryPlaying && secondaryClip != null
                && (!currentPlaying || currentClip == null || !hasHamsterTimelineToken(currentClip))) {
            timelineClip = secondaryClip;
            timelinePlaying = true;
            timelineTime = secondaryTime;
        }

        // With nothing playing, the last triggered animation is stopped and all trigger state
        // cleared, unless the preserve window defers it.
        if (!timelinePlaying || timelineClip == null) {
            if (preserveTriggeredAnimTicks > 0) {
                return;
            }
            Entity entity = resolveRenderEntity(Minecraft.m_91087_().f_91074_);
            stopLastTimelineTriggeredAnimation(entity);
            clearTimelineTriggerState();
            return;
        }

        // A different clip object stops the last triggered animation and forgets the key so its
        // triggers fire again; within the preserve window only the new clip and time are recorded.
        if (lastTimelineClipRef != timelineClip) {
            if (preserveTriggeredAnimTicks > 0) {
                lastTimelineClipRef = timelineClip;
                lastTimelineClipTime = timelineTime;
                return;
            }
            Entity entity = resolveRenderEntity(Minecraft.m_91087_().f_91074_);
            stopLastTimelineTriggeredAnimation(entity);
            lastTimelineTriggerToken = "";
            lastTimelineClipRef = timelineClip;
            lastTimelineClipTime = timelineTime;
            return;
        }

        // A backward time jump beyond 0.0001 counts as a restart or loop. Example: 1.9 then 0.1
        // gives 0.1001, below 1.9, so the last animation stops and the key resets so triggers
        // replay.
        if (timelineTime + 0.0001F < lastTimelineClipTime) {
            if (preserveTriggeredAnimTicks > 0) {
                lastTimelineClipTime = timelineTime;
                return;
            }
            Entity entity = resolveRenderEntity(Minecraft.m_91087_().f_91074_);
            stopLastTimelineTriggeredAnimation(entity);
            lastTimelineTriggerToken = "";
        }
        lastTimelineClipTime = timelineTime;
    }

    /**
     * True if any keyframe of the clip holds an effect starting with either hamster prefix.
     */
    private static boolean hasHamsterTimelineToken(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        for (Set<String> effects : clip.getTimelineEffects().values()) {
            if (effects == null) {
                continue;
            }
            for (String effect : effects) {
                if (effect != null
                        && (effect.startsWith(CHANGE_TO_HAMSTER_PREFIX)
                        || effect.startsWith(CHANGE_TO_HAMSTER_OFF_PREFIX))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the last triggered animation name on one entity; a null entity or no recorded name
     * does nothing.
     */
    private static void stopLastTimelineTriggeredAnimation(Entity entity) {
        if (entity == null || stopTriggeredAnimMethod == null || lastTimelineTriggeredAnimName == null || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        try {
            stopTriggeredAnimMethod.invoke(entity, "mainController", lastTimelineTriggeredAnimName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops it on every cached dummy because the trigger may have landed on a different slot's
     * dummy.
     */
    private static void stopLastTimelineTriggeredAnimationOnAllDummies() {
        if (stopTriggeredAnimMethod == null || lastTimelineTriggeredAnimName == null || lastTimelineTriggeredAnimName.isBlank()) {
            return;
        }
        for (Entity entity : gripRenderDummies.values()) {
            if (entity == null) {
                continue;
            }
            try {
                stopTriggeredAnimMethod.invoke(entity, "mainController", lastTimelineTriggeredAnimName);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void resetGripDummyForLocation(Object location) {
        if (location == null) {
            return;
        }
        gripRenderDummies.remove(location);
    }

    private static void resetAllGripDummies() {
        gripRenderDummies.clear();
    }

    /**
     * Lowercases, trims and strips trailing characters outside a-z, 0-9 and underscore. Example: "
     * Sitting! " becomes "sitting"; only trailing characters are removed, so inner hyphens stay.
     */
    private static String normalizeRequestedStateToken(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        while (!normalized.isEmpty()) {
            char last = normalized.charAt(normalized.length() - 1);
            if ((last >= 'a' && last <= 'z') || (last >= '0' && last <= '9') || last == '_') {
                break;
            }
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * Resets every forced flag, sets the goal debug name to "None" and the dozing phase to NONE,
     * so leftovers from the previous token cannot combine with the next.
     */
    private static void clearForcedHamsterState(Entity entity) {
        invokeSitting(entity, false);
        setBegging(entity, false);
        invokeBoolean(setSleepingMethod, entity, false);
        invokeBoolean(setKnockedOutMethod, entity, false);
        invokeBoolean(setSulkingMethod, entity, false);
        invokeBoolean(setTauntingMethod, entity, false);
        invokeBoolean(setPresentingItemMethod, entity, false);
        invokeBoolean(setOreTargetAboveMethod, entity, false);
        invokeBoolean(setCelebratingDiamondMethod, entity, false);
        invokeString(setCurrentDeepSleepAnimIdMethod, entity, "");
        invokeString(setActiveCustomGoalDebugNameMethod, entity, "None");
        setDozingPhase(entity, "NONE");
        setCleaning(entity, false);
    }

    /**
     * Reads the flag id from the static field on each call and passes it with the value to
     * setHamsterFlag.
     */
    private static void setCleaning(Entity entity, boolean value) {
        if (entity == null || setHamsterFlagMethod == null || cleaningFlagField == null) {
            return;
        }
        try {
            int cleaningFlag = cleaningFlagField.getInt(null);
            setHamsterFlagMethod.invoke(entity, cleaningFlag, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets begging both through its setter and through the begging flag id, since either may exist
     * alone.
     */
    private static void setBegging(Entity entity, boolean value) {
        invokeBoolean(setBeggingMethod, entity, value);
        setBooleanFlag(entity, beggingFlagField, value);
    }

    private static void setBooleanFlag(Entity entity, Field flagField, boolean value) {
        if (entity == null || setHamsterFlagMethod == null || flagField == null) {
            return;
        }
        try {
            int flag = flagField.getInt(null);
            setHamsterFlagMethod.invoke(entity, flag, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts the phase name to a constant of the setter's enum parameter type; a name that is
     * not an exact constant throws and is swallowed, so nothing changes.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setDozingPhase(Entity entity, String phaseName) {
        if (entity == null || setDozingPhaseMethod == null || phaseName == null || phaseName.isBlank()) {
            return;
        }
        try {
            Class<?> phaseClass = setDozingPhaseMethod.getParameterTypes()[0];
            if (!phaseClass.isEnum()) {
                return;
            }
            Enum<?> enumValue = Enum.valueOf(phaseClass.asSubclass(Enum.class), phaseName);
            setDozingPhaseMethod.invoke(entity, enumValue);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeSitting(Entity entity, boolean sitting) {
        if (entity == null || setSittingMethod == null) {
            return;
        }
        try {
            setSittingMethod.invoke(entity, sitting, true);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeBoolean(Method method, Entity entity, boolean value) {
        if (method == null || entity == null) {
            return;
        }
        try {
            method.invoke(entity, value);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeString(Method method, Entity entity, String value) {
        if (method == null || entity == null) {
            return;
        }
        try {
            method.invoke(entity, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null on either side acts as a wildcard, so clips without an active arm apply to both arms.
     */
    private static boolean isArmCompatible(HumanoidArm requestedArm, HumanoidArm clipArm) {
        return requestedArm == null || clipArm == null || requestedArm == clipArm;
    }

    private static HumanoidArm oppositeArm(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * Returns null without a local player; otherwise the arm opposite the player's main arm.
     */
    private static HumanoidArm resolvePlayerOffhandArm() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        LocalPlayer player = client.f_91074_;
        HumanoidArm main = player.m_5737_();
        return main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * An offhand on the left maps to the left shoulder slot and a right offhand to the right
     * shoulder slot.
     */
    private static Object resolvePlayerOffhandSlot() {
        HumanoidArm offhandArm = resolvePlayerOffhandArm();
        if (offhandArm == null) {
            return null;
        }
        return offhandArm == HumanoidArm.LEFT ? leftShoulderSlot : rightShoulderSlot;
    }

    /**
     * While locked only the known entity is refreshed. Otherwise a hamster in the client's entity
     * hit result becomes the proxy; with no entity hit the cached id is refreshed, while hitting a
     * non-hamster entity leaves the proxy unchanged. The TTL is reset only on a successful
     * snapshot.
     */
    private static void refreshOffhandProxyHamsterState(AbstractClientPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return;
        }

        if (lockOffhandProxyDuringPetting) {
            refreshLockedOffhandProxyFromEntityId(player);
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        if (client == null) {
            return;
        }

        HitResult hit = client.f_91077_;
        if (!(hit instanceof EntityHitResult entityHit)) {
            if (offhandProxyHamsterEntityId <= 0) {
                return;
            }
            Entity cached = player.m_9236_().m_6815_(offhandProxyHamsterEntityId);
            if (!isHamsterEntity(cached)) {
                return;
            }
            CompoundTag snapshot = snapshotHamsterEntityToStateNbt(cached);
            if (snapshot != null && !snapshot.m_128456_()) {
                offhandProxyHamsterState = snapshot;
                offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
            }
            return;
        }

        Entity target = entityHit.m_82443_();
        if (!isHamsterEntity(target)) {
            return;
        }

        CompoundTag snapshot = snapshotHamsterEntityToStateNbt(target);
        if (snapshot != null && !snapshot.m_128456_()) {
            offhandProxyHamsterState = snapshot;
            offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
            offhandProxyHamsterEntityId = target.m_19879_();
        }
    }

    /**
     * Sets the lock even when nothing can be resolved; sources in order are the player's own
     * petting-hamster NBT, the cached target, then a refresh by entity id.
     */
    private static void lockCurrentOffhandProxyTarget(AbstractClientPlayer player) {
        lockOffhandProxyDuringPetting = true;
        if (player == null || player.m_9236_() == null) {
            return;
        }

        if (lockActivePettingHamsterState(player)) {
            return;
        }

        if (lockCachedOffhandProxyTarget(player)) {
            return;
        }

        refreshLockedOffhandProxyFromEntityId(player);
    }

    /**
     * If the cached entity is gone or no longer a hamster, the cached snapshot is kept and only
     * its TTL is renewed.
     */
    private static boolean lockCachedOffhandProxyTarget(AbstractClientPlayer player) {
        if (offhandProxyHamsterEntityId <= 0 || offhandProxyHamsterState == null || offhandProxyHamsterState.m_128456_()) {
            return false;
        }
        Entity target = player.m_9236_().m_6815_(offhandProxyHamsterEntityId);
        if (!isHamsterEntity(target)) {
            setOffhandProxyHamsterTarget(offhandProxyHamsterEntityId, offhandProxyHamsterState);
            return true;
        }
        CompoundTag snapshot = snapshotHamsterEntityToStateNbt(target);
        setOffhandProxyHamsterTarget(target.m_19879_(), snapshot != null && !snapshot.m_128456_() ? snapshot : offhandProxyHamsterState);
        return true;
    }

    /**
     * Uses id -1, so refreshLockedOffhandProxyFromEntityId cannot replace this snapshot while
     * petting stays locked.
     */
    private static boolean lockActivePettingHamsterState(AbstractClientPlayer player) {
        CompoundTag pettingState = getActivePettingHamsterNbt(player);
        if (pettingState == null || pettingState.m_128456_()) {
            return false;
        }
        setOffhandProxyHamsterTarget(-1, pettingState);
        return true;
    }

    /**
     * Reads the fields named ahp$pettingHamster and ahp$pettingTimer from the player; a timer at
     * or below zero gives an empty tag, while a failed timer read is ignored and the hamster NBT
     * is still read and copied.
     */
    private static CompoundTag getActivePettingHamsterNbt(AbstractClientPlayer player) {
        if (player == null) {
            return new CompoundTag();
        }
        ensurePlayerPettingFields(player.getClass());
        if (playerPettingHamsterField == null) {
            return new CompoundTag();
        }
        try {
            if (playerPettingTimerField != null && playerPettingTimerField.getInt(player) <= 0) {
                return new CompoundTag();
            }
        } catch (Throwable ignored) {
        }
        try {
            Object value = playerPettingHamsterField.get(player);
            if (value instanceof CompoundTag tag && !tag.m_128456_()) {
                return tag.m_6426_();
            }
        } catch (Throwable ignored) {
        }
        return new CompoundTag();
    }

    /**
     * Caches only once the hamster field is found, so a missing field is searched for again on
     * each call.
     */
    private static void ensurePlayerPettingFields(Class<?> playerClass) {
        if (playerPettingHamsterField != null) {
            return;
        }
        playerPettingHamsterField = findFieldInHierarchy(playerClass, "ahp$pettingHamster");
        playerPettingTimerField = findFieldInHierarchy(playerClass, "ahp$pettingTimer");
    }

    /**
     * Empty snapshots are ignored, keeping the previous proxy; accepted ones are copied with a
     * fresh TTL.
     */
    private static void setOffhandProxyHamsterTarget(int entityId, CompoundTag snapshot) {
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        offhandProxyHamsterState = snapshot.m_6426_();
        offhandProxyHamsterStateTicks = OFFHAND_PROXY_STATE_TTL;
        offhandProxyHamsterEntityId = entityId;
    }

    private static void refreshLockedOffhandProxyFromEntityId(AbstractClientPlayer player) {
        if (player == null || player.m_9236_() == null || offhandProxyHamsterEntityId <= 0) {
            return;
        }
        Entity locked = player.m_9236_().m_6815_(offhandProxyHamsterEntityId);
        if (!isHamsterEntity(locked)) {
            return;
        }
        CompoundTag snapshot = snapshotHamsterEntityToStateNbt(locked);
        if (snapshot == null || snapshot.m_128456_()) {
            return;
        }
        setOffhandProxyHamsterTarget(locked.m_19879_(), snapshot);
    }

    /**
     * Compares the registry key of the entity's type with HAMSTER_ID; null entities are not
     * hamsters.
     */
    private static boolean isHamsterEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return HAMSTER_ID.equals(typeId);
    }

    /**
     * Builds the mod's state object from the live entity, serialises it, and adds the entity's
     * items written by ContainerHelper under inventoryNbt; any failure gives an empty tag.
     */
    private static CompoundTag snapshotHamsterEntityToStateNbt(Entity entity) {
        if (entity == null || saveToHamsterStateMethod == null || hamsterStateToNbtMethod == null) {
            return new CompoundTag();
        }
        try {
            Object hamsterState = saveToHamsterStateMethod.invoke(null, entity);
            if (hamsterState == null) {
                return new CompoundTag();
            }
            Object nbtObj = hamsterStateToNbtMethod.invoke(hamsterState);
            if (!(nbtObj instanceof CompoundTag nbt)) {
                return new CompoundTag();
            }
            CompoundTag snapshot = nbt.m_6426_();
            // The items accessor falls back to a lookup on the runtime class when setup did not
            // find it.
            if (hamsterGetItemsMethod == null) {
                hamsterGetItemsMethod = findMethod(entity.getClass(), "getItems", 0);
            }
            if (hamsterGetItemsMethod != null) {
                Object itemsObj = hamsterGetItemsMethod.invoke(entity);
                if (itemsObj instanceof NonNullList<?> items) {
                    @SuppressWarnings("unchecked")
                    NonNullList<ItemStack> typed = (NonNullList<ItemStack>) items;
                    CompoundTag inventoryNbt = new CompoundTag();
                    ContainerHelper.m_18973_(inventoryNbt, typed);
                    snapshot.m_128365_("inventoryNbt", inventoryNbt);
                }
            }
            return snapshot;
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
    }

    /**
     * Returns a copy of the slot's NBT so stored snapshots cannot change with the player's data; a
     * null slot or any failure gives an empty tag.
     */
    private static CompoundTag getShoulderHamster(AbstractClientPlayer player, Object slot) {
        if (player == null || slot == null) {
            return new CompoundTag();
        }
        try {
            Object result = getShoulderHamsterMethod.invoke(player, slot);
            return result instanceof CompoundTag tag ? tag.m_6426_() : new CompoundTag();
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
    }

    private static Entity createHamsterEntity(AbstractClientPlayer player, CompoundTag shoulderNbt) {
        EntityType<?> entityType = BuiltInRegistries.f_256780_.m_6612_(HAMSTER_ID).orElse(null);
        if (entityType == null) {
            return null;
        }
        Entity entity = entityType.m_20615_(player.m_9236_());
        if (entity == null) {
            return null;
        }
        try {
            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, shoulderNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }

            applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            if (setShoulderPetMethod != null) {
                setShoulderPetMethod.invoke(entity, false);
            }
            if (setSittingMethod != null) {
                setSittingMethod.invoke(entity, false, true);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null for a free slot; otherwise applies that slot's real NBT to the slot's dummy as
     * getTransitDummy does.
     */
    private static Entity getShoulderDummy(AbstractClientPlayer player, Object slot) {
        if (player == null || slot == null) {
            return null;
        }

        CompoundTag shoulderNbt = getShoulderHamster(player, slot);
        if (shoulderNbt.m_128456_()) {
            return null;
        }

        try {
            Entity entity = getOrCreateGripRenderDummy(player, slot);
            if (entity == null) {
                return null;
            }

            Optional<?> hamsterState = (Optional<?>) hamsterStateFromNbtMethod.invoke(null, shoulderNbt);
            if (hamsterState == null || hamsterState.isEmpty()) {
                return null;
            }
            Object clientData = getClientHamsterStateMethod == null ? null : getClientHamsterStateMethod.invoke(player);
            if (updateDummyStateMethod != null && clientData != null) {
                updateDummyStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), clientData, slot, player);
            } else {
                applyHamsterStateMethod.invoke(shoulderRendererInstance, entity, hamsterState.get(), player);
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reuses the cached dummy while it belongs to the same level object as the player; otherwise
     * creates a new hamster of HAMSTER_ID's type and replaces the cache entry.
     */
    private static Entity getOrCreateGripRenderDummy(AbstractClientPlayer player, Object slot) {
        if (player == null || slot == null) {
            return null;
        }

        Entity existing = gripRenderDummies.get(slot);
        if (existing != null && existing.m_9236_() == player.m_9236_()) {
            return existing;
        }

        EntityType<?> entityType = BuiltInRegistries.f_256780_.m_6612_(HAMSTER_ID).orElse(null);
        if (entityType == null) {
            return null;
        }

        Entity created = entityType.m_20615_(player.m_9236_());
        if (created == null) {
            return null;
        }

        gripRenderDummies.put(slot, created);
        return created;
    }

    /**
     * Resets velocity and rotation with no token, then unsets the shoulder-pet flag and sitting so
     * the in-hand model does not show the shoulder or sitting pose; the render path later
     * overrides these from clip tokens.
     */
    private static void applyTransitOverrides(Entity entity, AbstractClientPlayer player) {
        if (entity == null || player == null) {
            return;
        }

        updateTransitState(entity, player);
        if (setShoulderPetMethod != null) {
            try {
                setShoulderPetMethod.invoke(entity, false);
            } catch (Throwable ignored) {
            }
        }
        if (setSittingMethod != null) {
            try {
                setSittingMethod.invoke(entity, false, true);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Looks up the animation manager by entity id; when lastRenderTime already equals this frame's
     * tick value, meaning the dummy was drawn earlier in the same frame, updatedAt gets a value
     * just below it, then lastRenderTime is set to the current value.
     */
    private static void applyShaderMultipassAnimationFix(Entity entity, float partialTicks) {
        if (entity == null
                || getAnimatableInstanceCacheMethod == null
                || getManagerForIdMethod == null
                || updatedAtMethod == null
                || lastRenderTimeField == null) {
            return;
        }
        try {
            Object cache = getAnimatableInstanceCacheMethod.invoke(entity);
            if (cache == null) {
                return;
            }

            Class<?>[] managerKeyTypes = getManagerForIdMethod.getParameterTypes();
            Long key = managerKeyTypes.length > 0 && (managerKeyTypes[0] == long.class || managerKeyTypes[0] == Long.class)
                    ? (long) entity.m_19879_()
                    : (long) entity.m_19879_();
            Object manager = getManagerForIdMethod.invoke(cache, key);
            if (manager == null) {
                return;
            }

            double currentTick = entity.f_19797_ + partialTicks;
            double lastRenderTime = lastRenderTimeField.getDouble(entity);
            if (currentTick == lastRenderTime) {
                updatedAtMethod.invoke(manager, currentTick - 1.0e-7D);
            }
            lastRenderTimeField.setDouble(entity, currentTick);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears slot snapshots, transit, throw, petting and timer state, the trigger deduplication
     * and all cached dummies; the offhand proxy snapshot and reflection caches are kept.
     */
    private static void resetTracking() {
        trackedPlayerUuid = null;
        previousRightShoulder = new CompoundTag();
        previousLeftShoulder = new CompoundTag();
        previousHead = new CompoundTag();
        activeTransitHamster = new CompoundTag();
        activeTransitLocation = null;
        activeTransitTicks = 0;
        pendingYeetLocation = null;
        pendingYeetTicks = 0;
        lastThrowQueued = false;
        lastThrowQueueTicks = 0;
        activeThrowLocation = null;
        throwChargeActive = false;
        lastPettingActive = false;
        lastPettingClipName = "";
        lastAttackKeyDown = false;
        lastUseKeyDown = false;
        lastPetHamsterKeyDown = false;
        lastPetHamsterPhysicalDown = false;
        pettingCancelSuppressTicks = 0;
        throwOutcomeWaitTicks = 0;
        postReleaseCleanupTicks = 0;
        suppressTimelineStateTicks = 0;
        preserveTriggeredAnimTicks = 0;
        clearTimelineTriggerState();
        gripRenderDummies.clear();
    }

    /**
     * Checked once; a missing platform service counts as unavailable for the rest of the run.
     */
    private static boolean isAvailable() {
        if (!availabilityChecked) {
            availabilityChecked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    /**
     * Runs at most once successfully; any exception, including the explicit one for missing
     * required handles, marks setup as failed permanently. Player-side methods are looked up on
     * AbstractClientPlayer first and LocalPlayer second.
     */
    private static boolean ensureReflectionReady() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed || !isAvailable()) {
            return false;
        }

        try {
            Class<?> shoulderLocationClass = Class.forName("net.dawson.adorablehamsterpets.entity.ShoulderLocation");
            Class<?> hamsterStateClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterState");
            Class<?> shoulderRendererClass = Class.forName("net.dawson.adorablehamsterpets.entity.client.feature.HamsterShoulderFeatureRenderer");
            Class<?> hamsterClass = Class.forName("net.dawson.adorablehamsterpets.entity.custom.HamsterEntity");
            Class<?> configDataCacheClass = Class.forName("net.dawson.adorablehamsterpets.config.ConfigDataCache");
            Class<?> hamsterInteractionUtilClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterInteractionUtil");
            Class<?> hamsterNbtUtilClass = Class.forName("net.dawson.adorablehamsterpets.util.HamsterNbtUtil");
            Class<?> modKeyBindingsClass = Class.forName("net.dawson.adorablehamsterpets.client.option.ModKeyBindings");

            rightShoulderSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "RIGHT_SHOULDER");
            leftShoulderSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "LEFT_SHOULDER");
            headSlot = Enum.valueOf(shoulderLocationClass.asSubclass(Enum.class), "HEAD");

            getShoulderHamsterMethod = findMethod(AbstractClientPlayer.class, "getShoulderHamster", 1);
            if (getShoulderHamsterMethod == null) {
                getShoulderHamsterMethod = findMethod(LocalPlayer.class, "getShoulderHamster", 1);
            }
            getMountOrderQueueMethod = findMethod(AbstractClientPlayer.class, "adorablehamsterpets$getMountOrderQueue", 0);
            if (getMountOrderQueueMethod == null) {
                getMountOrderQueueMethod = findMethod(LocalPlayer.class, "adorablehamsterpets$getMountOrderQueue", 0);
            }
            getNextHamsterToDismountDataMethod = findMethod(hamsterInteractionUtilClass, "getNextHamsterToDismountData", 1);
            getClientHamsterStateMethod = findMethod(AbstractClientPlayer.class, "adorablehamsterpets$getClientHamsterState", 0);
            if (getClientHamsterStateMethod == null) {
                getClientHamsterStateMethod = findMethod(LocalPlayer.class, "adorablehamsterpets$getClientHamsterState", 0);
            }
            hamsterStateFromNbtMethod = findMethod(hamsterStateClass, "fromNbt", 1);
            hamsterStateToNbtMethod = findMethod(hamsterStateClass, "toNbt", 0);
            saveToHamsterStateMethod = findMethod(hamsterNbtUtilClass, "saveToHamsterState", 1);
            isLureItemMethod = findMethod(configDataCacheClass, "isLureItem", 1);

            // The renderer is built with a null parent because it is used only as the receiver of
            // the state-applying methods.
            Constructor<?> ctor = shoulderRendererClass.getConstructor(RenderLayerParent.class);
            shoulderRendererInstance = ctor.newInstance((RenderLayerParent<?, ?>) null);
            applyHamsterStateMethod = findMethod(shoulderRendererClass, "applyHamsterState", 3);
            updateDummyStateMethod = findMethod(shoulderRendererClass, "updateDummyState", 5);
            setShoulderPetMethod = findMethod(hamsterClass, "setShoulderPet", 1);
            setSittingMethod = findMethod(hamsterClass, "setSitting", 2);
            setBeggingMethod = findMethod(hamsterClass, "setBegging", 1);
            setSleepingMethod = findMethod(hamsterClass, "setSleeping", 1);
            setKnockedOutMethod = findMethod(hamsterClass, "setKnockedOut", 1);
            setSulkingMethod = findMethod(hamsterClass, "setSulking", 1);
            setTauntingMethod = findMethod(hamsterClass, "setTaunting", 1);
            setPresentingItemMethod = findMethod(hamsterClass, "setPresentingItem", 1);
            setOreTargetAboveMethod = findMethod(hamsterClass, "setOreTargetAbove", 1);
            setCelebratingDiamondMethod = findMethod(hamsterClass, "setCelebratingDiamond", 1);
            setActiveCustomGoalDebugNameMethod = findMethod(hamsterClass, "setActiveCustomGoalDebugName", 1);
            setCurrentDeepSleepAnimIdMethod = findMethod(hamsterClass, "setCurrentDeepSleepAnimId", 1);
            setDozingPhaseMethod = findMethod(hamsterClass, "setDozingPhase", 1);
            setHamsterFlagMethod = findMethod(hamsterClass, "setHamsterFlag", 2);
            triggerAnimMethod = findMethod(hamsterClass, "triggerAnim", 2);
            stopTriggeredAnimMethod = findMethod(hamsterClass, "stopTriggeredAnim", 2);
            hamsterGetItemsMethod = findMethod(hamsterClass, "getItems", 0);
            getAnimatableInstanceCacheMethod = findMethod(hamsterClass, "getAnimatableInstanceCache", 0);
            lastRenderTimeField = findField(hamsterClass, "lastRenderTime");
            cleaningFlagField = findField(hamsterClass, "CLEANING_FLAG");
            beggingFlagField = findField(hamsterClass, "BEGGING_FLAG");

            Class<?> ahpClientClass = Class.forName("net.dawson.adorablehamsterpets.AdorableHamsterPetsClient");
            throwIsQueuingField = findField(ahpClientClass, "isQueuingThrow");
            throwQueueTicksField = findField(ahpClientClass, "throwQueueTicks");
            throwQueueRequiredTicksField = findField(ahpClientClass, "THROW_QUEUE_REQUIRED_TICKS");
            clientPettingTicksField = findField(ahpClientClass, "clientPettingTicks");
            petHamsterKeyBindingField = findField(modKeyBindingsClass, "PET_HAMSTER_KEY");
            // Without the named key binding field, the first KeyMapping field whose name contains
            // pet or hamster is used, or else the first KeyMapping field at all.
            if (petHamsterKeyBindingField == null) {
                petHamsterKeyBindingField = findKeyMappingFieldByHint(modKeyBindingsClass, "pet", "hamster");
            }

            // The animation-library lookups sit in their own try so their absence only disables
            // applyShaderMultipassAnimationFix and does not fail setup.
            try {
                Class<?> animatableCacheClass = Class.forName("software.bernie.geckolib.animatable.instance.AnimatableInstanceCache");
                Class<?> animatableManagerClass = Class.forName("software.bernie.geckolib.animation.AnimatableManager");
                getManagerForIdMethod = findMethod(animatableCacheClass, "getManagerForId", 1);
                updatedAtMethod = findMethod(animatableManagerClass, "updatedAt", 1);
            } catch (Throwable ignored) {
                getManagerForIdMethod = null;
                updatedAtMethod = null;
            }

            if (getShoulderHamsterMethod == null
                    || hamsterStateFromNbtMethod == null
                    || applyHamsterStateMethod == null) {
                throw new IllegalStateException("Required AHP reflection methods were not found");
            }

            reflectionReady = true;
            return true;
        } catch (Throwable t) {
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Searches public methods, inherited ones included, before declared ones, and returns the
     * first whose name and parameter count match; parameter types are not checked, so same-arity
     * overloads depend on reflection order.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount) {
        if (owner == null || name == null) {
            return null;
        }
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Tries the public field, inherited ones included, then a field declared on the owner itself;
     * returns null when neither exists.
     */
    private static Field findField(Class<?> owner, String name) {
        if (owner == null || name == null) {
            return null;
        }
        try {
            Field field = owner.getField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
        }
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks up the superclasses, stopping before Object, and returns the first field with that
     * name.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name) {
        Class<?> type = owner;
        while (type != null && type != Object.class) {
            Field field = findField(type, name);
            if (field != null) {
                return field;
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Example: hints pet and hamster match a field named PET_HAMSTER_KEY through its lowercased
     * name; with no hints the first KeyMapping field matches, and the second loop is a fallback
     * returning the first KeyMapping field regardless of name.
     */
    private static Field findKeyMappingFieldByHint(Class<?> owner, String... hints) {
        if (owner == null) {
            return null;
        }
        String[] safeHints = hints == null ? new String[0] : hints;
        for (Field field : owner.getDeclaredFields()) {
            if (field == null || !KeyMapping.class.isAssignableFrom(field.getType())) {
                continue;
            }
            String name = field.getName() == null ? "" : field.getName().toLowerCase(Locale.ROOT);
            boolean matches = safeHints.length == 0;
            for (String hint : safeHints) {
                if (hint == null || hint.isBlank()) {
                    continue;
                }
                if (name.contains(hint.toLowerCase(Locale.ROOT))) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return field;
            }
        }
        for (Field field : owner.getDeclaredFields()) {
            if (field != null && KeyMapping.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return field;
            }
        }
        return null;
    }
}

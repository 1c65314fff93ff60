/*
 * Keeps one long-lived instance of each animation state machine in static fields and drives them
 * from a single end-of-tick handler that init() registers along with keybinds, config loading,
 * compat setup and a resource reload listener. Each tick first retries any failed or pending
 * resource load, resets per-world trackers when the level object changes, and then, only with a
 * player present, the m_91104_() check false and the mod enabled, runs the compat layers and ticks
 * the state machines in a fixed order between AnimationIntentCoordinator.beginTick() and flush().
 * Resource loading fails softly: a failed attempt schedules a retry with doubling delays, and each
 * successful normal load schedules one extra settled reload 20 ticks later.
 */
package punchy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.MacePhysics;
import punchy.client.render.ResourcePackItemDefinitions;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.DryOutStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.HorseRidingStateMachine;
import punchy.client.state.IdlePoseStateMachine;
import punchy.client.state.InspectActionTracker;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableActionTracker;
import punchy.client.state.TriggerableKeybinds;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;
import punchy.client.tuning.MixPackKeybinds;
import punchy.client.tuning.MixProfileManager;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Main client-side entry point for Punchy.
 *
 * This class:
 * - Registers resource reload listeners for animation loading
 * - Manages the state machine via client tick events
 * - Coordinates all animation handlers
 */
public final class PunchyClient
{

    // ==================== Constants ====================
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    /**
     * Constructed in a static block rather than inline; like every state machine here it is
     * created once per class load and reused for the whole session, across level changes.
     */
    private static final MiningStateMachine MINING_STATE;

    static
    {
        MiningStateMachine sm = new MiningStateMachine();
        MINING_STATE = sm;
    }

    public static final MudStateMachine MUD_STATE = new MudStateMachine();

    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();

    private static final UseItemStateMachine USE_STATE;

    static
    {
        UseItemStateMachine sm = new UseItemStateMachine();
        USE_STATE = sm;
    }

    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE = new CrossbowStateMachine();

    private static final SpearStateMachine SPEAR_STATE;

    static
    {
        SpearStateMachine sm = new SpearStateMachine();
        SPEAR_STATE = sm;
    }

    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final WalkOnWaterStateMachine WALK_ON_WATER_STATE = new WalkOnWaterStateMachine();
    private static final DryOutStateMachine DRY_OUT_STATE = new DryOutStateMachine();

    private static final HorseRidingStateMachine HORSE_RIDING_STATE;

    static
    {
        HorseRidingStateMachine sm = new HorseRidingStateMachine();
        HORSE_RIDING_STATE = sm;
    }

    private static final KeyframeLocomotionStateMachine KEYFRAME_LOCOMOTION_STATE;

    static
    {
        KeyframeLocomotionStateMachine sm = new KeyframeLocomotionStateMachine();
        KEYFRAME_LOCOMOTION_STATE = sm;
    }

    private static final CrawlStateMachine CRAWL_STATE;

    static
    {
        CrawlStateMachine sm = new CrawlStateMachine();
        CRAWL_STATE = sm;
    }

    private static final ClimbStateMachine CLIMB_STATE;

    static
    {
        ClimbStateMachine sm = new ClimbStateMachine();
        CLIMB_STATE = sm;
    }

    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    /**
     * Obtained through MovementStateMachine.get() instead of being constructed here, so this field
     * refers to whatever instance that method returns.
     */
    private static final MovementStateMachine MOVEMENT_STATE = MovementStateMachine.get();

    private static final HandEquipStateMachine HAND_EQUIP_STATE;

    static
    {
        HandEquipStateMachine sm = new HandEquipStateMachine();
        HAND_EQUIP_STATE = sm;
    }

    private static final FallingStateMachine FALLING_STATE = new FallingStateMachine();
    private static final InspectStateMachine INSPECT_STATE = new InspectStateMachine();
    private static final IdlePoseStateMachine IDLE_POSE_STATE = new IdlePoseStateMachine();
    private static final TriggerableStateMachine TRIGGERABLE_STATE = new TriggerableStateMachine();
    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();

    /**
     * Becomes true only after onResourceReload gets through every step, including tuning; while
     * false, the tick handler keeps counting down RESOURCE_RELOAD_RETRY_TICKS and retrying.
     */
    private static boolean RESOURCES_READY = false;
    /**
     * Countdown to the settled reload pass; 0 means none is pending. A successful non-settled load
     * sets it to RESOURCE_RELOAD_SETTLE_DELAY_TICKS.
     */
    private static int RESOURCE_RELOAD_SETTLE_TICKS = 0;
    /**
     * True only while the settled pass runs, so that the pass does not schedule yet another
     * settled pass and loop every 20 ticks.
     */
    private static boolean RESOURCE_RELOAD_IS_SETTLED_PASS = false;
    private static final int RESOURCE_RELOAD_SETTLE_DELAY_TICKS = 20;
    private static final int RESOURCE_RELOAD_RETRY_INITIAL_TICKS = 20;
    private static final int RESOURCE_RELOAD_RETRY_MAX_TICKS = 200;
    /**
     * Ticks left before the next retry; it starts at 0, so the first tick with a resource manager
     * available attempts a load at once if none has succeeded.
     */
    private static int RESOURCE_RELOAD_RETRY_TICKS = 0;
    /**
     * Backoff delay for the next scheduled retry, doubled by scheduleResourceReloadRetry up to
     * RESOURCE_RELOAD_RETRY_MAX_TICKS and reset to the initial value after a success.
     */
    private static int RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;
    /**
     * Compared by identity with the current ClientLevel, so any new level object, even a reload of
     * the same world, triggers resetTransientWorldState.
     */
    private static Object LAST_RESOURCE_REFRESH_LEVEL = null;

    private PunchyClient()
    {
    }

    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine()
    {
        return WALK_ON_WATER_STATE;
    }

    public static HorseRidingStateMachine getHorseRidingStateMachine()
    {
        return HORSE_RIDING_STATE;
    }

    public static KeyframeLocomotionStateMachine getKeyframeLocomotionStateMachine()
    {
        return KEYFRAME_LOCOMOTION_STATE;
    }

    public static CrawlStateMachine getCrawlStateMachine()
    {
        return CRAWL_STATE;
    }

    /**
     * Checks run in priority order: attack suppression wins over everything, then fast elytra
     * flight keeps the offhand shown, then a force-shown off arm keeps it shown, and finally the
     * hand-equip state decides. Returns false when the hand-equip state or the player is null.
     */
    public static boolean shouldSuppressOffhandRender(Player player)
    {
        if (HAND_EQUIP_STATE == null || player == null)
        {
            return false;
        }

        if (PunchyAnimationManager.shouldSuppressOffhandForAttack())
        {
            return true;
        }

        // Fast flight keeps the offhand visible only if the hand-equip state is neither
        // suppressing nor lowering it; either of those cancels the flight exception so the equip
        // logic below still applies.
        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        if (keepVisibleForFlightPose && player instanceof net.minecraft.client.player.LocalPlayer localPlayer
                && (HAND_EQUIP_STATE.isOffhandRenderSuppressed() || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer)))
        {
            keepVisibleForFlightPose = false;
        }
        if (keepVisibleForFlightPose)
        {
            return false;
        }

        // The off arm is the opposite of whatever m_5737_() returns: RIGHT gives LEFT, and any
        // other value gives RIGHT.
        HumanoidArm offArm = (player.m_5737_() == HumanoidArm.RIGHT)
                ? HumanoidArm.LEFT
                : HumanoidArm.RIGHT;

        if (PunchyAnimationManager.isItemForceShown(offArm))
        {
            return false;
        }

        boolean suppressed = HAND_EQUIP_STATE.isOffhandRenderSuppressed();
        if (suppressed)
        {
            return true;
        }

        if (PunchyAnimationManager.isSwimDualHandedActive())
        {
            return false;
        }

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying())
        {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == null)
            {
                return false;
            }
            if (swimArm == offArm)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * True only for a LocalPlayer with the elytra flight animation enabled, the first three checks
     * all false, m_21255_() true, and a speed of at least 0.55. For example a speed of 0.5 returns
     * false and 0.6 returns true; a null velocity counts as speed 0 and returns false.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(Player player)
    {
        if (!(player instanceof net.minecraft.client.player.LocalPlayer localPlayer))
        {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation())
        {
            return false;
        }
        if (localPlayer.m_20096_() || localPlayer.m_6069_() || localPlayer.m_20069_() || !localPlayer.m_21255_())
        {
            return false;
        }

        Vec3 velocity = localPlayer.m_20184_();
        float speed = velocity == null ? 0.0f : (float) velocity.m_82553_();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * Null-safe wrapper over HandEquipStateMachine.shouldLowerOffhand that answers false when
     * either the state machine or the player is missing.
     */
    public static boolean shouldLowerOffhand(net.minecraft.client.player.LocalPlayer player)
    {
        if (HAND_EQUIP_STATE == null || player == null)
        {
            return false;
        }
        return HAND_EQUIP_STATE.shouldLowerOffhand(player);
    }

    /**
     * Initialize Punchy client-side systems.
     * Called during client initialization.
     */
    public static void init()
    {
        // Keybinds register at mod init
        TuningEditorKeybinds.register();
        // Keybind registration runs before the config is loaded, so it cannot depend on config
        // values.
        TuningKeybinds.register();
        MixPackKeybinds.register();
        AnimationKeybinds.register();

        // Load config before anything else
        PunchyConfig.load();
        // Applied straight after load() so the animation manager starts with the configured speed;
        // onResourceReload applies it again after each reload of the config.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());

        // Initialize compat layers before resource reload
        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        // Resource reload listener
        Services.CLIENT.registerReloadListener(
                new ResourceLocation("punchy", "animation_loader"),
                PunchyClient::onResourceReload
        );

        // Client tick handler
        Services.CLIENT.registerClientTickEnd(client ->
        {
            // Runs before every gate below, so triggerable keybinds are ticked even with no
            // player, no level or the mod disabled.
            TriggerableKeybinds.tick();

            // If initial reload happened before the client reached a usable state, retry opportunistically.
            if (!RESOURCES_READY && client.m_91098_() != null)
            {
                if (RESOURCE_RELOAD_RETRY_TICKS > 0)
                {
                    RESOURCE_RELOAD_RETRY_TICKS--;
                }
                else
                {
                    onResourceReload(client.m_91098_());
                }
            }

            // Delayed re-load pass for resource packs applied after initial game start.
            if (RESOURCE_RELOAD_SETTLE_TICKS > 0 && client.m_91098_() != null)
            {
                RESOURCE_RELOAD_SETTLE_TICKS--;
                if (RESOURCE_RELOAD_SETTLE_TICKS == 0)
                {
                    RESOURCE_RELOAD_IS_SETTLED_PASS = true;
                    onResourceReload(client.m_91098_());
                    RESOURCE_RELOAD_IS_SETTLED_PASS = false;
                }
            }

            // With both player and level present, transient state is reset once per new level
            // object. With no level it is reset on every tick and the remembered level cleared, so
            // the next level counts as new; a level without a player changes nothing.
            if (client.f_91074_ != null && client.f_91073_ != null && client.m_91098_() != null)
            {
                ClientLevel currentLevel = client.f_91073_;
                if (LAST_RESOURCE_REFRESH_LEVEL != currentLevel)
                {
                    resetTransientWorldState();
                    LAST_RESOURCE_REFRESH_LEVEL = currentLevel;
                }
            }
            else if (client.f_91073_ == null)
            {
                resetTransientWorldState();
                LAST_RESOURCE_REFRESH_LEVEL = null;
            }

            if (client.f_91074_ == null)
            {
                return;
            }

            // When m_91104_() is true the handler stops here, so no state machine, compat layer or
            // sound update advances on that tick.
            if (client.m_91104_())
            {
                return;
            }

            if (!PunchyConfig.isModEnabled())
            {
                return;
            }

            // Begin coordinator tick before any state machines fire
            AnimationIntentCoordinator.beginTick();
            EntityCullingCompat.tick();

            LocalPlayer player = client.f_91074_;

            // applyVanillaItemDisplay is called every tick with the current flag, true or false,
            // so the vanilla item display is switched back off as soon as any condition fails.
            // compatActive needs the config toggle, the firstPerson value, no blacklisted hand and
            // no active first-person-model rendering.
            if (BetterCombatCompat.isAvailable())
            {
                boolean firstPerson = client.f_91066_.m_92176_().m_90612_();
                boolean hasBlacklistedHand =
                    PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                        || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                boolean firstPersonModelActive =
                    FirstPersonModelCompat.isRenderingPlayer()
                        || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                boolean compatActive =
                    PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand
                        && !firstPersonModelActive;
                BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                if (compatActive)
                {
                    BetterCombatCompat.forceStopAttackAnimation(player);
                    if (!PunchyAnimationManager.isAnyHandBlacklisted())
                    {
                        BetterCombatCompat.suppressItemPoses(player);
                    }
                }
            }

            // Uses the same isBetterCombatCompatEnabled toggle as the block above, but does not
            // check the first-person model compat.
            if (SpellEngineCompat.isAvailable())
            {
                boolean firstPerson = client.f_91066_.m_92176_().m_90612_();
                boolean hasBlacklistedHand =
                    PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                        || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                boolean compatActive =
                    PunchyConfig.isBetterCombatCompatEnabled()
                        && firstPerson
                        && !hasBlacklistedHand;
                SpellEngineCompat.applyFirstPersonAnimations(compatActive);
            }

            FirstPersonModelCompat.tick(client);

            PunchyAnimationManager.enforceBlacklist(client);

            // The speed is read once here so both handlers ticked after flush() use the same
            // value; the fixed 0.05F step is one tick at 20 ticks per second.
            float speed = PunchyAnimationManager.ANIMATION_SPEED;
            PunchyThirdPersonAnimationManager.tick(client);

            MINING_STATE.tick(client);
            MUD_STATE.tick(client);
            SweatStateMachine.stopWet();
            CONSUME_STATE.tick(client);
            USE_STATE.tick(client);
            BOW_STATE.tick(client);
            CROSSBOW_STATE.tick(client);
            SPEAR_STATE.tick(client);
            SHIELD_STATE.tick(client);
            TRIDENT_STATE.tick(client);
            FIRE_STATE.tick(client);
            ATTACK_STATE.tick(client);
            FALLING_STATE.tick(client);
            INSPECT_STATE.tick(client);
            TRIGGERABLE_STATE.tick(client);
            BedrockItemSystem.get().tick(client);
            SWIM_STATE.tick(client);
            DRY_OUT_STATE.tick(client);
            CRAWL_STATE.tick(client);
            CLIMB_STATE.tick(client);
            if (!PunchyConfig.disableBoatFirstPersonAnimations())
            {
            }
            WAKE_UP_STATE.tick(client);
            HAND_EQUIP_STATE.tick(client);
            WALK_ON_WATER_STATE.tick(client);
            // While a plain equip transition runs, pending intents are discarded before flush() so
            // they are never applied; the detached-offhand and shield-opposite cases keep theirs.
            if (HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()
                && !HandEquipStateMachine.isShieldOppositeEquipInProgress())
            {
                AnimationIntentCoordinator.discardPendingForEquipTransition();
            }
            if (!PunchyConfig.disableBoatFirstPersonAnimations())
            {
            }

            AnimationIntentCoordinator.flush();
            HORSE_RIDING_STATE.tick(client);
            KEYFRAME_LOCOMOTION_STATE.tick(client);
            // syncSourceHandToActiveClip sits between the pose and swim handler ticks, so it sees
            // the pose handler's state for this tick.
            PunchyAnimationManager.POSE_HANDLER.tick(0.05F, speed);
            PunchyAnimationManager.syncSourceHandToActiveClip();
            PunchyAnimationManager.SWIM_HANDLER.tick(0.05F, speed);
            // Tick tagged model parts
            ModelPartsSystem.get().tick(client);
            IDLE_POSE_STATE.tick(client);
            MOVEMENT_STATE.tick(client);

            // Tick native item physics unless disabled in the config.
            if (!PunchyConfig.disableNativeItemPhysics())
            {
                // Receives the LocalPlayer itself rather than the client, unlike the state
                // machines above.
                MacePhysics.get().tick(player);
            }

            // Tick interface delay state
            InterfaceDelayState.tick(client);

            PunchyAnimationManager.updateUseMeshSuppression(client);
            PunchyAnimationManager.updateItemOverrides(client);

            // Tick sound effects
            PunchyAnimationManager.updateSoundEffects(client);
        });
    }

    // ==================== Resource Reloading ====================

    /**
     * Reload all animations and configs from the client's current resource manager.
     */
    public static void reloadAnimations()
    {
        // Returns without doing anything if there is no client or the m_91098_() value is null, so
        // no retry is scheduled from this path.
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.m_91098_() == null)
        {
            return;
        }
        onResourceReload(client.m_91098_());
    }

    /**
     * Called when resources are reloaded.
     * Loads all animation files from the resource packs.
     */
    private static void onResourceReload(ResourceManager resourceManager)
    {
        // Any running retry countdown is cleared first; a failure below sets a fresh one through
        // scheduleResourceReloadRetry.
        RESOURCE_RELOAD_RETRY_TICKS = 0;

        // Clear per-entry resource-pack item definitions so the new pack state is read fresh.
        punchy.client.render.ResourcePackItemDefinitions.clear();

        // The item definitions were cleared above, so even an attempt that fails here leaves them
        // empty until a later attempt succeeds.
        if (resourceManager == null)
        {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91069_ == null)
        {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }

        // Config and the active mix profile are reloaded on every attempt that gets this far,
        // before any animation is loaded, so the loads see the current speed and profile.
        PunchyConfig.load();
        MixProfileManager.restoreActiveProfileForStartup();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());

        PunchyAnimationManager.loadAnimations(resourceManager);
        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);
        // Both animation managers have already loaded by this point, so a tuning failure leaves
        // the new animations in place while marking resources as not ready and scheduling a retry
        // of the whole sequence.
        if (!PunchyTuningConfig.loadAndApply(resourceManager))
        {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }
        TriggerableKeybinds.reload();
        punchy.client.modelparts.ModelPartsParticleSystem.resetAll();
        ModelPartsSystem.get().onResourceReload(resourceManager);
        BedrockItemSystem.get().onResourceReload(resourceManager);
        punchy.compat.EmfEtfCemCompat.onResourceReload(resourceManager);
        // Only reached when every step above succeeded; the backoff delay goes back to its initial
        // 20 ticks so a later failure starts the doubling again.
        RESOURCES_READY = true;
        RESOURCE_RELOAD_RETRY_TICKS = 0;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;

        // Schedule one delayed full reload so late-applied resource packs are fully re-read.
        if (!RESOURCE_RELOAD_IS_SETTLED_PASS)
        {
            RESOURCE_RELOAD_SETTLE_TICKS = RESOURCE_RELOAD_SETTLE_DELAY_TICKS;
        }
    }

    /**
     * Uses the current delay, then doubles it for the next failure, capped at 200. Successive
     * failures wait 20, 40, 80, 160, then 200 ticks each time after that.
     */
    private static void scheduleResourceReloadRetry()
    {
        RESOURCE_RELOAD_RETRY_TICKS = RESOURCE_RELOAD_RETRY_DELAY_TICKS;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = Math.min(
                RESOURCE_RELOAD_RETRY_MAX_TICKS,
                RESOURCE_RELOAD_RETRY_DELAY_TICKS * 2
        );
    }

    /**
     * Clears the attack state machine's session state and the per-action trackers; called whenever
     * the level object changes and on every tick that has no level.
     */
    private static void resetTransientWorldState()
    {
        ATTACK_STATE.resetSessionState();
        AttackActionTracker.clear();
        UseActionTracker.clear();
        InspectActionTracker.clear();
        TriggerableActionTracker.clear();
    }
}

package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, Map<String, PassiveEmitter>> DEFINITION_EMITTERS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_DEFINITION_EMITTER_NANOS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, TriggerRuntimeState> LAST_TRIGGER_STATE = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_USE_TRIGGER_EPOCH = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_MINING_TRIGGER_EPOCH = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, String> ACTIVE_DEFINITION_SOURCE = new EnumMap<>(HumanoidArm.class);

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    private record TriggerContext(
            boolean jump,
            boolean landing,
            boolean walking,
            boolean sprinting,
            boolean swimming,
            boolean falling,
            float fallDistance,
            boolean attacking,
            boolean useItem,
            boolean mining,
            long jumpEventId,
            long landingEventId,
            long attackEventId,
            long miningEventId,
            long useItemEventId
    ) {
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0f, false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

    private static final class PassiveEmitter {
        private final ParticleScriptSpec spec;
        private float ageSeconds;
        private double accumulator;
        private long lastTick;
        private long lastJumpEventId;
        private long lastLandingEventId;
        private long lastAttackEventId;
        private long lastMiningEventId;
        private long lastUseItemEventId;
        private long lastAnimationWindowSerial;
        private long lastEmitNanos;

        private PassiveEmitter(ParticleScriptSpec spec) {
            this.spec = spec;
            this.ageSeconds = 0f;
            this.accumulator = 0.0d;
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    private static final class TriggerRuntimeState {
        private boolean initialized = false;
        private boolean lastOnGround = true;
        private boolean lastAttackKeyDown = false;
        private boolean lastSwinging = false;
        private int jumpGraceTicks = 0;
        private int landingGraceTicks = 0;
        private int attackGraceTicks = 0;
        private int miningGraceTicks = 0;
        private long jumpEventId = 0L;
        private long landingEventId = 0L;
        private long attackEventId = 0L;
        private long miningEventId = 0L;
    }

    public static void emitDefinitionForItemRender(
            Minecraft client,
            HumanoidArm arm,
            Matrix4f itemRenderMatrix,
            List<String> definitionEffects
    ) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (isParticleSuppressedByActiveItemAnimation(arm)) {
            resetArm(arm);
            return;
        }
        if (client == null || client.f_91073_ == null || client.f_91074_ == null || arm == null || itemRenderMatrix == null) {
            return;
        }
        resetDefinitionEmittersIfSourceChanged(arm, "item_render");
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        float dt = last <= 0L ? (1f / 60f) : (float) ((now - last) / 1_000_000_000.0d);
        dt = Mth.m_14036_(dt, 0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, ignored -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        LocalPlayer player = client.f_91074_;
        long gameTick = client.f_91073_.m_46467_();
        TriggerContext triggerContext = resolveTriggerContext(client, arm);

        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            activeKeys.add(effect);
            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }

            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0f && emitter.ageSeconds > (emitter.spec.emitForSeconds + 0.0001f)) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventForItemRender(
                            client,
                            player,
                            arm,
                            itemRenderMatrix,
                            new PendingParticleEvent(emitter.spec, -1f, 1f)
                    );
                }
                if (pulseOnly) {
                    continue;
                }
            }

            if (emitter.spec.emitIntervalSeconds > 0f) {
                if (!canEmitByInterval(emitter.spec, emitter, now)) {
                    continue;
                }
                spawnEventForItemRender(
                        client,
                        player,
                        arm,
                        itemRenderMatrix,
                        new PendingParticleEvent(emitter.spec, -1f, 1f)
                );
                continue;
            }

            if (emitter.spec.ratePerSecond > 0f) {
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = Mth.m_14045_((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses <= 0) {
                    continue;
                }
                emitter.accumulator -= pulses;
                for (int i = 0; i < pulses; i++) {
                    spawnEventForItemRender(
                            client,
                            player,
                            arm,
                            itemRenderMatrix,
                            new PendingParticleEvent(emitter.spec, -1f, 1f)
                    );
                }
            } else {
                // Without a rate or interval, emit at most once per game tick.
                if (emitter.lastTick == gameTick) {
                    continue;
                }
                emitter.lastTick = gameTick;
                if (!canEmitByInterval(emitter.spec, emitter, now)) {
                    continue;
                }
                spawnEventForItemRender(
                        client,
                        player,
                        arm,
                        itemRenderMatrix,
                        new PendingParticleEvent(emitter.spec, -1f, 1f)
                );
            }
        }

        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(e -> !activeKeys.contains(e.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }
    }

    private static void resetDefinitionEmittersIfSourceChanged(HumanoidArm arm, String sourceKey) {
        if (arm == null || sourceKey == null) {
            return;
        }
        String last = ACTIVE_DEFINITION_SOURCE.get(arm);
        if (last != null && !last.equals(sourceKey)) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            purgeArmParticles(arm);
        }
        ACTIVE_DEFINITION_SOURCE.put(arm, sourceKey);
    }

    private static TriggerContext resolveTriggerContext(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null || arm == null) {
            return TriggerContext.EMPTY;
        }

        LocalPlayer player = client.f_91074_;
        TriggerRuntimeState runtime = LAST_TRIGGER_STATE.computeIfAbsent(arm, ignored -> new TriggerRuntimeState());
        boolean onGround = player.m_20096_();
        Vec3 move = player.m_20184_();
        double horizontalSq = (move.f_82479_ * move.f_82479_) + (move.f_82481_ * move.f_82481_);
        boolean movingHorizontal = horizontalSq > 1.0E-4d;
        boolean movementInput = client.f_91066_ != null && (
                client.f_91066_.f_92085_.m_90857_()
                        || client.f_91066_.f_92087_.m_90857_()
                        || client.f_91066_.f_92086_.m_90857_()
                        || client.f_91066_.f_92088_.m_90857_()
        );
        boolean swimming = player.m_6069_() || player.m_20069_();
        boolean sprinting = player.m_20142_() && (movingHorizontal || movementInput);
        boolean walking = (movingHorizontal || movementInput)
                && onGround
                && !sprinting
                && !swimming;
        float fallDistance = Math.max(0f, player.f_19789_);
        boolean falling = !onGround && move.f_82480_ < -0.03d && fallDistance > 0f;
        boolean attackKeyDown = client.f_91066_ != null && client.f_91066_.f_92096_.m_90857_();
        boolean useKeyDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        HitResult hit = client.f_91077_;
        boolean aimingBlock = hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
        boolean isMainArm = arm == player.m_5737_();
        InteractionHand armHand = resolveHand(player, arm);
        boolean usingItem = player.m_6117_() && useKeyDown;
        if (usingItem && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_())) {
            usingItem = false;
        }
        InteractionHand usedHand = usingItem ? player.m_7655_() : null;
        boolean useItem = usingItem && usedHand == armHand;
        UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
        long useEpoch = UseActionTracker.peekEpoch();
        InteractionHand useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
        boolean useHandMatches = useEventHand == armHand;

        InteractionHand trackedAttackHand = AttackActionTracker.peekHand();
        long attackEpoch = AttackActionTracker.peekEpoch();
        long miningEpoch = MiningActionTracker.peekEpoch();
        boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;
        boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;

        boolean jumpPulse = false;
        boolean landingPulse = false;
        boolean attackingPulse = false;
        boolean miningPulse = false;
        boolean useItemPulse = false;
        boolean attackTrackerPulse = false;
        long lastSeenAttackEpoch = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        if (attackHandMatches && attackEpoch > lastSeenAttackEpoch) {
            attackTrackerPulse = true;
            LAST_ATTACK_TRIGGER_EPOCH.put(arm, attackEpoch);
        }

        boolean miningTrackerPulse = false;
        long lastSeenMiningEpoch = LAST_MINING_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        if (isMainArm && miningEpoch > lastSeenMiningEpoch) {
            miningTrackerPulse = true;
            LAST_MINING_TRIGGER_EPOCH.put(arm, miningEpoch);
        }

        if (runtime.initialized) {
            boolean jumpTransition = !onGround
                    && runtime.lastOnGround
                    && (move.f_82480_ > 0.04d || (client.f_91066_ != null && client.f_91066_.f_92089_.m_90857_()));
            if (jumpTransition) {
                runtime.jumpEventId++;
                runtime.jumpGraceTicks = 2;
            }
            if (runtime.jumpGraceTicks > 0) {
                jumpPulse = true;
                runtime.jumpGraceTicks--;
            }

            boolean landingTransition = onGround && !runtime.lastOnGround;
            if (landingTransition) {
                runtime.landingEventId++;
                runtime.landingGraceTicks = 2;
            }
            if (onGround && runtime.landingGraceTicks > 0) {
                landingPulse = true;
                runtime.landingGraceTicks--;
            } else if (!onGround) {
                runtime.landingGraceTicks = 0;
            }

            boolean attackTransition = attackHandMatches
                    && ((player.f_20911_ && !runtime.lastSwinging)
                    || (attackKeyDown && !runtime.lastAttackKeyDown));
            if (attackTransition || attackTrackerPulse) {
                runtime.attackEventId++;
                runtime.attackGraceTicks = 2;
            }
            if (runtime.attackGraceTicks > 0) {
                attackingPulse = true;
                runtime.attackGraceTicks--;
            }

            if (miningTrackerPulse) {
                runtime.miningEventId++;
                runtime.miningGraceTicks = 2;
            }
            if (runtime.miningGraceTicks > 0) {
                miningPulse = true;
                runtime.miningGraceTicks--;
            }

            long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
            if (useHandMatches && useEpoch > lastSeenEpoch) {
                useItemPulse = true;
                LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
            }
        } else {
            runtime.initialized = true;
            if (attackTrackerPulse) {
                runtime.attackEventId++;
                runtime.attackGraceTicks = 1;
                attackingPulse = true;
            }
            if (miningTrackerPulse) {
                runtime.miningEventId++;
                runtime.miningGraceTicks = 1;
                miningPulse = true;
            }
            long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
            if (useHandMatches && useEpoch > lastSeenEpoch) {
                useItemPulse = true;
                LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
            }
        }

        runtime.lastOnGround = onGround;
        runtime.lastAttackKeyDown = attackKeyDown;
        runtime.lastSwinging = player.f_20911_;

        mining = mining || miningPulse;
        useItem = useItem || useItemPulse;
        long useItemEventId = useItemPulse ? useEpoch : 0L;

        return new TriggerContext(
                jumpPulse,
                landingPulse,
                walking,
                sprinting,
                swimming,
                falling,
                fallDistance,
                attackingPulse,
                useItem,
                mining,
                runtime.jumpEventId,
                runtime.landingEventId,
                runtime.attackEventId,
                runtime.miningEventId,
                useItemEventId
        );
    }

    private static boolean isDamageableAttackTarget(HitResult hit) {
        if (!(hit instanceof EntityHitResult entityHit)) {
            return false;
        }
        Entity entity = entityHit.m_82443_();
        if (entity == null || !entity.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (!entity.m_6097_()) {
            return false;
        }
        return !entity.m_20147_();
    }

    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static boolean isParticleSuppressedByActiveItemAnimation(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
    }

    private static boolean matchesDefinitionTriggers(Minecraft client, ParticleScriptSpec spec, TriggerContext context) {
        if (spec == null || context == null || !hasDefinitionTriggers(spec)) {
            return true;
        }
        MiningActionTracker.Target miningTarget = resolveMiningTarget(client, spec);

        if (spec.triggerModeAny) {
            boolean anyConfigured = false;
            boolean anyMatched = false;

            if (spec.triggerJump) {
                anyConfigured = true;
                anyMatched = anyMatched || context.jump;
            }
            if (spec.triggerLanding) {
                anyConfigured = true;
                anyMatched = anyMatched || context.landing;
            }
            if (spec.triggerWalking) {
                anyConfigured = true;
                anyMatched = anyMatched || context.walking;
            }
            if (spec.triggerSprinting) {
                anyConfigured = true;
                anyMatched = anyMatched || context.sprinting;
            }
            if (spec.triggerSwimming) {
                anyConfigured = true;
                anyMatched = anyMatched || context.swimming;
            }
            if (spec.triggerFalling) {
                anyConfigured = true;
                anyMatched = anyMatched
                        || (context.falling && context.fallDistance + 0.0001f >= spec.triggerFallingMinBlocks);
            }
            if (spec.triggerAttacking) {
                anyConfigured = true;
                anyMatched = anyMatched || context.attacking;
            }
            if (spec.triggerUseItem) {
                anyConfigured = true;
                anyMatched = anyMatched || context.useItem;
            }
            if (spec.triggerMining) {
                anyConfigured = true;
                anyMatched = anyMatched || context.mining;
            }
            if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty()) {
                anyConfigured = true;
                anyMatched = anyMatched || matchesBiomeNames(client, spec.triggerBiomeNames);
            }
            if (hasMiningTargetFilter(spec)) {
                if (!anyConfigured) {
                    return matchesMiningTarget(spec, miningTarget);
                }
                if (!matchesMiningTarget(spec, miningTarget)) {
                    return false;
                }
            }
            return !anyConfigured || anyMatched;
        }

        if (spec.triggerJump && !context.jump) {
            return false;
        }
        if (spec.triggerLanding && !context.landing) {
            return false;
        }
        if (spec.triggerWalking && !context.walking) {
            return false;
        }
        if (spec.triggerSprinting && !context.sprinting) {
            return false;
        }
        if (spec.triggerSwimming && !context.swimming) {
            return false;
        }
        if (spec.triggerFalling) {
            if (!context.falling) {
                return false;
            }
            if (context.fallDistance + 0.0001f < spec.triggerFallingMinBlocks) {
                return false;
            }
        }
        if (spec.triggerAttacking && !context.attacking) {
            return false;
        }
        if (spec.triggerUseItem && !context.useItem) {
            return false;
        }
        if (spec.triggerMining && !context.mining) {
            return false;
        }
        if (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty()) {
            if (!matchesBiomeNames(client, spec.triggerBiomeNames)) {
                return false;
            }
        }
        return !hasMiningTargetFilter(spec) || matchesMiningTarget(spec, miningTarget);
    }

    private static boolean matchesBiomeNames(Minecraft client, Set<String> targets) {
        if (client == null || client.f_91073_ == null || client.f_91074_ == null || targets == null || targets.isEmpty()) {
            return false;
        }
        ClientLevel level = client.f_91073_;
        BlockPos pos = client.f_91074_.m_20183_();
        Holder<Biome> holder = level.m_204166_(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            // Entries starting with '#' name a biome tag, others a single biome id.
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
                ResourceLocation id = ResourceLocation.m_135820_(trimmed);
                if (id == null) {
                    continue;
                }
                ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
                if (holder.m_203565_(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}

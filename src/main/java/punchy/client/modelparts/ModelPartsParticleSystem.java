package punchy.client.modelparts;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

/**
 * Emitter-oriented particle runtime for model parts events.
 */
public final class ModelPartsParticleSystem {
    private static final float EPS = 1.0e-4f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    private static final float EMISSIVE_BLUR_ALPHA = 0.40f;
    private static final float EMISSIVE_BLUR_COLOR = 0.6f;
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    private static final double BLOCK_FACE_SURFACE_EPSILON = 0.0015;
    private static final double PARTICLE_COLLISION_SURFACE_EPSILON = 0.0025;
    private static final double PARTICLE_COLLISION_REST_EPSILON = 0.0035;
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01;
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    private static final int MAX_PARTICLES_PER_EVENT = 120;

    private static final EnumMap<HumanoidArm, PlaybackState> PLAYBACK =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, List<PendingParticleEvent>> PENDING =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> PENDING_TICK =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> EMITTED_TICK =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, List<ActiveEmitter>> EMITTERS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_EMITTER_RENDER_NANOS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Map<String, PassiveEmitter>> DEFINITION_EMITTERS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_DEFINITION_EMITTER_NANOS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, TriggerRuntimeState> LAST_TRIGGER_STATE =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_USE_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_ATTACK_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_MINING_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> LAST_SIM_ROOT =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_SIM_NANOS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Vec3> LAST_CAMERA_POS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Quaternionf> LAST_CAMERA_ROT =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Quaternionf>
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(HumanoidArm.class);
    private static final Map<String, ResourceLocation> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE =
            new HashMap<>();
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT_INV =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> EXACT_INHAND_GHOST_ROOT =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, String> ACTIVE_DEFINITION_SOURCE =
            new EnumMap<>(HumanoidArm.class);
    private static final ResourceLocation DEFAULT_PARTICLE_TEXTURE =
            ResourceLocationCompat.fromNamespaceAndPath(
                    "minecraft", "textures/particle/flame.png");
    private static final Map<ParticleEmissiveKey, RenderType>
            PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();
    private static final Map<ParticleBaseKey, RenderType> PARTICLE_BASE_TYPES = new HashMap<>();

    private ModelPartsParticleSystem() {}


    public static void resetArm(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        clearArmControllerState(arm);
        purgeArmParticles(arm);
    }

    public static void clearArmAnimationState(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        PLAYBACK.remove(arm);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTED_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        ANIMATION_TRIGGER_WINDOWS.remove(arm);
    }

    public static void clearArmControllerState(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        clearArmAnimationState(arm);
        DEFINITION_EMITTERS.remove(arm);
        LAST_DEFINITION_EMITTER_NANOS.remove(arm);
        ACTIVE_DEFINITION_SOURCE.remove(arm);
        LAST_TRIGGER_STATE.remove(arm);
        LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
        LAST_MINING_TRIGGER_EPOCH.remove(arm);
    }

    public static void resetArmPlayback(HumanoidArm arm) {
        clearArmAnimationState(arm);
    }

    public static void purgeArmParticles(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        ACTIVE_RENDER_PARTICLES.remove(arm);
        LAST_SIM_ROOT.remove(arm);
        LAST_SIM_NANOS.remove(arm);
        LAST_CAMERA_POS.remove(arm);
        LAST_CAMERA_ROT.remove(arm);
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
        RENDER_ROOT.remove(arm);
        RENDER_ROOT_INV.remove(arm);
        EXACT_INHAND_GHOST_ROOT.remove(arm);
    }

    public static void resetAll() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            resetArm(arm);
        }
    }

    public static void setRenderRoot(HumanoidArm arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    public static void setExactInHandGhostRoot(HumanoidArm arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

    public static void onHandlerTick(Minecraft client, HumanoidArm arm, PoseHandler handler) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null
                || client.f_91073_ == null
                || arm == null
                || handler == null) {
            return;
        }

        long gameTick = client.f_91073_.m_46467_();
        PlaybackState state = PLAYBACK.computeIfAbsent(arm, (humanoidArm) -> new PlaybackState());
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        boolean active = handler.isPlaying() && clip != null;
        if (!active) {
            state.lastClip = null;
            state.lastTime = 0.0f;
            PENDING.remove(arm);
            PENDING_TICK.remove(arm);
            EMITTERS.remove(arm);
            LAST_EMITTER_RENDER_NANOS.remove(arm);
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        float currentTime = handler.getCurrentTime();
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        state.lastClip = clip;
        state.lastTime = currentTime;
    }

    public static void emitPendingForParts(
            Minecraft client, HumanoidArm arm, Map<String, ModelPart> parts) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        if (client == null
                || client.f_91073_ == null
                || client.f_91074_ == null
                || arm == null
                || parts == null
                || parts.isEmpty()) {
            return;
        }

        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.f_91073_.m_46467_()) {
            return;
        }

        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }

        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        LocalPlayer player = client.f_91074_;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    public static void emitPendingForRenderBones(
            Minecraft client, HumanoidArm arm, Map<String, Matrix4f> renderBoneTransforms) {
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
        if (client == null
                || client.f_91073_ == null
                || client.f_91074_ == null
                || arm == null
                || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }

        LocalPlayer player = client.f_91074_;
        emitFromActiveEmittersRender(client, player, arm, renderBoneTransforms);

        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.f_91073_.m_46467_()) {
            return;
        }

        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }

        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        for (PendingParticleEvent pending : events) {
            spawnEventFromRender(client, player, arm, renderBoneTransforms, pending);
        }
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    public static void emitDefinitionForRenderBones(
            Minecraft client,
            HumanoidArm arm,
            Map<String, Matrix4f> renderBoneTransforms,
            List<String> definitionEffects) {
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
        if (client == null
                || client.f_91073_ == null
                || client.f_91074_ == null
                || arm == null
                || renderBoneTransforms == null
                || renderBoneTransforms.isEmpty()) {
            return;
        }
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = Mth.m_14036_(dt, 0.0f, 0.1f);

        Map<String, PassiveEmitter> emitters =
                DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        HashSet<String> activeKeys = new HashSet<>();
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
            if (emitter.spec.emitForSeconds > 0.0f
                    && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    spawnEventFromRender(
                            client,
                            player,
                            arm,
                            renderBoneTransforms,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                if (pulseOnly) {
                    continue;
                }
            }

            if (emitter.spec.emitIntervalSeconds > 0.0f) {
                if (!canEmitByInterval(emitter.spec, emitter, now)) {
                    continue;
                }
                spawnEventFromRender(
                        client,
                        player,
                        arm,
                        renderBoneTransforms,
                        new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                continue;
            }

            if (emitter.spec.ratePerSecond > 0.0f) {
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = Mth.m_14045_((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses <= 0) {
                    continue;
                }
                emitter.accumulator -= pulses;
                for (int i = 0; i < pulses; i++) {
                    spawnEventFromRender(
                            client,
                            player,
                            arm,
                            renderBoneTransforms,
                            new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
                }
                continue;
            }

            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;
            if (!canEmitByInterval(emitter.spec, emitter, now)) {
                continue;
            }
            spawnEventFromRender(
                    client,
                    player,
                    arm,
                    renderBoneTransforms,
                    new PendingParticleEvent(emitter.spec, -1.0f, 1.0f));
        }

        if (emitters.isEmpty()) {
            return;
        }
        emitters.entrySet().removeIf((entry) -> !activeKeys.contains(entry.getKey()));
        if (emitters.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
        }
    }

    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    private record PendingParticleEvent(
            ParticleScriptSpec spec, float timelineTime, float scale) {}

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
            long useItemEventId) {
        private static final TriggerContext EMPTY =
                new TriggerContext(
                        false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L,
                        0L, 0L, 0L);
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
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0;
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

    private static final class AnimationTriggerWindow {
        private long serial;
        private boolean active;
        private boolean clipChanged;
        private boolean looping;
        private String currentClipName = "";
        private float previousTimeSeconds;
        private float currentTimeSeconds;
        private float clipLengthSeconds;
    }

    private static final class ActiveEmitter {
        private final ParticleScriptSpec spec;
        private final int totalTicks;
        private float ageSeconds;
        private double accumulator;
        private long lastEmitNanos;

        private ActiveEmitter(ParticleScriptSpec spec, int totalTicks) {
            this.spec = spec;
            this.totalTicks = Math.max(1, totalTicks);
            this.ageSeconds = 0.0f;
            this.accumulator = 0.0;
            this.lastEmitNanos = 0L;
        }
    }

    private record ParticleBaseKey(ResourceLocation texture, boolean clamp) {}

    private record ParticleEmissiveKey(ResourceLocation texture, boolean blur, boolean clamp) {}

}

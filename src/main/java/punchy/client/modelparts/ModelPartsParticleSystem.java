/*
 * Spawns, simulates and draws custom particles for each first-person arm from script strings
 * shaped like particle(key=value,...), which come from animation timelines or item definitions.
 * The emit entry points parse each script into a ParticleScriptSpec and decide from player
 * triggers, intervals, rates or queued ticks whether to fire. A firing adds RenderParticle entries
 * to the arm's list in ACTIVE_RENDER_PARTICLES, either in a local frame relative to the root set
 * by setRenderRoot or in world coordinates. renderForArm steps that list with tickRenderParticles
 * and draws local particles, while renderReleasedParticlesInWorld draws world particles and
 * behind-local previews. All state is static and keyed by HumanoidArm, so the reset methods decide
 * what survives between clips, items and config changes.
 */
package punchy.client.modelparts;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.BufferedReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.ModelPartAccessor;
import punchy.mixin.client.accessor.ParticleEngineAccessor;
import punchy.util.ResourceLocationCompat;

/**
 * Emitter-oriented particle runtime for model parts events.
 */
public final class ModelPartsParticleSystem {
    /**
     * Slack added to an emitter's emit_for limit, so a floating-point age that lands right on the
     * limit still counts as inside it; with emit_for=2 the emitter keeps running until its age
     * passes 2.0001 seconds.
     */
    private static final float EPS = 1.0e-4f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    /**
     * Base size multiplier of the emissive blur halo. Both render passes add 0.08 times the extra
     * glow to it, so strength 100 (extra glow 1) draws the halo at 1.16 times the particle size
     * before addEmissiveBlurHalo adds its own per-layer growth.
     */
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    /**
     * Base alpha factor of the blur halo, multiplied by 1 + 1.5 × extra glow in the render passes;
     * at full extra glow that is 0.40 × 2.5 = 1.0, so the halo alpha then equals the particle
     * alpha, capped at 1.
     */
    private static final float EMISSIVE_BLUR_ALPHA = 0.40f;
    /**
     * Base color factor of the blur halo; the render passes add 0.4 × extra glow and cap the
     * result at 1, so extra glow 0.5 gives 0.8 and extra glow 1 gives full color.
     */
    private static final float EMISSIVE_BLUR_COLOR = 0.6f;
    private static final long ITEM_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 25_000_000L;
    private static final long BEDROCK_BONE_PARTICLE_WORLD_RELEASE_DELAY_NANOS = 0L;
    /**
     * Default distance a behind-local world preview is moved away from the camera by
     * pushBehindLocalLayer; ParticleScriptSpec and RenderParticle both start with it, and a script
     * can change it with world_preview_bias.
     */
    private static final float DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS = 0.0015f;
    /**
     * Lift along the face normal for block-face spawn points, so a particle starts a hair outside
     * the block surface instead of exactly on it, where the first collision ray cast or occlusion
     * test could hit that same block.
     */
    private static final double BLOCK_FACE_SURFACE_EPSILON = 0.0015;
    /**
     * Distance a colliding world particle is pushed out along the hit face's normal; starting the
     * next step just outside the block keeps the following ray cast from hitting the surface it
     * rests on at zero distance.
     */
    private static final double PARTICLE_COLLISION_SURFACE_EPSILON = 0.0025;
    /**
     * Speed below which the remaining velocity component of a colliding particle is zeroed,
     * letting particles come to rest on floors, ceilings and walls instead of creeping by tiny
     * amounts every frame.
     */
    private static final double PARTICLE_COLLISION_REST_EPSILON = 0.0035;
    /**
     * Render-space offset added to the release position of particles that ignore item rotation. It
     * is all zero, so the ghost release point is the rendered position itself;
     * ghostAnchorRenderOffsetForArm mirrors its X for the left arm, which keeps any non-zero value
     * symmetric between arms.
     */
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    /**
     * Together with PARTICLE_OCCLUSION_EPSILON this decides occlusion: a world particle is hidden
     * only when the first block hit is more than 0.22 + 0.01 = 0.23 blocks closer to the camera
     * than the particle, so particles lying on or just inside a surface stay visible.
     */
    private static final double PARTICLE_OCCLUSION_ENTRY_MARGIN = 0.22;
    private static final double PARTICLE_OCCLUSION_EPSILON = 0.01;
    /**
     * Frame rate of textures named as a _0.png frame sequence. Particle age is counted in ticks,
     * so a particle advances 12 / 20 = 0.6 frames per tick, and a 4-frame texture loops about
     * every 6.7 ticks.
     */
    private static final float PARTICLE_TEXTURE_ANIMATION_FPS = 12.0f;
    /**
     * Hard cap on particles per event. parseParticleSpec limits count to it and every spawn method
     * limits the eased count again, so scale and ease can only lower the number of particles,
     * never raise it past this.
     */
    private static final int MAX_PARTICLES_PER_EVENT = 120;

    /**
     * Timeline playback seen by onHandlerTick for each arm: the clip and time of the last
     * processed tick, which become the start of the next animation trigger window, and that tick
     * itself so repeated calls within one tick do nothing.
     */
    private static final EnumMap<HumanoidArm, PlaybackState> PLAYBACK =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Particle events waiting to be fired per arm, paired with the game tick stored in
     * PENDING_TICK; the emit methods fire them only when that tick equals the current one, so
     * stale events are never fired late.
     */
    private static final EnumMap<HumanoidArm, List<PendingParticleEvent>> PENDING =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> PENDING_TICK =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Game tick whose queue has already been handled. The emit methods can be called once per
     * rendered frame; this stops a second frame inside the same tick from firing the same events
     * again.
     */
    private static final EnumMap<HumanoidArm, Long> EMITTED_TICK =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Timed emitters per arm, stepped by emitFromActiveEmittersRender using real frame time, and
     * the System.nanoTime of their previous step; an absent time makes the next step assume a 1/60
     * s frame.
     */
    private static final EnumMap<HumanoidArm, List<ActiveEmitter>> EMITTERS =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_EMITTER_RENDER_NANOS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Passive emitters of item-definition effects, keyed by the trimmed script text. An emitter
     * lives while its script keeps appearing in the list, carrying age, rate remainder and
     * already-fired event ids across frames, and is dropped as soon as the script disappears.
     */
    private static final EnumMap<HumanoidArm, Map<String, PassiveEmitter>> DEFINITION_EMITTERS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * System.nanoTime of the previous definition update per arm, used to measure the frame delta;
     * when absent, the next call uses 1/60 s.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_DEFINITION_EMITTER_NANOS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Edge-detection memory for resolveTriggerContext: previous ground, swing and attack-key
     * state, grace counters and running event ids per arm.
     */
    private static final EnumMap<HumanoidArm, TriggerRuntimeState> LAST_TRIGGER_STATE =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Highest use tracker epoch each arm has already turned into a pulse; a newer epoch gives one
     * pulse and is then stored here, so one use action pulses once per arm. The attack and mining
     * maps below work the same way.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_USE_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_ATTACK_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_MINING_TRIGGER_EPOCH =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Live particles per arm. The spawn methods append to it, tickRenderParticles ages, moves and
     * removes entries, and both render passes read it.
     */
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Clip time span of the last processed tick per arm, written by updateAnimationTriggerWindow
     * and read by consumeAnimationPulse to see whether an animation timecode was crossed during
     * that span.
     */
    private static final EnumMap<HumanoidArm, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Simulation root matrix of the previous tickRenderParticles call per arm; comparing it with
     * the current root lets local particles follow root movement between frames.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> LAST_SIM_ROOT =
            new EnumMap<>(HumanoidArm.class);
    /**
     * System.nanoTime of the previous simulation step per arm; its gap to now sets the step length
     * in ticks.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_SIM_NANOS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Camera position per arm from the previous resolveCameraMotionPixels call, the reference for
     * measuring camera movement.
     */
    private static final EnumMap<HumanoidArm, Vec3> LAST_CAMERA_POS =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Camera rotation per arm from the previous resolveCameraTurnPixels call, the reference for
     * measuring camera turning.
     */
    private static final EnumMap<HumanoidArm, Quaternionf> LAST_CAMERA_ROT =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Camera turn between the previous and current rotation, expressed relative to the current
     * camera; tickRenderParticles turns it into a root-space rotation for synthetic world-local
     * particles.
     */
    private static final EnumMap<HumanoidArm, Quaternionf>
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(HumanoidArm.class);
    /**
     * Texture found through a particle type's JSON definition, keyed by the lowercased type id.
     * Failures are stored as null values and detected with containsKey, so a missing or unusable
     * definition is read only once.
     */
    private static final Map<String, ResourceLocation> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    /**
     * Number of frame files found for a texture named as a _0.png sequence; non-animated textures
     * are stored as 1 so the resource manager is asked only on first use.
     */
    private static final Map<ResourceLocation, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE =
            new HashMap<>();
    /**
     * Render-space root matrix per arm. It is the pose local particles are drawn through in
     * renderForArm and the frame tickRenderParticles tracks when no ghost root is set.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Inverse of RENDER_ROOT, stored together with it by setRenderRoot; spawning uses it to
     * express bone matrices relative to the root, and the camera compensation uses it to carry
     * camera deltas into root space.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT_INV =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Optional alternative root per arm. resolveSimulationRootMatrix, resolveRenderRootBase and
     * resolveRenderRootRenderDelta prefer it over RENDER_ROOT whenever it is present.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> EXACT_INHAND_GHOST_ROOT =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Which definition entry point last fed each arm, 'render_bones' or 'item_render'. The two
     * paths build particles in different frames, so a switch between them purges the arm.
     */
    private static final EnumMap<HumanoidArm, String> ACTIVE_DEFINITION_SOURCE =
            new EnumMap<>(HumanoidArm.class);
    /**
     * Fallback texture used when a particle carries no texture and no other match is found for its
     * type.
     */
    private static final ResourceLocation DEFAULT_PARTICLE_TEXTURE =
            ResourceLocationCompat.fromNamespaceAndPath(
                    "minecraft", "textures/particle/flame.png");
    /**
     * Custom emissive render types cached per texture, blur and clamp, because building one walks
     * the render state builder by reflection; a failed build caches the standard fallback type
     * instead, so the failure is not retried.
     */
    private static final Map<ParticleEmissiveKey, RenderType>
            PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();
    /**
     * Base render types cached per texture and clamp, built and cached the same way as the
     * emissive ones.
     */
    private static final Map<ParticleBaseKey, RenderType> PARTICLE_BASE_TYPES = new HashMap<>();

    /**
     * Private constructor; every member of this class is static.
     */
    private ModelPartsParticleSystem() {}


    /**
     * Full reset of one arm: controller state first, then live particles and frame references.
     * Entry points call it when particles are disabled in the config or suppressed by the arm's
     * active item animation, so nothing lingers or resumes mid-effect once they come back.
     */
    public static void resetArm(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        clearArmControllerState(arm);
        purgeArmParticles(arm);
    }

    /**
     * Forgets timeline playback, queued events, timed emitters and the animation trigger window.
     * Definition emitters, trigger edge state and live particles are left alone, so particles
     * already spawned finish their lives normally.
     */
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

    /**
     * Animation state plus the definition side: passive emitters, their timing, the source key,
     * trigger edge state and the attack and mining epochs. LAST_USE_TRIGGER_EPOCH is kept, so a
     * use action already counted does not fire again after this reset.
     */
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

    /**
     * Same effect as clearArmAnimationState.
     */
    public static void resetArmPlayback(HumanoidArm arm) {
        clearArmAnimationState(arm);
    }

    /**
     * Removes the arm's live particles and every per-frame reference: previous root and time,
     * camera position, rotation and turn, and the render and ghost roots. The next tick therefore
     * starts with a 1/60 s step and no carried root or camera delta, and spawning has no inverse
     * root until setRenderRoot runs again.
     */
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

    /**
     * Applies resetArm to both HumanoidArm values; the texture, frame-count and render type caches
     * are not touched.
     */
    public static void resetAll() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            resetArm(arm);
        }
    }

    /**
     * Stores a copy of the matrix so later changes by the caller do not move the stored root, and
     * computes the inverse once here for spawning and camera compensation. Null arguments leave
     * any previous root in place.
     */
    public static void setRenderRoot(HumanoidArm arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        Matrix4f root = new Matrix4f(rootRenderMatrix);
        RENDER_ROOT.put(arm, root);
        RENDER_ROOT_INV.put(arm, new Matrix4f(root).invert());
    }

    /**
     * Stores a copy of the alternate root; no inverse is kept, because resolveSimulationRootInv
     * inverts it each time it is needed.
     */
    public static void setExactInHandGhostRoot(HumanoidArm arm, Matrix4f rootRenderMatrix) {
        if (arm == null || rootRenderMatrix == null) {
            return;
        }
        EXACT_INHAND_GHOST_ROOT.put(arm, new Matrix4f(rootRenderMatrix));
    }

    /**
     * Runs at most once per game tick per arm. With a playing clip it moves the animation trigger
     * window from the previous tick's clip and time to the current ones; without one it forgets
     * the clip so the next clip starts fresh. Queued events and timed emitters are cleared in both
     * cases, so nothing from the timeline queue outlives the tick it was meant for.
     */
    public static void onHandlerTick(Minecraft client, HumanoidArm arm, PoseHandler handler) {
        if (!PunchyConfig.enableParticles()) {
            if (arm != null) {
                resetArm(arm);
            }
            return;
        }
        // A missing client, level, arm or handler leaves all state unchanged.
        if (client == null
                || client.f_91073_ == null
                || arm == null
                || handler == null) {
            return;
        }

        long gameTick = client.f_91073_.m_46467_();
        PlaybackState state = PLAYBACK.computeIfAbsent(arm, (humanoidArm) -> new PlaybackState());
        // A second call in the same tick returns here, so the window advances exactly once per
        // tick however often the handler updates.
        if (state.lastProcessedTick == gameTick) {
            return;
        }
        state.lastProcessedTick = gameTick;

        AnimationClip clip = handler.getCurrentClip();
        boolean active = handler.isPlaying() && clip != null;
        // No playing clip: the previous time returns to 0 and the trigger window is removed, so
        // consumeAnimationPulse cannot fire until a clip plays again.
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
        // The window spans from last tick's time to the current time; a different clip object is
        // treated as a restart inside updateAnimationTriggerWindow.
        updateAnimationTriggerWindow(arm, state.lastClip, state.lastTime, clip, currentTime);
        PENDING.remove(arm);
        PENDING_TICK.remove(arm);
        EMITTERS.remove(arm);
        LAST_EMITTER_RENDER_NANOS.remove(arm);
        // Saved after the window update so the next tick's window starts exactly where this one
        // ended.
        state.lastClip = clip;
        state.lastTime = currentTime;
    }

    /**
     * Fires the events queued for the current tick using ModelPart positions; each event becomes a
     * burst of particles handed to the level by spawnEvent. The queue is handled at most once per
     * tick, and EMITTED_TICK records the tick even when nothing was queued.
     */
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

        // Events queued for any other tick are ignored, so a late call never fires them out of
        // time.
        Long pendingTick = PENDING_TICK.get(arm);
        if (pendingTick == null || pendingTick != client.f_91073_.m_46467_()) {
            return;
        }

        if (EMITTED_TICK.getOrDefault(arm, Long.MIN_VALUE) == pendingTick) {
            return;
        }

        List<PendingParticleEvent> events = PENDING.get(arm);
        if (events == null || events.isEmpty()) {
            // Recording the tick even for an empty queue skips this lookup on later frames of the
            // same tick.
            EMITTED_TICK.put(arm, pendingTick);
            return;
        }

        LocalPlayer player = client.f_91074_;
        for (PendingParticleEvent pending : events) {
            spawnEvent(client, player, arm, parts, pending);
        }
        // The list is emptied after firing but stays in PENDING.
        events.clear();
        EMITTED_TICK.put(arm, pendingTick);
    }

    /**
     * Render-bone counterpart of emitPendingForParts. Timed emitters are stepped on every call,
     * then, once per game tick, queued events are spawned as RenderParticles from this frame's
     * bone matrices. Suppression by the active item animation resets the arm before anything else
     * happens.
     */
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
        // Timed emitters run before the tick check because they emit by frame time and must be
        // stepped every frame, not once per tick.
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

    /**
     * Drives an item definition's passive effects from render-bone matrices. Each script becomes a
     * cached PassiveEmitter that, per call, ages, respects emit_for and its triggers, then fires
     * by the first rule that fits: pulse triggers, an emit interval, a rate, or else once per game
     * tick. Emitters whose scripts are missing from the list are dropped at the end.
     */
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
        // Switching over from the item-render entry point drops emitters and particles built in
        // that path's frame before anything is spawned here.
        resetDefinitionEmittersIfSourceChanged(arm, "render_bones");
        // An empty list clears the arm's emitters, so age and rate remainder restart from zero if
        // effects return later.
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // The first call assumes a 1/60 s frame; later calls use the real gap, which Mth.m_14036_
        // then bounds with 0 and 0.1 before it reaches ages and accumulators.
        float dt = last <= 0L ? (1.0f / 60.0f) : (float) ((now - last) / 1_000_000_000.0);
        dt = Mth.m_14036_(dt, 0.0f, 0.1f);

        Map<String, PassiveEmitter> emitters =
                DEFINITION_EMITTERS.computeIfAbsent(arm, key -> new HashMap<>());
        HashSet<String> activeKeys = new HashSet<>();
        LocalPlayer player = client.f_91074_;
        long gameTick = client.f_91073_.m_46467_();
        // Built once per call and shared by all scripts: resolveTriggerContext also counts down
        // grace and stores edge state, so calling it per script would use up pulses early and make
        // later scripts miss edges.
        TriggerContext triggerContext = resolveTriggerContext(client, arm);

        for (String rawEffect : definitionEffects) {
            if (rawEffect == null || rawEffect.isBlank()) {
                continue;
            }
            String effect = rawEffect.trim();
            // Recorded before parsing, so a script that fails to parse still counts as present; it
            // never gets an emitter and is simply parsed again on each call.
            activeKeys.add(effect);

            PassiveEmitter emitter = emitters.get(effect);
            if (emitter == null) {
                // A script is parsed only on first sight; later calls reuse the spec kept inside
                // its emitter.
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                emitter = new PassiveEmitter(spec);
                emitters.put(effect, emitter);
            }

            // Age grows whether or not triggers pass, so emit_for measures time since the script
            // appeared, not time spent emitting; an emit_for of 0 means no limit.
            emitter.ageSeconds += dt;
            if (emitter.spec.emitForSeconds > 0.0f
                    && emitter.ageSeconds > emitter.spec.emitForSeconds + EPS) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            // pulseOnly means the spec has event triggers and no continuous ones, so only pulses
            // may fire it. pulseConfigured means at least one event trigger, whose pulses are
            // checked first; with continuous triggers as well, the interval or rate rules below
            // can still fire in the same call.
            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            if (pulseConfigured) {
                if (consumePulseEvents(emitter, arm, triggerContext)) {
                    // A pulse fires one event at full scale, so its count is shaped only by the
                    // spec's own ease and t.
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

            // An interval takes precedence over a rate: a spec with both emit_interval and rate
            // fires one burst per interval and ignores the rate.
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
                // The rate accumulates fractional bursts. Example: rate 30 and dt 0.05 s add 1.5,
                // one burst fires and 0.5 carries over; the next equal frame reaches 2.0 and fires
                // two. The whole-burst count goes through Mth.m_14045_ with 0 and 24 before
                // firing.
                emitter.accumulator += emitter.spec.ratePerSecond * dt;
                int pulses = Mth.m_14045_((int) Math.floor(emitter.accumulator), 0, 24);
                if (pulses <= 0) {
                    continue;
                }
                // Only the bursts actually fired are subtracted, so the fractional remainder
                // carries into the next frame.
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

            // Neither rate nor interval: at most one burst per game tick, even when the frame
            // renders several times within that tick.
            if (emitter.lastTick == gameTick) {
                continue;
            }
            emitter.lastTick = gameTick;
            // With interval 0 this check always passes; it only stamps the emission time.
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

        // Dropping emitters of scripts that are gone means a script that returns later starts at
        // age 0 with no remembered event ids.
        if (emitters.isEmpty()) {
            return;
        }
        emitters.entrySet().removeIf((entry) -> !activeKeys.contains(entry.getKey()));
        if (emitters.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
        }
    }

    /**
     * Item-matrix version of emitDefinitionForRenderBones with the same firing rules. Bursts go
     * through spawnEventForItemRender, which also serves block-face targets, and the source key is
     * 'item_render', so alternating between the two entry points purges the arm on every switch.
     */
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
        // Switching over from the render-bone entry point purges that path's emitters and
        // particles first.
        resetDefinitionEmittersIfSourceChanged(arm, "item_render");
        if (definitionEffects == null || definitionEffects.isEmpty()) {
            DEFINITION_EMITTERS.remove(arm);
            LAST_DEFINITION_EMITTER_NANOS.remove(arm);
            return;
        }

        long now = System.nanoTime();
        long last = LAST_DEFINITION_EMITTER_NANOS.getOrDefault(arm, 0L);
        LAST_DEFINITION_EMITTER_NANOS.put(arm, now);
        // Frame delta as in the render-bone path: 1/60 s on the first call, then the real gap
        // bounded by Mth.m_14036_ with 0 and 0.1.
        float dt = last <= 0L ? (1f / 60f) : (float) ((now - last) / 1_000_000_000.0d);
        dt = Mth.m_14036_(dt, 0f, 0.1f);

        Map<String, PassiveEmitter> emitters = DEFINITION_EMITTERS.computeIfAbsent(arm, ignored -> new HashMap<>());
        Set<String> activeKeys = new HashSet<>();
        LocalPlayer player = client.f_91074_;
        long gameTick = client.f_91073_.m_46467_();
        // One trigger context per call for all scripts, because resolving it advances shared grace
        // counters and edge state.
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
            // Same 0.0001 slack as EPS: emit_for=1.5 stops once the age passes 1.5001 s.
            if (emitter.spec.emitForSeconds > 0f && emitter.ageSeconds > (emitter.spec.emitForSeconds + 0.0001f)) {
                continue;
            }
            if (!matchesDefinitionTriggers(client, emitter.spec, triggerContext)) {
                continue;
            }

            boolean pulseOnly = hasPulseTriggers(emitter.spec);
            boolean pulseConfigured = hasAnyPulseTriggers(emitter.spec);
            // Pulse triggers first; pulse-only specs stop after them, mixed specs continue to the
            // interval or rate rules.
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

            // Interval before rate, as in the render-bone path.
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

            // Example: rate 10 at 60 calls per second adds about 0.167 per call, so one burst
            // fires roughly every sixth call.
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

        // Pruning runs only when emitters exist; an arm left with none loses its map entry.
        if (!emitters.isEmpty()) {
            emitters.entrySet().removeIf(e -> !activeKeys.contains(e.getKey()));
            if (emitters.isEmpty()) {
                DEFINITION_EMITTERS.remove(arm);
            }
        }
    }

    /**
     * Per-frame draw of one arm in the hand pass. It first steps the simulation, then for each
     * particle derives eased size and alpha, its render position (through the root pose for local
     * particles, relative to the camera for world ones), sampled light and glow, and emits a base
     * billboard, an emissive overlay and optionally a blur halo. Glowing locked particles get a
     * layered glow instead.
     */
    public static void renderForArm(
            Minecraft client,
            HumanoidArm arm,
            MultiBufferSource buffer,
            PoseStack poseStack,
            int packedLight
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
        if (client == null || client.f_91073_ == null || arm == null || buffer == null || poseStack == null) {
            return;
        }
        // The simulation advances here, once per call and before anything is drawn, so the drawn
        // positions belong to this frame.
        tickRenderParticles(client, arm);
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }
        // Without a camera position or rotation nothing can be placed, so drawing is skipped,
        // though the simulation has already stepped.
        Camera camera = client.f_91063_ == null ? null : client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return;
        }
        Quaternionf cameraRot = new Quaternionf(camera.m_253121_());
        Vec3 cameraPos = camera.m_90583_();
        boolean shaderPackInUse = isShaderPackInUse();
        // Local positions live in the root's frame; without a stored root, the current pose stack
        // matrix is used as that frame.
        Matrix4f localRenderPose = RENDER_ROOT.get(arm);
        if (localRenderPose == null) {
            localRenderPose = poseStack.m_85850_().m_252922_();
        }

        int renderedCount = 0;
        int skippedTiny = 0;
        int skippedInvalid = 0;
        int localPendingCount = 0;
        int localReleasedWaitingCount = 0;
        int worldCount = 0;
        for (RenderParticle particle : particles) {
            if (particle == null) {
                continue;
            }
            // Dark-glow and menu-glow particles are hidden while the blur-glow-at-dark option is
            // off; they keep ageing in the simulation meanwhile.
            if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                continue;
            }
            // World particles marked for the world pass are drawn by
            // renderReleasedParticlesInWorld instead of here.
            if (particle.renderInWorldPass && !particle.localSpace) {
                continue;
            }
            if (particle.localSpace) {
                if (particle.pendingWorldRelease) {
                    localPendingCount++;
                } else {
                    localReleasedWaitingCount++;
                }
            } else {
                worldCount++;
            }
            // Progress is age over lifetime; a lifetime of one tick or less uses the end values at
            // once. Example: age 11 of 22 ticks is 0.5, which ease_in_quad turns into 0.25 before
            // it feeds the size and alpha interpolation.
            float progress = particle.totalTicks <= 1 ? 1.0f : Mth.m_14036_(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
            float eased = applyEase(particle.ease, progress);
            float size = Mth.m_14179_(eased, particle.sizeStart, particle.sizeEnd);
            float alpha = Mth.m_14179_(eased, particle.alphaStart, particle.alphaEnd);
            // Invisible particles are dropped before the light sampling and texture work below.
            if (size <= 0.0001f || alpha <= 0.001f) {
                skippedTiny++;
                continue;
            }

            Vector3f renderPos;
            PoseStack worldStack = new PoseStack();
            if (particle.localSpace) {
                // Particles ignoring item rotation keep only the root's scale and translation and,
                // without a shader pack, turn with the camera; the others take the full root
                // transform.
                renderPos = particle.ignoreItemRotationForLayer
                        ? renderPointIgnoringPoseRotation(localRenderPose, particle.position, cameraRot, shaderPackInUse)
                        : transformRenderPoint(localRenderPose, particle.position);
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);
                // This only records a world-space snapshot once the release delay has passed; the
                // actual switch to world space happens on the next tickRenderParticles call.
                tryReleaseParticleFromRenderedPose(
                        client,
                        arm,
                        particle,
                        localRenderPose,
                        cameraPos,
                        cameraRot,
                        renderPos,
                        shaderPackInUse
                );
                // Particles released straight into the world pass are drawn there instead of here.
                boolean immediateWorldRelease =
                        particle.pendingWorldRelease
                                && (shaderPackInUse || particle.worldReleaseDelayNanos <= 0L)
                                && particle.renderInWorldPass;
                if (immediateWorldRelease) {
                    continue;
                }
            } else {
                // World particles behind blocks are skipped; the others are turned into an offset
                // from the camera position before drawing.
                if (isParticleOccludedByWorld(client, cameraPos, particle.position)) {
                    continue;
                }
                Vec3 delta = particle.position.m_82546_(cameraPos);
                renderPos = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_);
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);
            }
            // A non-finite position from a degenerate matrix is counted and skipped instead of
            // producing broken geometry.
            if (!isFinite(renderPos)) {
                skippedInvalid++;
                continue;
            }

            ResourceLocation baseTexture = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
            // For a _0.png sequence this may return a later frame file chosen from the particle's
            // age.
            ResourceLocation texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
            // Sampling is set with blur and mipmap both false on the resolved texture before its
            // quads are queued.
            configureParticleTextureSampling(client, texture, false, false);
            // Light is sampled at the hand for local particles and at the particle itself for
            // world ones; the pose stack light passed in is the fallback.
            int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, renderPos, packedLight);
            // For bright-at-dark particles both the glow factor and the alpha track how dark the
            // sampled light is and are smoothed across frames; other particles keep their alpha
            // and get no dark glow.
            float darkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
            alpha = resolveParticleRenderAlpha(client, particle, sampledLight, alpha);
            if (alpha <= 0.001f) {
                skippedInvalid++;
                continue;
            }
            // Base-quad light: the full-bright, light_percent and daytime rules applied to the
            // sample.
            int light = resolveParticleLight(client, particle, sampledLight);
            float baseRed = Mth.m_14036_(particle.red, 0.0f, 1.0f);
            float baseGreen = Mth.m_14036_(particle.green, 0.0f, 1.0f);
            float baseBlue = Mth.m_14036_(particle.blue, 0.0f, 1.0f);
            float renderAlpha = alpha;
            // Glow counts as active when the model-part glow option allows full-bright or daytime
            // light, or when darkness has pushed the dark-glow factor above 0.001.
            boolean emissiveActive = isParticleEmissiveActive(client, particle) || darkGlowFactor > 0.001f;

            // Locked particles that glow draw only the layered lock glow and skip the base quad.
            // Without a shader pack an atlas sprite is tried first; with one, a single emissive
            // quad is drawn.
            if (particle.lockInModel && emissiveActive) {
                float lockAlpha = particle.brightAtDark ? Math.min(1.0f, renderAlpha * darkGlowFactor) : renderAlpha;
                TextureAtlasSprite atlasSprite = shaderPackInUse ? null : resolveStandaloneParticleAtlasSprite(client, texture);
                if (!shaderPackInUse) {
                    renderDedicatedLockGlow(
                            buffer,
                            worldStack.m_85850_(),
                            texture,
                            atlasSprite,
                            size,
                            lockAlpha,
                            baseRed,
                            baseGreen,
                            baseBlue,
                            particle.emissiveClamp
                    );
                } else {
                    RenderType lockType = emissiveOverlayRenderType(texture, true, false, particle.emissiveClamp);
                    VertexConsumer lockConsumer = buffer.m_6299_(lockType);
                    addBillboardQuad(worldStack.m_85850_(), lockConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, lockAlpha, 15728880, baseRed, baseGreen, baseBlue);
                }
                renderedCount++;
                continue;
            }

            // Overlays need active glow, default lighting (light_percent unset) or 100 %, and a
            // particle that is not locked; partial light percentages stay on the base quad alone.
            boolean allowEmissiveOverlay = emissiveActive
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f)
                    && !particle.lockInModel;
            // At strength 100 without blur the overlay replaces the base quad instead of being
            // drawn over it.
            boolean emissiveOnlyPass = allowEmissiveOverlay
                    && !particle.emissiveBlur
                    && particle.emissiveStrength >= 100;
            if (!emissiveOnlyPass) {
                VertexConsumer baseConsumer = buffer.m_6299_(RenderType.m_110473_(texture));
                addBillboardQuad(worldStack.m_85850_(), baseConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, renderAlpha, light, baseRed, baseGreen, baseBlue);
            }
            if (allowEmissiveOverlay) {
                // Strength 0..15 scales overlay color linearly and higher values add extra glow.
                // Example: strength 10 gives base 0.667 and no extra glow; strength 100 gives base
                // 1 and extra glow 1.
                float emissiveBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissiveGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissiveBase > 0.0f || emissiveGlow > 0.0f) {
                    float colorScale = Math.min(1.0f, emissiveBase);
                    float red = Mth.m_14036_(baseRed * colorScale, 0.0f, 1.0f);
                    float green = Mth.m_14036_(baseGreen * colorScale, 0.0f, 1.0f);
                    float blue = Mth.m_14036_(baseBlue * colorScale, 0.0f, 1.0f);
                    // A replacing overlay keeps the full alpha; over a base quad it uses 55 %, so
                    // alpha 0.8 becomes 0.44.
                    float overlayAlpha = emissiveOnlyPass ? alpha : Math.min(1.0f, alpha * 0.55f);
                    if (particle.brightAtDark) {
                        overlayAlpha *= darkGlowFactor;
                    }
                    RenderType emissiveType = emissiveOverlayRenderType(texture, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp);
                    VertexConsumer emissiveConsumer = buffer.m_6299_(emissiveType);
                    addBillboardQuad(worldStack.m_85850_(), emissiveConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, overlayAlpha, 15728880, red, green, blue);
                }
                if (particle.emissiveBlur && emissiveGlow > 0.0f) {
                    float red = Mth.m_14036_(baseRed * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float green = Mth.m_14036_(baseGreen * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float blue = Mth.m_14036_(baseBlue * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    // The halo grows with extra glow. Example: extra glow 1 gives boost 2.5, alpha
                    // factor 0.40 × 2.5 = 1.0, scale 1.16 and color factor 1.0; extra glow 0.5
                    // gives 0.70, 1.12 and 0.8.
                    float glowBoost = 1.0f + emissiveGlow * 1.5f;
                    float blurScale = EMISSIVE_BLUR_SCALE + emissiveGlow * 0.08f;
                    float blurColor = Math.min(1.0f, EMISSIVE_BLUR_COLOR + emissiveGlow * 0.4f);
                    float blurAlpha = Math.min(1.0f, alpha * EMISSIVE_BLUR_ALPHA * glowBoost);
                    if (particle.brightAtDark) {
                        blurAlpha *= darkGlowFactor;
                    }
                    addEmissiveBlurHalo(
                            worldStack.m_85850_(),
                            buffer,
                            texture,
                            shaderPackInUse,
                            particle.emissiveClamp,
                            size,
                            blurScale,
                            blurAlpha,
                            Mth.m_14036_(red * blurColor, 0.0f, 1.0f),
                            Mth.m_14036_(green * blurColor, 0.0f, 1.0f),
                            Mth.m_14036_(blue * blurColor, 0.0f, 1.0f)
                    );
                }
            }

            renderedCount++;
        }
        if (renderedCount == 0 && !particles.isEmpty()) {
        }
    }

    /**
     * Scans both arms and returns true at the first non-empty particle list.
     */
    public static boolean hasActiveRenderParticles() {
        for (List<RenderParticle> particles : ACTIVE_RENDER_PARTICLES.values()) {
            if (particles != null && !particles.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * World-pass draw for both arms: world-space particles, plus local particles waiting for
     * release whose snapshot is ready, drawn at the snapshot position pushed slightly behind the
     * local copy. Quads are placed relative to the camera on top of the supplied world pose and
     * rotated to face the camera. Returns the number of quads and halos submitted.
     */
    public static int renderReleasedParticlesInWorld(
            Minecraft client,
            MultiBufferSource buffer,
            PoseStack worldBasePose
    ) {
        if (client == null || client.f_91073_ == null || buffer == null || worldBasePose == null) {
            return 0;
        }
        Camera camera = client.f_91063_ == null ? null : client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return 0;
        }
        Quaternionf cameraRot = new Quaternionf(camera.m_253121_());
        Vec3 cameraPos = camera.m_90583_();
        boolean shaderPackInUse = isShaderPackInUse();
        int submitted = 0;
        // This pass reads the lists without stepping them; only renderForArm advances the
        // simulation.
        for (HumanoidArm arm : HumanoidArm.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                // Only particles flagged for this pass; dark-glow and menu-glow particles obey the
                // same option as in the hand pass.
                if (particle == null || !particle.renderInWorldPass || (particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                    continue;
                }
                // Locked particles always stay in the hand pass.
                if (particle.lockInModel) {
                    continue;
                }
                // Local particles only reach the world pass as a preview behind the local layer.
                boolean previewBehindLocal = particle.localSpace
                        && particle.pendingWorldRelease
                        && particle.pendingReleaseSnapshotReady
                        && particle.worldPreviewBehindLocal;
                // Local particles show up here only as previews; without a ready snapshot and the
                // preview flag they are left to the hand pass.
                if (particle.localSpace && !previewBehindLocal) {
                    continue;
                }
                float progress = particle.totalTicks <= 1 ? 1.0f : Mth.m_14036_(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
                float eased = applyEase(particle.ease, progress);
                float size = Mth.m_14179_(eased, particle.sizeStart, particle.sizeEnd);
                float alpha = Mth.m_14179_(eased, particle.alphaStart, particle.alphaEnd);
                if (size <= 0.0001f || alpha <= 0.001f) {
                    continue;
                }
                // A preview is drawn where the particle will be once released, not at its local
                // position.
                Vec3 worldPos = previewBehindLocal && particle.pendingReleaseWorldPos != null
                        ? particle.pendingReleaseWorldPos
                        : particle.position;
                if (previewBehindLocal) {
                    worldPos = pushBehindLocalLayer(cameraPos, worldPos, particle.worldPreviewBehindLocalBias, cameraRot);
                }
                // Occlusion is tested at the pushed preview position, the same point that is
                // drawn.
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                Vec3 delta = worldPos.m_82546_(cameraPos);
                Vector3f renderPos = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_);
                if (!isFinite(renderPos)) {
                    continue;
                }

                PoseStack worldStack = new PoseStack();
                // Starts from a copy of the world pose so the caller's stack is untouched, then
                // moves to the particle and applies the camera rotation so the quad faces the
                // viewer.
                worldStack.m_85850_().m_252922_().set(worldBasePose.m_85850_().m_252922_());
                worldStack.m_85850_().m_252943_().set(worldBasePose.m_85850_().m_252943_());
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);
                worldStack.m_252781_(cameraRot);

                ResourceLocation baseTexture = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
                ResourceLocation texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
                configureParticleTextureSampling(client, texture, false, false);
                // There is no pose-stack light in this pass, so failed sampling falls back to 0.
                int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, renderPos, 0);
                float darkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
                alpha = resolveParticleRenderAlpha(client, particle, sampledLight, alpha);
                if (alpha <= 0.001f) {
                    continue;
                }
                int light = resolveParticleLight(client, particle, sampledLight);
                float baseRed = Mth.m_14036_(particle.red, 0.0f, 1.0f);
                float baseGreen = Mth.m_14036_(particle.green, 0.0f, 1.0f);
                float baseBlue = Mth.m_14036_(particle.blue, 0.0f, 1.0f);
                float renderAlpha = alpha;
                boolean emissiveActive = isParticleEmissiveActive(client, particle) || darkGlowFactor > 0.001f;

                if (particle.lockInModel && emissiveActive) {
                    float lockAlpha = particle.brightAtDark ? Math.min(1.0f, renderAlpha * darkGlowFactor) : renderAlpha;
                    TextureAtlasSprite atlasSprite = shaderPackInUse ? null : resolveStandaloneParticleAtlasSprite(client, texture);
                    if (!shaderPackInUse) {
                        renderDedicatedLockGlow(
                                buffer,
                                worldStack.m_85850_(),
                                texture,
                                atlasSprite,
                                size,
                                lockAlpha,
                                baseRed,
                                baseGreen,
                                baseBlue,
                                particle.emissiveClamp
                        );
                    } else {
                        RenderType lockType = emissiveOverlayRenderType(texture, true, false, particle.emissiveClamp);
                        VertexConsumer lockConsumer = buffer.m_6299_(lockType);
                        addBillboardQuad(worldStack.m_85850_(), lockConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, lockAlpha, 15728880, baseRed, baseGreen, baseBlue);
                    }
                    submitted++;
                    continue;
                }

                // No lock test is needed here, because locked particles were skipped earlier in
                // the loop.
                boolean allowEmissiveOverlay = emissiveActive && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                boolean emissiveOnlyPass = allowEmissiveOverlay
                        && !particle.emissiveBlur
                        && particle.emissiveStrength >= 100;

                if (!emissiveOnlyPass) {
                    VertexConsumer baseConsumer = buffer.m_6299_(RenderType.m_110473_(texture));
                    addBillboardQuad(worldStack.m_85850_(), baseConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, renderAlpha, light, baseRed, baseGreen, baseBlue);
                    // Each base quad, overlay and halo call adds one to the returned count.
                    submitted++;
                }
                if (!allowEmissiveOverlay) {
                    continue;
                }

                float emissiveBase = emissionToBaseIntensity(particle.emissiveStrength);
                float emissiveGlow = emissionToExtraGlow(particle.emissiveStrength);
                if (emissiveBase > 0.0f || emissiveGlow > 0.0f) {
                    float colorScale = Math.min(1.0f, emissiveBase);
                    float red = Mth.m_14036_(baseRed * colorScale, 0.0f, 1.0f);
                    float green = Mth.m_14036_(baseGreen * colorScale, 0.0f, 1.0f);
                    float blue = Mth.m_14036_(baseBlue * colorScale, 0.0f, 1.0f);
                    float overlayAlpha = emissiveOnlyPass ? alpha : Math.min(1.0f, alpha * 0.55f);
                    if (particle.brightAtDark) {
                        overlayAlpha *= darkGlowFactor;
                    }
                    RenderType emissiveType = emissiveOverlayRenderType(texture, shaderPackInUse, particle.emissiveBlur, particle.emissiveClamp);
                    VertexConsumer emissiveConsumer = buffer.m_6299_(emissiveType);
                    addBillboardQuad(worldStack.m_85850_(), emissiveConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, overlayAlpha, 15728880, red, green, blue);
                    submitted++;
                }
                if (particle.emissiveBlur && emissiveGlow > 0.0f) {
                    float red = Mth.m_14036_(baseRed * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float green = Mth.m_14036_(baseGreen * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float blue = Mth.m_14036_(baseBlue * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float glowBoost = 1.0f + emissiveGlow * 1.5f;
                    float blurScale = EMISSIVE_BLUR_SCALE + emissiveGlow * 0.08f;
                    float blurColor = Math.min(1.0f, EMISSIVE_BLUR_COLOR + emissiveGlow * 0.4f);
                    float blurAlpha = Math.min(1.0f, alpha * EMISSIVE_BLUR_ALPHA * glowBoost);
                    if (particle.brightAtDark) {
                        blurAlpha *= darkGlowFactor;
                    }
                    addEmissiveBlurHalo(
                            worldStack.m_85850_(),
                            buffer,
                            texture,
                            shaderPackInUse,
                            particle.emissiveClamp,
                            size,
                            blurScale,
                            blurAlpha,
                            Mth.m_14036_(red * blurColor, 0.0f, 1.0f),
                            Mth.m_14036_(green * blurColor, 0.0f, 1.0f),
                            Mth.m_14036_(blue * blurColor, 0.0f, 1.0f)
                    );
                    submitted++;
                }
            }
        }
        return submitted;
    }

    /**
     * Remembers which entry point feeds the arm; on a change, emitters, their timing and all
     * particles are purged because the other path places particles in a different frame. Null
     * arguments change nothing.
     */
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

    /**
     * Builds the trigger snapshot for one arm from player movement, key mappings, the crosshair
     * hit and the use, attack and mining trackers. Continuous states are recomputed on every call.
     * Jump, landing, attack and mining are edges that stay true for a short grace counted in calls
     * and bump an event id that emitters compare against, so each event fires once per emitter.
     * Use pulses come from the use tracker's epoch.
     */
    private static TriggerContext resolveTriggerContext(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null || arm == null) {
            return TriggerContext.EMPTY;
        }

        LocalPlayer player = client.f_91074_;
        // Runtime state persists per arm and holds the previous call's values for edge detection.
        TriggerRuntimeState runtime = LAST_TRIGGER_STATE.computeIfAbsent(arm, ignored -> new TriggerRuntimeState());
        boolean onGround = player.m_20096_();
        Vec3 move = player.m_20184_();
        double horizontalSq = (move.f_82479_ * move.f_82479_) + (move.f_82481_ * move.f_82481_);
        // Squared horizontal speed above 1e-4, that is above 0.01 per tick, counts as moving.
        boolean movingHorizontal = horizontalSq > 1.0E-4d;
        // Any of the four listed key mappings held counts as movement input, even while the player
        // is blocked and not moving.
        boolean movementInput = client.f_91066_ != null && (
                client.f_91066_.f_92085_.m_90857_()
                        || client.f_91066_.f_92087_.m_90857_()
                        || client.f_91066_.f_92086_.m_90857_()
                        || client.f_91066_.f_92088_.m_90857_()
        );
        boolean swimming = player.m_6069_() || player.m_20069_();
        // Sprinting needs movement or input; walking needs ground plus movement or input, and
        // excludes sprinting and swimming.
        boolean sprinting = player.m_20142_() && (movingHorizontal || movementInput);
        boolean walking = (movingHorizontal || movementInput)
                && onGround
                && !sprinting
                && !swimming;
        float fallDistance = Math.max(0f, player.f_19789_);
        // Falling needs the player off the ground, vertical speed below -0.03 and a positive fall
        // distance.
        boolean falling = !onGround && move.f_82480_ < -0.03d && fallDistance > 0f;
        boolean attackKeyDown = client.f_91066_ != null && client.f_91066_.f_92096_.m_90857_();
        boolean useKeyDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        HitResult hit = client.f_91077_;
        boolean aimingBlock = hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
        boolean isMainArm = arm == player.m_5737_();
        InteractionHand armHand = resolveHand(player, arm);
        // Using an item also requires the use mapping to be held;
        // UseItemStateMachine.shouldMaskVanillaHornUse can veto it.
        boolean usingItem = player.m_6117_() && useKeyDown;
        if (usingItem && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_())) {
            usingItem = false;
        }
        InteractionHand usedHand = usingItem ? player.m_7655_() : null;
        boolean useItem = usingItem && usedHand == armHand;
        UseActionTracker.Trigger useTrigger = UseActionTracker.peekTrigger();
        long useEpoch = UseActionTracker.peekEpoch();
        // When no trigger is pending, the tracker's last hand decides which arm a use belongs to.
        InteractionHand useEventHand = useTrigger != null ? useTrigger.hand() : UseActionTracker.peekLastHand();
        boolean useHandMatches = useEventHand == armHand;

        InteractionHand trackedAttackHand = AttackActionTracker.peekHand();
        long attackEpoch = AttackActionTracker.peekEpoch();
        long miningEpoch = MiningActionTracker.peekEpoch();
        // Without a tracked attack hand, attacks are credited to the main arm.
        boolean attackHandMatches = trackedAttackHand == null ? isMainArm : trackedAttackHand == armHand;
        // Mining is main-arm only and needs the crosshair on a block while the tracker reports
        // mining.
        boolean mining = isMainArm && MiningActionTracker.isMiningActive() && aimingBlock;

        boolean jumpPulse = false;
        boolean landingPulse = false;
        boolean attackingPulse = false;
        boolean miningPulse = false;
        boolean useItemPulse = false;
        boolean attackTrackerPulse = false;
        long lastSeenAttackEpoch = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        // A newer attack epoch on the matching hand gives one tracker pulse and is remembered for
        // this arm.
        if (attackHandMatches && attackEpoch > lastSeenAttackEpoch) {
            attackTrackerPulse = true;
            LAST_ATTACK_TRIGGER_EPOCH.put(arm, attackEpoch);
        }

        boolean miningTrackerPulse = false;
        long lastSeenMiningEpoch = LAST_MINING_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        // Mining epochs only count for the main arm.
        if (isMainArm && miningEpoch > lastSeenMiningEpoch) {
            miningTrackerPulse = true;
            LAST_MINING_TRIGGER_EPOCH.put(arm, miningEpoch);
        }

        // Edge detection needs a previous call; the first call only seeds the state and passes
        // through tracker pulses.
        if (runtime.initialized) {
            // Jump edge: on the ground last call, off it now, and rising faster than 0.04 or
            // holding the jump mapping.
            boolean jumpTransition = !onGround
                    && runtime.lastOnGround
                    && (move.f_82480_ > 0.04d || (client.f_91066_ != null && client.f_91066_.f_92089_.m_90857_()));
            if (jumpTransition) {
                runtime.jumpEventId++;
                // Grace 2 keeps the pulse true for this call and the next, so a trigger checked a
                // frame later still sees it; the event id keeps the same jump from firing an
                // emitter twice.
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
            // A landing pulse only holds while on the ground; taking off again cancels any
            // leftover grace.
            if (onGround && runtime.landingGraceTicks > 0) {
                landingPulse = true;
                runtime.landingGraceTicks--;
            } else if (!onGround) {
                runtime.landingGraceTicks = 0;
            }

            // Attack edge on the matching hand: a swing that just began or an attack mapping just
            // pressed.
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

            // Use pulses have no grace; each newer use epoch for this hand fires once.
            long lastSeenEpoch = LAST_USE_TRIGGER_EPOCH.getOrDefault(arm, 0L);
            if (useHandMatches && useEpoch > lastSeenEpoch) {
                useItemPulse = true;
                LAST_USE_TRIGGER_EPOCH.put(arm, useEpoch);
            }
        } else {
            // First call: grace 1, so a tracker pulse seen now stays true for this call and one
            // more.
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

        // Stored last so the next call compares against this call's values.
        runtime.lastOnGround = onGround;
        runtime.lastAttackKeyDown = attackKeyDown;
        runtime.lastSwinging = player.f_20911_;

        // Mining and use also count as active during their pulses, so a continuous mining or use
        // trigger matches on the pulse call too.
        mining = mining || miningPulse;
        useItem = useItem || useItemPulse;
        // The use event id is the epoch only on the pulse call and 0 otherwise; consumePulseEvents
        // fires when it is above the emitter's last seen id.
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

    /**
     * Maps an arm to a hand using the player's main arm: with a right main arm RIGHT is MAIN_HAND
     * and LEFT is OFF_HAND, and the reverse with a left main arm. A null player or arm gives
     * MAIN_HAND.
     */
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

    /**
     * Particles are suppressed only when the arm's active entry from BedrockItemAnimationManager
     * sets disable_all_particles to true; a missing entry, null or false leaves them on.
     */
    private static boolean isParticleSuppressedByActiveItemAnimation(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
        return entry != null && Boolean.TRUE.equals(entry.disable_all_particles);
    }

    /**
     * Decides whether continuous triggers and block filters allow emission. A spec without
     * triggers always passes. In 'any' mode one configured trigger suffices, but a block filter
     * must still match; otherwise every configured trigger must hold. Animation triggers are not
     * tested here; they act only through consumeAnimationPulse.
     */
    private static boolean matchesDefinitionTriggers(Minecraft client, ParticleScriptSpec spec, TriggerContext context) {
        if (spec == null || context == null || !hasDefinitionTriggers(spec)) {
            return true;
        }
        // Resolved once up front; null when the spec has no block filter.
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
                // Fall distance must reach the minimum with 0.0001 slack, so min_blocks=3 accepts
                // 2.99995.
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
            // A block filter alone is the only condition; next to other triggers it is an extra
            // requirement.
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

        // All mode: every configured trigger must hold at once. Example: jump plus a biome list
        // fires only on jumps made inside a listed biome.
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
        // Block filters apply in all mode as well.
        return !hasMiningTargetFilter(spec) || matchesMiningTarget(spec, miningTarget);
    }

    /**
     * Checks the biome at the player's block against each entry; entries starting with '#' test a
     * biome tag, others a single biome key. Entries for which ResourceLocation.m_135820_ gives
     * null are skipped, so a list of only such entries never matches.
     */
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

    /**
     * Chooses the block for block filters: the tracker's current target, then
     * MiningActionTracker.peekRecentTarget with 250_000_000, and only for block-face targets the
     * block under the crosshair. Returns null for specs without a block filter.
     */
    private static MiningActionTracker.Target resolveMiningTarget(Minecraft client, ParticleScriptSpec spec) {
        if (!hasMiningTargetFilter(spec)) {
            return null;
        }

        MiningActionTracker.Target tracked = MiningActionTracker.peekTarget();
        if (tracked != null) {
            return tracked;
        }

        tracked = MiningActionTracker.peekRecentTarget(250_000_000L);
        if (tracked != null) {
            return tracked;
        }

        // Fall back to the block under the crosshair for "any face" filters.
        if (!isAnyBlockFaceTarget(spec) || client == null || client.f_91073_ == null) {
            return null;
        }
        HitResult hitResult = client.f_91077_;
        if (!(hitResult instanceof BlockHitResult blockHit)) {
            return null;
        }

        BlockPos pos = blockHit.m_82425_();
        BlockState state = client.f_91073_.m_8055_(pos);
        // A missing state, or one whose m_60795_ reports true, gives no target.
        if (pos == null || state == null || state.m_60795_()) {
            return null;
        }
        return new MiningActionTracker.Target(pos, blockHit.m_82434_(), state, blockHit.m_82450_());
    }

    /**
     * A block filter exists when the target type is a block face, or block ids or block-state
     * requirements are listed.
     */
    private static boolean hasMiningTargetFilter(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        return isAnyBlockFaceTarget(spec)
                || (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty())
                || (spec.triggerBlockState != null && !spec.triggerBlockState.isEmpty());
    }

    /**
     * A missing target fails; with both ids and state given, both must match. Example:
     * blocks=#minecraft:logs with block_state=axis:y needs a block in that tag whose axis property
     * prints as y.
     */
    private static boolean matchesMiningTarget(ParticleScriptSpec spec, MiningActionTracker.Target target) {
        if (!hasMiningTargetFilter(spec)) {
            return true;
        }
        if (target == null || target.state() == null || target.state().m_60795_()) {
            return false;
        }

        if (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty()
                && !matchesBlockSelectors(target.state(), spec.triggerBlockIds)) {
            return false;
        }

        return spec.triggerBlockState == null
                || spec.triggerBlockState.isEmpty()
                || matchesRequiredBlockState(target.state(), spec.triggerBlockState);
    }

    /**
     * Compares the block's registry id with each lowercased entry; entries starting with '#' test
     * a block tag instead. An empty selector set matches anything, while a block without a
     * registry id matches nothing.
     */
    private static boolean matchesBlockSelectors(BlockState state, Set<String> selectors) {
        if (state == null || selectors == null || selectors.isEmpty()) {
            return true;
        }

        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (blockId == null) {
            return false;
        }
        String current = blockId.toString();

        for (String entry : selectors) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String normalized = entry.trim().toLowerCase(Locale.ROOT);
            // Entries starting with '#' select a block tag instead of a single block id.
            if (normalized.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(normalized.substring(1));
                if (tagId != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId))) {
                    return true;
                }
                continue;
            }

            ResourceLocation parsed = ResourceLocation.m_135820_(normalized);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each key must name a property of the block, ignoring case, whose value printed as text
     * equals the wanted value ignoring case. Blank pairs are skipped and an unknown property fails
     * the whole match. Example: {facing=north} matches only states whose facing property prints as
     * north.
     */
    private static boolean matchesRequiredBlockState(BlockState state, Map<String, String> required) {
        if (required == null || required.isEmpty()) {
            return true;
        }
        if (state == null) {
            return false;
        }

        for (Map.Entry<String, String> entry : required.entrySet()) {
            String key = entry.getKey();
            String wanted = entry.getValue();
            if (key == null || key.isBlank() || wanted == null || wanted.isBlank()) {
                continue;
            }

            Property<?> property = findBlockProperty(state, key.trim());
            if (property == null) {
                return false;
            }

            String actual = String.valueOf(state.m_61143_(property));
            if (!wanted.equalsIgnoreCase(actual)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear search over the state's properties by name, ignoring case.
     */
    private static Property<?> findBlockProperty(BlockState state, String name) {
        if (state == null || name == null || name.isBlank()) {
            return null;
        }

        for (Property<?> property : state.m_61147_()) {
            if (property == null) {
                continue;
            }
            if (name.equalsIgnoreCase(property.m_61708_())) {
                return property;
            }
        }
        return null;
    }

    /**
     * True when any trigger or block filter is set; the animation trigger counts here although
     * matchesDefinitionTriggers does not test it, which makes such specs pass that check when no
     * other trigger is set.
     */
    private static boolean hasDefinitionTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        return spec.triggerJump
                || spec.triggerLanding
                || spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerAttacking
                || spec.triggerUseItem
                || spec.triggerMining
                || spec.hasAnimationTrigger()
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty())
                || hasMiningTargetFilter(spec);
    }

    // True only when the spec has pulse triggers and no continuous ones.
    private static boolean hasPulseTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        boolean hasPulse = hasAnyPulseTriggers(spec);
        if (!hasPulse) {
            return false;
        }
        // Mining counts as continuous here as well as an event, so a mining trigger lets the
        // interval and rate rules run too.
        boolean hasContinuous = spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerMining
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
        return !hasContinuous;
    }

    /**
     * Event triggers whose ids consumePulseEvents tracks; any one of them sends the emitter
     * through the pulse branch first.
     */
    private static boolean hasAnyPulseTriggers(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        return spec.triggerJump
                || spec.triggerLanding
                || spec.triggerAttacking
                || spec.triggerUseItem
                || spec.triggerMining
                || spec.hasAnimationTrigger();
    }

    /**
     * Fires when any configured event carries a newer id than the emitter last used, advancing
     * each such id, so one jump fires once per emitter even though its pulse lasts two calls.
     * Several events in one call still fire only one burst. The animation pulse is checked as
     * well.
     */
    private static boolean consumePulseEvents(PassiveEmitter emitter, HumanoidArm arm, TriggerContext context) {
        if (emitter == null || context == null || emitter.spec == null) {
            return false;
        }

        boolean emit = false;

        if (emitter.spec.triggerJump && context.jump && context.jumpEventId > emitter.lastJumpEventId) {
            emitter.lastJumpEventId = context.jumpEventId;
            emit = true;
        }
        if (emitter.spec.triggerLanding && context.landing && context.landingEventId > emitter.lastLandingEventId) {
            emitter.lastLandingEventId = context.landingEventId;
            emit = true;
        }
        if (emitter.spec.triggerAttacking && context.attacking && context.attackEventId > emitter.lastAttackEventId) {
            emitter.lastAttackEventId = context.attackEventId;
            emit = true;
        }
        if (emitter.spec.triggerMining && context.mining && context.miningEventId > emitter.lastMiningEventId) {
            emitter.lastMiningEventId = context.miningEventId;
            emit = true;
        }
        // Use-item needs no active flag, because its event id is non-zero only on the pulse call.
        if (emitter.spec.triggerUseItem && context.useItemEventId > emitter.lastUseItemEventId) {
            emitter.lastUseItemEventId = context.useItemEventId;
            emit = true;
        }
        if (consumeAnimationPulse(emitter, arm)) {
            emit = true;
        }

        return emit;
    }

    /**
     * Fires once per window serial when the configured clip name equals the current clip's
     * ignoring case and the timecode falls in (previous, current]. The serial is recorded before
     * the name check, so a window that did not match is not examined again by this emitter.
     */
    private static boolean consumeAnimationPulse(PassiveEmitter emitter, HumanoidArm arm) {
        if (emitter == null || emitter.spec == null || arm == null || !emitter.spec.hasAnimationTrigger()) {
            return false;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.get(arm);
        if (window == null || !window.active || window.serial <= 0L) {
            return false;
        }
        if (emitter.lastAnimationWindowSerial == window.serial) {
            return false;
        }
        emitter.lastAnimationWindowSerial = window.serial;

        String wantedName = emitter.spec.triggerAnimationName == null
                ? ""
                : emitter.spec.triggerAnimationName.trim();
        String currentName = window.currentClipName == null ? "" : window.currentClipName;
        if (wantedName.isBlank() || currentName.isBlank() || !wantedName.equalsIgnoreCase(currentName)) {
            return false;
        }

        float targetTime = Mth.m_14036_(
                emitter.spec.triggerAnimationTimecode,
                0.0F,
                Math.max(0.0F, window.clipLengthSeconds)
        );
        float start = window.previousTimeSeconds;
        float end = window.currentTimeSeconds;
        if (window.clipChanged) {
            // A new clip starts its window just below zero, so a timecode of 0 fires on the clip's
            // first tick.
            start = -0.0001F;
        }

        // A looping clip that wrapped since the last update: check both the tail and the head of the clip.
        if (window.looping && end + 0.0001F < start && window.clipLengthSeconds > 0.0001F) {
            boolean tail = targetTime > (start + 0.0001F)
                    && targetTime <= (window.clipLengthSeconds + 0.0001F);
            boolean head = targetTime >= -0.0001F
                    && targetTime <= (end + 0.0001F);
            return tail || head;
        }

        return targetTime > (start + 0.0001F)
                && targetTime <= (end + 0.0001F);
    }

    /**
     * Advances the serial and stores the span from the previous to the current time. A different
     * clip object sets the previous time just below zero and marks clipChanged, so keys at the
     * start of the new clip can fire. A null clip removes the window.
     */
    private static void updateAnimationTriggerWindow(
            HumanoidArm arm,
            AnimationClip previousClip,
            float previousTime,
            AnimationClip currentClip,
            float currentTime
    ) {
        if (arm == null || currentClip == null) {
            ANIMATION_TRIGGER_WINDOWS.remove(arm);
            return;
        }

        AnimationTriggerWindow window = ANIMATION_TRIGGER_WINDOWS.computeIfAbsent(arm, key -> new AnimationTriggerWindow());
        window.serial = window.serial + 1L;
        window.active = true;
        window.currentClipName = currentClip.getName();
        window.currentTimeSeconds = currentTime;
        window.previousTimeSeconds = previousClip == currentClip ? previousTime : -0.0001F;
        window.clipLengthSeconds = Math.max(0.0F, currentClip.getLength());
        window.looping = currentClip.isLoop();
        window.clipChanged = previousClip != currentClip;
    }

    /**
     * Interval gate for passive emitters; the setter writes the stamp back into the emitter.
     */
    private static boolean canEmitByInterval(ParticleScriptSpec spec, PassiveEmitter emitter, long nowNanos) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, n -> emitter.lastEmitNanos = n);
    }

    /**
     * Same gate for timed emitters.
     */
    private static boolean canEmitByInterval(ParticleScriptSpec spec, ActiveEmitter emitter, long nowNanos) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, n -> emitter.lastEmitNanos = n);
    }

    /**
     * Interval 0 always passes and stamps now. Otherwise it passes when the emitter has never
     * emitted (stamp 0) or the interval has elapsed. Example: interval 0.5 s with the last stamp
     * at 1.0 s fails at 1.3 s and passes at 1.5 s, stamping 1.5 s.
     */
    private static boolean canEmitByInterval(float intervalSeconds, long nowNanos, long lastEmitNanos, LongConsumer setter) {
        if (intervalSeconds <= 0.0F) {
            if (setter != null) {
                setter.accept(nowNanos);
            }
            return true;
        }

        // At least one nanosecond, so a tiny positive interval still counts as an interval.
        long intervalNanos = (long) Math.max(1.0F, intervalSeconds * 1_000_000_000.0F);
        if (lastEmitNanos > 0L && (nowNanos - lastEmitNanos) < intervalNanos) {
            return false;
        }
        if (setter != null) {
            setter.accept(nowNanos);
        }
        return true;
    }

    /**
     * Steps timed emitters by frame time and removes those past their lifetime of totalTicks / 20
     * seconds (at least 0.05 s). Each fires by its interval, or by a rate scaled by an eased
     * weight of its progress, which emitFullAnimation holds at 1. The list is walked backwards so
     * removals do not skip entries.
     */
    private static void emitFromActiveEmittersRender(
            Minecraft client,
            LocalPlayer player,
            HumanoidArm arm,
            Map<String, Matrix4f> renderBoneTransforms
    ) {
        List<ActiveEmitter> emitters = EMITTERS.get(arm);
        if (emitters == null || emitters.isEmpty() || client == null || renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
            return;
        }

        long now = System.nanoTime();
        long last = LAST_EMITTER_RENDER_NANOS.getOrDefault(arm, 0L);
        LAST_EMITTER_RENDER_NANOS.put(arm, now);
        float dt = last <= 0L ? (1.0F / 60.0F) : (float) ((now - last) / 1_000_000_000.0D);
        dt = Mth.m_14036_(dt, 0.0F, 0.1F);

        for (int i = emitters.size() - 1; i >= 0; i--) {
            ActiveEmitter emitter = emitters.get(i);
            if (emitter == null || emitter.spec == null) {
                emitters.remove(i);
                continue;
            }

            emitter.ageSeconds += dt;
            // Example: totalTicks 30 gives 1.5 s; at age 0.75 s progress is 0.5.
            float totalSeconds = Math.max(0.05F, emitter.totalTicks / 20.0F);
            if (emitter.ageSeconds > totalSeconds + 0.0001F) {
                emitters.remove(i);
                continue;
            }

            float progress = Mth.m_14036_(emitter.ageSeconds / totalSeconds, 0.0F, 1.0F);
            float easedWeight;
            if (emitter.spec.emitFullAnimation) {
                easedWeight = 1.0F;
            } else {
                easedWeight = applyEase(emitter.spec.emitEase, progress);
            }

            if (emitter.spec.emitIntervalSeconds > 0.0F) {
                if (canEmitByInterval(emitter.spec, emitter, now)) {
                    spawnEventFromRender(
                            client,
                            player,
                            arm,
                            renderBoneTransforms,
                            new PendingParticleEvent(emitter.spec, -1.0F, easedWeight)
                    );
                }
            } else {
                // Example: rate 20, weight 0.5 and dt 0.1 add 1.0, one burst. Unlike definition
                // emitters there is no per-frame limit on bursts here.
                emitter.accumulator += emitter.spec.ratePerSecond * easedWeight * dt;
                int pulses = (int) Math.floor(emitter.accumulator);
                if (pulses > 0) {
                    emitter.accumulator -= pulses;
                    for (int pulse = 0; pulse < pulses; pulse++) {
                        spawnEventFromRender(
                                client,
                                player,
                                arm,
                                renderBoneTransforms,
                                new PendingParticleEvent(emitter.spec, -1.0F, easedWeight)
                        );
                    }
                }
            }
        }
    }

    private static void collectFromRange(AnimationClip clip, float startExclusive, float endInclusive, List<PendingParticleEvent> out) {
        if (clip == null || out == null || endInclusive + 0.0001f < startExclusive) {
            return;
        }

        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(endInclusive)) {
            float time = entry.getKey();
            if (time < startExclusive + 0.0001f || time > endInclusive + 0.0001f) {
                continue;
            }
            for (String effect : entry.getValue()) {
                ParticleScriptSpec spec = parseParticleSpec(effect);
                if (spec == null) {
                    continue;
                }
                out.add(new PendingParticleEvent(spec, time, 1.0f));
            }
        }
    }

    /**
     * Spawns vanilla particles through the level for a queued event, positioned from ModelPart
     * transforms. The count is spec count × eased t × scale, rounded; the chance is rolled once
     * per event. Each particle gets the bone base plus the oriented offset and random spread, and
     * a velocity with a quarter of the spread as jitter.
     */
    private static void spawnEvent(Minecraft client, LocalPlayer player, HumanoidArm arm, Map<String, ModelPart> parts, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }

        // Example: count 10, ease_out_quad, t 0.5 and scale 1 give eased 0.75, and 7.5 rounds to 8
        // particles.
        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }

        if (spec.chance < 1.0F) {
            // One roll decides for the whole burst, not per particle.
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

        // Unknown or non-option type ids end up as ParticleTypes.f_123797_.
        ParticleOptions options = resolveParticle(spec.typeId);
        Vec3 base = resolveBoneBase(player, arm, parts, spec.boneName);
        // Offset and velocity are read along the player's view axes: x right, y up, z forward.
        Vec3 orientedOffset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        Vec3 velocityBase = applyBasis(player, arm, new Vector3f(spec.velocity).mul(eased));
        Vec3 spread = new Vec3(spec.spread.x, spec.spread.y, spec.spread.z);
        for (int i = 0; i < count; i++) {
            double px = base.f_82479_ + orientedOffset.f_82479_ + randomSpread(client, spread.f_82479_);
            double py = base.f_82480_ + orientedOffset.f_82480_ + randomSpread(client, spread.f_82480_);
            double pz = base.f_82481_ + orientedOffset.f_82481_ + randomSpread(client, spread.f_82481_);

            // Velocity jitter uses a quarter of the position spread on each axis.
            double vx = velocityBase.f_82479_ + randomSpread(client, spread.f_82479_ * 0.25);
            double vy = velocityBase.f_82480_ + randomSpread(client, spread.f_82480_ * 0.25);
            double vz = velocityBase.f_82481_ + randomSpread(client, spread.f_82481_ * 0.25);

            client.f_91073_.m_7106_(options, px, py, pz, vx, vy, vz);
        }
    }

    /**
     * Main spawner for render-bone emission. It finds the requested bone, expresses it relative to
     * the stored root, and creates RenderParticles in that local frame (scaled 16 units per block)
     * when a bone matrix exists, or in world space around the hand otherwise. Lock-in-model specs
     * spawn only locally, live indefinitely with constant size and alpha, and replace earlier
     * locked particles with the same key.
     */
    private static void spawnEventFromRender(Minecraft client, LocalPlayer player, HumanoidArm arm, Map<String, Matrix4f> renderBoneTransforms, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }

        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }

        if (spec.chance < 1.0F) {
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

        // Exact, case-insensitive or side-matched grip or item bone, or null when nothing fits.
        String bone = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = bone == null ? null : renderBoneTransforms.get(bone);
        Matrix4f rootInv = RENDER_ROOT_INV.get(arm);
        // Without a stored inverse root the bone matrix itself becomes the local transform, so a
        // found bone always selects the local branch.
        Matrix4f localBoneTransform = toLocalBoneTransform(boneTransform, rootInv);
        Vec3 handFallback = resolveHandFallback(client, player, arm);
        // The world base only feeds the world branch; null aborts the whole event.
        Vec3 base = resolveRenderBoneBase(client, player, handFallback, boneTransform, localBoneTransform, arm, spec.projectionMode);
        if (base == null) {
            return;
        }
        // Use the hand position when the bone position is invalid or implausibly far away.
        if (!isFinite(base)) {
            base = handFallback;
        } else if (handFallback != null && base.m_82554_(handFallback) > 8.0) {
            base = handFallback;
        }

        Vector3f renderBoneOffset = effectiveParticleOffset(spec, arm, spec.offsetSpace);
        // World-branch offset and velocity; blank velocity spaces default to world because
        // worldDefault is true.
        Vec3 orientedOffset = applyRenderBasis(client, boneTransform, localBoneTransform, renderBoneOffset, player, arm, spec.offsetSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
        Vec3 velocityBase = applyRenderBasis(client, boneTransform, localBoneTransform, new Vector3f(spec.velocity).mul(eased), player, arm, spec.velocitySpace, true, handFallback, spec.projectionMode, false);
        if (orientedOffset == null || !isFinite(orientedOffset)) {
            orientedOffset = Vec3.f_82478_;
        }
        if (velocityBase == null || !isFinite(velocityBase)) {
            velocityBase = Vec3.f_82478_;
        }
        Vec3 spread = new Vec3(spec.spread.x, spec.spread.y, spec.spread.z);
        resolveParticle(spec.typeId);
        ResourceLocation texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);

        // Locked particles get Integer.MAX_VALUE ticks, constant size and alpha, drag 1 and no
        // gravity, so they stay put until replaced or purged. Others: lifetime 1.1 s rounds to 22
        // ticks.
        int totalTicks = spec.lockInModel
                ? Integer.MAX_VALUE
                : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0F : spec.drag;
        float gravity = spec.lockInModel ? 0.0F : spec.gravity;
        String motionMode = spec.lockInModel
                ? "linear"
                : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadiusWorld = Math.max(0.0F, spec.orbitRadius);
        // The local frame is in pixels, so a 0.25 block radius becomes 4 units there.
        float orbitRadiusPixels = orbitRadiusWorld * 16.0F;
        // Revolutions per second converted to radians per tick.
        float orbitAngularVelocity = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        // Local whenever a bone matrix exists; world only when the bone lookup failed.
        boolean localSimulation = localBoneTransform != null;

        // Locked particles need the local frame; without a bone they are not spawned at all.
        if (spec.lockInModel && !localSimulation) {
            return;
        }

        Vector3f localBasePixels = localSimulation
                ? localBoneTransform.getTranslation(new Vector3f())
                : null;
        Vector3f localOffsetPixels = null;
        Vector3f localVelocityPixels = null;
        Vector3f localSpreadPixels = null;
        Vector3f localCenterOffsetPixels = null;
        Vector3f localOrbitAxis = null;
        Vec3 worldCenterOffset = null;
        Vec3 worldOrbitAxis = null;

        if (localSimulation) {
            // Offset, velocity, orbit center and axis are scaled into pixels (the axis is not) and
            // rotated by the bone basis only when their space is 'bone'. ignore_model_rotation
            // defaults to true, so offsets and centers stay unrotated unless a script turns it
            // off.
            localOffsetPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(renderBoneOffset).mul(16.0F), spec.offsetSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localVelocityPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.velocity).mul(eased * 16.0F), spec.velocitySpace, true, false);
            localSpreadPixels = new Vector3f(spec.spread).mul(16.0F);
            localCenterOffsetPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.orbitCenterOffset).mul(16.0F), spec.motionSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localOrbitAxis = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.orbitAxis), spec.motionSpace, false, false);
        } else {
            // World branch: center offset and axis go through the same space rules as the offset.
            worldCenterOffset = applyRenderBasis(client, boneTransform, localBoneTransform, spec.orbitCenterOffset, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
            worldOrbitAxis = applyRenderBasis(client, boneTransform, localBoneTransform, spec.orbitAxis, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, false);
        }
        // Failed world conversions fall back to a zero center offset and a +Y axis.
        if (worldCenterOffset == null || !isFinite(worldCenterOffset)) {
            worldCenterOffset = Vec3.f_82478_;
        }
        if (worldOrbitAxis == null || !isFinite(worldOrbitAxis)) {
            worldOrbitAxis = new Vec3(0.0D, 1.0D, 0.0D);
        }

        // Both axes are made unit length; the local one defaults to +Y when the world branch is
        // taken.
        Vec3 normalizedWorldOrbitAxis = normalizeAxis(worldOrbitAxis);
        Vec3 normalizedLocalOrbitAxis = localOrbitAxis == null
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : normalizeAxis(new Vec3(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z));

        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            // Each particle in a locked burst gets its own key, so a locked burst of 3 keeps three
            // slots, key:0, key:1 and key:2, and the next burst replaces them one for one.
            String lockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            // Spread particles evenly around the orbit.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / (float) count)) : 0.0F);
            // Example: 4 orbiting particles with phase 0 start at 0, 90, 180 and 270 degrees
            // around the center.
            if (localSimulation) {
                double cx = localBasePixels.x + localOffsetPixels.x + localCenterOffsetPixels.x + randomSpread(client, localSpreadPixels.x);
                double cy = localBasePixels.y + localOffsetPixels.y + localCenterOffsetPixels.y + randomSpread(client, localSpreadPixels.y);
                double cz = localBasePixels.z + localOffsetPixels.z + localCenterOffsetPixels.z + randomSpread(client, localSpreadPixels.z);
                Vec3 center = new Vec3(cx, cy, cz);
                Vec3 orbitOffset = orbit
                        ? orbitOffset(normalizedLocalOrbitAxis, orbitRadiusPixels, particleOrbitPhase)
                        : Vec3.f_82478_;
                Vec3 spawn = center.m_82549_(orbitOffset);
                // Locked particles never move; others take the oriented velocity plus a quarter of
                // the spread as jitter.
                double vx = spec.lockInModel
                        ? 0.0D
                        : localVelocityPixels.x + randomSpread(client, localSpreadPixels.x * 0.25);
                double vy = spec.lockInModel
                        ? 0.0D
                        : localVelocityPixels.y + randomSpread(client, localSpreadPixels.y * 0.25);
                double vz = spec.lockInModel
                        ? 0.0D
                        : localVelocityPixels.z + randomSpread(client, localSpreadPixels.z * 0.25);

                RenderParticle particle = new RenderParticle(
                        spawn,
                        new Vec3(vx, vy, vz),
                        totalTicks,
                        spec.ease,
                        spec.sizeStart,
                        sizeEnd,
                        spec.alphaStart,
                        alphaEnd,
                        drag,
                        gravity,
                        spec.fullBright,
                        spec.fullDayLight,
                        spec.brightAtDark,
                        spec.glowTargetMenu,
                        spec.lightPercent,
                        spec.emissiveStrength,
                        spec.emissiveBlur,
                        spec.emissiveClamp,
                        texture,
                        tint.x,
                        tint.y,
                        tint.z,
                        spec.debug,
                        spec.lockInModel,
                        lockKey,
                        true,
                        motionMode,
                        center,
                        normalizedLocalOrbitAxis,
                        orbitRadiusPixels,
                        particleOrbitPhase,
                        orbitAngularVelocity
                );
                // Particles added here keep pendingWorldRelease false, so they stay in their space
                // until they expire.
                addInHandPipelineParticle(
                        active,
                        particle,
                        false,
                        0L,
                        spec.worldPreviewBehindLocal,
                        spec.worldPreviewBehindLocalBias,
                        spec.ignoreModelRotationForEmissionPoint,
                        spec.syntheticWorldLocal
                );
            } else {
                // World branch: positions are blocks around the hand-based base, and the particle
                // is created with localSpace false, which routes it to the world pass.
                double cx = base.f_82479_ + orientedOffset.f_82479_ + worldCenterOffset.f_82479_ + randomSpread(client, spread.f_82479_);
                double cy = base.f_82480_ + orientedOffset.f_82480_ + worldCenterOffset.f_82480_ + randomSpread(client, spread.f_82480_);
                double cz = base.f_82481_ + orientedOffset.f_82481_ + worldCenterOffset.f_82481_ + randomSpread(client, spread.f_82481_);
                Vec3 center = new Vec3(cx, cy, cz);
                Vec3 orbitOffset = orbit
                        ? orbitOffset(normalizedWorldOrbitAxis, orbitRadiusWorld, particleOrbitPhase)
                        : Vec3.f_82478_;
                Vec3 spawn = center.m_82549_(orbitOffset);
                double vx = spec.lockInModel
                        ? 0.0D
                        : velocityBase.f_82479_ + randomSpread(client, spread.f_82479_ * 0.25);
                double vy = spec.lockInModel
                        ? 0.0D
                        : velocityBase.f_82480_ + randomSpread(client, spread.f_82480_ * 0.25);
                double vz = spec.lockInModel
                        ? 0.0D
                        : velocityBase.f_82481_ + randomSpread(client, spread.f_82481_ * 0.25);

                RenderParticle particle = new RenderParticle(
                        spawn,
                        new Vec3(vx, vy, vz),
                        totalTicks,
                        spec.ease,
                        spec.sizeStart,
                        sizeEnd,
                        spec.alphaStart,
                        alphaEnd,
                        drag,
                        gravity,
                        spec.fullBright,
                        spec.fullDayLight,
                        spec.brightAtDark,
                        spec.glowTargetMenu,
                        spec.lightPercent,
                        spec.emissiveStrength,
                        spec.emissiveBlur,
                        spec.emissiveClamp,
                        texture,
                        tint.x,
                        tint.y,
                        tint.z,
                        false,
                        spec.lockInModel,
                        lockKey,
                        false,
                        motionMode,
                        center,
                        normalizedWorldOrbitAxis,
                        orbitRadiusWorld,
                        particleOrbitPhase,
                        orbitAngularVelocity
                );
                addInHandPipelineParticle(
                        active,
                        particle,
                        false,
                        0L,
                        spec.worldPreviewBehindLocal,
                        spec.worldPreviewBehindLocalBias,
                        spec.ignoreModelRotationForEmissionPoint,
                        spec.syntheticWorldLocal
                );
            }
        }
    }

    /**
     * Item-matrix spawner. Block-face targets branch off first; otherwise particles spawn as local
     * particles in item units around (0.5, 0.5, 0.5), with world and camera vectors carried back
     * into item space through the inverse item matrix. Lock-in-model is honored the same way as in
     * spawnEventFromRender.
     */
    private static void spawnEventForItemRender(Minecraft client, LocalPlayer player, HumanoidArm arm, Matrix4f itemRenderMatrix, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) {
            return;
        }

        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, MAX_PARTICLES_PER_EVENT);
        if (count <= 0) {
            return;
        }

        // The chance roll needs a level; without one the burst always fires.
        if (spec.chance < 1.0F && client.f_91073_ != null) {
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

        // A world block-face target spawns world particles on the real block and ignores the item
        // matrix.
        if (isWorldBlockFaceTarget(spec)) {
            spawnEventFromBlockFace(client, player, arm, pending, eased, count);
            return;
        }
        if (isHeldBlockFaceTarget(spec)) {
            spawnEventForHeldItemBlockFace(client, player, arm, itemRenderMatrix, pending, eased, count);
            return;
        }

        Vec3 localBase = resolveItemTargetLocalBase(spec);
        if (localBase == null) {
            localBase = Vec3.f_82478_;
        }
        // Offsets and velocities in bone space stay in item units; the left arm mirrors X for all
        // but world and camera vectors.
        Vector3f localOffset = resolveItemLocalVector(effectiveParticleOffset(spec, arm, spec.offsetSpace), spec.offsetSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localVelocity = resolveItemLocalVector(new Vector3f(spec.velocity).mul(eased), spec.velocitySpace, itemRenderMatrix, player, arm, true, false);
        Vector3f localSpread = new Vector3f(spec.spread);
        ResourceLocation texture = resolveCustomParticleTexture(spec);
        Vector3f tint = resolveCustomParticleTint(spec);

        int totalTicks = spec.lockInModel
                ? Integer.MAX_VALUE
                : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float drag = spec.lockInModel ? 1.0F : spec.drag;
        float gravity = spec.lockInModel ? 0.0F : spec.gravity;
        String motionMode = spec.lockInModel
                ? "linear"
                : parseMotionMode(spec.motionMode, "linear");
        boolean orbit = !spec.lockInModel && "orbit".equals(motionMode);
        // Item units are not scaled by 16, so the radius is used as given.
        float orbitRadius = Math.max(0.0F, spec.orbitRadius);
        float orbitAngularVelocity = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vector3f localCenterOffset = resolveItemLocalVector(spec.orbitCenterOffset, spec.motionSpace, itemRenderMatrix, player, arm, false, spec.ignoreModelRotationForEmissionPoint);
        Vector3f localOrbitAxisVec = resolveItemLocalVector(spec.orbitAxis, spec.motionSpace, itemRenderMatrix, player, arm, false, false);
        Vec3 localOrbitAxis = normalizeAxis(new Vec3(localOrbitAxisVec.x, localOrbitAxisVec.y, localOrbitAxisVec.z));
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;

        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            // Same even spacing around the orbit as in spawnEventFromRender.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / (float) count)) : 0.0F);
            double cx = localBase.f_82479_ + localOffset.x + localCenterOffset.x + randomSpread(client, localSpread.x);
            double cy = localBase.f_82480_ + localOffset.y + localCenterOffset.y + randomSpread(client, localSpread.y);
            double cz = localBase.f_82481_ + localOffset.z + localCenterOffset.z + randomSpread(client, localSpread.z);
            Vec3 center = new Vec3(cx, cy, cz);
            Vec3 orbitOffset = orbit
                    ? orbitOffset(localOrbitAxis, orbitRadius, particleOrbitPhase)
                    : Vec3.f_82478_;
            Vec3 spawn = center.m_82549_(orbitOffset);
            double vx = spec.lockInModel
                    ? 0.0D
                    : localVelocity.x + randomSpread(client, localSpread.x * 0.25);
            double vy = spec.lockInModel
                    ? 0.0D
                    : localVelocity.y + randomSpread(client, localSpread.y * 0.25);
            double vz = spec.lockInModel
                    ? 0.0D
                    : localVelocity.z + randomSpread(client, localSpread.z * 0.25);

            RenderParticle particle = new RenderParticle(
                    spawn,
                    new Vec3(vx, vy, vz),
                    totalTicks,
                    spec.ease,
                    spec.sizeStart,
                    sizeEnd,
                    spec.alphaStart,
                    alphaEnd,
                    drag,
                    gravity,
                    spec.fullBright,
                    spec.fullDayLight,
                    spec.brightAtDark,
                    spec.glowTargetMenu,
                    spec.lightPercent,
                    spec.emissiveStrength,
                    spec.emissiveBlur,
                    spec.emissiveClamp,
                    texture,
                    tint.x,
                    tint.y,
                    tint.z,
                    spec.debug,
                    spec.lockInModel,
                    lockKey,
                    true,
                    motionMode,
                    center,
                    localOrbitAxis,
                    orbitRadius,
                    particleOrbitPhase,
                    orbitAngularVelocity
            );
            addInHandPipelineParticle(
                    active,
                    particle,
                    false,
                    0L,
                    spec.worldPreviewBehindLocal,
                    spec.worldPreviewBehindLocalBias,
                    spec.ignoreModelRotationForEmissionPoint,
                    spec.syntheticWorldLocal
            );
        }
    }

    /**
     * Spawns world-space particles on a face of the mined or aimed block. The selector picks the
     * face, createFaceFrame gives its corner and unit axes, and each particle lands on a (u, v)
     * point of that face lifted slightly along the normal: the exact hit point, or a random point
     * in the face region. Lock-in-model is not applied here.
     */
    private static void spawnEventFromBlockFace(Minecraft client,
                                                LocalPlayer player,
                                                HumanoidArm arm,
                                                PendingParticleEvent event,
                                                float ease,
                                                int count) {
        ParticleScriptSpec spec = event.spec();
        if (spec == null || client == null || client.f_91073_ == null || arm == null) {
            return;
        }
        MiningActionTracker.Target target = resolveMiningTarget(client, spec);
        // Returns when the block filter does not match or no block position is known.
        if (!matchesMiningTarget(spec, target) || target == null || target.pos() == null) {
            return;
        }
        Direction faceDirection = resolveBlockFaceSelector(spec.blockFaceSelector, target.face());
        FaceFrame face = createFaceFrame(target.pos(), faceDirection);
        if (face == null) {
            return;
        }
        // Offset, velocity, center and axis are read in face, block, world or camera space; the
        // default bone space falls through to face axes.
        Vec3 offsetBase = resolveBlockFaceVector(effectiveParticleOffset(spec, arm, spec.offsetSpace), spec.offsetSpace, face, player, arm);
        Vec3 velocityBase = resolveBlockFaceVector(new Vector3f(spec.velocity).mul(ease), spec.velocitySpace, face, player, arm);
        Vec3 orbitCenterOffsetBase = resolveBlockFaceVector(spec.orbitCenterOffset, spec.motionSpace, face, player, arm);
        Vec3 orbitAxisBase = resolveBlockFaceVector(spec.orbitAxis, spec.motionSpace, face, player, arm);
        if (offsetBase == null || !isFinite(offsetBase)) {
            offsetBase = Vec3.f_82478_;
        }
        if (velocityBase == null || !isFinite(velocityBase)) {
            velocityBase = Vec3.f_82478_;
        }
        if (orbitCenterOffsetBase == null || !isFinite(orbitCenterOffsetBase)) {
            orbitCenterOffsetBase = Vec3.f_82478_;
        }
        if (orbitAxisBase == null || !isFinite(orbitAxisBase)) {
            orbitAxisBase = new Vec3(0, 1, 0);
        }
        ResourceLocation particleTexture = resolveCustomParticleTexture(spec);
        Vector3f particleTint = resolveCustomParticleTint(spec);
        // Lifetime from the spec even for lock_in_model specs, since this path does not lock.
        int lifetimeTicks = Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.sizeEnd;
        float alphaEnd = spec.alphaEnd;
        float rapidDrag = spec.drag;
        float heavyGravity = spec.gravity;
        String motionMode = parseMotionMode(spec.motionMode, "linear");
        boolean isOrbit = "orbit".equals(motionMode);
        float orbitRadius = Math.max(0.0F, spec.orbitRadius);
        float orbitSpeed = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vec3 orbitAxis = normalizeAxis(orbitAxisBase);
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        // Null without a full mining target, in which case random points within the face region
        // are drawn.
        FaceUv impactFaceUv = resolveMiningImpactFaceUv(target);

        for (int i = 0; i < count; i++) {
            // Example: region 0.25:0.25:0.75:0.75 draws u and v between 0.25 and 0.75 with the
            // level's random; the full default region or face_region=hit uses the exact hit point
            // instead.
            double u = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.u()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinU, spec.faceMaxU);
            double v = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.v()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinV, spec.faceMaxV);
            // Example on the UP face of block (3, 64, 5): corner (3, 65, 5) with u = v = 0.5 gives
            // (3.5, 65.0015, 5.5).
            Vec3 faceSurface = face.corner()
                    .m_82549_(face.axisU().m_82490_(u))
                    .m_82549_(face.axisV().m_82490_(v))
                    .m_82549_(face.normal().m_82490_(BLOCK_FACE_SURFACE_EPSILON));

            // Position jitter is laid out on the face axes, so spread x and y slide along the face
            // and z moves off it.
            Vec3 posOffset = randomBlockFaceJitter(client, spec.spread, face, 1.0D);
            Vec3 orbitCenter = faceSurface.m_82549_(offsetBase).m_82549_(orbitCenterOffsetBase).m_82549_(posOffset);
            float particleAngle = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / count)) : 0.0F);
            Vec3 orbitOffset = isOrbit ? orbitOffset(orbitAxis, orbitRadius, particleAngle) : Vec3.f_82478_;
            Vec3 spawnPos = orbitCenter.m_82549_(orbitOffset);

            Vec3 velocityBonus = randomBlockFaceJitter(client, spec.spread, face, 0.25D);
            Vec3 particleVelocity = new Vec3(
                    velocityBase.f_82479_ + velocityBonus.f_82479_,
                    velocityBase.f_82480_ + velocityBonus.f_82480_,
                    velocityBase.f_82481_ + velocityBonus.f_82481_
            );

            RenderParticle particle = new RenderParticle(
                    spawnPos, particleVelocity, lifetimeTicks, spec.ease,
                    spec.sizeStart, sizeEnd, spec.alphaStart, alphaEnd,
                    rapidDrag, heavyGravity, spec.fullBright, spec.fullDayLight, spec.brightAtDark, spec.glowTargetMenu, spec.lightPercent,
                    spec.emissiveStrength, spec.emissiveBlur, spec.emissiveClamp,
                    particleTexture, particleTint.x, particleTint.y, particleTint.z,
                    false, false, null, false,
                    motionMode, orbitCenter, orbitAxis, orbitRadius, particleAngle, orbitSpeed
            );
            addInHandPipelineParticle(particles, particle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, false, false);
        }
    }

    /**
     * Same face sampling on the unit cube in the held item's frame, so no world block position is
     * used for placement. A mining target that passes the block filter is still required, because
     * block-face targets always count as a filter; its face and hit point choose the cube face and
     * the (u, v) point. Lock-in-model is honored here.
     */
    private static void spawnEventForHeldItemBlockFace(Minecraft client,
                                                       LocalPlayer player,
                                                       HumanoidArm arm,
                                                       Matrix4f itemRender,
                                                       PendingParticleEvent event,
                                                       float ease,
                                                       int count) {
        ParticleScriptSpec spec = event.spec();
        if (spec == null || client == null || arm == null || itemRender == null) {
            return;
        }
        MiningActionTracker.Target target = resolveMiningTarget(client, spec);
        if (!matchesMiningTarget(spec, target)) {
            return;
        }
        Direction faceDirection = resolveBlockFaceSelector(spec.blockFaceSelector, target == null ? null : target.face());
        // Faces come from createUnitCubeFaceFrame, so coordinates stay within the 0..1 cube.
        FaceFrame face = createUnitCubeFaceFrame(faceDirection);
        if (face == null) {
            return;
        }
        Vector3f offsetBase = resolveHeldItemBlockFaceVector(effectiveParticleOffset(spec, arm, spec.offsetSpace), spec.offsetSpace, face, itemRender, player, arm, false);
        Vector3f velocityBase = resolveHeldItemBlockFaceVector(new Vector3f(spec.velocity).mul(ease), spec.velocitySpace, face, itemRender, player, arm, true);
        Vector3f orbitCenterOffsetBase = resolveHeldItemBlockFaceVector(spec.orbitCenterOffset, spec.motionSpace, face, itemRender, player, arm, false);
        Vector3f orbitAxisBase = resolveHeldItemBlockFaceVector(spec.orbitAxis, spec.motionSpace, face, itemRender, player, arm, false);
        if (offsetBase == null) {
            offsetBase = new Vector3f();
        }
        if (velocityBase == null) {
            velocityBase = new Vector3f();
        }
        if (orbitCenterOffsetBase == null) {
            orbitCenterOffsetBase = new Vector3f();
        }
        if (orbitAxisBase == null) {
            orbitAxisBase = new Vector3f(0.0F, 1.0F, 0.0F);
        }

        ResourceLocation particleTexture = resolveCustomParticleTexture(spec);
        Vector3f particleTint = resolveCustomParticleTint(spec);
        int lifetimeTicks = spec.lockInModel ? Integer.MAX_VALUE : Math.max(1, Math.round(spec.lifetimeSeconds * 20.0F));
        float sizeEnd = spec.lockInModel ? spec.sizeStart : spec.sizeEnd;
        float alphaEnd = spec.lockInModel ? spec.alphaStart : spec.alphaEnd;
        float rapidDrag = spec.lockInModel ? 1.0F : spec.drag;
        float heavyGravity = spec.lockInModel ? 0.0F : spec.gravity;
        String motionMode = spec.lockInModel ? "linear" : parseMotionMode(spec.motionMode, "linear");
        boolean isOrbit = !spec.lockInModel && "orbit".equals(motionMode);
        float orbitRadius = Math.max(0.0F, spec.orbitRadius);
        float orbitSpeed = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        Vec3 orbitAxis = normalizeAxis(new Vec3(orbitAxisBase.x, orbitAxisBase.y, orbitAxisBase.z));
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        String selectedModelPartId = spec.lockInModel ? spec.lockStableKey : null;
        // The hit point's (u, v) on the real block face is reused on the cube face.
        FaceUv impactFaceUv = resolveMiningImpactFaceUv(target);

        for (int i = 0; i < count; i++) {
            String stableKey = selectedModelPartId == null ? null : selectedModelPartId + ":" + i;
            double u = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.u()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinU, spec.faceMaxU);
            double v = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.v()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinV, spec.faceMaxV);
            Vec3 faceSurface = face.corner()
                    .m_82549_(face.axisU().m_82490_(u))
                    .m_82549_(face.axisV().m_82490_(v))
                    .m_82549_(face.normal().m_82490_(BLOCK_FACE_SURFACE_EPSILON));
            Vector3f posOffset = randomHeldItemBlockFaceJitter(client, spec.spread, face, 1.0F);
            double localX = faceSurface.f_82479_ + offsetBase.x + orbitCenterOffsetBase.x + posOffset.x;
            double localY = faceSurface.f_82480_ + offsetBase.y + orbitCenterOffsetBase.y + posOffset.y;
            double localZ = faceSurface.f_82481_ + offsetBase.z + orbitCenterOffsetBase.z + posOffset.z;
            Vec3 orbitCenter = new Vec3(localX, localY, localZ);
            float particleAngle = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / count)) : 0.0F);
            Vec3 orbitOffset = isOrbit ? orbitOffset(orbitAxis, orbitRadius, particleAngle) : Vec3.f_82478_;
            Vec3 spawnPos = orbitCenter.m_82549_(orbitOffset);

            Vector3f velocityBonus = randomHeldItemBlockFaceJitter(client, spec.spread, face, 0.25F);
            double vx = spec.lockInModel ? 0.0D : (velocityBase.x + velocityBonus.x);
            double vy = spec.lockInModel ? 0.0D : (velocityBase.y + velocityBonus.y);
            double vz = spec.lockInModel ? 0.0D : (velocityBase.z + velocityBonus.z);
            Vec3 particleVelocity = new Vec3(vx, vy, vz);

            RenderParticle particle = new RenderParticle(
                    spawnPos, particleVelocity, lifetimeTicks, spec.ease,
                    spec.sizeStart, sizeEnd, spec.alphaStart, alphaEnd,
                    rapidDrag, heavyGravity, spec.fullBright, spec.fullDayLight, spec.brightAtDark, spec.glowTargetMenu, spec.lightPercent,
                    spec.emissiveStrength, spec.emissiveBlur, spec.emissiveClamp,
                    particleTexture, particleTint.x, particleTint.y, particleTint.z,
                    spec.debug, spec.lockInModel, stableKey, true,
                    motionMode, orbitCenter, orbitAxis, orbitRadius, particleAngle, orbitSpeed
            );
            // Added as local particles, since the constructor above passes localSpace true.
            addInHandPipelineParticle(particles, particle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
        }
    }

    /**
     * Last step of every RenderParticle spawn path. World particles are routed to the world pass,
     * local ones can turn with the camera when syntheticWorldLocal is set, and locked particles
     * are forced local, kept out of the world pass and deduplicated by key.
     */
    private static void addInHandPipelineParticle(List<RenderParticle> particles,
                                                  RenderParticle particle,
                                                  boolean delayedWorldRelease,
                                                  long releaseDelayNanos,
                                                  boolean worldPreviewBehindLocal,
                                                  float worldPreviewBehindLocalBias,
                                                  boolean ignoreItemRotationForLayer,
                                                  boolean syntheticWorldLocal) {
        if (particles == null || particle == null) {
            return;
        }
        // World-space particles go to renderReleasedParticlesInWorld, local ones to renderForArm.
        particle.renderInWorldPass = !particle.localSpace;
        if (particle.localSpace && syntheticWorldLocal) {
            particle.enableSyntheticWorldLocal();
        }
        if (particle.lockInModel) {
            particle.localSpace = true;
            particle.renderInWorldPass = false;
            particle.pendingWorldRelease = false;
            particle.pendingReleaseSnapshotReady = false;
            particle.worldPreviewBehindLocal = false;
        }
        // A locked particle replaces any earlier locked particle with the same key
        if (particle.lockInModel && particle.lockKey != null && !particle.lockKey.isBlank()) {
            particles.removeIf(existing -> existing != null && existing.lockInModel && particle.lockKey.equals(existing.lockKey));
        }
        particles.add(particle);
    }

    /**
     * Every target type resolves to (0.5, 0.5, 0.5), the middle of a unit cube.
     */
    private static Vec3 resolveItemTargetLocalBase(ParticleScriptSpec spec) {
        if (spec == null) {
            return Vec3.f_82478_;
        }
        String target = normalizeTargetType(spec.targetType, "item_center");
        if ("item_center".equals(target)) {
            return new Vec3(0.5D, 0.5D, 0.5D);
        }
        if ("bone".equals(target)) {
            return new Vec3(0.5D, 0.5D, 0.5D);
        }
        return new Vec3(0.5D, 0.5D, 0.5D);
    }

    /**
     * A block_face vector is read as (u, v, normal) components of the cube face, block and bone
     * vectors are returned unchanged, and world or camera vectors are converted into item space.
     * Example: (0, 0, 0.1) on the UP face becomes (0, 0.1, 0).
     */
    private static Vector3f resolveHeldItemBlockFaceVector(Vector3f value,
                                                           String space,
                                                           FaceFrame face,
                                                           Matrix4f itemRender,
                                                           LocalPlayer player,
                                                           HumanoidArm arm,
                                                           boolean preferLocalUnits) {
        Vector3f safe = value == null ? new Vector3f() : new Vector3f(value);
        String normalized = normalizeSpace(space, preferLocalUnits);
        if ("block_face".equals(normalized)) {
            Vec3 out = face.axisU().m_82490_(safe.x)
                    .m_82549_(face.axisV().m_82490_(safe.y))
                    .m_82549_(face.normal().m_82490_(safe.z));
            return new Vector3f((float) out.f_82479_, (float) out.f_82480_, (float) out.f_82481_);
        }
        if ("block".equals(normalized) || "bone".equals(normalized)) {
            return safe;
        }
        return resolveItemLocalVector(safe, normalized, itemRender, player, arm, preferLocalUnits, false);
    }

    /**
     * Random jitter of up to spread × multiplier per component, laid out on the face axes.
     */
    private static Vector3f randomHeldItemBlockFaceJitter(Minecraft client, Vector3f spread, FaceFrame face, float multiplier) {
        if (client == null || spread == null || face == null || multiplier <= 0.0F) {
            return new Vector3f();
        }
        Vector3f local = new Vector3f(
                (float) randomSpread(client, spread.x * multiplier),
                (float) randomSpread(client, spread.y * multiplier),
                (float) randomSpread(client, spread.z * multiplier)
        );
        return resolveHeldItemBlockFaceVector(local, "block_face", face, null, null, null, false);
    }

    /**
     * Converts a vector into item space. The left arm mirrors X except for world and camera space.
     * Bone-space vectors, or any vector when ignoreBoneRotation is set, are returned as they are;
     * others are placed on the player's view axes by applyBasis and carried through the inverse
     * item matrix as a direction (w = 0), so translation does not apply.
     */
    private static Vector3f resolveItemLocalVector(Vector3f value,
                                                   String space,
                                                   Matrix4f itemRender,
                                                   LocalPlayer player,
                                                   HumanoidArm arm,
                                                   boolean preferLocalUnits,
                                                   boolean ignoreBoneRotation) {
        Vector3f safe = value == null ? new Vector3f() : new Vector3f(value);
        String normalized = normalizeSpace(space, preferLocalUnits);
        if (arm == HumanoidArm.LEFT && !"world".equals(normalized) && !"camera".equals(normalized)) {
            safe.x = -safe.x;
        }
        if ("bone".equals(normalized) || ignoreBoneRotation) {
            return safe;
        }
        // Bring the world/camera direction back into the item's local space
        Vec3 modelSpace = applyBasis(player, arm, safe);
        Matrix4f inverse = new Matrix4f(itemRender).invert();
        Vector4f transformed = new Vector4f((float) modelSpace.f_82479_, (float) modelSpace.f_82480_, (float) modelSpace.f_82481_, 0.0F);
        inverse.transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

    /**
     * 'block_face' means the held item's cube.
     */
    private static boolean isHeldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    /**
     * 'world_block_face' means the real block in the level.
     */
    private static boolean isWorldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "world_block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    /**
     * Either kind of face target; both also count as block filters.
     */
    private static boolean isAnyBlockFaceTarget(ParticleScriptSpec spec) {
        return isHeldBlockFaceTarget(spec) || isWorldBlockFaceTarget(spec);
    }

    /**
     * The exact hit point is used when asked for, or when the face region covers the whole face,
     * 0..1 on both axes.
     */
    private static boolean shouldUseImpactFacePoint(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        if (spec.useImpactFacePoint) {
            return true;
        }
        return spec.faceMinU <= 0.0001F && spec.faceMinV <= 0.0001F && spec.faceMaxU >= 0.9999F && spec.faceMaxV >= 0.9999F;
    }

    /**
     * World and block vectors pass unchanged, camera vectors use the player's view axes, and
     * everything else, including the default bone space, is read along the face's U, V and normal
     * axes.
     */
    private static Vec3 resolveBlockFaceVector(Vector3f value,
                                               String space,
                                               FaceFrame face,
                                               LocalPlayer player,
                                               HumanoidArm arm) {
        if (value == null) {
            return Vec3.f_82478_;
        }
        String normalized = normalizeSpace(space, false);
        if ("world".equals(normalized)) {
            return new Vec3(value.x, value.y, value.z);
        }
        if ("camera".equals(normalized)) {
            Vec3 viaCamera = applyBasis(player, arm, value);
            return viaCamera == null ? Vec3.f_82478_ : viaCamera;
        }
        if ("block".equals(normalized)) {
            return new Vec3(value.x, value.y, value.z);
        }
        if (face == null) {
            return Vec3.f_82478_;
        }
        return face.axisU().m_82490_(value.x)
                .m_82549_(face.axisV().m_82490_(value.y))
                .m_82549_(face.normal().m_82490_(value.z));
    }

    /**
     * Random jitter of up to spread × multiplier per component, laid out on the face axes in world
     * space.
     */
    private static Vec3 randomBlockFaceJitter(Minecraft client, Vector3f spread, FaceFrame face, double multiplier) {
        if (client == null || spread == null || face == null || multiplier <= 0.0D) {
            return Vec3.f_82478_;
        }
        Vector3f local = new Vector3f(
                (float) randomSpread(client, spread.x * multiplier),
                (float) randomSpread(client, spread.y * multiplier),
                (float) randomSpread(client, spread.z * multiplier)
        );
        return resolveBlockFaceVector(local, "block_face", face, null, null);
    }

    /**
     * Projects the hit point onto the face axes measured from the face corner. Example: a hit at
     * (3.25, 65, 5.75) on the UP face of block (3, 64, 5) gives u 0.25 and v 0.75. The results
     * pass through Mth.m_14008_ with 0 and 1.
     */
    private static FaceUv resolveMiningImpactFaceUv(MiningActionTracker.Target target) {
        if (target == null || target.pos() == null || target.face() == null || target.hitLocation() == null) {
            return null;
        }
        FaceFrame targetFrame = createFaceFrame(target.pos(), target.face());
        if (targetFrame == null) {
            return null;
        }
        Vec3 relative = target.hitLocation().m_82546_(targetFrame.corner());
        double u = Mth.m_14008_(relative.m_82526_(targetFrame.axisU()), 0.0D, 1.0D);
        double v = Mth.m_14008_(relative.m_82526_(targetFrame.axisV()), 0.0D, 1.0D);
        return new FaceUv(u, v);
    }

    /**
     * 'hit' and unrecognised selectors use the hit face; 'opposite' flips it and is null without
     * one; 'random' takes Direction.m_235672_ with a fresh RandomSource each call; the six names
     * pick fixed faces.
     */
    private static Direction resolveBlockFaceSelector(String blockFaceSelector, Direction hitFace) {
        String selector = normalizeBlockFaceSelector(blockFaceSelector, "hit");
        return switch (selector) {
            case "down" -> Direction.DOWN;
            case "up" -> Direction.UP;
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "west" -> Direction.WEST;
            case "east" -> Direction.EAST;
            case "opposite" -> hitFace == null ? null : hitFace.m_122424_();
            case "random" -> Direction.m_235672_(RandomSource.m_216327_());
            default -> hitFace;
        };
    }

    /**
     * Frame for a block face: the corner and two in-plane unit axes, chosen so that corner +
     * u·axisU + v·axisV covers the whole face for u and v in 0..1, plus the outward normal.
     * Example: NORTH of (0, 0, 0) has its corner at the block origin, U along +X, V along +Y and
     * the normal along −Z.
     */
    private static FaceFrame createFaceFrame(BlockPos pos, Direction face) {
        if (pos == null || face == null) {
            return null;
        }

        final Vec3 origin = new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return switch (face) {
            case NORTH -> new FaceFrame(
                    origin,
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, -1.0D));
            case SOUTH -> new FaceFrame(
                    origin.m_82520_(1.0D, 0.0D, 1.0D),
                    new Vec3(-1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D));
            case WEST -> new FaceFrame(
                    origin.m_82520_(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 0.0D, -1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(-1.0D, 0.0D, 0.0D));
            case EAST -> new FaceFrame(
                    origin.m_82520_(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(1.0D, 0.0D, 0.0D));
            case DOWN -> new FaceFrame(
                    origin.m_82520_(0.0D, 0.0D, 1.0D),
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, -1.0D),
                    new Vec3(0.0D, -1.0D, 0.0D));
            case UP -> new FaceFrame(
                    origin.m_82520_(0.0D, 1.0D, 0.0D),
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D));
        };
    }

    /**
     * The same frames on the unit cube at the origin, for faces in the held item's space.
     */
    private static FaceFrame createUnitCubeFaceFrame(Direction face) {
        if (face == null) {
            return null;
        }

        return switch (face) {
            case NORTH -> new FaceFrame(
                    new Vec3(0.0D, 0.0D, 0.0D),
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, -1.0D));
            case SOUTH -> new FaceFrame(
                    new Vec3(1.0D, 0.0D, 1.0D),
                    new Vec3(-1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D));
            case WEST -> new FaceFrame(
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 0.0D, -1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(-1.0D, 0.0D, 0.0D));
            case EAST -> new FaceFrame(
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(1.0D, 0.0D, 0.0D));
            case DOWN -> new FaceFrame(
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, -1.0D),
                    new Vec3(0.0D, -1.0D, 0.0D));
            case UP -> new FaceFrame(
                    new Vec3(0.0D, 1.0D, 0.0D),
                    new Vec3(1.0D, 0.0D, 0.0D),
                    new Vec3(0.0D, 0.0D, 1.0D),
                    new Vec3(0.0D, 1.0D, 0.0D));
        };
    }

    /**
     * Advances one arm's particles by the time since the previous call, measured in ticks of 1/20
     * s. Local particles are first carried along with changes of the simulation root and camera,
     * so that they keep their place as the hand and view move, then orbit or integrate drag and
     * gravity; world particles collide with blocks. Expired entries are removed while walking the
     * list backwards.
     */
    private static void tickRenderParticles(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91073_ == null || arm == null) {
            return;
        }

        final long nowNanos = System.nanoTime();
        final long lastNanos = LAST_SIM_NANOS.getOrDefault(arm, 0L);
        LAST_SIM_NANOS.put(arm, nowNanos);
        final float dtSeconds = lastNanos <= 0L
                ? (1.0F / 60.0F)
                : (float) ((nowNanos - lastNanos) / 1_000_000_000.0D);
        // Example: a 60 fps frame of 0.0167 s gives a tick scale of 0.333, so a particle ages a
        // third of a tick per frame. The delta goes through Mth.m_14036_ with 0 and 0.1 first, so
        // one step never exceeds 2 ticks.
        final float tickScale = Mth.m_14036_(dtSeconds, 0.0F, 0.1F) * 20.0F;

        final Matrix4f currentRoot = resolveSimulationRootMatrix(arm);
        final Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        // Maps a point held against last frame's root into this frame's root: inverse(current) ×
        // last. An unmoved root gives the identity.
        final Matrix4f localDelta = (currentRoot == null || lastRoot == null)
                ? null
                : new Matrix4f(currentRoot).invert().mul(lastRoot);
        // Stored before the empty-list check, so a particle spawned later does not see a stale
        // root.
        if (currentRoot != null) {
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }
        // Camera motion and turn are sampled on every call, keeping the stored camera pose current
        // even while the list is empty.
        final Vec3 cameraMotionPixels = resolveCameraMotionPixels(client, arm);
        final Vec3 cameraTurnPixels = resolveCameraTurnPixels(client, arm, tickScale);
        final Matrix4f syntheticCameraTurnLocalDelta;
        if (currentRoot == null) {
            syntheticCameraTurnLocalDelta = null;
        } else {
            final Matrix4f currentRootInv = resolveSimulationRootInv(arm);
            final Quaternionf cameraTurnDeltaCameraLocal = LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.get(arm);
            if (currentRootInv == null || cameraTurnDeltaCameraLocal == null) {
                syntheticCameraTurnLocalDelta = null;
            } else {
                final Matrix4f cameraDelta = new Matrix4f().rotation(new Quaternionf(cameraTurnDeltaCameraLocal));
                // The camera turn expressed in root space: inverse(root) × turn × root.
                syntheticCameraTurnLocalDelta = new Matrix4f(currentRootInv).mul(cameraDelta).mul(currentRoot);
            }
        }

        final List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }

        for (int i = particles.size() - 1; i >= 0; i--) {
            final RenderParticle particle = particles.get(i);
            if (particle == null) {
                particles.remove(i);
                continue;
            }
            particle.ageTicks += tickScale;
            // A particle is removed once its age passes its lifetime; locked ones never reach
            // Integer.MAX_VALUE.
            if (particle.ageTicks > particle.totalTicks) {
                particles.remove(i);
                continue;
            }
            // A local particle with a ready snapshot switches to world space this step and skips
            // the rest of the update; one still waiting for its release is frozen.
            if (particle.localSpace && particle.pendingWorldRelease && particle.pendingReleaseSnapshotReady && applyPendingWorldReleaseSnapshot(particle)) {
                continue;
            }
            if (particle.localSpace && particle.pendingWorldRelease) {
                continue;
            }
            // Locked particles are never moved by the simulation.
            if (particle.lockInModel) {
                continue;
            }

            // Particles ignoring item rotation follow only the root's translation; the others
            // follow its full change, velocity included as a direction.
            if (particle.localSpace && localDelta != null) {
                if (particle.ignoreItemRotationForLayer) {
                    final Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                    particle.position = particle.position.m_82520_(deltaT.x, deltaT.y, deltaT.z);
                } else {
                    final Vector4f p4 = new Vector4f(
                            (float) particle.position.f_82479_,
                            (float) particle.position.f_82480_,
                            (float) particle.position.f_82481_,
                            1.0F);
                    localDelta.transform(p4);
                    particle.position = new Vec3(p4.x, p4.y, p4.z);

                    final Vector4f v4 = new Vector4f(
                            (float) particle.velocity.f_82479_,
                            (float) particle.velocity.f_82480_,
                            (float) particle.velocity.f_82481_,
                            0.0F);
                    localDelta.transform(v4);
                    particle.velocity = new Vec3(v4.x, v4.y, v4.z);
                }

                // Orbit center and axis move with the root the same way, so the circle stays
                // attached to the hand.
                if (particle.orbit()) {
                    if (particle.ignoreItemRotationForLayer) {
                        final Vector3f deltaT = localDelta.getTranslation(new Vector3f());
                        particle.orbitCenter = particle.orbitCenter.m_82520_(deltaT.x, deltaT.y, deltaT.z);
                    } else {
                        final Vector4f c4 = new Vector4f(
                                (float) particle.orbitCenter.f_82479_,
                                (float) particle.orbitCenter.f_82480_,
                                (float) particle.orbitCenter.f_82481_,
                                1.0F);
                        localDelta.transform(c4);
                        particle.orbitCenter = new Vec3(c4.x, c4.y, c4.z);

                        final Vector4f a4 = new Vector4f(
                                (float) particle.orbitAxis.f_82479_,
                                (float) particle.orbitAxis.f_82480_,
                                (float) particle.orbitAxis.f_82481_,
                                0.0F);
                        localDelta.transform(a4);
                        particle.orbitAxis = normalizeAxis(new Vec3(a4.x, a4.y, a4.z));
                    }
                }
            }

            // The camera's movement, brought into root space, is subtracted so local particles do
            // not travel along with the view.
            if (particle.localSpace && cameraMotionPixels != null && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.m_82546_(cameraMotionPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.m_82546_(cameraMotionPixels);
                }
            }

            // Synthetic world-local particles are rotated by the camera turn in root space; the
            // others get the approximate turn offset below instead.
            if (particle.localSpace && particle.syntheticWorldLocal && syntheticCameraTurnLocalDelta != null && !particle.ignoreItemRotationForLayer) {
                final Vector4f pTurn = new Vector4f(
                        (float) particle.position.f_82479_,
                        (float) particle.position.f_82480_,
                        (float) particle.position.f_82481_,
                        1.0F);
                syntheticCameraTurnLocalDelta.transform(pTurn);
                particle.position = new Vec3(pTurn.x, pTurn.y, pTurn.z);

                final Vector4f vTurn = new Vector4f(
                        (float) particle.velocity.f_82479_,
                        (float) particle.velocity.f_82480_,
                        (float) particle.velocity.f_82481_,
                        0.0F);
                syntheticCameraTurnLocalDelta.transform(vTurn);
                particle.velocity = new Vec3(vTurn.x, vTurn.y, vTurn.z);

                if (particle.orbit()) {
                    final Vector4f cTurn = new Vector4f(
                            (float) particle.orbitCenter.f_82479_,
                            (float) particle.orbitCenter.f_82480_,
                            (float) particle.orbitCenter.f_82481_,
                            1.0F);
                    syntheticCameraTurnLocalDelta.transform(cTurn);
                    particle.orbitCenter = new Vec3(cTurn.x, cTurn.y, cTurn.z);

                    final Vector4f aTurn = new Vector4f(
                            (float) particle.orbitAxis.f_82479_,
                            (float) particle.orbitAxis.f_82480_,
                            (float) particle.orbitAxis.f_82481_,
                            0.0F);
                    syntheticCameraTurnLocalDelta.transform(aTurn);
                    particle.orbitAxis = normalizeAxis(new Vec3(aTurn.x, aTurn.y, aTurn.z));
                }
            }

            // Approximate turn compensation for local particles that are not synthetic
            // world-local.
            if (particle.localSpace && cameraTurnPixels != null && !particle.syntheticWorldLocal && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.m_82549_(cameraTurnPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.m_82549_(cameraTurnPixels);
                }
            }

            // Orbit motion places the particle on its circle and derives velocity from the step,
            // so a later release into world space carries that speed. Example: 1 revolution per
            // second is 0.314 rad per tick, so at tick scale 1 a particle moves 18 degrees.
            if (particle.orbit()) {
                particle.orbitAngle += particle.orbitAngularVelocity * tickScale;
                final Vec3 target = particle.orbitCenter
                        .m_82549_(orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle));
                final double inv = 1.0D / Math.max(0.001F, tickScale);
                particle.velocity = target.m_82546_(particle.position).m_82490_(inv);
                particle.position = target;
            } else {
                // Drag is applied as drag^tickScale so frame rate does not change the decay: one
                // whole tick at 0.93, or two half ticks at 0.964 each, both give 0.93. Gravity
                // adds gravity / 20 per tick to the vertical velocity.
                final float dragTick = Mth.m_14036_(particle.drag, 0.0F, 1.2F);
                final double dragScale = Math.pow(dragTick, tickScale);
                particle.velocity = particle.velocity.m_82490_(dragScale);
                particle.velocity = particle.velocity.m_82520_(0.0D, (particle.gravity / 20.0F) * tickScale, 0.0D);
                final Vec3 motion = particle.velocity.m_82490_(tickScale);
                // Local particles move freely; world particles go through a block collision step.
                if (particle.localSpace) {
                    particle.position = particle.position.m_82549_(motion);
                } else {
                    applyWorldCollisionStep(client, particle, motion);
                }
            }
        }
    }

    /**
     * Moves a world particle along its step and ray casts against block colliders, ignoring
     * fluids. On a hit it is placed just outside the face, loses the speed going into the face, is
     * slowed by 0.68 or 0.55 depending on the face's axis, and small leftover speeds are zeroed so
     * it comes to rest.
     */
    private static void applyWorldCollisionStep(Minecraft client, RenderParticle particle, Vec3 motion) {
        if (particle == null || motion == null) {
            return;
        }
        final Vec3 start = particle.position;
        final Vec3 end = start.m_82549_(motion);
        // Tiny, non-finite or level-less steps move straight to the end point without a ray cast.
        if (client == null || client.f_91073_ == null || !isFinite(start) || !isFinite(end) || motion.m_82556_() <= 1.0E-8D) {
            particle.position = end;
            return;
        }

        final HitResult hit = client.f_91073_.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                client.f_91074_));
        // No block hit: the particle takes the full step.
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK || blockHit.m_82450_() == null) {
            particle.position = end;
            return;
        }

        final Direction face = blockHit.m_82434_();
        final Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        particle.position = blockHit.m_82450_().m_82549_(normal.m_82490_(PARTICLE_COLLISION_SURFACE_EPSILON));

        final double normalVelocity = particle.velocity.m_82526_(normal);
        Vec3 adjustedVelocity = particle.velocity;
        // Only speed going into the face is removed; a particle already moving away keeps all of
        // it.
        if (normalVelocity < 0.0D) {
            adjustedVelocity = adjustedVelocity.m_82546_(normal.m_82490_(normalVelocity));
        }
        final double friction = face.m_122434_().m_122478_() ? 0.68D : 0.55D;
        adjustedVelocity = adjustedVelocity.m_82490_(friction);
        // On a floor, vertical speed below 0.0035 becomes 0 so the particle settles; on a ceiling
        // the same applies to downward-limited speed, and on side faces the small horizontal
        // components are zeroed.
        if (face == Direction.UP && adjustedVelocity.f_82480_ < PARTICLE_COLLISION_REST_EPSILON) {
            adjustedVelocity = new Vec3(adjustedVelocity.f_82479_, 0.0D, adjustedVelocity.f_82481_);
        } else if (face == Direction.DOWN && adjustedVelocity.f_82480_ > -PARTICLE_COLLISION_REST_EPSILON) {
            adjustedVelocity = new Vec3(adjustedVelocity.f_82479_, 0.0D, adjustedVelocity.f_82481_);
        } else if (face.m_122434_().m_122479_()) {
            adjustedVelocity = new Vec3(
                    Math.abs(adjustedVelocity.f_82479_) < PARTICLE_COLLISION_REST_EPSILON ? 0.0D : adjustedVelocity.f_82479_,
                    adjustedVelocity.f_82480_,
                    Math.abs(adjustedVelocity.f_82481_) < PARTICLE_COLLISION_REST_EPSILON ? 0.0D : adjustedVelocity.f_82481_);
        }
        particle.velocity = adjustedVelocity;
    }

    /**
     * Once the release delay has passed (no delay with a shader pack), converts a local particle's
     * rendered position, velocity, orbit center and axis into world space and stores them as a
     * snapshot with pendingReleaseSnapshotReady set. tickRenderParticles applies the snapshot on
     * its next step.
     */
    private static boolean tryReleaseParticleFromRenderedPose(Minecraft client, HumanoidArm arm, RenderParticle particle, Matrix4f pose, Vec3 cameraPos, Quaternionf cameraRot, Vector3f currentRenderPos, boolean shaderPackInUse) {
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || pose == null || cameraPos == null) {
            return false;
        }
        // Shader packs skip the delay.
        long requiredDelay = shaderPackInUse ? 0L : particle.worldReleaseDelayNanos;
        if (System.nanoTime() - particle.spawnNanos < requiredDelay) {
            return false;
        }
        if (currentRenderPos == null || !ModelPartsParticleSystem.isFinite(currentRenderPos)) {
            return false;
        }

        // With a shader pack, render vectors are treated as camera-relative and rotated by the
        // camera; otherwise they are used as world offsets directly.
        boolean releaseRenderVectorsAreCameraSpace = shaderPackInUse;
        Vec3 handFallback = client != null && client.f_91074_ != null && arm != null ? ModelPartsParticleSystem.resolveHandFallback(client, client.f_91074_, arm) : null;
        Vector3f ghostReleaseOffset = particle.ignoreItemRotationForLayer ? ModelPartsParticleSystem.ghostReleaseOffsetForRenderPos(arm, cameraRot, shaderPackInUse) : new Vector3f();
        Vector3f adjustedRenderPos = new Vector3f(currentRenderPos).add(ghostReleaseOffset);
        Vec3 worldPos = particle.ignoreItemRotationForLayer
            ? null
            : ModelPartsParticleSystem.releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, releaseRenderVectorsAreCameraSpace);
        // Particles ignoring item rotation are placed relative to the world position of the ghost
        // or render root when both it and its render translation can be resolved.
        if (particle.ignoreItemRotationForLayer) {
            Vec3 ghostRootWorld = ModelPartsParticleSystem.resolveRenderRootBase(client, arm, handFallback);
            Vector3f ghostRootRender = ModelPartsParticleSystem.resolveRenderRootRenderDelta(arm);
            if (ghostRootWorld != null && ghostRootRender != null) {
                Vector3f rel = new Vector3f(adjustedRenderPos).sub(ghostRootRender);
                Vec3 relWorld = shaderPackInUse
                    ? ModelPartsParticleSystem.releaseVectorFromRenderSpace(new Vector4f(rel.x, rel.y, rel.z, 0.0f), cameraRot, true)
                    : new Vec3(rel.x, rel.y, rel.z);
                worldPos = ghostRootWorld.m_82549_(relWorld);
            } else if (shaderPackInUse) {
                worldPos = ModelPartsParticleSystem.cameraSpaceToWorld(client, adjustedRenderPos, arm, handFallback);
                if (worldPos == null || !ModelPartsParticleSystem.isFinite(worldPos)) {
                    worldPos = ModelPartsParticleSystem.releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, true);
                }
            } else {
                worldPos = ModelPartsParticleSystem.releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, false);
            }
        }

        // Velocity is a direction (w = 0), so only the pose's linear part applies.
        Vector4f v4 = new Vector4f((float) particle.velocity.f_82479_, (float) particle.velocity.f_82480_, (float) particle.velocity.f_82481_, 0.0f);
        if (!particle.ignoreItemRotationForLayer) {
            pose.transform(v4);
        } else {
            Vector3f scaled = ModelPartsParticleSystem.transformVectorIgnoringPoseRotation(pose, new Vector3f(v4.x, v4.y, v4.z));
            v4.set(scaled.x, scaled.y, scaled.z, 0.0f);
        }
        Vec3 worldVel = particle.ignoreItemRotationForLayer
            ? ModelPartsParticleSystem.cameraSpaceDirectionToWorld(client, new Vector3f(v4.x, v4.y, v4.z), arm, handFallback)
            : null;
        if (worldVel == null) {
            worldVel = ModelPartsParticleSystem.releaseVectorFromRenderSpace(v4, cameraRot, particle.ignoreItemRotationForLayer ? true : releaseRenderVectorsAreCameraSpace);
        }

        Vec3 worldCenter = worldPos;
        // The orbit center is carried as an offset from the particle, so it gets the same
        // treatment as the velocity.
        if (particle.orbitCenter != null) {
            Vector4f centerDelta4 = new Vector4f(
                    (float) (particle.orbitCenter.f_82479_ - particle.position.f_82479_),
                    (float) (particle.orbitCenter.f_82480_ - particle.position.f_82480_),
                    (float) (particle.orbitCenter.f_82481_ - particle.position.f_82481_),
                    0.0f
            );
            if (!particle.ignoreItemRotationForLayer) {
                pose.transform(centerDelta4);
            } else {
                Vector3f scaled = ModelPartsParticleSystem.transformVectorIgnoringPoseRotation(pose, new Vector3f(centerDelta4.x, centerDelta4.y, centerDelta4.z));
                centerDelta4.set(scaled.x, scaled.y, scaled.z, 0.0f);
            }
            Vec3 centerDeltaWorld = particle.ignoreItemRotationForLayer
                ? ModelPartsParticleSystem.cameraSpaceDirectionToWorld(client, new Vector3f(centerDelta4.x, centerDelta4.y, centerDelta4.z), arm, handFallback)
                : null;
            if (centerDeltaWorld == null) {
                centerDeltaWorld = ModelPartsParticleSystem.releaseVectorFromRenderSpace(centerDelta4, cameraRot, particle.ignoreItemRotationForLayer ? true : releaseRenderVectorsAreCameraSpace);
            }
            worldCenter = worldPos.m_82549_(centerDeltaWorld);
        }

        // A missing axis defaults to +Y before transforming.
        Vec3 worldAxis = particle.orbitAxis == null ? new Vec3(0.0D, 1.0D, 0.0D) : particle.orbitAxis;
        Vector4f a4 = new Vector4f((float) worldAxis.f_82479_, (float) worldAxis.f_82480_, (float) worldAxis.f_82481_, 0.0f);
        if (!particle.ignoreItemRotationForLayer) {
            pose.transform(a4);
        } else {
            Vector3f scaled = ModelPartsParticleSystem.transformVectorIgnoringPoseRotation(pose, new Vector3f(a4.x, a4.y, a4.z));
            a4.set(scaled.x, scaled.y, scaled.z, 0.0f);
        }
        if (particle.ignoreItemRotationForLayer) {
            Vec3 worldAxisDir = ModelPartsParticleSystem.cameraSpaceDirectionToWorld(client, new Vector3f(a4.x, a4.y, a4.z), arm, handFallback);
            if (worldAxisDir == null) {
                worldAxisDir = ModelPartsParticleSystem.releaseVectorFromRenderSpace(a4, cameraRot, true);
            }
            worldAxis = ModelPartsParticleSystem.normalizeAxis(worldAxisDir);
        } else {
            worldAxis = ModelPartsParticleSystem.normalizeAxis(ModelPartsParticleSystem.releaseVectorFromRenderSpace(a4, cameraRot, releaseRenderVectorsAreCameraSpace));
        }

        // Any non-finite result leaves the particle local and the release is tried again next
        // frame.
        if (!ModelPartsParticleSystem.isFinite(worldPos) || !ModelPartsParticleSystem.isFinite(worldVel) || !ModelPartsParticleSystem.isFinite(worldCenter) || !ModelPartsParticleSystem.isFinite(worldAxis)) {
            return false;
        }
        Vec3 localPosBeforeRelease = particle.position;
        Vector3f centerCameraBeforeRelease = new Vector3f(currentRenderPos);
        particle.pendingReleaseWorldPos = worldPos;
        particle.pendingReleaseWorldVel = worldVel;
        particle.pendingReleaseWorldCenter = worldCenter;
        particle.pendingReleaseWorldAxis = worldAxis;
        particle.pendingReleaseSnapshotReady = true;
        return false;
    }

    /**
     * Copies the snapshot into the particle and flips it to world space. An invalid snapshot is
     * discarded so a fresh one can be taken.
     */
    private static boolean applyPendingWorldReleaseSnapshot(RenderParticle particle) {
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || !particle.pendingReleaseSnapshotReady) {
            return false;
        }
        if (!ModelPartsParticleSystem.isFinite(particle.pendingReleaseWorldPos)
                || !ModelPartsParticleSystem.isFinite(particle.pendingReleaseWorldVel)
                || !ModelPartsParticleSystem.isFinite(particle.pendingReleaseWorldCenter)
                || !ModelPartsParticleSystem.isFinite(particle.pendingReleaseWorldAxis)) {
            particle.pendingReleaseSnapshotReady = false;
            return false;
        }
        particle.position = particle.pendingReleaseWorldPos;
        particle.velocity = particle.pendingReleaseWorldVel;
        particle.orbitCenter = particle.pendingReleaseWorldCenter;
        particle.orbitAxis = particle.pendingReleaseWorldAxis;
        particle.localSpace = false;
        particle.pendingWorldRelease = false;
        particle.pendingReleaseSnapshotReady = false;
        return true;
    }

    /**
     * Turns a render-space point into world coordinates by adding it to the camera position,
     * rotating it by the camera first when vectors are camera-relative. Without a point, the
     * camera position (or the origin) is returned.
     */
    private static Vec3 releasePointFromRenderSpace(Vec3 cameraPos, Vector3f renderPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (cameraPos == null || renderPos == null) {
            return cameraPos == null ? Vec3.f_82478_ : cameraPos;
        }
        if (shaderPackInUse && cameraRot != null) {
            Vector3f rotated = new Vector3f(renderPos).rotate(cameraRot);
            return cameraPos.m_82520_(rotated.x, rotated.y, rotated.z);
        }
        return cameraPos.m_82520_(renderPos.x, renderPos.y, renderPos.z);
    }

    /**
     * Full pose transform of a point (w = 1); without a pose the local position passes through.
     */
    private static Vector3f transformRenderPoint(Matrix4f pose, Vec3 localPos) {
        if (localPos == null) {
            return new Vector3f();
        }
        Vector4f view4 = new Vector4f((float) localPos.f_82479_, (float) localPos.f_82480_, (float) localPos.f_82481_, 1.0f);
        if (pose != null) {
            pose.transform(view4);
        }
        return new Vector3f(view4.x, view4.y, view4.z);
    }

    /**
     * The scale of each axis is the length of the matching pose column; zero or non-finite scales
     * become 1. Example: a pose with uniform scale 2 and translation (0, 0, −1) maps (1, 0, 0) to
     * (2, 0, −1) before any camera rotation.
     */
    private static Vector3f renderPointIgnoringPoseRotation(Matrix4f pose, Vec3 localPos, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (localPos == null) {
            return new Vector3f();
        }
        if (pose == null) {
            return new Vector3f((float) localPos.f_82479_, (float) localPos.f_82480_, (float) localPos.f_82481_);
        }
        Vector3f translation = pose.getTranslation(new Vector3f());
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        if (!Float.isFinite(sx) || sx <= 0.0f) {
            sx = 1.0f;
        }
        if (!Float.isFinite(sy) || sy <= 0.0f) {
            sy = 1.0f;
        }
        if (!Float.isFinite(sz) || sz <= 0.0f) {
            sz = 1.0f;
        }
        // Use only the pose's scale and translation; its rotation is dropped.
        Vector3f localScaled = new Vector3f(
                (float) localPos.f_82479_ * sx,
                (float) localPos.f_82480_ * sy,
                (float) localPos.f_82481_ * sz
        );
        if (!shaderPackInUse && cameraRot != null) {
            localScaled.rotate(cameraRot);
        }
        return new Vector3f(
                translation.x + localScaled.x,
                translation.y + localScaled.y,
                translation.z + localScaled.z
        );
    }

    /**
     * Same scale extraction for directions, without translation or rotation.
     */
    private static Vector3f transformVectorIgnoringPoseRotation(Matrix4f pose, Vector3f localVec) {
        if (localVec == null) {
            return new Vector3f();
        }
        if (pose == null) {
            return new Vector3f(localVec);
        }
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m10() * pose.m10() + pose.m20() * pose.m20());
        float sy = (float) Math.sqrt(pose.m01() * pose.m01() + pose.m11() * pose.m11() + pose.m21() * pose.m21());
        float sz = (float) Math.sqrt(pose.m02() * pose.m02() + pose.m12() * pose.m12() + pose.m22() * pose.m22());
        if (!Float.isFinite(sx) || sx <= 0.0f) {
            sx = 1.0f;
        }
        if (!Float.isFinite(sy) || sy <= 0.0f) {
            sy = 1.0f;
        }
        if (!Float.isFinite(sz) || sz <= 0.0f) {
            sz = 1.0f;
        }
        return new Vector3f(
                localVec.x * sx,
                localVec.y * sy,
                localVec.z * sz
        );
    }

    /**
     * Rotates by the camera only in camera-relative mode; otherwise the components are returned as
     * they are.
     */
    private static Vec3 releaseVectorFromRenderSpace(Vector4f renderVec, Quaternionf cameraRot, boolean shaderPackInUse) {
        if (renderVec == null) {
            return Vec3.f_82478_;
        }
        Vector3f v = new Vector3f(renderVec.x, renderVec.y, renderVec.z);
        if (shaderPackInUse && cameraRot != null) {
            v.rotate(cameraRot);
        }
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Moves a point away from the camera along the view ray by the bias, at least 0.0001. When the
     * point sits on the camera, the camera's rotated +Z, or plain +Z without a rotation, is used
     * as the direction.
     */
    private static Vec3 pushBehindLocalLayer(Vec3 cameraPos, Vec3 worldPos, float bias, Quaternionf cameraRot) {
        if (worldPos == null || !ModelPartsParticleSystem.isFinite(worldPos)) {
            return worldPos;
        }
        double distSq = cameraPos == null ? 0.0D : worldPos.m_82557_(cameraPos);
        double amount = Math.max(0.0001D, bias);
        if (cameraPos != null && distSq > 1.0e-10D) {
            Vec3 dir = worldPos.m_82546_(cameraPos).m_82541_();
            return worldPos.m_82549_(dir.m_82490_(amount));
        }
        if (cameraRot != null) {
            Vector3f forward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(cameraRot);
            return worldPos.m_82520_(forward.x * amount, forward.y * amount, forward.z * amount);
        }
        return worldPos.m_82520_(0.0D, 0.0D, amount);
    }

    /**
     * Ray casts block colliders from the camera to the particle, ignoring fluids. Example: a hit
     * at 5 blocks hides a particle at 5.3 (5.22 < 5.29) but not one at 5.1 (5.22 is not below
     * 5.09).
     */
    private static boolean isParticleOccludedByWorld(Minecraft client, Vec3 cameraPos, Vec3 worldPos) {
        if (client == null || client.f_91073_ == null || cameraPos == null || worldPos == null) {
            return false;
        }
        if (!ModelPartsParticleSystem.isFinite(cameraPos) || !ModelPartsParticleSystem.isFinite(worldPos)) {
            return false;
        }
        BlockHitResult hit = client.f_91073_.m_45547_(new ClipContext(
                cameraPos,
                worldPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                client.f_91074_
        ));
        if (hit == null || hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82450_() == null) {
            return false;
        }
        double hitDist = Math.sqrt(hit.m_82450_().m_82557_(cameraPos));
        double particleDist = Math.sqrt(worldPos.m_82557_(cameraPos));
        if (!Double.isFinite(hitDist) || !Double.isFinite(particleDist)) {
            return false;
        }
        return hitDist + PARTICLE_OCCLUSION_ENTRY_MARGIN < particleDist - PARTICLE_OCCLUSION_EPSILON;
    }

    /**
     * Camera movement since the last call for this arm, rotated into camera axes and then into
     * root space through the inverse root, with X and Z negated on the way out. A movement whose
     * m_82556_ exceeds 4, or a first call, gives zero. Without a root the delta is scaled by 16
     * and turned a quarter about Y.
     */
    private static Vec3 resolveCameraMotionPixels(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91063_ == null || arm == null) {
            return Vec3.f_82478_;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return Vec3.f_82478_;
        }
        Vec3 pos = camera.m_90583_();
        Vec3 last = LAST_CAMERA_POS.put(arm, pos);
        if (last == null) {
            return Vec3.f_82478_;
        }
        Vec3 delta = pos.m_82546_(last);
        if (!ModelPartsParticleSystem.isFinite(delta) || delta.m_82556_() > 4.0D) {
            return Vec3.f_82478_;
        }
        Quaternionf inv = new Quaternionf(camera.m_253121_()).invert();
        Vector3f cameraLocalDelta = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_).rotate(inv);
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        if (invRoot != null) {
            Vector3f source = new Vector3f(cameraLocalDelta);
            Vector4f local = new Vector4f(source.x, source.y, source.z, 0.0f);
            invRoot.transform(local);
            if (Float.isFinite(local.x) && Float.isFinite(local.y) && Float.isFinite(local.z)) {
                return new Vec3(-local.x, local.y, -local.z);
            }
        }
        Vector3f localDelta = cameraLocalDelta.mul(16.0f);

        // Rotate the delta a quarter turn about the Y axis.
        float lx = localDelta.x;
        localDelta.x = localDelta.z;
        localDelta.z = -lx;
        float cameraMoveScale = 1.0f;
        return new Vec3(-localDelta.x * cameraMoveScale, localDelta.y * cameraMoveScale, -localDelta.z * cameraMoveScale);
    }

    /**
     * Stores the camera turn for synthetic world-local particles and returns an approximate offset
     * for the others: the change of the forward vector in camera axes, carried into root space and
     * scaled by 12.8 × tick scale, with the tick scale passed through Mth.m_14036_ with 0 and 3.
     * The first call only seeds the stored rotation.
     */
    private static Vec3 resolveCameraTurnPixels(Minecraft client, HumanoidArm arm, float tickScale) {
        if (client == null || client.f_91063_ == null || arm == null) {
            return Vec3.f_82478_;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_253121_() == null) {
            return Vec3.f_82478_;
        }

        Quaternionf current = new Quaternionf(camera.m_253121_());
        Quaternionf previous = LAST_CAMERA_ROT.put(arm, new Quaternionf(current));
        if (previous == null) {
            LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.remove(arm);
            return Vec3.f_82478_;
        }

        // Keep modeled turn independent from camera-local roll.
        // Use world-forward direction delta, then transform into camera-local axes.
        Vector3f prevForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(previous);
        Vector3f currForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(current);
        Vector3f deltaWorld = currForward.sub(prevForward);
        Quaternionf invCurrent = new Quaternionf(current).invert();
        Vector3f deltaCameraLocal = deltaWorld.rotate(invCurrent);

        // Store the camera turn since the last frame, relative to the current camera.
        Quaternionf cameraTurnDeltaCameraLocal = new Quaternionf(invCurrent).mul(previous).normalize();
        LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL.put(arm, cameraTurnDeltaCameraLocal);

        float simX;
        float simY;
        float simZ;
        Matrix4f invRoot = RENDER_ROOT_INV.get(arm);
        if (invRoot != null) {
            Vector3f source = new Vector3f(deltaCameraLocal);
            Vector4f local = new Vector4f(source.x, source.y, source.z, 0.0f);
            invRoot.transform(local);
            if (Float.isFinite(local.x) && Float.isFinite(local.y) && Float.isFinite(local.z)) {
                simX = -local.x;
                simY = local.y;
                simZ = -local.z;
            } else {
                float lx = deltaCameraLocal.x;
                float ly = deltaCameraLocal.y;
                float lz = deltaCameraLocal.z;
                simX = -lz;
                simY = ly;
                simZ = lx;
            }
        } else {
            // Fallback approximation when root transform is unavailable.
            float lx = deltaCameraLocal.x;
            float ly = deltaCameraLocal.y;
            float lz = deltaCameraLocal.z;
            simX = -lz;
            simY = ly;
            simZ = lx;
        }
        float strength = 12.8f * Mth.m_14036_(tickScale, 0.0f, 3.0f);
        return new Vec3(simX * strength, simY * strength, simZ * strength);
    }

    /**
     * Point on the circle of the given radius around the axis at the given angle: a unit vector
     * perpendicular to the axis, rotated by the angle and scaled. Radii up to 0.0001 give zero.
     * Example: axis +Y, radius 1 gives points in the X–Z plane at distance 1 for every angle.
     */
    private static Vec3 orbitOffset(Vec3 axis, float radius, float angleRad) {
        if (radius <= 1.0e-4F) {
            return Vec3.f_82478_;
        }
        Vec3 normalizedAxis = ModelPartsParticleSystem.normalizeAxis(axis);
        Vec3 perpendicular = ModelPartsParticleSystem.perpendicularUnit(normalizedAxis);
        Quaternionf rotation = new Quaternionf().fromAxisAngleRad(
                (float) normalizedAxis.f_82479_,
                (float) normalizedAxis.f_82480_,
                (float) normalizedAxis.f_82481_,
                angleRad
        );
        Vector3f rotated = new Vector3f(
                (float) perpendicular.f_82479_,
                (float) perpendicular.f_82480_,
                (float) perpendicular.f_82481_
        ).rotate(rotation).mul(radius);
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Unit axis, or +Y when the input is non-finite or nearly zero.
     */
    private static Vec3 normalizeAxis(Vec3 axis) {
        if (!ModelPartsParticleSystem.isFinite(axis) || axis.m_82556_() <= 1.0e-8D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        return axis.m_82541_();
    }

    /**
     * The reference is X when the axis is nearly vertical and Y otherwise, so the cross product
     * stays well sized; Z and then X are the fallbacks.
     */
    private static Vec3 perpendicularUnit(Vec3 axis) {
        Vec3 normalized = ModelPartsParticleSystem.normalizeAxis(axis);
        Vec3 reference = Math.abs(normalized.f_82480_) > 0.98D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 perpendicular = normalized.m_82537_(reference);
        if (perpendicular.m_82556_() <= 1.0e-8D) {
            perpendicular = normalized.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        }
        if (perpendicular.m_82556_() <= 1.0e-8D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return perpendicular.m_82541_();
    }

    /**
     * Chooses the light for the base quad. With glow enabled, a full-bright particle with
     * light_percent unset gets 15728880 outright. Otherwise light_percent sets a mix toward
     * 15728880 (50 gives 0.5 for lerpPackedLight), and daytime full light overrides with 15728880.
     */
    private static int resolveParticleLight(Minecraft client, RenderParticle particle, int packedLight) {
        if (particle == null) {
            return packedLight;
        }
        if (PunchyConfig.enableModelPartsGlow() && particle.fullBright && particle.lightPercent < 0.0f) {
            return 15728880;
        }
        float mix = particle.lightPercent < 0.0f
            ? (PunchyConfig.enableModelPartsGlow() && particle.fullBright ? 1.0f : 0.0f)
            : Mth.m_14036_(particle.lightPercent / 100.0f, 0.0f, 1.0f);
        int current = packedLight;
        if (mix > 0.0f) {
            current = mix >= 1.0f ? 15728880 : lerpPackedLight(current, 15728880, mix);
        }
        if (PunchyConfig.enableModelPartsGlow() && isFullDayLightActive(client, particle)) {
            current = 15728880;
        }
        return current;
    }

    /**
     * Glow is active only while the model-part glow option is on, and then for full-bright
     * particles or daytime full light.
     */
    private static boolean isParticleEmissiveActive(Minecraft client, RenderParticle particle) {
        if (particle == null || !PunchyConfig.enableModelPartsGlow()) {
            return false;
        }
        return particle.fullBright || isFullDayLightActive(client, particle);
    }

    /**
     * True in the first 12000 of the 24000 day-time steps, and only in levels whose
     * m_6042_().f_223549_() holds.
     */
    private static boolean isFullDayLightActive(Minecraft client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.f_91073_ == null) {
            return false;
        }
        if (!client.f_91073_.m_6042_().f_223549_()) {
            return false;
        }
        long dayTime = client.f_91073_.m_46468_() % 24000L;
        return dayTime >= 0L && dayTime < 12000L;
    }

    private static float resolvePackedLightBrightness(Minecraft client, int packedLight) {
        // Packed light: block light in bits 4+, sky light in bits 20+.
        int block = Mth.m_14045_((packedLight >> 4) & 0xFFFF, 0, 15);
        int sky = Mth.m_14045_((packedLight >> 20) & 0xFFFF, 0, 15);
        float blockBrightness = block / 15.0F;
        float skyBrightness = sky / 15.0F;

        if (client != null && client.f_91073_ != null && client.f_91073_.m_6042_().f_223549_()) {
            float skyDarken = Mth.m_14036_(client.f_91073_.m_7445_() / 15.0F, 0.0F, 1.0F);
            skyBrightness *= (1.0F - skyDarken);
            skyBrightness *= resolveSkyDaylightFactor(client);
        }

        return Mth.m_14036_(Math.max(blockBrightness, skyBrightness), 0.0F, 1.0F);
    }

    /**
     * 1 for the first 12000 day-time steps, 0.35 from 13000 to 22999, with transitions over
     * 12000..13000 and 23000..24000 through Mth.m_14179_. Levels without the flag give 0.
     */
    private static float resolveSkyDaylightFactor(Minecraft client) {
        if (client == null || client.f_91073_ == null || !client.f_91073_.m_6042_().f_223549_()) {
            return 0.0F;
        }
        long dayTime = Math.floorMod(client.f_91073_.m_46468_(), 24000L);
        if (dayTime < 12000L) {
            return 1.0F;
        }
        if (dayTime < 13000L) {
            return Mth.m_14179_((dayTime - 12000L) / 1000.0F, 1.0F, 0.35F);
        }
        if (dayTime < 23000L) {
            return 0.35F;
        }
        return Mth.m_14179_((dayTime - 23000L) / 1000.0F, 0.35F, 1.0F);
    }

    /**
     * A NaN start snaps to the target; otherwise rate 0.18 is used when the target is higher and
     * 0.05 when lower, so glow appears faster than it fades.
     */
    private static float smoothBrightAtDark(float current, float target) {
        if (!Float.isFinite(current)) {
            return target;
        }
        float rate = target > current ? 0.18F : 0.05F;
        return Mth.m_14179_(rate, current, target);
    }

    /**
     * Only bright-at-dark particles change their alpha here.
     */
    private static float resolveParticleRenderAlpha(Minecraft client, RenderParticle particle, int sampledLight, float alpha) {
        if (particle == null || !particle.brightAtDark) {
            return alpha;
        }
        return resolveBrightAtDarkVisibilityAlpha(client, particle, sampledLight, alpha);
    }

    /**
     * The target runs from 0.10 in full light toward the particle's alpha, raised to at least
     * 0.10, in darkness, and the smoothed value is kept on the particle between frames.
     */
    private static float resolveBrightAtDarkVisibilityAlpha(
            Minecraft client,
            RenderParticle particle,
            int packedLight,
            float maxAlpha
    ) {
        if (particle == null || !particle.brightAtDark) {
            return maxAlpha;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0F - brightness;
        float clampedMaxAlpha = Mth.m_14036_(maxAlpha, 0.10F, 1.0F);
        float target = Mth.m_14179_(darkness, 0.10F, clampedMaxAlpha);
        particle.brightAtDarkVisibilityFactor = smoothBrightAtDark(particle.brightAtDarkVisibilityFactor, target);
        return particle.brightAtDarkVisibilityFactor;
    }

    /**
     * The target runs from 0.20 in full light to 1.0 in darkness and is smoothed on the particle;
     * particles that are not bright-at-dark get 0.
     */
    private static float resolveBrightAtDarkGlowFactor(
            Minecraft client,
            RenderParticle particle,
            int packedLight
    ) {
        if (particle == null || !particle.brightAtDark) {
            return 0.0F;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0F - brightness;
        float target = Mth.m_14179_(darkness, 0.20F, 1.0F);
        particle.brightAtDarkGlowFactor = smoothBrightAtDark(particle.brightAtDarkGlowFactor, target);
        return particle.brightAtDarkGlowFactor;
    }

    /**
     * Mixes the block field (bits 4 up) and sky field (bits 20 up) of two packed values separately
     * and packs them again. Example: from 0/0 to 15/15 at 0.5 gives round(7.5) = 8 for both.
     */
    private static int lerpPackedLight(int from, int to, float mix) {
        float t = Mth.m_14036_(mix, 0.0F, 1.0F);
        int fromBlock = (from >> 4) & 0xFFFF;
        int fromSky = (from >> 20) & 0xFFFF;
        int toBlock = (to >> 4) & 0xFFFF;
        int toSky = (to >> 20) & 0xFFFF;

        int outBlock = Mth.m_14045_(Math.round(Mth.m_14179_(t, fromBlock, toBlock)), 0, 0xFFFF);
        int outSky = Mth.m_14045_(Math.round(Mth.m_14179_(t, fromSky, toSky)), 0, 0xFFFF);
        return (outBlock << 4) | (outSky << 20);
    }

    /**
     * For textures named as a _0.png sequence with more than one frame file, picks the frame for
     * the particle's age at 12 fps and wraps around. Example: 4 frames at age 10 ticks gives 10 ×
     * 0.6 = 6, 6 mod 4 = 2, so the _2.png file. Locked particles always show frame 0.
     */
    private static ResourceLocation resolveAnimatedParticleTexture(
            Minecraft client,
            RenderParticle particle,
            ResourceLocation baseTexture
    ) {
        if (client == null || particle == null || baseTexture == null) {
            return baseTexture;
        }
        if (particle.lockInModel) {
            return baseTexture;
        }
        String path = baseTexture.m_135815_();
        if (path == null || !path.endsWith(".png")) {
            return baseTexture;
        }

        int dot = path.length() - 4; // before ".png"
        int underscore = path.lastIndexOf('_', dot - 1);
        if (underscore < 0 || underscore >= dot - 1) {
            return baseTexture;
        }
        // Only textures named "..._0.png" start an animated frame sequence.
        String suffix = path.substring(underscore + 1, dot);
        if (!"0".equals(suffix)) {
            return baseTexture;
        }

        int frameCount = getParticleAnimationFrameCount(client, baseTexture);
        if (frameCount <= 1) {
            return baseTexture;
        }

        float animFps = Math.max(1.0F, PARTICLE_TEXTURE_ANIMATION_FPS);
        float ageSeconds = Math.max(0.0F, particle.ageTicks) * (animFps / 20.0F);
        int frame = (int) Math.floor(ageSeconds) % frameCount;
        if (frame <= 0) {
            return baseTexture;
        }

        String animatedPath = path.substring(0, underscore + 1) + frame + ".png";
        return ResourceLocationCompat.fromNamespaceAndPath(baseTexture.m_135827_(), animatedPath);
    }

    /**
     * Frame counts are cached per texture, including 1 for non-animated ones, so the resource
     * manager is asked once per texture.
     */
    private static int getParticleAnimationFrameCount(Minecraft client, ResourceLocation baseTexture) {
        Integer cached = PARTICLE_ANIM_FRAME_COUNT_CACHE.get(baseTexture);
        if (cached != null) {
            return cached;
        }
        int detected = detectParticleAnimationFrameCount(client, baseTexture);
        PARTICLE_ANIM_FRAME_COUNT_CACHE.put(baseTexture, detected);
        return detected;
    }

    /**
     * Counts frame files after _0 until the first missing one, up to 64 frames; any error counts
     * as a single frame.
     */
    private static int detectParticleAnimationFrameCount(Minecraft client, ResourceLocation baseTexture) {
        try {
            if (client == null || client.m_91098_() == null || baseTexture == null) {
                return 1;
            }
            String path = baseTexture.m_135815_();
            if (path == null || !path.endsWith(".png")) {
                return 1;
            }

            int dot = path.length() - 4; // before ".png"
            int underscore = path.lastIndexOf('_', dot - 1);
            if (underscore < 0 || underscore >= dot - 1) {
                return 1;
            }
            String suffix = path.substring(underscore + 1, dot);
            if (!"0".equals(suffix)) {
                return 1;
            }

            // Count consecutive frame textures "_1.png", "_2.png", ... that exist.
            int count = 1;
            int maxFrames = 64;
            for (int frame = 1; frame < maxFrames; frame++) {
                ResourceLocation candidate = ResourceLocationCompat.fromNamespaceAndPath(
                        baseTexture.m_135827_(),
                        path.substring(0, underscore + 1) + frame + ".png"
                );
                Optional resource = client.m_91098_().m_213713_(candidate);
                if (resource.isPresent()) {
                    count++;
                } else {
                    break;
                }
            }
            return count;
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Light sample position: the hand position, or the camera position, for local particles, and
     * the particle's own position for world ones. The light at that block comes from
     * LevelRenderer.m_109541_, and any failure returns the fallback.
     */
    private static int resolveParticleWorldLight(
            Minecraft client,
            RenderParticle particle,
            HumanoidArm arm,
            Vec3 cameraPos,
            Vector3f renderPos,
            int fallbackPackedLight
    ) {
        if (client == null || client.f_91073_ == null || particle == null) {
            return fallbackPackedLight;
        }
        try {
            Vec3 worldPos;
            if (particle.localSpace) {
                if (client.f_91074_ == null) {
                    return fallbackPackedLight;
                }
                worldPos = resolveParticleLightSampleWorld(client, client.f_91074_, arm, null, true);
                if (worldPos == null && cameraPos != null) {
                    worldPos = cameraPos;
                }
            } else {
                worldPos = particle.position;
            }
            if (worldPos == null || !isFinite(worldPos)) {
                return fallbackPackedLight;
            }
            BlockPos pos = BlockPos.m_274561_(worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_);
            return LevelRenderer.m_109541_(client.f_91073_, pos);
        } catch (Throwable ignored) {
            return fallbackPackedLight;
        }
    }

    /**
     * Preference order: the target's hit point or block center, the hand position, the eye
     * position, and, only when not preferring the hand, the crosshair hit location.
     */
    private static Vec3 resolveParticleLightSampleWorld(
            Minecraft client,
            LocalPlayer player,
            HumanoidArm arm,
            MiningActionTracker.Target target,
            boolean preferHand
    ) {
        if (target != null) {
            if (target.hitLocation() != null && isFinite(target.hitLocation())) {
                return target.hitLocation();
            }
            if (target.pos() != null) {
                return Vec3.m_82512_(target.pos());
            }
        }

        if (player != null) {
            Vec3 handFallback = resolveHandFallback(client, player, arm);
            if (handFallback != null && isFinite(handFallback)) {
                return handFallback;
            }
            Vec3 eye = player.m_20299_(1.0F);
            if (eye != null && isFinite(eye)) {
                return eye;
            }
        }

        if (!preferHand && client != null && client.f_91077_ != null && client.f_91077_.m_82450_() != null) {
            if (isFinite(client.f_91077_.m_82450_())) {
                return client.f_91077_.m_82450_();
            }
        }

        return null;
    }

    /**
     * Emits one quad of side 2 × size centered on the given point in the pose's X–Y plane, with
     * full-texture UVs and the given light. Colors and alpha are rounded to bytes, and a zero
     * alpha byte emits nothing; for example alpha 0.001 becomes 0 and is skipped.
     */
    private static void addBillboardQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Vector3f center,
            float size,
            float alpha,
            int packedLight,
            float red,
            float green,
            float blue
    ) {
        if (pose == null || consumer == null || center == null) {
            return;
        }
        int r = scaleToByte(red);
        int g = scaleToByte(green);
        int b = scaleToByte(blue);
        int a = scaleToByte(alpha);
        if (a <= 0) {
            return;
        }

        float x0 = center.x - size;
        float x1 = center.x + size;
        float y0 = center.y - size;
        float y1 = center.y + size;
        float z = center.z;

        consumer.m_252986_(pose.m_252922_(), x0, y0, z)
                .m_6122_(r, g, b, a)
                .m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y0, z)
                .m_6122_(r, g, b, a)
                .m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y1, z)
                .m_6122_(r, g, b, a)
                .m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x0, y1, z)
                .m_6122_(r, g, b, a)
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Atlas version: the quad's side equals size (half-extent size / 2), and its UVs are the
     * sprite's bounds so it samples only that region of the atlas.
     */
    private static void addBillboardAtlasQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            TextureAtlasSprite sprite,
            float size,
            float alpha,
            int packedLight,
            float red,
            float green,
            float blue
    ) {
        if (pose == null || consumer == null || sprite == null || size <= 0.0F || alpha <= 0.0F) {
            return;
        }

        float half = size * 0.5F;
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        float r = Mth.m_14036_(red, 0.0F, 1.0F);
        float g = Mth.m_14036_(green, 0.0F, 1.0F);
        float b = Mth.m_14036_(blue, 0.0F, 1.0F);
        float a = Mth.m_14036_(alpha, 0.0F, 1.0F);

        consumer.m_252986_(pose.m_252922_(), -half, -half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, -half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), -half, half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Draws four stacked layers at scales 1, 1.10, 1.24 and 1.42 with falling alpha and color,
     * largest first. Example: alpha 0.8 gives layer alphas 0.8, 0.336, 0.16 and 0.08. With an
     * atlas sprite it draws from TextureAtlas.f_118260_; otherwise through the cached base render
     * type for the texture.
     */
    private static void renderDedicatedLockGlow(
            MultiBufferSource buffer,
            PoseStack.Pose pose,
            ResourceLocation texture,
            TextureAtlasSprite atlasSprite,
            float size,
            float alpha,
            float red,
            float green,
            float blue,
            boolean clamp
    ) {
        if (buffer == null || pose == null || size <= 0.0F || alpha <= 0.0F) {
            return;
        }
        float[] scales = {1.0F, 1.10F, 1.24F, 1.42F};
        float[] alphas = {1.0F, 0.42F, 0.20F, 0.10F};
        float[] colorScales = {1.0F, 0.98F, 0.88F, 0.76F};
        if (atlasSprite != null) {
            VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(TextureAtlas.f_118260_));
            for (int i = scales.length - 1; i >= 0; i--) {
                PoseStack layerStack = new PoseStack();
                layerStack.m_85850_().m_252922_().set(pose.m_252922_());
                layerStack.m_85850_().m_252943_().set(pose.m_252943_());
                layerStack.m_85841_(scales[i], scales[i], scales[i]);
                float layerAlpha = Math.min(1.0F, alpha * alphas[i]);
                float layerColor = colorScales[i];
                addBillboardAtlasQuad(
                        layerStack.m_85850_(),
                        consumer,
                        atlasSprite,
                        size,
                        layerAlpha,
                15728880,
                        Mth.m_14036_(red * layerColor, 0.0F, 1.0F),
                        Mth.m_14036_(green * layerColor, 0.0F, 1.0F),
                        Mth.m_14036_(blue * layerColor, 0.0F, 1.0F)
                );
            }
            return;
        }
        RenderType type = baseParticleRenderType(texture, clamp);
        VertexConsumer consumer = buffer.m_6299_(type);
        for (int i = scales.length - 1; i >= 0; i--) {
            PoseStack layerStack = new PoseStack();
            layerStack.m_85850_().m_252922_().set(pose.m_252922_());
            layerStack.m_85850_().m_252943_().set(pose.m_252943_());
            layerStack.m_85841_(scales[i], scales[i], scales[i]);
            float layerAlpha = Math.min(1.0F, alpha * alphas[i]);
            float layerColor = colorScales[i];
            addBillboardQuad(
                    layerStack.m_85850_(),
                    consumer,
                    new Vector3f(0.0F, 0.0F, 0.0F),
                    size,
                    layerAlpha,
                    15728880,
                    Mth.m_14036_(red * layerColor, 0.0F, 1.0F),
                    Mth.m_14036_(green * layerColor, 0.0F, 1.0F),
                    Mth.m_14036_(blue * layerColor, 0.0F, 1.0F)
            );
        }
    }

    /**
     * Three halo layers at baseScale, +0.08 and +0.18 with alpha weights 0.52, 0.31 and 0.17, each
     * 8 % darker than the last. Example: baseScale 1.08 and alpha 1 give scales 1.08, 1.16, 1.26
     * and alphas 0.52, 0.31, 0.17.
     */
    private static void addEmissiveBlurHalo(
            PoseStack.Pose sourcePose,
            MultiBufferSource buffer,
            ResourceLocation texture,
            boolean shaderPackInUse,
            boolean clamp,
            float size,
            float baseScale,
            float baseAlpha,
            float red,
            float green,
            float blue
    ) {
        if (sourcePose == null || buffer == null || baseAlpha <= 0.0F) {
            return;
        }
        RenderType blurRenderType = emissiveOverlayRenderType(texture, shaderPackInUse, true, clamp);
        VertexConsumer blurConsumer = buffer.m_6299_(blurRenderType);
        float[] alphaWeights = {0.52F, 0.31F, 0.17F};
        float[] scaleOffsets = {0.0F, 0.08F, 0.18F};
        for (int i = 0; i < alphaWeights.length; i++) {
            float layerAlpha = Math.min(1.0F, baseAlpha * alphaWeights[i]);
            if (layerAlpha <= 0.0F) {
                continue;
            }
            PoseStack blurStack = new PoseStack();
            blurStack.m_85850_().m_252922_().set(sourcePose.m_252922_());
            blurStack.m_85850_().m_252943_().set(sourcePose.m_252943_());
            float layerScale = baseScale + scaleOffsets[i];
            blurStack.m_85841_(layerScale, layerScale, layerScale);
            float layerColorScale = 1.0F - i * 0.08F;
            addBillboardQuad(
                    blurStack.m_85850_(),
                    blurConsumer,
                    new Vector3f(0.0F, 0.0F, 0.0F),
                    size,
                    layerAlpha,
                    15728880,
                    Mth.m_14036_(red * layerColorScale, 0.0F, 1.0F),
                    Mth.m_14036_(green * layerColorScale, 0.0F, 1.0F),
                    Mth.m_14036_(blue * layerColorScale, 0.0F, 1.0F)
            );
        }
    }

    /**
     * Texture search order: an explicit texture tried in several folders (or used as given with
     * .png added), then the type's particle JSON, then files named after the type, then a keyword
     * guess, then the default texture.
     */
    private static ResourceLocation resolveCustomParticleTexture(ParticleScriptSpec spec) {
        if (spec != null && spec.textureId != null && !spec.textureId.isBlank()) {
            ResourceLocation parsed = ResourceLocation.m_135820_(spec.textureId.trim());
            if (parsed != null) {
                ResourceLocation resolved = resolveExplicitParticleTexture(parsed);
                if (resolved != null) {
                    return resolved;
                }
                // The explicit path is returned even when no candidate file exists, so the other
                // lookups are never reached once a texture is given.
                String fallbackPath = parsed.m_135815_().endsWith(".png") ? parsed.m_135815_() : parsed.m_135815_() + ".png";
                return ResourceLocationCompat.fromNamespaceAndPath(parsed.m_135827_(), fallbackPath);
            }
        }

        if (spec == null || spec.typeId == null || spec.typeId.isBlank()) {
            return DEFAULT_PARTICLE_TEXTURE;
        }

        ResourceLocation fromDefinition = resolveTextureFromParticleDefinition(spec.typeId);
        if (fromDefinition != null) {
            return fromDefinition;
        }

        ResourceLocation fromType = resolveTextureFromType(spec.typeId);
        if (fromType != null) {
            return fromType;
        }

        // Keyword fallbacks by substring of the lowercased type id, checked in this order.
        String lowered = spec.typeId.toLowerCase(Locale.ROOT);
        if (lowered.contains("soul")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/soul_0.png");
        }
        if (lowered.contains("smoke")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/generic_0.png");
        }
        if (lowered.contains("campfire") || lowered.contains("ash")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/ash.png");
        }

        return DEFAULT_PARTICLE_TEXTURE;
    }

    /**
     * Candidates for texture 'x/y' are x/y.png, textures/x/y.png and textures/particle/x/y.png, in
     * that order; a particle/ prefix adds textures/particle/... Duplicates collapse in the ordered
     * set, and the first existing file wins.
     */
    private static ResourceLocation resolveExplicitParticleTexture(ResourceLocation parsed) {
        if (parsed == null) {
            return null;
        }

        String path = parsed.m_135815_();
        if (path == null || path.isBlank()) {
            return null;
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String direct = path.endsWith(".png") ? path : path + ".png";
        candidates.add(direct);

        if (!path.startsWith("textures/")) {
            String texturesPath = "textures/" + path;
            candidates.add(texturesPath.endsWith(".png") ? texturesPath : texturesPath + ".png");

            String particlePath = "textures/particle/" + path;
            candidates.add(particlePath.endsWith(".png") ? particlePath : particlePath + ".png");
        }

        if (path.startsWith("particle/")) {
            String fromParticle = "textures/" + path;
            candidates.add(fromParticle.endsWith(".png") ? fromParticle : fromParticle + ".png");
        }

        for (String candidate : candidates) {
            ResourceLocation id = ResourceLocationCompat.fromNamespaceAndPath(parsed.m_135827_(), candidate);
            if (!textureExists(id)) {
                continue;
            }
            return id;
        }

        return null;
    }

    /**
     * Reads particles/<name>.json in the type's namespace and uses the first entry of its textures
     * array, mapped to textures/particle/<name>.png with any particle/ prefix stripped. Results,
     * failures included, are cached by lowercased id.
     */
    private static ResourceLocation resolveTextureFromParticleDefinition(String typeId) {
        if (typeId == null) {
            return null;
        }
        if (typeId.isBlank()) {
            return null;
        }
        String key = typeId.trim().toLowerCase(Locale.ROOT);
        if (PARTICLE_TEXTURE_CACHE.containsKey(key)) {
            return PARTICLE_TEXTURE_CACHE.get(key);
        }
        ResourceLocation type = ResourceLocation.m_135820_(key);
        if (type == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        ResourceLocation particleDef = ResourceLocationCompat.fromNamespaceAndPath(type.m_135827_(), "particles/" + type.m_135815_() + ".json");
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91098_() == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        Optional<Resource> res = mc.m_91098_().m_213713_(particleDef);
        if (res.isEmpty()) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        try (BufferedReader reader = res.get().m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = root.getAsJsonArray("textures");
            if (textures == null || textures.isEmpty()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            JsonElement first = textures.get(0);
            if (first == null || !first.isJsonPrimitive()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            ResourceLocation texRef = ResourceLocation.m_135820_(first.getAsString());
            if (texRef == null) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            String path = texRef.m_135815_();
            if (path.startsWith("particle/")) {
                path = path.substring("particle/".length());
            }
            ResourceLocation texture = ResourceLocationCompat.fromNamespaceAndPath(texRef.m_135827_(), "textures/particle/" + path + ".png");
            if (textureExists(texture)) {
                PARTICLE_TEXTURE_CACHE.put(key, texture);
                return texture;
            }
        } catch (Exception ignored) {
        }
        PARTICLE_TEXTURE_CACHE.put(key, null);
        return null;
    }

    /**
     * Tries the type path, the path without a _particle suffix, and the path without a particle/
     * prefix, each as name.png and name_0.png. Example: mod:spark_particle tries
     * spark_particle.png, spark_particle_0.png, spark.png and spark_0.png under textures/particle.
     */
    private static ResourceLocation resolveTextureFromType(String typeId) {
        ResourceLocation type = ResourceLocation.m_135820_(typeId.trim());
        if (type == null) {
            return null;
        }
        String ns = type.m_135827_();
        String path = type.m_135815_();
        ArrayList<String> bases = new ArrayList<>();
        bases.add(path);
        if (path.endsWith("_particle")) {
            bases.add(path.substring(0, path.length() - "_particle".length()));
        }
        if (path.startsWith("particle/")) {
            bases.add(path.substring("particle/".length()));
        }
        for (String base : bases) {
            if (base == null || base.isBlank()) {
                continue;
            }
            ResourceLocation direct = ResourceLocationCompat.fromNamespaceAndPath(ns, "textures/particle/" + base + ".png");
            if (textureExists(direct)) {
                return direct;
            }
            ResourceLocation frame0 = ResourceLocationCompat.fromNamespaceAndPath(ns, "textures/particle/" + base + "_0.png");
            if (textureExists(frame0)) {
                return frame0;
            }
        }
        return null;
    }

    /**
     * Asks the resource manager whether the file exists; false without a client or manager.
     */
    private static boolean textureExists(ResourceLocation texture) {
        if (texture == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91098_() == null) {
            return false;
        }
        return mc.m_91098_().m_213713_(texture).isPresent();
    }

    /**
     * An explicit tint has each component passed through Mth.m_14036_ with 0 and 1; lava drip type
     * ids get a fixed tint; everything else is white.
     */
    private static Vector3f resolveCustomParticleTint(ParticleScriptSpec spec) {
        if (spec != null && spec.tint != null) {
            return new Vector3f(
                    Mth.m_14036_(spec.tint.x, 0.0f, 1.0f),
                    Mth.m_14036_(spec.tint.y, 0.0f, 1.0f),
                    Mth.m_14036_(spec.tint.z, 0.0f, 1.0f)
            );
        }
        String typeId = spec == null ? null : spec.typeId;
        if (typeId == null || typeId.isBlank()) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        String id = typeId.trim().toLowerCase(Locale.ROOT);
        if (id.contains("falling_lava")
                || id.contains("landing_lava")
                || id.contains("dripping_lava")
                || id.contains("dripstone_lava")) {
            // Lava drip particles get an orange tint.
            return new Vector3f(1.0f, 0.2857143f, 0.083333336f);
        }
        return new Vector3f(1.0f, 1.0f, 1.0f);
    }

    /**
     * Example: 0.5 gives round(127.5) = 128.
     */
    private static int scaleToByte(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255.0f)));
    }

    /**
     * Scales (r × 2 − 1) by the amount, with r from the level's random; zero or negative amounts
     * return 0 without drawing a number.
     */
    private static double randomSpread(Minecraft client, double amount) {
        if (amount <= 0.0) {
            return 0.0;
        }
        return (client.f_91073_.f_46441_.m_188500_() * 2.0 - 1.0) * amount;
    }

    /**
     * Approximates a hand position 0.45 forward, 0.25 down and 0.22 to the arm's side of the eye,
     * then adds the bone's model translation converted to blocks (pixels / 16) along right, up and
     * forward. A missing bone or matrix returns the hand position.
     */
    private static Vec3 resolveBoneBase(LocalPlayer player, HumanoidArm arm, Map<String, ModelPart> parts, String requestedBone) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        // Looking straight up or down leaves no usable right vector, so ±X by arm stands in.
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        Vec3 handBase = eye.m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));

        String bone = resolveBoneName(parts, requestedBone, arm);
        if (bone == null) {
            return handBase;
        }
        Matrix4f world = computeBoneWorld(parts, bone);
        if (world == null) {
            return handBase;
        }

        Vector3f translationPixels = world.getTranslation(new Vector3f());
        Vec3 local = new Vec3(
                translationPixels.x / 16.0,
                translationPixels.y / 16.0,
                translationPixels.z / 16.0
        );

        return handBase
                .m_82549_(right.m_82490_(local.f_82479_))
                .m_82549_(up.m_82490_(local.f_82480_))
                .m_82549_(forward.m_82490_(local.f_82481_));
    }

    /**
     * Expresses a local vector along the player's view axes: x right, y up, z forward.
     */
    private static Vec3 applyBasis(LocalPlayer player, HumanoidArm arm, Vector3f local) {
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        return right.m_82490_(local.x)
                .m_82549_(up.m_82490_(local.y))
                .m_82549_(forward.m_82490_(local.z));
    }

    /**
     * World position of a render bone: normally its render translation rotated by the camera and
     * added to the camera position. Only when that fails, raw mode uses the hand position plus the
     * root-relative translation in blocks; other modes return the hand position.
     */
    private static Vec3 resolveRenderBoneBase(
            Minecraft client,
            LocalPlayer player,
            Vec3 fallback,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            HumanoidArm arm,
            String projectionMode
    ) {
        if (fallback == null) {
            return Vec3.f_82478_;
        }
        if (boneTransform == null) {
            return fallback;
        }
        Vector3f renderPos = boneTransform.getTranslation(new Vector3f());
        Vec3 exact = cameraSpaceToWorld(client, renderPos, arm, fallback);
        if (exact != null && isFinite(exact)) {
            return exact;
        }
        if ("raw".equals(projectionMode)) {
            if (localBoneTransform == null) {
                return fallback;
            }
            Vector3f localPos = localBoneTransform.getTranslation(new Vector3f()).mul(1.0f / 16.0f);
            Vec3 localOffset = applyCameraBasis(client, localPos);
            if (localOffset == null) {
                localOffset = applyBasis(player, arm, localPos);
            }
            return fallback.m_82549_(localOffset);
        }
        return fallback;
    }

    /**
     * Converts a vector from the spec's space to world. World vectors pass as they are; camera
     * vectors use the camera axes; bone vectors are rotated by the local bone basis (unless
     * ignored) and then by the camera. The raw projection uses applyCameraBasis and the other mode
     * cameraSpaceDirectionToWorld, with the player's view axes as last resort.
     */
    private static Vec3 applyRenderBasis(
            Minecraft client,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            Vector3f local,
            LocalPlayer player,
            HumanoidArm arm,
            String space,
            boolean worldDefault,
            Vec3 fallback,
            String projectionMode,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        if ("world".equals(resolved)) {
            return new Vec3(local.x, local.y, local.z);
        }

        if ("raw".equals(projectionMode)) {
            if ("camera".equals(resolved)) {
                Vec3 viaCamera = applyCameraBasis(client, local);
                if (viaCamera != null) {
                    return viaCamera;
                }
                return applyBasis(player, arm, local);
            }
            Vector3f oriented = new Vector3f(local);
            Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
            if (basis != null) {
                transformVectorByMatrixBasis(basis, oriented);
            }
            Vec3 viaCamera = applyCameraBasis(client, oriented);
            if (viaCamera != null) {
                return viaCamera;
            }
            return applyBasis(player, arm, oriented);
        }

        if ("camera".equals(resolved)) {
            Vec3 transformed = cameraSpaceDirectionToWorld(client, local, arm, fallback);
            if (transformed != null) {
                return transformed;
            }
            return applyBasis(player, arm, local);
        }
        Vector3f orientedLocal = new Vector3f(local);
        Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
        if (basis != null) {
            transformVectorByMatrixBasis(basis, orientedLocal);
        }

        Vec3 transformed = cameraSpaceDirectionToWorld(client, orientedLocal, arm, fallback);
        if (transformed != null) {
            return transformed;
        }
        return applyBasis(player, arm, orientedLocal);
    }

    /**
     * Local-frame version: only 'bone' vectors are rotated by the bone basis; world and camera
     * vectors stay as they are in the root frame.
     */
    private static Vector3f applyRenderBasisLocal(
            Matrix4f boneTransform,
            Vector3f local,
            String space,
            boolean worldDefault,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        Vector3f out = new Vector3f(local);
        if (!ignoreBoneRotation && "bone".equals(resolved) && boneTransform != null) {
            transformVectorByMatrixBasis(boneTransform, out);
        }
        return out;
    }

    /**
     * Rotates a vector by the matrix's columns after making them orthonormal, so scale and shear
     * do not stretch it. Example: a bone scaled by 16 still maps (1, 0, 0) to a unit vector along
     * its first column.
     */
    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        if (matrix == null || vector == null) {
            return;
        }
        // Extract the basis axes and re-orthonormalize them.
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m10(), matrix.m20());
        Vector3f byRaw = new Vector3f(matrix.m01(), matrix.m11(), matrix.m21());
        Vector3f bzRaw = new Vector3f(matrix.m02(), matrix.m12(), matrix.m22());

        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0.0f, 0.0f, 1.0f)));
        // Preserve mirrored local bones (left/right sign flips) instead of forcing right-handed basis.
        float handedness = bxRaw.cross(new Vector3f(byRaw)).dot(bzRaw);
        if (Float.isFinite(handedness) && handedness < 0.0f) {
            bz.negate();
        }

        float x = vector.x;
        float y = vector.y;
        float z = vector.z;
        vector.set(
                bx.x * x + by.x * y + bz.x * z,
                bx.y * x + by.y * y + bz.y * z,
                bx.z * x + by.z * y + bz.z * z
        );
    }

    /**
     * Unit copy of the value, or the fallback's unit form when the value is tiny or non-finite, or
     * +X as the last resort.
     */
    private static Vector3f normalizeOrFallback(Vector3f value, Vector3f fallback) {
        Vector3f out = value == null ? new Vector3f() : new Vector3f(value);
        if (out.lengthSquared() <= 1.0E-12f || !Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z)) {
            if (fallback == null || !(fallback.lengthSquared() > 1.0E-12f)) {
                return new Vector3f(1.0f, 0.0f, 0.0f);
            }
            return new Vector3f(fallback).normalize();
        }
        out.normalize();
        return out;
    }

    /**
     * Removes the axis component from +Y, or from +X when the axis is nearly vertical, and
     * normalizes; +Z when that still vanishes.
     */
    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        Vector3f base = Math.abs(axis.y) < 0.9f
                ? new Vector3f(0.0f, 1.0f, 0.0f)
                : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0E-12f) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        return perp.normalize();
    }

    /**
     * Bone matrix relative to the root: inverse(root) × bone. Without a root the bone matrix is
     * copied as it is.
     */
    private static Matrix4f toLocalBoneTransform(Matrix4f boneTransform, Matrix4f invRoot) {
        if (boneTransform == null) {
            return null;
        }
        if (invRoot == null) {
            return new Matrix4f(boneTransform);
        }
        return new Matrix4f(invRoot).mul(boneTransform);
    }

    /**
     * Canonical space name: face, blockface and block_face become block_face; block, world, camera
     * and bone are kept; blank or unknown text becomes world when worldDefault is set and bone
     * otherwise.
     */
    private static String normalizeSpace(String value, boolean worldDefault) {
        if (value == null || value.isBlank()) {
            return worldDefault ? "world" : "bone";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("face".equals(normalized) || "blockface".equals(normalized) || "block_face".equals(normalized)) {
            return "block_face";
        }
        if ("block".equals(normalized)) {
            return "block";
        }
        if ("world".equals(normalized) || "camera".equals(normalized) || "bone".equals(normalized)) {
            return normalized;
        }
        return worldDefault ? "world" : "bone";
    }

    /**
     * The camera-based hand position first; the player-based one only without a camera.
     */
    private static Vec3 resolveHandFallback(Minecraft client, LocalPlayer player, HumanoidArm arm) {
        Vec3 cameraBased = resolveCameraHandFallback(client, arm);
        if (cameraBased != null) {
            return cameraBased;
        }
        return resolvePlayerHandFallback(player, arm);
    }

    /**
     * Same hand offset as resolveBoneBase, taken from the player's eye and look direction.
     */
    private static Vec3 resolvePlayerHandFallback(LocalPlayer player, HumanoidArm arm) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        return eye
                .m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));
    }

    /**
     * Hand offset along the camera's rotated axes from the camera position: 0.45 forward, 0.25
     * down and 0.22 to the arm's side.
     */
    private static Vec3 resolveCameraHandFallback(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91063_ == null || arm == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return null;
        }
        Vec3 cameraPos = camera.m_90583_();
        Quaternionf rot = camera.m_253121_();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        Vec3 right = new Vec3(rightV.x, rightV.y, rightV.z);
        Vec3 up = new Vec3(upV.x, upV.y, upV.z);
        Vec3 forward = new Vec3(fwdV.x, fwdV.y, fwdV.z);
        return cameraPos
                .m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));
    }

    /**
     * Lays a vector along the camera's rotated X, Y and Z axes; null without a camera or rotation.
     */
    private static Vec3 applyCameraBasis(Minecraft client, Vector3f local) {
        if (client == null || client.f_91063_ == null || local == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_253121_() == null) {
            return null;
        }
        Quaternionf rot = camera.m_253121_();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        Vec3 right = new Vec3(rightV.x, rightV.y, rightV.z);
        Vec3 up = new Vec3(upV.x, upV.y, upV.z);
        Vec3 forward = new Vec3(fwdV.x, fwdV.y, fwdV.z);
        return right.m_82490_(local.x)
                .m_82549_(up.m_82490_(local.y))
                .m_82549_(forward.m_82490_(local.z));
    }

    /**
     * Camera position plus the point rotated by the camera; null without a camera, position or
     * rotation.
     */
    private static Vec3 cameraSpaceToWorld(Minecraft client, Vector3f cameraSpacePos, HumanoidArm arm, Vec3 fallback) {
        if (client == null || client.f_91063_ == null || cameraSpacePos == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null) {
            return null;
        }

        Vec3 cameraPos = camera.m_90583_();
        Quaternionf rotation = camera.m_253121_();
        if (cameraPos == null || rotation == null) {
            return null;
        }

        Vector3f worldOffset = transformByCalibration(cameraSpacePos, camera, arm, fallback);
        return cameraPos.m_82520_(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    /**
     * World position of the ghost root's translation, or the render root's, placed through the
     * camera; falls back to the given position, or the origin.
     */
    private static Vec3 resolveRenderRootBase(Minecraft client, HumanoidArm arm, Vec3 fallback) {
        if (arm == null) {
            return fallback == null ? Vec3.f_82478_ : fallback;
        }
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return fallback == null ? Vec3.f_82478_ : fallback;
        }
        Camera camera = client == null || client.f_91063_ == null ? null : client.f_91063_.m_109153_();
        Vec3 cameraPos = camera == null ? null : camera.m_90583_();
        Vector3f rootPos = root.getTranslation(new Vector3f());
        Quaternionf cameraRot = camera == null ? null : camera.m_253121_();
        boolean shaderPackInUse = isShaderPackInUse();
        Vec3 resolved = releasePointFromRenderSpace(cameraPos, rootPos, cameraRot, shaderPackInUse);
        if (resolved == null || !isFinite(resolved)) {
            resolved = cameraSpaceToWorld(client, rootPos, arm, fallback);
        }
        if (resolved != null && isFinite(resolved)) {
            return resolved;
        }
        return fallback == null ? Vec3.f_82478_ : fallback;
    }

    /**
     * Copy of the ghost offset for the given arm.
     */
    private static Vector3f ghostAnchorRenderOffsetForArm(HumanoidArm arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        if (arm == HumanoidArm.LEFT) {
            // The offset is given for the right arm; mirror the camera-X axis for the left.
            out.x = -out.x;
        }
        return out;
    }

	/**
	 * The ghost offset, rotated by the camera when no shader pack is active.
	 */
	private static Vector3f ghostReleaseOffsetForRenderPos(HumanoidArm arm, Quaternionf cameraRot, boolean shaderPackInUse) {
		Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
		if (raw == null) {
			return new Vector3f();
		}
		Vector3f out = new Vector3f(raw);
		if (!shaderPackInUse && cameraRot != null) {
			out.rotate(cameraRot);
		}
		return out;
	}

	/**
	 * Translation of the ghost root, or the render root, in render space; null when neither exists
	 * or the value is non-finite.
	 */
	private static Vector3f resolveRenderRootRenderDelta(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
		if (root == null) {
			root = RENDER_ROOT.get(arm);
		}
		if (root == null) {
			return null;
		}
		Vector3f t = root.getTranslation(new Vector3f());
		return Float.isFinite(t.x) && Float.isFinite(t.y) && Float.isFinite(t.z) ? t : null;
	}

	/**
	 * Rotates a camera-space direction into world axes; null without a camera or rotation.
	 */
	private static Vec3 cameraSpaceDirectionToWorld(Minecraft client, Vector3f cameraSpaceDir, HumanoidArm arm, Vec3 fallback) {
		if (client == null || client.f_91063_ == null || cameraSpaceDir == null) {
			return null;
		}
		Camera camera = client.f_91063_.m_109153_();
		if (camera == null) {
			return null;
		}
		Quaternionf rotation = camera.m_253121_();
		if (rotation == null) {
			return null;
		}
		Vector3f worldOffset = transformByCalibration(cameraSpaceDir, camera, arm, fallback);
		return new Vec3(worldOffset.x, worldOffset.y, worldOffset.z);
	}

	/**
	 * Fresh inverse of the root from resolveSimulationRootMatrix, or a copy of the stored inverse
	 * when no root is found.
	 */
	private static Matrix4f resolveSimulationRootInv(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f exact = resolveSimulationRootMatrix(arm);
		if (exact != null) {
			return new Matrix4f(exact).invert();
		}
		Matrix4f inv = RENDER_ROOT_INV.get(arm);
		return inv == null ? null : new Matrix4f(inv);
	}

	/**
	 * The ghost root when set, else the render root; the stored instance is returned, not a copy,
	 * so callers copy before changing it.
	 */
	private static Matrix4f resolveSimulationRootMatrix(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f exact = EXACT_INHAND_GHOST_ROOT.get(arm);
		if (exact != null) {
			return exact;
		}
		return RENDER_ROOT.get(arm);
	}

	private static Vec3 projectRenderVectorToSimulationSpace(HumanoidArm arm, Vector3f renderVector) {
		if (arm == null || renderVector == null) {
			return null;
		}
		Matrix4f root = resolveSimulationRootMatrix(arm);
		if (root == null) {
			return null;
		}
		Vector3f axisX = transformAxis(root, 1.0F, 0.0F, 0.0F);
		Vector3f axisY = transformAxis(root, 0.0F, 1.0F, 0.0F);
		Vector3f axisZ = transformAxis(root, 0.0F, 0.0F, 1.0F);
		if (!normalizeAxisVector(axisX) || !normalizeAxisVector(axisY) || !normalizeAxisVector(axisZ)) {
			return null;
		}
		// Inverse of M=diag(-1,1,-1)*R => V = M^-1*R^T*W = M*R^T*W.
		float x = -renderVector.dot(axisX);
		float y = renderVector.dot(axisY);
		float z = -renderVector.dot(axisZ);
		return new Vec3(x, y, z);
	}

	private static Vector3f transformAxis(Matrix4f matrix, float x, float y, float z) {
		Vector4f out = new Vector4f(x, y, z, 0.0F);
		matrix.transform(out);
		return new Vector3f(out.x, out.y, out.z);
	}

	private static boolean normalizeAxisVector(Vector3f axis) {
		if (axis == null) {
			return false;
		}
		float lenSq = axis.lengthSquared();
		if (!Float.isFinite(lenSq) || lenSq <= 1.0E-8F) {
			return false;
		}
		axis.mul(org.joml.Math.invsqrt(lenSq));
		return Float.isFinite(axis.x) && Float.isFinite(axis.y) && Float.isFinite(axis.z);
	}

	/**
	 * Rotates by the camera; without a camera or rotation the vector is copied unchanged.
	 */
	private static Vector3f transformByCalibration(Vector3f source, Camera camera, HumanoidArm arm, Vec3 fallback) {
		if (source == null) {
			return new Vector3f();
		}
		final Quaternionf rotation;
		rotation = camera == null ? null : camera.m_253121_();
		if (camera == null || rotation == null) {
			// Without a camera rotation the direction is returned unrotated.
			return new Vector3f(source);
		}
		return new Vector3f(source).rotate(rotation);
	}

	/**
	 * Null counts as not finite.
	 */
	private static boolean isFinite(Vec3 vec) {
		if (vec == null) {
			return false;
		}
		return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
	}

	/**
	 * Null counts as not finite.
	 */
	private static boolean isFinite(Vector3f vec) {
		if (vec == null) {
			return false;
		}
		return Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z);
	}

	private static boolean isShaderPackInUse() {
		return IrisShaderPackCompat.isShaderPackInUse();
	}

	/**
	 * With a shader pack the standard type from RenderType.m_234338_ is used; otherwise the cached
	 * custom overlay.
	 */
	private static RenderType emissiveOverlayRenderType(ResourceLocation texture, boolean shaderPackInUse, boolean blur, boolean clamp) {
		if (shaderPackInUse) {
			return RenderType.m_234338_(texture);
		}
		return particleEmissiveOverlay(texture, blur, clamp);
	}

	/**
	 * Cached per texture and clamp; when reflection fails, RenderType.m_110473_ for the texture is
	 * built and cached in its place so the failure is not retried.
	 */
	private static RenderType baseParticleRenderType(ResourceLocation texture, boolean clamp) {
		ParticleBaseKey key = new ParticleBaseKey(texture, clamp);
		RenderType cached = PARTICLE_BASE_TYPES.get(key);
		if (cached != null) {
			return cached;
		}
		RenderType created = tryCreateParticleBaseRenderType(texture, clamp);
		if (created == null) {
			created = RenderType.m_110473_(texture);
		}
		PARTICLE_BASE_TYPES.put(key, created);
		return created;
	}

	/**
	 * Cached per texture, blur and clamp; when reflection fails, RenderType.m_234338_ for the
	 * texture is cached in its place.
	 */
	private static RenderType particleEmissiveOverlay(ResourceLocation texture, boolean blur, boolean clamp) {
		ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
		RenderType cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
		if (cached != null) {
			return cached;
		}
		RenderType created = tryCreateParticleEmissiveOverlay(texture, blur, clamp);
		if (created == null) {
			created = RenderType.m_234338_(texture);
		}
		PARTICLE_EMISSIVE_OVERLAY_TYPES.put(key, created);
		return created;
	}

	/**
	 * Any failure while adjusting sampling is swallowed and drawing continues with the texture as
	 * it is.
	 */
	private static void configureParticleTextureSampling(Minecraft client, ResourceLocation texture, boolean blur, boolean mipmap) {
		if (client == null || texture == null) {
			return;
		}
		try {
			AbstractTexture abstractTexture = client.m_91097_().m_118506_(texture);
			if (abstractTexture != null) {
				abstractTexture.m_117960_(blur, mipmap);
			}
		} catch (Throwable ignored) {
			// Sampling setup is best-effort; failures are ignored.
		}
	}

	/**
	 * Looks up a sprite in the particle engine's atlas for textures whose path contains
	 * /textures/particles/; the missing-texture sprite counts as not found.
	 */
	private static TextureAtlasSprite resolveStandaloneParticleAtlasSprite(Minecraft client, ResourceLocation texture) {
		ResourceLocation spriteId = mapStandaloneParticleTextureToAtlasSprite(texture);
		if (client == null || client.f_91061_ == null || spriteId == null) {
			return null;
		}
		try {
			ParticleEngineAccessor accessor = (ParticleEngineAccessor) client.f_91061_;
			TextureAtlas atlas = accessor.punchy$getTextureAtlas();
			if (atlas == null) {
				return null;
			}
			TextureAtlasSprite missing = atlas.m_118316_(MissingTextureAtlasSprite.m_118071_());
			TextureAtlasSprite sprite = atlas.m_118316_(spriteId);
			if (sprite == null || sprite == missing) {
				return null;
			}
			return sprite;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Example: mod:models/textures/particles/fx/spark.png maps to mod:punchy_mp_fx_spark.png. A
	 * path that starts with textures/particles/ has no slash before it and maps to null.
	 */
	private static ResourceLocation mapStandaloneParticleTextureToAtlasSprite(ResourceLocation texture) {
		if (texture == null) {
			return null;
		}
		String namespace = texture.m_135827_();
		String path = texture.m_135815_();
		String marker = "/textures/particles/";
		int idx = path.lastIndexOf(marker);
		if (idx < 0) {
			return null;
		}
		String name = path.substring(idx + marker.length());
		if (name.isBlank()) {
			return null;
		}
		String normalized = name.replace('/', '_').toLowerCase(Locale.ROOT);
		return ResourceLocationCompat.fromNamespaceAndPath(namespace, "punchy_mp_" + normalized);
	}

	/**
	 * Builds a custom render type by reflection over RenderType's composite state builder: the
	 * texture with the blur flag, a texturing state that sets the wrap mode, and either the eyes
	 * shader with additive blending (blur) or the translucent emissive shader with translucency,
	 * no culling and overlay. Any reflective failure returns null and the caller falls back.
	 */
	private static RenderType tryCreateParticleEmissiveOverlay(ResourceLocation texture, boolean blur, boolean clamp) {
		try {
			Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
			Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
			builderMethod.setAccessible(true);
			Object builder = builderMethod.invoke(null);
			Class<?> builderClass = builder.getClass();

			Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
			Class<?> textureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TextureStateShard");
			Class<?> texturingStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TexturingStateShard");
			Class<?> shaderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$ShaderStateShard");
			Class<?> transparencyStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TransparencyStateShard");
			Class<?> cullStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$CullStateShard");
			Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
			Class<?> writeMaskStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$WriteMaskStateShard");

			Constructor<?> textureCtor = textureStateClass.getDeclaredConstructor(ResourceLocation.class, boolean.class, boolean.class);
			textureCtor.setAccessible(true);
			Object textureState = textureCtor.newInstance(texture, blur, blur);
			Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
			setTextureState.setAccessible(true);
			builder = setTextureState.invoke(builder, textureState);

			// Sets the texture wrap mode (clamp to edge or repeat) when the render type is set up.
			Constructor<?> texturingCtor = texturingStateClass.getDeclaredConstructor(String.class, Runnable.class, Runnable.class);
			texturingCtor.setAccessible(true);
			Object texturingState = texturingCtor.newInstance(
					"punchy_particle_texture_wrap",
					(Runnable) () -> {
						GlStateManager._texParameter(3553, 10242, clamp ? 33071 : 10497);
						GlStateManager._texParameter(3553, 10243, clamp ? 33071 : 10497);
					},
					(Runnable) () -> {
					}
			);
			Method setTexturingState = builderClass.getDeclaredMethod("setTexturingState", texturingStateClass);
			setTexturingState.setAccessible(true);
			builder = setTexturingState.invoke(builder, texturingState);

			Object shaderState = getRenderStateShardField(blur ? "RENDERTYPE_EYES_SHADER" : "RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER");
			if (shaderState != null) {
				Method setShaderState = builderClass.getDeclaredMethod("setShaderState", shaderStateClass);
				setShaderState.setAccessible(true);
				builder = setShaderState.invoke(builder, shaderState);
			}

			Object transparencyState = getRenderStateShardField(blur ? "ADDITIVE_TRANSPARENCY" : "TRANSLUCENT_TRANSPARENCY");
			if (transparencyState != null) {
				Method setTransparencyState = builderClass.getDeclaredMethod("setTransparencyState", transparencyStateClass);
				setTransparencyState.setAccessible(true);
				builder = setTransparencyState.invoke(builder, transparencyState);
			}

			Object cullState = !blur ? getRenderStateShardField("NO_CULL") : null;
			if (cullState != null) {
				Method setCullState = builderClass.getDeclaredMethod("setCullState", cullStateClass);
				setCullState.setAccessible(true);
				builder = setCullState.invoke(builder, cullState);
			}

			Object writeMaskState = getRenderStateShardField("COLOR_WRITE");
			if (writeMaskState != null) {
				Method setWriteMaskState = builderClass.getDeclaredMethod("setWriteMaskState", writeMaskStateClass);
				setWriteMaskState.setAccessible(true);
				builder = setWriteMaskState.invoke(builder, writeMaskState);
			}

			Object overlayState = !blur ? getRenderStateShardField("OVERLAY") : null;
			if (overlayState != null) {
				Method setOverlayState = builderClass.getDeclaredMethod("setOverlayState", overlayStateClass);
				setOverlayState.setAccessible(true);
				builder = setOverlayState.invoke(builder, overlayState);
			}

			Method createCompositeState = builderClass.getDeclaredMethod("createCompositeState", boolean.class);
			createCompositeState.setAccessible(true);
			Object compositeState = createCompositeState.invoke(builder, !blur);

			Method create = RenderType.class.getDeclaredMethod(
					"create",
					String.class,
					VertexFormat.class,
					VertexFormat.Mode.class,
					int.class,
					boolean.class,
					boolean.class,
					compositeStateClass
			);
			create.setAccessible(true);

			Object renderType = create.invoke(
					null,
					blur ? "punchy_particle_emissive_blur" : "punchy_particle_emissive_overlay",
					DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.QUADS,
					1536,
					!blur,
					true,
					compositeState
			);
			return renderType instanceof RenderType value ? value : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Builds the base render type the same way: unblurred texture, wrap mode, the translucent-cull
	 * shader (or translucent as fallback), translucency, no culling, lightmap, overlay and
	 * view-offset layering. Any failure returns null.
	 */
	private static RenderType tryCreateParticleBaseRenderType(ResourceLocation texture, boolean clamp) {
		try {
			Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
			Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
			builderMethod.setAccessible(true);
			Object builder = builderMethod.invoke(null);
			Class<?> builderClass = builder.getClass();

			Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
			Class<?> textureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TextureStateShard");
			Class<?> texturingStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TexturingStateShard");
			Class<?> shaderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$ShaderStateShard");
			Class<?> transparencyStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TransparencyStateShard");
			Class<?> cullStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$CullStateShard");
			Class<?> lightmapStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LightmapStateShard");
			Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
			Class<?> writeMaskStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$WriteMaskStateShard");
			Class<?> layeringStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LayeringStateShard");

			Constructor<?> textureCtor = textureStateClass.getDeclaredConstructor(ResourceLocation.class, boolean.class, boolean.class);
			textureCtor.setAccessible(true);
			Object textureState = textureCtor.newInstance(texture, false, false);
			Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
			setTextureState.setAccessible(true);
			builder = setTextureState.invoke(builder, textureState);

			Constructor<?> texturingCtor = texturingStateClass.getDeclaredConstructor(String.class, Runnable.class, Runnable.class);
			texturingCtor.setAccessible(true);
			Object texturingState = texturingCtor.newInstance(
					"punchy_particle_base_wrap",
					(Runnable) () -> {
						GlStateManager._texParameter(3553, 10242, clamp ? 33071 : 10497);
						GlStateManager._texParameter(3553, 10243, clamp ? 33071 : 10497);
					},
					(Runnable) () -> {
					}
			);
			Method setTexturingState = builderClass.getDeclaredMethod("setTexturingState", texturingStateClass);
			setTexturingState.setAccessible(true);
			builder = setTexturingState.invoke(builder, texturingState);

			Object shaderState = getRenderStateShardField("RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER");
			if (shaderState == null) {
				shaderState = getRenderStateShardField("RENDERTYPE_ENTITY_TRANSLUCENT_SHADER");
			}
			if (shaderState != null) {
				Method setShaderState = builderClass.getDeclaredMethod("setShaderState", shaderStateClass);
				setShaderState.setAccessible(true);
				builder = setShaderState.invoke(builder, shaderState);
			}

			Object transparencyState = getRenderStateShardField("TRANSLUCENT_TRANSPARENCY");
			if (transparencyState != null) {
				Method setTransparencyState = builderClass.getDeclaredMethod("setTransparencyState", transparencyStateClass);
				setTransparencyState.setAccessible(true);
				builder = setTransparencyState.invoke(builder, transparencyState);
			}

			Object cullState = getRenderStateShardField("NO_CULL");
			if (cullState != null) {
				Method setCullState = builderClass.getDeclaredMethod("setCullState", cullStateClass);
				setCullState.setAccessible(true);
				builder = setCullState.invoke(builder, cullState);
			}

			Object lightmapState = getRenderStateShardField("LIGHTMAP");
			if (lightmapState != null) {
				Method setLightmapState = builderClass.getDeclaredMethod("setLightmapState", lightmapStateClass);
				setLightmapState.setAccessible(true);
				builder = setLightmapState.invoke(builder, lightmapState);
			}

			Object overlayState = getRenderStateShardField("OVERLAY");
			if (overlayState != null) {
				Method setOverlayState = builderClass.getDeclaredMethod("setOverlayState", overlayStateClass);
				setOverlayState.setAccessible(true);
				builder = setOverlayState.invoke(builder, overlayState);
			}

			Object layeringState = getRenderStateShardField("VIEW_OFFSET_Z_LAYERING");
			if (layeringState != null) {
				Method setLayeringState = builderClass.getDeclaredMethod("setLayeringState", layeringStateClass);
				setLayeringState.setAccessible(true);
				builder = setLayeringState.invoke(builder, layeringState);
			}

			Object writeMaskState = getRenderStateShardField("COLOR_WRITE");
			if (writeMaskState != null) {
				Method setWriteMaskState = builderClass.getDeclaredMethod("setWriteMaskState", writeMaskStateClass);
				setWriteMaskState.setAccessible(true);
				builder = setWriteMaskState.invoke(builder, writeMaskState);
			}

			Method createCompositeState = builderClass.getDeclaredMethod("createCompositeState", boolean.class);
			createCompositeState.setAccessible(true);
			Object compositeState = createCompositeState.invoke(builder, true);

			Method create = RenderType.class.getDeclaredMethod(
					"create",
					String.class,
					VertexFormat.class,
					VertexFormat.Mode.class,
					int.class,
					boolean.class,
					boolean.class,
					compositeStateClass
			);
			create.setAccessible(true);
			Object renderType = create.invoke(
					null,
					"punchy_particle_base_overlay",
					DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.QUADS,
					1536,
					true,
					true,
					compositeState
			);
			return renderType instanceof RenderType value ? value : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Reads a static field of RenderStateShard by name; null when it is missing or cannot be read.
	 */
	private static Object getRenderStateShardField(String fieldName) {
		try {
			Class<?> renderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard");
			Field field = renderStateClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

  // Emission 0..15 maps linearly to 0..1; anything above is capped at full intensity.
  private static float emissionToBaseIntensity(int emission) {
    // Example: emission 6 gives 0.4 and emission 30 gives 1.0.
    if (emission <= 0) {
      return 0.0F;
    }
    if (emission <= 15) {
      return emission / 15.0F;
    }
    return 1.0F;
  }

  // Emission beyond 15 (up to 100) adds extra glow in the 0..1 range.
  private static float emissionToExtraGlow(int emission) {
    // Example: emission 57 gives 42 / 85 ≈ 0.49 and emission 100 gives 1.0.
    if (emission <= 15) {
      return 0.0F;
    }
    return Math.min(1.0F, (emission - 15) / 85.0F);
  }

  // Averages the lengths of the three basis vectors as an approximate uniform scale.
  private static float estimateUniformScale(Matrix4f matrix) {
    if (matrix == null) {
      return 1.0F;
    }
    Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
    Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
    Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
    float sx = x.length();
    float sy = y.length();
    float sz = z.length();
    return Math.max(0.0001F, (sx + sy + sz) / 3.0F);
  }

  /**
   * Exact name first, then a case-insensitive match, then, for requests containing 'grip' or
   * 'item', the first key in map order containing that word and the arm's side ('right' or
   * 'left'). Example: 'grip' for the left arm can pick 'left_grip'.
   */
  private static String resolveRenderBoneName(Map<String, Matrix4f> renderBoneTransforms, String requested, HumanoidArm arm) {
    if (renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
      return null;
    }
    if (requested == null || requested.isBlank()) {
      return null;
    }
    if (renderBoneTransforms.containsKey(requested)) {
      return requested;
    }
    String lowered = requested.toLowerCase(Locale.ROOT);
    for (String key : renderBoneTransforms.keySet()) {
      if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
        return key;
      }
    }
    if (lowered.contains("grip")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : renderBoneTransforms.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("grip") && n.contains(side)) {
          return key;
        }
      }
    }
    if (lowered.contains("item")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : renderBoneTransforms.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("item") && n.contains(side)) {
          return key;
        }
      }
    }
    return null;
  }

  /**
   * Same lookup over ModelPart names.
   */
  private static String resolveBoneName(Map<String, ModelPart> parts, String requested, HumanoidArm arm) {
    if (requested == null || requested.isBlank()) {
      return null;
    }
    if (parts.containsKey(requested)) {
      return requested;
    }
    String lowered = requested.toLowerCase(Locale.ROOT);
    for (String key : parts.keySet()) {
      if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
        return key;
      }
    }
    if (lowered.contains("grip")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : parts.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("grip") && n.contains(side)) {
          return key;
        }
      }
    }
    if (lowered.contains("item")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : parts.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("item") && n.contains(side)) {
          return key;
        }
      }
    }
    return null;
  }

  /**
   * Composes a bone's local matrix with its ancestors'. The hierarchy is rebuilt from each part's
   * children through ModelPartAccessor; a child whose name is not a key is matched by object
   * identity to whichever key holds that part.
   */
  private static Matrix4f computeBoneWorld(Map<String, ModelPart> parts, String boneName) {
    if (parts == null || boneName == null) {
      return null;
    }
    IdentityHashMap<ModelPart, String> reverse = new IdentityHashMap<>();
    for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      reverse.put(entry.getValue(), entry.getKey());
    }
    // Rebuild the parent/child hierarchy, matching children by name or by part identity.
    HashMap<String, String> parentByChild = new HashMap<>();
    for (Map.Entry entry : parts.entrySet()) {
      String parentName = (String)entry.getKey();
      ModelPart parentPart = (ModelPart)entry.getValue();
      if (parentPart == null || !(parentPart instanceof ModelPartAccessor)) {
        continue;
      }
      ModelPartAccessor accessor = (ModelPartAccessor)parentPart;
      Iterator childIter = accessor.punchy$getChildren().entrySet().iterator();
      while (childIter.hasNext()) {
        Map.Entry child = (Map.Entry)childIter.next();
        String childName = (String)child.getKey();
        String byIdentity;
        if (!parts.containsKey(childName) && (byIdentity = reverse.get(child.getValue())) != null) {
          childName = byIdentity;
        }
        if (!parts.containsKey(childName)) {
          continue;
        }
        parentByChild.put(childName, parentName);
      }
    }
    HashMap<String, Matrix4f> cache = new HashMap<>();
    return ModelPartsParticleSystem.computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
  }

  /**
   * Parent matrices are computed once per call and cached as copies; a part listed as its own
   * parent stops the recursion there.
   */
  private static Matrix4f computeBoneWorldRecursive(Map<String, ModelPart> parts, Map<String, String> parentByChild, String boneName, Map<String, Matrix4f> cache) {
    Matrix4f cached = cache.get(boneName);
    if (cached != null) {
      return new Matrix4f(cached);
    }
    ModelPart part = parts.get(boneName);
    if (part == null) {
      return null;
    }
    Matrix4f local = ModelPartMath.getLocalMatrix(part);
    String parent = parentByChild.get(boneName);
    Matrix4f parentWorld;
    Matrix4f world = parent != null && !parent.equals(boneName)
        ? (parentWorld = ModelPartsParticleSystem.computeBoneWorldRecursive(parts, parentByChild, parent, cache)) != null ? new Matrix4f(parentWorld).mul(local) : local
        : local;
    cache.put(boneName, new Matrix4f(world));
    return world;
  }

  private static float resolveEmitDurationSeconds(ParticleScriptSpec spec, AnimationClip clip, float timelineTime) {
    if (spec == null || spec.ratePerSecond <= 0.0f) {
      return 0.0f;
    }
    if (spec.emitFullAnimation && clip != null && clip.getLength() > 0.0001f) {
      return clip.getLength();
    }
    if (spec.emitForSeconds > 0.0f) {
      return spec.emitForSeconds;
    }
    if (clip == null) {
      return 0.0f;
    }
    float length = clip.getLength();
    if (length <= 0.0001f) {
      return 0.0f;
    }
    float keyTime = Mth.m_14036_(timelineTime, 0.0f, length);
    float remaining = length - keyTime;
    if (remaining <= 0.0001f && clip.isLoop()) {
      remaining = length;
    }
    return Math.max(0.0f, remaining);
  }

  /**
   * Looks the id up in the particle type registry; a type that is also ParticleOptions is
   * returned, anything else yields ParticleTypes.f_123797_.
   */
  private static ParticleOptions resolveParticle(String typeId) {
    ResourceLocation id;
    ParticleType<?> type;
    if (typeId != null && !typeId.isBlank() && (id = ResourceLocation.m_135820_(typeId.trim())) != null && (type = BuiltInRegistries.f_257034_.m_6612_(id).orElse(null)) instanceof ParticleOptions) {
      ParticleOptions options = (ParticleOptions)type;
      return options;
    }
    return ParticleTypes.f_123797_;
  }

  /**
   * Parses particle(key=value, ...): keys are lowercased, values trimmed, unknown keys ignored,
   * and later keys override earlier ones. Numbers are bounded to per-key ranges, and vectors use
   * x:y:z because commas separate pairs. Example: particle(type=minecraft:flame, count=5,
   * velocity=0:0.1:0) gives count 5 and velocity (0, 0.1, 0).
   */
  private static ParticleScriptSpec parseParticleSpec(String effect) {
    if (effect == null || effect.isBlank()) {
      return null;
    }
    String normalized = effect.trim();
    if (!normalized.startsWith("particle(") || !normalized.endsWith(")")) {
      return null;
    }
    String body = normalized.substring("particle(".length(), normalized.length() - 1).trim();
    if (body.isEmpty()) {
      return null;
    }
    ParticleScriptSpec spec = new ParticleScriptSpec();
    String[] tokens = body.split(",");
    for (String token : tokens) {
      String kv = token.trim();
      int eq = kv.indexOf('=');
      // Example: 'count=' and '=5' are dropped, while 'a=b=c' gives key a and value b=c.
      if (kv.isEmpty() || eq <= 0 || eq >= kv.length() - 1) continue;
      String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
      String value = kv.substring(eq + 1).trim();
      switch (key) {
        case "type": {
          spec.typeId = value;
          break;
        }
        case "bone": {
          spec.boneName = value;
          break;
        }
        case "target":
        case "emit_target": {
          ModelPartsParticleSystem.applyTargetToken(spec, value);
          break;
        }
        case "target_type":
        case "emit_target_type": {
          spec.targetType = ModelPartsParticleSystem.normalizeTargetType(value, spec.targetType);
          break;
        }
        case "count":
        case "burst": {
          spec.count = ModelPartsParticleSystem.clampInt(ModelPartsParticleSystem.parseInt(value, spec.count), 0, MAX_PARTICLES_PER_EVENT);
          break;
        }
        case "chance": {
          spec.chance = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.chance), 0.0f, 1.0f);
          break;
        }
        case "offset": {
          spec.offset = ModelPartsParticleSystem.parseVec3(value, spec.offset);
          break;
        }
        case "spread": {
          spec.spread = ModelPartsParticleSystem.parseVec3(value, spec.spread);
          break;
        }
        case "velocity": {
          spec.velocity = ModelPartsParticleSystem.parseVec3(value, spec.velocity);
          break;
        }
        case "ease": {
          spec.ease = value.toLowerCase(Locale.ROOT);
          break;
        }
        case "t": {
          spec.t = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.t), 0.0f, 1.0f);
          break;
        }
        case "emit_for":
        case "duration": {
          spec.emitForSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.emitForSeconds), 0.0f, 30.0f);
          break;
        }
        case "rate":
        case "rate_per_sec":
        case "pps": {
          spec.ratePerSecond = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.ratePerSecond), 0.0f, 120.0f);
          break;
        }
        case "emit_interval":
        case "emit_every_seconds":
        case "interval_seconds":
        case "spawn_every_seconds": {
          spec.emitIntervalSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.emitIntervalSeconds), 0.0f, 60.0f);
          break;
        }
        case "emit_ease": {
          spec.emitEase = value.toLowerCase(Locale.ROOT);
          break;
        }
        case "emit_full_anim":
        case "emit_full_animation":
        case "full_anim":
        case "full_animation": {
          spec.emitFullAnimation = ModelPartsParticleSystem.parseBoolean(value, spec.emitFullAnimation);
          break;
        }
        case "life":
        case "lifetime": {
          spec.lifetimeSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.lifetimeSeconds), 0.05f, 60.0f);
          break;
        }
        case "size": {
          spec.sizeStart = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.sizeStart), 0.001f, 2.0f);
          break;
        }
        case "size_end": {
          spec.sizeEnd = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.sizeEnd), 0.0f, 2.0f);
          break;
        }
        case "alpha": {
          spec.alphaStart = ModelPartsParticleSystem.parseNormalizedAlpha(value, spec.alphaStart);
          break;
        }
        case "alpha_end": {
          spec.alphaEnd = ModelPartsParticleSystem.parseNormalizedAlpha(value, spec.alphaEnd);
          break;
        }
        case "drag": {
          spec.drag = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.drag), 0.0f, 1.2f);
          break;
        }
        case "gravity": {
          spec.gravity = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.gravity), -2.0f, 2.0f);
          break;
        }
        case "fullbright":
        case "full_bright": {
          spec.fullBright = ModelPartsParticleSystem.parseBoolean(value, spec.fullBright);
          spec.fullBrightExplicit = true;
          break;
        }
        case "full_day_light":
        case "fulldaylight":
        case "day_fullbright":
        case "daylight_fullbright": {
          spec.fullDayLight = ModelPartsParticleSystem.parseBoolean(value, spec.fullDayLight);
          break;
        }
        case "blur_glow_at_dark":
        case "bright_at_dark":
        case "dark_bright":
        case "bright_in_dark":
        case "bright_at_night":
        case "night_bright":
        case "full_night_light":
        case "night_fullbright": {
          spec.brightAtDark = ModelPartsParticleSystem.parseBoolean(value, spec.brightAtDark);
          // bright_at_dark switches full-bright off unless full_bright was given explicitly;
          // applyParticleVisualDefaults repeats this, so the order of the two keys does not
          // matter.
          if (!spec.brightAtDark || spec.fullBrightExplicit) break;
          spec.fullBright = false;
          break;
        }
        case "glow_target_menu": {
          spec.glowTargetMenu = ModelPartsParticleSystem.parseBoolean(value, spec.glowTargetMenu);
          break;
        }
        case "light_percent":
        case "light_pct":
        case "light":
        case "brightness_percent": {
          spec.lightPercent = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.lightPercent), 0.0f, 100.0f);
          spec.lightPercentExplicit = true;
          break;
        }
        case "emissive_strength":
        case "emission_strength":
        case "emissive":
        case "strength": {
          spec.emissiveStrength = ModelPartsParticleSystem.clampInt(ModelPartsParticleSystem.parseInt(value, spec.emissiveStrength), 0, 100);
          spec.emissiveStrengthExplicit = true;
          break;
        }
        case "emissive_blur":
        case "emission_blur":
        case "blur": {
          spec.emissiveBlur = ModelPartsParticleSystem.parseBoolean(value, spec.emissiveBlur);
          break;
        }
        case "emissive_clamp":
        case "emission_clamp":
        case "clamp": {
          spec.emissiveClamp = ModelPartsParticleSystem.parseBoolean(value, spec.emissiveClamp);
          break;
        }
        case "tint":
        case "color":
        case "rgb": {
          spec.tint = ModelPartsParticleSystem.parseColorVec3(value, spec.tint);
          break;
        }
        case "texture": {
          spec.textureId = value;
          break;
        }
        case "offset_space":
        case "space_offset": {
          spec.offsetSpace = value;
          break;
        }
        case "velocity_space":
        case "space_velocity":
        case "vel_space": {
          spec.velocitySpace = value;
          break;
        }
        case "ignore_model_rotation_for_emit":
        case "ignore_model_rotation":
        case "emit_ignore_model_rotation":
        case "no_model_rot_emit": {
          spec.ignoreModelRotationForEmissionPoint = ModelPartsParticleSystem.parseBoolean(value, spec.ignoreModelRotationForEmissionPoint);
          break;
        }
        case "synthetic_world_local":
        case "fake_world_local":
        case "pseudo_world_local": {
          spec.syntheticWorldLocal = ModelPartsParticleSystem.parseBoolean(value, spec.syntheticWorldLocal);
          break;
        }
        case "world_preview_behind_local":
        case "world_layer_behind_local":
        case "world_behind_local":
        case "release_preview_layer": {
          spec.worldPreviewBehindLocal = ModelPartsParticleSystem.parseBoolean(value, spec.worldPreviewBehindLocal);
          break;
        }
        case "world_preview_bias":
        case "world_layer_bias":
        case "behind_local_bias":
        case "release_preview_bias": {
          spec.worldPreviewBehindLocalBias = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.worldPreviewBehindLocalBias), 0.0f, 0.05f);
          break;
        }
        case "lock_in_model":
        case "lock_model":
        case "locked_in_model":
        case "pin_in_model":
        case "pinned_in_model": {
          spec.lockInModel = ModelPartsParticleSystem.parseBoolean(value, spec.lockInModel);
          break;
        }
        case "motion":
        case "movement":
        case "motion_mode": {
          spec.motionMode = ModelPartsParticleSystem.parseMotionMode(value, spec.motionMode);
          break;
        }
        case "motion_space":
        case "orbit_space": {
          spec.motionSpace = ModelPartsParticleSystem.normalizeSpace(value, false);
          break;
        }
        case "orbit_radius":
        case "radius": {
          spec.orbitRadius = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.orbitRadius), 0.0f, 4.0f);
          break;
        }
        case "orbit_speed":
        case "angular_speed": {
          spec.orbitSpeed = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.orbitSpeed), -20.0f, 20.0f);
          break;
        }
        case "orbit_axis":
        case "axis": {
          spec.orbitAxis = ModelPartsParticleSystem.parseVec3(value, spec.orbitAxis);
          break;
        }
        case "orbit_phase":
        case "phase": {
          spec.orbitPhaseDegrees = ModelPartsParticleSystem.parseFloat(value, spec.orbitPhaseDegrees);
          break;
        }
        case "orbit_center":
        case "center_offset":
        case "motion_center": {
          spec.orbitCenterOffset = ModelPartsParticleSystem.parseVec3(value, spec.orbitCenterOffset);
          break;
        }
        case "block_face":
        case "emit_face":
        case "mining_face":
        case "face": {
          spec.blockFaceSelector = ModelPartsParticleSystem.normalizeBlockFaceSelector(value, spec.blockFaceSelector);
          break;
        }
        case "trigger_block":
        case "trigger_blocks":
        case "block":
        case "blocks":
        case "mining_block":
        case "mining_blocks": {
          spec.triggerBlockIds = ModelPartsParticleSystem.parseNameSet(value);
          break;
        }
        case "trigger_block_state":
        case "block_state":
        case "mining_block_state": {
          spec.triggerBlockState = ModelPartsParticleSystem.parseBlockStateRequirements(value);
          break;
        }
        case "face_region":
        case "face_bounds":
        case "surface":
        case "surface_region":
        case "surface_bounds": {
          ModelPartsParticleSystem.applyFaceRegion(spec, value);
          break;
        }
        case "trigger_jump":
        case "jump": {
          spec.triggerJump = ModelPartsParticleSystem.parseBoolean(value, spec.triggerJump);
          break;
        }
        case "trigger_landing":
        case "landing": {
          spec.triggerLanding = ModelPartsParticleSystem.parseBoolean(value, spec.triggerLanding);
          break;
        }
        case "trigger_walking":
        case "walking":
        case "walkgin": {
          spec.triggerWalking = ModelPartsParticleSystem.parseBoolean(value, spec.triggerWalking);
          break;
        }
        case "trigger_sprinting":
        case "sprinting": {
          spec.triggerSprinting = ModelPartsParticleSystem.parseBoolean(value, spec.triggerSprinting);
          break;
        }
        case "trigger_swimming":
        case "swimming":
        case "swiming": {
          spec.triggerSwimming = ModelPartsParticleSystem.parseBoolean(value, spec.triggerSwimming);
          break;
        }
        case "trigger_falling":
        case "falling": {
          spec.triggerFalling = ModelPartsParticleSystem.parseBoolean(value, spec.triggerFalling);
          break;
        }
        case "trigger_falling_min_blocks":
        case "falling_min_blocks":
        case "min_fall_blocks":
        case "min_blocks": {
          spec.triggerFallingMinBlocks = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.triggerFallingMinBlocks), 0.0f, 512.0f);
          break;
        }
        case "trigger_attacking":
        case "attacking":
        case "attack": {
          spec.triggerAttacking = ModelPartsParticleSystem.parseBoolean(value, spec.triggerAttacking);
          break;
        }
        case "trigger_use_item":
        case "trigger_useitem":
        case "use_item":
        case "useitem": {
          spec.triggerUseItem = ModelPartsParticleSystem.parseBoolean(value, spec.triggerUseItem);
          break;
        }
        case "trigger_mining":
        case "mining": {
          spec.triggerMining = ModelPartsParticleSystem.parseBoolean(value, spec.triggerMining);
          break;
        }
        case "on_animation_name":
        case "trigger_animation_name":
        case "animation_name": {
          spec.triggerAnimationName = value;
          break;
        }
        case "on_animation_timecode":
        case "trigger_animation_timecode":
        case "animation_timecode":
        case "timecode": {
          spec.triggerAnimationTimecode = Math.max(0.0F, ModelPartsParticleSystem.parseFloat(value, spec.triggerAnimationTimecode));
          break;
        }
        case "on_animation":
        case "trigger_on_animation": {
          ModelPartsParticleSystem.applyOnAnimationToken(spec, value);
          break;
        }
        case "trigger_biomes":
        case "biome_names":
        case "biomes":
        case "trigger_biome":
        case "biome": {
          spec.triggerBiomeNames = ModelPartsParticleSystem.parseNameSet(value);
          break;
        }
        case "trigger_mode":
        case "trigger_logic":
        case "triggers_mode":
        case "triggers_logic": {
          // Any other value, including 'all', leaves every trigger required.
          spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
        }
      }
    }
    // These three are fixed whatever the script says.
    spec.projectionMode = "raw";
    spec.renderMode = "custom";
    spec.debug = false;
    ModelPartsParticleSystem.applyParticleVisualDefaults(spec);
    // Built after parsing so every hashed field is final.
    spec.lockStableKey = ModelPartsParticleSystem.buildLockStableKey(spec);
    return spec;
  }

  // Short hash identifying a spec for locked-in-model particle bookkeeping.
  private static String buildLockStableKey(ParticleScriptSpec spec) {
    if (spec == null) {
      return "lock";
    }
    // Two specs with the same type, bone, target, texture, count and lock flag share a key, so
    // their locked particles replace each other.
    StringBuilder sb = new StringBuilder(128);
    sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
    sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
    sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
    sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
    sb.append("|count=").append(spec.count);
    sb.append("|lock=").append(spec.lockInModel);
    return Integer.toHexString(sb.toString().hashCode());
  }

  /**
   * Unknown names behave as linear. Example at t = 0.25: ease_in_quad 0.0625, ease_out_quad
   * 0.4375, ease_in_out_cubic 0.0625.
   */
  private static float applyEase(String name, float t) {
    float clamped = Mth.m_14036_(t, 0.0f, 1.0f);
    if (name == null || name.isBlank() || "linear".equals(name)) {
      return clamped;
    }
    switch (name) {
      case "ease_in_quad": {
        return clamped * clamped;
      }
      case "ease_out_quad": {
        return 1.0f - (1.0f - clamped) * (1.0f - clamped);
      }
      case "ease_in_out_cubic": {
        if (clamped < 0.5f) {
          return 4.0f * clamped * clamped * clamped;
        }
        return 1.0f - (float)Math.pow(-2.0f * clamped + 2.0f, 3.0) * 0.5f;
      }
    }
    return clamped;
  }

    /**
     * Returns a copy, so callers can scale it without changing the spec.
     */
    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, HumanoidArm arm, String offsetSpace) {
        if (spec == null || spec.offset == null) {
            return new Vector3f();
        }
        return new Vector3f(spec.offset);
    }

    /**
     * Unparsable text keeps the fallback; decimals such as '2.5' do not parse as int and keep the
     * previous value.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Example: alpha=128 gives 0.502, while 0.5 and 1 stay as they are.
     */
    private static float parseNormalizedAlpha(String value, float fallback) {
        float parsed = parseFloat(value, fallback);
        if (!Float.isFinite(parsed)) {
            return Mth.m_14036_(fallback, 0.0F, 1.0F);
        }
        // Values above 1 are treated as 0..255
        if (parsed > 1.0F) {
            parsed /= 255.0F;
        }
        return Mth.m_14036_(parsed, 0.0F, 1.0F);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Unparsable text keeps the fallback.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts true, 1 and yes or false, 0 and no in any case; anything else keeps the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
            return false;
        }
        return fallback;
    }

    private static String parseProjectionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("rotation".equals(normalized) || "rotate".equals(normalized)) {
            normalized = "rotated";
        }
        if ("raw".equals(normalized) || "rotated".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    private static String parseRenderMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized)) {
            normalized = "world";
        }
        if ("world".equals(normalized) || "custom".equals(normalized) || "hand".equals(normalized)) {
            return normalized;
        }
        return fallback;
    }

    /**
     * linear, default and drag mean linear; orbit, orbital and circle mean orbit; anything else
     * keeps the fallback.
     */
    private static String parseMotionMode(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("linear".equals(normalized) || "default".equals(normalized) || "drag".equals(normalized)) {
            return "linear";
        }
        if ("orbit".equals(normalized) || "orbital".equals(normalized) || "circle".equals(normalized)) {
            return "orbit";
        }
        return fallback;
    }

    /**
     * Needs exactly three colon-separated parts, otherwise the whole fallback is copied; a part
     * that fails to parse keeps that component. Example: '1:x:3' with fallback (0, 0, 0) gives (1,
     * 0, 3).
     */
    private static Vector3f parseVec3(String text, Vector3f fallback) {
        if (text == null || text.isBlank()) {
            return new Vector3f(fallback);
        }
        String[] p = text.trim().split(":");
        if (p.length != 3) {
            return new Vector3f(fallback);
        }
        return new Vector3f(
                parseFloat(p[0], fallback.x),
                parseFloat(p[1], fallback.y),
                parseFloat(p[2], fallback.z));
    }

    private static Vector3f parseColorVec3(String text, Vector3f fallback) {
        Vector3f base = fallback == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(fallback);
        // Example: 255:128:0 becomes (1.0, 0.502, 0.0), while 0.5:1:0 stays as given.
        Vector3f parsed = parseVec3(text, base);
        // Any component above 1 means the color was given on a 0..255 scale
        if (parsed.x > 1.0f || parsed.y > 1.0f || parsed.z > 1.0f) {
            parsed.x /= 255.0f;
            parsed.y /= 255.0f;
            parsed.z /= 255.0f;
        }
        parsed.x = Mth.m_14036_(parsed.x, 0.0f, 1.0f);
        parsed.y = Mth.m_14036_(parsed.y, 0.0f, 1.0f);
        parsed.z = Mth.m_14036_(parsed.z, 0.0f, 1.0f);
        return parsed;
    }

    /**
     * Types mentioning leaf or leaves default to unlit and non-emissive unless a script set those
     * explicitly.
     */
    private static void applyParticleVisualDefaults(ParticleScriptSpec spec) {
        if (spec == null) {
            return;
        }
        if (spec.brightAtDark && !spec.fullBrightExplicit) {
            spec.fullBright = false;
        }
        if (isLeafLikeParticleType(spec.typeId)) {
            if (!spec.fullBrightExplicit) {
                spec.fullBright = false;
            }
            if (!spec.emissiveStrengthExplicit) {
                spec.emissiveStrength = 0;
            }
        }
    }

    private static boolean isLeafLikeParticleType(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return false;
        }
        String normalized = typeId.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("leaves") || normalized.contains("leaf");
    }

    /**
     * Splits on '|' or ';', lowercases and drops blanks; an empty result is an immutable empty
     * set.
     */
    private static Set<String> parseNameSet(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        String[] parts = text.split("[|;]");
        HashSet<String> out = new HashSet<>();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String normalized = part.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) {
                out.add(normalized);
            }
        }
        return out.isEmpty() ? Set.of() : out;
    }

    /**
     * Pairs written key:value or key=value, separated by '|' or ';'. Example:
     * 'facing:north|lit=true' gives {facing=north, lit=true}. Keys keep their case; the match
     * ignores it later.
     */
    private static Map<String, String> parseBlockStateRequirements(String text) {
        if (text == null || text.isBlank()) {
            return Map.of();
        }
        String[] chunks = text.split("[|;]");
        HashMap<String, String> out = new HashMap<>();
        for (String chunk : chunks) {
            if (chunk == null || chunk.isBlank()) {
                continue;
            }
            int sep = chunk.indexOf(':');
            if (sep <= 0 || sep >= chunk.length() - 1) {
                sep = chunk.indexOf('=');
            }
            if (sep <= 0 || sep >= chunk.length() - 1) {
                continue;
            }
            String key = chunk.substring(0, sep).trim();
            String value = chunk.substring(sep + 1).trim();
            if (key.isBlank() || value.isBlank()) {
                continue;
            }
            out.put(key, value);
        }
        return out.isEmpty() ? Map.of() : out;
    }

    /**
     * 'hit', 'impact' or 'exact' select the exact hit point; four colon-separated numbers give
     * minU:minV:maxU:maxV, sorted so min ≤ max. Example: 0.8:0:0.2:1 becomes U 0.2..0.8 and V
     * 0..1.
     */
    private static void applyFaceRegion(ParticleScriptSpec spec, String value) {
        if (spec == null) {
            return;
        }
        if (value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("hit".equals(normalized) || "impact".equals(normalized) || "exact".equals(normalized)) {
            spec.useImpactFacePoint = true;
            spec.faceMinU = 0.0f;
            spec.faceMinV = 0.0f;
            spec.faceMaxU = 1.0f;
            spec.faceMaxV = 1.0f;
            return;
        }
        String[] parts = value.trim().split(":");
        if (parts.length != 4) {
            return;
        }
        spec.useImpactFacePoint = false;
        float minU = Mth.m_14036_(parseFloat(parts[0], spec.faceMinU), 0.0f, 1.0f);
        float minV = Mth.m_14036_(parseFloat(parts[1], spec.faceMinV), 0.0f, 1.0f);
        float maxU = Mth.m_14036_(parseFloat(parts[2], spec.faceMaxU), 0.0f, 1.0f);
        float maxV = Mth.m_14036_(parseFloat(parts[3], spec.faceMaxV), 0.0f, 1.0f);
        spec.faceMinU = Math.min(minU, maxU);
        spec.faceMinV = Math.min(minV, maxV);
        spec.faceMaxU = Math.max(minU, maxU);
        spec.faceMaxV = Math.max(minV, maxV);
    }

    /**
     * Aliases map to canonical selectors; unknown text keeps the fallback.
     */
    private static String normalizeBlockFaceSelector(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "hit", "impact", "clicked" -> "hit";
            case "random", "rand" -> "random";
            case "up", "down", "north", "south", "west", "east" -> normalized;
            case "opposite", "back", "reverse" -> "opposite";
            default -> fallback;
        };
    }

    /**
     * Lowercases the token and maps it through normalizeTargetType, keeping the current target
     * when unknown.
     */
    private static void applyTargetToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        spec.targetType = normalizeTargetType(normalized, spec.targetType);
    }

    private static void applyOnAnimationToken(ParticleScriptSpec spec, String value) {
        if (spec == null || value == null || value.isBlank()) {
            return;
        }
        String token = value.trim();
        // Format: name@seconds
        int at = token.lastIndexOf('@');
        if (at > 0 && at < token.length() - 1) {
            spec.triggerAnimationName = token.substring(0, at).trim();
            spec.triggerAnimationTimecode = Math.max(0.0f, parseFloat(token.substring(at + 1).trim(), spec.triggerAnimationTimecode));
            return;
        }
        spec.triggerAnimationName = token;
    }

    /**
     * Aliases map to bone, item_center, block_face or world_block_face; unknown text keeps the
     * fallback.
     */
    private static String normalizeTargetType(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "bone", "model_part", "modelpart" -> "bone";
            case "item_center", "center_item", "center", "item" -> "item_center";
            case "block_face", "blockface", "face", "mining_face", "hit_face" -> "block_face";
            case "world_block_face", "worldblockface", "world_face", "world_hit_face", "target_block_face" -> "world_block_face";
            default -> fallback;
        };
    }

    /**
     * Per-arm timeline memory; lastProcessedTick starts at Long.MIN_VALUE so the first tick always
     * runs.
     */
    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    /**
     * One event to spawn; scale multiplies into the eased factor that sets both count and
     * velocity.
     */
    private record PendingParticleEvent(
            ParticleScriptSpec spec, float timelineTime, float scale) {}

    /**
     * Trigger states for one arm and call; the event ids let an emitter tell a new pulse from the
     * same pulse seen again on a later frame.
     */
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
        /**
         * Used when there is no player, level or arm; every trigger reads false.
         */
        private static final TriggerContext EMPTY =
                new TriggerContext(
                        false, false, false, false, false, false, 0.0f, false, false, false, 0L, 0L,
                        0L, 0L, 0L);
    }

    /**
     * Per-script state of a definition effect: age for emit_for, fractional burst remainder, last
     * game tick, the event ids and animation serial already fired, and the last interval emission
     * time.
     */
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
            // Long.MIN_VALUE never equals a real tick, so the first per-tick check always passes.
            this.lastTick = Long.MIN_VALUE;
            this.lastJumpEventId = 0L;
            this.lastLandingEventId = 0L;
            this.lastAttackEventId = 0L;
            this.lastMiningEventId = 0L;
            this.lastUseItemEventId = 0L;
            // Long.MIN_VALUE never equals a real serial, which starts at 1.
            this.lastAnimationWindowSerial = Long.MIN_VALUE;
            this.lastEmitNanos = 0L;
        }
    }

    /**
     * lastOnGround starts true, so being airborne on the first compared call can count as a jump
     * edge when the speed or jump mapping qualifies.
     */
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

    /**
     * Clip time span of one tick: previous and current time, clip length and name, whether it
     * loops and whether the clip changed, plus a serial so each window is consumed once.
     */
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

    /**
     * Timed emitter state; totalTicks is at least 1 and sets a lifetime of totalTicks / 20
     * seconds.
     */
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

    /**
     * Cache key for base render types; record equality compares texture and clamp.
     */
    private record ParticleBaseKey(ResourceLocation texture, boolean clamp) {}

    /**
     * Cache key for emissive render types; record equality compares texture, blur and clamp.
     */
    private record ParticleEmissiveKey(ResourceLocation texture, boolean blur, boolean clamp) {}

    /**
     * Parsed script with its defaults: one crit particle at t = 1, a 1.1 s life, size shrinking
     * from 0.028 to 0.006, alpha fading from 0.95 to 0, drag 0.93, full-bright with emissive
     * strength 100, offsets in bone space and velocity in world space.
     */
    private static final class ParticleScriptSpec {
        private String typeId = "minecraft:crit";
        private String boneName = "";
        private String targetType = "bone";
        private int count = 1;
        private float chance = 1.0F;
        private Vector3f offset = new Vector3f();
        private Vector3f spread = new Vector3f();
        private Vector3f velocity = new Vector3f();
        private String ease = "linear";
        private float t = 1.0F;
        private float emitForSeconds = 0.0F;
        private float ratePerSecond = 0.0F;
        private String emitEase = "linear";
        private boolean emitFullAnimation = false;
        private float emitIntervalSeconds = 0.0F;

        private float lifetimeSeconds = 1.1F;
        private float sizeStart = 0.028F;
        private float sizeEnd = 0.006F;
        private float alphaStart = 0.95F;
        private float alphaEnd = 0.0F;
        private float drag = 0.93F;
        private float gravity = 0.0F;
        private boolean fullBright = true;
        private boolean fullDayLight = false;
        private boolean brightAtDark = false;
        private boolean glowTargetMenu = false;
        /**
         * -1 means unset, so lighting follows the full-bright rule rather than a percentage.
         */
        private float lightPercent = -1.0F;
        private int emissiveStrength = 100;
        private boolean emissiveBlur = false;
        private boolean emissiveClamp = true;
        private boolean fullBrightExplicit = false;
        private boolean lightPercentExplicit = false;
        private boolean emissiveStrengthExplicit = false;
        private Vector3f tint = null;
        private String textureId = "";

        private String offsetSpace = "bone";
        private String velocitySpace = "world";
        private boolean ignoreModelRotationForEmissionPoint = true;
        private boolean syntheticWorldLocal = true;
        private boolean worldPreviewBehindLocal = true;
        private float worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
        private boolean lockInModel = false;
        private String motionMode = "linear";
        private String motionSpace = "bone";
        private float orbitRadius = 0.0F;
        private float orbitSpeed = 0.0F;
        private Vector3f orbitAxis = new Vector3f(0.0f, 1.0f, 0.0f);
        private float orbitPhaseDegrees = 0.0F;
        private Vector3f orbitCenterOffset = new Vector3f();
        private String blockFaceSelector = "hit";
        private float faceMinU = 0.0F;
        private float faceMinV = 0.0F;
        private float faceMaxU = 1.0F;
        private float faceMaxV = 1.0F;
        private boolean useImpactFacePoint = false;
        private boolean triggerJump = false;
        private boolean triggerLanding = false;
        private boolean triggerWalking = false;
        private boolean triggerSprinting = false;
        private boolean triggerSwimming = false;
        private boolean triggerFalling = false;
        private float triggerFallingMinBlocks = 0.0f;
        private boolean triggerAttacking = false;
        private boolean triggerUseItem = false;
        private boolean triggerMining = false;
        private Set<String> triggerBlockIds = Set.of();
        private Map<String, String> triggerBlockState = Map.of();
        private String triggerAnimationName = "";
        /**
         * -1 keeps the animation trigger off until a timecode is parsed.
         */
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        private String lockStableKey = "lock";

        /**
         * Needs a non-blank name and a non-negative timecode.
         */
        private boolean hasAnimationTrigger() {
            return triggerAnimationName != null && !triggerAnimationName.isBlank() && triggerAnimationTimecode >= 0.0f;
        }
    }

    /**
     * One live particle. position, velocity and the orbit fields hold local-frame coordinates
     * while localSpace is true and world blocks otherwise; the pendingRelease fields hold a world
     * snapshot waiting to be applied.
     */
    private static final class RenderParticle {
        private Vec3 position;
        private Vec3 velocity;
        private final int totalTicks;
        private float ageTicks;
        private final String ease;
        private final float sizeStart;
        private final float sizeEnd;
        private final float alphaStart;
        private final float alphaEnd;
        private final float drag;
        private final float gravity;
        private final boolean fullBright;
        private final boolean fullDayLight;
        private final boolean brightAtDark;
        private final boolean glowTargetMenu;
        private final float lightPercent;
        private final int emissiveStrength;
        private final boolean emissiveBlur;
        private final boolean emissiveClamp;
        private final ResourceLocation texture;
        private final float red;
        private final float green;
        private final float blue;
        private final boolean debug;
        private final boolean lockInModel;
        private final String lockKey;
        private boolean localSpace;
        private boolean pendingWorldRelease;
        private long spawnNanos;
        private long worldReleaseDelayNanos;
        private boolean renderInWorldPass;
        private boolean worldPreviewBehindLocal;
        private float worldPreviewBehindLocalBias;
        private boolean ignoreItemRotationForLayer;
        private boolean syntheticWorldLocal;
        private boolean pendingReleaseSnapshotReady;
        private Vec3 pendingReleaseWorldPos;
        private Vec3 pendingReleaseWorldVel;
        private Vec3 pendingReleaseWorldCenter;
        private Vec3 pendingReleaseWorldAxis;
        private float brightAtDarkVisibilityFactor;
        private float brightAtDarkGlowFactor;

        private final String motionMode;
        private Vec3 orbitCenter;
        private Vec3 orbitAxis;
        private final float orbitRadius;
        private float orbitAngle;
        private final float orbitAngularVelocity;

        private RenderParticle(Vec3 position, Vec3 velocity, int totalTicks, String ease,
                               float sizeStart, float sizeEnd,
                               float alphaStart, float alphaEnd,
                               float drag, float gravity,
                               boolean fullBright, boolean fullDayLight, boolean brightAtDark, boolean glowTargetMenu,
                               float lightPercent, int emissiveStrength, boolean emissiveBlur, boolean emissiveClamp,
                               ResourceLocation texture,
                               float red, float green, float blue,
                               boolean debug,
                               boolean lockInModel,
                               String lockKey,
                               boolean localSpace,
                               String motionMode,
                               Vec3 orbitCenter,
                               Vec3 orbitAxis,
                               float orbitRadius,
                               float orbitAngle,
                               float orbitAngularVelocity) {
            this.position = position;
            this.velocity = velocity;
            // Lifetime is at least 1 tick; a blank ease becomes linear and a non-finite light
            // percent becomes unset (-1).
            this.totalTicks = Math.max(1, totalTicks);
            this.ageTicks = 0.0F;
            this.ease = ease == null || ease.isBlank() ? "linear" : ease;
            this.sizeStart = sizeStart;
            this.sizeEnd = sizeEnd;
            this.alphaStart = alphaStart;
            this.alphaEnd = alphaEnd;
            this.drag = drag;
            this.gravity = gravity;
            this.fullBright = fullBright;
            this.fullDayLight = fullDayLight;
            this.brightAtDark = brightAtDark;
            this.glowTargetMenu = glowTargetMenu;
            this.lightPercent = Float.isFinite(lightPercent) ? lightPercent : -1.0F;
            this.emissiveStrength = Mth.m_14045_(emissiveStrength, 0, 100);
            this.emissiveBlur = emissiveBlur;
            this.emissiveClamp = emissiveClamp;
            this.texture = texture;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.debug = debug;
            this.lockInModel = lockInModel;
            this.lockKey = lockKey;
            this.localSpace = localSpace;
            this.pendingWorldRelease = false;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = 0L;
            this.renderInWorldPass = false;
            this.worldPreviewBehindLocal = false;
            this.worldPreviewBehindLocalBias = DEFAULT_WORLD_PREVIEW_BEHIND_LOCAL_BIAS;
            this.ignoreItemRotationForLayer = false;
            this.syntheticWorldLocal = false;
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
            // NaN makes the first smoothing step jump straight to its target.
            this.brightAtDarkVisibilityFactor = Float.NaN;
            this.brightAtDarkGlowFactor = Float.NaN;

            this.motionMode = parseMotionMode(motionMode, "linear");
            // Without an orbit center the spawn position is used.
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            this.orbitRadius = Math.max(0.0F, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        /**
         * Orbit only in orbit mode with a radius above 0.0001; otherwise linear integration
         * applies.
         */
        private boolean orbit() {
            return "orbit".equals(this.motionMode) && this.orbitRadius > 0.0001F;
        }

        /**
         * Marks a local particle for release after the delay and clears any old snapshot; world
         * particles are left unchanged.
         */
        private void enableDelayedWorldRelease(long delayNanos) {
            if (!this.localSpace) {
                return;
            }
            this.pendingWorldRelease = true;
            this.spawnNanos = System.nanoTime();
            this.worldReleaseDelayNanos = Math.max(0L, delayNanos);
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
        }

        private void enableWorldPreviewBehindLocal(float bias) {
            this.worldPreviewBehindLocal = true;
            this.worldPreviewBehindLocalBias = Mth.m_14036_(bias, 0.0F, 0.05F);
        }

        private void enableIgnoreItemRotationForLayer() {
            this.ignoreItemRotationForLayer = true;
        }

        private void enableSyntheticWorldLocal() {
            this.syntheticWorldLocal = true;
        }
    }

    /**
     * Corner of a face, unit axes along its two edges, and its outward normal.
     */
    private record FaceFrame(Vec3 corner, Vec3 axisU, Vec3 axisV, Vec3 normal) {}

    /**
     * Position on a face, from 0 to 1 along each axis.
     */
    private record FaceUv(double u, double v) {}
}

package punchy.client.modelparts;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.MiningActionTracker;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, List<ActiveEmitter>> EMITTERS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_EMITTER_RENDER_NANOS = new EnumMap<>(HumanoidArm.class);

    private static final EnumMap<HumanoidArm, AnimationTriggerWindow> ANIMATION_TRIGGER_WINDOWS =
            new EnumMap<>(HumanoidArm.class);

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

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
        private static final TriggerContext EMPTY = new TriggerContext(
                false,
                false,
                false,
                false,
                false,
                false,
                0.0F,
                false,
                false,
                false,
                0L,
                0L,
                0L,
                0L,
                0L
        );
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
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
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
            this.ageSeconds = 0.0F;
            this.accumulator = 0.0D;
            this.lastEmitNanos = 0L;
        }
    }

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
        if (pos == null || state == null || state.m_60795_()) {
            return null;
        }
        return new MiningActionTracker.Target(pos, blockHit.m_82434_(), state, blockHit.m_82450_());
    }

    private static boolean hasMiningTargetFilter(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        return isAnyBlockFaceTarget(spec)
                || (spec.triggerBlockIds != null && !spec.triggerBlockIds.isEmpty())
                || (spec.triggerBlockState != null && !spec.triggerBlockState.isEmpty());
    }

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
        boolean hasContinuous = spec.triggerWalking
                || spec.triggerSprinting
                || spec.triggerSwimming
                || spec.triggerFalling
                || spec.triggerMining
                || (spec.triggerBiomeNames != null && !spec.triggerBiomeNames.isEmpty());
        return !hasContinuous;
    }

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
        if (emitter.spec.triggerUseItem && context.useItemEventId > emitter.lastUseItemEventId) {
            emitter.lastUseItemEventId = context.useItemEventId;
            emit = true;
        }
        if (consumeAnimationPulse(emitter, arm)) {
            emit = true;
        }

        return emit;
    }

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

    private static boolean canEmitByInterval(ParticleScriptSpec spec, PassiveEmitter emitter, long nowNanos) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, n -> emitter.lastEmitNanos = n);
    }

    private static boolean canEmitByInterval(ParticleScriptSpec spec, ActiveEmitter emitter, long nowNanos) {
        if (spec == null || emitter == null) {
            return false;
        }
        return canEmitByInterval(spec.emitIntervalSeconds, nowNanos, emitter.lastEmitNanos, n -> emitter.lastEmitNanos = n);
    }

    private static boolean canEmitByInterval(float intervalSeconds, long nowNanos, long lastEmitNanos, LongConsumer setter) {
        if (intervalSeconds <= 0.0F) {
            if (setter != null) {
                setter.accept(nowNanos);
            }
            return true;
        }

        long intervalNanos = (long) Math.max(1.0F, intervalSeconds * 1_000_000_000.0F);
        if (lastEmitNanos > 0L && (nowNanos - lastEmitNanos) < intervalNanos) {
            return false;
        }
        if (setter != null) {
            setter.accept(nowNanos);
        }
        return true;
    }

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
}

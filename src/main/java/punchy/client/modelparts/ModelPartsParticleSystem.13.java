package punchy.client.modelparts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;

public final class ModelPartsParticleSystem {

    private static Vector3f effectiveParticleOffset(ParticleScriptSpec spec, HumanoidArm arm, String offsetSpace) {
        if (spec == null || spec.offset == null) {
            return new Vector3f();
        }
        return new Vector3f(spec.offset);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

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

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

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

    private static final class PlaybackState {
        private AnimationClip lastClip;
        private float lastTime;
        private long lastProcessedTick = Long.MIN_VALUE;
    }

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

    private record TriggerContext(boolean jump, boolean landing, boolean walking, boolean sprinting, boolean swimming,
            boolean falling, float fallDistance, boolean attacking, boolean useItem, boolean mining, long jumpEventId,
            long landingEventId, long attackEventId, long miningEventId, long useItemEventId) {
        private static final TriggerContext EMPTY = new TriggerContext(false, false, false, false, false, false, 0.0F,
                false, false, false, 0L, 0L, 0L, 0L, 0L);
    }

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
        private float worldPreviewBehindLocalBias = 0.0015F;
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
        private float triggerAnimationTimecode = -1.0f;
        private Set<String> triggerBiomeNames = Set.of();
        private boolean triggerModeAny = false;
        private String projectionMode = "raw";
        private boolean debug = false;
        private String renderMode = "custom";
        private String lockStableKey = "lock";

        private boolean hasAnimationTrigger() {
            return triggerAnimationName != null && !triggerAnimationName.isBlank() && triggerAnimationTimecode >= 0.0f;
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
            this.accumulator = 0.0D;
            this.lastEmitNanos = 0L;
        }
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
            this.worldPreviewBehindLocalBias = 0.0015F;
            this.ignoreItemRotationForLayer = false;
            this.syntheticWorldLocal = false;
            this.pendingReleaseSnapshotReady = false;
            this.pendingReleaseWorldPos = null;
            this.pendingReleaseWorldVel = null;
            this.pendingReleaseWorldCenter = null;
            this.pendingReleaseWorldAxis = null;
            this.brightAtDarkVisibilityFactor = Float.NaN;
            this.brightAtDarkGlowFactor = Float.NaN;

            this.motionMode = parseMotionMode(motionMode, "linear");
            this.orbitCenter = orbitCenter == null ? position : orbitCenter;
            this.orbitAxis = normalizeAxis(orbitAxis);
            this.orbitRadius = Math.max(0.0F, orbitRadius);
            this.orbitAngle = orbitAngle;
            this.orbitAngularVelocity = orbitAngularVelocity;
        }

        private boolean orbit() {
            return "orbit".equals(this.motionMode) && this.orbitRadius > 0.0001F;
        }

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

    private record FaceFrame(Vec3 corner, Vec3 axisU, Vec3 axisV, Vec3 normal) {}

    private record FaceUv(double u, double v) {}

    private record ParticleBaseKey(ResourceLocation texture, boolean clamp) {}

    private record ParticleEmissiveKey(ResourceLocation texture, boolean blur, boolean clamp) {}

}

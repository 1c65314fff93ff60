package punchy.client.modelparts;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(HumanoidArm.class);

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

    private static void spawnEvent(Minecraft client, LocalPlayer player, HumanoidArm arm, Map<String, ModelPart> parts, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }

        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) {
            return;
        }

        if (spec.chance < 1.0F) {
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

        ParticleOptions options = resolveParticle(spec.typeId);
        Vec3 base = resolveBoneBase(player, arm, parts, spec.boneName);
        Vec3 orientedOffset = applyBasis(player, arm, effectiveParticleOffset(spec, arm, "bone"));
        Vec3 velocityBase = applyBasis(player, arm, new Vector3f(spec.velocity).mul(eased));
        Vec3 spread = new Vec3(spec.spread.x, spec.spread.y, spec.spread.z);
        for (int i = 0; i < count; i++) {
            double px = base.f_82479_ + orientedOffset.f_82479_ + randomSpread(client, spread.f_82479_);
            double py = base.f_82480_ + orientedOffset.f_82480_ + randomSpread(client, spread.f_82480_);
            double pz = base.f_82481_ + orientedOffset.f_82481_ + randomSpread(client, spread.f_82481_);

            double vx = velocityBase.f_82479_ + randomSpread(client, spread.f_82479_ * 0.25);
            double vy = velocityBase.f_82480_ + randomSpread(client, spread.f_82480_ * 0.25);
            double vz = velocityBase.f_82481_ + randomSpread(client, spread.f_82481_ * 0.25);

            client.f_91073_.m_7106_(options, px, py, pz, vx, vy, vz);
        }
    }

    private static void spawnEventFromRender(Minecraft client, LocalPlayer player, HumanoidArm arm, Map<String, Matrix4f> renderBoneTransforms, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null) {
            return;
        }

        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) {
            return;
        }

        if (spec.chance < 1.0F) {
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

        String bone = resolveRenderBoneName(renderBoneTransforms, spec.boneName, arm);
        Matrix4f boneTransform = bone == null ? null : renderBoneTransforms.get(bone);
        Matrix4f rootInv = RENDER_ROOT_INV.get(arm);
        Matrix4f localBoneTransform = toLocalBoneTransform(boneTransform, rootInv);
        Vec3 handFallback = resolveHandFallback(client, player, arm);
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
        float orbitRadiusPixels = orbitRadiusWorld * 16.0F;
        // Revolutions per second converted to radians per tick.
        float orbitAngularVelocity = spec.orbitSpeed * 6.2831855F / 20.0F;
        float orbitPhaseBase = (float) Math.toRadians(spec.orbitPhaseDegrees);
        List<RenderParticle> active = ACTIVE_RENDER_PARTICLES.computeIfAbsent(arm, ignored -> new ArrayList<>());
        boolean localSimulation = localBoneTransform != null;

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
            localOffsetPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(renderBoneOffset).mul(16.0F), spec.offsetSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localVelocityPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.velocity).mul(eased * 16.0F), spec.velocitySpace, true, false);
            localSpreadPixels = new Vector3f(spec.spread).mul(16.0F);
            localCenterOffsetPixels = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.orbitCenterOffset).mul(16.0F), spec.motionSpace, false, spec.ignoreModelRotationForEmissionPoint);
            localOrbitAxis = applyRenderBasisLocal(localBoneTransform, new Vector3f(spec.orbitAxis), spec.motionSpace, false, false);
        } else {
            worldCenterOffset = applyRenderBasis(client, boneTransform, localBoneTransform, spec.orbitCenterOffset, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, spec.ignoreModelRotationForEmissionPoint);
            worldOrbitAxis = applyRenderBasis(client, boneTransform, localBoneTransform, spec.orbitAxis, player, arm, spec.motionSpace, false, handFallback, spec.projectionMode, false);
        }
        if (worldCenterOffset == null || !isFinite(worldCenterOffset)) {
            worldCenterOffset = Vec3.f_82478_;
        }
        if (worldOrbitAxis == null || !isFinite(worldOrbitAxis)) {
            worldOrbitAxis = new Vec3(0.0D, 1.0D, 0.0D);
        }

        Vec3 normalizedWorldOrbitAxis = normalizeAxis(worldOrbitAxis);
        Vec3 normalizedLocalOrbitAxis = localOrbitAxis == null
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : normalizeAxis(new Vec3(localOrbitAxis.x, localOrbitAxis.y, localOrbitAxis.z));

        String lockKeyBase = spec.lockInModel ? spec.lockStableKey : null;
        for (int i = 0; i < count; i++) {
            String lockKey = lockKeyBase == null ? null : lockKeyBase + ":" + i;
            // Spread particles evenly around the orbit.
            float particleOrbitPhase = orbitPhaseBase + (count > 1 ? (6.2831855F * ((float) i / (float) count)) : 0.0F);
            if (localSimulation) {
                double cx = localBasePixels.x + localOffsetPixels.x + localCenterOffsetPixels.x + randomSpread(client, localSpreadPixels.x);
                double cy = localBasePixels.y + localOffsetPixels.y + localCenterOffsetPixels.y + randomSpread(client, localSpreadPixels.y);
                double cz = localBasePixels.z + localOffsetPixels.z + localCenterOffsetPixels.z + randomSpread(client, localSpreadPixels.z);
                Vec3 center = new Vec3(cx, cy, cz);
                Vec3 orbitOffset = orbit
                        ? orbitOffset(normalizedLocalOrbitAxis, orbitRadiusPixels, particleOrbitPhase)
                        : Vec3.f_82478_;
                Vec3 spawn = center.m_82549_(orbitOffset);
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

    private static void spawnEventForItemRender(Minecraft client, LocalPlayer player, HumanoidArm arm, Matrix4f itemRenderMatrix, PendingParticleEvent pending) {
        ParticleScriptSpec spec = pending.spec;
        if (spec == null || client == null || arm == null || itemRenderMatrix == null) {
            return;
        }

        float eased = applyEase(spec.ease, spec.t) * Mth.m_14036_(pending.scale, 0.0F, 1.0F);
        int count = Mth.m_14045_(Math.round(spec.count * eased), 0, 120);
        if (count <= 0) {
            return;
        }

        if (spec.chance < 1.0F && client.f_91073_ != null) {
            float roll = client.f_91073_.f_46441_.m_188501_();
            if (roll > spec.chance) {
                return;
            }
        }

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
}

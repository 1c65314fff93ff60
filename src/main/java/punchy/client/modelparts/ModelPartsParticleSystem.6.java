package punchy.client.modelparts;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.client.state.MiningActionTracker;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(HumanoidArm.class);

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {
    }

    private record FaceFrame(Vec3 corner, Vec3 axisU, Vec3 axisV, Vec3 normal) {
    }

    private record FaceUv(double u, double v) {
    }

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
        if (!matchesMiningTarget(spec, target) || target == null || target.pos() == null) {
            return;
        }
        Direction faceDirection = resolveBlockFaceSelector(spec.blockFaceSelector, target.face());
        FaceFrame face = createFaceFrame(target.pos(), faceDirection);
        if (face == null) {
            return;
        }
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
        FaceUv impactFaceUv = resolveMiningImpactFaceUv(target);

        for (int i = 0; i < count; i++) {
            double u = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.u()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinU, spec.faceMaxU);
            double v = impactFaceUv != null && shouldUseImpactFacePoint(spec)
                    ? impactFaceUv.v()
                    : Mth.m_14139_(client.f_91073_.f_46441_.m_188500_(), spec.faceMinV, spec.faceMaxV);
            Vec3 faceSurface = face.corner()
                    .m_82549_(face.axisU().m_82490_(u))
                    .m_82549_(face.axisV().m_82490_(v))
                    .m_82549_(face.normal().m_82490_(0.0015D));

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
                    .m_82549_(face.normal().m_82490_(0.0015D));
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
            addInHandPipelineParticle(particles, particle, false, 0L, spec.worldPreviewBehindLocal, spec.worldPreviewBehindLocalBias, spec.ignoreModelRotationForEmissionPoint, spec.syntheticWorldLocal);
        }
    }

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

    private static boolean isHeldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    private static boolean isWorldBlockFaceTarget(ParticleScriptSpec spec) {
        return spec != null && "world_block_face".equals(normalizeTargetType(spec.targetType, spec.targetType));
    }

    private static boolean isAnyBlockFaceTarget(ParticleScriptSpec spec) {
        return isHeldBlockFaceTarget(spec) || isWorldBlockFaceTarget(spec);
    }

    private static boolean shouldUseImpactFacePoint(ParticleScriptSpec spec) {
        if (spec == null) {
            return false;
        }
        if (spec.useImpactFacePoint) {
            return true;
        }
        return spec.faceMinU <= 0.0001F && spec.faceMinV <= 0.0001F && spec.faceMaxU >= 0.9999F && spec.faceMaxV >= 0.9999F;
    }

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

}

package punchy.client.modelparts;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.config.PunchyConfig;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, Vec3> LAST_CAMERA_POS = new EnumMap<HumanoidArm, Vec3>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Quaternionf> LAST_CAMERA_ROT = new EnumMap<HumanoidArm, Quaternionf>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<HumanoidArm, Quaternionf>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT_INV = new EnumMap<HumanoidArm, Matrix4f>(HumanoidArm.class);

    private static boolean tryReleaseParticleFromRenderedPose(Minecraft client, HumanoidArm arm, RenderParticle particle, Matrix4f pose, Vec3 cameraPos, Quaternionf cameraRot, Vector3f currentRenderPos, boolean shaderPackInUse) {
        if (particle == null || !particle.localSpace || !particle.pendingWorldRelease || pose == null || cameraPos == null) {
            return false;
        }
        long requiredDelay = shaderPackInUse ? 0L : particle.worldReleaseDelayNanos;
        if (System.nanoTime() - particle.spawnNanos < requiredDelay) {
            return false;
        }
        if (currentRenderPos == null || !ModelPartsParticleSystem.isFinite(currentRenderPos)) {
            return false;
        }

        boolean releaseRenderVectorsAreCameraSpace = shaderPackInUse;
        Vec3 handFallback = client != null && client.f_91074_ != null && arm != null ? ModelPartsParticleSystem.resolveHandFallback(client, client.f_91074_, arm) : null;
        Vector3f ghostReleaseOffset = particle.ignoreItemRotationForLayer ? ModelPartsParticleSystem.ghostReleaseOffsetForRenderPos(arm, cameraRot, shaderPackInUse) : new Vector3f();
        Vector3f adjustedRenderPos = new Vector3f(currentRenderPos).add(ghostReleaseOffset);
        Vec3 worldPos = particle.ignoreItemRotationForLayer
            ? null
            : ModelPartsParticleSystem.releasePointFromRenderSpace(cameraPos, adjustedRenderPos, cameraRot, releaseRenderVectorsAreCameraSpace);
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
        return hitDist + 0.22D < particleDist - 0.01D;
    }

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

    private static Vec3 normalizeAxis(Vec3 axis) {
        if (!ModelPartsParticleSystem.isFinite(axis) || axis.m_82556_() <= 1.0e-8D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        return axis.m_82541_();
    }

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

    private static boolean isParticleEmissiveActive(Minecraft client, RenderParticle particle) {
        if (particle == null || !PunchyConfig.enableModelPartsGlow()) {
            return false;
        }
        return particle.fullBright || isFullDayLightActive(client, particle);
    }
}

package punchy.client.modelparts;

import java.util.EnumMap;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> LAST_SIM_ROOT = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Long> LAST_SIM_NANOS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Quaternionf> LAST_CAMERA_TURN_DELTA_CAMERA_LOCAL = new EnumMap<>(HumanoidArm.class);

    private record FaceFrame(Vec3 corner, Vec3 axisU, Vec3 axisV, Vec3 normal) {
    }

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
        final float tickScale = Mth.m_14036_(dtSeconds, 0.0F, 0.1F) * 20.0F;

        final Matrix4f currentRoot = resolveSimulationRootMatrix(arm);
        final Matrix4f lastRoot = LAST_SIM_ROOT.get(arm);
        final Matrix4f localDelta = (currentRoot == null || lastRoot == null)
                ? null
                : new Matrix4f(currentRoot).invert().mul(lastRoot);
        if (currentRoot != null) {
            LAST_SIM_ROOT.put(arm, new Matrix4f(currentRoot));
        }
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
            if (particle.ageTicks > particle.totalTicks) {
                particles.remove(i);
                continue;
            }
            if (particle.localSpace && particle.pendingWorldRelease && particle.pendingReleaseSnapshotReady && applyPendingWorldReleaseSnapshot(particle)) {
                continue;
            }
            if (particle.localSpace && particle.pendingWorldRelease) {
                continue;
            }
            if (particle.lockInModel) {
                continue;
            }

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

            if (particle.localSpace && cameraMotionPixels != null && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.m_82546_(cameraMotionPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.m_82546_(cameraMotionPixels);
                }
            }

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

            if (particle.localSpace && cameraTurnPixels != null && !particle.syntheticWorldLocal && !particle.ignoreItemRotationForLayer) {
                particle.position = particle.position.m_82549_(cameraTurnPixels);
                if (particle.orbit()) {
                    particle.orbitCenter = particle.orbitCenter.m_82549_(cameraTurnPixels);
                }
            }

            if (particle.orbit()) {
                particle.orbitAngle += particle.orbitAngularVelocity * tickScale;
                final Vec3 target = particle.orbitCenter
                        .m_82549_(orbitOffset(particle.orbitAxis, particle.orbitRadius, particle.orbitAngle));
                final double inv = 1.0D / Math.max(0.001F, tickScale);
                particle.velocity = target.m_82546_(particle.position).m_82490_(inv);
                particle.position = target;
            } else {
                final float dragTick = Mth.m_14036_(particle.drag, 0.0F, 1.2F);
                final double dragScale = Math.pow(dragTick, tickScale);
                particle.velocity = particle.velocity.m_82490_(dragScale);
                particle.velocity = particle.velocity.m_82520_(0.0D, (particle.gravity / 20.0F) * tickScale, 0.0D);
                final Vec3 motion = particle.velocity.m_82490_(tickScale);
                if (particle.localSpace) {
                    particle.position = particle.position.m_82549_(motion);
                } else {
                    applyWorldCollisionStep(client, particle, motion);
                }
            }
        }
    }

    private static void applyWorldCollisionStep(Minecraft client, RenderParticle particle, Vec3 motion) {
        if (particle == null || motion == null) {
            return;
        }
        final Vec3 start = particle.position;
        final Vec3 end = start.m_82549_(motion);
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
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK || blockHit.m_82450_() == null) {
            particle.position = end;
            return;
        }

        final Direction face = blockHit.m_82434_();
        final Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        particle.position = blockHit.m_82450_().m_82549_(normal.m_82490_(0.0025D));

        final double normalVelocity = particle.velocity.m_82526_(normal);
        Vec3 adjustedVelocity = particle.velocity;
        if (normalVelocity < 0.0D) {
            adjustedVelocity = adjustedVelocity.m_82546_(normal.m_82490_(normalVelocity));
        }
        final double friction = face.m_122434_().m_122478_() ? 0.68D : 0.55D;
        adjustedVelocity = adjustedVelocity.m_82490_(friction);
        if (face == Direction.UP && adjustedVelocity.f_82480_ < 0.0035D) {
            adjustedVelocity = new Vec3(adjustedVelocity.f_82479_, 0.0D, adjustedVelocity.f_82481_);
        } else if (face == Direction.DOWN && adjustedVelocity.f_82480_ > -0.0035D) {
            adjustedVelocity = new Vec3(adjustedVelocity.f_82479_, 0.0D, adjustedVelocity.f_82481_);
        } else if (face.m_122434_().m_122479_()) {
            adjustedVelocity = new Vec3(
                    Math.abs(adjustedVelocity.f_82479_) < 0.0035D ? 0.0D : adjustedVelocity.f_82479_,
                    adjustedVelocity.f_82480_,
                    Math.abs(adjustedVelocity.f_82481_) < 0.0035D ? 0.0D : adjustedVelocity.f_82481_);
        }
        particle.velocity = adjustedVelocity;
    }
}

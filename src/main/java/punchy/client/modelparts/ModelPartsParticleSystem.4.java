package punchy.client.modelparts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

public final class ModelPartsParticleSystem {
    private static final EnumMap<HumanoidArm, List<RenderParticle>> ACTIVE_RENDER_PARTICLES = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT = new EnumMap<>(HumanoidArm.class);

    private static final ResourceLocation DEFAULT_PARTICLE_TEXTURE = ResourceLocationCompat.fromNamespaceAndPath(
            "minecraft",
            "textures/particle/flame.png"
    );

    private record PendingParticleEvent(ParticleScriptSpec spec, float timelineTime, float scale) {}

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
        tickRenderParticles(client, arm);
        List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
        if (particles == null || particles.isEmpty()) {
            return;
        }
        Camera camera = client.f_91063_ == null ? null : client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return;
        }
        Quaternionf cameraRot = new Quaternionf(camera.m_253121_());
        Vec3 cameraPos = camera.m_90583_();
        boolean shaderPackInUse = isShaderPackInUse();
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
            if ((particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                continue;
            }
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
            float progress = particle.totalTicks <= 1 ? 1.0f : Mth.m_14036_(particle.ageTicks / particle.totalTicks, 0.0f, 1.0f);
            float eased = applyEase(particle.ease, progress);
            float size = Mth.m_14179_(eased, particle.sizeStart, particle.sizeEnd);
            float alpha = Mth.m_14179_(eased, particle.alphaStart, particle.alphaEnd);
            if (size <= 0.0001f || alpha <= 0.001f) {
                skippedTiny++;
                continue;
            }

            Vector3f renderPos;
            PoseStack worldStack = new PoseStack();
            if (particle.localSpace) {
                renderPos = particle.ignoreItemRotationForLayer
                        ? renderPointIgnoringPoseRotation(localRenderPose, particle.position, cameraRot, shaderPackInUse)
                        : transformRenderPoint(localRenderPose, particle.position);
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);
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
                if (isParticleOccludedByWorld(client, cameraPos, particle.position)) {
                    continue;
                }
                Vec3 delta = particle.position.m_82546_(cameraPos);
                renderPos = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_);
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);
            }
            if (!isFinite(renderPos)) {
                skippedInvalid++;
                continue;
            }

            ResourceLocation baseTexture = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
            ResourceLocation texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
            configureParticleTextureSampling(client, texture, false, false);
            int sampledLight = resolveParticleWorldLight(client, particle, arm, cameraPos, renderPos, packedLight);
            float darkGlowFactor = resolveBrightAtDarkGlowFactor(client, particle, sampledLight);
            alpha = resolveParticleRenderAlpha(client, particle, sampledLight, alpha);
            if (alpha <= 0.001f) {
                skippedInvalid++;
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
                renderedCount++;
                continue;
            }

            boolean allowEmissiveOverlay = emissiveActive
                    && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f)
                    && !particle.lockInModel;
            boolean emissiveOnlyPass = allowEmissiveOverlay
                    && !particle.emissiveBlur
                    && particle.emissiveStrength >= 100;
            if (!emissiveOnlyPass) {
                VertexConsumer baseConsumer = buffer.m_6299_(RenderType.m_110473_(texture));
                addBillboardQuad(worldStack.m_85850_(), baseConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, renderAlpha, light, baseRed, baseGreen, baseBlue);
            }
            if (allowEmissiveOverlay) {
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
                }
                if (particle.emissiveBlur && emissiveGlow > 0.0f) {
                    float red = Mth.m_14036_(baseRed * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float green = Mth.m_14036_(baseGreen * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float blue = Mth.m_14036_(baseBlue * Math.min(1.0f, emissiveBase), 0.0f, 1.0f);
                    float glowBoost = 1.0f + emissiveGlow * 1.5f;
                    float blurScale = 1.08f + emissiveGlow * 0.08f;
                    float blurColor = Math.min(1.0f, 0.6f + emissiveGlow * 0.4f);
                    float blurAlpha = Math.min(1.0f, alpha * 0.4f * glowBoost);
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

    public static boolean hasActiveRenderParticles() {
        for (List<RenderParticle> particles : ACTIVE_RENDER_PARTICLES.values()) {
            if (particles != null && !particles.isEmpty()) {
                return true;
            }
        }
        return false;
    }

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
        for (HumanoidArm arm : HumanoidArm.values()) {
            List<RenderParticle> particles = ACTIVE_RENDER_PARTICLES.get(arm);
            if (particles == null || particles.isEmpty()) {
                continue;
            }
            for (RenderParticle particle : particles) {
                if (particle == null || !particle.renderInWorldPass || (particle.brightAtDark || particle.glowTargetMenu) && !PunchyConfig.enableBlurGlowAtDark()) {
                    continue;
                }
                if (particle.lockInModel) {
                    continue;
                }
                // Local particles only reach the world pass as a preview behind the local layer.
                boolean previewBehindLocal = particle.localSpace
                        && particle.pendingWorldRelease
                        && particle.pendingReleaseSnapshotReady
                        && particle.worldPreviewBehindLocal;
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
                Vec3 worldPos = previewBehindLocal && particle.pendingReleaseWorldPos != null
                        ? particle.pendingReleaseWorldPos
                        : particle.position;
                if (previewBehindLocal) {
                    worldPos = pushBehindLocalLayer(cameraPos, worldPos, particle.worldPreviewBehindLocalBias, cameraRot);
                }
                if (isParticleOccludedByWorld(client, cameraPos, worldPos)) {
                    continue;
                }
                Vec3 delta = worldPos.m_82546_(cameraPos);
                Vector3f renderPos = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_, (float) delta.f_82481_);
                if (!isFinite(renderPos)) {
                    continue;
                }

                PoseStack worldStack = new PoseStack();
                worldStack.m_85850_().m_252922_().set(worldBasePose.m_85850_().m_252922_());
                worldStack.m_85850_().m_252943_().set(worldBasePose.m_85850_().m_252943_());
                worldStack.m_252880_(renderPos.x, renderPos.y, renderPos.z);

                ResourceLocation baseTexture = particle.texture == null ? DEFAULT_PARTICLE_TEXTURE : particle.texture;
                ResourceLocation texture = resolveAnimatedParticleTexture(client, particle, baseTexture);
                configureParticleTextureSampling(client, texture, false, false);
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

                boolean allowEmissiveOverlay = emissiveActive && (particle.lightPercent < 0.0f || particle.lightPercent >= 99.999f);
                boolean emissiveOnlyPass = allowEmissiveOverlay
                        && !particle.emissiveBlur
                        && particle.emissiveStrength >= 100;

                if (!emissiveOnlyPass) {
                    VertexConsumer baseConsumer = buffer.m_6299_(RenderType.m_110473_(texture));
                    addBillboardQuad(worldStack.m_85850_(), baseConsumer, new Vector3f(0.0f, 0.0f, 0.0f), size, renderAlpha, light, baseRed, baseGreen, baseBlue);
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
                    float blurScale = 1.08f + emissiveGlow * 0.08f;
                    float blurColor = Math.min(1.0f, 0.6f + emissiveGlow * 0.4f);
                    float blurAlpha = Math.min(1.0f, alpha * 0.4f * glowBoost);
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
}

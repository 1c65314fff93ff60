package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

public class PunchyArmRenderer {

    private static final ResourceLocation FREEZE_ARM_STAGE_1 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final ResourceLocation FREEZE_ARM_STAGE_2 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final ResourceLocation FREEZE_ARM_STAGE_3 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final ResourceLocation MUD_ARM_STAGE_1 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final ResourceLocation MUD_ARM_STAGE_2 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final ResourceLocation MUD_ARM_STAGE_3 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_1 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_2 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_3 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_4 = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY = ResourceLocationCompat.fromNamespaceAndPath("punchy",
            "textures/misc/arm_burn_hand_overlay.png");
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY_LEGACY = ResourceLocationCompat
            .fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");
    private static final Map<ResourceLocation, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();

    /** Overlay texture pixels that are rendered as voxels around the arm. */
    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }

    /**
     * Returns the animated translation offset of a part relative to its base pose.
     */
    private static Vector3f getAnimatedTranslation(ModelPart part) {
        if (part instanceof TransformablePart t) {
            Matrix4f explicit = t.punchy$getExplicitTransform();
            if (explicit == null) {
                if (t.punchy$hasDirectPoseBase()) {
                    return new Vector3f(part.f_104200_ - t.punchy$getDirectPoseBaseX(),
                            part.f_104201_ - t.punchy$getDirectPoseBaseY(),
                            part.f_104202_ - t.punchy$getDirectPoseBaseZ());
                }
                return new Vector3f();
            }
            Matrix4f base = new Matrix4f()
                    .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                    .rotateZ(part.f_104205_)
                    .rotateY(part.f_104204_)
                    .rotateX(part.f_104203_)
                    .scale(part.f_233553_, part.f_233554_, part.f_233555_);
            Matrix4f baseInv = new Matrix4f(base).invert();
            Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
            return anim.getTranslation(new Vector3f());
        }
        return new Vector3f();
    }

    private static Vector3f getAnimatedGripTranslation(ModelPart part) {
        if (part instanceof TransformablePart t) {
            Matrix4f explicit = t.punchy$getExplicitTransform();
            if (explicit == null && t.punchy$hasDirectPoseBase()) {
                Vector3f directDelta = new Vector3f(part.f_104200_ - t.punchy$getDirectPoseBaseX(),
                        part.f_104201_ - t.punchy$getDirectPoseBaseY(),
                        part.f_104202_ - t.punchy$getDirectPoseBaseZ());
                return new Vector3f(-directDelta.x, -directDelta.z, -directDelta.y);
            }
        }
        return getAnimatedTranslation(part);
    }

    /**
     * Apply only the rotation of the grip part around the pivot; translation and scale are excluded.
     */
    private static void applyGripLocalTransform(PoseStack poseStack, ModelPart geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null)
            return;

        if (geoGrip instanceof TransformablePart t && t.punchy$getExplicitTransform() == null
                && t.punchy$hasDirectPoseBase()) {
            float deltaX = geoGrip.f_104203_ - t.punchy$getDirectPoseBaseXRot();
            float deltaY = geoGrip.f_104204_ - t.punchy$getDirectPoseBaseYRot();
            float deltaZ = geoGrip.f_104205_ - t.punchy$getDirectPoseBaseZRot();

            float pivotX = pivotOffset != null ? pivotOffset.x : 0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0f;

            if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
                poseStack.m_252880_(pivotX, pivotY, pivotZ);
            }

            Quaternionf itemAlignment = new Quaternionf()
                    .rotateX((float) (-Math.PI / 2))
                    .rotateY((float) Math.PI);
            Quaternionf blockbenchRotation = new Quaternionf().rotationZYX(deltaZ, deltaY, deltaX);
            Quaternionf itemRotation = new Quaternionf(itemAlignment).invert()
                    .mul(blockbenchRotation)
                    .mul(itemAlignment);

            poseStack.m_252781_(itemRotation);

            if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
                poseStack.m_252880_(-pivotX, -pivotY, -pivotZ);
            }

            return;
        }

        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null)
            return;

        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        rot.invert();

        float pivotX = pivotOffset != null ? pivotOffset.x : 0f;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0f;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0f;

        if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
            poseStack.m_252880_(pivotX, pivotY, pivotZ);
        }
        poseStack.m_252781_(rot);
        if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
            poseStack.m_252880_(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * Translates the pose by the grip position.
     */
    private static void applyGripTranslation(PoseStack poseStack, Vector3f gripPos) {
        if (gripPos == null)
            return;
        poseStack.m_252880_(gripPos.x, gripPos.y, gripPos.z);
    }

    /**
     * Apply the item pre-transform rotation around the pivot.
     */
    private static void applyItemPreTransform(PoseStack poseStack, Vector3f pivot, ToolTuning.Profile tuning,
            boolean legacyOrder) {
        if (tuning == null)
            return;

        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;

        float pivotX = pivot != null ? pivot.x : 0f;
        float pivotY = pivot != null ? pivot.y : 0f;
        float pivotZ = pivot != null ? pivot.z : 0f;

        if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
            poseStack.m_252880_(pivotX, pivotY, pivotZ);
        }

        if (legacyOrder) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
        } else {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        }

        if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
            poseStack.m_252880_(-pivotX, -pivotY, -pivotZ);
        }
    }

    /**
     * Apply item translation (tuning offset plus a fixed base offset).
     */
    private static void applyItemTranslation(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null)
            return;

        float iconOffsetX = isLeft ? 0.04f : -0.04f;
        float iconOffsetZ = -0.02f;

        poseStack.m_252880_(tuning.offX + iconOffsetX, tuning.offY + 0.14f + -0.17f, tuning.offZ + iconOffsetZ);
    }

    private static Vector3f getGeoItemScale(ModelPart geoGrip, ModelPart geoItem) {
        ModelPart source = geoGrip != null ? geoGrip : geoItem;
        if (source == null)
            return new Vector3f(1f, 1f, 1f);

        Matrix4f local = getLocalMatrix(source);
        if (local == null)
            return new Vector3f(1f, 1f, 1f);

        return getScaleFromMatrix(local);
    }

    private static void applyGeoItemScale(PoseStack poseStack, ModelPart geoGrip, ModelPart geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        poseStack.m_85841_(scale.x, scale.y, scale.z);
    }

    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    private static float getFreezeProgress(AbstractClientPlayer player, float partialTicks) {
        if (player == null)
            return 0.0f;
        int ticksFrozen = player.m_146888_();
        if (ticksFrozen <= 0)
            return 0.0f;
        int required = player.m_146891_();
        if (required <= 0)
            return 0.0f;
        float progress = (ticksFrozen + partialTicks) / (float) required;
        return Mth.m_14036_(progress, 0.0f, 1.0f);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static void renderFreezeOverlay(ModelPart armPart, boolean isLeft, boolean slim, PoseStack poseStack,
            MultiBufferSource buffer, int combinedLight, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeArmOverlay())
            return;

        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            final float renderOnlyFreezeThreshold = 24.0f;
            if (player.m_146888_() + partialTicks < renderOnlyFreezeThreshold) {
                return;
            }

            int required = player.m_146891_();
            if (required > 0) {
                float delayed = ((player.m_146888_() + partialTicks - renderOnlyFreezeThreshold) / (float) required);
                progress = Mth.m_14036_(delayed, 0.0f, 1.0f);
            }
        }
        if (progress <= 0.0f)
            return;

        float stage1Alpha = 0.0f;
        float stage2Alpha = 0.0f;
        float stage3Alpha = 0.0f;
        if (progress < 0.33f) {
            stage1Alpha = 1.0f;
        } else if (progress < 0.66f) {
            stage2Alpha = 1.0f;
        } else {
            stage3Alpha = 1.0f;
        }

        ResourceLocation tex = stage3Alpha > 0.0f ? FREEZE_ARM_STAGE_3 : stage2Alpha > 0.0f ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1;
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderMudOverlay(ModelPart armPart, boolean isLeft, boolean slim, PoseStack poseStack,
            MultiBufferSource buffer, int combinedLight) {
        if (!PunchyConfig.enableMud())
            return;

        int stage = MudStateMachine.getStageForArm(isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        if (stage <= 0)
            return;

        ResourceLocation tex;
        if (stage == 1) {
            tex = MUD_ARM_STAGE_1;
        } else if (stage == 2) {
            tex = MUD_ARM_STAGE_2;
        } else {
            tex = MUD_ARM_STAGE_3;
        }
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderSweatOverlay(ModelPart armPart, boolean isLeft, boolean slim, PoseStack poseStack,
            MultiBufferSource buffer, int combinedLight) {
        if (!PunchyConfig.enableSweat())
            return;

        int stage = SweatStateMachine.getStage();
        if (stage <= 0)
            return;

        ResourceLocation tex;
        switch (stage) {
            case 1:
                tex = SWEAT_ARM_STAGE_1;
                break;
            case 2:
                tex = SWEAT_ARM_STAGE_2;
                break;
            case 3:
                tex = SWEAT_ARM_STAGE_3;
                break;
            default:
                tex = SWEAT_ARM_STAGE_4;
                break;
        }

        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0f)
            return;

        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
                0.09f, 0.65f, 0.15f, true, alpha);
    }

    private static void renderLavaHandOverlay(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, AbstractClientPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        if (!PunchyConfig.enableBurn()) {
            return;
        }
        ItemStack stack = PunchyArmRenderer.getStackForArm(player, arm);
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001f) {
            return;
        }

        ResourceLocation burnTex = resolveBurnOverlayTexture(player);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(burnTex));
        armPart.m_104306_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_,
                1.0f, 1.0f, 1.0f, burnAmount);
    }

    private static ResourceLocation resolveBurnOverlayTexture(AbstractClientPlayer player) {
        if (player == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        ResourceLocation skinId = PunchyArmRenderer.getPlayerTexture(player);
        if (skinId == null) {
            return BURN_ARM_HAND_OVERLAY;
        }
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }
        return (cachedHeight != null && cachedHeight <= 32) ? BURN_ARM_HAND_OVERLAY_LEGACY : BURN_ARM_HAND_OVERLAY;
    }

    private static Integer readTextureHeight(ResourceLocation texture) {
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        Optional<Resource> res = manager.m_213713_(texture);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream stream = res.get().m_215507_();
                NativeImage image = NativeImage.m_85058_(stream)) {
            return image.m_85084_();
        } catch (IOException e) {
            return null;
        }
    }

    private static void submitFreezeLayer3d(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, boolean isLeft, boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                0.45f, 1.0f, 1.0f, false, 1.0f);
    }

    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
            float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }

    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
            float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha, float yBandMin) {
        if (mask == null || mask.pixels.isEmpty())
            return;

        final float width = slim ? 3.0f : 4.0f;
        final float xMin = isLeft ? -1.0f : (slim ? -2.0f : -3.0f);
        final float xMax = xMin + width;
        final float zMin = -2.0f;
        final float zMax = 2.0f;
        final float pxH = 1.0f;
        final boolean fSlim = slim;
        final float fxMin = xMin;
        final float fxMax = xMax;
        final float yBandMinLocal = yBandMin;

        poseStack.m_85836_();
        armPart.m_104299_(poseStack);
        poseStack.m_85841_(0.0625f, 0.0625f, 0.0625f);

        VertexConsumer consumer = buffer.m_6299_(
                translucent ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture));
        PoseStack.Pose pose = poseStack.m_85850_();

        for (FreezeVoxelMask.Pixel p : mask.pixels) {
            int seg = p.x / 4;
            int segX = p.x % 4;
            if (fSlim && (seg == 1 || seg == 3)) {
                if (p.y == 0 || p.y == 3 || p.y == 1) {
                    continue;
                }
            }
            float y0 = yBandMinLocal + p.y * pxH;
            float y1 = y0 + pxH;
            float overlap = thickness;
            float x0, x1, z0, z1;
            if (seg == 0) {
                z0 = zMin + segX;
                z1 = z0 + 1f;
                x0 = xMax;
                x1 = xMax + thickness;
                if (segX == 0) {
                    z0 -= overlap;
                }
                if (segX == 3) {
                    z1 += overlap;
                }
            } else if (seg == 1) {
                x0 = xMin + segX;
                x1 = x0 + 1f;
                z0 = zMin - thickness;
                z1 = zMin;
                if (segX == 0) {
                    x0 -= overlap;
                }
                if (segX == 3) {
                    x1 += overlap;
                }
            } else if (seg == 2) {
                z0 = zMin + segX;
                z1 = z0 + 1f;
                x0 = xMin - thickness;
                x1 = xMin;
                if (segX == 0) {
                    z0 -= overlap;
                }
                if (segX == 3) {
                    z1 += overlap;
                }
            } else {
                x0 = xMin + segX;
                x1 = x0 + 1f;
                z0 = zMax;
                z1 = zMax + thickness;
                if (segX == 0) {
                    x0 -= overlap;
                }
                if (segX == 3) {
                    x1 += overlap;
                }
            }

            if (pixelScaleX < 1.0f || pixelScaleY < 1.0f) {
                float insetX = (1.0f - pixelScaleX) * 0.5f;
                float insetY = (1.0f - pixelScaleY) * 0.5f;
                if (seg == 0 || seg == 2) {
                    z0 += insetX;
                    z1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                } else {
                    x0 += insetX;
                    x1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                }
            }

            renderVoxel(pose, consumer, x0, x1, y0, y1, z0, z1, p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
        }

        poseStack.m_85849_();
    }

}

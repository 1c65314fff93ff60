package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpyglassItem;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.compat.FishCraftCompat;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

public class PunchyArmRenderer {
    
    private static PlayerModel fpModelDefault, fpModelSlim;
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0F, 0.0F, 0.13F);
    private static final ResourceLocation FIRE_ATLAS_ID = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_ATLAS_TEXTURE = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_SPRITE_ID = ResourceLocationCompat.fromNamespaceAndPath("minecraft", "block/fire_1");
    private static final Map<java.util.UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();

    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of(
        "ViewfinderCameraControlsScreen",
        "CameraAttachmentsScreen",
        "InstantCameraControlsScreen"
    );

    private static boolean exposureCameraClientLookupDone;
    private static Method exposureCameraClientIsActiveMethod;
    private static Method exposureCameraClientViewfinderMethod;
    private static Boolean shaderPackInUseCached;
    private static long shaderPackInUseLastCheckNanos;

    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    public static boolean shouldHideAboveInterface(Minecraft mc) {
        if (mc == null) return false;

        boolean hideRequestedByItem = isExposureHideConfigured(mc.f_91074_);
        boolean hideRequestedByTimeline = isInterfaceHideEffectActive(PunchyAnimationManager.POSE_HANDLER.getCurrentClip(), PunchyAnimationManager.POSE_HANDLER.isPlaying(), PunchyAnimationManager.POSE_HANDLER.getCurrentTime())
                || isInterfaceHideEffectActive(PunchyAnimationManager.POSE_HANDLER.getSecondaryClip(), PunchyAnimationManager.POSE_HANDLER.isSecondaryCompatIdle(), PunchyAnimationManager.POSE_HANDLER.getSecondaryTime())
                || isInterfaceHideEffectActive(PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(), PunchyAnimationManager.SWIM_HANDLER.isPlaying(), PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());
        if (!hideRequestedByItem && !hideRequestedByTimeline) return false;

        if (mc.f_91080_ != null) {
            String screenClass = mc.f_91080_.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) return true;
        }

        return isExposureInterfaceActive(mc);
    }

    private static boolean isExposureHideConfigured(AbstractClientPlayer player) {
        if (player == null) return false;
        return ToolTuning.shouldHideAboveInterface(player.m_21205_())
                || ToolTuning.shouldHideAboveInterface(player.m_21206_());
    }

    public static boolean isExposureInterfaceActive(Minecraft mc) {
        if (mc == null) return false;

        if (mc.f_91080_ != null) {
            String screenClass = mc.f_91080_.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) return true;
        }

        return isExposureViewfinderVisible();
    }

    private static boolean isInterfaceHideEffectActive(AnimationClip clip, boolean active, float time) {
        return clip != null && active && clip.hasEffectAny("hide_above_interface") && clip.isEffectActive("hide_above_interface", time);
    }

    private static boolean isExposureViewfinderActive() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }
        if (exposureCameraClientIsActiveMethod == null) return false;
        try {
            Object active = exposureCameraClientIsActiveMethod.invoke(null);
            return active instanceof Boolean && (Boolean) active;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isExposureViewfinderVisible() {
        if (!exposureCameraClientLookupDone) {
            exposureCameraClientLookupDone = true;
            try {
                Class<?> cameraClientClass = Class.forName("io.github.mortuusars.exposure.client.camera.CameraClient");
                exposureCameraClientIsActiveMethod = cameraClientClass.getMethod("isActive");
                exposureCameraClientViewfinderMethod = cameraClientClass.getMethod("viewfinder");
            } catch (Throwable ignored) {
                exposureCameraClientIsActiveMethod = null;
                exposureCameraClientViewfinderMethod = null;
            }
        }
        if (exposureCameraClientViewfinderMethod == null) return false;
        try {
            return exposureCameraClientViewfinderMethod.invoke(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isUsingSpyglass(AbstractClientPlayer player) {
        if (player == null) return false;
        if (player.m_6117_()) {
            ItemStack useStack = player.m_21211_();
            if (useStack != null && useStack.m_41720_() instanceof SpyglassItem) return true;
        }
        return player.m_150108_();
    }

    private static boolean shouldForceBlockTuning(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (PunchyConfig.disableBoatMinecartRaftModels()
                && (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) return true;
        if (PunchyConfig.disablePistonModels() && (stack.m_150930_(Items.f_41869_) || stack.m_150930_(Items.f_41862_))) return true;
        return PunchyConfig.disableEnchantingTableModels() && stack.m_150930_(Items.f_42100_);
    }

    // Result is cached for 250 ms to avoid querying Iris every frame.
    private static boolean isShaderPackInUse() {
        long now = System.nanoTime();
        if (shaderPackInUseCached != null && (now - shaderPackInUseLastCheckNanos) < 250_000_000L) return shaderPackInUseCached;

        Boolean irisState = queryIrisShaderPackInUse();
        boolean active = irisState != null && irisState;
        shaderPackInUseCached = active;
        shaderPackInUseLastCheckNanos = now;
        return active;
    }

    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    private static void renderFlameOnArm(PoseStack poseStack, MultiBufferSource buffer) {
        if (poseStack == null || buffer == null) return;

        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91304_().m_119428_(FIRE_ATLAS_ID).m_118316_(FIRE_SPRITE_ID);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(FIRE_ATLAS_TEXTURE));
        float[] segments = new float[]{-0.02F, -0.22F, -0.42F, -0.62F};
        float outerRadius = 0.06F;
        float innerRadius = 0.02F;
        float forwardBias = 0.56F;
        float heightBias = -0.04F;
        float lateralBias = 0.004F;
        float[] angles = new float[]{0.0F, (float)(Math.PI / 2.0D), (float)Math.PI, (float)(3.0D * (Math.PI / 2.0D))};

        poseStack.m_85836_();
        poseStack.m_252880_(lateralBias, forwardBias, heightBias);
        Quaternionf baseRotation = new Quaternionf().rotateX(-(float)(Math.PI / 2.0D));

        for (float y : segments) {
            for (float angle : angles) {
                float x = (float)Math.cos(angle) * outerRadius;
                float z = (float)Math.sin(angle) * outerRadius;
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);
                poseStack.m_85836_();
                poseStack.m_252880_(x, y, z);
                poseStack.m_252781_(rotation);
                renderArmFlameQuad(poseStack, consumer, sprite, 0.24F, 0.32F, 0.95F);
                poseStack.m_85849_();
            }

            poseStack.m_85836_();
            poseStack.m_252880_(0.0F, y, -innerRadius);
            poseStack.m_252781_(baseRotation);
            renderArmFlameQuad(poseStack, consumer, sprite, 0.18F, 0.28F, 0.7F);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    private static void renderArmFlameQuad(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float width, float height, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float halfW = width * 0.5F;
        float top = height * 0.5F;
        float bottom = -height * 0.5F;
        int packedLight = 15728880;

        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();

        addVertexAlpha(pose, consumer, -halfW, top, 0.0F, u0, v0, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, halfW, top, 0.0F, u1, v0, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, halfW, bottom, 0.0F, u1, v1, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, -halfW, bottom, 0.0F, u0, v1, packedLight, 0.0F, 0.0F, 1.0F, alpha);
    }

    private static Vector3f getGripPos(ModelPart geoGrip, ModelPart geoItem, boolean leftArm) {
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal == null) {
            String aliasGripName = leftArm ? "item_grip_left" : "item_grip_right";
            bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(aliasGripName);
        }

        if (bbLocal != null) return convertPivot(bbLocal).mul(0.0625F);
        return new Vector3f(-geoGrip.f_104200_, -geoGrip.f_104201_, geoGrip.f_104202_).mul(0.0625F);
    }

    private static ModelPart resolveGripPart(String primaryName, String aliasName) {
        ModelPart grip = SimpleBedrockGeo.loadedParts.get(primaryName);
        return grip != null ? grip : SimpleBedrockGeo.loadedParts.get(aliasName);
    }

    // Bedrock pivot to model space: mirror X, swap Y and Z.
    private static Vector3f convertPivot(Vector3f bb) {
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        float pivotBaseX = isLeft ? 0.04F : -0.04F;
        return new Vector3f(tuning.pivotX + pivotBaseX, tuning.pivotY + -0.14F, tuning.pivotZ + 0.11F);
    }

    private static void applyPivotMarkerTransform(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        poseStack.m_85841_(tuning.scale, tuning.scale, tuning.scale);
        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.m_252880_(pivot.x, pivot.y, pivot.z);
    }

    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.f_41583_;
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) return mainRight ? player.m_21205_() : player.m_21206_();
        return mainRight ? player.m_21206_() : player.m_21205_();
    }

    private static void applyArmMeshOffsets(PoseStack poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) return;
        poseStack.m_252880_(profile.offX, profile.offY, profile.offZ);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(profile.rotX));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(profile.rotY));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(profile.rotZ));
        poseStack.m_85841_(profile.scale, profile.scale, profile.scale);
    }

    private static void renderPivotMarker(MultiBufferSource buffer, PoseStack poseStack) {
        // Pivot marker rendering is disabled.
    }

    private static void renderFace(Matrix4f pose, VertexConsumer consumer, Direction direction, float x1, float y1, float z1, float x2, float y2, float z2, float red, float green, float blue, float alpha) {
        switch (direction) {
            case DOWN -> {
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
            }
            case UP -> {
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
            }
            case NORTH -> {
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
            }
            case SOUTH -> {
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
            }
            case WEST -> {
                addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha);
            }
            case EAST -> {
                addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha);
                addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha);
            }
        }
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, x, y, z).m_85950_(red, green, blue, alpha).m_5752_();
    }


    private static void resetPlayerModelPose(PlayerModel model) {
        if (model == null) return;
        model.f_102808_.m_233569_(); model.f_102809_.m_233569_();
        model.f_102810_.m_233569_(); model.f_102811_.m_233569_();
        model.f_102812_.m_233569_(); model.f_102813_.m_233569_();
        model.f_102814_.m_233569_(); model.f_103378_.m_233569_();
        model.f_103375_.m_233569_(); model.f_103374_.m_233569_();
        model.f_103377_.m_233569_(); model.f_103376_.m_233569_();
    }

    private static ResourceLocation getPlayerTexture(AbstractClientPlayer player) {
        ResourceLocation fishermanSkin = FishCraftCompat.skinTexture(player);
        if (fishermanSkin != null) return fishermanSkin;

        ResourceLocation texture = DefaultPlayerSkin.m_118627_(player.m_20148_());
        try {
            ResourceLocation skin = player.m_108560_();
            if (skin != null) texture = skin;
        } catch (Exception ignored) {}
        return texture;
    }

    private static PlayerModel getFirstPersonModel(boolean slim) {
        if (slim) {
            if (fpModelSlim == null) {
                ModelPart root = Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171166_);
                fpModelSlim = new PlayerModel(root, true);
            }
            return fpModelSlim;
        }

        if (fpModelDefault == null) {
            ModelPart root = Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171162_);
            fpModelDefault = new PlayerModel(root, false);
        }
        return fpModelDefault;
    }

    private static boolean isSlim(AbstractClientPlayer player) {
        if (player == null) return false;

        Boolean fishermanSlim = FishCraftCompat.slimArms(player);
        if (fishermanSlim != null) return fishermanSlim;

        Boolean rendererSlim = resolveSlimFromRendererModel(player);
        if (rendererSlim != null) {
            rememberSlimResolution(player, rendererSlim);
            return rendererSlim;
        }

        try {
            String modelName = player.m_108564_();
            if (modelName != null) {
                boolean slim = "slim".equalsIgnoreCase(modelName);
                rememberSlimResolution(player, slim);
                return slim;
            }
        } catch (Throwable ignored) {}

        return getCachedSlimResolution(player);
    }

    private static void rememberSlimResolution(AbstractClientPlayer player, boolean slim) {
        if (player == null || player.m_20148_() == null) return;
        long now = System.currentTimeMillis();
        SLIM_RESOLUTION_CACHE.put(player.m_20148_(), new SlimResolutionState(slim, now));
        if (SLIM_RESOLUTION_CACHE.size() > 256) pruneSlimResolutionCache(now);
    }

    private static boolean getCachedSlimResolution(AbstractClientPlayer player) {
        if (player == null || player.m_20148_() == null) return false;
        long now = System.currentTimeMillis();
        SlimResolutionState cached = SLIM_RESOLUTION_CACHE.get(player.m_20148_());
        if (cached == null) return false;
        if (now - cached.updatedAtMs > 15_000L) {
            SLIM_RESOLUTION_CACHE.remove(player.m_20148_());
            return false;
        }
        return cached.slim;
    }

    private static void pruneSlimResolutionCache(long nowMs) {
        Iterator<Map.Entry<java.util.UUID, SlimResolutionState>> it = SLIM_RESOLUTION_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<java.util.UUID, SlimResolutionState> entry = it.next();
            if (nowMs - entry.getValue().updatedAtMs <= 15_000L) continue;
            it.remove();
        }
    }

    
}

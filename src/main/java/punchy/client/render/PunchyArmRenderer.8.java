package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.mixin.client.accessor.PlayerModelAccessor;
import punchy.util.ResourceLocationCompat;

public class PunchyArmRenderer {
    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;

    private record FreezeVoxelMask(List<Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;

    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    private static final long SLIM_RESOLUTION_TTL_MS = 15L * 1000L;
    private static final int SLIM_RESOLUTION_MAX_ENTRIES = 256;

    private static final float OFFHAND_LOWER_Y = 0f;
    private static final float OFFHAND_LOWER_Z = 0f;
    private static final float OFFHAND_LOWER_X = 0f;
    private static final float OFFHAND_LOWER_ROT_X = 90f;
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;

    private static Boolean resolveSlimFromRendererModel(AbstractClientPlayer player) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91290_() == null) {
                return null;
            }

            EntityRenderer<?> renderer = mc.m_91290_().m_114382_(player);
            if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
                return null;
            }

            EntityModel<?> modelObj = livingRenderer.m_7200_();
            if (!(modelObj instanceof PlayerModel<?> playerModel)) {
                return null;
            }

            return ((PlayerModelAccessor) playerModel).punchy$isSlim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void applyCameraAnimationCompensation(PoseStack poseStack) {
        if (poseStack == null) {
            return;
        }
        if (!CameraAnimationState.isActive()) {
            return;
        }
        // Undo the active camera animation's rotation and offset on the arm pose.
        var offset = CameraAnimationState.offset();
        var rot = CameraAnimationState.rotation();
        if (Math.abs(rot.w - 1f) > 1e-4f || rot.x != 0f || rot.y != 0f || rot.z != 0f) {
            Quaternionf inv = new Quaternionf(rot).invert();
            Vector3f euler = inv.getEulerAnglesZYX(new Vector3f());
            euler.x = -euler.x;
            euler.y = -euler.y;
            // Keep roll sign.
            inv.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.m_252781_(inv);
        }
        if (offset.lengthSquared() > 0f) {
            poseStack.m_252880_(offset.x, offset.y, -offset.z);
        }
    }

    private static void applyLoweredOffhandPose(LocalPlayer player, PlayerModel<?> model, HumanoidArm offArm) {
        if (player == null || model == null || offArm == null) {
            return;
        }

        ModelPart arm = offArm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
        if (!(arm instanceof TransformablePart tArm)) {
            return;
        }
        Matrix4f world = tArm.punchy$getExplicitTransform();
        if (world == null) {
            return;
        }

        float side = offArm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        Matrix4f lowered = new Matrix4f()
                .translate(OFFHAND_LOWER_X * side, OFFHAND_LOWER_Y, OFFHAND_LOWER_Z)
                .rotateX((float) Math.toRadians(OFFHAND_LOWER_ROT_X));
        world.mul(lowered);
        tArm.punchy$setExplicitTransform(world);
    }

    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.f_42313_);
    private static final ItemStack DEBUG_GRIP_STACK = new ItemStack(Items.f_42310_);
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);
    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;
    private static final float ITEM_BASE_OFFSET_Y = -0.17f;
    private static final float ITEM_BASE_OFFSET_Z = -0.02f;
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;
    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    private static final ResourceLocation FREEZE_ARM_STAGE_1 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final ResourceLocation FREEZE_ARM_STAGE_2 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final ResourceLocation FREEZE_ARM_STAGE_3 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final ResourceLocation MUD_ARM_STAGE_1 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final ResourceLocation MUD_ARM_STAGE_2 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final ResourceLocation MUD_ARM_STAGE_3 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_1 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_2 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_3 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final ResourceLocation SWEAT_ARM_STAGE_4 =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay.png");
    private static final ResourceLocation FIRE_ATLAS_ID = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_ATLAS_TEXTURE = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_SPRITE_ID =
            ResourceLocationCompat.fromNamespaceAndPath("minecraft", "block/fire_1");
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY_LEGACY =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");

    private static final int FREEZE_TIP_RIGHT_U0 = 40;
    private static final int FREEZE_TIP_RIGHT_V0 = 28;
    private static final int FREEZE_TIP_LEFT_U0 = 32;
    private static final int FREEZE_TIP_LEFT_V0 = 60;
    // Sweat arm tip UV (16x16 sprite per part).
    private static final int SWEAT_TIP_RIGHT_U0 = 40;
    private static final int SWEAT_TIP_LEFT_U0 = 40;
    private static final int SWEAT_TIP_V0 = 28;
    private static final int SWEAT_TIP_W = 16;
    private static final int SWEAT_TIP_H = 16;
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    private static final float BURN_FADE_IN_TICKS = 30f;
    private static final float BURN_FADE_OUT_TICKS = 60f;

    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    private static final Map<UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);
    private static long lastArmCacheTick = -1L;
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    private static volatile boolean FIRSTPERSON_HIDE;
    private static boolean capturingItemPose;

    private static final float CRAWL_PITCH_START = 0f;
    private static final float CRAWL_PITCH_END = 0f;
    private static final float CLIMB_PITCH_START = 0f;
    private static final float CLIMB_PITCH_END = 0f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    private static final TagKey<Item> SPEAR_TAG =
            TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "spears"));

    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> IDLE_USE_TRANSFORM_CACHE = new HashMap<>();
    private static final ThreadLocal<ItemTransform> BASELINE_USE_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<ItemTransform> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();
    private static final String HIDE_ABOVE_INTERFACE_EFFECT = "hide_above_interface";
    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of(
            "ViewfinderCameraControlsScreen",
            "CameraAttachmentsScreen",
            "InstantCameraControlsScreen");

    private static final String EXPOSURE_CAMERA_CLIENT_CLASS =
            "io.github.mortuusars.exposure.client.camera.CameraClient";
    private static boolean exposureCameraClientLookupDone;
    private static Method exposureCameraClientIsActiveMethod;
    private static Method exposureCameraClientViewfinderMethod;
    // Cached shader-pack-in-use result and when it was last checked.
    private static Boolean shaderPackInUseCached;
    private static long shaderPackInUseLastCheckNanos;
}

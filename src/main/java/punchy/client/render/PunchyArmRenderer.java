package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.state.MovementStateMachine;
import punchy.compat.EmfFirstPersonHandCompat;
import punchy.config.PunchyConfig;

/**
 * Client-side renderer for animated player arms/items.
 */
public class PunchyArmRenderer {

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

    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND
            = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);
    private static long lastArmCacheTick = -1L;
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    private static boolean capturingItemPose = false;

    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    private static PlayerModel fpModelDefault;
    private static PlayerModel fpModelSlim;
    private static EntityRenderer<? super AbstractClientPlayer> armorLayerRenderer;
    private static HumanoidArmorLayer<?, ?, ?> armorLayer;

    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }

    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }

    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE
        = new HashMap<>();
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> IDLE_USE_TRANSFORM_CACHE
        = new HashMap<>();

    private static final ThreadLocal<ItemTransform> BASELINE_USE_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<ItemTransform> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();

    private static float updateWaterArmTuningBlend(HumanoidArm arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        float dt = Mth.m_14036_(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + 0.25f * dt;
        boolean waterAnimationActive = false;

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            waterAnimationActive = (swimClip == PunchyAnimationManager.SWIMING_CLIP);
            if (waterAnimationActive && arm != null && swimClip != null) {
                boolean suppressWaterTuningFade = ItemAnimationManager.isSwimSuppressed(arm)
                        || BedrockItemAnimationManager.isSwimSuppressed(arm);
                if (suppressWaterTuningFade) {
                    waterAnimationActive = false;
                }
            }
        }

        if (waterAnimationActive) {
            target = 0.0f;
            lerpAlpha = 0.50f + 0.30f * dt;
        }

        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine().getRenderArmTuningFactor(partialTicks, arm);
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + 0.30f * dt);
        }

        lerpAlpha = Mth.m_14036_(lerpAlpha, 0.0f, 1.0f);
        blend = Mth.m_14179_(lerpAlpha, blend, target);
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    private static float updateEmptyHandSprintTuningBlend(LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return 1.0f;
        }

        MovementStateMachine movement = MovementStateMachine.get();
        float sprintWeight = movement == null ? 0.0f : movement.getSprintBlendAlpha();
        float target = 1.0f - Mth.m_14036_(sprintWeight, 0.0f, 1.0f);

        EmptyHandSprintTuningBlend blend = EMPTY_HAND_SPRINT_TUNING_BLEND
            .computeIfAbsent(arm, ignored -> new EmptyHandSprintTuningBlend());
        int tick = player.f_19797_;
        if (blend.lastTick != tick) {
            blend.previous = blend.current;
            float duration = target < blend.current ? 0.12f : 0.35f;
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = Mth.m_14121_(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return Mth.m_14179_(Mth.m_14036_(partialTicks, 0.0f, 1.0f), blend.previous, blend.current);
    }

    private static float updateArmRotationResetBlend(HumanoidArm arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = Mth.m_14036_(partialTicks, 0.0f, 1.0f);

        if (shouldZeroArmRotationForActiveAnimation()) {
            float frameStep = Mth.m_14179_(clampedPartial, 0.10f, 0.16f);
            progress = Mth.m_14036_(progress + frameStep, 0.0f, 1.0f);
        } else {
            float frameStep = Mth.m_14179_(clampedPartial, 0.08f, 0.13f);
            progress = Mth.m_14036_(progress - frameStep, 0.0f, 1.0f);
        }

        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);

        float smooth = progress * progress * (3.0f - 2.0f * progress);
        float back = Mth.m_14036_(Easing.easeOutBack(progress), 0.0f, 1.0f);
        float eased = Mth.m_14179_(0.45f, smooth, back);
        return 1.0f - eased;
    }

    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(
                PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }


    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1.0f;
        }

        float easedProgress = Mth.m_14036_(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
        float eased = Mth.m_14036_(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        return 1.0f - eased;
    }

    private static float resolveFlightPoseTuningFactor(float partialTicks, HumanoidArm arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    private static boolean isActualFlightActive(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (player.m_20096_() || player.m_6069_() || player.m_20069_()) {
            return false;
        }

        if (player.m_21255_()) {
            Vec3 velocity = player.m_20184_();
            float speed = velocity == null ? 0.0f : (float) velocity.m_82553_();
            return speed >= 0.55f;
        }

        return false;
    }

    private static boolean hasEquippedElytra(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        return chest != null && chest.m_150930_(Items.f_42741_);
    }

    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    public static void forceResetOffhandVisualState() {
        offhandLowerExitDelayFrames = 0;
        offhandHideAfterLowerFrames = 0;
        offhandAwaitHandInFrames = 0;
        offhandAwaitHandOutFrames = 0;
        hideOffhandAfterDualExit = false;
        hideOffhandAfterDualFrames = 0;
        lastDualHandedForHide = false;
        lastOffhandEmptyForLower = true;
        lastOffhandHasItemForLower = false;
        resetFlightOffhandState();
    }

    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    public static ItemTransform getCachedVanillaThirdPersonTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.m_41619_() || context == null) {
            return null;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = VANILLA_THIRD_PERSON_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        ItemTransform cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    public static void cacheVanillaThirdPersonTransform(ItemStack stack, ItemDisplayContext context,
                                                        ItemTransform transform) {
        if (stack == null || stack.m_41619_() || context == null || transform == null) {
            return;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext =
            VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(item, key -> new EnumMap<>(ItemDisplayContext.class));
        perContext.put(context, cloneTransform(transform));
    }

    private static ItemTransform cloneTransform(ItemTransform transform) {
        return transform;
    }

    public static ItemTransform getBaselineUseTransform() {
        return BASELINE_USE_TRANSFORM.get();
    }

    public static void setBaselineUseTransform(ItemTransform transform) {
        BASELINE_USE_TRANSFORM.set(transform);
    }

    public static void setLastRenderedItemTransform(ItemTransform transform) {
        if (transform == null) {
            LAST_RENDERED_ITEM_TRANSFORM.remove();
            return;
        }
        LAST_RENDERED_ITEM_TRANSFORM.set(cloneTransform(transform));
    }

    public static ItemTransform consumeLastRenderedItemTransform() {
        ItemTransform transform = LAST_RENDERED_ITEM_TRANSFORM.get();
        LAST_RENDERED_ITEM_TRANSFORM.remove();
        return transform == null ? null : cloneTransform(transform);
    }

    public static boolean isCapturingItemPose() {
        return capturingItemPose;
    }

    public static void setLastRenderedItemPose(Matrix4f pose) {
        if (pose == null) {
            LAST_RENDERED_ITEM_POSE.remove();
            return;
        }
        LAST_RENDERED_ITEM_POSE.set(new Matrix4f(pose));
    }

    public static Matrix4f consumeLastRenderedItemPose() {
        Matrix4f pose = LAST_RENDERED_ITEM_POSE.get();
        LAST_RENDERED_ITEM_POSE.remove();
        return pose == null ? null : new Matrix4f(pose);
    }

    public static void cacheIdleUseTransform(ItemStack stack, ItemDisplayContext context, ItemTransform transform) {
        if (stack == null || stack.m_41619_() || context == null || transform == null) {
            return;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext =
            IDLE_USE_TRANSFORM_CACHE.computeIfAbsent(item, key -> new EnumMap<>(ItemDisplayContext.class));
        perContext.put(context, cloneTransform(transform));
    }

    public static ItemTransform getCachedIdleTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.m_41619_() || context == null) {
            return null;
        }
        Item item = stack.m_41720_();
        if (item == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = IDLE_USE_TRANSFORM_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        ItemTransform cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    public static ItemTransform resolveBaselineUseTransform(ItemStack stack, ItemDisplayContext context,
                                                            LivingEntity entity) {
        if (stack == null || stack.m_41619_() || context == null) {
            return null;
        }

        ItemTransform resourcePackTransform = ResourcePackItemTransformResolver.resolve(stack, context);
        if (resourcePackTransform != null) {
            return cloneTransform(resourcePackTransform);
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return null;
        }

        BakedModel model;
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            model = mc.m_91291_().m_174264_(stack, entity != null ? entity.m_9236_() : null, entity, 0);
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        if (model == null) {
            return null;
        }

        ItemTransforms transforms = model.m_7442_();
        if (transforms == null) {
            return null;
        }

        ItemTransform transform = transforms.m_269404_(context);
        return cloneTransform(transform);
    }

    public static Matrix4f getCachedArmWorld(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null || player.m_9236_() == null) {
            return null;
        }
        if (lastArmCacheTick != player.m_9236_().m_46467_()) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }

    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player, float partialTicks,
                                         PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        try (EmfFirstPersonHandCompat.Scope ignored = EmfFirstPersonHandCompat.enter(player)) {
            renderFirstPersonInternal(handRenderer, player, partialTicks, poseStack, buffer,
                    combinedLight);
        }
    }

}

package punchy.client.render;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.Easing;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfFirstPersonHandCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.FishCraftCompat;
import punchy.compat.IrisShaderPackCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.LivingEntityRendererAccessor;
import punchy.mixin.client.accessor.PlayerModelAccessor;
import punchy.util.ResourceLocationCompat;

/**
 * Client-side renderer for animated player arms/items.
 */
public class PunchyArmRenderer {

    /**
     * Offhand lowering and hiding state carried between frames by renderFirstPersonInternal: the
     * int fields are frame countdowns or counters, and the booleans remember last frame's offhand
     * and dual-handed status so changes can be detected. forceResetOffhandVisualState puts each of
     * these eleven fields back to its starting value.
     */
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    /**
     * Holds while an empty offhand is kept on screen because of flight;
     * flightOffhandLandingHideRequested then records that the one-time landing hide has already
     * been sent to HandEquipStateMachine.
     */
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;

    // Per-tick cache of each arm's final world matrix
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm water tuning blend written by updateWaterArmTuningBlend; an arm with no entry reads
     * as 1.0, so the first frame starts from full tuning.
     */
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm sprint blend state for empty hands, stepped once per player tick and interpolated
     * per frame by updateEmptyHandSprintTuningBlend.
     */
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND
            = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm progress from 0 to 1 toward removing tuning rotations, advanced each frame by
     * updateArmRotationResetBlend; an arm with no entry reads as 0.
     */
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);
    /**
     * Value of the level's m_46467_ at which ARM_WORLD_CACHE was last filled; the starting -1
     * marks a cache that has never been filled.
     */
    private static long lastArmCacheTick = -1L;
    /**
     * Thread-local flags raised by renderItemInHand only around its call into the item-in-hand
     * renderer and lowered again in a finally block; code running inside that call reads them
     * through shouldForceVanillaDisplay and shouldNeutralizeUseTransforms.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    /**
     * True only while renderItemInHand's item-in-hand render call is running, read through
     * isCapturingItemPose by code that runs during that call; unlike the flags above it is a plain
     * static field, not per thread.
     */
    private static boolean capturingItemPose = false;

    /**
     * previous and current are the blend values for the last two player ticks, so frames between
     * ticks interpolate with partialTicks; lastTick starting at Integer.MIN_VALUE makes the first
     * call step at once.
     */
    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    /**
     * A remembered slim-arm answer plus the wall-clock time it was stored; getCachedSlimResolution
     * accepts it for SLIM_RESOLUTION_TTL_MS.
     */
    private static final class SlimResolutionState {
        private final boolean slim;
        private final long updatedAtMs;

        private SlimResolutionState(boolean slim, long updatedAtMs) {
            this.slim = slim;
            this.updatedAtMs = updatedAtMs;
        }
    }

    // Per-arm fade level; a negative lastTime marks a state that has not been sampled yet.
    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    /** Overlay texture pixels that are rendered as voxels around the arm. */
    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        /**
         * x and y index the pixel inside the tip region (x from 0 to region width minus 1, y from
         * 0 to region height minus 1), and u0..v1 are that single pixel's texture coordinates
         * divided by the full image size.
         */
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }

    /**
     * Created lazily by getFirstPersonModel from the baked player layers and reused every frame;
     * renderFirstPersonInternal resets their pose and visibility each frame, so nothing from the
     * last frame carries over.
     */
    private static PlayerModel fpModelDefault;
    private static PlayerModel fpModelSlim;
    /**
     * Remembers which renderer armorLayer was taken from, so ensureArmorLayer scans the layer list
     * again only when the player's renderer instance changes or no layer was found.
     */
    private static EntityRenderer<? super AbstractClientPlayer> armorLayerRenderer;
    private static HumanoidArmorLayer<?, ?, ?> armorLayer;

    /**
     * Size in pixels of the freeze tip region read from each overlay texture: the 16 columns form
     * four 4-pixel faces around the arm and the 4 rows form the band height.
     */
    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;

    /**
     * Depth of each freeze voxel in arm model pixels, because submitFreezeLayer3dWithMask scales
     * the pose by 1/16 before emitting coordinates; it also sets how far end voxels are stretched
     * to close the corners.
     */
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;

    /**
     * Freeze shake amplitudes at full freeze progress; applyFreezeShake multiplies both by the
     * current progress, so at progress 0.5 the translation amplitude is 0.0003825 and the rotation
     * amplitude 0.06375 degrees.
     */
    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    /**
     * Slim-arm cache entries live 15 000 ms; once the map holds more than 256 entries, an insert
     * triggers a sweep of the expired ones.
     */
    private static final long SLIM_RESOLUTION_TTL_MS = 15L * 1000L;
    private static final int SLIM_RESOLUTION_MAX_ENTRIES = 256;

    /**
     * Lowered offhand pose appended to the arm matrix by applyLoweredOffhandPose; with all three
     * offsets at zero it reduces to a 90 degree rotation about X.
     */
    private static final float OFFHAND_LOWER_Y = 0f;
    private static final float OFFHAND_LOWER_Z = 0f;
    private static final float OFFHAND_LOWER_X = 0f;
    private static final float OFFHAND_LOWER_ROT_X = 90f;
    /**
     * Consecutive lowered frames after which an empty offhand arm is hidden; transient hide
     * reasons jump the counter straight to this value.
     */
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;

    /**
     * DEBUG_PIVOT_STACK is drawn at the held-item pivot as a marker while
     * PunchyDebug.DEBUG_POSITION_ENABLED is set.
     */
    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.f_42313_);
    private static final ItemStack DEBUG_GRIP_STACK = new ItemStack(Items.f_42310_);
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);
    /**
     * Fixed offsets added to tuning values: getTuningPivot adds the PIVOT_BASE values to the
     * tuning pivot, and applyItemTranslation adds ITEM_BASE_OFFSET_Y plus PIVOT_ITEM_COMP_Y, so an
     * item's Y shift is offY + 0.14 - 0.17 = offY - 0.03. The X variants differ only in sign per
     * side.
     */
    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;
    private static final float ITEM_BASE_OFFSET_Y = -0.17f;
    private static final float ITEM_BASE_OFFSET_Z = -0.02f;
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;
    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    /**
     * Stage textures for the freeze, mud and sweat tip overlays; each overlay method picks one by
     * its stage, and getOverlayMask derives the voxels from that texture's alpha.
     */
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
    /**
     * Burn overlay drawn over the whole arm part; resolveBurnOverlayTexture swaps in the legacy
     * variant for skins 32 pixels tall or less.
     */
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay.png");
    /**
     * One atlas id serves two roles: FIRE_ATLAS_ID looks up the FIRE_SPRITE_ID sprite in
     * renderFlameOnArm, and FIRE_ATLAS_TEXTURE is the texture bound for the flame quads, so the
     * sprite's UVs address the bound image.
     */
    private static final ResourceLocation FIRE_ATLAS_ID = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_ATLAS_TEXTURE = TextureAtlas.f_118259_;
    private static final ResourceLocation FIRE_SPRITE_ID =
            ResourceLocationCompat.fromNamespaceAndPath("minecraft", "block/fire_1");
    private static final ResourceLocation BURN_ARM_HAND_OVERLAY_LEGACY =
            ResourceLocationCompat.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");

    /**
     * Top-left pixel of the freeze tip region for each arm; getOverlayMask reads FREEZE_TIP_W by
     * FREEZE_TIP_H pixels from there.
     */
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
    /**
     * Sweat voxels are thinner than freeze voxels and shrunk inside each pixel cell, centred, to
     * 0.65 of the cell across and 0.15 of it vertically.
     */
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    /**
     * Burn fade rates in ticks: updateBurnFade closes dt / fadeTicks of the remaining gap per
     * call, so fading in advances twice as fast as fading out.
     */
    private static final float BURN_FADE_IN_TICKS = 30f;
    private static final float BURN_FADE_OUT_TICKS = 60f;

    /**
     * Overlay voxel masks keyed as prefix:texture:L or R; entries are never removed, and a texture
     * that fails to load is not stored, so it is tried again next frame.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    /**
     * Skin texture heights read by resolveBurnOverlayTexture; a failed read stores null, which the
     * lookup cannot tell from a miss, so such skins are read again each time.
     */
    private static final Map<ResourceLocation, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    /**
     * Last known slim-arm result per player UUID, consulted by isSlim only when every live source
     * gives no answer.
     */
    private static final Map<UUID, SlimResolutionState> SLIM_RESOLUTION_CACHE = new HashMap<>();
    /**
     * Minimum velocity length, in blocks per tick, for isActualFlightActive to count the player as
     * flying.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;
    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);
    /**
     * Set through setFirstPersonHidden; while true, renderFirstPersonInternal returns before
     * drawing anything. volatile makes a write from another thread visible to the thread that
     * renders.
     */
    private static volatile boolean FIRSTPERSON_HIDE = false;

    private static final float CRAWL_PITCH_START = 0f;
    private static final float CRAWL_PITCH_END = 0f;
    private static final float CLIMB_PITCH_START = 0f;
    private static final float CLIMB_PITCH_END = 0f;
    /**
     * Per-frame step sizes for ARM_ROTATION_RESET_PROGRESS, picked between MIN and MAX by
     * partialTicks: entering at partialTicks 0.5 moves 0.13 per frame, so a reset from 0 completes
     * in 8 frames. BACK_MIX weights the easeOutBack curve against plain smoothstep.
     */
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    /**
     * Durations in seconds that updateEmptyHandSprintTuningBlend turns into a per-tick step of
     * 0.05 / duration: fading in moves about 0.417 per tick (a full swing in 3 ticks), fading out
     * about 0.143 per tick (7 ticks).
     */
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    /**
     * Item tag checked by isSpearStack alongside TridentItem; stacks it accepts do not get the
     * forced vanilla display flag.
     */
    private static final TagKey<Item> SPEAR_TAG =
            TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "spears"));
    private static final String HIDE_ABOVE_INTERFACE_EFFECT = "hide_above_interface";
    /**
     * Compared with getSimpleName of the open screen, so any screen class with one of these simple
     * names counts, whatever its package.
     */
    private static final Set<String> EXPOSURE_INTERFACE_SCREEN_NAMES = Set.of(
            "ViewfinderCameraControlsScreen",
            "CameraAttachmentsScreen",
            "InstantCameraControlsScreen");

    private static final String EXPOSURE_CAMERA_CLIENT_CLASS =
            "io.github.mortuusars.exposure.client.camera.CameraClient";
    /**
     * Reflection state shared by isExposureViewfinderActive and isExposureViewfinderVisible:
     * whichever runs first performs the lookup once, and if it fails both Method fields stay null,
     * so every later check returns false.
     */
    private static boolean exposureCameraClientLookupDone;
    private static Method exposureCameraClientIsActiveMethod;
    private static Method exposureCameraClientViewfinderMethod;
    // Cached shader-pack-in-use result and when it was last checked.
    private static Boolean shaderPackInUseCached;
    private static long shaderPackInUseLastCheckNanos;

    /**
     * Read by code running inside the item-in-hand render call; on this thread it is true only
     * during that call and only for stacks that are not spears.
     */
    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    /**
     * True during the item-in-hand render call when the player is using the item in the hand being
     * drawn; afterwards it returns to its earlier value rather than to false.
     */
    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }

    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }

    /**
     * Per-item transforms by display context, filled by the public cache methods and never cleared
     * here; keyed by Item, so every stack of the same item shares one entry.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE
        = new HashMap<>();
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> IDLE_USE_TRANSFORM_CACHE
        = new HashMap<>();

    /**
     * Per-thread baseline transform, written and read by other code through
     * setBaselineUseTransform and getBaselineUseTransform.
     */
    private static final ThreadLocal<ItemTransform> BASELINE_USE_TRANSFORM = new ThreadLocal<>();
    /**
     * Per-thread hand-off slots written during the item-in-hand render call and read once
     * afterwards: renderItemInHand clears both before the call, and the consume methods clear them
     * on read.
     */
    private static final ThreadLocal<ItemTransform> LAST_RENDERED_ITEM_TRANSFORM = new ThreadLocal<>();
    private static final ThreadLocal<Matrix4f> LAST_RENDERED_ITEM_POSE = new ThreadLocal<>();

    /**
     * Computes the per-arm multiplier that fades arm tuning out while swimming or walking on
     * water. The target is 1, drops to 0 while SWIMING_CLIP plays unless either animation manager
     * suppresses swim for this arm, and falls further if the walk-on-water factor is smaller; the
     * stored blend then moves toward it by lerpAlpha of the gap per call, once per drawn frame.
     * Example: blend 1, swimming, partialTicks 0.5 gives lerpAlpha 0.65 and a new blend of 0.35.
     */
    private static float updateWaterArmTuningBlend(HumanoidArm arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        // This clamped partialTicks only sets the rate: later in a tick the blend approaches its
        // target faster.
        float dt = Mth.m_14036_(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + 0.25f * dt;
        boolean waterAnimationActive = false;

        // Only a clip identical to SWIMING_CLIP counts; any other clip on the swim handler leaves
        // the target at 1.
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

        // The walk-on-water factor can only lower the target, and when it does, the faster
        // swimming rate is used.
        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine().getRenderArmTuningFactor(partialTicks, arm);
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + 0.30f * dt);
        }

        lerpAlpha = Mth.m_14036_(lerpAlpha, 0.0f, 1.0f);
        blend = Mth.m_14179_(lerpAlpha, blend, target);
        // Snaps to the target once within 0.001, so the blend settles exactly on 0 or 1 instead of
        // approaching it forever.
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    /**
     * Returns the empty-hand tuning multiplier during sprinting: 1 without sprint, falling toward
     * 0 as the sprint blend alpha rises. The stored value steps only when player.f_19797_ changes,
     * by at most 0.05 / duration toward 1 - sprintWeight, and each frame interpolates between the
     * previous and current values with partialTicks. A null player or arm yields 1, meaning no
     * reduction.
     */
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
            // Moving toward a lower target uses the short fade-in time and rising back uses the
            // longer fade-out time; with sprintWeight held at 1 the multiplier reaches 0 three
            // ticks after the sprint begins.
            float duration = target < blend.current ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = Mth.m_14121_(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return Mth.m_14179_(Mth.m_14036_(partialTicks, 0.0f, 1.0f), blend.previous, blend.current);
    }

    /**
     * Returns a factor in 0..1 that scales tuning rotations: progress rises each frame while
     * shouldZeroArmRotationForActiveAnimation holds and falls otherwise, and the result is 1 minus
     * the eased progress. The ease mixes smoothstep with a clamped easeOutBack at weight 0.45, so
     * 1 keeps full rotations and 0 removes them.
     */
    private static float updateArmRotationResetBlend(HumanoidArm arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = Mth.m_14036_(partialTicks, 0.0f, 1.0f);

        if (shouldZeroArmRotationForActiveAnimation()) {
            float frameStep = Mth.m_14179_(clampedPartial, ARM_ROTATION_RESET_ENTER_STEP_MIN, ARM_ROTATION_RESET_ENTER_STEP_MAX);
            progress = Mth.m_14036_(progress + frameStep, 0.0f, 1.0f);
        } else {
            float frameStep = Mth.m_14179_(clampedPartial, ARM_ROTATION_RESET_EXIT_STEP_MIN, ARM_ROTATION_RESET_EXIT_STEP_MAX);
            progress = Mth.m_14036_(progress - frameStep, 0.0f, 1.0f);
        }

        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);

        // Smoothstep 3p² - 2p³; for example p = 0.25 gives 0.15625 and p = 0.5 gives 0.5.
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        float back = Mth.m_14036_(Easing.easeOutBack(progress), 0.0f, 1.0f);
        float eased = Mth.m_14179_(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1.0f - eased;
    }

    /**
     * Checks the pose handler's clip and then the swim handler's clip, each only while its handler
     * is playing; either one matching is enough.
     */
    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(
                PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(
                PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }


    /**
     * Returns 1 outside the flight pose, otherwise 1 minus the eased flight blend. The blend is
     * scaled by 1.12 so the ease completes once the pose blend reaches about 0.893, giving a
     * factor of 0 from there on; clamping the eased value to 0..1 keeps any overshoot from pushing
     * the factor below 0.
     */
    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1.0f;
        }

        float easedProgress = Mth.m_14036_(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
        float eased = Mth.m_14036_(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        return 1.0f - eased;
    }

    /**
     * The flight factor is multiplied in only when it is below 0.999, so values that are
     * effectively 1 leave the pose handler's factor untouched.
     */
    private static float resolveFlightPoseTuningFactor(float partialTicks, HumanoidArm arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Counts as flying only with the elytra flight animation option on, none of m_20096_, m_6069_
     * or m_20069_ true, m_21255_ true and a velocity length of at least
     * ELYTRA_OFFHAND_SHOW_SPEED_MIN; a null velocity counts as speed 0.
     */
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
            return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
        }

        return false;
    }

    /**
     * Compares the CHEST equipment slot's stack with one fixed item; a null stack counts as not
     * equipped.
     */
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

    /**
     * Public reset of every offhand countdown and flag used by renderFirstPersonInternal, flight
     * flags included, so the next frame starts with no pending delay, hide or landing request and
     * with the offhand treated as previously empty.
     */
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

    /**
     * Matches FALLING_IN_WATER_CLIP and PUT_OUT_FIRE_CLIP by identity and crawl or climb by name;
     * a handler that is not playing, or a null clip, never matches.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    /**
     * Returns the transform stored for this stack's item and context, or null for an empty stack,
     * a null context or an item with no entry.
     */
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

    /**
     * Stores a transform under the stack's item and context, replacing any earlier one; null
     * inputs and empty stacks are ignored, so a null transform cannot erase an entry.
     */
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

    /**
     * A null argument removes the slot instead of storing null; consumeLastRenderedItemTransform
     * then returns null either way.
     */
    public static void setLastRenderedItemTransform(ItemTransform transform) {
        if (transform == null) {
            LAST_RENDERED_ITEM_TRANSFORM.remove();
            return;
        }
        LAST_RENDERED_ITEM_TRANSFORM.set(cloneTransform(transform));
    }

    /**
     * Read-once: the slot is cleared on every call, so a second call returns null until
     * setLastRenderedItemTransform runs again.
     */
    public static ItemTransform consumeLastRenderedItemTransform() {
        ItemTransform transform = LAST_RENDERED_ITEM_TRANSFORM.get();
        LAST_RENDERED_ITEM_TRANSFORM.remove();
        return transform == null ? null : cloneTransform(transform);
    }

    public static boolean isCapturingItemPose() {
        return capturingItemPose;
    }

    /**
     * Stores a copy, so later changes to the caller's matrix do not reach the slot; null clears
     * it.
     */
    public static void setLastRenderedItemPose(Matrix4f pose) {
        if (pose == null) {
            LAST_RENDERED_ITEM_POSE.remove();
            return;
        }
        LAST_RENDERED_ITEM_POSE.set(new Matrix4f(pose));
    }

    /**
     * Read-once like consumeLastRenderedItemTransform, and hands back a fresh copy that the caller
     * may change.
     */
    public static Matrix4f consumeLastRenderedItemPose() {
        Matrix4f pose = LAST_RENDERED_ITEM_POSE.get();
        LAST_RENDERED_ITEM_POSE.remove();
        return pose == null ? null : new Matrix4f(pose);
    }

    /**
     * Same storage rules as cacheVanillaThirdPersonTransform, but into IDLE_USE_TRANSFORM_CACHE.
     */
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

    /**
     * Lookup counterpart of cacheIdleUseTransform; null when nothing is stored for this item and
     * context.
     */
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

    /**
     * Finds the item's display transform for a context: a transform from
     * ResourcePackItemTransformResolver wins; otherwise the model is looked up with
     * UseAnimationSuppressor forced on and its transform set queried for the context. Null comes
     * back for an empty stack, a null context, no Minecraft instance, or a missing model or
     * transform set.
     */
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
        // The previous forced state is saved and put back in finally, so nested callers keep their
        // own setting and an exception in the lookup cannot leave the forced state on.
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

    /**
     * Returns a copy of an arm's final matrix only if it was cached at the level's current
     * m_46467_ value; for any earlier value, a missing entry, or a null player, arm or level the
     * result is null, so callers never receive a matrix from a past tick.
     */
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

    /**
     * Public entry point: runs the drawing inside the EmfFirstPersonHandCompat scope, which
     * try-with-resources closes even if drawing throws.
     */
    public static void renderFirstPerson(ItemInHandRenderer handRenderer, LocalPlayer player, float partialTicks,
                                         PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        try (EmfFirstPersonHandCompat.Scope ignored = EmfFirstPersonHandCompat.enter(player)) {
            renderFirstPersonInternal(handRenderer, player, partialTicks, poseStack, buffer,
                    combinedLight);
        }
    }

    /**
     * Decides visibility, poses the rig and draws both arms and items for one frame. The
     * visibility rules run in a fixed order and later rules overwrite earlier ones, so moving a
     * block changes which rule wins.
     */
    private static void renderFirstPersonInternal(ItemInHandRenderer handRenderer, LocalPlayer player,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        if (player == null || handRenderer == null) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        // These updates run before the option, interface and hide checks below, so landing and
        // item physics state keep advancing even in frames where no hand is drawn.
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        Minecraft mc = Minecraft.m_91087_();
        // Any of these gates skips the frame before the pose stack or any offhand state is
        // touched.
        if (!mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        if (shouldHideAboveInterface(mc)) {
            return;
        }
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) {
            return;
        }
        // Chosen per frame from isSlim, so a change of skin model switches between the two cached
        // models at once.
        PlayerModel playerModel = getFirstPersonModel(isSlim(player));
        // Load the player geometry if the camera bones are not available yet
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || !SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera")) {
            // Loading is retried every frame until the loaded parts contain camera_animation or
            // camera.
            ResourceLocation playerGeoId = ResourceLocationCompat.fromNamespaceAndPath("punchy",
                    "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }
        // Balanced by the pop at the end of the method; no return sits between them.
        poseStack.m_85836_();
        // A fixed 180 degree turn and then the inverse of any active camera animation are applied
        // before any arm transform, so they affect every part drawn below.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        applyCameraAnimationCompensation(poseStack);
        // The eight parts hidden here stay hidden for the whole frame; only f_102811_, f_102812_,
        // f_103375_ and f_103374_ get flags later, from the render decisions.
        resetPlayerModelPose(playerModel);
        playerModel.f_102810_.f_104207_ = false;
        playerModel.f_102808_.f_104207_ = false;
        playerModel.f_102809_.f_104207_ = false;
        playerModel.f_102814_.f_104207_ = false;
        playerModel.f_102813_.f_104207_ = false;
        playerModel.f_103378_.f_104207_ = false;
        playerModel.f_103376_.f_104207_ = false;
        playerModel.f_103377_.f_104207_ = false;
        // mainRight decides which side holds the main hand; every later per-side rule maps main or
        // off hand onto right or left through it.
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        HumanoidArm offArm = mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        boolean hasOffhandItem = !player.m_21206_().m_41619_();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        // The offhand counts as active not only with an item but also during an equip override or
        // an offhand equip transition, so an arm animating an item in or out is not treated as
        // empty.
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive
                || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        MovementStateMachine.get().isFlightPoseActive();
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
        // With no elytra and no flight, any leftover flight visibility from an earlier frame is
        // dropped.
        if (!elytraEquipped && !actualFlightActive) {
            resetFlightOffhandState();
        }
        // Keep an empty offhand visible while flying and request a hide once landed
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight && player.m_20096_() && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Matches a playing pose clip named hand_out or any clip name starting with hand_out_.
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying() && activeClip != null
                && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        // Dual-handed state can come from the pose handler, either item animation manager,
        // swimming or horse riding; any of them forces both arms visible later on.
        boolean dualEffectActive = PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()
                || ItemAnimationManager.isAnyDualHandedActive()
                || BedrockItemAnimationManager.isAnyDualHandedActive();
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive()
                || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        // A dual-handed animation overrides offhand suppression, so both hands and items can be
        // drawn.
        if (dualHanded) {
            suppressOffhand = false;
        }
        // After a landing hide was requested, an empty offhand stays drawn while a hand-out or
        // offhand equip transition is still running.
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
                && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive());
        // Empty offhand, on the ground, not flying, and a landing hide already requested: the
        // offhand arm and item are forced off here and again after the dual-handed and blacklist
        // steps.
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested && !actualFlightActive
                && player.m_20096_() && currentOffhandEmpty;
        // While flying, or still airborne after flying with the empty-offhand flag set, the empty
        // offhand stays drawn unless the landing hide applies.
        boolean keepFlightPoseOffhandVisible = (actualFlightActive
                || keepEmptyOffhandVisibleForFlight && !player.m_20096_()) && !hideEmptyOffhandForFlightLanding;
        // Once on the ground with no pending hand-out or equip transition, the flight flags are
        // cleared for the next flight.
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.m_20096_()
                && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }
        // First visibility guess; the blocks below refine or overwrite it, and the last assignment
        // to each of the four per-side flags is what gets drawn.
        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible
                || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        // When suppression hits an empty offhand with no renderable override, the offhand is drawn
        // lowered instead of vanishing at once.
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        // The offhand is in use when the player's use hand equals the hand mapped to offArm.
        boolean offhandInUse = player.m_6117_() && player.m_7655_() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        // During a sprint swing an empty offhand is kept drawn unless it is in use, a hand in or
        // hand out runs, the hands are dual-handed, or a flight rule owns the offhand.
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
                && MovementStateMachine.get().isSprintSwingActive() && !dualHanded && !offhandInUse
                && !handOutActive && !handInStateActive && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight && !hideEmptyOffhandForFlightLanding;
        // Briefly hide an empty offhand right after a dual-handed animation ends
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            // Three-frame hide after a dual-handed animation ends: the counter is set to 3 and
            // decremented in the same frame, so the offhand is hidden on the frame dual-handed
            // ends and the two after it, and shown again on the fourth.
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);
        // Wait a few frames for hand in / hand out animations to start after the offhand changes
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            // An offhand that has just become occupied waits for its hand-in; since the countdown
            // is decremented in the same frame, awaitingHandIn stays true for four frames unless
            // an animation starts, which zeroes both countdowns.
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            // An offhand that has just become empty waits the same way for its hand-out; the
            // hand-out countdown only ticks down once the hand-in countdown has reached zero.
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        // The empty offhand lowers when nothing else claims it: not dual-handed, not in use and no
        // animation playing.
        boolean baseLowerOffhand = currentOffhandEmpty && !dualHanded && !offhandInUse && !anyAnimationPlaying;
        // The exit delay is held at 3 while the base lowering applies and counts down only in
        // frames without animation, so the arm stays lowered for a short tail; an occupied offhand
        // clears it at once.
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty && offhandAwaitHandInFrames > 0 && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty && offhandAwaitHandOutFrames > 0 && !anyAnimationPlaying;
        // An empty offhand still playing its hand-out keeps its arm visible, which beats the
        // suppression and transient-hide rules below.
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty && !dualHanded
                && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        // Lowering needs every keep-visible and animation rule to be off, plus one reason to
        // lower: the base rule, the exit delay, or a pending hand-in or hand-out.
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight && !keepEmptyOffhandVisibleForSprint && !handOutActive
                && !handInStateActive && !dualHanded && !anyAnimationPlaying
                && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty && !keepEmptyOffhandVisibleForHandOut
                && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut
                || hideOffhandOnDualExit);
        // offhandHideAfterLowerFrames counts consecutive lowered frames up to 6; a transient
        // reason sets it to 6 at once and an occupied offhand resets it. Example: an empty offhand
        // lowered from frame 1 reaches 6 on frame 6, so the lowered arm is drawn for five frames
        // and hidden from the sixth.
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = OFFHAND_HIDE_AFTER_LOWER_FRAMES;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(OFFHAND_HIDE_AFTER_LOWER_FRAMES, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
                && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= OFFHAND_HIDE_AFTER_LOWER_FRAMES);
        // While lowering or suppression is in effect the offhand item is not drawn, and the arm is
        // drawn only while not hidden or while its hand-out must stay visible.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        // Maps the hand decisions onto sides: the main side is drawn by default, the off side only
        // when the offhand decision says so.
        boolean renderRightArm = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandArm;
        boolean renderLeftArm = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandArm;
        boolean renderRightItem = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandItem;
        boolean renderLeftItem = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandItem;
        // Let the vanilla renderer draw hands that are in its hand out window
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.MAIN_HAND);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.OFF_HAND);
        // Sides whose hand is inside the vanilla hand-out window are left to the game's renderer;
        // replacesVanillaHand returns false for the same hands.
        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        // Blacklisted hands are dropped here and checked again after every other rule near the
        // end.
        boolean disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        boolean disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }
        // Setting the off side's flags to mainRight (right side) or !mainRight (left side) is this
        // method's way of hiding the offhand: for the off side that expression is always false.
        if (hideOffhandOnDualExit) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // An empty offhand is hidden here unless a flight rule, a dual-handed state or a running
        // hand-out keeps it.
        boolean keepOffhandVisibleForSwim = false;
        if (currentOffhandEmpty && !hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight && !dualHanded && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // HandEquipStateMachine can ask to keep an incoming offhand hidden until its hand-in
        // starts; flight and dual-handed states take precedence.
        if (!hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && !dualHanded
                && hideIncomingOffhandBeforeHandIn) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // Saved only after the dual-exit check has read it, so next frame can detect the change
        // from dual-handed to not.
        lastDualHandedForHide = dualHanded;
        // While a spyglass is in use no arm or item is drawn, though the swim and dual-handed
        // rules below can still switch some back on.
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }
        // When the swim handler's active arm is the off side, the offhand arm and item are forced
        // on and all four side flags are recomputed from scratch, dropping earlier per-side hides.
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getActiveArm() == offArm) {
            keepOffhandVisibleForSwim = true;
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandArm;
            renderLeftArm = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandArm;
            renderRightItem = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandItem;
            renderLeftItem = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandItem;
        }
        // Dual-handed animations draw both arms, and both items too unless the offhand is
        // suppressed.
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }
        // The pose handler's offhand-hidden state hides the off side here, overriding the swim and
        // dual-handed rules above.
        if (hideOffhandIfEmpty) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // A blacklisted hand may be kept during dual-handed animations, with its item drawn only
        // when the animation force-shows it.
        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc,
                resolveHand(player, HumanoidArm.RIGHT));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc,
                resolveHand(player, HumanoidArm.LEFT));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.RIGHT);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.LEFT);
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        // The flight landing hide is re-applied so the dual-handed and keep rules above cannot
        // bring the empty offhand back.
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // The swim keep is re-applied for an empty offhand, since the landing hide and
        // hideOffhandIfEmpty steps may have cleared it.
        if (currentOffhandEmpty && keepOffhandVisibleForSwim) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandArm;
            renderLeftArm = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandArm;
            renderRightItem = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandItem;
            renderLeftItem = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandItem;
        }
        // Arms are hidden entirely when BetterCombatCompat reports an active attack visual with a
        // weapon in either hand, its integration option is off, and either a shader pack is in use
        // or a trident is held.
        boolean tridentInHands = player.m_21205_().m_41720_() instanceof TridentItem
                || player.m_21206_().m_41720_() instanceof TridentItem;
        boolean betterCombatWeaponInHands = BetterCombatCompat.isWeaponStack(player.m_21205_())
                || BetterCombatCompat.isWeaponStack(player.m_21206_());
        boolean hidePunchyArmsForBetterCombat = BetterCombatCompat.isAvailable()
                && !PunchyConfig.isBetterCombatCompatEnabled() && (isShaderPackInUse() || tridentInHands)
                && betterCombatWeaponInHands && BetterCombatCompat.isAttackVisualActive(player);
        if (hidePunchyArmsForBetterCombat) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }
        // Blacklists are checked once more after every other rule, so at this point a blacklisted
        // side's arm and item flags end up false.
        disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }
        // Arm part flags take the final decision; the sleeve flags stay false until the arm
        // matrices exist and are set again afterwards.
        playerModel.f_102811_.f_104207_ = hidePunchyArmsForBetterCombat ? false : renderRightArm;
        playerModel.f_102812_.f_104207_ = hidePunchyArmsForBetterCombat ? false : renderLeftArm;
        playerModel.f_103375_.f_104207_ = false;
        playerModel.f_103374_.f_104207_ = false;
        // camera_animation falls back to camera, so a rig with only the camera bone still serves
        // both lookups.
        ModelPart cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        ModelPart cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnimPart == null) {
            cameraAnimPart = cameraPart;
        }
        ModelPart bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        ModelPart geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        ModelPart geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        ModelPart geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        ModelPart geoRightGrip = resolveGripPart("itemgrip_right", "item_grip_right");
        ModelPart geoLeftGrip = resolveGripPart("itemgrip_left", "item_grip_left");
        // Every rig bone is reset before the handlers run, so each frame's animation starts from
        // the rest pose.
        if (cameraAnimPart != null) {
            cameraAnimPart.m_233569_();
        }
        if (cameraPart != null) {
            cameraPart.m_233569_();
        }
        if (bodyPart != null) {
            bodyPart.m_233569_();
        }
        if (geoRightArm != null) {
            geoRightArm.m_233569_();
        }
        if (geoLeftArm != null) {
            geoLeftArm.m_233569_();
        }
        if (geoRightItem != null) {
            geoRightItem.m_233569_();
        }
        if (geoLeftItem != null) {
            geoLeftItem.m_233569_();
        }
        if (geoRightGrip != null) {
            geoRightGrip.m_233569_();
        }
        if (geoLeftGrip != null) {
            geoLeftGrip.m_233569_();
        }
        // Grip bones go in under the primary itemgrip_ names even when resolveGripPart found the
        // alias, so animations address one key.
        HashMap<String, ModelPart> geoMap = new HashMap<>();
        if (cameraAnimPart != null) {
            geoMap.put("camera_animation", cameraAnimPart);
        }
        if (cameraPart != null) {
            geoMap.put("camera", cameraPart);
        }
        if (bodyPart != null) {
            geoMap.put("body", bodyPart);
        }
        if (geoRightArm != null) {
            geoMap.put("right_arm", geoRightArm);
        }
        if (geoLeftArm != null) {
            geoMap.put("left_arm", geoLeftArm);
        }
        if (geoRightItem != null) {
            geoMap.put("item_right", geoRightItem);
        }
        if (geoLeftItem != null) {
            geoMap.put("item_left", geoLeftItem);
        }
        if (geoRightGrip != null) {
            geoMap.put("itemgrip_right", geoRightGrip);
        }
        if (geoLeftGrip != null) {
            geoMap.put("itemgrip_left", geoLeftGrip);
        }
        // The pose handler runs first and the swim handler second, so swim transforms are applied
        // over the pose when shouldApplySwimTransforms allows them.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        // The mount camera is applied to the camera bone before CameraAnimationState captures it,
        // so the captured state includes riding motion.
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        CameraAnimationState.update(cameraPart);
        // Root transform: camera bone followed by body bone
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        // With neither bone present rootWorld stays identity; with only one, it is that bone's
        // local matrix.
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) {
            rootWorld.set(cameraLocal);
        }
        if (bodyLocal != null) {
            rootWorld.mul(bodyLocal);
        }
        // Crawl or climb pitch compensation and the camera-look offset are applied to the shared
        // root before either arm is built from it.
        applyCrawlCameraDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);
        // Each call writes the arm's final matrix onto the player model part as an explicit
        // transform and caches it for getCachedArmWorld.
        applyGeoArmToPlayer(playerModel.f_102811_, geoRightArm, rootWorld, player, HumanoidArm.RIGHT,
                partialTicks);
        applyGeoArmToPlayer(playerModel.f_102812_, geoLeftArm, rootWorld, player, HumanoidArm.LEFT,
                partialTicks);
        // Runs after applyGeoArmToPlayer because it multiplies onto the explicit transform that
        // call just set; a hidden lowered arm skips it.
        if ((effectiveRenderSuppressedOffhand || lowerOffhand) && !hideLoweredOffhandArm) {
            applyLoweredOffhandPose(player, playerModel, offArm);
        }
        // Sleeves start without an explicit transform; renderArm copies the arm's matrix into them
        // just before drawing.
        clearExplicitTransform(playerModel.f_103375_);
        clearExplicitTransform(playerModel.f_103374_);
        playerModel.f_103375_.f_104207_ = renderRightArm;
        playerModel.f_103374_.f_104207_ = renderLeftArm;
        // Debug offsets are given in pixels and converted by 1/16.
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.m_252880_(PunchyDebug.POS_X * 0.0625F, PunchyDebug.POS_Y * 0.0625F,
                    PunchyDebug.POS_Z * 0.0625F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(PunchyDebug.ROT_X));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(PunchyDebug.ROT_Y));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(PunchyDebug.ROT_Z));
        }
        ResourceLocation texture = getPlayerTexture(player);
        boolean slim = isSlim(player);
        // SkinLayersCompat adjusts sleeves for the sides actually drawn, before any arm is
        // rendered.
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);
        // Arms are drawn before items, left before right; each item draw reads rig state already
        // built above.
        if (renderLeftArm) {
            renderArm(playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, texture, slim,
                    partialTicks);
            renderArmArmor(playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, slim,
                    partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, texture, slim,
                    partialTicks);
            renderArmArmor(playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, slim,
                    partialTicks);
        }
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, player, HumanoidArm.LEFT, poseStack, buffer,
                    combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, player, HumanoidArm.RIGHT, poseStack, buffer,
                    combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks);
        }
        poseStack.m_85849_();
    }

	public static void render(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight, HumanoidArm side)
	{
	}

	/**
	 * Draws one arm from the player's own renderer model instead of the first-person copies: parts
	 * are reset, only the requested side is shown, pose and swim animations are applied, and the
	 * arm plus sleeve are drawn with the skin texture. Returns without drawing when the renderer
	 * or its model is not of the expected kind.
	 */
	public static void renderPlayerArm(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight, HumanoidArm side)
	{
		Minecraft mc = Minecraft.m_91087_();
		EntityRenderer<? super AbstractClientPlayer> renderer = mc.m_91290_().m_114382_(player);
		if (!(renderer instanceof LivingEntityRenderer))
		{
			return;
		}

		@SuppressWarnings("unchecked")
		LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> living = (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer;
		EntityModel<?> modelObj = living.m_7200_();
		if (!(modelObj instanceof PlayerModel<?> raw))
		{
			return;
		}

		@SuppressWarnings("unchecked")
		PlayerModel<AbstractClientPlayer> playerModel = (PlayerModel<AbstractClientPlayer>) raw;

		poseStack.m_85836_();

		// Debug position offset
		if (PunchyDebug.DEBUG_POSITION_ENABLED)
		{
			poseStack.m_252880_(
				PunchyDebug.POS_X * 0.0625f,
				PunchyDebug.POS_Y * 0.0625f,
				PunchyDebug.POS_Z * 0.0625f
			);
		}

		// Reset model parts
		playerModel.f_102811_.m_233569_();
		playerModel.f_102812_.m_233569_();
		playerModel.f_103375_.m_233569_();
		playerModel.f_103374_.m_233569_();

		playerModel.f_102811_.f_104207_ = side == HumanoidArm.RIGHT;
		playerModel.f_102812_.f_104207_ = side == HumanoidArm.LEFT;
		playerModel.f_103375_.f_104207_ = side == HumanoidArm.RIGHT;
		playerModel.f_103374_.f_104207_ = side == HumanoidArm.LEFT;

		// Only the two arm parts are offered to the handlers, so any other bone animation has no
		// effect on this path.
		HashMap<String, ModelPart> partsMap = new HashMap<>();
		partsMap.put("right_arm", playerModel.f_102811_);
		partsMap.put("left_arm", playerModel.f_102812_);

		// Apply animations
		PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
		if (shouldApplySwimTransforms())
		{
			PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
		}

		// Sleeves follow the animated arms by copying their pose and explicit matrix.
		copyMatrixToSleeve(playerModel.f_102811_, playerModel.f_103375_);
		copyMatrixToSleeve(playerModel.f_102812_, playerModel.f_103374_);

		boolean slim = isSlim(player);
		SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, side == HumanoidArm.LEFT, side == HumanoidArm.RIGHT);

		ResourceLocation texture = getPlayerTexture(player);
		if (side == HumanoidArm.RIGHT)
		{
			VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
			playerModel.f_102811_.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
			playerModel.f_103375_.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
		}
		else
		{
			VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
			playerModel.f_102812_.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
			playerModel.f_103374_.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
		}

		poseStack.m_85849_();
	}

	/**
	 * Makes a sleeve follow its arm: the six pose fields are copied, and for parts with explicit
	 * transforms the arm's matrix is copied into a new Matrix4f so later changes to the arm's
	 * matrix do not move the sleeve. A null arm matrix clears the sleeve's; a null arm or sleeve
	 * does nothing.
	 */
	private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve)
	{
		if (arm == null || sleeve == null)
		{
			return;
		}

		sleeve.f_104200_ = arm.f_104200_;
		sleeve.f_104201_ = arm.f_104201_;
		sleeve.f_104202_ = arm.f_104202_;
		sleeve.f_104203_ = arm.f_104203_;
		sleeve.f_104204_ = arm.f_104204_;
		sleeve.f_104205_ = arm.f_104205_;

		if (arm instanceof TransformablePart tArm && sleeve instanceof TransformablePart tSleeve)
		{
			Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
			if (armMatrix == null)
			{
				tSleeve.punchy$setExplicitTransform(null);
				return;
			}
			tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
		}
	}

	/**
	 * Decides whether swim-handler transforms apply this frame. A climb swap blocks them; a
	 * playing swiming, crawl or climb clip allows them; otherwise they apply unless the pose
	 * handler plays a dual-handed hand_in/hand_out clip or a clip whose lower-cased name starts
	 * with use_, set_fire or put_out_fire.
	 */
	private static boolean shouldApplySwimTransforms()
	{
		if (ClimbStateMachine.shouldSuppressSwimForSwap())
		{
			return false;
		}

		var swimClip = PunchyAnimationManager.SWIM_HANDLER;
		if (swimClip.isPlaying() && swimClip.getCurrentClip() != null)
		{
			var overlayClip = swimClip.getCurrentClip();
			if (PunchyAnimationManager.isClipNamed(overlayClip, "swiming")
				|| PunchyAnimationManager.isClipNamed(overlayClip, "crawl")
				|| PunchyAnimationManager.isClipNamed(overlayClip, "climb"))
			{
				return true;
			}
		}

		var clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return true;
		}

		if (isDualHandedEquipPoseActive(clip))
		{
			return false;
		}

		String name = clip.getName();
		if (name != null && !name.isBlank())
		{
			String lower = name.toLowerCase(Locale.ROOT);
			return !(lower.startsWith("use_") || lower.startsWith("set_fire") || lower.startsWith("put_out_fire"));
		}

		return true;
	}

	/**
	 * True only for a playing hand_in or hand_out clip, exact or with a _ suffix, that has no
	 * active arm and that PunchyAnimationManager reports dual-handed at the current time.
	 */
	private static boolean isDualHandedEquipPoseActive(AnimationClip clip)
	{
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}

		String name = clip.getName();
		if (name == null || name.isBlank())
		{
			return false;
		}

		String lower = name.toLowerCase(Locale.ROOT);
		if (!(lower.equals("hand_in") || lower.equals("hand_out") || lower.startsWith("hand_in_") || lower.startsWith("hand_out_")))
		{
			return false;
		}

		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null)
		{
			return false;
		}

		return PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
	}

	/**
	 * Builds the arm's final matrix from rootWorld and stores it as the player arm's explicit
	 * transform, or clears that transform when the rig arm, its matrix or the hand is unavailable.
	 * Order matters: root-space motion, riding and keyframe locomotion go before the arm base,
	 * walk-on-water and crawl in the arm's base space, then the animation delta, tuning offsets,
	 * camera yaw lag and optional movement.
	 */
	@SuppressWarnings("unused")
	private static void applyGeoArmToPlayer(ModelPart playerArm, ModelPart geoArm, Matrix4f rootWorld, LocalPlayer player, HumanoidArm arm, float partialTicks)
	{
		if (!(playerArm instanceof TransformablePart tPlayer))
		{
			return;
		}

		if (geoArm == null)
		{
			tPlayer.punchy$setExplicitTransform(null);
			return;
		}

		Matrix4f armLocal = getLocalMatrix(geoArm);
		if (armLocal == null)
		{
			tPlayer.punchy$setExplicitTransform(null);
			return;
		}

		if (isBlacklistedForArm(player, arm))
		{
			tPlayer.punchy$setExplicitTransform(null);
			return;
		}

		// A copy, so one arm's effects do not leak into rootWorld or into the other arm.
		Matrix4f world = new Matrix4f(rootWorld);

		KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
		float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
		if (!PunchyConfig.disableArmPhysics())
		{
			MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
			MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
		}

		PunchyClient.getHorseRidingStateMachine().applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.f_104200_, geoArm.f_104201_, geoArm.f_104202_));
		keyframeLocomotion.applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.f_104200_, geoArm.f_104201_, geoArm.f_104202_));

		Matrix4f armBase = getArmBaseMatrix(geoArm);
		// actionDelta is inverse(armBase) times armLocal: the animation's change relative to the
		// rest pose, so base-space effects can be inserted between the rest pose and the
		// animation. With no animation it is identity.
		Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
		world.mul(armBase);

		PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
		PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
		world.mul(actionDelta);

		// A horse-riding timeline effect named disable_arm_tuning skips the tuning offsets while
		// it is active.
		if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks))
		{
			applyArmOffsets(world, player, arm, partialTicks);
		}

		// Apply shared camera yaw lag to the arm.
		MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);
		if (MovementStateMachine.APPLY_TO_ARMS)
		{
			MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
		}
		// Cached before it is handed to the part; cacheArmWorld stores its own copy.
		cacheArmWorld(player, arm, world);
		tPlayer.punchy$setExplicitTransform(world);
	}

	/**
	 * Clears the whole cache when the level time value changes, so a matrix for the other arm from
	 * an earlier tick never survives.
	 */
	private static void cacheArmWorld(LocalPlayer player, HumanoidArm arm, Matrix4f world)
	{
		if (player == null || arm == null || world == null || player.m_9236_() == null)
		{
			return;
		}

		long tick = player.m_9236_().m_46467_();
		if (tick != lastArmCacheTick)
		{
			ARM_WORLD_CACHE.clear();
			lastArmCacheTick = tick;
		}

		ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
	}

	/**
	 * Applies per-item arm tuning to the arm matrix: resolves a profile for the item in the hand,
	 * blends it with the global arm profile by a fade factor, and applies the result as a
	 * pre-multiplied translation followed by rotations and a uniform scale.
	 */
	private static void applyArmOffsets(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks)
	{
		if (player == null || arm == null)
		{
			return;
		}

		MovementStateMachine movement = MovementStateMachine.get();
		boolean syncWalkArms = movement != null && movement.isWalkArmSyncEnabled();
		// With walk-arm sync, the reference arm's item and tuning drive this arm, and its profiles
		// are mirrored when that arm is the other one.
		HumanoidArm sourceArm = syncWalkArms ? movement.getSyncWalkReferenceArm(arm) : arm;
		boolean leftArm = arm == HumanoidArm.LEFT;
		boolean sourceLeftArm = sourceArm == HumanoidArm.LEFT;
		InteractionHand hand = resolveHand(player, sourceArm);
		ItemStack actualArmStack = player.m_21120_(resolveHand(player, arm));
		ItemStack baseStack = player.m_21120_(hand);
		ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, sourceArm, baseStack);

		PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(
			stack,
			PlayerArmModelLayer.ToolKind.AXE
		);

		// An item with its own profile for this side ignores the fade factors below and always
		// gets its full profile.
		boolean hasSpecificArmOverride = !stack.m_41619_()
			&& ArmToolTuning.hasSpecificProfile(stack, sourceLeftArm);
		ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(stack, armKind, sourceLeftArm);
		if (syncWalkArms && sourceArm != arm && profile != null)
		{
			profile = profile.mirror();
		}
		// An empty main hand while m_6060_ holds keeps the profile's offsets but drops its
		// rotations.
		if (shouldResetBurningEmptyMainHandTuning(player, arm, actualArmStack))
		{
			profile = zeroArmRotations(profile);
		}
		// Mace physics runs before the profile check, so it still applies when no profile exists.
		if (!PunchyConfig.disableNativeItemPhysics())
		{
			MacePhysics.get().applyTo(world, player, arm, partialTicks);
		}
		if (profile == null)
		{
			return;
		}

		ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(sourceLeftArm);
		// Without a global profile, an identity one (scale 1, no offsets or rotations) is used, so
		// blending starts from no change.
		if (globalProfile == null)
		{
			globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
		}
		if (syncWalkArms && sourceArm != arm)
		{
			globalProfile = globalProfile.mirror();
		}
		if (profile == null)
		{
			profile = globalProfile;
		}

		// During the flight pose, offsets and rotations of the global profile, and of an
		// empty-hand profile, shrink with the flight factor; scale is left alone.
		float globalHandFactor = resolveGlobalHandFactorForFlightPose();
		if (globalHandFactor < 0.999f)
		{
			globalProfile = new ArmToolTuning.Profile(
				globalProfile.scale,
				globalProfile.offX * globalHandFactor,
				globalProfile.offY * globalHandFactor,
				globalProfile.offZ * globalHandFactor,
				globalProfile.rotX * globalHandFactor,
				globalProfile.rotY * globalHandFactor,
				globalProfile.rotZ * globalHandFactor
			);
		}

		if (globalHandFactor < 0.999f && armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && profile != null)
		{
			profile = new ArmToolTuning.Profile(
				profile.scale,
				profile.offX * globalHandFactor,
				profile.offY * globalHandFactor,
				profile.offZ * globalHandFactor,
				profile.rotX * globalHandFactor,
				profile.rotY * globalHandFactor,
				profile.rotZ * globalHandFactor
			);
		}

		// The fade factor multiplies the flight-pose factor, the empty-hand sprint fade (empty
		// hands only) and the water fade, clamped to 0..1; 0 leaves only the global profile and 1
		// the full item profile.
		float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
		if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND)
		{
			tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
		}
		tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);
		float factor = Mth.m_14036_(tuningFactor, 0.0f, 1.0f);
		if (hasSpecificArmOverride)
		{
			factor = 1.0f;
		}
		// The rotation reset scales only the item profile's rotations before blending; the global
		// rotations are untouched.
		float profileRotationFactor = Mth.m_14036_(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
		profile = blendArmRotations(profile, profileRotationFactor);
		// Linear blend from global to item profile, with offsets multiplied by 16 before
		// translating. Example: global offX 0, item offX 0.1, factor 0.5 gives 0.05 * 16 = 0.8.
		float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f;
		float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f;
		float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
		float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
		float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
		float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
		float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;

		// translateLocal pre-multiplies, so the offset is applied outside the arm's current
		// rotation, while the rotation and scale matrix below is post-multiplied into the arm's
		// local frame.
		world.translateLocal(posX, posY, posZ);
		// Rotations are in degrees, applied about X, then Y, then Z, followed by a uniform scale.
		Matrix4f debug = new Matrix4f()
			.rotateX((float) Math.toRadians(rotX))
			.rotateY((float) Math.toRadians(rotY))
			.rotateZ((float) Math.toRadians(rotZ))
			.scale(scale);
		world.mul(debug);
	}

	/**
	 * True only for an empty stack in the hand mapped to this arm, when that hand is the main hand
	 * and player.m_6060_() holds.
	 */
	private static boolean shouldResetBurningEmptyMainHandTuning(LocalPlayer player, HumanoidArm arm, ItemStack actualStack)
	{
		if (player == null || arm == null || actualStack == null || !actualStack.m_41619_() || !player.m_6060_())
		{
			return false;
		}
		InteractionHand hand = resolveHand(player, arm);
		return hand == InteractionHand.MAIN_HAND;
	}

	/**
	 * Keeps scale and offsets and sets all three rotations to 0; null passes through.
	 */
	private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile)
	{
		if (profile == null)
		{
			return null;
		}
		return new ArmToolTuning.Profile(
			profile.scale,
			profile.offX,
			profile.offY,
			profile.offZ,
			0.0f,
			0.0f,
			0.0f
		);
	}

	/**
	 * Scales the three rotations by the factor clamped to 0..1, leaving scale and offsets as they
	 * are.
	 */
	private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor)
	{
		if (profile == null)
		{
			return null;
		}
		float clamped = Mth.m_14036_(factor, 0.0f, 1.0f);
		return new ArmToolTuning.Profile(
			profile.scale,
			profile.offX,
			profile.offY,
			profile.offZ,
			profile.rotX * clamped,
			profile.rotY * clamped,
			profile.rotZ * clamped
		);
	}

	/**
	 * Item-profile counterpart of zeroArmRotations: copies every field but the rotations,
	 * including the flags set outside the constructor, and gives the result its own copy of
	 * physicsSettings.
	 */
	private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile)
	{
		if (profile == null)
		{
			return null;
		}
		ToolTuning.Profile adjusted = new ToolTuning.Profile(
			profile.scale,
			profile.offX,
			profile.offY,
			profile.offZ,
			0.0f,
			0.0f,
			0.0f,
			profile.pivotX,
			profile.pivotY,
			profile.pivotZ,
			profile.physicsMode
		);
		adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
		adjusted.keepArmTuning = profile.keepArmTuning;
		adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
		if (profile.physicsSettings != null)
		{
			adjusted.physicsSettings = profile.physicsSettings.copy();
		}
		return adjusted;
	}

	/**
	 * Counter-rotates the root by the player's pitch while the swim handler plays a clip named
	 * exactly crawl or climb. Both bounds are 0, so any non-zero pitch gives t = 1 and the
	 * counter-rotation is the pitch limited to 75 degrees, sign kept. Example: pitch 30 rotates by
	 * -30 degrees about X; pitch 90 rotates by -75 and, for crawl with a MovementStateMachine
	 * present, also moves the root 20 units along Y.
	 */
	private static void applyCrawlCameraDecouple(Matrix4f world, LocalPlayer player)
	{
		if (world == null || player == null)
		{
			return;
		}

		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying())
		{
			return;
		}

		var clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
		if (clip == null)
		{
			return;
		}

		String clipName = clip.getName();
		boolean crawl = "crawl".equals(clipName);
		boolean climb = "climb".equals(clipName);
		if (!crawl && !climb)
		{
			return;
		}

		float pitch = player.m_146909_();
		float absPitch = Math.abs(pitch);
		float start = crawl ? 0.0f : 0.0f;
		float end = crawl ? 0.0f : 0.0f;
		if (absPitch <= start)
		{
			return;
		}

		// t is the fraction of the way from start to end; when end does not exceed start it is
		// taken as 1.
		float t = end <= start ? 1.0f : (absPitch - start) / (end - start);
		t = Mth.m_14036_(t, 0.0f, 1.0f);

		// Apply an inverse rotation to decouple the camera from the arm view.
		float rotLimit = 75.0f;
		float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
		float counter = -rotPitch * t;
		MovementStateMachine movement = MovementStateMachine.get();
		if (movement == null)
		{
			world.rotateX((float) Math.toRadians(counter));
			return;
		}
		world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);
		if (crawl && pitch > 0.0f)
		{
			float extra = Mth.m_14036_(pitch / 90.0f, 0.0f, 1.0f);
			world.translate(0.0f, 20.0f * extra, 0.0f);
		}
	}

	/**
	 * Skipped when arm physics is disabled or no MovementStateMachine exists.
	 */
	private static void applyCameraLookOffset(Matrix4f world, float partialTicks)
	{
		if (world == null || PunchyConfig.disableArmPhysics())
		{
			return;
		}
		MovementStateMachine movement = MovementStateMachine.get();
		if (movement == null)
		{
			return;
		}
		movement.applyCameraLookToRoot(world, partialTicks);
	}

	/**
	 * Returns a part's local matrix: a copy of its explicit transform when it has one, else
	 * translation, then Z, Y and X rotations, then scale, built from its fields. Callers always
	 * get a fresh matrix they may change.
	 */
	static Matrix4f getLocalMatrix(ModelPart part)
	{
		if (part == null)
		{
			return null;
		}

		if (part instanceof TransformablePart transformable)
		{
			Matrix4f explicit = transformable.punchy$getExplicitTransform();
			if (explicit != null)
			{
				return new Matrix4f(explicit);
			}
		}

		return new Matrix4f()
			.translate(part.f_104200_, part.f_104201_, part.f_104202_)
			.rotateZ(part.f_104205_)
			.rotateY(part.f_104204_)
			.rotateX(part.f_104203_)
			.scale(part.f_233553_, part.f_233554_, part.f_233555_);
	}

	/**
	 * Rest-pose matrix for an arm: built from the direct pose base when the part has one,
	 * otherwise from its current fields in the same order as getLocalMatrix.
	 */
	private static Matrix4f getArmBaseMatrix(ModelPart arm)
	{
		if (arm instanceof TransformablePart transformable
			&& transformable.punchy$hasDirectPoseBase())
		{
			return new Matrix4f()
				.translate(
					transformable.punchy$getDirectPoseBaseX(),
					transformable.punchy$getDirectPoseBaseY(),
					transformable.punchy$getDirectPoseBaseZ()
				)
				.rotateZ(transformable.punchy$getDirectPoseBaseZRot())
				.rotateY(transformable.punchy$getDirectPoseBaseYRot())
				.rotateX(transformable.punchy$getDirectPoseBaseXRot())
				.scale(
					transformable.punchy$getDirectPoseBaseXScale(),
					transformable.punchy$getDirectPoseBaseYScale(),
					transformable.punchy$getDirectPoseBaseZScale()
				);
		}

		return new Matrix4f()
			.translate(arm.f_104200_, arm.f_104201_, arm.f_104202_)
			.rotateZ(arm.f_104205_)
			.rotateY(arm.f_104204_)
			.rotateX(arm.f_104203_)
			.scale(arm.f_233553_, arm.f_233554_, arm.f_233555_);
	}

    /**
     * Returns the animated translation offset of a part relative to its base pose.
     */
    private static Vector3f getAnimatedTranslation(ModelPart part) {
        // Without an explicit transform, the delta is the current position minus the direct pose
        // base, or zero without a base; with one, it is the translation of inverse(field pose)
        // times explicit. Parts that cannot carry explicit transforms report no motion.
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

    /**
     * For parts driven by direct pose fields, the delta is remapped into item space as (-x, -z,
     * -y); other cases fall back to getAnimatedTranslation unchanged. Example: a delta of (1, 2,
     * 3) becomes (-1, -3, -2).
     */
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

        // Direct-pose path: the rotation change from the base is built as a ZYX Euler quaternion
        // and conjugated by the item alignment (-90 degrees about X, then 180 about Y), expressing
        // the rig's rotation in the item's frame, then applied about the pivot.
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

        // Fallback path: applies the inverse of the grip's full local rotation about the pivot.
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

        // Rotation happens about the pivot: translate to it, rotate, translate back; a zero pivot
        // skips both translations.
        if (pivotX != 0f || pivotY != 0f || pivotZ != 0f) {
            poseStack.m_252880_(pivotX, pivotY, pivotZ);
        }

        // The legacy order is Z, X, Y, used for chests and the two items named alongside them in
        // renderItemInHand; every other stack uses X, Y, Z.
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

        float iconOffsetX = isLeft ? ITEM_BASE_OFFSET_X_LEFT : ITEM_BASE_OFFSET_X_RIGHT;
        float iconOffsetZ = ITEM_BASE_OFFSET_Z;

        // Example: right hand with offX 0.1, offY 0, offZ 0 moves by (0.06, -0.03, -0.02).
        poseStack.m_252880_(tuning.offX + iconOffsetX, tuning.offY + PIVOT_ITEM_COMP_Y + ITEM_BASE_OFFSET_Y, tuning.offZ + iconOffsetZ);
    }

    /**
     * Scale comes from the grip bone, or the item bone when there is no grip, as the lengths of
     * its local matrix's basis vectors; no bone gives scale 1.
     */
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

    /**
     * Length of each basis vector, which for a translation-rotation-scale matrix is the per-axis
     * scale; a 90 degree rotation with scale 2 on X still reports 2 for X.
     */
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    /**
     * Freeze fraction: m_146888_ plus partialTicks over m_146891_, clamped to 0..1, with zero or
     * negative counts giving 0. Example: 70 of 140 at partialTicks 0 gives 0.5.
     */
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

    /**
     * Smoothstep of x between the edges; the edges must differ, or the division yields infinity or
     * NaN. Example: edges 0 and 2 with x 1 gives 0.5.
     */
    private static float smoothStep(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Draws freeze voxels only after 24 frozen ticks, re-measuring progress from that point:
     * m_146888_ 94 with m_146891_ 140 gives (94 - 24) / 140 = 0.5, which selects stage 2. Thirds
     * of progress pick the stage: below 0.33, below 0.66, and the rest.
     */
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

        // The stage comes per arm from MudStateMachine; 0 or less draws nothing and any stage
        // above 2 uses the third texture.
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

        // Sweat uses one stage for both arms; any stage above 3 uses the fourth texture, and the
        // fade alpha must be positive to draw.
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

        // Sweat uses the translucent path, the 16 by 16 region and shrunken voxels, and passes its
        // fade alpha into every vertex colour.
        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
                SWEAT_VOXEL_THICKNESS, SWEAT_PIXEL_SCALE_X, SWEAT_PIXEL_SCALE_Y, true, alpha);
    }

    /**
     * Redraws the arm part with the burn texture, its alpha set by updateBurnFade for the stack in
     * this arm; values of 0.001 or less skip the draw.
     */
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

    /**
     * Skins 32 pixels tall or less use the legacy overlay; a null player, skin id or unreadable
     * height uses the normal one. Heights are read once per skin id and cached.
     */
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

    /**
     * Decodes the image only to read its height; a missing resource or a read error returns null.
     */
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

    /**
     * Freeze and mud variant: non-translucent render type, full-size pixels,
     * FREEZE_VOXEL_THICKNESS deep and full alpha.
     */
    private static void submitFreezeLayer3d(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, boolean isLeft, boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                FREEZE_VOXEL_THICKNESS, 1.0f, 1.0f, false, 1.0f);
    }

    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
            float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha) {
        // Supplies the default band start of 6 pixels for callers that do not pass one.
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }

    /**
     * Builds a voxel ring from the mask around the arm: each 4-column segment goes to one face, 0
     * on the +X side, 1 on -Z, 2 on -X and 3 on +Z, with segX stepping along the face and y rows
     * stacked up from yBandMin. End columns are stretched by the thickness so neighbouring faces
     * meet at the corners; coordinates are arm model pixels because the pose follows the arm part
     * and is scaled by 1/16.
     */
    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer,
            int combinedLight, ResourceLocation texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
            float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha, float yBandMin) {
        if (mask == null || mask.pixels.isEmpty())
            return;

        final float width = slim ? 3.0f : 4.0f;
        // Wide arms span 4 pixels in X and slim ones 3; the left arm starts at -1 and the right at
        // -3 (slim -2), and Z always spans -2 to 2.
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
            // Slim arms skip rows 0, 1 and 3 on the two faces running along X, so only row 2 and
            // any rows from 4 up remain there.
            if (fSlim && (seg == 1 || seg == 3)) {
                if (p.y == 0 || p.y == 3 || p.y == 1) {
                    continue;
                }
            }
            // Example for a wide right arm: pixel x 5, y 2 is segment 1, segX 1, giving x from -2
            // to -1, z from -2.45 to -2 at freeze thickness, and y from 8 to 9.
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

            // Shrinks the voxel face about its centre; sweat's 0.65 by 0.15 gives an inset of
            // 0.175 on each side across the face and 0.425 on each side vertically.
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

    /**
     * Emits six quads, 24 vertices, one per box face with matching unit normals, each face mapped
     * onto the whole single-pixel UV rectangle.
     */
    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer consumer,
            float x0, float x1, float y0, float y1, float z0, float z1,
            float u0, float v0, float u1, float v1, int packedLight) {
        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f);

        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f);

        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Same box as the other overload, with the given alpha written into every vertex.
     */
    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer consumer,
            float x0, float x1, float y0, float y1, float z0, float z1,
            float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
    }

    /**
     * White at full alpha, the OverlayTexture default overlay and the given light; positions and
     * normals go through the pose's matrices.
     */
    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer,
            float x, float y, float z, float u, float v, int packedLight,
            float nx, float ny, float nz) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    private static void addVertexAlpha(PoseStack.Pose pose, VertexConsumer consumer,
            float x, float y, float z, float u, float v, int packedLight,
            float nx, float ny, float nz, float alpha) {
        // Alpha becomes a 0..255 byte by truncation and clamping, so 0.5 becomes 127 and anything
        // above 1 becomes 255.
        int alphaByte = Mth.m_14045_((int) (alpha * 255.0f), 0, 255);
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    private static FreezeVoxelMask getFreezeMask(ResourceLocation texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", FREEZE_TIP_RIGHT_U0, FREEZE_TIP_RIGHT_V0, FREEZE_TIP_LEFT_U0, FREEZE_TIP_LEFT_V0, FREEZE_TIP_W, FREEZE_TIP_H);
    }

    /**
     * Sweat masks read the 16 by 16 region at the same origin for both arms.
     */
    private static FreezeVoxelMask getSweatMask(ResourceLocation texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", SWEAT_TIP_RIGHT_U0, SWEAT_TIP_V0, SWEAT_TIP_LEFT_U0, SWEAT_TIP_V0, SWEAT_TIP_W, SWEAT_TIP_H);
    }

    /**
     * Reads a width by height region from the side's origin into a list of pixels with alpha above
     * zero, and caches it by prefix, texture and side. UVs are divided by the full image size: in
     * a 64-pixel-wide image, origin U 40 and x 3 give u0 43/64 = 0.671875 and u1 44/64 = 0.6875. A
     * missing texture or read error returns null without caching.
     */
    private static FreezeVoxelMask getOverlayMask(ResourceLocation texture, boolean isLeft,
                                                 String prefix, int rightU0, int rightV0, int leftU0, int leftV0,
                                                 int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        ResourceManager manager = minecraft.m_91098_();
        java.util.Optional<Resource> res = manager.m_213713_(texture);
        if (res.isEmpty()) {
            return null;
        }

        try (InputStream stream = res.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(stream)) {
            int w = image.m_84982_();
            int h = image.m_85084_();
            java.util.ArrayList<FreezeVoxelMask.Pixel> pixels = new java.util.ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.m_84985_(u0 + x, v0 + y);
                    // Bits 24 to 31 of the pixel value are taken as alpha; fully transparent
                    // pixels produce no voxel.
                    int alpha = (argb >> 24) & 0xFF;
                    if (alpha <= 0) {
                        continue;
                    }

                    float uA = (float) (u0 + x) / w;
                    float vA = (float) (v0 + y) / h;
                    float uB = (float) (u0 + x + 1) / w;
                    float vB = (float) (v0 + y + 1) / h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }

            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True for eight fixed items; a null or empty stack is not hot.
     */
    private static boolean isHotItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        if (stack.m_150930_(Items.f_42448_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42258_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42542_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42585_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42593_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42613_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42781_)) {
            return true;
        }
        return stack.m_150930_(Items.f_42782_);
    }

    /**
     * Per-arm burn overlay strength in 0..1, easing toward 1 while the arm holds a hot item and
     * toward 0 otherwise, timed in level ticks plus partialTicks. The first sample only records
     * the time and returns 0. While the pose handler's active arm is this arm, a hand_in of a hot
     * item pins the value at 0 and a hand_out of a non-hot stack freezes it, so the fade runs
     * after those animations.
     */
    private static float updateBurnFade(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack, float partialTicks) {
        if (player == null || arm == null || player.m_9236_() == null) {
            return 0.0f;
        }

        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());

        float time = player.m_9236_().m_46467_() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }

        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }

        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }

        // dt is the ticks elapsed since the last call; each call closes dt / fadeTicks of the gap,
        // clamped to 0..1, so a backwards time step changes nothing. Example: value 1, target 0,
        // dt 1 gives step 1/60 and a new value of about 0.983.
        float dt = time - state.lastTime;
        state.lastTime = time;

        float desired = target ? 1.0f : 0.0f;
        float fadeTicks = target ? BURN_FADE_IN_TICKS : BURN_FADE_OUT_TICKS;
        float step = fadeTicks <= 0.0f ? 1.0f : Mth.m_14036_(dt / fadeTicks, 0.0f, 1.0f);
        state.value = Mth.m_14036_(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    /**
     * Shakes the pose with offsets and small rotations about X and Z whose amplitudes scale with
     * freeze progress; nothing happens when the option is off or progress is 0. Time is the
     * player's f_19797_ plus partialTicks, and each term uses its own rate and phase inside
     * m_14031_.
     */
    private static void applyFreezeShake(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) {
            return;
        }

        float time = player.f_19797_ + partialTicks;
        float translateAmp = FREEZE_SHAKE_TRANSLATION * progress;
        float rotAmp = FREEZE_SHAKE_ROTATION_DEG * progress;

        float offsetX = Mth.m_14031_(time * 3.2f) * translateAmp;
        float offsetY = Mth.m_14031_(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = Mth.m_14031_(time * 2.4f + 2.1f) * translateAmp;
        poseStack.m_252880_(offsetX, offsetY, offsetZ);

        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14031_(time * 5.1f) * rotAmp));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(time * 4.3f + 0.5f) * rotAmp));
    }

    /**
     * Draws the chest armour's arm piece over the first-person arm using the renderer's own armour
     * layer model. The armour arm's pose, explicit transform and the model's part flags are saved
     * first and put back in finally, because that model also serves the layer's normal drawing.
     * Dyed armour draws a tinted base plus an untinted overlay, then any trim and the extra
     * m_110484_ pass follow.
     */
    private static void renderArmArmor(PlayerModel playerModel,
                                       AbstractClientPlayer player,
                                       HumanoidArm arm,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       int combinedLight,
                                       boolean slim,
                                       float partialTicks) {
        if (!PunchyConfig.renderArmorArmsFP() ||
                playerModel == null || player == null || arm == null ||
                !ensureArmorLayer(player)) {
            return;
        }

        ItemStack chestStack = player.m_6844_(EquipmentSlot.CHEST);
        // Only a chest item that is an ArmorItem for the CHEST slot is drawn.
        if (!(chestStack.m_41720_() instanceof ArmorItem armorItem) ||
                armorItem.m_40402_() != EquipmentSlot.CHEST) {
            return;
        }

        HumanoidModel<?> armorModel = ((HumanoidArmorLayerAccessor) armorLayer).punchy$getOuterModel();
        if (armorModel == null) {
            return;
        }

        ModelPart playerArm = arm == HumanoidArm.LEFT ? playerModel.f_102812_ : playerModel.f_102811_;
        ModelPart armorArm = arm == HumanoidArm.LEFT ? armorModel.f_102812_ : armorModel.f_102811_;
        if (playerArm == null || armorArm == null) {
            return;
        }

        boolean[] visibility = partVisibility(armorModel);
        PartPose savedPose = armorArm.m_171308_();
        Matrix4f savedExplicit = armorArm instanceof TransformablePart transformable
                ? transformable.punchy$getExplicitTransform()
                : null;

        armorModel.m_8009_(false);
        try {
            // The armour arm takes the player arm's pose and explicit matrix and is forced visible
            // for this draw.
            copyMatrixToSleeve(playerArm, armorArm);
            armorArm.f_104207_ = true;
            boolean leftArm = arm == HumanoidArm.LEFT;
            poseStack.m_85836_();
            // Same half-pixel slim shift, mesh offsets and freeze shake as renderArm, so the
            // armour stays aligned with the skin.
            if (slim) {
                poseStack.m_252880_((leftArm ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
            }
            applyArmMeshOffsets(poseStack, leftArm);
            applyFreezeShake(poseStack, player, partialTicks);

            ResourceLocation baseTexture = armorTexture(armorItem, null);
            if (armorItem instanceof DyeableLeatherItem dyeable) {
                // Colour is packed as 0xRRGGBB; for example 0xA06540 gives red 160/255 = 0.627,
                // green 101/255 = 0.396 and blue 64/255 = 0.251.
                int color = dyeable.m_41121_(chestStack);
                renderArmorPart(
                        armorArm,
                        poseStack,
                        buffer,
                        combinedLight,
                        baseTexture,
                        (float) ((color >> 16) & 255) / 255.0f,
                        (float) ((color >> 8) & 255) / 255.0f,
                        (float) (color & 255) / 255.0f
                );
                renderArmorPart(
                        armorArm,
                        poseStack,
                        buffer,
                        combinedLight,
                        armorTexture(armorItem, "overlay"),
                        1.0f,
                        1.0f,
                        1.0f
                );
            } else {
                renderArmorPart(armorArm, poseStack, buffer, combinedLight, baseTexture, 1.0f, 1.0f, 1.0f);
            }

            // The trim sprite is looked up in the layer's trim atlas from the trim and the armour
            // material, and drawn with the Sheets render type through the sprite's wrapped
            // consumer.
            ArmorTrim.m_266285_(player.m_9236_().m_9598_(), chestStack)
                    .ifPresent(trim -> {
                        TextureAtlasSprite sprite = ((HumanoidArmorLayerAccessor) armorLayer)
                                .punchy$getArmorTrimAtlas()
                                .m_118316_(trim.m_267606_(armorItem.m_40401_()));
                        armorArm.m_104301_(poseStack, sprite.m_118381_(buffer.m_6299_(Sheets.m_266442_())), combinedLight, OverlayTexture.f_118083_);
                    });

            // When chestStack.m_41790_() holds, the arm piece is drawn a second time with
            // RenderType.m_110484_().
            if (chestStack.m_41790_()) {
                armorArm.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110484_()), combinedLight, OverlayTexture.f_118083_);
            }
            poseStack.m_85849_();
        } finally {
            armorArm.m_171322_(savedPose);
            if (armorArm instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(savedExplicit);
            }
            restorePartVisibility(armorModel, visibility);
        }
    }

    /**
     * Captures seven part flags in a fixed order that restorePartVisibility reads back by index,
     * so both lists must change together.
     */
    private static boolean[] partVisibility(HumanoidModel<?> model) {
        return new boolean[]{
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_,
                model.f_102810_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_102814_.f_104207_
        };
    }

    private static void restorePartVisibility(HumanoidModel<?> model, boolean[] visibility) {
        model.f_102808_.f_104207_ = visibility[0];
        model.f_102809_.f_104207_ = visibility[1];
        model.f_102810_.f_104207_ = visibility[2];
        model.f_102811_.f_104207_ = visibility[3];
        model.f_102812_.f_104207_ = visibility[4];
        model.f_102813_.f_104207_ = visibility[5];
        model.f_102814_.f_104207_ = visibility[6];
    }

    private static void renderArmorPart(ModelPart part,
                                        PoseStack poseStack,
                                        MultiBufferSource buffer,
                                        int combinedLight,
                                        ResourceLocation texture,
                                        float red,
                                        float green,
                                        float blue) {
        part.m_104306_(
                poseStack,
                buffer.m_6299_(RenderType.m_110431_(texture)),
                combinedLight,
                OverlayTexture.f_118083_,
                red,
                green,
                blue,
                1.0f
        );
    }

    /**
     * Builds the layer 1 texture path from the armour material name; a namespace before a colon is
     * split off, otherwise minecraft is used. Example: foo:bar with suffix overlay gives
     * foo:textures/models/armor/bar_layer_1_overlay.png.
     */
    private static ResourceLocation armorTexture(ArmorItem armorItem, String suffix) {
        String name = armorItem.m_40401_().m_6082_();
        String namespace = "minecraft";
        int separator = name.indexOf(':');
        if (separator >= 0) {
            namespace = name.substring(0, separator);
            name = name.substring(separator + 1);
        }
        return new ResourceLocation(namespace, "textures/models/armor/" + name + "_layer_1" + (suffix == null ? "" : "_" + suffix) + ".png");
    }

    /**
     * Finds and caches the first HumanoidArmorLayer of the player's renderer. The cache is reused
     * only while the renderer instance is unchanged and a layer was found; otherwise the layers
     * are scanned again, and a renderer without the accessor or without such a layer gives false.
     */
    private static boolean ensureArmorLayer(AbstractClientPlayer player) {
        EntityRenderer<? super AbstractClientPlayer> renderer =
                net.minecraft.client.Minecraft.m_91087_()
                        .m_91290_()
                        .m_114382_(player);
        if (renderer == armorLayerRenderer && armorLayer != null) {
            return true;
        }

        armorLayerRenderer = renderer;
        armorLayer = null;
        if (!(renderer instanceof LivingEntityRendererAccessor accessor)) {
            return false;
        }

        for (Object layer : accessor.punchy$getLayers()) {
            if (layer instanceof HumanoidArmorLayer<?, ?, ?>) {
                armorLayer = (HumanoidArmorLayer<?, ?, ?>) layer;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one first-person arm: copies the arm's matrix to its sleeve, applies the slim shift,
     * mesh offsets and freeze shake, draws skin and the sleeve if visible, then cosmetics, burn,
     * freeze, mud and sweat overlays and, while m_6060_ holds, flames. All of it shares one push,
     * so every overlay follows the same offsets and shake.
     */
    private static void renderArm(PlayerModel<AbstractClientPlayer> playerModel, AbstractClientPlayer player,
            HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
            ResourceLocation texture, boolean slim, float partialTicks) {
        ModelPart armPart = (arm == HumanoidArm.LEFT) ? playerModel.f_102812_ : playerModel.f_102811_;
        ModelPart sleevePart = (arm == HumanoidArm.LEFT) ? playerModel.f_103374_ : playerModel.f_103375_;
        boolean isLeft = (arm == HumanoidArm.LEFT);
        copyMatrixToSleeve(armPart, sleevePart);

        poseStack.m_85836_();

        // Slim arms move +0.5/16 on X for the left arm and -0.5/16 for the right.
        if (slim)
            poseStack.m_252880_((isLeft ? 1 : -1) * 0.5f / 16.0f, 0, 0);
        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
        armPart.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
        if (sleevePart.f_104207_) {
            sleevePart.m_104301_(poseStack, consumer, combinedLight, OverlayTexture.f_118083_);
        }

        FishCraftCompat.renderArmCosmetics(poseStack, buffer, combinedLight, player, playerModel,
                isLeft ? playerModel.f_102811_ : playerModel.f_102812_, slim);
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player,
                isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT, partialTicks);
        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        // Flames are placed in the arm part's own space inside a nested push, so the part
        // transform does not reach later draws.
        if (player.m_6060_()) {
            poseStack.m_85836_();
            armPart.m_104299_(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
                renderFlameOnArm(poseStack, buffer);
            }
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    private static void clearExplicitTransform(ModelPart part) {
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * Draws the item in one hand: picks the visual stack and its tuning, follows the arm part,
     * then applies grip position and rotation, scale, pivot rotation, physics and offsets, and
     * hands the final pose to the first renderer that accepts the stack. Every return pops the
     * pose pushed at the start.
     */
    private static void renderItemInHand(ItemInHandRenderer handRenderer, PlayerModel<AbstractClientPlayer> playerModel,
            LocalPlayer player, HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
            Matrix4f rootWorld, ModelPart geoArm, ModelPart geoItem, ModelPart geoGrip, float partialTicks) {
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        // The main side draws the main-hand stack; the off side draws the real offhand stack while
        // it is being used and HandEquipStateMachine's visual offhand stack otherwise, after which
        // PunchyAnimationManager may substitute either.
        ItemStack baseStack = arm == HumanoidArm.RIGHT
                ? (mainRight ? player.m_21205_()
                        : (player.m_6117_() && player.m_7655_() == InteractionHand.OFF_HAND ? player.m_21206_()
                                : HandEquipStateMachine.getVisualOffhandStack(player)))
                : (!mainRight ? player.m_21205_()
                        : (player.m_6117_() && player.m_7655_() == InteractionHand.OFF_HAND ? player.m_21206_()
                                : HandEquipStateMachine.getVisualOffhandStack(player)));
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);

        boolean isLeft = (arm == HumanoidArm.LEFT);
        InteractionHand interactionHand = resolveHand(player, arm);

        boolean isSlimeBlock = stack.m_150930_(Items.f_42204_);
        boolean isSlimeBall = stack.m_150930_(Items.f_42518_);

        // When a dedicated model renderer is turned off for this stack, block tuning replaces the
        // resolved kind.
        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind toolKind = forceBlockTuning ? VanillaFirstPersonItemLayer.ToolKind.BLOCK
                : ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning
                ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
                : ToolTuning.resolveProfile(stack, toolKind, isLeft);
        // An empty main hand while burning drops the item tuning rotations, matching the arm
        // tuning rule.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        ToolTuning.Profile effectiveTuning = tuning;

        poseStack.m_85836_();
        // Starts from the arm part's transform through m_6002_, then adds freeze shake and shield
        // impact.
        playerModel.m_6002_(arm, poseStack);
        applyFreezeShake(poseStack, player, partialTicks);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }

        // Fixed -90 degree X and 180 degree Y turns, then a move of 1/16 toward the arm's side,
        // 0.125 on Y and -0.625 on Z.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        boolean hasSlimeBonePhysics = BedrockItemSystem.get().hasSlimeBonePhysics(stack);

        // Slime physics for this hand are reset whenever the stack has none, so a later slime item
        // starts from rest.
        if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }

        float side = isLeft ? -1.0F : 1.0F;
        poseStack.m_252880_(side / 16.0F, 0.125F, -0.625F);

        if (!PunchyConfig.disableBoatFirstPersonAnimations()) {

        }

        boolean stackEmpty = stack.m_41619_();

        Vector3f gripPos = null;

        // The grip bone's rest position plus its animated translation scaled by 1/16 moves the
        // item onto the grip.
        if (geoGrip != null) {

            gripPos = getGripPos(geoGrip, geoItem, isLeft);
        }

        if (geoGrip != null && gripPos != null) {
            Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(0.0625F);
            gripPos = new Vector3f(gripPos).add(animPos);
        }
        applyGripTranslation(poseStack, gripPos);

        Vector3f pivotOffset = new Vector3f();
        Vector3f pivotFull = new Vector3f();

        // pivotOffset is the tuning pivot alone; pivotFull adds the fixed base offsets. Right-hand
        // example: tuning pivot (0, 0, 0) gives pivotFull (-0.04, -0.14, 0.11), and after
        // translating by pivotOffset the remaining pivotDelta (-0.04, -0.14, 0.11) is where the
        // item rotations pivot.
        if (effectiveTuning != null) {
            pivotOffset.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
            pivotFull = getTuningPivot(effectiveTuning, isLeft);
        }

        // Grip rotation pivots about the full pivot and happens before scale and tuning are
        // applied.
        applyGripLocalTransform(poseStack, geoGrip, pivotFull);

        // A successful hamster draw replaces the item for this hand.
        if (AdorableHamsterPetsCompat.tryRenderHamsterInGrip(player, arm, poseStack, buffer, combinedLight,
                partialTicks)) {
            poseStack.m_85849_();
            return;
        }

        // Empty hands stop here after the grip transform, so the hamster check above still runs
        // for them.
        if (stackEmpty) {

            poseStack.m_85849_();
            return;
        }

        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.m_85841_(geoScale.x, geoScale.y, geoScale.z);

        // Tuning scale multiplies on top of the rig's grip scale.
        if (effectiveTuning != null && effectiveTuning.scale != 1.0F) {
            poseStack.m_85841_(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
        }
        if (pivotOffset.x != 0 || pivotOffset.y != 0 || pivotOffset.z != 0) {
            poseStack.m_252880_(pivotOffset.x, pivotOffset.y, pivotOffset.z);
        }
        Vector3f pivotDelta = new Vector3f(pivotFull).sub(pivotOffset);

        // Pivot bookkeeping and the debug marker use their own push, so the pivotDelta translation
        // does not move the item.
        if (geoGrip != null && effectiveTuning != null) {
            poseStack.m_85836_();
            poseStack.m_252880_(pivotDelta.x, pivotDelta.y, pivotDelta.z);
            InHandBlockEntityRenderer.updateHeldPivot(player, arm, poseStack);
            if (PunchyDebug.DEBUG_POSITION_ENABLED) {
                poseStack.m_85841_(geoScale.x * 0.1F, geoScale.y * 0.1F, geoScale.z * 0.1F);
                handRenderer.m_269530_(player, DEBUG_PIVOT_STACK, ItemDisplayContext.FIXED, false, poseStack, buffer,
                        combinedLight);
            }
            poseStack.m_85849_();
        }

        // Chests and two fixed items use the legacy rotation order in applyItemPreTransform.
        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack) || stack.m_150930_(Items.f_41869_)
                || stack.m_150930_(Items.f_41862_);
        // A physics mode other than NONE runs in hand space, before the tuning rotation, unless
        // physicsSettings.handSpace is FALSE, in which case it runs after the rotation; no
        // settings means hand space.
        boolean pendulumHandSpace = effectiveTuning != null && effectiveTuning.physicsMode != null
                && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
                && (effectiveTuning.physicsSettings == null
                        || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks,
                arm);

        // Pose before any rotation, physics or offset, kept to rebuild a physics-free pose below.
        Matrix4f preItemPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        Matrix4f physicsPose = null;
        if (pendulumHandSpace) {
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, pivotDelta,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
            applyItemPreTransform(poseStack, pivotDelta, effectiveTuning, legacyRotationOrder);
        } else {
            applyItemPreTransform(poseStack, pivotDelta, effectiveTuning, legacyRotationOrder);
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, pivotDelta,
                        effectiveTuning.physicsSettings, arm, partialTicks);
            }
        }

        applyItemTranslation(poseStack, effectiveTuning, isLeft);

        if (isSlimeBall) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
                physicsPose = new Matrix4f(poseStack.m_85850_().m_252922_());
            }
        } else if (isSlimeBlock) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
                physicsPose = new Matrix4f(poseStack.m_85850_().m_252922_());
            }
        }
        // Without slime physics the physics pose is the pose as it now stands, still including
        // pendulum physics.
        if (physicsPose == null) {
            physicsPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        // One fixed item uses first-person display contexts; every other item uses third-person
        // contexts.
        ItemDisplayContext context;
        if (stack.m_150930_(Items.f_271209_)) {
            context = (arm == HumanoidArm.RIGHT) ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        } else {
            context = (arm == HumanoidArm.RIGHT) ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        }

        // Dedicated renderers are tried in order, boats, minecarts, chests, block entities, then
        // the bedrock and model-parts systems; the first one that draws ends the method.
        if (!PunchyConfig.disableBoatMinecartRaftModels()) {
            if (BoatInHandRenderer.isBoatStack(stack)) {
                if (BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                    poseStack.m_85849_();
                    return;
                }
            }
            if (MinecartInHandRenderer.isMinecartStack(stack)) {
                if (MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                    poseStack.m_85849_();
                    return;
                }
            }
        }

        if (!PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            if (ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.m_85849_();
                return;
            }
        }

        if (InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight,
                partialTicks)) {
            poseStack.m_85849_();
            return;
        }

        // Rebuild the item pose without physics to get the delta that removes the physics offset
        Matrix4f noPhysicsPose = new Matrix4f(preItemPose);
        // The pre-transform and translation are replayed on a scratch stack from preItemPose,
        // leaving out pendulum and slime physics.
        PoseStack tmp = new PoseStack();
        tmp.m_85850_().m_252922_().set(noPhysicsPose);
        applyItemPreTransform(tmp, pivotDelta, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(tmp, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(tmp.m_85850_().m_252922_());
        // inverse(physicsPose) times noPhysicsPose: multiplying the current pose by it removes the
        // physics motion. BedrockItemSystem reads it during its draw, and it is cleared in finally
        // even if that draw throws.
        Matrix4f physicsRemoval = new Matrix4f(physicsPose).invert().mul(noPhysicsPose);

        // Use state counts only for the hand being drawn, and not when UseItemStateMachine masks a
        // horn use.
        boolean usingItem = player.m_6117_() && player.m_7655_() == interactionHand
                && !UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
        boolean bypassPackModelRenderers = false;

        BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
        try {
            if (!bypassPackModelRenderers && BedrockItemSystem.get()
                    .tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
                poseStack.m_85849_();
                return;
            }
        } finally {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }

        if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack,
                buffer, combinedLight, partialTicks, true)) {
            poseStack.m_85849_();
            return;
        }

        boolean prevNeutralize = shouldNeutralizeUseTransforms();
        // A stack for which MapItem finds map data draws through the hand renderer's map method,
        // and its pose becomes the root for item particles.
        if (isFunctionalMap(player, stack)) {
            ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(poseStack, buffer, combinedLight, stack);
            Matrix4f mapParticleRoot = new Matrix4f(poseStack.m_85850_().m_252922_());
            ModelPartsParticleSystem.setRenderRoot(arm, mapParticleRoot);
            ModelPartsParticleSystem.setExactInHandGhostRoot(arm, mapParticleRoot);
            ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.m_91087_(), arm, mapParticleRoot, ToolTuning.getParticleEmitters(stack));
            ModelPartsParticleSystem.renderForArm(Minecraft.m_91087_(), arm, buffer, poseStack, combinedLight);
            poseStack.m_85849_();
            return;
        }

        // Flags and capture state are set for the item-in-hand render call only and cleared in
        // finally; the previous neutralize value is restored rather than false, so an outer
        // setting survives nesting.
        setForceVanillaDisplay(!isSpearStack(stack));
        setNeutralizeUseTransforms(usingItem);
        Matrix4f vanillaParticleRoot = new Matrix4f(poseStack.m_85850_().m_252922_());
        // Both hand-off slots are cleared first, so anything read afterwards was written during
        // this call.
        setLastRenderedItemTransform(null);
        setLastRenderedItemPose(null);
        capturingItemPose = true;

        try {
            handRenderer.m_269530_(player, stack, context, isLeft, poseStack, buffer, combinedLight);
        } finally {
            capturingItemPose = false;
            setForceVanillaDisplay(false);
            setNeutralizeUseTransforms(prevNeutralize);
        }
        // If nothing captured a pose, the current pose stands in for particles.
        Matrix4f renderedPose = consumeLastRenderedItemPose();
        if (renderedPose == null) {
            renderedPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        }
        // Particles attach to the captured item pose when it differs from the pre-call pose,
        // otherwise to the pre-call pose plus the item's display transform.
        Matrix4f particleRootWorld = resolveVanillaItemParticleRoot(
                player, stack, context, vanillaParticleRoot, renderedPose, isLeft);
        ModelPartsParticleSystem.setRenderRoot(arm, particleRootWorld);
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRootWorld);
        ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.m_91087_(), arm, particleRootWorld, ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.renderForArm(Minecraft.m_91087_(), arm, buffer, poseStack, combinedLight);
        poseStack.m_85849_();
    }

    /**
     * Any TridentItem or an item in SPEAR_TAG counts; null or empty stacks do not.
     */
    private static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof TridentItem) {
            return true;
        }
        return stack.m_204117_(SPEAR_TAG);
    }

    /**
     * A captured pose differing from baseRoot by more than 1e-5 in any element is used as is.
     * Otherwise the display transform captured during the call, or else the baseline one, is
     * applied to a copy of baseRoot; with neither, the copy is returned unchanged.
     */
    private static Matrix4f resolveVanillaItemParticleRoot(LocalPlayer player, ItemStack stack,
            ItemDisplayContext context, Matrix4f baseRoot, Matrix4f renderedPose, boolean isLeft) {
        if (renderedPose != null && (baseRoot == null || !renderedPose.equals(baseRoot, 1.0E-5F))) {
            return new Matrix4f(renderedPose);
        }
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        ItemTransform displayTransform = consumeLastRenderedItemTransform();
        if (displayTransform == null) {
            displayTransform = resolveBaselineUseTransform(stack, context, player);
        }
        if (displayTransform == null) {
            return resolved;
        }
        PoseStack tmp = new PoseStack();
        tmp.m_85850_().m_252922_().set(resolved);
        applyItemTransformToPose(displayTransform, isLeft, tmp);
        return new Matrix4f(tmp.m_85850_().m_252922_());
    }

    /**
     * Applies an item display transform as translation in pixels divided by 16, rotations about X,
     * Y and Z in degrees, then scale; the left hand mirrors the X translation and the Y and Z
     * rotations. Example: translation (2, 3, 1) on the left hand moves by (-0.125, 0.1875,
     * 0.0625).
     */
    private static void applyItemTransformToPose(ItemTransform transform, boolean isLeft, PoseStack poseStack) {
        if (transform == null || poseStack == null) {
            return;
        }
        Vector3f rotation = transform.f_111755_;
        Vector3f translation = transform.f_111756_;
        Vector3f scale = transform.f_111757_;
        if (rotation == null || translation == null || scale == null) {
            return;
        }
        float side = isLeft ? -1.0F : 1.0F;
        poseStack.m_252880_(side * translation.x() / 16.0F, translation.y() / 16.0F, translation.z() / 16.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * rotation.y()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * rotation.z()));
        poseStack.m_85841_(scale.x(), scale.y(), scale.z());
    }

    /**
     * A map counts as functional when MapItem finds data for it in the player's level.
     */
    private static boolean isFunctionalMap(LocalPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        return MapItem.m_42853_(stack, player.m_9236_()) != null;
    }

    /**
     * Maps the arm to a hand through the player's main arm and asks PunchyConfig whether that hand
     * is blacklisted.
     */
    private static boolean isBlacklistedForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        InteractionHand hand = arm == HumanoidArm.RIGHT
                ? (mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND)
                : (mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    public static void setFirstPersonHidden(boolean hidden) {
        FIRSTPERSON_HIDE = hidden;
    }

    /**
     * Tells the game whether this renderer takes over a hand, only for the player in mc.f_91074_
     * and only when the option check passes. An active interface hide returns true while
     * renderFirstPersonInternal draws nothing in that case, so neither renderer shows hands;
     * vanilla hand-out windows and blacklisted hands go back to the game unless a dual-handed
     * animation keeps the blacklisted hand.
     */
    public static boolean replacesVanillaHand(AbstractClientPlayer player, InteractionHand hand) {
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.f_91066_.m_92176_().m_90612_() || mc.f_91074_ != player) {
            return false;
        }
        if (shouldHideAboveInterface(mc)) {
            return true;
        }
        if (!PunchyConfig.isModEnabled() || FishCraftCompat.rigOwnsHands(player)) {
            return false;
        }
        if (HandEquipStateMachine.shouldAllowVanillaHandOut(hand)) {
            return false;
        }
        if (PunchyConfig.isHandBlacklisted(player, hand)) {
            return PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc,
                    hand);
        }
        return true;
    }

    /**
     * Hides hands only when something asks for it, a held item's tuning or a hide_above_interface
     * effect active on the pose, secondary or swim clip, and a matching interface is up: one of
     * the listed screens or a visible viewfinder.
     */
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

    /**
     * A listed screen open, or the reflected viewfinder reported present.
     */
    public static boolean isExposureInterfaceActive(Minecraft mc) {
        if (mc == null) return false;

        if (mc.f_91080_ != null) {
            String screenClass = mc.f_91080_.getClass().getSimpleName();
            if (EXPOSURE_INTERFACE_SCREEN_NAMES.contains(screenClass)) return true;
        }

        return isExposureViewfinderVisible();
    }

    /**
     * Needs a clip, an active flag, and the effect declared on the clip and active at the given
     * time.
     */
    private static boolean isInterfaceHideEffectActive(AnimationClip clip, boolean active, float time) {
        return clip != null && active && clip.hasEffectAny("hide_above_interface") && clip.isEffectActive("hide_above_interface", time);
    }

    /**
     * Reflects on the camera client class once; any failure, a missing class included, leaves the
     * methods null and makes this return false. A non-Boolean or null result also counts as false.
     */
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

    /**
     * Shares the one-time lookup with isExposureViewfinderActive; the viewfinder counts as visible
     * when the reflected viewfinder method returns non-null.
     */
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

    /**
     * True while using a SpyglassItem, or when player.m_150108_() holds.
     */
    private static boolean isUsingSpyglass(AbstractClientPlayer player) {
        if (player == null) return false;
        if (player.m_6117_()) {
            ItemStack useStack = player.m_21211_();
            if (useStack != null && useStack.m_41720_() instanceof SpyglassItem) return true;
        }
        return player.m_150108_();
    }

    /**
     * True when config turns off the dedicated renderer for this stack's kind, so it falls back to
     * block tuning: boats and minecarts, chests, the two items tied to disablePistonModels, or the
     * item tied to disableEnchantingTableModels.
     */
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
        // 250_000_000 ns is 250 ms; a null query result counts as false and is cached like any
        // other.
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

    /**
     * Draws arm flames as four rings along the arm at Y offsets -0.02 to -0.62 in steps of 0.2,
     * each with four outer quads at 90 degree steps on a 0.06 radius and one smaller inner quad.
     * Example: angle pi/2 places a quad at x about 0, z 0.06, turned 90 degrees about Y. The whole
     * set is first shifted by the three bias offsets.
     */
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

    /**
     * A quad centred on the origin, width by height, facing +Z, using the sprite's full UV
     * rectangle and a fixed light value.
     */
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

    /**
     * Grip position in block units: the bedrock pivot (primary name, then alias) passed through
     * convertPivot and divided by 16, or else the part's own position with X and Y negated.
     * Example: pivot (2, 24, -1) gives (-2, -1, 24) / 16 = (-0.125, -0.0625, 1.5).
     */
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

    /**
     * Looks up the primary bone name first, then the alias; null when neither is loaded.
     */
    private static ModelPart resolveGripPart(String primaryName, String aliasName) {
        ModelPart grip = SimpleBedrockGeo.loadedParts.get(primaryName);
        return grip != null ? grip : SimpleBedrockGeo.loadedParts.get(aliasName);
    }

    // Bedrock pivot to model space: mirror X, swap Y and Z.
    private static Vector3f convertPivot(Vector3f bb) {
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    /**
     * Example: a left-hand tuning pivot (0.1, 0, 0) becomes (0.14, -0.14, 0.11).
     */
    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        float pivotBaseX = isLeft ? PIVOT_BASE_OFFSET_X_LEFT : PIVOT_BASE_OFFSET_X_RIGHT;
        return new Vector3f(tuning.pivotX + pivotBaseX, tuning.pivotY + PIVOT_BASE_OFFSET_Y, tuning.pivotZ + PIVOT_BASE_OFFSET_Z);
    }

    /**
     * Scales by the tuning scale, then moves to the full pivot plus DEBUG_PIVOT_NUDGE.
     */
    private static void applyPivotMarkerTransform(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        poseStack.m_85841_(tuning.scale, tuning.scale, tuning.scale);
        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.m_252880_(pivot.x, pivot.y, pivot.z);
    }

    /**
     * Expects a non-null player; the main arm decides which side is the main hand.
     */
    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Raw equipment for the side, without the visual or animation substitutions renderItemInHand
     * uses; a null player or arm gives the empty stack.
     */
    private static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.f_41583_;
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) return mainRight ? player.m_21205_() : player.m_21206_();
        return mainRight ? player.m_21206_() : player.m_21205_();
    }

    /**
     * Global mesh tuning for the side: translation, rotations in degrees about X, Y and Z, then
     * uniform scale; no profile means no change.
     */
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

    /**
     * Emits one axis-aligned box face from two corners: DOWN, NORTH and WEST use the first
     * corner's coordinate on their axis, and UP, SOUTH and EAST the second.
     */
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

    /**
     * Position and colour only, for render types that take no texture, light or normal.
     */
    private static void addVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, x, y, z).m_85950_(red, green, blue, alpha).m_5752_();
    }


    /**
     * Resets all twelve parts to their initial pose; a null model is ignored.
     */
    private static void resetPlayerModelPose(PlayerModel model) {
        if (model == null) return;
        model.f_102808_.m_233569_(); model.f_102809_.m_233569_();
        model.f_102810_.m_233569_(); model.f_102811_.m_233569_();
        model.f_102812_.m_233569_(); model.f_102813_.m_233569_();
        model.f_102814_.m_233569_(); model.f_103378_.m_233569_();
        model.f_103375_.m_233569_(); model.f_103374_.m_233569_();
        model.f_103377_.m_233569_(); model.f_103376_.m_233569_();
    }

    /**
     * FishCraftCompat's skin wins; otherwise the default skin for the UUID is replaced by
     * m_108560_ when that returns non-null, and any exception keeps the default.
     */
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

    /**
     * Each variant is built once from its baked layer and reused.
     */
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

    /**
     * Live answers come first, FishCraftCompat, the renderer's model, then the model name; the
     * cache is consulted only when all of them fail, and with no entry the answer is false.
     */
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

    /**
     * Sweeps only once the map exceeds 256 entries; if every entry is fresh nothing is removed and
     * the map stays above that size.
     */
    private static void rememberSlimResolution(AbstractClientPlayer player, boolean slim) {
        if (player == null || player.m_20148_() == null) return;
        long now = System.currentTimeMillis();
        SLIM_RESOLUTION_CACHE.put(player.m_20148_(), new SlimResolutionState(slim, now));
        if (SLIM_RESOLUTION_CACHE.size() > SLIM_RESOLUTION_MAX_ENTRIES) pruneSlimResolutionCache(now);
    }

    /**
     * An expired entry is removed on read and treated as unknown, which means not slim.
     */
    private static boolean getCachedSlimResolution(AbstractClientPlayer player) {
        if (player == null || player.m_20148_() == null) return false;
        long now = System.currentTimeMillis();
        SlimResolutionState cached = SLIM_RESOLUTION_CACHE.get(player.m_20148_());
        if (cached == null) return false;
        if (now - cached.updatedAtMs > SLIM_RESOLUTION_TTL_MS) {
            SLIM_RESOLUTION_CACHE.remove(player.m_20148_());
            return false;
        }
        return cached.slim;
    }

    /**
     * Removes entries older than the TTL; an entry exactly at the TTL stays.
     */
    private static void pruneSlimResolutionCache(long nowMs) {
        Iterator<Map.Entry<java.util.UUID, SlimResolutionState>> it = SLIM_RESOLUTION_CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<java.util.UUID, SlimResolutionState> entry = it.next();
            if (nowMs - entry.getValue().updatedAtMs <= SLIM_RESOLUTION_TTL_MS) continue;
            it.remove();
        }
    }

    /**
     * Reads the slim flag from the player's renderer model through PlayerModelAccessor; any other
     * renderer or model, or any exception, gives null.
     */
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

    /**
     * Undoes the active camera animation on the arm pose: a rotation that is not identity (w
     * within 1e-4 of 1 and x, y, z exactly 0 counts as identity) is inverted, the inverse's X and
     * Y angles are negated while Z is kept, and the offset is applied with Z negated.
     */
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

    /**
     * Multiplies the off arm's explicit matrix by the lowered pose and writes it back; without an
     * explicit transform nothing changes. The X offset flips sign for the left arm.
     */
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
}

package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.compat.BetterCombatCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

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
    private static volatile boolean FIRSTPERSON_HIDE = false;

    private static void renderFirstPersonInternal(ItemInHandRenderer handRenderer, LocalPlayer player,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        if (player == null || handRenderer == null) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        if (shouldHideAboveInterface(mc)) {
            return;
        }
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) {
            return;
        }
        PlayerModel playerModel = getFirstPersonModel(isSlim(player));
        // Load the player geometry if the camera bones are not available yet
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || !SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera")) {
            ResourceLocation playerGeoId = ResourceLocationCompat.fromNamespaceAndPath("punchy",
                    "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        applyCameraAnimationCompensation(poseStack);
        resetPlayerModelPose(playerModel);
        playerModel.f_102810_.f_104207_ = false;
        playerModel.f_102808_.f_104207_ = false;
        playerModel.f_102809_.f_104207_ = false;
        playerModel.f_102814_.f_104207_ = false;
        playerModel.f_102813_.f_104207_ = false;
        playerModel.f_103378_.f_104207_ = false;
        playerModel.f_103376_.f_104207_ = false;
        playerModel.f_103377_.f_104207_ = false;
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        HumanoidArm offArm = mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        boolean hasOffhandItem = !player.m_21206_().m_41619_();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive
                || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        MovementStateMachine.get().isFlightPoseActive();
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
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
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying() && activeClip != null
                && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        boolean dualEffectActive = PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()
                || ItemAnimationManager.isAnyDualHandedActive()
                || BedrockItemAnimationManager.isAnyDualHandedActive();
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive()
                || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        if (dualHanded) {
            suppressOffhand = false;
        }
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
                && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive());
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested && !actualFlightActive
                && player.m_20096_() && currentOffhandEmpty;
        boolean keepFlightPoseOffhandVisible = (actualFlightActive
                || keepEmptyOffhandVisibleForFlight && !player.m_20096_()) && !hideEmptyOffhandForFlightLanding;
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.m_20096_()
                && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }
        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible
                || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        boolean offhandInUse = player.m_6117_() && player.m_7655_() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
                && MovementStateMachine.get().isSprintSwingActive() && !dualHanded && !offhandInUse
                && !handOutActive && !handInStateActive && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight && !hideEmptyOffhandForFlightLanding;
        // Briefly hide an empty offhand right after a dual-handed animation ends
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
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
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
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
        boolean baseLowerOffhand = currentOffhandEmpty && !dualHanded && !offhandInUse && !anyAnimationPlaying;
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty && offhandAwaitHandInFrames > 0 && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty && offhandAwaitHandOutFrames > 0 && !anyAnimationPlaying;
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty && !dualHanded
                && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight && !keepEmptyOffhandVisibleForSprint && !handOutActive
                && !handInStateActive && !dualHanded && !anyAnimationPlaying
                && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty && !keepEmptyOffhandVisibleForHandOut
                && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut
                || hideOffhandOnDualExit);
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = 6;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(6, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
                && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= 6);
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
        boolean renderRightArm = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandArm;
        boolean renderLeftArm = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandArm;
        boolean renderRightItem = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandItem;
        boolean renderLeftItem = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandItem;
        // Let the vanilla renderer draw hands that are in its hand out window
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.MAIN_HAND);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.OFF_HAND);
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
        if (hideOffhandOnDualExit) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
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
        lastDualHandedForHide = dualHanded;
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }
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
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }
        if (hideOffhandIfEmpty) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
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
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        if (currentOffhandEmpty && keepOffhandVisibleForSwim) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandArm;
            renderLeftArm = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandArm;
            renderRightItem = mainRight || offArm == HumanoidArm.RIGHT && renderOffhandItem;
            renderLeftItem = !mainRight || offArm == HumanoidArm.LEFT && renderOffhandItem;
        }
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
        playerModel.f_102811_.f_104207_ = hidePunchyArmsForBetterCombat ? false : renderRightArm;
        playerModel.f_102812_.f_104207_ = hidePunchyArmsForBetterCombat ? false : renderLeftArm;
        playerModel.f_103375_.f_104207_ = false;
        playerModel.f_103374_.f_104207_ = false;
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
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        CameraAnimationState.update(cameraPart);
        // Root transform: camera bone followed by body bone
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) {
            rootWorld.set(cameraLocal);
        }
        if (bodyLocal != null) {
            rootWorld.mul(bodyLocal);
        }
        applyCrawlCameraDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);
        applyGeoArmToPlayer(playerModel.f_102811_, geoRightArm, rootWorld, player, HumanoidArm.RIGHT,
                partialTicks);
        applyGeoArmToPlayer(playerModel.f_102812_, geoLeftArm, rootWorld, player, HumanoidArm.LEFT,
                partialTicks);
        if ((effectiveRenderSuppressedOffhand || lowerOffhand) && !hideLoweredOffhandArm) {
            applyLoweredOffhandPose(player, playerModel, offArm);
        }
        clearExplicitTransform(playerModel.f_103375_);
        clearExplicitTransform(playerModel.f_103374_);
        playerModel.f_103375_.f_104207_ = renderRightArm;
        playerModel.f_103374_.f_104207_ = renderLeftArm;
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.m_252880_(PunchyDebug.POS_X * 0.0625F, PunchyDebug.POS_Y * 0.0625F,
                    PunchyDebug.POS_Z * 0.0625F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(PunchyDebug.ROT_X));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(PunchyDebug.ROT_Y));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(PunchyDebug.ROT_Z));
        }
        ResourceLocation texture = getPlayerTexture(player);
        boolean slim = isSlim(player);
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);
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
}

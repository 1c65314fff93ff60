package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer
{
	// Per-tick cache of each arm's final world matrix
	private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
	private static long lastArmCacheTick = -1L;

	public static void render(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight, HumanoidArm side)
	{
	}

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

		HashMap<String, ModelPart> partsMap = new HashMap<>();
		partsMap.put("right_arm", playerModel.f_102811_);
		partsMap.put("left_arm", playerModel.f_102812_);

		// Apply animations
		PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
		if (shouldApplySwimTransforms())
		{
			PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
		}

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
		Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
		world.mul(armBase);

		PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
		PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
		world.mul(actionDelta);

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
		cacheArmWorld(player, arm, world);
		tPlayer.punchy$setExplicitTransform(world);
	}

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

	private static void applyArmOffsets(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks)
	{
		if (player == null || arm == null)
		{
			return;
		}

		MovementStateMachine movement = MovementStateMachine.get();
		boolean syncWalkArms = movement != null && movement.isWalkArmSyncEnabled();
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

		boolean hasSpecificArmOverride = !stack.m_41619_()
			&& ArmToolTuning.hasSpecificProfile(stack, sourceLeftArm);
		ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(stack, armKind, sourceLeftArm);
		if (syncWalkArms && sourceArm != arm && profile != null)
		{
			profile = profile.mirror();
		}
		if (shouldResetBurningEmptyMainHandTuning(player, arm, actualArmStack))
		{
			profile = zeroArmRotations(profile);
		}
		if (!PunchyConfig.disableNativeItemPhysics())
		{
			MacePhysics.get().applyTo(world, player, arm, partialTicks);
		}
		if (profile == null)
		{
			return;
		}

		ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(sourceLeftArm);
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
		float profileRotationFactor = Mth.m_14036_(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
		profile = blendArmRotations(profile, profileRotationFactor);
		float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f;
		float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f;
		float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
		float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
		float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
		float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
		float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;

		world.translateLocal(posX, posY, posZ);
		Matrix4f debug = new Matrix4f()
			.rotateX((float) Math.toRadians(rotX))
			.rotateY((float) Math.toRadians(rotY))
			.rotateZ((float) Math.toRadians(rotZ))
			.scale(scale);
		world.mul(debug);
	}

	private static boolean shouldResetBurningEmptyMainHandTuning(LocalPlayer player, HumanoidArm arm, ItemStack actualStack)
	{
		if (player == null || arm == null || actualStack == null || !actualStack.m_41619_() || !player.m_6060_())
		{
			return false;
		}
		InteractionHand hand = resolveHand(player, arm);
		return hand == InteractionHand.MAIN_HAND;
	}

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

}

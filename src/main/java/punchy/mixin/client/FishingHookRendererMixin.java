/*
 * Replaces the start point of a fishing line when the hook's owner is the local client player and
 * the m_92176_().m_90612_() check passes. The replacement is built from the animated player
 * geometry: the geo is loaded if needed and its bones are reset, then the pose and swim handlers
 * run on them. A grip matrix is built from either a cached arm matrix or a rebuilt arm chain,
 * blended toward a camera-root point, and placed in the world from the player's angles and the
 * dispatcher's camera position. The redirect converts that world point back into the eye-relative,
 * scaled space the renderer expects. Any null, missing part or thrown error falls back to the
 * original m_167695_ result.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.render.CameraAnimationState;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

/**
 * In first person, attaches the fishing line of the local player to the animated item grip bone
 * instead of the vanilla near-plane point.
 */
@Mixin(FishingHookRenderer.class)
public abstract class FishingHookRendererMixin {

    // Redirect the vanilla call that picks the line start point and derive it from the
    // animated arm and grip transforms instead.
    @Redirect(
            method = "render(Lnet/minecraft/world/entity/projectile/FishingHook;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera$NearPlane;getPointOnPlane(FF)Lnet/minecraft/world/phys/Vec3;"),
            require = 0
    )
    private Vec3 punchy$redirectNearPlanePoint(Camera.NearPlane nearPlane, float x, float y,
                                              FishingHook hook, float entityYaw, float partialTick,
                                              PoseStack poseStack, MultiBufferSource buffer,
                                              int packedLight) {
        Minecraft mc = Minecraft.m_91087_();
        // Every early exit returns nearPlane.m_167695_(x, y) with the untouched arguments, so the
        // original start point is kept whenever any precondition fails.
        if (mc == null || hook == null) return nearPlane.m_167695_(x, y);

        Player owner = hook.m_37168_();
        // Comparing by reference to mc.f_91074_ limits the effect to the local player's own hook;
        // other players' lines keep the original behaviour.
        if (owner == null || mc.f_91074_ != owner) return nearPlane.m_167695_(x, y);

        EntityRenderDispatcher dispatcher = mc.m_91290_();
        if (dispatcher == null || dispatcher.f_114360_ == null || dispatcher.f_114358_ == null) return nearPlane.m_167695_(x, y);
        // This is the same m_92176_().m_90612_() check CameraMixin makes, here read through
        // dispatcher.f_114360_.
        if (!dispatcher.f_114360_.m_92176_().m_90612_()) return nearPlane.m_167695_(x, y);

        Vec3 worldPos = resolveAnimatedGripWorldPos(owner, partialTick, dispatcher);
        if (worldPos == null) return nearPlane.m_167695_(x, y);

        // Convert world point -> camera-local (eye-relative) space.
        try {
            // Each axis blends the owner's f_19854_/f_19855_/f_19856_ values with
            // m_20185_/m_20186_/m_20189_ by partialTick. Subtracting the result, and then m_20192_
            // on y, makes the grip point relative to that blended point.
            double px = Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_());
            double py = Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_());
            double pz = Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_());
            Vec3 adjusted = worldPos.m_82492_(px, py, pz);
            adjusted = adjusted.m_82492_(0.0D, (double) owner.m_20192_(), 0.0D);

            // Scale by the configured field of view (960 baseline).
            double scale = 960.0D / (double) ((Integer) dispatcher.f_114360_.m_231837_().m_231551_()).intValue();

            // msin is derived from f through Mth.m_14116_ and Mth.m_14031_ with a factor of pi,
            // then drives two rotations weighted 0.7 and -0.5 before the scaling.
            float f = owner.m_21324_(partialTick);
            float msin = Mth.m_14031_(Mth.m_14116_(f) * 3.1415927F);
            return adjusted.m_82496_((double) (msin * 0.7F))
                    .m_82524_((double) (-msin * 0.5F))
                    .m_82490_(1.0D / scale);
        } catch (Throwable ignored) {
            return nearPlane.m_167695_(x, y);
        }
    }

    /**
     * Returns null whenever a required bone, handler or matrix is missing, or anything throws; the
     * caller treats null as the signal to fall back. It resets the geo's shared parts and calls
     * CameraAnimationState.update as a side effect, so calling it during hook rendering also
     * changes that cached state.
     */
    private Vec3 resolveAnimatedGripWorldPos(Player player, float partialTick, EntityRenderDispatcher dispatcher) {
        try {
            // Ensure we have a geo loaded.
            if (SimpleBedrockGeo.loadedParts.isEmpty() || !(SimpleBedrockGeo.loadedParts.containsKey("camera_animation") || SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
                ResourceLocation geo = new ResourceLocation("punchy", "geo/player.geo.json");
                SimpleBedrockGeo.load(geo);
            }

            ModelPart cameraAnim = SimpleBedrockGeo.loadedParts.get("camera_animation");
            ModelPart camera = SimpleBedrockGeo.loadedParts.get("camera");
            // When camera_animation is absent, camera stands in for it. camMat1 then multiplies
            // camera's local matrix by itself.
            if (cameraAnim == null) cameraAnim = camera;

            ModelPart body = SimpleBedrockGeo.loadedParts.get("body");
            ModelPart rightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
            ModelPart leftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
            ModelPart itemRight = SimpleBedrockGeo.loadedParts.get("item_right");
            ModelPart itemLeft = SimpleBedrockGeo.loadedParts.get("item_left");
            ModelPart gripRight = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
            ModelPart gripLeft = SimpleBedrockGeo.loadedParts.get("itemgrip_left");

            // Only these three parts are required here. The arm, item and grip parts are checked
            // later, and only for the chosen side.
            if (cameraAnim == null || camera == null || body == null) return null;

            // Reset parts to their initial pose
            resetPose(cameraAnim);
            resetPose(camera);
            resetPose(body);
            resetPose(rightArm);
            resetPose(leftArm);
            resetPose(itemRight);
            resetPose(itemLeft);
            resetPose(gripRight);
            resetPose(gripLeft);

            // Only non-null parts are put in the map, so the handlers see just the bones that
            // exist, under the same names as in the geo.
            HashMap<String, ModelPart> map = new HashMap<>();
            map.put("camera_animation", cameraAnim);
            map.put("camera", camera);
            map.put("body", body);
            if (rightArm != null) map.put("right_arm", rightArm);
            if (leftArm != null) map.put("left_arm", leftArm);
            if (itemRight != null) map.put("item_right", itemRight);
            if (itemLeft != null) map.put("item_left", itemLeft);
            if (gripRight != null) map.put("itemgrip_right", gripRight);
            if (gripLeft != null) map.put("itemgrip_left", gripLeft);

            // A missing handler returns null after the parts have already been reset.
            if (PunchyAnimationManager.POSE_HANDLER == null || PunchyAnimationManager.SWIM_HANDLER == null) return null;

            // Apply the pose and swim animations.
            PunchyAnimationManager.POSE_HANDLER.applyTransformations(map, partialTick);
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(map, partialTick, false);

            // Update cached camera transform (position/rotation)
            CameraAnimationState.update(camera);

            HumanoidArm arm = resolveHoldingArm(player);
            // The arm, item and grip parts are all taken from the same side, so a left-hand rod
            // never mixes in right-hand bones.
            ModelPart armPart = (arm == HumanoidArm.LEFT) ? leftArm : rightArm;
            ModelPart itemPart = (arm == HumanoidArm.LEFT) ? itemLeft : itemRight;
            ModelPart gripPart = (arm == HumanoidArm.LEFT) ? gripLeft : gripRight;

            if (armPart == null || itemPart == null || gripPart == null) return null;

            Matrix4f globalHand;
            // camMat1 chains camera_animation and camera; camMat2 additionally appends body as the
            // root for the rebuilt arm chain.
            Matrix4f camMat1 = resolveJointTransform(cameraAnim, camera);
            Matrix4f camMat2 = resolveJointTransform(cameraAnim, camera, body);
            Matrix4f armLocal = getLocalMatrix(armPart);
            Matrix4f itemLocal = getLocalMatrix(itemPart);
            Matrix4f gripLocal = getLocalMatrix(gripPart);

            globalHand = null;
            // A cached arm matrix from PunchyArmRenderer takes priority, and only the item and
            // grip locals are appended to it. This uses mc.f_91074_, which the caller has already
            // checked is the same object as player.
            Matrix4f cachedArmWorld = PunchyArmRenderer.getCachedArmWorld(Minecraft.m_91087_().f_91074_, arm);
            if (cachedArmWorld != null && itemLocal != null && gripLocal != null) {
                globalHand = new Matrix4f(cachedArmWorld).mul(itemLocal).mul(gripLocal);
            } else if (camMat2 != null && armLocal != null && itemLocal != null && gripLocal != null) {
                globalHand = new Matrix4f(camMat2);
                MovementStateMachine movement = MovementStateMachine.get();
                KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
                // The same proceduralWeight feeds both the root-space motion and the later
                // arm-space motion, so the two stay in step.
                float proceduralWeight = keyframeLocomotion.getProceduralWeight(partialTick);
                // Keep hand translation in camera-root space, then apply actual arm/item motion in shoulder space.
                if (!PunchyConfig.disableArmPhysics()) {
                    movement.applyCameraLookToRoot(globalHand, partialTick);
                }
                if (!PunchyConfig.disableArmPhysics()) {
                    movement.applyRootSpaceMotion(globalHand, partialTick, arm, proceduralWeight);
                    movement.applyShieldImpactToRoot(globalHand, partialTick, arm);
                }
                // The arm part's own translation fields are passed as a vector, the same values
                // getLocalMatrix uses as armPart's translation.
                keyframeLocomotion.applyToMatrix(globalHand, partialTick, arm, new Vector3f(armPart.f_104200_, armPart.f_104201_, armPart.f_104202_));
                // Order matters: effects applied before this multiply act in root space, and those
                // after it act in the arm's frame. Moving a call across it changes the frame that
                // call works in.
                globalHand.mul(armLocal);
                if (MovementStateMachine.APPLY_TO_ARMS) {
                    movement.applyToMatrix(globalHand, partialTick, arm, proceduralWeight);
                }
                movement.applyCameraYawLagToArm(globalHand, partialTick);
                globalHand.mul(itemLocal).mul(gripLocal);
            }

            // camMat1 cannot be null here, since both of its parts passed the earlier check. This
            // test mainly catches globalHand left null when neither branch had all its inputs.
            if (camMat1 == null || globalHand == null) return null;

            // Both matrices are scaled from model units to blocks by 1/16, with y and z flipped.
            // cmT also moves 5 model units (5/16 block) along -z after camMat1.
            Matrix4f cmT = new Matrix4f().scale(1.0f / 16.0f).scale(1.0f, -1.0f, -1.0f).mul(camMat1).translate(0.0f, 0.0f, -5.0f);
            Matrix4f gTr = new Matrix4f().scale(1.0f / 16.0f).scale(1.0f, -1.0f, -1.0f).mul(globalHand);

            float fovRaw = (float) ((Integer) dispatcher.f_114360_.m_231837_().m_231551_()).intValue();
            // The factor is fovRaw²/4900. At 70 it is exactly 1, so worldMat equals gTr. At 30 it
            // is about 0.18, staying mostly at cmT. At 110 it is about 2.47, extrapolating past
            // gTr. lerp writes into cmT, which is only used here.
            float fov = 0.00020408163f * (fovRaw * fovRaw);
            Matrix4f worldMat = cmT.lerp(gTr, fov);

            // Apply fishing-line proxy alignment offsets (rod proxy)
            FishingLineProxyTuning.Profile profile = FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, arm == HumanoidArm.LEFT);
            if (profile != null) {
                Matrix4f offset = new Matrix4f()
                        .scale(profile.scale)
                        .rotateX((float) Math.toRadians(profile.rotX))
                        .rotateY((float) Math.toRadians(profile.rotY))
                        .rotateZ((float) Math.toRadians(profile.rotZ))
                        .translate(profile.offX, profile.offY, profile.offZ);
                worldMat.mul(offset);
            }

            // Both angles are converted from degrees to radians, and the m_146908_ angle is
            // negated before building qR as a Y rotation followed by an X rotation.
            float xRot = player.m_146909_() * ((float) Math.PI / 180F);
            float yRot = player.m_146908_() * -((float) Math.PI / 180F);
            Quaternionf qR = new Quaternionf().rotateY(yRot).rotateX(xRot);

            Vec3 cam = dispatcher.f_114358_.m_90583_();
            // camMat places the origin at the dispatcher camera's m_90583_() position, then turns
            // by qR.
            Matrix4f camMat = new Matrix4f().translate(new Vector3f((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_)).rotate(qR);

            // Only worldMat's translation and normalized rotation are kept, so its 1/16 scale and
            // profile.scale affect the result only through the translation. The returned point is
            // the camera position plus that translation rotated by qR.
            Matrix4f finalMat = camMat.translate(worldMat.getTranslation(new Vector3f()))
                    .rotate(worldMat.getNormalizedRotation(new Quaternionf()));

            Vector3f pos = finalMat.getTranslation(new Vector3f());
            return new Vec3(pos);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Null parts are tolerated so that optional bones can be passed without checks.
     */
    private static void resetPose(ModelPart p) {
        if (p != null) p.m_233569_();
    }

    /**
     * Multiplies the local matrices in argument order. A null or empty array, or any null part,
     * yields null.
     */
    private static Matrix4f resolveJointTransform(ModelPart... keys) {
        if (keys == null || keys.length == 0) return null;
        Matrix4f out = new Matrix4f();
        for (ModelPart p : keys) {
            if (p == null) return null;
            out.mul(getLocalMatrix(p));
        }
        return out;
    }

    /**
     * An explicit transform from TransformablePart wins and is copied, so the callers' in-place
     * mul calls do not alter the stored matrix.
     */
    private static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) return null;

        if (part instanceof TransformablePart tp) {
            Matrix4f explicit = tp.punchy$getExplicitTransform();
            if (explicit != null) return new Matrix4f(explicit);
        }

        // The fallback composes translation, then Z, Y and X rotations, then scale, from the
        // part's fields.
        return new Matrix4f()
                .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZ(part.f_104205_)
                .rotateY(part.f_104204_)
                .rotateX(part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    private static HumanoidArm resolveHoldingArm(Player player) {
        if (player == null) return HumanoidArm.RIGHT;
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        boolean mainRod = isFishingRod(main);
        boolean offRod = isFishingRod(off);
        // A rod in exactly one hand decides the side. The off hand maps to the arm opposite
        // m_5737_: with m_5737_ RIGHT and a rod only in the off hand, the result is LEFT. With
        // rods in both hands or in neither, m_7655_ decides in the same way.
        if (mainRod && !offRod) return player.m_5737_();
        if (offRod && !mainRod) return (player.m_5737_() == HumanoidArm.RIGHT) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        InteractionHand used = player.m_7655_();
        if (used == InteractionHand.OFF_HAND) {
            return (player.m_5737_() == HumanoidArm.RIGHT) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        }
        return player.m_5737_();
    }

    /**
     * A null stack counts as not a fishing rod.
     */
    private static boolean isFishingRod(ItemStack stack) {
        return stack != null && (stack.m_41720_() instanceof FishingRodItem);
    }
}

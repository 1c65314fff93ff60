package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.debug.PunchyDebug;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.compat.FishCraftCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.util.ResourceLocationCompat;

public class PunchyArmRenderer {
    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.f_42313_);
    private static volatile boolean FIRSTPERSON_HIDE = false;
    private static boolean capturingItemPose = false;
    private static final TagKey<Item> SPEAR_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "spears"));

    private static void renderArm(PlayerModel<AbstractClientPlayer> playerModel, AbstractClientPlayer player,
            HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
            ResourceLocation texture, boolean slim, float partialTicks) {
        ModelPart armPart = (arm == HumanoidArm.LEFT) ? playerModel.f_102812_ : playerModel.f_102811_;
        ModelPart sleevePart = (arm == HumanoidArm.LEFT) ? playerModel.f_103374_ : playerModel.f_103375_;
        boolean isLeft = (arm == HumanoidArm.LEFT);
        copyMatrixToSleeve(armPart, sleevePart);

        poseStack.m_85836_();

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

    private static void renderItemInHand(ItemInHandRenderer handRenderer, PlayerModel<AbstractClientPlayer> playerModel,
            LocalPlayer player, HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
            Matrix4f rootWorld, ModelPart geoArm, ModelPart geoItem, ModelPart geoGrip, float partialTicks) {
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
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

        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind toolKind = forceBlockTuning ? VanillaFirstPersonItemLayer.ToolKind.BLOCK
                : ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning
                ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
                : ToolTuning.resolveProfile(stack, toolKind, isLeft);
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        ToolTuning.Profile effectiveTuning = tuning;

        poseStack.m_85836_();
        playerModel.m_6002_(arm, poseStack);
        applyFreezeShake(poseStack, player, partialTicks);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }

        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        boolean hasSlimeBonePhysics = BedrockItemSystem.get().hasSlimeBonePhysics(stack);

        if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }

        float side = isLeft ? -1.0F : 1.0F;
        poseStack.m_252880_(side / 16.0F, 0.125F, -0.625F);

        if (!PunchyConfig.disableBoatFirstPersonAnimations()) {

        }

        boolean stackEmpty = stack.m_41619_();

        Vector3f gripPos = null;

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

        if (effectiveTuning != null) {
            pivotOffset.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
            pivotFull = getTuningPivot(effectiveTuning, isLeft);
        }

        applyGripLocalTransform(poseStack, geoGrip, pivotFull);

        if (AdorableHamsterPetsCompat.tryRenderHamsterInGrip(player, arm, poseStack, buffer, combinedLight,
                partialTicks)) {
            poseStack.m_85849_();
            return;
        }

        if (stackEmpty) {

            poseStack.m_85849_();
            return;
        }

        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.m_85841_(geoScale.x, geoScale.y, geoScale.z);

        if (effectiveTuning != null && effectiveTuning.scale != 1.0F) {
            poseStack.m_85841_(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
        }
        if (pivotOffset.x != 0 || pivotOffset.y != 0 || pivotOffset.z != 0) {
            poseStack.m_252880_(pivotOffset.x, pivotOffset.y, pivotOffset.z);
        }
        Vector3f pivotDelta = new Vector3f(pivotFull).sub(pivotOffset);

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

        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack) || stack.m_150930_(Items.f_41869_)
                || stack.m_150930_(Items.f_41862_);
        boolean pendulumHandSpace = effectiveTuning != null && effectiveTuning.physicsMode != null
                && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
                && (effectiveTuning.physicsSettings == null
                        || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks,
                arm);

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
        if (physicsPose == null) {
            physicsPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        ItemDisplayContext context;
        if (stack.m_150930_(Items.f_271209_)) {
            context = (arm == HumanoidArm.RIGHT) ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        } else {
            context = (arm == HumanoidArm.RIGHT) ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        }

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
        PoseStack tmp = new PoseStack();
        tmp.m_85850_().m_252922_().set(noPhysicsPose);
        applyItemPreTransform(tmp, pivotDelta, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(tmp, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(tmp.m_85850_().m_252922_());
        Matrix4f physicsRemoval = new Matrix4f(physicsPose).invert().mul(noPhysicsPose);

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

        setForceVanillaDisplay(!isSpearStack(stack));
        setNeutralizeUseTransforms(usingItem);
        Matrix4f vanillaParticleRoot = new Matrix4f(poseStack.m_85850_().m_252922_());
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
        Matrix4f renderedPose = consumeLastRenderedItemPose();
        if (renderedPose == null) {
            renderedPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        }
        Matrix4f particleRootWorld = resolveVanillaItemParticleRoot(
                player, stack, context, vanillaParticleRoot, renderedPose, isLeft);
        ModelPartsParticleSystem.setRenderRoot(arm, particleRootWorld);
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRootWorld);
        ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.m_91087_(), arm, particleRootWorld, ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.renderForArm(Minecraft.m_91087_(), arm, buffer, poseStack, combinedLight);
        poseStack.m_85849_();
    }

    private static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof TridentItem) {
            return true;
        }
        return stack.m_204117_(SPEAR_TAG);
    }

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

    private static boolean isFunctionalMap(LocalPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        return MapItem.m_42853_(stack, player.m_9236_()) != null;
    }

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

    
}

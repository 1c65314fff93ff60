/*
 * Hooks the vanilla in-hand item renderer so that PunchyArmRenderer can draw first-person arms and
 * take over hands from vanilla. Each renderHandsWithItems pass opens a HandRenderBobContext at its
 * start and closes it at its end. Before the custom arms are drawn, the pass may undo the sampled
 * view bob. Per-arm hooks cancel vanilla arms that the mod replaces, and hide masked horn use from
 * vanilla's isUsingItem checks. Around each renderItem call, a per-thread saved baseline use
 * transform is installed at the start and restored at the end. A context rewrite can also show a
 * third-person hand item with its first-person display transform.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.HandRenderBobContext;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.ResourcePackItemDefinitions;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.util.ItemStackCompat;

@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin {
    /**
     * Holds the baseline that PunchyArmRenderer had before the renderItem start hook replaced it,
     * so the end hook can put it back on the same thread.
     */
    private static final ThreadLocal<ItemTransform> PUNCHY_PREV_BASELINE = new ThreadLocal<>();
    /**
     * Set only when the start hook actually installed a baseline. The end hook restores only in
     * that case, so calls that returned early leave the renderer's baseline alone.
     */
    private static final ThreadLocal<Boolean> PUNCHY_BASELINE_ACTIVE = ThreadLocal.withInitial(() -> false);

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void punchy$renderFirstPersonModel(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource nodeCollector, LocalPlayer player, int combinedLight, CallbackInfo ci) {
        // Opened before the bob check, because hasBobSample and the last walk and bob values are
        // read from this context. The RETURN hook closes it again.
        HandRenderBobContext.begin();
        boolean suppressVanillaBob = punchy$shouldSuppressVanillaHandBob(player);
        if (suppressVanillaBob) {
            // Applied to the pose stack before renderFirstPerson, so the counter-motion sits under
            // every custom arm drawn in this pass.
            punchy$applyInverseVanillaBob(poseStack);
        }
        PunchyArmRenderer.renderFirstPerson((ItemInHandRenderer) (Object) this, player, partialTicks, poseStack, nodeCollector, combinedLight);
    }

    /**
     * require = 0 lets the mixin apply even if Mixin finds no match for this injection point.
     */
    @Inject(method = "renderHandsWithItems", at = @At("RETURN"), require = 0)
    private void punchy$endHandRenderContext(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource nodeCollector, LocalPlayer player, int combinedLight, CallbackInfo ci) {
        HandRenderBobContext.end();
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void punchy$cancelVanillaArms(
            AbstractClientPlayer player,
            float partialTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equippedProgress,
            PoseStack poseStack,
            MultiBufferSource nodeCollector,
            int combinedLight,
            CallbackInfo ci
    ) {
        // Vanilla draws nothing for a hand the custom renderer owns, so that arm is not drawn
        // twice.
        if (PunchyArmRenderer.replacesVanillaHand(player, hand)) {
            ci.cancel();
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Runs only when the options check passes, the arm belongs to the local player, and the
        // mod is enabled.
        if (mc.f_91066_.m_92176_().m_90612_() && mc.f_91074_ == player && PunchyConfig.isModEnabled()) {
            // A hand is handed back to vanilla by the equip state machine or by the blacklist. If
            // that hand is also the one in active use, the suppressor's state for it and its
            // forced flag are cleared, so vanilla's use animation plays unaltered.
            boolean vanillaOwnsHand = HandEquipStateMachine.shouldAllowVanillaHandOut(hand)
                    || PunchyConfig.isHandBlacklisted(player, hand);
            if (vanillaOwnsHand && punchy$isActiveUseHand(player, hand)) {
                UseAnimationSuppressor.clear(hand);
                UseAnimationSuppressor.clearMeshStart(hand);
                UseAnimationSuppressor.force(false);
            }
            return;
        }
    }

    /**
     * True only when the player is using an item with exactly this hand and that use is not a
     * masked horn use.
     */
    private static boolean punchy$isActiveUseHand(AbstractClientPlayer player, InteractionHand hand) {
        return player != null && hand != null && player.m_6117_() && player.m_7655_() == hand
                && !UseItemStateMachine.shouldMaskVanillaHornUse(player, hand);
    }

    @Redirect(
            method = "renderArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/AbstractClientPlayer;isUsingItem()Z"
            ),
            require = 0
    )
    private boolean punchy$maskVanillaHornUseTransform(AbstractClientPlayer player) {
        // For a masked horn use, vanilla's arm code is told the player is not using an item, so it
        // skips its own use pose. Any other use falls through to player.m_6117_().
        if (UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_())) {
            return false;
        }
        return player.m_6117_();
    }

    @Redirect(
            method = "evaluateWhichHandsToRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;isUsingItem()Z"
            )
    )
    private static boolean punchy$maskVanillaHornHandSelection(LocalPlayer player) {
        // Same masking for the isUsingItem check that decides which hands vanilla renders, so a
        // masked horn use does not change that choice.
        if (UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_())) {
            return false;
        }
        return player.m_6117_();
    }

    /**
     * The checks run in order and the first match decides. A disabled mod, a blacklisted hand, or
     * riding a boat keeps the vanilla bob. Custom walk drops it. Otherwise the bob is dropped only
     * while sprint arm swing is enabled and the sprint blend is active.
     */
    private static boolean punchy$shouldSuppressVanillaHandBob(LocalPlayer player) {
        if (!PunchyConfig.isModEnabled()) {
            return false;
        }
        if (player != null
                && (PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND))) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && punchy$isBoatVehicle(mc.f_91074_)) {
            return false;
        }
        if (PunchyConfig.enableCustomWalk()) {
            return true;
        }
        if (!PunchyConfig.enableSprintArmSwing()) {
            return false;
        }
        // The threshold treats tiny blends as zero. For example, an alpha of 0.0005 keeps the
        // vanilla bob, while 0.01 removes it.
        return MovementStateMachine.get().getSprintBlendAlpha() > 0.001F;
    }

    private static boolean punchy$isBoatVehicle(LivingEntity entity) {
        return entity != null && entity.m_20202_() instanceof Boat;
    }

    // Applies the opposite of vanilla's view bobbing so only the custom arm motion remains.
    private static void punchy$applyInverseVanillaBob(PoseStack poseStack) {
        if (poseStack == null || !HandRenderBobContext.hasBobSample()) {
            return;
        }
        // Example: walk 0.5 and bob 0.1 give phase π/2, with sin 1 and cos 0. The first angle is
        // about -|sin(0.2)·0.1|·5 ≈ -0.099 and the second is -0.3. The translation is (-0.05, 0,
        // 0).
        float walk = HandRenderBobContext.getLastWalkDist();
        float bob = HandRenderBobContext.getLastBob();
        float phase = walk * (float) Math.PI;
        float sin = Mth.m_14031_(phase);
        float cos = Mth.m_14089_(phase);

        poseStack.m_252781_(Axis.f_252529_.m_252977_(-Math.abs(Mth.m_14089_(phase - 0.2F) * bob) * 5.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-(sin * bob) * 3.0F));
        poseStack.m_252880_(-(sin * bob) * 0.5F, Math.abs(cos * bob), 0.0F);
    }

    @Inject(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD")
    )
    private void punchy$lockUseDisplayBaseline(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            CallbackInfo ci
    ) {
        // In compat mode, any baseline left over from an earlier start hook is also dropped, so
        // none stays installed.
        if (shouldSkipRenderItemHooksForInteractiveStuffCompat()) {
            clearBaselineHookState();
            return;
        }
        // Only the stack that matches the entity's in-use stack, by item and components, gets a
        // baseline. Other items held by a using entity render as usual.
        if (entity == null || stack == null || stack.m_41619_() || !entity.m_6117_()) return;
        if (PunchyConfig.isItemBlacklisted(stack)) return;
        ItemStack useStack = entity.m_21211_();
        if (useStack == null || useStack.m_41619_()) return;
        if (!ItemStackCompat.isSameItemSameComponents(stack, useStack)) return;
        if (entity instanceof Player player && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_())) {
            return;
        }

        var baseline = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, entity);
        if (baseline == null) return;

        // The current baseline is saved before the new one is set, so the end hook can restore it.
        // Without this, the swap would leak into later renderItem calls.
        PUNCHY_PREV_BASELINE.set(PunchyArmRenderer.getBaselineUseTransform());
        PUNCHY_BASELINE_ACTIVE.set(true);
        PunchyArmRenderer.setBaselineUseTransform(baseline);
    }

    @Inject(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN")
    )
    private void punchy$restoreUseDisplayBaseline(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            CallbackInfo ci
    ) {
        if (shouldSkipRenderItemHooksForInteractiveStuffCompat()) {
            clearBaselineHookState();
            return;
        }

        // A call whose start hook returned early leaves this flag false. The end hook then does
        // nothing.
        if (!PUNCHY_BASELINE_ACTIVE.get()) return;
        PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
        PUNCHY_PREV_BASELINE.remove();
        PUNCHY_BASELINE_ACTIVE.set(false);
    }

    /**
     * Because argsOnly is set at HEAD, the returned value replaces the displayContext argument
     * before renderItem reads it. The entity and stack arguments are captured only to make the
     * decision.
     */
    @ModifyVariable(
            method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ItemDisplayContext punchy$forceVanillaDisplay(
            ItemDisplayContext displayContext,
            LivingEntity entity,
            ItemStack stack
    ) {
        // A global switch on the arm renderer is checked first. The per-item test is then applied.
        if (!PunchyArmRenderer.shouldForceVanillaDisplay()) {
            return displayContext;
        }
        if (!shouldForceVanillaDisplay(displayContext, entity, stack)) {
            return displayContext;
        }
        if (displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        }
        if (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        }
        return displayContext;
    }

    /**
     * Only third-person hand contexts qualify. Items excluded from the swap are: the stack in
     * active use (unless it is a masked horn), tridents, blacklisted items, resource-pack-defined
     * items, and ingredient or food kinds.
     */
    private static boolean shouldForceVanillaDisplay(ItemDisplayContext displayContext, LivingEntity entity, ItemStack stack) {
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return false;
        }
        if (entity == null || stack == null || stack.m_41619_()) return false;
        if (entity.m_6117_()
                && (!(entity instanceof Player player)
                || !UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_()))) {
            ItemStack using = entity.m_21211_();
            if (using != null && !using.m_41619_() && ItemStackCompat.isSameItemSameComponents(stack, using)) return false;
        }
        if (stack.m_41720_() instanceof TridentItem) return false;
        if (PunchyConfig.isItemBlacklisted(stack)) return false;
        if (ResourcePackItemDefinitions.has(stack)) return false;

        // Items that cannot be resolved fall back to INGREDIENT, so they are never swapped.
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
        if (kind == VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
                || kind == VanillaFirstPersonItemLayer.ToolKind.FOOD) {
            return false;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return false;

        ItemDisplayContext firstContext = displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        var thirdTransform = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, entity);
        var firstTransform = PunchyArmRenderer.resolveBaselineUseTransform(stack, firstContext, entity);
        if (thirdTransform == null || firstTransform == null) return false;

        // Only swap contexts when the third-person pose points the item in a clearly different direction.
        Vector3f upThird = computeUpVector(thirdTransform);
        Vector3f upFirst = computeUpVector(firstTransform);
        if (upThird == null || upFirst == null) return false;

        // A dot product of 0.60 is about 53 degrees between the two up vectors. For example,
        // rotations (0,0,0) and (0,0,90) give up vectors (0,1,0) and (-1,0,0). Their dot is 0, so
        // the context is swapped.
        float dot = upThird.dot(upFirst);
        return dot < 0.60f;
    }

    /**
     * The transform's f_111755_ is read as X, Y and Z angles in degrees. The matrix is built as
     * X·Y·Z, so Z acts on the vector first. Returns null when there is no rotation to read.
     */
    private static Vector3f computeUpVector(ItemTransform transform) {
        if (transform == null || transform.f_111755_ == null) return null;
        Vector3f rotation = transform.f_111755_;
        Matrix3f matrix = new Matrix3f()
                .rotateX((float) Math.toRadians(rotation.x))
                .rotateY((float) Math.toRadians(rotation.y))
                .rotateZ((float) Math.toRadians(rotation.z));
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
        matrix.transform(up);
        // The length check avoids normalizing a zero vector.
        if (up.lengthSquared() > 0.0f) {
            up.normalize();
        }
        return up;
    }

    /**
     * True only when the compat option is enabled and the options check passes. Both renderItem
     * baseline hooks then step aside.
     */
    private static boolean shouldSkipRenderItemHooksForInteractiveStuffCompat() {
        if (!PunchyConfig.isInteractiveStuffCompatEnabled()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91066_ != null && mc.f_91066_.m_92176_().m_90612_();
    }

    private static void clearBaselineHookState() {
        // If nothing was stored on this thread, ThreadLocal.get returns null, and the baseline is
        // reset to null.
        PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
        PUNCHY_PREV_BASELINE.remove();
        PUNCHY_BASELINE_ACTIVE.set(false);
    }
}

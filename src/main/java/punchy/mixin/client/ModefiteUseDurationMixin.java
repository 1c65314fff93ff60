/*
 * Replaces the value of an optional third-party UseDurationFloat property; being @Pseudo, the
 * mixin is skipped when that class is absent. It applies only while the local first-person player
 * is using the same item the property is evaluated for, and a "use_bow" clip with a mesh-start
 * effect is playing. Until any such effect is active at the clip's current time, getValue is
 * forced to 0. After that, resolveMeshStartValue rebases the duration onto ticks counted from the
 * mesh start recorded by UseAnimationSuppressor. Both helpers repeat the same eligibility checks,
 * so a change to one must be mirrored in the other.
 */
package punchy.mixin.client;

import java.lang.reflect.Method;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;
import punchy.util.ItemStackCompat;

/**
 * Gates ModefiteItemDefinitions UseDurationFloat until Punchy triggers mesh swaps.
 */
@Pseudo
@Mixin(targets = "timmychips.modefiteitemdefinitions.property.resolver.rangeentry.UseDurationFloat", remap = false)
public class ModefiteUseDurationMixin {

    /**
     * Gating runs first, so before the mesh start the property reads 0 even when a start tick has
     * already been recorded. When neither helper applies, the original getValue result stands.
     */
    @Inject(method = "getValue", at = @At("HEAD"), cancellable = true)
    private void punchy$gateUseDuration(ItemStack stack, LivingEntity entity, @Coerce Object definition,
                                        CallbackInfoReturnable<Float> cir) {
        if (shouldGateUseDuration(stack, entity)) {
            cir.setReturnValue(0.0f);
            return;
        }

        Float adjusted = resolveMeshStartValue(stack, entity, definition);
        if (adjusted != null) {
            cir.setReturnValue(adjusted);
        }
    }

    private static boolean shouldGateUseDuration(ItemStack stack, LivingEntity entity) {
        // Blacklisted items always keep the original value, whatever the animation state.
        if (stack != null && PunchyConfig.isItemBlacklisted(stack)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return false;
        }

        // Only the local player's own entity is affected; every other entity keeps the original
        // value.
        if (!(entity instanceof Player player) || mc.f_91074_ != player) {
            return false;
        }

        if (!player.m_6117_()) {
            return false;
        }

        ItemStack useStack = player.m_21211_();
        if (stack == null || stack.m_41619_() || useStack == null || useStack.m_41619_()) {
            return false;
        }
        // The stack being evaluated must match useStack in item and components, so any other stack
        // the player holds keeps its original value.
        if (!ItemStackCompat.isSameItemSameComponents(stack, useStack)) {
            return false;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return false;
        }

        // Clips carrying none of the three effect names are left alone; gating them would pin the
        // value at 0 for the whole clip.
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart")
                || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return false;
        }

        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        boolean started = clip.isEffectActive("start_mesh_animation", time) ||
                clip.isEffectActive("loadstart", time) ||
                clip.isEffectActive("load_start", time);

        // The gate holds until one of the effects is active at the current clip time.
        return !started;
    }

    private static Float resolveMeshStartValue(ItemStack stack, LivingEntity entity, Object definition) {
        if (stack != null && PunchyConfig.isItemBlacklisted(stack)) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return null;
        }

        if (!(entity instanceof Player player) || mc.f_91074_ != player) {
            return null;
        }

        if (!player.m_6117_()) {
            return null;
        }

        ItemStack useStack = player.m_21211_();
        if (stack == null || stack.m_41619_() || useStack == null || useStack.m_41619_()) {
            return null;
        }
        if (!ItemStackCompat.isSameItemSameComponents(stack, useStack)) {
            return null;
        }

        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return null;
        }

        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart")
                || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return null;
        }

        // A negative result means no mesh start is recorded for the hand from m_7655_, so the
        // original value is kept.
        int startRemaining = UseAnimationSuppressor.getMeshStartRemainingTicks(player.m_7655_());
        if (startRemaining < 0) {
            return null;
        }

        int remaining = player.m_21212_();
        // Worked example: if startRemaining is 72000 and remaining is 71990, elapsed is 10. If
        // remaining ever exceeds startRemaining, elapsed is clamped to 0 rather than going
        // negative.
        int elapsed = Math.max(0, startRemaining - remaining);
        boolean useRemaining = resolveUseRemaining(definition);
        return useRemaining ? (float) remaining : (float) elapsed;
    }

    private static boolean resolveUseRemaining(Object definition) {
        if (definition == null) {
            return false;
        }
        try {
            // The definition is only typed as Object here, so useRemaining is looked up
            // reflectively. A missing method, a failed call, or a non-Boolean result all fall back
            // to reporting elapsed ticks.
            Method method = definition.getClass().getMethod("useRemaining");
            Object value = method.invoke(definition);
            return Boolean.TRUE.equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }
}

/*
 * Replaces the client item-property values behind use animations (bow and crossbow pull and
 * pulling, rod cast, shield blocking, trident throwing, tooting) so that first-person animation
 * clips can hold back or pace the vanilla model changes. Functions returned by getProperty are
 * wrapped in a lambda that routes through punchy$handleUseProperty, while HEAD injections into the
 * target lambdas cancel them with 0 or a computed progress. Both paths share
 * punchy$shouldSuppress, which reads and also writes the static state in UseAnimationSuppressor.
 * The release and mesh start records kept there change how remaining ticks and progress are
 * measured. When the local player stops using an item, the pull and override paths clear those
 * records so the next use starts fresh.
 */
package punchy.mixin.client;

import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.util.ItemStackCompat;

/**
 * Mixin into ItemProperties. Members are static to match the static getProperty and lambda
 * targets, and all shared state lives in UseAnimationSuppressor, PunchyConfig and the animation
 * manager rather than in this class.
 */
@Mixin(ItemProperties.class)
public class ItemPropertiesMixin {

    // Item property paths whose returned functions get wrapped for use-animation handling.
    private static final Set<String> WRAPPED_USE_PROPERTIES = Set.of(
        "pull", "pulling", "charged", "firework", "cast", "blocking", "throwing", "tooting"
    );

    /**
     * Runs at RETURN so the looked-up function already exists and can be swapped through cir.
     * require = 0 lets the mixin load even when this target cannot be matched, which is what lets
     * this handler and the unremapped one below coexist.
     */
    @Inject(method = "getProperty", at = @At("RETURN"), cancellable = true, require = 0)
    private static void punchy$wrapUseProperties(Item item, ResourceLocation id, CallbackInfoReturnable<ItemPropertyFunction> cir) {
        punchy$wrapUsePropertiesInternal(item, id, cir);
    }

    // Same hook without remapping, for environments where the method name is not obfuscated.
    @Inject(method = "getProperty", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void punchy$wrapUsePropertiesForge(Item item, ResourceLocation id, CallbackInfoReturnable<ItemPropertyFunction> cir) {
        punchy$wrapUsePropertiesInternal(item, id, cir);
    }

    /**
     * Replaces the returned function only when it is non-null, the id path is in
     * WRAPPED_USE_PROPERTIES and the item/path pair qualifies. In every other case cir is left
     * untouched and the vanilla function is used as is.
     */
    private static void punchy$wrapUsePropertiesInternal(Item item, ResourceLocation id, CallbackInfoReturnable<ItemPropertyFunction> cir) {
        ItemPropertyFunction original = cir.getReturnValue();
        if (original == null || item == null || id == null) {
            return;
        }
        // path is read once and captured by the lambda, so each wrapper stays tied to the property
        // it was looked up for.
        String path = id.m_135815_();
        if (path == null || !WRAPPED_USE_PROPERTIES.contains(path)) {
            return;
        }
        // Bows, crossbows and fishing rods are wrapped for any listed path, but shields only for
        // blocking, tridents only for throwing and Items.f_220219_ only for tooting. For example,
        // a shield asked for "pull" returns here unchanged.
        if (!(item instanceof BowItem) && !(item instanceof CrossbowItem)
            && !(item instanceof FishingRodItem)
            && !(("blocking".equals(path) && item instanceof ShieldItem))
            && !(("throwing".equals(path) && item instanceof TridentItem))
            && !(("tooting".equals(path) && item == Items.f_220219_))) {
            return;
        }
        // The wrapper keeps the original function so every branch in punchy$handleUseProperty can
        // fall back to it.
        ItemPropertyFunction wrapped = (stack, level, entity, seed) ->
            punchy$handleUseProperty(path, original, stack, level, entity, seed);
        // Because the injection is cancellable, setReturnValue replaces what getProperty hands
        // back, so callers receive the wrapper instead.
        cir.setReturnValue(wrapped);
    }

    /**
     * Dispatches on path and item type. Each compute helper returns null to mean "use the original
     * function" or a concrete value to override it. Paths with no matching branch, such as "pull"
     * on a fishing rod, reach the final original call.
     */
    private static float punchy$handleUseProperty(String path, ItemPropertyFunction original, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        if (original == null) {
            return 0.0F;
        }
        // Blacklisted stacks skip all custom handling, tooting masking included, and always get
        // the vanilla value.
        if (stack != null && !stack.m_41619_() && PunchyConfig.isItemBlacklisted(stack)) {
            return original.m_141951_(stack, level, entity, seed);
        }
        // Returning 0 hides the vanilla tooting state while the state machine says to mask it.
        if ("tooting".equals(path) && punchy$shouldMaskHornTooting(stack, entity)) {
            return 0.0F;
        }
        if ("pull".equals(path)) {
            if (stack != null && stack.m_41720_() instanceof BowItem) {
                Float v = punchy$computeBowPull(stack, level, entity);
                // A null from the bow helper means no override applies, so the vanilla pull value
                // is used instead.
                return v != null ? v : original.m_141951_(stack, level, entity, seed);
            }
            if (stack != null && stack.m_41720_() instanceof CrossbowItem) {
                Float v = punchy$computeCrossbowPull(stack, level, entity);
                return v != null ? v : original.m_141951_(stack, level, entity, seed);
            }
        }
        // Bows and crossbows share one pulling computation, and it compares item identity only.
        if ("pulling".equals(path) && stack != null
            && (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem)) {
            Float v = punchy$computePulling(stack, entity);
            return v != null ? v : original.m_141951_(stack, level, entity, seed);
        }
        if ("cast".equals(path) && stack != null && stack.m_41720_() instanceof FishingRodItem) {
            // A positive vanilla cast value always wins. The computed value matters only when
            // vanilla reports 0 or less, and a null from the helper keeps that vanilla value.
            float orig = original.m_141951_(stack, level, entity, seed);
            if (orig > 0.0F) {
                return orig;
            }
            Float v = punchy$computeFishingRodCast(stack, entity);
            return v != null ? v : orig;
        }
        if ("blocking".equals(path) && stack != null && stack.m_41720_() instanceof ShieldItem) {
            Float v = punchy$computeBlocking(stack, entity);
            return v != null ? v : original.m_141951_(stack, level, entity, seed);
        }
        if ("throwing".equals(path) && stack != null && stack.m_41720_() instanceof TridentItem) {
            Float v = punchy$computeTridentThrowing(stack, level, entity);
            return v != null ? v : original.m_141951_(stack, level, entity, seed);
        }
        return original.m_141951_(stack, level, entity, seed);
    }

    /**
     * Masks only when the stack passed in is the same instance as the player's m_21211_ stack
     * (reference equality, not a content match) and UseItemStateMachine agrees for the hand from
     * m_7655_. Non-players never mask.
     */
    private static boolean punchy$shouldMaskHornTooting(ItemStack stack, LivingEntity entity) {
        if (!(entity instanceof Player player) || stack == null || stack.m_41619_()) {
            return false;
        }
        return stack == player.m_21211_()
            && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_());
    }

    /**
     * Yields 1 only when the player has a hook out and the stack matches the main or off stack by
     * item and components. With no hook, or with a hook but no matching hand stack, it yields 0.
     * Null is returned for a wrong item or a non-player, which makes the caller keep its
     * non-positive vanilla value.
     */
    private static Float punchy$computeFishingRodCast(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof FishingRodItem)) {
            return null;
        }
        if (!(entity instanceof Player player)) {
            return null;
        }
        if (punchy$getFishingHook(player) == null) {
            return 0.0F;
        }
        ItemStack main = player.m_21205_();
        if (!main.m_41619_() && ItemStackCompat.isSameItemSameComponents(main, stack)) {
            return 1.0F;
        }
        ItemStack off = player.m_21206_();
        if (!off.m_41619_() && ItemStackCompat.isSameItemSameComponents(off, stack)) {
            return 1.0F;
        }
        return 0.0F;
    }

    private static FishingHook punchy$getFishingHook(Player player) {
        // A null player gives null, which punchy$computeFishingRodCast treats as no hook and so
        // returns 0.
        return player == null ? null : player.f_36083_;
    }

    /**
     * Returns only 0 or null. It returns 0 when the local first-person player is using this exact
     * shield (item and components) and its hand is suppressed or suppression is forced. Every
     * other case returns null, so vanilla blocking shows.
     */
    private static Float punchy$computeBlocking(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof ShieldItem)) {
            return null;
        }
        if (!(entity instanceof Player player)) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Blocking is overridden only for mc.f_91074_ in first person; third-person views and
        // other players' shields stay vanilla.
        if (mc == null || mc.f_91066_ == null
            || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON
            || mc.f_91074_ != player) {
            return null;
        }
        if (!player.m_6117_()) {
            return null;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_() || !ItemStackCompat.isSameItemSameComponents(useStack, stack)) {
            return null;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return null;
        }
        if (UseAnimationSuppressor.isSuppressed(hand) || UseAnimationSuppressor.isForced()) {
            return 0.0F;
        }
        return null;
    }

    /**
     * Unlike blocking, most failures here return 0 rather than null. Vanilla throwing therefore
     * shows only for non-player entities, and for a player using this exact stack while
     * suppression is not forced. A player who is not using it, or is using a different stack, gets
     * 0.
     */
    private static Float punchy$computeTridentThrowing(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof TridentItem)) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            return 0.0F;
        }
        if (!(entity instanceof Player player)) {
            return null;
        }
        if (!player.m_6117_()) {
            return 0.0F;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_() || !ItemStackCompat.isSameItemSameComponents(useStack, stack)) {
            return 0.0F;
        }
        return UseAnimationSuppressor.isForced() ? 0.0F : null;
    }

    /**
     * Yields 1 only when the entity is using a stack of the same item (components ignored) and
     * nothing suppresses it. No entity, suppression, no use, or a different item all give 0. For a
     * non-empty stack it never returns null, so the original "pulling" function is consulted only
     * for empty stacks.
     */
    private static Float punchy$computePulling(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        // Passing a null level is harmless because punchy$shouldSuppress never reads its level
        // argument.
        if (punchy$shouldSuppress(stack, null, entity)) {
            return 0.0F;
        }
        if (!entity.m_6117_()) {
            return 0.0F;
        }
        ItemStack useStack = entity.m_21211_();
        if (useStack == null || useStack.m_41619_() || useStack.m_41720_() != stack.m_41720_()) {
            return 0.0F;
        }
        return 1.0F;
    }

    /**
     * Returns elapsed draw time divided by 20. With a recorded release start, elapsed counts only
     * from that start: startRemaining 100 and remaining 90 give 10 / 20 = 0.5. Without a start,
     * elapsed is m_41779_ minus remaining, for example 100 − 80 = 20 → 1.0. The result is not
     * clamped here.
     */
    private static Float punchy$computeBowPull(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BowItem)) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            return 0.0F;
        }
        if (!(entity instanceof Player player)) {
            return null;
        }
        if (!player.m_6117_()) {
            // Clearing only for the local player stops another player's rendering from resetting
            // the local draw records.
            if (Minecraft.m_91087_().f_91074_ == player) {
                UseAnimationSuppressor.clearReleaseStart();
                UseAnimationSuppressor.clearMeshStart();
            }
            return 0.0F;
        }
        // The loose match compares item identity only, so a bow whose components change mid-draw
        // still counts.
        if (!punchy$matchesUseStackLoose(player, stack)) {
            return 0.0F;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return 0.0F;
        }
        int remaining = punchy$resolveRemainingTicks(player, level, hand);
        int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
        long startTick = UseAnimationSuppressor.getReleaseStartTick(hand);
        int elapsed;
        // Both start values must be recorded. If either is negative (unset), elapsed falls back to
        // the m_41779_-based count.
        if (startTick >= 0L && startRemaining >= 0) {
            elapsed = Math.max(0, startRemaining - remaining);
        } else {
            elapsed = stack.m_41779_() - remaining;
        }
        return elapsed / 20.0F;
    }

    /**
     * Returns charge progress over a window that runs from a recorded start down to endRemaining.
     * endRemaining is the remaining count at which chargeDuration has elapsed since m_41779_.
     * Example: totalUse 100 and chargeDuration 25 give endRemaining 75; with a mesh start at 95
     * and remaining 85, window is 20, shownElapsed 10, and progress 0.5. The visible charge thus
     * compresses into whatever time is left after the animation allowed it to start.
     */
    private static Float punchy$computeCrossbowPull(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof CrossbowItem)) {
            return null;
        }
        if (entity == null) {
            return 0.0F;
        }
        // When CrossbowItem.m_40932_ is true, the method returns 0 before any suppression check
        // runs or any state is touched.
        if (CrossbowItem.m_40932_(stack)) {
            return 0.0F;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            return 0.0F;
        }
        if (!(entity instanceof Player player)) {
            return null;
        }
        if (!player.m_6117_()) {
            if (Minecraft.m_91087_().f_91074_ == player) {
                UseAnimationSuppressor.clearReleaseStart();
                UseAnimationSuppressor.clearMeshStart();
            }
            return 0.0F;
        }
        if (!punchy$matchesUseStackLoose(player, stack)) {
            return 0.0F;
        }
        // A non-positive chargeDuration returns 0, so the final fallback never divides by it.
        int chargeDuration = CrossbowItem.m_40939_(stack);
        if (chargeDuration <= 0) {
            return 0.0F;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return 0.0F;
        }
        int remaining = punchy$resolveRemainingTicks(player, level, hand);
        int totalUse = stack.m_41779_();
        int endRemaining = Math.max(0, totalUse - chargeDuration);

        // Progress measured from the tick the mesh animation was allowed to start.
        int meshStartRemaining = UseAnimationSuppressor.getMeshStartRemainingTicks(hand);
        // A mesh start is used only if it lies between endRemaining and totalUse. A start recorded
        // after the charge window ended, or above the total, falls through to the release-start
        // source.
        if (meshStartRemaining >= 0 && meshStartRemaining <= totalUse && meshStartRemaining >= endRemaining) {
            // Math.max(1, …) keeps a start exactly at endRemaining from dividing by zero. Progress
            // is then 0 until remaining drops below it, and 1 after.
            int window = Math.max(1, meshStartRemaining - endRemaining);
            int shownElapsed = Math.max(0, meshStartRemaining - remaining);
            float progress = (float) shownElapsed / (float) window;
            if (progress < 0.0F) {
                progress = 0.0F;
            }
            if (progress > 1.0F) {
                progress = 1.0F;
            }
            return progress;
        }

        // Otherwise measured from the recorded release start, if any.
        int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
        long startTick = UseAnimationSuppressor.getReleaseStartTick(hand);
        if (startTick >= 0L && startRemaining >= 0 && startRemaining <= totalUse && startRemaining >= endRemaining) {
            int window = Math.max(1, startRemaining - endRemaining);
            int shownElapsed = Math.max(0, startRemaining - remaining);
            float progress = (float) shownElapsed / (float) window;
            if (progress < 0.0F) {
                progress = 0.0F;
            }
            if (progress > 1.0F) {
                progress = 1.0F;
            }
            return progress;
        }
        // Unclamped fallback: totalUse 100, remaining 90 and chargeDuration 25 give 10 / 25 = 0.4.
        // The value exceeds 1 once elapsed passes chargeDuration.
        int elapsed = totalUse - remaining;
        return elapsed / (float) chargeDuration;
    }

    /**
     * These HEAD injections cancel their lambda target with 0 while punchy$shouldSuppress holds.
     * They do nothing when the local first-person player's stack is blacklisted, so vanilla runs
     * untouched. The five handlers differ only in target, and require = 0 skips any target that is
     * absent.
     */
    @Inject(method = "method_43611", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$suppressUseState0(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "method_27880", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$suppressUseState1(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "method_27882", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$suppressUseState2(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "method_27887", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$suppressUseState3(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
        }
    }

    @Inject(method = "method_27889", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$suppressUseState4(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
        }
    }

    /**
     * Uses the same gate as above, then replaces the result with charge progress computed as in
     * punchy$computeCrossbowPull. It differs in two ways: it requires a strict item-and-components
     * match, and it lets vanilla run, rather than returning 0, when the player is not using the
     * stack, the stacks differ or no hand resolves.
     */
    @Inject(method = "method_27888", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$overrideCrossbowCharge(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
            return;
        }
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!player.m_6117_()) {
            if (Minecraft.m_91087_().f_91074_ == player) {
                UseAnimationSuppressor.clearReleaseStart();
                UseAnimationSuppressor.clearMeshStart();
            }
            return;
        }
        if (!punchy$matchesUseStack(player, stack)) {
            return;
        }
        if (CrossbowItem.m_40932_(stack)) {
            cir.setReturnValue(0.0F);
            return;
        }
        int chargeDuration = CrossbowItem.m_40939_(stack);
        if (chargeDuration <= 0) {
            cir.setReturnValue(0.0F);
            return;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return;
        }
        int remaining = punchy$resolveRemainingTicks(player, level, hand);
        int totalUse = stack.m_41779_();
        int endRemaining = Math.max(0, totalUse - chargeDuration);

        int meshStartRemaining = UseAnimationSuppressor.getMeshStartRemainingTicks(hand);
        if (meshStartRemaining >= 0 && meshStartRemaining <= totalUse && meshStartRemaining >= endRemaining) {
            int window = Math.max(1, meshStartRemaining - endRemaining);
            int shownElapsed = Math.max(0, meshStartRemaining - remaining);
            float progress = (float) shownElapsed / (float) window;
            if (progress < 0.0F) {
                progress = 0.0F;
            }
            if (progress > 1.0F) {
                progress = 1.0F;
            }
            cir.setReturnValue(progress);
            return;
        }

        int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
        long startTick = UseAnimationSuppressor.getReleaseStartTick(hand);
        if (startTick >= 0L && startRemaining >= 0 && startRemaining <= totalUse && startRemaining >= endRemaining) {
            int window = Math.max(1, startRemaining - endRemaining);
            int shownElapsed = Math.max(0, startRemaining - remaining);
            float progress = (float) shownElapsed / (float) window;
            if (progress < 0.0F) {
                progress = 0.0F;
            }
            if (progress > 1.0F) {
                progress = 1.0F;
            }
            cir.setReturnValue(progress);
            return;
        }
        int elapsed = totalUse - remaining;
        cir.setReturnValue(elapsed / (float) chargeDuration);
    }

    /**
     * For a player using this exact stack, replaces the result with elapsed use divided by 20. For
     * example, m_41779_ 100 and remaining 70 give 30 / 20 = 1.5. The remaining count follows any
     * recorded release start through punchy$resolveRemainingTicks.
     */
    @Inject(method = "method_27890", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$overrideUseDuration(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
            return;
        }
        if (!(entity instanceof Player player)) {
            return;
        }
        // Only the release start is cleared here; the crossbow paths also clear the mesh start.
        if (!player.m_6117_()) {
            if (Minecraft.m_91087_().f_91074_ == player) {
                UseAnimationSuppressor.clearReleaseStart();
            }
            return;
        }
        if (!punchy$matchesUseStack(player, stack)) {
            return;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return;
        }
        int remaining = punchy$resolveRemainingTicks(player, level, hand);
        int elapsed = stack.m_41779_() - remaining;
        cir.setReturnValue(elapsed / 20.0F);
    }

    /**
     * Cycles from 0.9 down to 0.0 in steps of 0.1 as remaining counts down. For example, remaining
     * 37 gives 7 / 10 = 0.7 and remaining 30 gives 0.0.
     */
    @Inject(method = "method_49351", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$overrideUseBlink(ItemStack stack, ClientLevel level, LivingEntity entity, int seed, CallbackInfoReturnable<Float> cir) {
        if (punchy$shouldSkipBlacklist(stack, entity)) {
            return;
        }
        if (punchy$shouldSuppress(stack, level, entity)) {
            cir.setReturnValue(0.0F);
            return;
        }
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!player.m_6117_()) {
            if (Minecraft.m_91087_().f_91074_ == player) {
                UseAnimationSuppressor.clearReleaseStart();
            }
            return;
        }
        if (!punchy$matchesUseStack(player, stack)) {
            return;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return;
        }
        int remaining = punchy$resolveRemainingTicks(player, level, hand);
        cir.setReturnValue((remaining % 10) / 10.0F);
    }

    /**
     * Decides whether vanilla use-state values are forced to 0 for the local first-person player
     * using a stack of the same item. It is not read-only: for bows and uncharged crossbows it may
     * call UseAnimationSuppressor.suppress(hand), so merely evaluating a property can start
     * suppression. Items other than bows, crossbows, shields and tridents are excluded through
     * punchy$shouldPreserveUseProperties unless suppression is forced.
     */
    private static boolean punchy$shouldSuppress(ItemStack stack, ClientLevel level, LivingEntity entity) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // A blacklisted item in use disables suppression for every stack evaluated for that
        // entity, not just the blacklisted one.
        if (punchy$isUsingBlacklistedItem(entity)) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return false;
        }
        if (mc.f_91074_ != player) {
            return false;
        }
        if (!player.m_6117_()) {
            return false;
        }
        if (!punchy$matchesUseStackLoose(player, stack)) {
            return false;
        }
        if (punchy$shouldPreserveUseProperties(stack)) {
            return false;
        }

        InteractionHand hand = player.m_7655_();
        if (hand == null) {
            return false;
        }
        // Start suppressing the vanilla use animation when the clip drives the mesh animation itself.
        if (UseAnimationSuppressor.getReleaseStartTick() < 0L && !UseAnimationSuppressor.isSuppressed()) {
            if (stack.m_41720_() instanceof BowItem) {
                AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_bow", mc, hand);
                if (clip != null && (clip.hasEffectAny("start_mesh_animation") || clip.hasEffectAny("loadstart") || clip.hasEffectAny("load_start"))) {
                    UseAnimationSuppressor.suppress(hand);
                }
            } else if (stack.m_41720_() instanceof CrossbowItem) {
                if (!CrossbowItem.m_40932_(stack)) {
                    AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow", mc, hand);
                    if (clip != null && (clip.hasEffectAny("start_mesh_animation") || clip.hasEffectAny("loadstart") || clip.hasEffectAny("load_start") || clip.hasEffectAny("suppress_mesh_animation"))) {
                        UseAnimationSuppressor.suppress(hand);
                    }
                }
            }
        }
        // Either gate returning true suppresses regardless of the per-hand flag. The last line
        // then covers suppression set above or set elsewhere.
        if (punchy$shouldGateUseDuration(entity)) {
            return true;
        }
        if (punchy$shouldGateCrossbowCharge(stack, entity)) {
            return true;
        }
        return UseAnimationSuppressor.isSuppressed(hand) || UseAnimationSuppressor.isForced();
    }

    /**
     * Returns true, exempting the stack from suppression, only for items other than shields,
     * tridents, bows and crossbows while suppression is not forced. Forced suppression exempts
     * nothing.
     */
    private static boolean punchy$shouldPreserveUseProperties(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof ShieldItem || stack.m_41720_() instanceof TridentItem) {
            return false;
        }
        if (UseAnimationSuppressor.isForced()) {
            return false;
        }
        if (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem) {
            return false;
        }
        return true;
    }

    /**
     * True while the pose handler is playing a clip named use_bow that carries a trigger effect
     * not yet active at the current clip time. Once any of the three effects is active at that
     * time, the gate opens. It ignores the stack and looks only at the entity, view and current
     * clip.
     */
    private static boolean punchy$shouldGateUseDuration(LivingEntity entity) {
        if (punchy$isUsingBlacklistedItem(entity)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (mc.f_91074_ != player) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(clip, "use_bow")) {
            return false;
        }
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation") || clip.hasEffectAny("loadstart") || clip.hasEffectAny("load_start");
        if (!hasTrigger) {
            return false;
        }
        // Gate until the clip reaches its mesh-start trigger.
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        boolean started = clip.isEffectActive("start_mesh_animation", time)
            || clip.isEffectActive("loadstart", time)
            || clip.isEffectActive("load_start", time);
        return !started;
    }

    /**
     * Holds an uncharged crossbow at 0 while its hand is suppressed and no release start is
     * recorded for that hand. Recording a release start lifts this gate.
     */
    private static boolean punchy$shouldGateCrossbowCharge(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (!(stack.m_41720_() instanceof CrossbowItem)) {
            return false;
        }
        if (CrossbowItem.m_40932_(stack)) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!player.m_6117_()) {
            return false;
        }
        InteractionHand hand = punchy$resolveUseHand(player, stack);
        if (hand == null) {
            return false;
        }
        return UseAnimationSuppressor.isSuppressed(hand) && UseAnimationSuppressor.getReleaseStartTick(hand) < 0L;
    }

    /**
     * Strict form: item and components must match through ItemStackCompat. The HEAD overrides use
     * this one.
     */
    private static boolean punchy$matchesUseStack(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_()) {
            return false;
        }
        return ItemStackCompat.isSameItemSameComponents(useStack, stack);
    }

    /**
     * Loose form: only the item must be the same, so stacks that differ only in components still
     * match. shouldSuppress and the pull computations use this one.
     */
    private static boolean punchy$matchesUseStackLoose(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_()) {
            return false;
        }
        return useStack.m_41720_() == stack.m_41720_();
    }

    /**
     * True only for a blacklisted non-empty stack evaluated for mc.f_91074_ in first person. Other
     * players, or third-person views of the same stack, still go through the custom logic.
     */
    private static boolean punchy$shouldSkipBlacklist(ItemStack stack, LivingEntity entity) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!PunchyConfig.isItemBlacklisted(stack)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return false;
        }
        return mc.f_91074_ == player;
    }

    /**
     * Checks the m_21211_ stack only while m_6117_ is true, so a blacklisted item that is held but
     * not used does not count.
     */
    private static boolean punchy$isUsingBlacklistedItem(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!player.m_6117_()) {
            return false;
        }
        ItemStack useStack = player.m_21211_();
        return PunchyConfig.isItemBlacklisted(useStack);
    }

    /**
     * Accepts the use stack on either a strict or a loose match. It returns the hand from m_7655_
     * rather than searching the hands, so the result relies on the player's own record of the hand
     * in use.
     */
    private static InteractionHand punchy$resolveUseHand(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_() || !player.m_6117_()) {
            return null;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_()) {
            return null;
        }
        if (!ItemStackCompat.isSameItemSameComponents(useStack, stack) && useStack.m_41720_() != stack.m_41720_()) {
            return null;
        }
        return player.m_7655_();
    }

    // Remaining use ticks, advanced from the recorded release start when one exists.
    private static int punchy$resolveRemainingTicks(Player player, ClientLevel level, InteractionHand hand) {
        // Example: a recorded start of 1000, level.m_46467_() at 1006 and startRemaining 50 give
        // 50 − 6 = 44, floored at 0. Without a level or a complete start record, it falls back to
        // player.m_21212_().
        if (player == null) {
            return 0;
        }
        long start = UseAnimationSuppressor.getReleaseStartTick(hand);
        if (start >= 0L && level != null) {
            // The floor at zero makes a start tick ahead of the level time count as no elapsed
            // ticks.
            long elapsed = Math.max(0L, level.m_46467_() - start);
            int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks(hand);
            if (startRemaining >= 0) {
                return Math.max(0, startRemaining - (int) elapsed);
            }
        }
        return player.m_21212_();
    }
}

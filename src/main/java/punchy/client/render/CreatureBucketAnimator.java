/*
 * Draws creature-bucket items in two passes by splitting the baked model's quads on their sprite
 * path. Bucket quads are drawn unchanged, and creature quads are drawn under a roll and lift taken
 * from a per-hand AxolotlPhysics state. That state lives in a static map and is advanced once per
 * renderSplit call, so the sway continues across frames. shouldAnimate decides whether a stack and
 * display context qualify for this split path.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.mixin.client.accessor.ItemRendererInvoker;

public final class CreatureBucketAnimator {
    private static final EnumMap<InteractionHand, AxolotlPhysics> PHYSICS = new EnumMap<>(InteractionHand.class);
    private static final float AXOLOTL_ROLL_SCALE = 1.4F;

    private CreatureBucketAnimator() {}

    /**
     * Passes only for non-empty creature-bucket stacks in one of the four first- or third-person
     * hand contexts, and only when ResourcePackItemDefinitions.has also accepts the stack.
     */
    public static boolean shouldAnimate(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return false;
        }
        if (!isCreatureBucket(stack)) {
            return false;
        }
        return ResourcePackItemDefinitions.has(stack);
    }

    public static void renderSplit(ItemRendererInvoker renderer, BakedModel model, ItemStack stack,
                                   int light, int overlay, PoseStack poseStack, VertexConsumer consumer,
                                   boolean leftHand) {
        if (renderer == null || model == null) {
            return;
        }
        // Bucket quads render as-is; creature quads get the physics-driven sway.
        FilteredBakedModel bucketModel = new FilteredBakedModel(model, stack, false);
        FilteredBakedModel creatureModel = new FilteredBakedModel(model, stack, true);
        // The bucket pass runs first under the caller's pose, before any push, so it never
        // receives the sway transform.
        renderer.punchy$renderModelLists(bucketModel, stack, light, overlay, poseStack, consumer);

        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET);
        ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, leftHand);
        ToolTuning.PhysicsSettings settings = profile != null ? profile.physicsSettings : null;
        // Physics is on unless a profile explicitly sets the flag to false; a missing profile,
        // missing settings or a null flag all count as enabled. When it is off, the physics state
        // is not advanced and the creature is drawn unmoved.
        boolean enableCreaturePhysics = settings == null || settings.enableCreaturePhysics == null
                || settings.enableCreaturePhysics;
        if (!enableCreaturePhysics) {
            renderer.punchy$renderModelLists(creatureModel, stack, light, overlay, poseStack, consumer);
            return;
        }

        InteractionHand hand = leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // One physics instance per hand keeps the left- and right-hand sway independent.
        AxolotlPhysics physics = stateFor(hand);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        physics.update(player);

        float roll = physics.getRoll() * AXOLOTL_ROLL_SCALE;
        float lift = physics.getLift();
        // Worked example: a physics roll of 0.5 becomes 0.7 after scaling, and 0.7 × 0.15 = 0.105
        // is added to the upward lift, so larger tilts also raise the creature.
        float rollLift = Math.abs(roll) * 0.15F;

        // Push and pop keep the lift and rotations confined to the creature pass, so they do not
        // leak into whatever the caller draws next.
        poseStack.m_85836_();
        if (lift != 0.0F || rollLift != 0.0F) {
            poseStack.m_252880_(0.0F, lift + rollLift, 0.0F);
        }
        // The left hand is mirrored around the roll so the sway direction matches the right hand.
        if (leftHand) {
            poseStack.m_252781_(Axis.f_252436_.m_252961_((float) Math.PI));
        }
        if (roll != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252961_(roll));
        }
        if (leftHand) {
            // The second half turn, about a different axis from the first, completes the mirror
            // after the roll has been applied.
            poseStack.m_252781_(Axis.f_252392_.m_252961_((float) Math.PI));
        }
        renderer.punchy$renderModelLists(creatureModel, stack, light, overlay, poseStack, consumer);
        poseStack.m_85849_();
    }

    /**
     * Classifies a sprite path. Anything outside "item/" or containing "water" is not a creature.
     * For example, "item/axolotl_bucket" has a creature token and is a creature, while
     * "item/bucket" is not. A path with neither "bucket"/"balde" nor a creature token falls back
     * on whether the stack itself is a creature bucket.
     */
    private static boolean isCreatureTexture(ItemStack stack, ResourceLocation name) {
        if (name == null) {
            return false;
        }
        String path = name.m_135815_();
        if (path == null) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("item/")) {
            return false;
        }
        if (normalized.contains("_water") || normalized.contains("water")) {
            return false;
        }
        boolean hasCreatureToken = normalized.contains("axolotl")
                || normalized.contains("axo")
                || normalized.contains("tropical_fish")
                || normalized.contains("tropical")
                || normalized.contains("pufferfish")
                || normalized.contains("puffer")
                || normalized.contains("cod")
                || normalized.contains("salmon")
                || normalized.contains("tadpole");
        // When a path names a bucket, the token alone decides, so a plain bucket sprite inside a
        // creature-bucket item stays in the bucket pass.
        if (normalized.contains("bucket")) {
            return hasCreatureToken;
        }
        if (normalized.contains("balde") || normalized.contains("baldes")) {
            return hasCreatureToken;
        }
        if (hasCreatureToken) {
            return true;
        }
        // For a creature-bucket stack, any other item texture, such as a custom body sprite, is
        // sent to the creature pass.
        return stack != null && isCreatureBucket(stack);
    }

    private static boolean isCreatureBucket(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // The accepted set is exactly these six items; other items fail regardless of their
        // textures.
        return stack.m_150930_(Items.f_151057_)
                || stack.m_150930_(Items.f_42459_)
                || stack.m_150930_(Items.f_42456_)
                || stack.m_150930_(Items.f_42458_)
                || stack.m_150930_(Items.f_42457_)
                || stack.m_150930_(Items.f_220210_);
    }

    private static AxolotlPhysics stateFor(InteractionHand hand) {
        // A null hand is treated as the main hand. The state is created lazily and then kept for
        // the life of the class.
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return PHYSICS.computeIfAbsent(resolved, h -> new AxolotlPhysics());
    }

    /** Model view exposing only the creature quads or only the bucket quads of the delegate. */
    private static final class FilteredBakedModel implements BakedModel {
        private final BakedModel delegate;
        private final ItemStack stack;
        private final boolean creature;

        private FilteredBakedModel(BakedModel delegate, ItemStack stack, boolean creature) {
            this.delegate = delegate;
            this.stack = stack;
            this.creature = creature;
        }

        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) {
            // Null or empty lists are returned as-is; otherwise a new list is built, leaving the
            // delegate's list untouched.
            List<BakedQuad> original = delegate.m_213637_(state, side, rand);
            if (original == null || original.isEmpty()) {
                return original;
            }
            ArrayList<BakedQuad> filtered = new ArrayList<>(original.size());
            for (Object quadObj : original) {
                BakedQuad quad = (BakedQuad) quadObj;
                if (quad == null) {
                    continue;
                }
                TextureAtlasSprite sprite = quad.m_173410_();
                // Quads without a sprite or sprite contents match neither filter, so they are
                // drawn in neither pass.
                if (sprite == null || sprite.m_245424_() == null) {
                    continue;
                }
                boolean isCreature = isCreatureTexture(stack, sprite.m_245424_().m_246162_());
                // The same predicate serves both views, so every remaining quad lands in exactly
                // one of the two passes.
                if (isCreature == creature) {
                    filtered.add(quad);
                }
            }
            return filtered;
        }

        /**
         * This and every following override pass straight to the delegate, so transforms,
         * overrides and the particle sprite stay those of the full model.
         */
        @Override
        public boolean m_7539_() {
            return delegate.m_7539_();
        }

        @Override
        public boolean m_7541_() {
            return delegate.m_7541_();
        }

        @Override
        public boolean m_7547_() {
            return delegate.m_7547_();
        }

        @Override
        public boolean m_7521_() {
            return delegate.m_7521_();
        }

        @Override
        public net.minecraft.client.renderer.texture.TextureAtlasSprite m_6160_() {
            return delegate.m_6160_();
        }

        @Override
        public ItemTransforms m_7442_() {
            return delegate.m_7442_();
        }

        @Override
        public ItemOverrides m_7343_() {
            return delegate.m_7343_();
        }
    }
}

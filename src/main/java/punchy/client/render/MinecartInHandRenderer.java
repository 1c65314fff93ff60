/*
 * Draws vanilla-namespace minecart items held in a hand by rendering a client-side minecart entity
 * of the matching variant, plus a separately drawn chest for chest minecarts. tryRender checks the
 * item, takes a per-hand cached entity and copies the player's vertical velocity into it. It
 * computes a fall offset from InHandFallPhysics and publishes velocity, TNT offset and type
 * through MinecartInHandContext for the duration of the entity render. Per-hand state lives in
 * static EnumMaps: the cached entity, the chest lid openness and its last update time.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.MinecartItemAccessor;

/**
 * Renders minecart items in-hand using the corresponding {@link AbstractMinecart} entity renderer.
 */
public final class MinecartInHandRenderer {

	/**
	 * One entity per hand, rebuilt by MinecartCache only when the held item changes.
	 */
	private static final EnumMap<InteractionHand, MinecartCache> CACHE = new EnumMap<>(InteractionHand.class);
	/**
	 * Lid openness and its last update time per hand; InHandLidPhysics.updateLid reads and writes
	 * both maps.
	 */
	private static final EnumMap<InteractionHand, Float> CHEST_LID_OPEN = new EnumMap<>(InteractionHand.class);
	private static final EnumMap<InteractionHand, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

	private static final float SCALE = 0.65f;
	/**
	 * Half a turn in radians about the Y axis.
	 */
	private static final float ROT_Y = (float) Math.PI;

	private MinecartInHandRenderer() {
	}

	/**
	 * True only for a non-empty stack whose item is a MinecartItem registered under the
	 * "minecraft" namespace, so minecart items from other namespaces are rejected.
	 */
	public static boolean isMinecartStack(ItemStack stack) {
		if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof MinecartItem)) {
			return false;
		}
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id != null && "minecraft".equals(id.getNamespace());
	}

	/**
	 * Returns false without drawing when any check fails, and true once the entity has been sent
	 * to the dispatcher.
	 */
	public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices, MultiBufferSource buffer, int light) {
		Item item = stack.getItem();
		if (!(item instanceof MinecartItem minecartItem)) {
			return false;
		}

		ResourceLocation id = BuiltInRegistries.ITEM.getKey(minecartItem);
		if (id == null || !"minecraft".equals(id.getNamespace())) {
			return false;
		}

		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null) {
			return false;
		}

		MinecartItemAccessor accessor = (MinecartItemAccessor) minecartItem;
		AbstractMinecart.Type type = accessor.punchy$getType();

		MinecartCache cache = CACHE.computeIfAbsent(hand, h -> new MinecartCache());
		AbstractMinecart minecart = cache.resolve(minecartItem, stack, client);
		if (minecart == null) {
			return false;
		}

		// Only the vertical component is copied and horizontal motion is zeroed; with no player,
		// vy stays 0 and the entity keeps its motion.
		double vy = 0.0;
		if (client.player != null) {
			vy = client.player.getDeltaMovement().y;
			minecart.setDeltaMovement(0.0, vy, 0.0);
		}

		EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();

		if (dispatcher == null) {
			return false;
		}

		float partialTicks = client.getFrameTime();
		float fallOffset = InHandFallPhysics.update(client.player, hand) * 0.30f;
		// Example: a fall value of 1.0 gives fallOffset 0.30 and tntOffset 0.30 * 1.70 + 0.0625 =
		// 0.5725; other variants get 0.
		float tntOffset = isTntMinecart(minecartItem) ? (fallOffset * 1.70f) + 0.0625f : 0.0f;

		// The finally block pops even if rendering throws, so the depth is not left raised and the
		// values are cleared.
		MinecartInHandContext.push();
		try {
			MinecartInHandContext.setVy(vy);
			MinecartInHandContext.setTntOffset(tntOffset);
			MinecartInHandContext.setType(type);

			matrices.pushPose();
			// Translated before scaling, so the offset is in unscaled units.
			if (fallOffset != 0.0f) {
				matrices.translate(0.0f, fallOffset, 0.0f);
			}
			matrices.scale(SCALE, SCALE, SCALE);
			matrices.mulPose(Axis.YP.rotation(ROT_Y));

			dispatcher.render(minecart, 0.0, 0.0, 0.0, minecart.getYRot(), partialTicks, matrices, buffer, light);

			// Drawn inside the same pushed pose, so the chest inherits the fall offset, scale and
			// half turn.
			if (type == AbstractMinecart.Type.CHEST) {
				renderChestInMinecart(hand, matrices, buffer, client, light);
			}

			matrices.popPose();
		} finally {
			MinecartInHandContext.pop();
		}

		return true;
	}

	/**
	 * Create a minimal client-side minecart instance matching the item variant.
	 */
	private static AbstractMinecart createMinecart(MinecartItem minecartItem, Minecraft client) {
		// Returns null on any missing input or unmapped type; tryRender then reports no render.
		if (minecartItem == null || client == null || client.level == null) {
			return null;
		}

		MinecartItemAccessor accessor = (MinecartItemAccessor) minecartItem;
		AbstractMinecart.Type type = accessor.punchy$getType();
		EntityType<? extends AbstractMinecart> entityType = resolveEntityType(type);
		if (entityType == null) {
			return null;
		}

		AbstractMinecart minecart = entityType.create(client.level);
		if (minecart != null) {
			// Placed at the origin with yaw 180, and tryRender passes this yaw to the dispatcher.
			minecart.setPos(0.0, 0.0, 0.0);
			minecart.setYRot(180.0f);
		}
		return minecart;
	}

	private static boolean isTntMinecart(MinecartItem minecartItem) {
		if (minecartItem == null) {
			return false;
		}
		MinecartItemAccessor accessor = (MinecartItemAccessor) minecartItem;
		return accessor.punchy$getType() == AbstractMinecart.Type.TNT;
	}

	/**
	 * Resolve a {@link EntityType} from an {@link AbstractMinecart.Type}.
	 */
	private static EntityType<? extends AbstractMinecart> resolveEntityType(AbstractMinecart.Type type) {
		// A null type falls back to the plain rideable minecart.
		if (type == null) {
			return EntityType.MINECART;
		}

		return switch (type) {
			case CHEST -> EntityType.CHEST_MINECART;
			case FURNACE -> EntityType.FURNACE_MINECART;
			case TNT -> EntityType.TNT_MINECART;
			case SPAWNER -> EntityType.SPAWNER_MINECART;
			case HOPPER -> EntityType.HOPPER_MINECART;
			case COMMAND_BLOCK -> EntityType.COMMAND_BLOCK_MINECART;
			case RIDEABLE -> EntityType.MINECART;
		};
	}

	/**
	 * Builds a fresh chest block entity on every call and draws it with the MINECART profile
	 * transform and a lid openness driven per hand.
	 */
	private static void renderChestInMinecart(InteractionHand hand, PoseStack matrices, MultiBufferSource buffer, Minecraft client, int light) {
		if (client == null || client.level == null) {
			return;
		}

		var dispatcher = client.getBlockEntityRenderDispatcher();
		if (dispatcher == null) {
			return;
		}

		BlockState state = Blocks.CHEST.defaultBlockState();
		PunchyChestBlockEntity chest = new PunchyChestBlockEntity(BlockPos.ZERO, state);
		chest.setLevel(client.level);

		var renderer = dispatcher.getRenderer(chest);
		if (renderer == null) {
			return;
		}

		ChestProxyTuning.Profile profile = ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART);
		if (profile == null) {
			return;
		}

		boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
		float open;
		// A lid forced to 0 stays closed when compat turns off proxy physics.
		if (disablePhysics) {
			open = 0.0f;
		} else {
			float target = InHandLidPhysics.computeFallTarget(client.player);
			open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
		}
		chest.punchy$setOpen(open);

		// Order matters: translate, then rotate about X, Y and Z, then scale, so the profile
		// offset is not scaled.
		matrices.pushPose();
		matrices.translate(profile.offX, profile.offY, profile.offZ);
		matrices.mulPose(Axis.XP.rotationDegrees(profile.rotX));
		matrices.mulPose(Axis.YP.rotationDegrees(profile.rotY));
		matrices.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));
		matrices.scale(profile.scale, profile.scale, profile.scale);

		renderer.render(chest, 0.0f, matrices, buffer, light, OverlayTexture.NO_OVERLAY);
		matrices.popPose();
	}

	private static final class MinecartCache {
		private ItemStack lastStack;
		private AbstractMinecart minecart;

		AbstractMinecart resolve(MinecartItem minecartItem, ItemStack stack, Minecraft client) {
			// A different stack of the same item reuses the entity; a null entity from a failed
			// create is retried on the next call.
			if (minecart == null || lastStack == null || lastStack.getItem() != stack.getItem()) {
				lastStack = stack;
				minecart = createMinecart(minecartItem, client);
			}
			return minecart;
		}
	}

	/**
	 * getOpenNess ignores partialTicks and returns whatever was last set, so the renderer draws
	 * the lid at exactly that openness.
	 */
	private static final class PunchyChestBlockEntity extends ChestBlockEntity {
		private float punchy$open;

		private PunchyChestBlockEntity(BlockPos pos, BlockState state) {
			super(pos, state);
		}

		private void punchy$setOpen(float open) {
			this.punchy$open = open;
		}

		@Override
		public float getOpenNess(float partialTicks) {
			return this.punchy$open;
		}
	}

}

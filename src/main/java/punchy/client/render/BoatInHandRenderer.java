/*
 * Draws a held boat item as a real boat entity model, optionally with a chest model inside it,
 * instead of a flat item. tryRender is the entry point: it rejects non-boat items and, when Beryl
 * is loaded, boat items whose id ends in "_boat". It then takes a boat entity from a per-hand
 * cache and feeds it the player's vertical speed and in-hand flags. It renders the entity inside
 * its own pose push and pop and a BoatInHandContext push and pop, then renders a chest whose lid
 * openness comes from per-hand lid physics. Per-hand state lives in static maps, so the main hand
 * and off hand animate independently.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.BoatItemAccessor;
import punchy.platform.Services;

public final class BoatInHandRenderer {
    private BoatInHandRenderer() {}

    private static final String BERYL_MOD_ID = "beryl";
    /**
     * Static per-hand state: the cached boat entity, the current lid openness and the time of the
     * last lid update, each keyed by hand and kept across frames.
     */
    private static final EnumMap<InteractionHand, BoatCache> CACHE = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Float> CHEST_LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    private static final float SCALE = 0.6f;
    private static final float ROT_Y = (float) Math.PI;

    public static boolean isBoatStack(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof BoatItem;
    }

    /**
     * Returns true only when the boat model was drawn; it pushes and pops its own pose, so the
     * caller's matrix is left as it was.
     */
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices, MultiBufferSource buffer, int light) {
        Item item = stack.m_41720_();
        if (!(item instanceof BoatItem boatItem)) return false;

        // Leave boat items to vanilla rendering when Beryl is loaded.
        if (shouldUseVanillaBoatRender(stack)) {
            return false;
        }

        BoatItemAccessor accessor = (BoatItemAccessor) boatItem;
        boolean hasChest = accessor.punchy$hasChest();
        boolean disablePhysics = false;

        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91073_ == null) return false;

        // Each hand gets its own cache on first use, so boats held in both hands never share an
        // entity.
        BoatCache cache = CACHE.computeIfAbsent(hand, h -> new BoatCache());
        Boat boat = cache.resolve(boatItem, stack, client);
        if (boat == null) return false;

        if (client.f_91074_ != null) {
            double vy = disablePhysics ? 0.0 : client.f_91074_.m_20184_().f_82480_;
            // Horizontal motion is zeroed and the player's vertical speed is copied in, so the
            // entity model sees the same falling motion as the player.
            boat.m_20334_(0.0, vy, 0.0);
        }

        stabilizeBoat(boat, disablePhysics);
        // Flags are refreshed every frame, and the lid-applied flag is reset before drawing so
        // that state from the previous frame is not reused.
        if (boat instanceof BoatLidState lidState) {
            lidState.punchy$setInHand(true);
            lidState.punchy$setVy(boat.m_20184_().f_82480_);
            lidState.punchy$setChestBoat(hasChest);
            lidState.punchy$setLidApplied(false);
        }

        EntityRenderDispatcher dispatcher = client.m_91290_();
        if (dispatcher == null) return false;

        float partialTicks = client.m_91296_();
        // Fall physics run per hand and are scaled to 30% before being used as a vertical shift of
        // the whole model.
        float fallOffset = disablePhysics ? 0.0f : InHandFallPhysics.update(client.f_91074_, hand) * 0.3f;

        matrices.m_85836_();
        if (fallOffset != 0.0f) {
            matrices.m_252880_(0.0f, fallOffset, 0.0f);
        }
        // Shrinks the model to 60% and turns it about Y by ROT_Y before drawing it at the pose
        // origin.
        matrices.m_85841_(SCALE, SCALE, SCALE);
        matrices.m_252781_(Axis.f_252436_.m_252961_(ROT_Y));

        // The context is popped in finally, so an exception during entity or chest rendering
        // cannot leave it pushed.
        BoatInHandContext.push();
        try {
            dispatcher.m_114384_(boat, 0.0, 0.0, 0.0, boat.m_146908_(), partialTicks, matrices, buffer, light);
            if (hasChest) {
                ChestProxyTuning.Kind chestKind = resolveChestProxyKind(stack);
                renderChestInBoat(hand, boat, matrices, buffer, client, chestKind, light, disablePhysics);
            }
        } finally {
            BoatInHandContext.pop();
        }

        matrices.m_85849_();
        return true;
    }

    /**
     * Builds a client-side boat at the origin with the item's type; it returns null when there is
     * no level or no type, and tryRender then draws nothing.
     */
    private static Boat createBoat(BoatItem boatItem, Minecraft client) {
        if (boatItem == null || client == null || client.f_91073_ == null) return null;
        BoatItemAccessor accessor = (BoatItemAccessor) boatItem;
        Boat.Type type = accessor.punchy$getType();
        if (type == null) return null;

        Boat boat = new Boat(client.f_91073_, 0.0, 0.0, 0.0);
        boat.m_28464_(type);
        // Yaw 180 cancels in applyBoatTransforms, where 180 − 180 gives no extra turn for the
        // chest.
        boat.m_146922_(180.0f);
        return boat;
    }

    /**
     * Draws a chest at a pose derived from the boat, using a fresh chest block entity at the
     * origin with the client level attached each call.
     */
    private static void renderChestInBoat(InteractionHand hand, Boat boat, PoseStack matrices, MultiBufferSource buffer, Minecraft client, ChestProxyTuning.Kind chestKind, int light, boolean disablePhysics) {
        if (client == null || client.f_91073_ == null) return;
        BlockEntityRenderDispatcher dispatcher = client.m_167982_();
        if (dispatcher == null) return;

        BlockState state = Blocks.f_50087_.m_49966_();
        PunchyChestBlockEntity chest = new PunchyChestBlockEntity(BlockPos.f_121853_, state);
        chest.m_142339_(client.f_91073_);

        BlockEntityRenderer renderer = dispatcher.m_112265_(chest);
        if (renderer == null) return;

        // A null kind falls back to the boat profile; a missing profile skips the chest entirely.
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestKind != null ? chestKind : ChestProxyTuning.Kind.BOAT);
        if (profile == null) return;

        boolean disableProxyPhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        // If either physics switch is off, the lid stays closed at 0; otherwise lid physics use a
        // target from the player's fall and the stored per-hand state.
        float target = (disablePhysics || disableProxyPhysics) ? 0.0f : InHandLidPhysics.computeFallTarget(client.f_91074_);
        float open = (disablePhysics || disableProxyPhysics) ? 0.0f : InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
        chest.punchy$setOpen(open);

        // Position the chest relative to the boat.
        matrices.m_85836_();
        // Uses the boat's yaw with no mirroring, the same base placement the boat body gets.
        applyBoatTransforms(boat, matrices, false);

        if (!disablePhysics) {
            // Adds the chest position and rotation reported for the boat when they are valid;
            // otherwise only the profile offsets place the chest.
            applyChestPose(boat, matrices);
        }

        // Profile adjustments are applied after the boat pose, in order: offset, then X, Y and Z
        // rotations, then uniform scale.
        matrices.m_252880_(profile.offX, profile.offY, profile.offZ);
        matrices.m_252781_(Axis.f_252529_.m_252977_(profile.rotX));
        matrices.m_252781_(Axis.f_252436_.m_252977_(profile.rotY));
        matrices.m_252781_(Axis.f_252403_.m_252977_(profile.rotZ));
        matrices.m_85841_(profile.scale, profile.scale, profile.scale);

        renderer.m_6922_(chest, 0.0f, matrices, buffer, light, OverlayTexture.f_118083_);

        matrices.m_85849_();
    }

    /**
     * Picks the chest tuning profile from the item's registry id: "bamboo_chest_raft" gives RAFT
     * and "oak_chest_boat" gives BOAT, as do an empty stack and a missing id.
     */
    private static ChestProxyTuning.Kind resolveChestProxyKind(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ChestProxyTuning.Kind.BOAT;

        // Chest rafts use the raft profile; everything else uses the boat profile.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return ChestProxyTuning.Kind.BOAT;
        String path = id.m_135815_();
        if (path.endsWith("_chest_raft")) return ChestProxyTuning.Kind.RAFT;
        return ChestProxyTuning.Kind.BOAT;
    }

    /**
     * Lifts by 0.375, turns by 180 minus the boat yaw, optionally mirrors X and Y, then adds a
     * fixed quarter turn about Y.
     */
    private static void applyBoatTransforms(Boat boat, PoseStack matrices, boolean flip) {
        float yRot = boat != null ? boat.m_146908_() : 0.0f;

        matrices.m_252880_(0.0f, 0.375f, 0.0f);
        matrices.m_252781_(Axis.f_252436_.m_252977_(180.0f - yRot));
        if (flip) {
            matrices.m_85841_(-1.0f, -1.0f, 1.0f);
        }
        matrices.m_252781_(Axis.f_252436_.m_252977_(90.0f));
    }

    private static void applyChestPose(Boat boat, PoseStack matrices) {
        if (!(boat instanceof BoatLidState lidState) || !lidState.punchy$isChestPoseValid()) return;

        // Stored chest coordinates are divided by 16, so a stored 8 becomes an offset of 0.5.
        float x = lidState.punchy$getChestX() / 16.0f;
        float y = lidState.punchy$getChestY() / 16.0f;
        float z = lidState.punchy$getChestZ() / 16.0f;

        matrices.m_252880_(x, y, z);
        matrices.m_252781_(Axis.f_252529_.m_252961_(lidState.punchy$getChestRotX()));
        matrices.m_252781_(Axis.f_252436_.m_252961_(lidState.punchy$getChestRotY()));
        matrices.m_252781_(Axis.f_252403_.m_252961_(lidState.punchy$getChestRotZ()));
    }

    private static void stabilizeBoat(Boat boat, boolean disablePhysics) {
        if (boat == null) return;
        // Copies the current rotation values into the boat's other rotation fields before drawing.
        boat.f_19859_ = boat.m_146908_();
        boat.f_19860_ = boat.m_146909_();

        if (disablePhysics) {
            // Each setter is looked up by name on the runtime class and called on its own, and any
            // failure is swallowed, so a missing method skips only that step.
            try {
                Method method = boat.getClass().getMethod("setPaddleState", boolean.class, boolean.class);
                method.invoke(boat, false, false);
            } catch (Throwable ignored) {
            }
            try {
                Method method = boat.getClass().getMethod("setHurtTime", int.class);
                method.invoke(boat, 0);
            } catch (Throwable ignored) {
            }
            try {
                Method method = boat.getClass().getMethod("setDamage", float.class);
                method.invoke(boat, 0.0f);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With Beryl loaded, ids ending in "_boat" go back to vanilla rendering; raft ids such as
     * "bamboo_raft" do not match and are still drawn here.
     */
    private static boolean shouldUseVanillaBoatRender(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (Services.PLATFORM == null || !Services.PLATFORM.isModLoaded(BERYL_MOD_ID)) return false;

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return false;

        String path = id.m_135815_();
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

    /**
     * Rebuilds the boat only when the held item changes, by identity, or when no boat exists yet;
     * a null result from createBoat is retried on the next call.
     */
    private static final class BoatCache {
        private ItemStack lastStack;
        private Boat lastBoat;

        Boat resolve(BoatItem boatItem, ItemStack stack, Minecraft client) {
            if (lastBoat == null || lastStack == null || lastStack.m_41720_() != stack.m_41720_()) {
                lastStack = stack;
                lastBoat = createBoat(boatItem, client);
            }
            return lastBoat;
        }
    }

    /**
     * Chest block entity whose lid openness comes from a stored value set before each render,
     * instead of its own animation state.
     */
    private static final class PunchyChestBlockEntity extends ChestBlockEntity {
        private float punchy$open;

        private PunchyChestBlockEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            punchy$open = open;
        }

        @Override
        public float m_6683_(float partialTicks) {
            // Ignores partialTicks, so the lid shows exactly the openness computed by the lid
            // physics for this frame.
            return punchy$open;
        }
    }
}

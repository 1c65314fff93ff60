/*
 * Draws a held chest-like block item by building a throwaway block entity from the block's default
 * state and passing it to the game's block entity renderer. tryRender checks the stack, builds the
 * entity, attaches the client level when there is one, and looks up a renderer. It then works out
 * a lid value for the hand, stores it on the entity, and renders between a ChestInHandContext push
 * and pop. Lid state lives in two static maps keyed by hand, so each hand's lid carries over from
 * one call to the next. A false return means nothing was drawn.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import punchy.compat.EmfEtfCemCompat;

public final class ChestInHandRenderer {
    /**
     * Every block entity built here gets this one fixed position; no entity is kept between calls.
     */
    private static final BlockPos ORIGIN = BlockPos.f_121853_;
    /**
     * Passed together with LID_LAST_UPDATE to InHandLidPhysics.updateLid, which reads and writes
     * the entry for the given hand.
     */
    private static final EnumMap<InteractionHand, Float> LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    private ChestInHandRenderer() {}

    public static boolean isChestStack(ItemStack stack) {
        return isChest(stack);
    }

    /**
     * Returns true only once the renderer has been called; each failed check returns false before
     * anything is drawn, so the caller can use another path.
     */
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices,
                                    MultiBufferSource buffer, int light) {
        if (!isChest(stack)) {
            return false;
        }
        BlockState state = chestState(stack);
        if (state == null) {
            return false;
        }
        // A new entity is built on every call, so the lid value set below is the only state it
        // carries.
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = createBlockEntity(state);
        if (blockEntity == null) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client == null) {
            return false;
        }
        ClientLevel level = client.f_91073_;
        // The level is attached only when one exists; rendering still goes ahead without it.
        if (level != null) {
            blockEntity.m_142339_(level);
        }
        BlockEntityRenderDispatcher dispatcher = client.m_167982_();
        if (dispatcher == null) {
            return false;
        }
        BlockEntityRenderer<net.minecraft.world.level.block.entity.BlockEntity> renderer = dispatcher.m_112265_(blockEntity);
        if (renderer == null) {
            return false;
        }
        EmfEtfCemCompat.ProxyPhysicsTarget proxyTarget = EmfEtfCemCompat.resolveChestTarget(state.m_60734_());
        // When the compat layer finds a target for this block and reports physics disabled, the
        // lid stays at 0 and the per-hand maps are left unchanged for this call.
        boolean disablePhysics = proxyTarget != null && EmfEtfCemCompat.disableProxyPhysics(proxyTarget);
        float open;
        if (disablePhysics) {
            open = 0.0F;
        } else {
            // The fall target is computed from a client field and then eased toward using the
            // stored value and timestamp for this hand.
            float target = InHandLidPhysics.computeFallTarget(client.f_91074_);
            open = InHandLidPhysics.updateLid(LID_OPEN, LID_LAST_UPDATE, hand, target);
        }

        // Only the three nested subclasses take the value; entities built by other EntityBlock
        // factories keep their own lid behaviour.
        if (blockEntity instanceof PunchyChestBlockEntity chest) {
            chest.punchy$setOpen(open);
        } else if (blockEntity instanceof PunchyTrappedChestBlockEntity trapped) {
            trapped.punchy$setOpen(open);
        } else if (blockEntity instanceof PunchyEnderChestBlockEntity ender) {
            ender.punchy$setOpen(open);
        }

        // The pop is in finally so the context stays balanced even when the renderer throws.
        ChestInHandContext.push();
        try {
            // A partial tick of 0 makes no difference to the subclasses, which ignore it.
            renderer.m_6922_(blockEntity, 0.0F, matrices, buffer, light, OverlayTexture.f_118083_);
        } finally {
            ChestInHandContext.pop();
        }
        return true;
    }

    /**
     * Null and empty stacks are rejected; the item must be a BlockItem whose block is an
     * AbstractChestBlock, EnderChestBlock or TrappedChestBlock.
     */
    private static boolean isChest(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (!(item instanceof BlockItem blockItem)) {
            return false;
        }
        Block block = blockItem.m_40614_();
        return block instanceof AbstractChestBlock
                || block instanceof EnderChestBlock
                || block instanceof TrappedChestBlock;
    }

    /**
     * Uses the block's default state, so facing and any other properties take their default
     * values.
     */
    private static BlockState chestState(ItemStack stack) {
        Item item = stack.m_41720_();
        if (!(item instanceof BlockItem blockItem)) {
            return null;
        }
        Block block = blockItem.m_40614_();
        return block.m_49966_();
    }

    /**
     * Three specific blocks map to the nested subclasses by identity. Any other EntityBlock uses
     * its own factory, which may return null. Blocks that are not EntityBlocks give null.
     */
    private static net.minecraft.world.level.block.entity.BlockEntity createBlockEntity(BlockState state) {
        Block block = state.m_60734_();
        if (block == Blocks.f_50265_) {
            return new PunchyEnderChestBlockEntity(ORIGIN, state);
        }
        if (block == Blocks.f_50325_) {
            return new PunchyTrappedChestBlockEntity(ORIGIN, state);
        }
        if (block == Blocks.f_50087_) {
            return new PunchyChestBlockEntity(ORIGIN, state);
        }
        if (block instanceof EntityBlock entityBlock) {
            return entityBlock.m_142194_(ORIGIN, state);
        }
        return null;
    }

    /**
     * Returns the stored value from the overridden method whatever partialTicks is; it is 0 until
     * the setter is called.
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
        public float m_6683_(float partialTicks) {
            return this.punchy$open;
        }
    }

    /**
     * Same override as PunchyChestBlockEntity, for the trapped chest base class.
     */
    private static final class PunchyTrappedChestBlockEntity extends TrappedChestBlockEntity {
        private float punchy$open;

        private PunchyTrappedChestBlockEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            this.punchy$open = open;
        }

        @Override
        public float m_6683_(float partialTicks) {
            return this.punchy$open;
        }
    }

    /**
     * Same override as PunchyChestBlockEntity, for the ender chest base class.
     */
    private static final class PunchyEnderChestBlockEntity extends EnderChestBlockEntity {
        private float punchy$open;

        private PunchyEnderChestBlockEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        private void punchy$setOpen(float open) {
            this.punchy$open = open;
        }

        @Override
        public float m_6683_(float partialTicks) {
            return this.punchy$open;
        }
    }
}

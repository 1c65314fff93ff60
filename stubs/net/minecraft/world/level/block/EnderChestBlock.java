// Stand-in for Minecraft's net.minecraft.world.level.block.EnderChestBlock: a chest-like block with an EnderChestBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlock extends AbstractChestBlock implements EntityBlock {
    public EnderChestBlock(Block.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EnderChestBlockEntity(pos, state);
    }
}

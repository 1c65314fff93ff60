// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity: ender chest with its lid closed (openness 0).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public float m_6683_(float partialTicks) {
        return 0.0F;
    }
}

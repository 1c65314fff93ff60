// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: chest with its lid closed (openness 0); nothing opens it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public float m_6683_(float partialTicks) {
        return 0.0F;
    }

    public float getOpenNess(float partialTicks) {
        return m_6683_(partialTicks);
    }
}

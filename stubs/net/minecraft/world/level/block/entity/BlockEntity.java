// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: position, state and level of a block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos worldPosition;
    private final BlockState blockState;
    private Level level;

    /**
     * Takes no block entity type, unlike Minecraft's constructor, which needs one first.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public void m_142339_(Level level) {
        this.level = level;
    }

    public void setLevel(Level level) {
        m_142339_(level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: chest with a lid openness (0 closed .. 1 open).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    private float openness;
    private float oOpenness;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setOpenness(float openness) {
        this.oOpenness = this.openness;
        this.openness = openness;
    }

    public float m_6683_(float partialTicks) {
        return oOpenness + partialTicks * (openness - oOpenness);
    }

    public float getOpenNess(float partialTicks) {
        return m_6683_(partialTicks);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity: ender chest with a lid openness.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    private float openness;
    private float oOpenness;

    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setOpenness(float openness) {
        this.oOpenness = this.openness;
        this.openness = openness;
    }

    public float m_6683_(float partialTicks) {
        return oOpenness + partialTicks * (openness - oOpenness);
    }
}

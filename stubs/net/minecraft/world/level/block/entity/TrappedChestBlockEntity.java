// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TrappedChestBlockEntity: a chest block entity of the trapped kind.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    public TrappedChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

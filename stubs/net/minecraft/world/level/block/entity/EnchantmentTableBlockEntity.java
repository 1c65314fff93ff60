// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity: the book animation fields.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No tick here moves these fields; Minecraft's bookAnimationTick updates them.
 */
public class EnchantmentTableBlockEntity extends BlockEntity {
    public int f_59251_;
    public float f_59252_;
    public float f_59253_;
    public float f_59254_;
    public float f_59255_;
    public float f_59256_;
    public float f_59257_;
    public float f_59258_;
    public float f_59259_;
    public float f_59260_;

    public EnchantmentTableBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractChestBlock: common base of chest-like blocks.
package net.minecraft.world.level.block;

public abstract class AbstractChestBlock extends Block {
    protected AbstractChestBlock(Block.Properties properties) {
        super(properties);
    }
}

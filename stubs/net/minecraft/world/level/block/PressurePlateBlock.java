// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends Block {
    public PressurePlateBlock(Block.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.TorchBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock(Block.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
    public CarpetBlock(Block.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Block.Properties properties) {
        super(properties);
    }
}

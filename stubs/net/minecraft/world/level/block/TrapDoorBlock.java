// Stand-in for Minecraft's net.minecraft.world.level.block.TrapDoorBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Block.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: only its type matters to Punchy.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Block.Properties properties) {
        super(properties);
    }
}

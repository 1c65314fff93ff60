// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonHeadBlock: piston arm with FACING and TYPE.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.block.state.properties.Property;

public class PistonHeadBlock extends Block {
    public static final Property<Direction> f_52588_ = PistonBaseBlock.f_52588_;
    public static final Property<PistonType> f_60235_ = new Property<>("type", PistonType.class, PistonType.DEFAULT, PistonType.STICKY);

    public PistonHeadBlock(Block.Properties properties) {
        // Gives no SHORT property, which Minecraft's piston head also has.
        super(properties, f_52588_, f_60235_);
    }
}

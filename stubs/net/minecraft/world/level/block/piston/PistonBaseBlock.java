// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: piston body with FACING and EXTENDED.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class PistonBaseBlock extends Block {
    public static final Property<Direction> f_52588_ = new Property<>("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final Property<Boolean> f_60153_ = new Property<>("extended", Boolean.class, false, true);

    /**
     * Minecraft's constructor also takes a sticky flag; this one has none.
     */
    public PistonBaseBlock(Block.Properties properties) {
        super(properties, f_52588_, f_60153_);
    }
}

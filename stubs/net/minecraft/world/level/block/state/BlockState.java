// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block plus one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.m_204297_().m_203656_(tag);
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public boolean m_280555_() {
        return block.isSolid();
    }

    public int m_60791_() {
        return block.lightEmission();
    }

    /**
     * Ignores the level, position and property values and returns the block's one box; Minecraft's
     * collision shape can vary with each.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.collisionShape();
    }

    /**
     * Tests the collision box; Minecraft tests the occlusion shape here instead.
     */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return block.canOcclude() && Block.m_49916_(m_60812_(level, pos));
    }

    public Collection<Property<?>> m_61147_() {
        return block.stateProperties();
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.state(next);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : String.valueOf(values));
    }
}

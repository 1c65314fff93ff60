// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its state properties and simple physical traits.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private static final AABB FULL_CUBE = new AABB(0, 0, 0, 1, 1, 1);

    final Block.Properties properties;
    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState defaultState;

    public Block(Block.Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
        for (Property<?> property : stateProperties) {
            values.put(property, property.m_6908_().iterator().next());
        }
        this.defaultState = state(values);
    }

    public final BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public List<Property<?>> stateProperties() {
        return stateProperties;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public BlockState defaultBlockState() {
        return m_49966_();
    }

    /**
     * Compares only the bounding box with the unit cube, so a shape with gaps but full bounds
     * counts as full here; Minecraft compares the whole shape.
     */
    public static boolean m_49916_(VoxelShape shape) {
        return !shape.m_83281_() && FULL_CUBE.equals(shape.m_83215_());
    }

    public Holder.Reference<Block> m_204297_() {
        return BuiltInRegistries.f_256975_.holder(this);
    }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean isSolid() {
        if (properties.solid != null) {
            return properties.solid;
        }
        AABB box = properties.collision;
        if (box == null) {
            return false;
        }
        double averageSize = (box.m_82362_() + (box.f_82292_ - box.f_82289_) + box.m_82385_()) / 3.0;
        return averageSize >= 0.7291666666666666 || box.f_82292_ - box.f_82289_ >= 1.0;
    }

    public boolean canOcclude() {
        return properties.occludes;
    }

    public int lightEmission() {
        return properties.lightEmission;
    }

    public VoxelShape collisionShape() {
        return new VoxelShape(properties.collision);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }

    public static class Properties {
        private boolean air;
        private Boolean solid;
        private boolean occludes = true;
        private int lightEmission;
        private AABB collision = FULL_CUBE;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            this.air = true;
            return noCollission();
        }

        public Properties noCollission() {
            this.collision = null;
            return noOcclusion();
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        /**
         * Takes one fixed level; Minecraft's lightLevel takes a function of the block state.
         */
        public Properties lightLevel(int level) {
            this.lightEmission = level;
            return this;
        }

        /**
         * Minecraft's Block.Properties has no such setter; there, a block class gives its shapes
         * by overriding its shape methods.
         */
        public Properties shape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.collision = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
            return noOcclusion();
        }
    }
}

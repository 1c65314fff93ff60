// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.AbstractMinecart: a minecart of one Type.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractMinecart extends Entity {
    private final AbstractMinecart.Type minecartType;

    public AbstractMinecart(EntityType<?> type, Level level, AbstractMinecart.Type minecartType) {
        super(type, level);
        this.minecartType = minecartType;
        setDimensions(0.98F, 0.7F, 0.595F);
    }

    public enum Type {
        RIDEABLE,
        CHEST,
        FURNACE,
        TNT,
        SPAWNER,
        HOPPER,
        COMMAND_BLOCK
    }
}

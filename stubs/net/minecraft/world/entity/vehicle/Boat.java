// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.Boat: a boat entity.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(Level level, double x, double y, double z) {
        super(EntityType.f_20552_, level);
        setDimensions(1.375F, 0.5625F, 0.5625F);
        setPos(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    // The wood type is not kept: nothing in the stand-in draws a boat.
    public void m_28464_(Boat.Type type) {
    }

    public enum Type {
        OAK
    }
}

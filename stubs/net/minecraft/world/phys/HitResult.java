// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: where a ray hit and what kind of thing it hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 m_82450_() {
        return location;
    }

    public Vec3 getLocation() {
        return m_82450_();
    }

    public abstract HitResult.Type m_6662_();

    public HitResult.Type getType() {
        return m_6662_();
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}

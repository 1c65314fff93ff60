// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind that can create instances in a level.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Only these nine types are registered, so other ids get the default (pig) from lookups.
     * Minecraft registers every vanilla type.
     */
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>(null));
    public static final EntityType<Boat> f_20552_ = register("boat", new EntityType<>((type, level) -> new Boat(level, 0, 0, 0)));
    public static final EntityType<AbstractMinecart> MINECART = minecart("minecart", AbstractMinecart.Type.RIDEABLE);
    public static final EntityType<AbstractMinecart> CHEST_MINECART = minecart("chest_minecart", AbstractMinecart.Type.CHEST);
    public static final EntityType<AbstractMinecart> FURNACE_MINECART = minecart("furnace_minecart", AbstractMinecart.Type.FURNACE);
    public static final EntityType<AbstractMinecart> TNT_MINECART = minecart("tnt_minecart", AbstractMinecart.Type.TNT);
    public static final EntityType<AbstractMinecart> SPAWNER_MINECART = minecart("spawner_minecart", AbstractMinecart.Type.SPAWNER);
    public static final EntityType<AbstractMinecart> HOPPER_MINECART = minecart("hopper_minecart", AbstractMinecart.Type.HOPPER);
    public static final EntityType<AbstractMinecart> COMMAND_BLOCK_MINECART =
            minecart("command_block_minecart", AbstractMinecart.Type.COMMAND_BLOCK);

    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    /**
     * Each minecart kind is a plain AbstractMinecart tagged with its Type, where Minecraft uses a
     * distinct subclass per kind.
     */
    private static EntityType<AbstractMinecart> minecart(String path, AbstractMinecart.Type type) {
        return register(path, new EntityType<>((entityType, level) -> new AbstractMinecart(entityType, level, type)));
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("minecraft", path), type);
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.f_256780_.m_7981_(this) + "}";
    }
}

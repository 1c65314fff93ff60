package punchy.mixin.client.accessor;

import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.MinecartItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for MinecartItem to get the minecart type.
 */
@Mixin(MinecartItem.class)
public interface MinecartItemAccessor {
    
    @Accessor("type")
    AbstractMinecart.Type punchy$getType();
}

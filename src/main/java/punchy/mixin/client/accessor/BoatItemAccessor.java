package punchy.mixin.client.accessor;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BoatItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for BoatItem fields to determine boat type and chest status.
 */
@Mixin(BoatItem.class)
public interface BoatItemAccessor {
    
    @Accessor("type")
    Boat.Type punchy$getType();

    @Accessor("hasChest")
    boolean punchy$hasChest();
}

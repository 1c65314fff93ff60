/*
 * Mixin accessor exposing LivingEntityRenderer's layers list; the element type is a wildcard, so
 * readers must cast.
 */
package punchy.mixin.client.accessor;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    @Accessor("layers")
    List<?> punchy$getLayers();
}

/*
 * Mixin accessor exposing a ModelPart's map of child parts by name, such as the player mesh's
 * arms.
 */
package punchy.mixin.client.accessor;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    @Accessor("children")
    Map<String, ModelPart> punchy$getChildren();
}

/*
 * Mixin accessor for the key-mapping array held by Options.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsAccessor {
    @Accessor("keyMappings")
    KeyMapping[] punchy$getKeyMappings();

    @Mutable
    @Accessor("keyMappings")
    void punchy$setKeyMappings(KeyMapping[] keyMappings);
}

/*
 * Builds a ResourceLocation from a namespace and a path through its two-argument constructor.
 */
package punchy.util;

import net.minecraft.resources.ResourceLocation;

public final class ResourceLocationCompat {

    private ResourceLocationCompat() {}

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransforms: only the members Punchy calls;
// one ItemTransform per display context, identity where none was given.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3f;

public class ItemTransforms {
    private static final ItemTransform IDENTITY = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
    private final Map<ItemDisplayContext, ItemTransform> transforms;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms = new EnumMap<>(ItemDisplayContext.class);
        this.transforms.putAll(transforms);
    }

    // getTransform
    public ItemTransform m_269404_(ItemDisplayContext context) {
        return transforms.getOrDefault(context, IDENTITY);
    }
}

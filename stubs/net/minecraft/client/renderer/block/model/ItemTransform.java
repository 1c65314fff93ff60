// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransform: only the members Punchy calls; plain data
// (rotation in degrees, translation in blocks, scale).
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

public class ItemTransform {
    public final Vector3f f_111755_;
    public final Vector3f f_111756_;
    public final Vector3f f_111757_;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        f_111755_ = new Vector3f(rotation);
        f_111756_ = new Vector3f(translation);
        f_111757_ = new Vector3f(scale);
    }
}

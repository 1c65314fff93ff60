// Stand-in for Minecraft's net.minecraft.world.item.armortrim.ArmorTrim: the trim stored in a stack's "Trim" tag
// ({material: id, pattern: id}) and the texture ids derived from it.
package net.minecraft.world.item.armortrim;

import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

public class ArmorTrim {
    private final ResourceLocation material;
    private final ResourceLocation pattern;

    public ArmorTrim(ResourceLocation material, ResourceLocation pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    /**
     * Ignores registries and takes the material and pattern as raw ids, whereas the game decodes
     * them against the trim registries and fails on unknown ones.
     */
    public static Optional<ArmorTrim> m_266285_(RegistryAccess registries, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("Trim", 10)) {
            return Optional.empty();
        }
        CompoundTag trim = tag.m_128469_("Trim");
        ResourceLocation material = ResourceLocation.m_135820_(trim.m_128461_("material"));
        ResourceLocation pattern = ResourceLocation.m_135820_(trim.m_128461_("pattern"));
        return material == null || pattern == null ? Optional.empty() : Optional.of(new ArmorTrim(material, pattern));
    }

    public ResourceLocation m_267606_(ArmorMaterial armorMaterial) {
        String suffix = material.m_135815_();
        if (armorMaterial != null && suffix.equals(armorMaterial.m_6082_())) {
            suffix += "_darker";
        }
        return new ResourceLocation(pattern.m_135827_(), "trims/models/armor/" + pattern.m_135815_() + "_leggings_" + suffix);
    }
}

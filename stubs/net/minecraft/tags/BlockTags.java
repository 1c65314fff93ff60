// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the block tags Punchy checks (contents: TagKey.bind).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13093_ = create("buttons");
    public static final TagKey<Block> f_13099_ = create("pressure_plates");

    private BlockTags() {
    }

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", path));
    }
}

// Stand-in for Minecraft's net.minecraft.tags.ItemTags: the item tags Punchy checks; the vanilla tools the stand-in
// registers are bound to their tool tags (other contents: TagKey.bind).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    public static final TagKey<Item> f_271388_ = create("swords");
    public static final TagKey<Item> f_271207_ = create("axes");
    public static final TagKey<Item> f_271360_ = create("pickaxes");
    public static final TagKey<Item> f_271138_ = create("shovels");
    public static final TagKey<Item> f_271298_ = create("hoes");

    static {
        TagKey.bind(f_271388_, Items.f_42388_);
        TagKey.bind(f_271207_, Items.f_42391_);
        TagKey.bind(f_271207_, Items.f_42386_);
        TagKey.bind(f_271360_, Items.f_42390_);
        TagKey.bind(f_271138_, Items.f_42389_);
        TagKey.bind(f_271298_, Items.f_42392_);
    }

    private ItemTags() {
    }

    private static TagKey<Item> create(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", path));
    }
}

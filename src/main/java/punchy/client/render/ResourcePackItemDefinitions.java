/*
 * Reports, for each item, whether a resource pack whose id is not vanilla supplies an
 * items/<path>.json definition in the item's namespace. has checks a concurrent cache and runs
 * lookup only on a miss, and results stay cached until clear is called.
 */
package punchy.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import punchy.util.ResourceLocationCompat;

/** Detects whether an item has an item definition file supplied by a non-vanilla pack. */
public final class ResourcePackItemDefinitions {

    /**
     * Keyed by Item, so all stacks of one item share a single answer.
     */
    private static final Map<Item, Boolean> CACHE = new ConcurrentHashMap<>();

    private ResourcePackItemDefinitions() {}

    public static boolean has(ItemStack stack) {
        // Null stacks and m_41619_ stacks return false and leave the cache untouched.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        Boolean cached = CACHE.get(item);
        if (cached != null) {
            return cached;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no Minecraft instance or no m_91098_ value, the answer is false and is not cached,
        // so a later call tries again.
        if (mc == null || mc.m_91098_() == null) {
            return false;
        }
        boolean found = lookup(mc, item);
        CACHE.put(item, found);
        return found;
    }

    /** Clears cached results. */
    public static void clear() {
        CACHE.clear();
    }

    private static boolean lookup(Minecraft mc, Item item) {
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
        if (itemId == null) {
            return false;
        }
        // For example, minecraft:stick maps to minecraft:items/stick.json.
        ResourceLocation defId = ResourceLocationCompat.fromNamespaceAndPath(itemId.m_135827_(),
                "items/" + itemId.m_135815_() + ".json");
        // Every resource found for the id is checked; the first one whose pack id is non-null and
        // not vanilla gives true, so a definition found only in the vanilla pack gives false.
        for (Resource resource : mc.m_91098_().m_213829_(defId)) {
            String packId = resource.m_215506_();
            if (packId != null && !"vanilla".equals(packId)) {
                return true;
            }
        }
        return false;
    }
}

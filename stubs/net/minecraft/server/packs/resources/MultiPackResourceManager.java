// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: serves the given packs
// (bottom first, later packs override earlier ones); a pack only serves the namespaces it lists.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private static final Comparator<ResourceLocation> ORDER =
            Comparator.comparing(ResourceLocation::m_135815_).thenComparing(ResourceLocation::m_135827_);

    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /**
     * Unlike Minecraft, where a pack's filter section in its pack.mcmeta can hide files of the
     * packs beneath it, this stub applies no filters, so every lower pack's copy stays visible
     * here and in the other look-ups.
     */
    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> stream = serves(pack, location.m_135827_()) ? pack.m_214146_(type, location) : null;
            if (stream != null) {
                return Optional.of(new Resource(pack, stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> stream = serves(pack, location.m_135827_()) ? pack.m_214146_(type, location) : null;
            if (stream != null) {
                stack.add(new Resource(pack, stream));
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(ORDER);
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (id, stream) -> {
                    if (!id.m_135815_().endsWith(".mcmeta") && filter.test(id)) {
                        found.put(id, new Resource(pack, stream));
                    }
                });
            }
        }
        return found;
    }

    private boolean serves(PackResources pack, String namespace) {
        return pack.m_5698_(type).contains(namespace);
    }

    @Override
    public void close() {
        for (PackResources pack : packs) {
            pack.close();
        }
    }
}

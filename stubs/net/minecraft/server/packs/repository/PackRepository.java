// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: the available packs (from its
// sources) and the selected ones, bottom first; required packs are always selected at their default position.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /** Re-asks the sources for their packs, keeping the selection of the packs still available. */
    public void m_10506_() {
        List<String> previous = m_10523_();
        Map<String, Pack> found = new TreeMap<>();
        for (RepositorySource source : sources) {
            source.m_7686_(pack -> found.put(pack.m_10446_(), pack));
        }
        available = found;
        m_10509_(previous);
    }

    public void m_10509_(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) {
                packs.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.required && !packs.contains(pack)) {
                // Goes straight to either end; Minecraft's insert keeps it behind fixed-position
                // packs already at that end.
                if (pack.position == Pack.Position.BOTTOM) {
                    packs.add(0, pack);
                } else {
                    packs.add(pack);
                }
            }
        }
        selected = List.copyOf(packs);
    }

    public List<String> m_10523_() {
        List<String> ids = new ArrayList<>();
        for (Pack pack : selected) {
            ids.add(pack.m_10446_());
        }
        return ids;
    }

    public List<PackResources> m_10525_() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack pack : selected) {
            opened.add(pack.m_10445_());
        }
        return opened;
    }
}

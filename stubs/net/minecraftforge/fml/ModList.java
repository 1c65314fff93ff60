// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods; a host adds them with addMod.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final Map<String, IModFileInfo> files = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: records a loaded mod whose files live under {@code root} (a folder or a jar's file system root). */
    public void addMod(String modId, String displayName, Path root) {
        LoadedMod mod = new LoadedMod(displayName, root);
        containers.put(modId, new ModContainer(mod));
        files.put(modId, mod);
    }

    /** Host side: takes a mod added with addMod out again (tests share one JVM). */
    public void removeMod(String modId) {
        containers.remove(modId);
        files.remove(modId);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    private record LoadedMod(String displayName, Path root) implements IModInfo, IModFileInfo, IModFile {
        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path findResource(String... pathName) {
            Path path = root;
            for (String part : pathName) {
                path = path.resolve(part);
            }
            return path;
        }
    }
}

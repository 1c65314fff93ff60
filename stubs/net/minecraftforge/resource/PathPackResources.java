// Stand-in for Forge's net.minecraftforge.resource.PathPackResources: a pack read from a folder (or any nio Path,
// e.g. inside a jar) laid out as <root>/pack.mcmeta and <root>/<assets|data>/<namespace>/<path>.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String packId;
    private final boolean isBuiltin;
    private final Path source;

    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.isBuiltin = isBuiltin;
        this.source = source;
    }

    private Path resolve(String... elements) {
        Path path = source;
        for (String element : elements) {
            for (String part : element.split("/")) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    return null;
                }
                path = path.resolve(part);
            }
        }
        return path;
    }

    private static IoSupplier<InputStream> open(Path path) {
        return path != null && Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... elements) {
        return open(resolve(elements));
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return open(resolve(type.m_10305_(), location.m_135827_(), location.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = resolve(type.m_10305_(), namespace);
        Path start = namespaceRoot == null || path.isEmpty() ? namespaceRoot : resolve(type.m_10305_(), namespace, path);
        if (start == null || !Files.exists(start)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path file : files) {
            String relative = namespaceRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
            ResourceLocation id = ResourceLocation.m_214293_(namespace, relative);
            if (id != null) {
                output.accept(id, () -> Files.newInputStream(file));
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path root = resolve(type.m_10305_());
        if (root == null || !Files.isDirectory(root)) {
            return namespaces;
        }
        try (Stream<Path> children = Files.list(root)) {
            children.filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString().replace("/", ""))
                    .filter(name -> name.matches("[a-z0-9_.-]+"))
                    .forEach(namespaces::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException {
        IoSupplier<InputStream> meta = m_8017_("pack.mcmeta");
        if (meta == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            JsonObject section = root.isJsonObject() && root.getAsJsonObject().get(serializer.m_7991_()) instanceof JsonObject object
                    ? object : null;
            return section == null ? null : serializer.m_6322_(section);
        } catch (RuntimeException e) {
            // A malformed pack.mcmeta throws IOException here; the game's own metadata reader logs
            // the error and returns null.
            throw new IOException("bad pack.mcmeta in " + packId, e);
        }
    }

    @Override
    public String m_5542_() {
        return packId;
    }

    @Override
    public boolean m_246538_() {
        return isBuiltin;
    }

    @Override
    public void close() {
    }
}

/*
 * Server-sent files are looked up by the string "<pack type dir>/<namespace>/<path>", built from
 * the PackType directory and the ResourceLocation parts. A single lookup tries that key first and
 * falls back to the base pack; a listing reports matching server entries first and then base
 * entries whose ids were not already reported. Every other PackResources method goes straight to
 * the base pack, and close() closes it too.
 */
package punchy.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Overlays the server-sent files on a base pack: a file received from the
 * server replaces the base pack's copy, everything else is passed through.
 * The minecraft and punchy namespaces are always advertised for client
 * resources.
 */
public final class RemoteOverlayPack implements PackResources
{
    private final PackResources base;

    public RemoteOverlayPack(PackResources base)
    {
        this.base = base;
    }

    /**
     * Root-level lookups are not overlaid; server files are never consulted here.
     */
    @Override
    public IoSupplier<InputStream> m_8017_(String... elements)
    {
        return base.m_8017_(elements);
    }

    /**
     * For example, namespace "punchy" and path "animations/a.json" give
     * "<dir>/punchy/animations/a.json", where <dir> is the PackType's m_10305_() value.
     */
    private static String path(PackType type, ResourceLocation location)
    {
        return type.m_10305_() + "/" + location.m_135827_() + "/" + location.m_135815_();
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location)
    {
        byte[] remote = RemoteAssets.get(path(type, location));

        if (remote != null)
        {
            // Each call of the returned supplier opens a new stream over the same byte array, so a
            // resource can be read more than once.
            return () -> new ByteArrayInputStream(remote);
        }

        return base.m_214146_(type, location);
    }

    /**
     * Requiring the remainder to equal path or start with path plus "/" keeps "animations" from
     * matching a sibling folder such as "animationsX". Keys whose remainder m_214293_ turns into
     * null are skipped and not added to seen.
     */
    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output)
    {
        Set<ResourceLocation> seen = new HashSet<>();
        String prefix = type.m_10305_() + "/" + namespace + "/";

        for (Map.Entry<String, byte[]> entry : RemoteAssets.all().entrySet())
        {
            String key = entry.getKey();

            if (!key.startsWith(prefix))
            {
                continue;
            }

            String inside = key.substring(prefix.length());

            if (!inside.startsWith(path + "/") && !inside.equals(path))
            {
                continue;
            }

            ResourceLocation id = ResourceLocation.m_214293_(namespace, inside);

            if (id == null)
            {
                continue;
            }

            byte[] data = entry.getValue();
            seen.add(id);
            output.accept(id, () -> new ByteArrayInputStream(data));
        }

        // Base pack entries already served from the server files are skipped.
        base.m_8031_(type, namespace, path, (id, supplier) ->
        {
            if (!seen.contains(id))
            {
                output.accept(id, supplier);
            }
        });
    }

    @Override
    public Set<String> m_5698_(PackType type)
    {
        // Copied into a new set so adding the two namespaces does not change the base pack's own
        // set.
        Set<String> namespaces = new HashSet<>(base.m_5698_(type));

        if (type == PackType.CLIENT_RESOURCES)
        {
            namespaces.add("minecraft");
            namespaces.add("punchy");
        }

        return namespaces;
    }

    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException
    {
        return base.m_5550_(serializer);
    }

    @Override
    public String m_5542_()
    {
        return base.m_5542_();
    }

    @Override
    public boolean m_246538_()
    {
        return base.m_246538_();
    }

    @Override
    public boolean isHidden()
    {
        return base.isHidden();
    }

    @Override
    public void close()
    {
        base.close();
    }
}

package punchy.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.net.PunchyNet;

/**
 * Animation files streamed from the server, kept in memory. A finished
 * transfer reloads the animations; logging out drops the files and reloads
 * the animations again.
 */
public final class RemoteAssets
{
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy");

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private RemoteAssets()
    {
    }

    public static void init()
    {
        MinecraftForge.EVENT_BUS.addListener(RemoteAssets::onLoggingOut);
    }

    /** Returns the server file stored under the given pack path, or null. */
    public static byte[] get(String path)
    {
        return FILES.get(path);
    }

    public static Map<String, byte[]> all()
    {
        return FILES;
    }

    /** Decompresses one streamed file; a finished transfer reloads the animations. */
    public static void accept(PunchyNet.Asset asset)
    {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(asset.gzipped)))
        {
            FILES.put(asset.path, in.readAllBytes());
        }
        catch (IOException e)
        {
            LOGGER.error("[Punchy] bad asset {}", asset.path, e);
            return;
        }

        if (asset.last)
        {
            LOGGER.info("[Punchy] {} animation files received from the server", FILES.size());
            PunchyClient.reloadAnimations();
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        if (FILES.isEmpty())
        {
            return;
        }
        FILES.clear();
        Minecraft.m_91087_().execute(PunchyClient::reloadAnimations);
    }
}

/*
 * Sends animation files bundled in the server jar to each player who logs in with the punchy
 * channel present. On first use, packed() reads and gzips every entry of FILES, skipping missing
 * ones with a warning. It flags the final asset as last and caches the list. Every later login
 * reuses that cache, so files are read only once per server run.
 */
package punchy.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.net.PunchyNet;

public final class AssetShipper {

    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy");

    /** {source in the server jar, target path shipped to the client}. */
    private static final String[][] FILES = {
            {"punchy_remote/player.animation.json", "assets/minecraft/punchy/animations/player.animation.json"},
            {"punchy_remote/player_3_p.animation.json", "assets/punchy/animations/player_3_p.animation.json"},
    };

    /**
     * Null until the first packed() call; after that it holds the list even when empty, so missing
     * files are not retried.
     */
    private static List<PunchyNet.Asset> packed;

    private AssetShipper() {}

    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(AssetShipper::onLogin);
    }

    /**
     * Synchronized so that concurrent first logins build the cache only once.
     */
    private static synchronized List<PunchyNet.Asset> packed() {
        if (packed != null) {
            return packed;
        }
        List<PunchyNet.Asset> out = new ArrayList<>();
        for (int i = 0; i < FILES.length; i++) {
            byte[] data = read(FILES[i][0]);
            if (data == null) {
                LOGGER.warn("[Punchy] {} is missing from the server jar", FILES[i][0]);
                continue;
            }
            out.add(new PunchyNet.Asset(FILES[i][1], data, false));
        }
        // Asset fields are final, so the tail is replaced by a copy with last=true; with both
        // files present the second is flagged, with only the first present it is flagged instead.
        if (!out.isEmpty()) {
            PunchyNet.Asset tail = out.remove(out.size() - 1);
            out.add(new PunchyNet.Asset(tail.path, tail.gzipped, true));
        }
        long total = out.stream().mapToLong(a -> a.gzipped.length).sum();
        // Integer division truncates, e.g. 3000 packed bytes logs as 2 KB.
        LOGGER.info("[Punchy] serving {} animation files ({} KB packed)", out.size(), total / 1024);
        packed = out;
        return out;
    }

    private static byte[] read(String path) {
        try (InputStream in = AssetShipper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The gzip stream is closed before toByteArray so its trailer is written; reading the
            // bytes earlier would give a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                in.transferTo(gzip);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            LOGGER.error("[Punchy] cannot read {}", path, e);
            return null;
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Clients without the channel can still join, so they are skipped rather than sent
        // packets.
        if (!PunchyNet.present(player)) {
            return;
        }
        for (PunchyNet.Asset asset : packed()) {
            PunchyNet.send(player, asset);
        }
    }
}

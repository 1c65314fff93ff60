/*
 * Reports whether the crawl mod is loaded, caching the platform lookup after its first call, and
 * decides from a player's pose name whether that player counts as crawling.
 */
package punchy.compat;

import net.minecraft.world.entity.player.Player;

import punchy.platform.Services;

public final class CrawlCompat {
    private static final String MOD_ID = "crawl";
    private static boolean checked;
    private static boolean available;

    private CrawlCompat() {
    }

    public static boolean isAvailable() {
        // The lookup runs only once, so a null platform at that first call stays cached as
        // unavailable.
        if (!checked) {
            checked = true;
            available = Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static boolean isCrawling(Player player) {
        if (player == null) {
            return false;
        }
        String pose = player.m_20089_().name();
        if ("CRAWLING".equals(pose)) {
            return true;
        }
        // Swimming pose outside of water means the player is crawling
        if ("SWIMMING".equals(pose)) {
            return !player.m_20069_() && !player.m_5842_();
        }
        return false;
    }
}

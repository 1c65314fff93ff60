/*
 * Works out, on each resource reload, which proxy physics targets to switch off because EMF, ETF
 * or CEM resources seem to replace their models or textures. onResourceReload sets the shared
 * ACTIVE flag from the mod-loaded checks. It then empties DISABLED and refills it by scanning
 * resource folders, where registerMatch turns each matching file name into targets.
 * disableProxyPhysics reads that state, so its answers reflect only the latest reload.
 * resolveChestTarget maps a block to the chest target to ask about, and each reload path reports
 * its result to the debug hook.
 */
package punchy.compat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.TrappedChestBlock;

import punchy.client.debug.EmfEtfFreshAnimationsDebug;
import punchy.platform.Services;

public final class EmfEtfCemCompat {
    /**
     * Alternative mod ids: the mod counts as loaded if any one of them is loaded.
     */
    private static final String[] EMF_IDS = {"entity_model_features", "emf"};
    private static final String[] ETF_IDS = {"entity_texture_features", "etf"};
    private static final String[] CEM_IDS = {"cem"};
    /**
     * Scanned on every active reload, whichever of the three mods is loaded, and only .jem and
     * .jpm files are kept from these folders.
     */
    private static final String[] CEM_PATHS = {"emf/cem", "optifine/cem", "cem"};
    /**
     * Scanned only when ETF is loaded, and here .properties and .png files also count.
     */
    private static final String[] ETF_PATHS = {"etf", "optifine/random/entity", "optifine/emissive"};

    /**
     * Holds the targets found by the latest scan. It is rebuilt from empty on each reload.
     */
    private static final EnumSet<ProxyPhysicsTarget> DISABLED = EnumSet.noneOf(ProxyPhysicsTarget.class);
    /**
     * While false, disableProxyPhysics answers false for every target, even if DISABLED still
     * holds entries.
     */
    private static boolean ACTIVE = false;

    private EmfEtfCemCompat() {
    }

    public static void onResourceReload(ResourceManager manager) {
        // Cleared first, including on the early-return path, so targets from resources removed
        // since the last reload do not linger.
        DISABLED.clear();
        boolean emfLoaded = isEmfLoaded();
        boolean etfLoaded = isEtfLoaded();
        boolean cemLoaded = isCemLoaded();
        ACTIVE = emfLoaded || etfLoaded || cemLoaded;
        // A null manager still updates ACTIVE and reports, but leaves DISABLED empty.
        if (!ACTIVE || manager == null) {
            EmfEtfFreshAnimationsDebug.onCompatReload(ACTIVE, emfLoaded, etfLoaded, cemLoaded, snapshotDisabled());
            return;
        }

        for (String path : CEM_PATHS) {
            scan(manager, path, true);
        }
        if (etfLoaded) {
            for (String path : ETF_PATHS) {
                scan(manager, path, false);
            }
        }
        EmfEtfFreshAnimationsDebug.onCompatReload(ACTIVE, emfLoaded, etfLoaded, cemLoaded, snapshotDisabled());
    }

    public static boolean disableProxyPhysics(ProxyPhysicsTarget target) {
        return ACTIVE && DISABLED.contains(target);
    }

    /**
     * Ender and trapped chest blocks are also AbstractChestBlock subclasses, so the specific
     * checks must come first or both would map to CHEST. Any non-chest block gives null.
     */
    public static ProxyPhysicsTarget resolveChestTarget(Block block) {
        if (block instanceof EnderChestBlock) {
            return ProxyPhysicsTarget.ENDER_CHEST;
        }
        if (block instanceof TrappedChestBlock) {
            return ProxyPhysicsTarget.TRAPPED_CHEST;
        }
        if (block instanceof AbstractChestBlock) {
            return ProxyPhysicsTarget.CHEST;
        }
        return null;
    }

    private static boolean isAnyModLoaded() {
        return isEmfLoaded() || isEtfLoaded() || isCemLoaded();
    }

    private static boolean isEmfLoaded() {
        return isAnyLoaded(EMF_IDS);
    }

    private static boolean isEtfLoaded() {
        return isAnyLoaded(ETF_IDS);
    }

    private static boolean isCemLoaded() {
        return isAnyLoaded(CEM_IDS);
    }

    /**
     * Null or blank ids are skipped, and the first loaded id ends the search with true.
     */
    private static boolean isAnyLoaded(String[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        for (String id : ids) {
            if (id != null && !id.isBlank() && Services.PLATFORM.isModLoaded(id)) {
                return true;
            }
        }
        return false;
    }

    private static void scan(ResourceManager manager, String searchPath, boolean modelFilesOnly) {
        // The filter accepts everything, so all filtering happens below on the lowercased path;
        // for example CHEST.JEM still matches.
        Map<ResourceLocation, ?> found = manager.m_214159_(searchPath, rl -> true);
        if (found == null || found.isEmpty()) {
            return;
        }
        for (ResourceLocation location : found.keySet()) {
            if (location == null) {
                continue;
            }
            String path = location.m_135815_();
            if (path == null) {
                continue;
            }
            String normalized = path.toLowerCase(Locale.ROOT);
            if (!matchesExtension(normalized, modelFilesOnly)) {
                continue;
            }
            registerMatch(normalized);
        }
    }

    private static boolean matchesExtension(String path, boolean modelFilesOnly) {
        // .jem and .jpm files are accepted in both modes.
        if (path.endsWith(".jem") || path.endsWith(".jpm")) {
            return true;
        }
        return !modelFilesOnly && (path.endsWith(".properties") || path.endsWith(".png"));
    }

    private static void registerMatch(String path) {
        // Example: optifine/cem/trapped_chest_left.jem gives trapped_chest_left. A bare .jem file
        // name gives an empty name and is ignored.
        String name = stripExtension(fileName(path));
        if (name.isEmpty()) {
            return;
        }
        // These are substring tests and do not exclude each other. trapped_chest_left adds
        // TRAPPED_CHEST and also CHEST because it contains chest, and ender_chest likewise adds
        // both ENDER_CHEST and CHEST.
        if (containsAny(name, "ender_chest")) {
            DISABLED.add(ProxyPhysicsTarget.ENDER_CHEST);
        }
        if (containsAny(name, "trapped_chest", "trapped_chest_left", "trapped_chest_right")) {
            DISABLED.add(ProxyPhysicsTarget.TRAPPED_CHEST);
        }
        if (containsAny(name, "chest", "chest_left", "chest_right")) {
            DISABLED.add(ProxyPhysicsTarget.CHEST);
        }
        if (containsAny(name, "enchanting_table", "enchantment_table")) {
            DISABLED.add(ProxyPhysicsTarget.ENCHANTING_TABLE);
        }
        if (containsAny(name, "piston", "sticky_piston")) {
            DISABLED.add(ProxyPhysicsTarget.PISTON);
        }
    }

    private static boolean containsAny(String name, String... tokens) {
        if (tokens == null || tokens.length == 0) {
            return false;
        }
        for (String token : tokens) {
            if (token != null && !token.isBlank() && name.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static String fileName(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    private static EnumSet<ProxyPhysicsTarget> snapshotDisabled() {
        // Returns an independent copy, so the set passed to the debug hook does not change when
        // DISABLED is cleared on a later reload.
        return DISABLED.isEmpty() ? EnumSet.noneOf(ProxyPhysicsTarget.class) : EnumSet.copyOf(DISABLED);
    }

    public enum ProxyPhysicsTarget {
        ENCHANTING_TABLE,
        PISTON,
        CHEST,
        TRAPPED_CHEST,
        ENDER_CHEST
    }
}

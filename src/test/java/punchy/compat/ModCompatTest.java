/*
 * Checks that every compat class listed reports its mod as absent, or returns null or empty, when
 * ModList lacks that mod. It also checks that EmfEtfCemCompat turns off proxy physics only for
 * targets that a pack gives a custom model. The test writes a pack holding only
 * optifine/cem/chest.jem and adds it before the checks. It then adds entity_model_features to
 * ModList and reloads resources. After that, CHEST answers true and PISTON false. The finally
 * block removes the mod and the pack, because ModList.get() and the user packs are shared by later
 * tests.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.compat.EmfEtfCemCompat.ProxyPhysicsTarget;

class ModCompatTest {

    @Test
    void absentModsStepAsideAndEmfTurnsOffPhysicsForChestsItsPackRemodels(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        // A resource pack with a custom entity model for the chest (EMF/OptiFine CEM layout).
        Path pack = gameDir.resolve("resourcepacks/cem_chest");
        Files.createDirectories(pack.resolve("assets/minecraft/optifine/cem"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"cem\"}}");
        // The model holds an empty models list, so the assertion after the reload shows that the
        // presence of chest.jem is enough to count the chest as remodelled.
        Files.writeString(pack.resolve("assets/minecraft/optifine/cem/chest.jem"), "{\"models\":[]}");
        StandInGame.setUserPack("file/cem_chest", pack);
        try {
            // None of the other mods is installed: every compat detects its mod as absent and steps aside.
            assertAll(
                    () -> assertFalse(BetterCombatCompat.isAvailable()),
                    () -> assertFalse(SpellEngineCompat.isAvailable()),
                    () -> assertFalse(SwordBlockingMechanicsCompat.isAvailable()),
                    () -> assertFalse(FirstPersonModelCompat.isAvailable()),
                    () -> assertFalse(SkinLayersCompat.isAvailable()),
                    () -> assertFalse(CrawlCompat.isAvailable()),
                    () -> assertFalse(TaczBlacklistCompat.isAvailable()),
                    () -> assertTrue(TaczBlacklistCompat.collectGunEntries().isEmpty()),
                    () -> assertFalse(FishCraftCompat.isLoaded()),
                    () -> assertNull(PunchyPuppiesCompat.getCarryTuningId(InteractionHand.MAIN_HAND)),
                    () -> assertNull(IrisShaderPackCompat.queryShaderPackInUse()),
                    () -> assertFalse(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.CHEST)));

            // With Entity Model Features installed, the next reload finds the pack's chest model and
            // Punchy stops its own lid physics for chests only.
            ModList.get().addMod("entity_model_features", "Entity Model Features", gameDir);
            StandInGame.reloadResources();
            assertTrue(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.CHEST));
            // The pack has no piston model, so the piston keeps Punchy's physics even with the mod
            // present.
            assertFalse(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.PISTON));
        } finally {
            // Done in finally so that a failed assertion still leaves later tests with the mod
            // absent.
            ModList.get().removeMod("entity_model_features");
            StandInGame.setUserPack("file/cem_chest", null);
        }
    }
}

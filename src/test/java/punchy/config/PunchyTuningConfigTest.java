/*
 * Tests that PunchyTuningConfig reads tuning JSON from client resource packs and pushes it into
 * ToolTuning's static profiles, kind mappings and animation lists. Each test builds throwaway
 * packs on disk with packs(), loads them through loadAndApply, then reads the results back through
 * ToolTuning or the config's own queries. Both classes keep their state in statics, so results
 * from one test survive into the next unless a later load replaces them or the mix selections are
 * reset.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.resource.PathPackResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

class PunchyTuningConfigTest {
    private static final ResourceLocation SWORD_ID = new ResourceLocation("minecraft", "diamond_sword");
    /**
     * Uses single quotes so the JSON can sit in a Java literal; packs() swaps them for double
     * quotes before writing, so no string value may contain an apostrophe.
     */
    private static final String SWORD_PACK = "{'items': [{'id': 'minecraft:diamond_sword', 'kind': 'sword', 'right': {'offX': 0.25, 'rotZ': 15}}]}";

    @TempDir
    Path dir;

    // Packs given as id, tuning json (single quotes for double), lowest priority first.
    private ResourceManager packs(String... idsAndJson) throws IOException {
        Minecraft.m_91087_().f_91069_ = dir.toFile(); // settings files go to the test's game dir
        List<PackResources> packs = new ArrayList<>();
        // Arguments come in pairs, so i steps by two: index i is the pack id and i + 1 is its
        // JSON; an odd count would overrun the array.
        for (int i = 0; i < idsAndJson.length; i += 2) {
            // A pack id such as "file/blades" becomes the single folder "file_blades" rather than
            // a nested path.
            Path root = dir.resolve(idsAndJson[i].replace('/', '_'));
            Path file = root.resolve("assets/minecraft/punchy/compat/default_tuning.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, idsAndJson[i + 1].replace('\'', '"'));
            packs.add(new PathPackResources(idsAndJson[i], false, root));
        }
        // The list order is the priority order the manager sees, so the last pair given wins where
        // packs overlap.
        return new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
    }

    @Test
    void packItemEntryBecomesTheItemsToolProfile() throws IOException {
        // A null manager yields false, which the test takes to mean nothing was applied.
        assertFalse(PunchyTuningConfig.loadAndApply(null));
        assertTrue(PunchyTuningConfig.loadAndApply(packs("file/blades", SWORD_PACK)));

        ToolTuning.Profile right = ToolTuning.getSpecificProfileIfPresent(SWORD_ID, false);
        assertEquals(0.25F, right.offX);
        assertEquals(15.0F, right.rotZ);
        // The pack sets no scale, so 1.0 is the value the profile holds when the entry leaves it
        // out.
        assertEquals(1.0F, right.scale);
        assertEquals(ToolKind.SWORD, ToolTuning.resolveSpecificKind(SWORD_ID));
    }

    @Test
    void aVariantEntrysSwitchesStayWithThatVariant() throws IOException {
        PunchyTuningConfig.loadAndApply(packs("file/blades", "{'items': ["
                + "{'id': 'minecraft:diamond_sword', 'disable_swimming': true},"
                + "{'id': 'minecraft:diamond_sword', 'custom_model_data': 7, 'disable_dry_out': true, 'disable_swimming': false}]}"));
        // This stack has no custom model data, so only the base entry (swimming off, dry-out on)
        // should decide its switches.
        ItemStack plain = new ItemStack(Items.f_42388_);

        assertFalse(PunchyTuningConfig.isDryOutDisabledForStack(plain));
        assertTrue(PunchyTuningConfig.isSwimingDisabledForStack(plain));
    }

    @Test
    void mixSelectionDecidesWhosePackWinsPerSlotAndType() throws IOException {
        ResourceManager manager = packs(
                "file/low", "{'kinds': {'sword': {'right': {'offX': 1}, 'custom_animations': [{'type': 'attack', 'name': 'low_attack'}]}}}",
                "file/high", "{'kinds': {'sword': {'right': {'offX': 2}, 'custom_animations': ["
                        + "{'type': 'attack', 'name': 'high_attack'}, {'type': 'idle', 'name': 'high_idle'}]}}}");
        // Clears selections left by earlier tests so the default order, highest pack first,
        // applies.
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        PunchyTuningConfig.loadAndApply(manager);
        // Options are listed highest priority first, matching the order the default mix picks
        // from.
        assertEquals(List.of("pack:file/high", "pack:file/low"), PunchyTuningConfig.getMixPackSlotOptionIds("kind:sword"));
        assertEquals(2.0F, ToolTuning.get(ToolKind.SWORD, false).offX);
        assertEquals(Set.of("high_attack", "high_idle"), animationNames());

        assertTrue(PunchyTuningConfig.setMixPackSelection("kind:sword", "pack:file/low"));
        // Re-applies using the stored selection without a new resource manager.
        PunchyTuningConfig.reloadActiveProfileFast(null);
        assertEquals(1.0F, ToolTuning.get(ToolKind.SWORD, false).offX);
        // The low pack has no idle entry, so idle still comes from the highest pack that has one.
        assertEquals(Set.of("low_attack", "high_idle"), animationNames());
        // Resets again so the low-pack choice doesn't carry into other tests.
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
    }

    @Test
    void profileDeltaHoldsOnlyTheEditAndRestoresIt() throws IOException {
        PunchyTuningConfig.loadAndApply(packs("file/blades", SWORD_PACK));
        ToolTuning.getSpecificProfileIfPresent(SWORD_ID, false).offY = 0.5F;
        Path profile = dir.resolve("edited.json");

        assertTrue(PunchyTuningConfig.saveCurrentProfileDeltaToFile(profile));
        // The saved delta holds only the edited offY; offX 0.25 came from the pack and must not be
        // written.
        assertEquals(JsonParser.parseString("{'items': [{'id': 'minecraft:diamond_sword', 'kind': 'sword', 'right': {'offY': 0.5}}]}"),
                JsonParser.parseString(Files.readString(profile)));

        // Dropping back to pack defaults clears the edit, so the following load shows the file
        // alone restores it.
        assertTrue(PunchyTuningConfig.applyLoadedDefaultsOnly());
        assertEquals(0.0F, ToolTuning.getSpecificProfileIfPresent(SWORD_ID, false).offY);
        assertTrue(PunchyTuningConfig.applyProfileFromFileLight(profile));
        assertEquals(0.5F, ToolTuning.getSpecificProfileIfPresent(SWORD_ID, false).offY);
        // Loading the delta keeps the pack's offX alongside the restored offY.
        assertEquals(0.25F, ToolTuning.getSpecificProfileIfPresent(SWORD_ID, false).offX);
    }

    /**
     * Compares names as a set, so neither order nor repeats across packs affect the assertions.
     */
    private static Set<String> animationNames() {
        return ToolTuning.getAllCustomAnimations().stream().map(entry -> entry.name).collect(Collectors.toSet());
    }
}

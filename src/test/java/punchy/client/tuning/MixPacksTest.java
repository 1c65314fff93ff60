/*
 * Checks end to end that picking a different pack for the sword slot in MixThePacksScreen only
 * stages the choice, and that saving it under a typed profile name writes a mix profile file and
 * applies it. Two packs made by swordPack set the sword's right-hand offX to 1 (low) and 2 (high).
 * With neither chosen, high wins by resource order. After the save, the profile JSON, the
 * PunchyConfig snapshot and ToolTuning must all agree on pack:file/low. The finally block resets
 * the selections and removes both packs, since both are global and would leak into other tests.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

class MixPacksTest {

    @Test
    void aSlotsPackChoiceIsSavedAsAMixProfileAndApplied(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        StandInGame.joinWorld();
        mc.m_91152_(null);
        // Selections are global state, so they are reset first; a choice left over from another
        // test would change which pack wins below.
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        try {
            StandInGame.setUserPack("file/low", swordPack(gameDir.resolve("low"), 1));
            // The assertion below expects 2.0, so file/high, set second, has to sit above file/low
            // in resource order.
            StandInGame.setUserPack("file/high", swordPack(gameDir.resolve("high"), 2));
            assertEquals(2.0F, ToolTuning.get(ToolKind.SWORD, false).offX, "the top pack wins by resource order");

            // Finds the key by its name key.punchy.open_mix_packs, passes its key to
            // KeyMapping.m_90835_, and then one tick lets the mod react before the screen is
            // checked.
            KeyMapping.m_90835_(StandInGame.KEYS.stream().filter(k -> k.m_90860_().equals("key.punchy.open_mix_packs"))
                    .findFirst().orElseThrow().getKey());
            StandInGame.tick(1);
            assertInstanceOf(MixThePacksScreen.class, mc.f_91080_);
            StandInGame.click("High"); // the Sword slot's selector steps to the next pack
            assertEquals(2.0F, ToolTuning.get(ToolKind.SWORD, false).offX, "staged only until saved");
            StandInGame.click("punchy.tuning.ui.profile_name");
            StandInGame.type("low_swords");
            StandInGame.click("punchy.tuning.ui.save_profile");

            // The file name low_swords.json comes from the text typed into the profile name field.
            JsonObject profile = JsonParser.parseString(Files.readString(gameDir.resolve("config/punchy/mix_profiles/low_swords.json"))).getAsJsonObject();
            assertEquals("pack:file/low", profile.getAsJsonObject("animationPackSelections").get("kind:sword").getAsString());
            assertEquals("pack:file/low", PunchyConfig.snapshot().animationPackSelections.get("kind:sword"));
            assertEquals(1.0F, ToolTuning.get(ToolKind.SWORD, false).offX);
        } finally {
            mc.m_91152_(null);
            PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
            StandInGame.setUserPack("file/high", null);
            StandInGame.setUserPack("file/low", null);
        }
    }

    /**
     * Builds the smallest pack the tuning loader reads: a pack.mcmeta with pack_format 15 and a
     * default_tuning.json. For example, offX 1 writes {"kinds": {"sword": {"right": {"offX":
     * 1}}}}.
     */
    private static Path swordPack(Path root, int offX) throws IOException {
        Files.createDirectories(root.resolve("assets/minecraft/punchy/compat"));
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"test\"}}");
        Files.writeString(root.resolve("assets/minecraft/punchy/compat/default_tuning.json"),
                "{\"kinds\": {\"sword\": {\"right\": {\"offX\": " + offX + "}}}}");
        return root;
    }
}

package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

class ConfigScreenTest {

    @Test
    void f8OpensTheScreenAndDoneSavesAndAppliesAToggledOption(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        StandInGame.joinWorld();
        mc.m_91152_(null);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());

        // Takes the first mapping that matches key.punchy.open_main_menu, failing the test if none
        // does.
        KeyMapping f8 = StandInGame.KEYS.stream().filter(k -> k.m_90860_().equals("key.punchy.open_main_menu")).findFirst().orElseThrow();
        KeyMapping.m_90835_(f8.getKey());
        StandInGame.tick(1);
        assertInstanceOf(PunchyConfigScreen.class, mc.f_91080_);

        StandInGame.click("punchy.config.tab.rendering");
        // The label shows the option as still off. Clicking it turns the option on only within the
        // screen.
        StandInGame.click("punchy.config.option.render_armor_arms_fp: punchy.toggle.off");
        assertFalse(PunchyConfig.renderArmorArmsFP(), "applied only when the screen is closed");
        StandInGame.click("gui.done");

        // Done closes the screen, applies the option and writes it to punchy.json.
        assertNull(mc.f_91080_);
        assertTrue(PunchyConfig.renderArmorArmsFP());
        Path file = gameDir.resolve("config/punchy/punchy.json");
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("renderArmorArmsFP").getAsBoolean());
    }

    @Test
    void turningTuningOnForcesTheModOnAndStartsDebugPosition(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        PunchyDebug.setDebugPositionEnabled(false);
        try {
            mc.m_91152_(new PunchyConfigScreen(null));
            StandInGame.click("punchy.config.tab.compat");
            // Clicking the mod toggle while it shows on turns the mod off within the screen.
            StandInGame.click("punchy.config.option.enable_mod: punchy.toggle.on");
            // Turning tuning on then forces the mod back on, which the first assertion after Done
            // checks.
            StandInGame.click("punchy.config.option.enable_tuning: punchy.toggle.off");
            StandInGame.click("gui.done");

            assertTrue(PunchyConfig.isModEnabled());
            assertTrue(PunchyConfig.isTuningEnabled());
            assertTrue(PunchyDebug.DEBUG_POSITION_ENABLED);
        } finally {
            // Resetting the config and debug position in finally keeps the shared static state
            // from carrying into other tests.
            PunchyConfig.applyAndSave(new PunchyConfig.Data());
            PunchyDebug.setDebugPositionEnabled(false);
        }
    }
}

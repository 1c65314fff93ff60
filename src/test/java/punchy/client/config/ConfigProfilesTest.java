/*
 * Checks the profiles tab of PunchyConfigScreen by driving it through StandInGame.click and type
 * on button labels. The test saves the current options as a profile named armored, flips the
 * options back and loads the profile. It then deletes the profile and confirms the delete. Profile
 * files live under config/punchy/config_profiles in the game directory.
 */
package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.config.PunchyConfig;

class ConfigProfilesTest {

    @Test
    void profilesTabSavesLoadsAndDeletesAProfile(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        // Starting from a new PunchyConfig.Data gives known values for the two options the test
        // flips.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        Path profiles = gameDir.resolve("config/punchy/config_profiles");
        mc.m_91152_(new PunchyConfigScreen(null));

        toggleArmorAndKeyframeMoves(); // both on
        StandInGame.click("punchy.tuning.ui.profiles");
        StandInGame.click("punchy.tuning.ui.profile_name");
        StandInGame.type("armored");
        StandInGame.click("punchy.tuning.ui.save_profile");
        JsonObject saved = JsonParser.parseString(Files.readString(profiles.resolve("armored.json"))).getAsJsonObject();
        // The saved file must hold both flipped options as true.
        assertTrue(saved.get("renderArmorArmsFP").getAsBoolean() && saved.get("disableNewKeyframeMoves").getAsBoolean());

        toggleArmorAndKeyframeMoves(); // both off again
        StandInGame.click("punchy.tuning.ui.profiles");
        // Saved profiles are listed with "> " in front of their name.
        StandInGame.click("> armored");
        StandInGame.click("punchy.tuning.ui.load_profile");
        // The options are checked only after Done closes the screen.
        StandInGame.click("gui.done");
        assertTrue(PunchyConfig.renderArmorArmsFP(), "the loaded profile is applied");
        assertTrue(PunchyConfig.disableNewKeyframeMoves(), "the loaded profile is applied");

        mc.m_91152_(new PunchyConfigScreen(null));
        StandInGame.click("punchy.tuning.ui.profiles");
        StandInGame.click("> armored");
        StandInGame.click("punchy.tuning.ui.delete_profile");
        StandInGame.click("punchy.tuning.ui.confirm_delete_profile.confirm");
        // Confirming the delete returns to the config screen rather than closing it.
        assertInstanceOf(PunchyConfigScreen.class, mc.f_91080_);
        assertFalse(Files.exists(profiles.resolve("armored.json")));
        // Deleting the profile also removes active_profile.txt.
        assertFalse(Files.exists(profiles.resolve("active_profile.txt")));
        mc.m_91152_(null);
    }

    /**
     * Each click flips its option, so two calls cancel out. Each option is clicked after switching
     * to the tab it sits on.
     */
    private static void toggleArmorAndKeyframeMoves() {
        StandInGame.click("punchy.config.tab.rendering");
        StandInGame.click("punchy.config.option.render_armor_arms_fp");
        StandInGame.click("punchy.config.tab.animation");
        StandInGame.click("punchy.config.option.disable_new_keyframe_moves");
    }
}

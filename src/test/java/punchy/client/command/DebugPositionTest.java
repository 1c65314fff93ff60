/*
 * Checks the debug position workflow: chat commands that set the global rig offset, tuning keys
 * that move one part per tick, and a key that saves the session to a JSON file. Before starting,
 * the test resets the config to a new PunchyConfig.Data, turns debug position off and zeroes the
 * right arm's Y. It then runs each command through StandInGame.COMMANDS and drives keys and ticks.
 * PunchyDebug's fields are static and shared, so the finally block puts back every one the test
 * touched.
 */
package punchy.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

class DebugPositionTest {

    @Test
    void commandsSetTheRigOffsetNumpadMovesItAndF6SavesTheSession(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        mc.m_91152_(null);
        // Starting with default config and debug position off means the first command turns it on
        // rather than off.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        PunchyDebug.setDebugPositionEnabled(false);
        // The right arm's Y starts at 0, so one tick of movement reads as exactly one step.
        PunchyDebug.ARM_R_POS_Y = 0.0F;
        // Clearing the chat lets the assertion below see only the four command replies.
        StandInGame.CHAT.clear();
        try {
            for (String command : List.of("punchy debugposition", "punchy pos 1 2 3", "punchy rot 10 20 30", "punchy scale 1.5")) {
                // Each command must return 1 from execute.
                assertEquals(1, StandInGame.COMMANDS.execute(command, StandInGame.commandSource()));
            }
            assertTrue(PunchyDebug.DEBUG_POSITION_ENABLED);
            // Turning debug position on also turns tuning on in the config.
            assertTrue(PunchyConfig.isTuningEnabled());
            assertEquals(List.of(1F, 2F, 3F, 10F, 20F, 30F, 1.5F), List.of(PunchyDebug.POS_X, PunchyDebug.POS_Y,
                    PunchyDebug.POS_Z, PunchyDebug.ROT_X, PunchyDebug.ROT_Y, PunchyDebug.ROT_Z, PunchyDebug.SCALE));
            // The replies compare as their translation keys, one per command, in the order the
            // commands ran.
            assertEquals(List.of("punchy.commands.debug_position", "punchy.commands.pos_set", "punchy.commands.rot_set",
                    "punchy.commands.scale_set"), StandInGame.CHAT.stream().map(Component::getString).toList());

            // Numpad 7 targets the right arm, numpad 5 the Y axis; holding Up moves it one step per tick.
            KeyMapping.m_90835_(key("key.punchy.tuning.target_arm_right").getKey());
            KeyMapping.m_90835_(key("key.punchy.tuning.axis_y").getKey());
            holdUpForOneTick();
            // One tick of holding Up moves the value from 0 to 0.05.
            assertEquals(0.05F, PunchyDebug.ARM_R_POS_Y, 1e-6);

            KeyMapping.m_90835_(key("key.punchy.tuning.save_session").getKey());
            StandInGame.tick(1);
            // The session file holds a global object with the command offsets and an arm_right
            // object with the key-moved value.
            JsonObject session = JsonParser.parseString(Files.readString(gameDir.resolve("config/punchy/punchy_tuning_session.json"))).getAsJsonObject();
            assertEquals(1.0F, session.getAsJsonObject("global").get("pos_x").getAsFloat());
            assertEquals(0.05F, session.getAsJsonObject("arm_right").get("pos_y").getAsFloat(), 1e-6);
            // The last message sent to the player must be the saved-session toast.
            assertEquals("punchy.tuning.toast.saved_session", player.clientMessages.get(player.clientMessages.size() - 1).getString());

            // Toggled off again: tuning is switched off and the keys no longer move the rig.
            StandInGame.COMMANDS.execute("punchy debugposition", StandInGame.commandSource());
            assertFalse(PunchyDebug.DEBUG_POSITION_ENABLED);
            // Turning debug position off also writes enableTuning false into the config snapshot.
            assertFalse(PunchyConfig.snapshot().enableTuning);
            holdUpForOneTick();
            assertEquals(0.05F, PunchyDebug.ARM_R_POS_Y, 1e-6);
        } finally {
            PunchyDebug.setDebugPositionEnabled(false);
            PunchyDebug.POS_X = PunchyDebug.POS_Y = PunchyDebug.POS_Z = 0.0F;
            PunchyDebug.ROT_X = PunchyDebug.ROT_Y = PunchyDebug.ROT_Z = 0.0F;
            PunchyDebug.SCALE = 1.0F;
            PunchyDebug.ARM_R_POS_Y = 0.0F;
        }
    }

    /**
     * Holds the increase key down across exactly one tick and releases it afterwards, so later
     * ticks do not keep moving the target.
     */
    private static void holdUpForOneTick() {
        KeyMapping up = key("key.punchy.tuning.increase");
        KeyMapping.m_90837_(up.getKey(), true);
        StandInGame.tick(1);
        KeyMapping.m_90837_(up.getKey(), false);
    }

    /**
     * Takes the first registered mapping that matches name. orElseThrow fails the test when none
     * matches.
     */
    private static KeyMapping key(String name) {
        return StandInGame.KEYS.stream().filter(k -> k.m_90860_().equals(name)).findFirst().orElseThrow();
    }
}

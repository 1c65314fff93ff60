/*
 * Checks that the key registered as key.punchy.inspect starts the inspect clip. The test finds the
 * mapping among StandInGame.KEYS by that name, clicks its bound key once, and ticks so the client
 * handler sees the click.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PunchyAnimationManager;

/** A click on the inspect key plays the `inspect` clip. */
class InspectAnimationTest {

    @Test
    void inspectKeyPlaysTheInspectClip(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        StandInGame.joinWorld();
        StandInGame.tick(30);
        // orElseThrow fails the test at once if no mapping carries that name.
        KeyMapping inspect = StandInGame.KEYS.stream()
                .filter(key -> key.m_90860_().equals("key.punchy.inspect")).findFirst().orElseThrow();

        KeyMapping.m_90835_(inspect.getKey());
        StandInGame.tick(1);

        assertTrue(PunchyAnimationManager.POSE_HANDLER.isPlaying());
        assertEquals("inspect", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
    }
}

/*
 * Starts the game with the mod and checks that startup wired up each of the following: the key
 * mappings, the built-in pack id mod/punchy:punchy, a resource reload listener that has loaded
 * ATTACK_CLIP, the punchy scale command, and a config screen factory that builds
 * PunchyConfigScreen.
 */
package punchy.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.config.PunchyConfigScreen;

class ModStartTest {

    @Test
    void startRegistersKeysPackReloadListenerAndCommands(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);

        Set<String> keys = StandInGame.KEYS.stream().map(KeyMapping::m_90860_).collect(Collectors.toSet());
        // containsAll lets other keys exist. On failure, the message shows the keys that were
        // actually registered.
        assertTrue(keys.containsAll(Set.of("key.punchy.open_main_menu", "key.punchy.inspect")), keys.toString());
        assertTrue(mc.m_91099_().m_10523_().contains("mod/punchy:punchy"));
        // The reload listener loaded the built-in pack's clips.
        assertNotNull(PunchyAnimationManager.ATTACK_CLIP);
        // execute returns the command's int result, which must be 1 for "punchy scale 1".
        assertEquals(1, StandInGame.COMMANDS.execute("punchy scale 1", StandInGame.commandSource()));
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // Forge's factory takes the game and a parent screen; null is given as the parent.
        assertTrue(factory.screenFunction().apply(mc, null) instanceof PunchyConfigScreen);
    }
}

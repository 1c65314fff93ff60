/*
 * Checks that a clip's sound_effects entries are played as the clip's time passes their keys. The
 * test writes a pack holding one clip with three timed effects and their sound files, then enables
 * the pack and joins a world. It then triggers the key mapping named key.punchy.inspect and
 * compares the ids in the sound manager's playing list after each tick. The pack is removed in
 * finally so later tests do not see it.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;

/** A clip's sound_effects are played as the clip passes their times. */
class AnimationSoundTest {

    @Test
    void clipSoundEffectsArePlayedAtTheirTimes(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        Path pack = gameDir.resolve("resourcepacks/sounds");
        Path animations = Files.createDirectories(pack.resolve("assets/minecraft/punchy/animations"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"sounds\"}}");
        // Effects at 0.0 and 0.1 fall before the first sampled time and 0.5 falls between the two
        // ticks, so each assertion expects a different list.
        Files.writeString(animations.resolve("player.animation.json"), "{\"animations\":{\"inspect\":{"
                + "\"animation_length\":1.0,\"bones\":{\"right_arm\":{\"rotation\":[0,0,0]}},"
                + "\"sound_effects\":{\"0.0\":{\"effect\":\"punchy:test_whoosh\"},\"0.1\":{\"effect\":\"punchy:absent\"},\"0.5\":{\"effect\":\"click\"}}}}}");
        // A full sound id, a full id with no file (skipped), and a bare name found in punchy's legacy animationssounds folder.
        Files.createDirectories(pack.resolve("assets/punchy/sounds/animationssounds"));
        // A single byte is enough for the file to exist, since the assertions compare ids, not
        // audio.
        Files.write(pack.resolve("assets/punchy/sounds/test_whoosh.ogg"), new byte[] {0});
        Files.write(pack.resolve("assets/punchy/sounds/animationssounds/click.ogg"), new byte[] {0});
        StandInGame.setUserPack("file/sounds", pack);
        try {
            StandInGame.joinWorld();
            StandInGame.tick(30);
            // Drops sounds from joining and the 30 warm-up ticks so the lists below hold only the
            // clip's effects.
            mc.soundManager.playing.clear();
            KeyMapping inspect = StandInGame.KEYS.stream()
                    .filter(key -> key.m_90860_().equals("key.punchy.inspect")).findFirst().orElseThrow();

            KeyMapping.m_90835_(inspect.getKey());
            StandInGame.tick(1); // the clip starts (t = 0.275)
            // By t = 0.275 the 0.1 entry has also passed, so its absence shows an effect with no
            // file is skipped.
            assertEquals(List.of("punchy:test_whoosh"), played(mc));
            StandInGame.tick(1); // t = 0.55 passes 0.5
            // The bare name comes back in the punchy namespace with the animationssounds folder
            // prefixed, and the first sound is still listed.
            assertEquals(List.of("punchy:test_whoosh", "punchy:animationssounds/click"), played(mc));
        } finally {
            StandInGame.setUserPack("file/sounds", null);
        }
    }

    /**
     * Maps each playing instance through m_7904_ and to a string, in list order, so the result
     * compares with plain literals.
     */
    private static List<String> played(Minecraft mc) {
        return mc.soundManager.playing.stream().map(SoundInstance::m_7904_).map(Object::toString).toList();
    }
}

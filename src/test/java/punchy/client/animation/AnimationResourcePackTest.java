package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.io.PunchyAnimationLoader;

class AnimationResourcePackTest {

    @Test
    void packClipWinsAndTheBuiltInOneStaysAsAVariant(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        // The built-in length is read before any pack is enabled, so it can be compared again once
        // the pack is removed.
        float builtInLength = PunchyAnimationManager.ATTACK_CLIP.getLength();
        // The player drops a pack with its own attack clip into resourcepacks/, enables it and reloads (F3+T).
        Path pack = gameDir.resolve("resourcepacks/my_clips");
        Files.createDirectories(pack.resolve("assets/minecraft/punchy/animations"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"clips\"}}");
        Files.writeString(pack.resolve("assets/minecraft/punchy/animations/player.animation.json"),
                "{\"animations\":{\"attack\":{\"animation_length\":1.25,\"loop\":false,"
                        + "\"bones\":{\"right_arm\":{\"rotation\":{\"0.0\":[0,0,0],\"1.25\":[40,0,0]}}}}}}");
        // Enabling the pack under this file/ id makes the written clip visible. Passing the same
        // id with null removes the pack in the finally block.
        StandInGame.setUserPack("file/my_clips", pack);
        try {
            // The top pack's clip is the one played; the built-in clip is kept as that pack's variant.
            assertEquals(1.25f, PunchyAnimationManager.ATTACK_CLIP.getLength(), 1e-6f);
            // The built-in pack's id, mod/punchy:punchy, is turned into the option id under which
            // its clip is kept as a variant.
            String builtIn = PunchyAnimationLoader.optionIdFromPackId("mod/punchy:punchy");
            // Asking for attack from that option id, with null as the third argument, returns the
            // clip together with the option it came from. Its length must be the built-in one, not
            // 1.25.
            var builtInVariant = PunchyAnimationManager.resolveNamedClipWithSource("attack", mc, null, builtIn);
            assertEquals(builtIn, builtInVariant.optionId());
            assertEquals(builtInLength, builtInVariant.clip().getLength(), 1e-6f);
            // Clips the pack does not have still come from the built-in pack.
            assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        } finally {
            StandInGame.setUserPack("file/my_clips", null);
        }
        // After removal the attack clip has the built-in length again, so enabling a pack leaves
        // no lasting change.
        assertEquals(builtInLength, PunchyAnimationManager.ATTACK_CLIP.getLength(), 1e-6f);
    }

    @Test
    void aPackWithABrokenClipFileLeavesTheOtherPacksClipsLoaded(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        float builtInLength = PunchyAnimationManager.ATTACK_CLIP.getLength();
        Path pack = gameDir.resolve("resourcepacks/broken_clips");
        Files.createDirectories(pack.resolve("assets/minecraft/punchy/animations"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"broken\"}}");
        // The JSON stops right after animation_length, so the file cannot be parsed.
        Files.writeString(pack.resolve("assets/minecraft/punchy/animations/player.animation.json"),
                "{\"animations\":{\"attack\":{\"animation_length\":");
        try {
            // Enabling the pack inside the try means it is still removed if enabling it throws.
            StandInGame.setUserPack("file/broken_clips", pack);
            // The unreadable file leaves the attack clip at its built-in length rather than
            // emptying the clips.
            assertEquals(builtInLength, PunchyAnimationManager.ATTACK_CLIP.getLength(), 1e-6f);
            assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        } finally {
            StandInGame.setUserPack("file/broken_clips", null);
        }
    }
}

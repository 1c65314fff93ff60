package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.animation.data.AnimationClip;

class PunchyThirdPersonAnimationManagerTest {

    @Test
    void followsTheFirstPersonClipByName(@TempDir Path pack) throws Exception {
        Path file = pack.resolve("assets/punchy/animations/player_3_p.animation.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
            {"animations": {"attack": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-60, 0, 0]}}}}}
            """);
        PunchyThirdPersonAnimationManager.loadAnimations(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack))));
        Minecraft client = Minecraft.m_91087_();

        PunchyAnimationManager.POSE_HANDLER.play(new AnimationClip("attack", 0.5f, false));
        PunchyThirdPersonAnimationManager.tick(client);

        PoseHandler thirdPerson = PunchyThirdPersonAnimationManager.POSE_HANDLER;
        assertTrue(thirdPerson.isPlaying());
        assertEquals("attack", thirdPerson.getCurrentClip().getName());
        assertNotNull(thirdPerson.getCurrentClip().getTrack("right_arm"));

        // A first-person clip without a third-person counterpart stops the third-person one.
        PunchyAnimationManager.POSE_HANDLER.play(new AnimationClip("inspect", 0.5f, false));
        PunchyThirdPersonAnimationManager.tick(client);

        assertFalse(thirdPerson.isPlaying());
    }
}

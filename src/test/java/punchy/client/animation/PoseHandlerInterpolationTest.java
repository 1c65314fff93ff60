/*
 * Checks that a clip loaded from a resource pack gives bone positions that run linearly between
 * keyframes. The test writes a swing clip whose right_arm position moves from [0,0,0] at 0.0 to
 * [4,0,0] at 1.0. It loads the clip through PunchyAnimationLoader.loadAll over a single-pack
 * resource manager, plays it on a fresh PoseHandler, ticks twice and samples the pose.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;

class PoseHandlerInterpolationTest {

    @Test
    void playedClipGivesInterpolatedBoneValuesBetweenKeyframes(@TempDir Path pack) throws Exception {
        Path file = pack.resolve("assets/minecraft/punchy/animations/player.animation.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
            {"animations": {"swing": {"animation_length": 1.0, "bones": {"right_arm": {
                "position": {"0.0": [0, 0, 0], "1.0": [4, 0, 0]}}}}}}
            """);
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack)));
        // loadAll returns clips keyed by name, so swing is the clip from this file.
        AnimationClip clip = PunchyAnimationLoader.loadAll(manager).get("swing");

        PoseHandler handler = new PoseHandler();
        handler.play(clip, 1.0f, true);
        handler.tick(0.05f, 5.0f);
        handler.tick(0.05f, 5.0f);

        assertEquals(0.5f, handler.getCurrentTime(), 1e-5f);
        PoseHandler.ExternalPose pose = handler.sampleClipPose(handler.getCurrentClip(), "right_arm", handler.getCurrentTime());
        // Time 0.5 is halfway from 0.0 to 1.0, so x is halfway from 0 to 4, which is 2.
        assertEquals(2.0f, pose.position().x, 1e-4f);
    }
}

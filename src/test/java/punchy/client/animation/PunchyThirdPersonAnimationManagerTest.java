/*
 * Checks that the third-person animation manager follows the first-person clip by name. The test
 * loads a player_3_p file with an attack clip into PunchyThirdPersonAnimationManager. It plays
 * clips on the first-person PunchyAnimationManager.POSE_HANDLER and calls the third-person tick,
 * which picks up the clip of the same name or stops when there is none. It then runs
 * PunchyThirdPersonAnimator.apply on a fresh PlayerModel with the camera in third person and reads
 * the transform the clip leaves on the arm part.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.PunchyThirdPersonAnimator;

class PunchyThirdPersonAnimationManagerTest {

    @Test
    void followsTheFirstPersonClipByName(@TempDir Path pack, @TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.setUpHandRendering();
        Path file = pack.resolve("assets/punchy/animations/player_3_p.animation.json");
        Files.createDirectories(file.getParent());
        // The third-person clip holds right_arm at a fixed -60 rotation, with no keyframe times.
        Files.writeString(file, """
            {"animations": {"attack": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-60, 0, 0]}}}}}
            """);
        PunchyThirdPersonAnimationManager.loadAnimations(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack))));
        Minecraft client = Minecraft.m_91087_();

        // The first-person clip is an empty one built in code; only its name, attack, has to match
        // a loaded third-person clip.
        PunchyAnimationManager.POSE_HANDLER.play(new AnimationClip("attack", 0.5f, false));
        PunchyThirdPersonAnimationManager.tick(client);

        PoseHandler thirdPerson = PunchyThirdPersonAnimationManager.POSE_HANDLER;
        assertTrue(thirdPerson.isPlaying());
        assertEquals("attack", thirdPerson.getCurrentClip().getName());
        assertNotNull(thirdPerson.getCurrentClip().getTrack("right_arm"));

        // What PlayerModelMixin does at the tail of PlayerModel.setupAnim in third person: the clip poses the arm.
        PlayerModel<LocalPlayer> model = new PlayerModel<>(client.entityModels.m_171103_(ModelLayers.f_171162_), false);
        // The camera is set to third person only around apply and set back in finally, so the
        // shared client options are not left changed.
        client.f_91066_.cameraType = CameraType.THIRD_PERSON_BACK;
        try {
            PunchyThirdPersonAnimator.apply(player, model, 1.0f);
        } finally {
            client.f_91066_.cameraType = CameraType.FIRST_PERSON;
        }
        // The part is cast to TransformablePart to read the matrix apply left on it. A null matrix
        // would mean the clip did not pose the part.
        Matrix4f rightArm = ((TransformablePart) model.f_102811_).punchy$getExplicitTransform();
        assertNotNull(rightArm, "the right arm is posed");
        // The X Euler angle, converted to degrees, must be within 1 of the clip's -60.
        assertEquals(-60.0, Math.toDegrees(rightArm.getEulerAnglesXYZ(new Vector3f()).x), 1.0);

        // A first-person clip without a third-person counterpart stops the third-person one.
        PunchyAnimationManager.POSE_HANDLER.play(new AnimationClip("inspect", 0.5f, false));
        // The loaded file has no inspect clip, so this tick stops the third-person handler.
        PunchyThirdPersonAnimationManager.tick(client);

        assertFalse(thirdPerson.isPlaying());
    }
}

package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Third-person player animations ({@code player_3_p} clips). The handler follows the
 * first-person handler: whenever a first-person clip starts, the third-person clip of the
 * same name starts; when the first-person clip stops (or has no counterpart), it stops too.
 */
public class PunchyThirdPersonAnimationManager {
    public static final PoseHandler POSE_HANDLER = new PoseHandler();

    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();
    private static AnimationClip lastFirstPersonClip;

    public static void loadAnimations(ResourceManager manager) {
        CLIPS.clear();
        lastFirstPersonClip = null;
        POSE_HANDLER.stopImmediateWithBlendOut();
        CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    public static void tick(Minecraft client) {
        PoseHandler firstPerson = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip current = firstPerson.isPlaying() ? firstPerson.getCurrentClip() : null;
        if (current != lastFirstPersonClip) {
            lastFirstPersonClip = current;
            AnimationClip clip = current != null ? CLIPS.get(current.getName()) : null;
            if (clip != null) {
                POSE_HANDLER.play(clip, 1.0f, false, clip.isHoldOnLastFrame());
            } else {
                POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        POSE_HANDLER.tick(0.05F, PunchyAnimationManager.ANIMATION_SPEED);
    }
}

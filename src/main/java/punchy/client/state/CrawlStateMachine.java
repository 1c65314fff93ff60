/*
 * Plays the "crawl" clip on the shared swim pose handler while the player crawls and the crawl
 * option is on, but with that handler's arm tracks suppressed. Instead, applyToMatrix poses the
 * arms by sampling the same clip through a private PoseHandler, at a time this class advances
 * itself. tick runs once per client tick and keeps crawlArmTime and previousCrawlArmTime one tick
 * apart; applyToMatrix interpolates between them with the frame's partial tick. stopCrawlIfNeeded
 * blends the clip out, restores arm tracks and clears the arm state.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.compat.CrawlCompat;
import punchy.config.PunchyConfig;

public class CrawlStateMachine {
    private static final String CRAWL_CLIP_NAME = "crawl";
    private boolean wasCrawling;
    /**
     * Private handler used only for sampleClipPose in applyToMatrix; it is never played.
     */
    private final PoseHandler clipSampler = new PoseHandler();
    private AnimationClip crawlArmClip;
    /**
     * Arm position within crawlArmClip, advanced by tick; previousCrawlArmTime holds the prior
     * tick's value for interpolation.
     */
    private float crawlArmTime;
    private float previousCrawlArmTime;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            stopCrawlIfNeeded();
            return;
        }
        if (!PunchyConfig.enableCrawlAnimation()) {
            stopCrawlIfNeeded();
            return;
        }
        if (!client.f_91066_.m_92176_().m_90612_()) {
            stopCrawlIfNeeded();
            return;
        }
        LocalPlayer player = client.f_91074_;
        boolean crawling = CrawlCompat.isCrawling(player);
        if (!crawling) {
            stopCrawlIfNeeded();
            return;
        }
        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CRAWL_CLIP_NAME);
        if (clip == null) {
            stopCrawlIfNeeded();
            return;
        }
        // A new crawl starts the arm cycle from the clip start.
        if (!wasCrawling) {
            crawlArmTime = 0.0f;
            previousCrawlArmTime = 0.0f;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Arm tracks are suppressed on the shared handler because applyToMatrix poses the arms
        // itself.
        handler.setSuppressArmTracks(true);
        crawlArmClip = clip;
        // Saving the old time before advancing lets applyToMatrix interpolate across this tick.
        previousCrawlArmTime = crawlArmTime;
        // Time advances only while moving and for a positive length, which also avoids a modulo by
        // zero; for example, with length 1.0 and speed 1, time 0.98 becomes 1.03 % 1.0 = 0.03.
        if (isMoving(client) && clip.getLength() > 0.0f) {
            crawlArmTime += 0.05f * speedMultiplier;
            crawlArmTime %= clip.getLength();
        }
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        handler.setPaused(!isMoving(client));
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
        }
        wasCrawling = true;
    }

    /**
     * Arm tracks are re-enabled on the shared handler even if another clip has replaced the crawl
     * clip.
     */
    private void stopCrawlIfNeeded() {
        if (!wasCrawling) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CRAWL_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }
        wasCrawling = false;
        PunchyAnimationManager.SWIM_HANDLER.setSuppressArmTracks(false);
        crawlArmClip = null;
        crawlArmTime = 0.0f;
        previousCrawlArmTime = 0.0f;
    }

    /**
     * Multiplies the sampled arm transform onto the caller's matrix: a translation, then rotations
     * about Z, Y and X in that order, then a scale. Does nothing unless crawling was set up and
     * the left_arm or right_arm bone yields a pose.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!wasCrawling) {
            return;
        }
        if (crawlArmClip == null || matrix == null || arm == null) {
            return;
        }
        String bone = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        float time = interpolateLoopTime(crawlArmClip.getLength(), previousCrawlArmTime, crawlArmTime, partialTicks);
        PoseHandler.ExternalPose sampled = clipSampler.sampleClipPose(crawlArmClip, bone, time);
        if (sampled == null) {
            return;
        }
        ArmPose pose = ArmPose.from(sampled);
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ(radians(pose.rotationDegrees.z))
                .rotateY(radians(pose.rotationDegrees.y))
                .rotateX(radians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * Bridges a wrap by unwrapping the current time. With length 1.0, previous 0.98, current 0.03
     * and partialTicks 0.5, current becomes 1.03, the mix is 1.005, and the result is 0.005. A
     * non-positive length returns currentTime unchanged.
     */
    private static float interpolateLoopTime(float length, float previousTime, float currentTime, float partialTicks) {
        if (length <= 0.0f) {
            return currentTime;
        }
        if (currentTime < previousTime) {
            currentTime += length;
        }
        float mixedTime = Mth.m_14179_(partialTicks, previousTime, currentTime);
        return mixedTime % length;
    }

    /**
     * Checks four key mappings, then the two player fields above 0.001; unlike the climb check,
     * there is no vertical-speed branch.
     */
    private boolean isMoving(Minecraft client) {
        if (client == null || client.f_91066_ == null || client.f_91074_ == null) {
            return false;
        }
        boolean inputActive = client.f_91066_.f_92085_.m_90857_()
                || client.f_91066_.f_92087_.m_90857_()
                || client.f_91066_.f_92086_.m_90857_()
                || client.f_91066_.f_92088_.m_90857_();
        if (inputActive) {
            return true;
        }
        return Math.abs(client.f_91074_.f_20900_) > 0.001f || Math.abs(client.f_91074_.f_20902_) > 0.001f;
    }

    /**
     * Brings both sampled pose forms to a position, rotation in degrees, and scale.
     */
    private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        private static ArmPose from(PoseHandler.ExternalPose pose) {
            // Non-legacy vectors are copied into new ones so later changes here cannot reach the
            // sampled pose.
            if (!pose.isLegacy()) {
                return new ArmPose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale())
                );
            }
            // Legacy matrices are decomposed: the 3x3 part is normalized to strip scale before
            // reading ZYX Euler angles, which 57.29578 (180/π) turns from radians into degrees.
            Matrix4f transform = pose.legacyTransform();
            Vector3f rotation = transform.normalize3x3(new Matrix4f()).getEulerAnglesZYX(new Vector3f()).mul(57.29578f);
            return new ArmPose(
                    transform.getTranslation(new Vector3f()),
                    rotation,
                    transform.getScale(new Vector3f())
            );
        }
    }
}

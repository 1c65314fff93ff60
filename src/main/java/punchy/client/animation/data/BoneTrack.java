/*
 * Holds one bone's keyframes twice: in the order they were added, and in a TreeMap keyed by time
 * stamp so keyframes can be looked up by time.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class BoneTrack {
    private final String boneName;
    private final List<Keyframe> keyframes = new ArrayList<>();
    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    public String getBoneName() {
        return boneName;
    }

    public void addKeyframe(Keyframe keyframe) {
        keyframes.add(keyframe);
        // Two keyframes with the same time stamp both stay in the list, but the index keeps only
        // the later one.
        timeIndex.put(keyframe.timeStamp(), keyframe);
    }

    public List<Keyframe> getKeyframes() {
        return keyframes;
    }

    /** Keyframes by time stamp. */
    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }
}

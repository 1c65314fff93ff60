package punchy.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bones of a resource-pack geo.json (or of a Java model's groups and elements), by name, in file order.
 */
public final class BedrockGeoModel {
    private final Map<String, BedrockBone> bones = new LinkedHashMap<>();

    public void addBone(BedrockBone bone) {
        bones.put(bone.getName(), bone);
    }
}

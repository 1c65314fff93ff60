/*
 * Reads one animation JSON resource and turns each entry under its "animations" object into an
 * AnimationClip, returned in a map keyed by name. loadAll parses the file and hands each clip
 * object to buildClip, which reads the length and loop settings, builds one BoneTrack per bone
 * through parseBoneTrack, and then adds timeline effects. parseBoneTrack gathers rotation,
 * position and scale channels by time into KeyframeBuilder slots, so channels keyed at the same
 * time share one Keyframe. Each vector component goes through parseValue, which yields either a
 * number or a compiled AnimationExpression. No state is kept between calls; every method is static
 * and works only on its arguments.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.AnimationExpression;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.animation.data.VectorExpression;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class BedrockItemAnimationLoader {
    private BedrockItemAnimationLoader() {}

    /**
     * Returns an empty map when manager or id is null, when the file has no "animations" object,
     * or when reading or parsing throws before any clip is added. An exception part-way through
     * the loop leaves the clips already added in place.
     */
    static Map<String, AnimationClip> loadAll(ResourceManager manager, ResourceLocation id) {
        Map<String, AnimationClip> result = new HashMap<>();
        if (manager == null || id == null) return result;
        try {
            Resource res = manager.m_215593_(id);
            JsonObject root;
            try (InputStreamReader reader = new InputStreamReader(res.m_215507_())) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject animations = root.getAsJsonObject("animations");
            if (animations == null) return result;
            for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                String shortName = e.getKey();
                AnimationClip clip = buildClip(shortName, e.getValue().getAsJsonObject());
                if (clip == null) continue;
                result.put(shortName, clip);
                // Each clip is stored twice, under its bare name and under the value of
                // id.m_135827_() joined with ":" and that name, so lookups work with or without
                // the prefix.
                result.put(id.m_135827_() + ":" + shortName, clip);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (animData == null) return null;
        // A missing "animation_length" gives 0.0.
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0.0f;
        boolean loop = false;
        boolean holdOnLastFrame = false;
        // A boolean "loop" is used as is. The string "hold_on_last_frame", in any case and with
        // surrounding spaces, sets hold with loop off. Any other string goes through
        // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
        if (animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl != null && loopEl.isJsonPrimitive()) {
                JsonPrimitive prim = loopEl.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    loop = prim.getAsBoolean();
                } else if (prim.isString()) {
                    String val = prim.getAsString().trim().toLowerCase(Locale.ROOT);
                    if ("hold_on_last_frame".equals(val)) {
                        holdOnLastFrame = true;
                        loop = false;
                    } else {
                        loop = Boolean.parseBoolean(val);
                    }
                }
            }
        }
        AnimationClip clip = new AnimationClip(name, length, loop);
        if (holdOnLastFrame) {
            clip.setHoldOnLastFrame(true);
        }
        if (animData.has("bones")) {
            JsonObject boneData = animData.getAsJsonObject("bones");
            for (Map.Entry<String, JsonElement> e : boneData.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                BoneTrack track = parseBoneTrack(e.getKey(), e.getValue().getAsJsonObject());
                if (track == null) continue;
                clip.addTrack(track);
            }
        }
        // Runs after the bone tracks are added, and only adds effects to the finished clip.
        parseTimelineEffects(clip, animData);
        return clip;
    }

    /**
     * Each channel may be a bare array, treated as a single key at time 0, or an object whose keys
     * are times in seconds. The TreeMap merges entries whose times parse to the same float, so
     * "0", "0.0" and the array form all land in the 0.0 slot.
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        if (boneName == null || data == null) return null;
        BoneTrack track = new BoneTrack(boneName);
        java.util.TreeMap<Float, KeyframeBuilder> keyframeTimes = new java.util.TreeMap<>();
        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                KeyframeBuilder key = getBuilder(keyframeTimes, 0.0f);
                ParsedVec3 parsed = parseRotation(rotEl);
                key.rotationEuler = parsed.value;
                key.rotationExpression = parsed.expression;
                // The quaternion is built from the already sign-flipped Euler angles, so it
                // matches rotationEuler.
                key.rotation = parseEuler(parsed.value);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : rotEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder key = getBuilder(keyframeTimes, Float.parseFloat(e.getKey()));
                    ParsedVec3 parsed = parseRotation(e.getValue());
                    key.rotationEuler = parsed.value;
                    key.rotationExpression = parsed.expression;
                    key.rotation = parseEuler(parsed.value);
                }
            }
        }
        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                ParsedVec3 parsed = parsePosition(posEl);
                KeyframeBuilder key = getBuilder(keyframeTimes, 0.0f);
                key.position = parsed.value;
                key.positionExpression = parsed.expression;
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : posEl.getAsJsonObject().entrySet()) {
                    ParsedVec3 parsed = parsePosition(e.getValue());
                    KeyframeBuilder key = getBuilder(keyframeTimes, Float.parseFloat(e.getKey()));
                    key.position = parsed.value;
                    key.positionExpression = parsed.expression;
                }
            }
        }
        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                ParsedVec3 parsed = parseScale(scaleEl);
                KeyframeBuilder key = getBuilder(keyframeTimes, 0.0f);
                key.scale = parsed.value;
                key.scaleExpression = parsed.expression;
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : scaleEl.getAsJsonObject().entrySet()) {
                    ParsedVec3 parsed = parseScale(e.getValue());
                    KeyframeBuilder key = getBuilder(keyframeTimes, Float.parseFloat(e.getKey()));
                    key.scale = parsed.value;
                    key.scaleExpression = parsed.expression;
                }
            }
        }

        // TreeMap iteration is ascending by time, so keyframes reach the track in time order.
        // Every key is given "linear" interpolation.
        for (Map.Entry<Float, KeyframeBuilder> entry : keyframeTimes.entrySet()) {
            KeyframeBuilder key = entry.getValue();
            // The vectors and quaternion are copied, so the Keyframe does not share objects with
            // the builder.
            org.joml.Vector3f pos = (key.position != null ? new org.joml.Vector3f(key.position) : null);
            org.joml.Vector3f rotEuler = (key.rotationEuler != null ? new org.joml.Vector3f(key.rotationEuler) : null);
            org.joml.Quaternionf rot = (key.rotation != null ? new org.joml.Quaternionf(key.rotation) : null);
            org.joml.Vector3f scale = (key.scale != null ? new org.joml.Vector3f(key.scale) : null);
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scale, "linear",
                    key.positionExpression, key.rotationExpression, key.scaleExpression));
        }
        return track;
    }

    /**
     * Degrees are converted to radians and applied in X, then Y, then Z order. For example, (90,
     * 0, 0) becomes a quarter turn about X.
     */
    private static org.joml.Quaternionf parseEuler(Vector3f e) {
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        return new org.joml.Quaternionf().rotationXYZ(rx, ry, rz);
    }

    /**
     * Returns the existing builder for this time or creates one, which is how channels at the same
     * time are merged.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, t -> new KeyframeBuilder());
    }

    /**
     * Holds one time slot's channels while parsing. A field stays null when its channel has no key
     * at that time.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        VectorExpression positionExpression;
        VectorExpression rotationExpression;
        VectorExpression scaleExpression;
    }

    /**
     * Only X is negated. For example, [1, 2, 3] becomes (-1, 2, 3), and an X expression is wrapped
     * by negate. A missing or non-array value gives zero with no expression.
     */
    private static ParsedVec3 parsePosition(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) return new ParsedVec3(new Vector3f(0.0f), null);
        ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
        return new ParsedVec3(
            new Vector3f(-(float) x.value, (float) y.value, (float) z.value),
            new VectorExpression(negate(x.expr), y.expr, z.expr)
        );
    }

    /**
     * X and Y are negated and Z is kept. For example, [10, 20, 30] becomes (-10, -20, 30) before
     * parseEuler turns it into a quaternion.
     */
    private static ParsedVec3 parseRotation(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) return new ParsedVec3(new Vector3f(0.0f), null);
        ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
        return new ParsedVec3(
            new Vector3f(-(float) x.value, -(float) y.value, (float) z.value),
            new VectorExpression(negate(x.expr), negate(y.expr), z.expr)
        );
    }

    /**
     * Scale keeps every sign, and its fallback is (1, 1, 1) rather than zero, so a missing value
     * leaves the bone at its normal size.
     */
    private static ParsedVec3 parseScale(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) return new ParsedVec3(new Vector3f(1.0f, 1.0f, 1.0f), null);
        ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
        return new ParsedVec3(
            new Vector3f((float) x.value, (float) y.value, (float) z.value),
            new VectorExpression(x.expr, y.expr, z.expr)
        );
    }

    /**
     * Null and JSON null map to null, and arrays and primitives are returned unchanged. Only an
     * object is searched for a wrapped vector.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (!el.isJsonObject()) return el;
        JsonObject obj = el.getAsJsonObject();
        // Wrapped keyframe: prefer "post", then "vector", then "pre"
        if (obj.has("post")) return obj.get("post");
        if (obj.has("vector")) return obj.get("vector");
        if (obj.has("pre")) return obj.get("pre");
        // An object with none of the three keys is returned whole; the callers then see a
        // non-array and use their default.
        return el;
    }

    /**
     * Numbers are used directly. A string is first offered to AnimationExpression.compile; if that
     * returns null, the string is read as a plain number. Anything that throws, or any other JSON
     * type, gives 0.0 with no expression.
     */
    private static ValueOrExpr parseValue(JsonElement element) {
        if (element == null || element.isJsonNull()) return new ValueOrExpr(0.0, null);
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return new ValueOrExpr(element.getAsDouble(), null);
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String expression = element.getAsString();
                if (expression == null) return new ValueOrExpr(0.0, null);
                AnimationExpression expr = AnimationExpression.compile(expression);
                // When an expression is present the numeric value is left at 0.0, so the parse
                // methods' negation only changes its sign to -0.0.
                if (expr != null) return new ValueOrExpr(0.0, expr);
                return new ValueOrExpr(Double.parseDouble(expression), null);
            }
        } catch (Exception ignored) {
        }
        return new ValueOrExpr(0.0, null);
    }

    /**
     * Holds either a number or an expression for one component; expr is null when the value is a
     * plain number.
     */
    private record ValueOrExpr(double value, AnimationExpression expr) {}

    /**
     * Pairs the numeric vector with its per-component expressions.
     */
    private record ParsedVec3(Vector3f value, VectorExpression expression) {}

    private static AnimationExpression negate(AnimationExpression expr) {
        return AnimationExpression.negated(expr);
    }

    /**
     * Each timeline key is a time in seconds. A key that is not a number falls back to time 0
     * through parseTime.
     */
    private static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null || !animData.has("timeline")) return;
        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> e : timeline.entrySet()) {
            float time = parseTime(e.getKey());
            collectTimelineEffects(clip, time, e.getValue());
        }
    }

    /**
     * Walks the element and turns each string found into effects at the same time. Arrays and
     * object values are searched recursively, and object keys are ignored.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;
            // A string holding several effects is split on ";". Pieces are trimmed, empty ones are
            // skipped, and the rest are lower-cased. For example, "a; B ;" adds "a" and "b".
            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                clip.addTimelineEffect(time, trimmed.toLowerCase(Locale.ROOT));
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                collectTimelineEffects(clip, time, e.getValue());
            }
        }
    }

    /**
     * A null, empty or non-numeric key gives 0.0, so such entries are treated as starting at the
     * beginning of the clip.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty()) return 0.0f;
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0.0f;
        }
    }
}

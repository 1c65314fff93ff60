/*
 * Saves and restores hand-tuned transform values, held in static fields of PunchyDebug, as JSON
 * files under config/punchy in the game directory. Saving snapshots five groups (global, right and
 * left arm, right and left item) into one pretty-printed object, and loading parses a file and
 * writes each group's floats back into those fields. A bundled resource can be copied out to
 * become the default file, which loadDefaultToDebug reads; saveSession writes a separate session
 * file. Each public method catches its own I/O or parse exceptions, so callers get no result or
 * error signal.
 */
package punchy.client.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.util.ResourceLocationCompat;

public class PunchyTuningIO {
    /**
     * Pretty printing makes the saved files indented and multi-line so they can be edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Copies the bundled punchy:tuning/default.json byte for byte to getDefaultPath(), replacing
     * any existing file; a null manager makes this a no-op.
     */
    public static void writeDefaultFromResources(ResourceManager resourceManager) {
        if (resourceManager == null) {
            return;
        }
        ResourceLocation id = ResourceLocationCompat.fromNamespaceAndPath("punchy", "tuning/default.json");
        // The stream comes from m_215507_ on the resource that m_215593_ returns, and
        // try-with-resources closes it even when the copy fails.
        try (InputStream in = resourceManager.m_215593_(id).m_215507_()) {
            byte[] data = in.readAllBytes();
            Path path = getDefaultPath();
            // Files.write does not create missing parent folders, so config/punchy must exist
            // first.
            Files.createDirectories(path.getParent());
            Files.write(path, data);
        }
        catch (IOException e) {
        }
    }

    /**
     * Captures the current PunchyDebug values into the session file, overwriting it; nothing in
     * this class reads that file back.
     */
    public static void saveSession() {
        try {
            writeJson(getSessionPath(), buildJson());
        }
        catch (IOException ignored) {
        }
    }

    public static void loadDefaultToDebug() {
        Path path = getDefaultPath();
        // With no default file yet, every PunchyDebug field keeps its current value.
        if (!Files.exists(path)) {
            return;
        }
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            // getAsJsonObject throws when the top-level value is not an object, for example a bare
            // array, and the catch below then leaves all fields unchanged.
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(content).getAsJsonObject();
            applyJson(root);
        }
        catch (Exception e) {
        }
    }

    /**
     * Both paths are resolved afresh from the game directory on every call.
     */
    public static Path getSessionPath() {
        return getGameDir().resolve("config").resolve("punchy").resolve("punchy_tuning_session.json");
    }

    public static Path getDefaultPath() {
        return getGameDir().resolve("config").resolve("punchy").resolve("punchy_tuning_default.json");
    }

    private static Path getGameDir() {
        // m_91087_ and its field f_91069_ are used as they stand to reach the game directory as a
        // File, converted here to a Path.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91069_.toPath();
    }

    private static void writeJson(Path path, com.google.gson.JsonObject obj) throws IOException {
        Files.createDirectories(path.getParent());
        // The text is encoded explicitly as UTF-8 so it matches the charset loadDefaultToDebug
        // reads with.
        byte[] data = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        Files.write(path, data);
    }

    /**
     * Sections are applied in this order; an absent key yields null and is skipped, but a key
     * holding a non-object makes getAsJsonObject throw, so the sections after it are not applied
     * while those before it stay applied.
     */
    private static void applyJson(com.google.gson.JsonObject root) {
        if (root == null) {
            return;
        }
        applySection(root.getAsJsonObject("global"), Section.GLOBAL);
        applySection(root.getAsJsonObject("arm_right"), Section.ARM_RIGHT);
        applySection(root.getAsJsonObject("arm_left"), Section.ARM_LEFT);
        applySection(root.getAsJsonObject("item_right"), Section.ITEM_RIGHT);
        applySection(root.getAsJsonObject("item_left"), Section.ITEM_LEFT);
    }

    /**
     * Within a present section every key is read, and missing or unreadable keys take the fallback
     * rather than the field's current value: {"pos_x": 2} sets position 2,0,0, rotation 0,0,0 and
     * scale 1.
     */
    private static void applySection(com.google.gson.JsonObject obj, Section section) {
        if (obj == null) {
            return;
        }
        float posX = getFloat(obj, "pos_x", 0.0F);
        float posY = getFloat(obj, "pos_y", 0.0F);
        float posZ = getFloat(obj, "pos_z", 0.0F);
        float rotX = getFloat(obj, "rot_x", 0.0F);
        float rotY = getFloat(obj, "rot_y", 0.0F);
        float rotZ = getFloat(obj, "rot_z", 0.0F);
        // A single scale value fans out to the X, Y and Z fields of the arm and item groups.
        float scale = getFloat(obj, "scale", 1.0F);
        // Pivots are read for every section but only the two item cases store them.
        float pivotX = getFloat(obj, "pivot_x", 0.0F);
        float pivotY = getFloat(obj, "pivot_y", 0.0F);
        float pivotZ = getFloat(obj, "pivot_z", 0.0F);

        switch (section) {
            case GLOBAL:
                PunchyDebug.POS_X = posX;
                PunchyDebug.POS_Y = posY;
                PunchyDebug.POS_Z = posZ;
                PunchyDebug.ROT_X = rotX;
                PunchyDebug.ROT_Y = rotY;
                PunchyDebug.ROT_Z = rotZ;
                PunchyDebug.SCALE = scale;
                break;
            case ARM_RIGHT:
                PunchyDebug.ARM_R_POS_X = posX;
                PunchyDebug.ARM_R_POS_Y = posY;
                PunchyDebug.ARM_R_POS_Z = posZ;
                PunchyDebug.ARM_R_ROT_X = rotX;
                PunchyDebug.ARM_R_ROT_Y = rotY;
                PunchyDebug.ARM_R_ROT_Z = rotZ;
                PunchyDebug.ARM_R_SCALE_X = scale;
                PunchyDebug.ARM_R_SCALE_Y = scale;
                PunchyDebug.ARM_R_SCALE_Z = scale;
                break;
            case ARM_LEFT:
                PunchyDebug.ARM_L_POS_X = posX;
                PunchyDebug.ARM_L_POS_Y = posY;
                PunchyDebug.ARM_L_POS_Z = posZ;
                PunchyDebug.ARM_L_ROT_X = rotX;
                PunchyDebug.ARM_L_ROT_Y = rotY;
                PunchyDebug.ARM_L_ROT_Z = rotZ;
                PunchyDebug.ARM_L_SCALE_X = scale;
                PunchyDebug.ARM_L_SCALE_Y = scale;
                PunchyDebug.ARM_L_SCALE_Z = scale;
                break;
            case ITEM_RIGHT:
                PunchyDebug.ITEM_R_POS_X = posX;
                PunchyDebug.ITEM_R_POS_Y = posY;
                PunchyDebug.ITEM_R_POS_Z = posZ;
                PunchyDebug.ITEM_R_ROT_X = rotX;
                PunchyDebug.ITEM_R_ROT_Y = rotY;
                PunchyDebug.ITEM_R_ROT_Z = rotZ;
                PunchyDebug.ITEM_R_SCALE_X = scale;
                PunchyDebug.ITEM_R_SCALE_Y = scale;
                PunchyDebug.ITEM_R_SCALE_Z = scale;
                PunchyDebug.ITEM_R_PIVOT_X = pivotX;
                PunchyDebug.ITEM_R_PIVOT_Y = pivotY;
                PunchyDebug.ITEM_R_PIVOT_Z = pivotZ;
                break;
            case ITEM_LEFT:
                PunchyDebug.ITEM_L_POS_X = posX;
                PunchyDebug.ITEM_L_POS_Y = posY;
                PunchyDebug.ITEM_L_POS_Z = posZ;
                PunchyDebug.ITEM_L_ROT_X = rotX;
                PunchyDebug.ITEM_L_ROT_Y = rotY;
                PunchyDebug.ITEM_L_ROT_Z = rotZ;
                PunchyDebug.ITEM_L_SCALE_X = scale;
                PunchyDebug.ITEM_L_SCALE_Y = scale;
                PunchyDebug.ITEM_L_SCALE_Z = scale;
                PunchyDebug.ITEM_L_PIVOT_X = pivotX;
                PunchyDebug.ITEM_L_PIVOT_Y = pivotY;
                PunchyDebug.ITEM_L_PIVOT_Z = pivotZ;
                break;
            // All five Section values have cases above, so this branch is not reached.
            default:
                break;
        }
    }

    /**
     * Returns the fallback for a missing key and also for any value getAsFloat rejects: "scale":
     * "abc" or a JSON null gives the fallback, while the numeric string "2" parses to 2.0.
     */
    private static float getFloat(com.google.gson.JsonObject obj, String key, float fallback) {
        try {
            if (!obj.has(key)) {
                return fallback;
            }
            return obj.get(key).getAsFloat();
        }
        catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Uses the same five section keys that applyJson reads, so a saved file can be loaded back
     * through the same path.
     */
    private static com.google.gson.JsonObject buildJson() {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.add("global", globalSection());
        root.add("arm_right", armSection(true));
        root.add("arm_left", armSection(false));
        root.add("item_right", itemSection(true));
        root.add("item_left", itemSection(false));
        return root;
    }

    private static com.google.gson.JsonObject globalSection() {
        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
        obj.addProperty("pos_x", PunchyDebug.POS_X);
        obj.addProperty("pos_y", PunchyDebug.POS_Y);
        obj.addProperty("pos_z", PunchyDebug.POS_Z);
        obj.addProperty("rot_x", PunchyDebug.ROT_X);
        obj.addProperty("rot_y", PunchyDebug.ROT_Y);
        obj.addProperty("rot_z", PunchyDebug.ROT_Z);
        obj.addProperty("scale", PunchyDebug.SCALE);
        return obj;
    }

    /**
     * Only the X scale is written as "scale"; with X at 1.2 and Y at 0.8, a save and reload sets
     * all three axes to 1.2.
     */
    private static com.google.gson.JsonObject armSection(boolean right) {
        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
        if (right) {
            obj.addProperty("pos_x", PunchyDebug.ARM_R_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ARM_R_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ARM_R_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ARM_R_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ARM_R_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ARM_R_ROT_Z);
            obj.addProperty("scale", PunchyDebug.ARM_R_SCALE_X);
        } else {
            obj.addProperty("pos_x", PunchyDebug.ARM_L_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ARM_L_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ARM_L_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ARM_L_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ARM_L_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ARM_L_ROT_Z);
            obj.addProperty("scale", PunchyDebug.ARM_L_SCALE_X);
        }
        return obj;
    }

    /**
     * Item sections add the three pivot values that arm and global sections leave out.
     */
    private static com.google.gson.JsonObject itemSection(boolean right) {
        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
        if (right) {
            obj.addProperty("pos_x", PunchyDebug.ITEM_R_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ITEM_R_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ITEM_R_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ITEM_R_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ITEM_R_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ITEM_R_ROT_Z);
            obj.addProperty("scale", PunchyDebug.ITEM_R_SCALE_X);
            obj.addProperty("pivot_x", PunchyDebug.ITEM_R_PIVOT_X);
            obj.addProperty("pivot_y", PunchyDebug.ITEM_R_PIVOT_Y);
            obj.addProperty("pivot_z", PunchyDebug.ITEM_R_PIVOT_Z);
        } else {
            obj.addProperty("pos_x", PunchyDebug.ITEM_L_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ITEM_L_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ITEM_L_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ITEM_L_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ITEM_L_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ITEM_L_ROT_Z);
            obj.addProperty("scale", PunchyDebug.ITEM_L_SCALE_X);
            obj.addProperty("pivot_x", PunchyDebug.ITEM_L_PIVOT_X);
            obj.addProperty("pivot_y", PunchyDebug.ITEM_L_PIVOT_Y);
            obj.addProperty("pivot_z", PunchyDebug.ITEM_L_PIVOT_Z);
        }
        return obj;
    }

    /**
     * Picks which group of PunchyDebug fields applySection writes into.
     */
    private enum Section {
        GLOBAL,
        ARM_RIGHT,
        ARM_LEFT,
        ITEM_RIGHT,
        ITEM_LEFT
    }
}

/*
 * Loads a Bedrock geo.json through the client resource manager and rebuilds its bones as a vanilla
 * ModelPart tree. It publishes each bone's baked part, and its Bedrock pivot relative to its
 * parent, in two static maps. Only the first geometry entry is read. A first pass collects every
 * absolute pivot, and a second converts pivots, rotations and cubes into PartDefinitions with Y
 * flipped. The mesh is then baked at a fixed 64 by 64 texture size, and each named part is fetched
 * by walking its parent path. Any exception ends the load silently, leaving the maps as far as
 * they had got.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * 简单的Bedrock几何模型加载器（1人称版本）
 *
 * 功能：读取 Bedrock geo.json（punchy:geo/player.geo.json），创建MC原生ModelPart
 * 骨骼：camera_animation, camera, body, right_arm, left_arm, item_right, item_left,
 * itemgrip_right/itemgrip_left（或 item_grip_right/item_grip_left）
 */
public class SimpleBedrockGeo {
    
    /** 第一人称 ModelPart 映射：bone name → ModelPart */
    public static Map<String, ModelPart> loadedParts = new HashMap<>();
    /** Bedrock 局部pivot（相对父骨骼pivot，未翻转）：bone name → pivot */
    public static Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();
    
    /**
     * 加载 geo.json 并创建 ModelPart
     */
    public static void load(ResourceLocation geoId) {
        // 使用 ResourceManager 读取 geo.json
        
        try {
            // 获取ResourceManager
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            net.minecraft.server.packs.resources.ResourceManager rm = mc.m_91098_();
            
            // 读取geo.json文件
            net.minecraft.server.packs.resources.Resource resource = rm.m_215593_(geoId);
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(resource.m_215507_())) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            
            // 解析 Bedrock 格式
            JsonArray geos = json.getAsJsonArray("minecraft:geometry");
            // A missing or empty geometry array returns before either static map is touched.
            if (geos == null || geos.isEmpty()) return;
            
            JsonObject geo = geos.get(0).getAsJsonObject();
            JsonArray bones = geo.getAsJsonArray("bones");
            if (bones == null) return;
            
            // 创建 ModelPart 定义
            net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
            net.minecraft.client.model.geom.builders.PartDefinition root = mesh.m_171576_();
            
            Map<String, net.minecraft.client.model.geom.builders.PartDefinition> definitions = new HashMap<>();
            Map<String, float[]> pivotByName = new HashMap<>();
            // 实际挂载的父骨骼（父骨骼尚未定义时挂在root上 → null）
            Map<String, String> attachedParent = new HashMap<>();
            // Local pivots are cleared here but loadedParts only after baking, so a failure in
            // between leaves the old parts beside new or partial pivots.
            bedrockLocalPivots.clear();
            
            // 第一遍：先记录所有骨骼的pivot
            for (JsonElement boneEl : bones) {
                // Pivots are gathered before any part is built, so a child can find its parent's
                // pivot even when the parent comes later in the array.
                JsonObject bone = boneEl.getAsJsonObject();
                String name = bone.get("name").getAsString();
                pivotByName.put(name, readVec3(bone, "pivot"));
            }
            
            // 第二遍：构建 Definition 树
            for (JsonElement boneEl : bones) {
                JsonObject bone = boneEl.getAsJsonObject();
                String name = bone.get("name").getAsString();
                String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
                
                // 获取pivot（绝对坐标）和rotation
                float[] pivot = pivotByName.get(name);
                // A bone with no pivot reads as zero; a bone with no name throws in the first
                // pass.
                float px = pivot[0], py = pivot[1], pz = pivot[2];
                float[] rotation = readVec3(bone, "rotation");
                
                // 父骨骼的pivot（必须原始坐标）
                float[] pPivot = parentName != null ? pivotByName.get(parentName) : null;
                
                // 计算相对于父骨骼的局部pivot
                float localX = px, localY = py, localZ = pz;
                // Example: pivot [0,24,0] under a parent at [0,12,0] gives local [0,12,0]; a
                // parent name not in the file leaves the absolute pivot.
                if (pPivot != null) {
                    localX = px - pPivot[0];
                    localY = py - pPivot[1];
                    localZ = pz - pPivot[2];
                }
                // 保存局部pivot
                bedrockLocalPivots.put(name, new Vector3f(localX, localY, localZ));
                
                // 创建CubeListBuilder
                net.minecraft.client.model.geom.builders.CubeListBuilder cubes = net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_();
                
                // 如果有cubes，添加它们
                if (bone.has("cubes")) {
                    for (JsonElement cubeEl : bone.getAsJsonArray("cubes")) {
                        JsonObject cube = cubeEl.getAsJsonObject();
                        
                        JsonArray origin = cube.getAsJsonArray("origin");
                        JsonArray size = cube.getAsJsonArray("size");
                        JsonArray uv = cube.getAsJsonArray("uv");
                        
                        // origin是Bedrock绝对坐标
                        float ox = origin.get(0).getAsFloat();
                        float oy = origin.get(1).getAsFloat();
                        float oz = origin.get(2).getAsFloat();
                        float sx = size.get(0).getAsFloat();  // size不翻转（尺寸值本身不变）
                        float sy = size.get(1).getAsFloat();
                        float sz = size.get(2).getAsFloat();
                        int u = uv.get(0).getAsInt();
                        // u and v are read as whole numbers. Example: pivot [0,24,0], origin
                        // [-4,12,-2] and size [8,12,4] give a box at (-4, 0, -2), so Bedrock's top
                        // edge at 24 becomes MC y 0 at the pivot.
                        int v = uv.get(1).getAsInt();
                        
                        // 计算MC box坐标（三轴都减pivot，Y翻转）
                        // MC模型Y+向下，Bedrock Y+向上，因此Y需翻转
                        cubes.m_171514_(u, v)
                             .m_171481_(ox - px, py - (oy + sy), oz - pz, sx, sy, sz);
                    }
                }
                
                // 确定父 PartDefinition
                net.minecraft.client.model.geom.builders.PartDefinition parentDef = parentName != null ? definitions.get(parentName) : null;
                
                // Y翻转：abs_mc_y = 28 - bedrock_pivot_y
                float renderPX = px;
                // Root bones use 28 minus the Bedrock pivot Y, so a pivot at 24 sits at MC y 4.
                float renderPY = 28.0f - py;
                float renderPZ = pz;
                
                // 子骨骼：改为相对父骨骼pivot的偏移
                if (pPivot != null) {
                    // X差值
                    renderPX = px - pPivot[0];
                    // Y翻转：子局部Y = (28 - py) - (28 - parent_py)
                    renderPY = pPivot[1] - py;
                    // Z差值
                    renderPZ = pPivot[2] - pz;
                }
                
                // Z is negated after either branch. A root at z 3 ends at -3; a child at z 5 under
                // a parent at z 2 gives 2-5=-3, then 3. X is not mirrored.
                renderPZ = -renderPZ;
                // Rotations are converted from degrees as written, with no sign change for the
                // flipped axes.
                float radX = (float)Math.toRadians(rotation[0]);
                float radY = (float)Math.toRadians(rotation[1]);
                float radZ = (float)Math.toRadians(rotation[2]);
                
                // 创建 PartDefinition（父骨骼尚未定义时挂在root上）
                net.minecraft.client.model.geom.builders.PartDefinition partDef = (parentDef != null ? parentDef : root).m_171599_(name, cubes,
                    net.minecraft.client.model.geom.PartPose.m_171423_(renderPX, renderPY, renderPZ, radX, radY, radZ));
                
                definitions.put(name, partDef);
                // Records the parent actually used, or null for root, so the path walk below
                // follows the baked tree even when the declared parent was not yet defined.
                attachedParent.put(name, parentDef != null ? parentName : null);
            }
            
            // 创建最终的 ModelPart
            ModelPart rootPart = net.minecraft.client.model.geom.builders.LayerDefinition
                .m_171565_(mesh, 64, 64).m_171564_();
            
            // 沿父子路径从root ModelPart中取出所有命名的 ModelPart 到 loadedParts
            loadedParts.clear();
            for (String name : definitions.keySet()) {
                List<String> path = new ArrayList<>();
                // Builds the path root-first by prepending while following attachedParent; for
                // example, item_right under right_arm under body yields [body, right_arm,
                // item_right].
                for (String current = name; current != null; current = attachedParent.get(current)) {
                    path.add(0, current);
                }
                ModelPart part = rootPart;
                for (String child : path) {
                    part = part.m_171324_(child);
                }
                loadedParts.put(name, part);
            }
            
        } catch (Exception e) {
            // 忽略加载错误
        }
    }
    
    private static float[] readVec3(JsonObject bone, String key) {
        // A missing key yields zeros; an array shorter than three throws, which load catches.
        if (!bone.has(key)) return new float[]{0, 0, 0};
        JsonArray arr = bone.getAsJsonArray(key);
        return new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat()};
    }
    
}

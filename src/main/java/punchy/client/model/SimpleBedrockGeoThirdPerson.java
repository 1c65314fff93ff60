/*
 * Reads a Bedrock geometry JSON through the client resource manager, rebuilds its bones as a
 * native ModelPart tree, and publishes the result in four static maps that other code reads. load
 * makes two passes over the bones. The first pass records every parent and pivot. The second
 * builds PartDefinitions whose cubes and poses are converted to model space with Y flipped. After
 * baking the mesh, load finds each bone's ModelPart by name through findChildRecursive and
 * getChildren. buildRestWorldMatrix then composes each bone's pose with its ancestors' poses to
 * get rest-pose world matrices. All state is static and is refilled by each load.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 简单的Bedrock几何模型加载器（3人称版本）
 *
 * 功能：读取 Bedrock geo.json，创建MC原生ModelPart
 */
public class SimpleBedrockGeoThirdPerson {
    
    /** 第三人称 ModelPart 映射：bone name → ModelPart */
    public static Map<String, ModelPart> loadedParts = new HashMap<>();
    /**
     * Each bone's Bedrock pivot minus its parent's pivot, in Bedrock axes without the Y flip;
     * bones without a parent keep their absolute pivot.
     */
    public static Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();
    /**
     * Holds only bones that have a "parent" key, so root bones are absent; buildRestWorldMatrix
     * relies on that absence to stop climbing.
     */
    public static Map<String, String> parentByName = new HashMap<>();
    /**
     * For each baked bone, the product of its ancestors' local pose matrices and its own, keyed by
     * bone name.
     */
    public static Map<String, Matrix4f> restWorldByName = new HashMap<>();
    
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
            // The reader is closed by try-with-resources; any exception from lookup or parsing
            // lands in the outer catch before any map has been cleared, so the previous load's
            // data stays.
            try (InputStreamReader reader = new InputStreamReader(resource.m_215507_())) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            
            // 解析 Bedrock 格式
            JsonArray geos = json.getAsJsonArray("minecraft:geometry");
            // A missing or empty geometry array returns before any map is touched.
            if (geos == null || geos.isEmpty()) return;
            
            // Only the first geometry entry is used; any others are ignored.
            JsonObject geo = geos.get(0).getAsJsonObject();
            JsonArray bones = geo.getAsJsonArray("bones");
            if (bones == null) return;
            
            // 创建 ModelPart 定义
            net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
            net.minecraft.client.model.geom.builders.PartDefinition root = mesh.m_171576_();
            
            Map<String, net.minecraft.client.model.geom.builders.PartDefinition> definitions = new HashMap<>();
            Map<String, float[]> pivotByName = new HashMap<>();
            // pivotByName is local to this call, while these two shared maps are emptied here so
            // the passes below refill them.
            bedrockLocalPivots.clear();
            parentByName.clear();
            
            // 第一遍：先记录所有骨骼的父子关系和pivot
            for (JsonElement boneEl : bones) {
                // This pass must finish before the second one, so that pivotByName knows every
                // bone and a child listed before its parent can still find the parent's pivot. A
                // bone without "pivot" is recorded as (0,0,0), and a later bone with the same name
                // overwrites an earlier one.
                JsonObject bone = boneEl.getAsJsonObject();
                String name = bone.get("name").getAsString();
                
                // 记录父子关系
                if (bone.has("parent")) {
                    String parent = bone.get("parent").getAsString();
                    parentByName.put(name, parent);
                }
                
                // 保存骨骼的pivot
                float px = 0, py = 0, pz = 0;
                if (bone.has("pivot")) {
                    JsonArray pivot = bone.getAsJsonArray("pivot");
                    px = pivot.get(0).getAsFloat();
                    py = pivot.get(1).getAsFloat();
                    pz = pivot.get(2).getAsFloat();
                }
                pivotByName.put(name, new float[]{px, py, pz});
            }
            
            // 第二遍：构建 Definition 树
            for (JsonElement boneEl : bones) {
                JsonObject bone = boneEl.getAsJsonObject();
                String name = bone.get("name").getAsString();
                String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
                
                // 获取pivot（绝对坐标）
                float px = 0, py = 0, pz = 0;
                if (bone.has("pivot")) {
                    JsonArray pivot = bone.getAsJsonArray("pivot");
                    px = pivot.get(0).getAsFloat();
                    py = pivot.get(1).getAsFloat();
                    pz = pivot.get(2).getAsFloat();
                }
                
                // 获取rotation
                float rx = 0, ry = 0, rz = 0;
                if (bone.has("rotation")) {
                    JsonArray rotation = bone.getAsJsonArray("rotation");
                    rx = rotation.get(0).getAsFloat();
                    ry = rotation.get(1).getAsFloat();
                    rz = rotation.get(2).getAsFloat();
                }

                // 计算相对于父骨骼的局部pivot
                float localX = px, localY = py, localZ = pz;
                // Example: child pivot (5,22,2) with parent pivot (0,24,0) stores local (5,-2,2);
                // if the parent name matches no bone, the absolute pivot is kept.
                if (parentName != null) {
                    float[] pPivot = pivotByName.get(parentName);
                    if (pPivot != null) {
                        localX = px - pPivot[0];
                        localY = py - pPivot[1];
                        localZ = pz - pPivot[2];
                    }
                }
                // 保存局部pivot
                bedrockLocalPivots.put(name, new Vector3f(localX, localY, localZ));
                
                // 创建CubeListBuilder
                net.minecraft.client.model.geom.builders.CubeListBuilder cubes = net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_();
                
                // 如果有cubes，添加它们
                if (bone.has("cubes")) {
                    JsonArray cubesArray = bone.getAsJsonArray("cubes");
                    for (JsonElement cubeEl : cubesArray) {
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
                        int v = uv.get(1).getAsInt();
                        
                        // 计算MC box坐标（三轴都减pivot，Y翻转）
                        // mc_x = ox - px, mc_y = py - (oy + sy), mc_z = oz - pz
                        // MC模型Y+向下，Bedrock Y+向上，因此Y需翻转
                        float mcBoxX = ox - px;
                        // Example: pivot y 24, origin y 12, size y 12 gives mcBoxY = 24 - 24 = 0,
                        // so the box extends 12 units from there in model space; origin x -4 with
                        // pivot x 0 gives mcBoxX -4.
                        float mcBoxY = py - (oy + sy);  // Y翻转：py - (oy+sy)
                        float mcBoxZ = oz - pz;
                        
                        // The uv pair is set before each box is added. A cube lacking origin, size
                        // or uv throws here, and the outer catch ends the whole load.
                        cubes.m_171514_(u, v)
                             .m_171481_(mcBoxX, mcBoxY, mcBoxZ, sx, sy, sz);
                    }
                }
                
                // 确定父 PartDefinition
                net.minecraft.client.model.geom.builders.PartDefinition parentDef = null;
                // definitions holds only bones already processed in this pass, so a child listed
                // before its parent, or one naming an unknown parent, gets null here and is
                // attached to root below.
                if (parentName != null) {
                    parentDef = definitions.get(parentName);
                } else {
                    parentDef = root;
                }
                
                if (parentDef == null) parentDef = root;
                
                // Y翻转：abs_mc_y = 28 - bedrock_pivot_y
                float renderPY = 28.0f - py;
                float renderPX = px;
                float renderPZ = pz;
                
                // 子骨骼：改为相对父骨骼pivot的偏移
                if (parentName != null) {
                    // 查找父骨骼的pivot（必须原始坐标）
                    JsonObject pBone = null;
                    // Linear search for the first bone named parentName, to read its raw pivot. If
                    // the parent is not found or has no "pivot" key, the absolute values above
                    // stay.
                    for (JsonElement el : bones) {
                        if (el.getAsJsonObject().get("name").getAsString().equals(parentName)) {
                            pBone = el.getAsJsonObject();
                            break;
                        }
                    }
                    if (pBone != null && pBone.has("pivot")) {
                        JsonArray pPivot = pBone.getAsJsonArray("pivot");
                        // X差值
                        renderPX = px - pPivot.get(0).getAsFloat();
                        // Y翻转：子局部Y = (28 - py) - (28 - parent_py)
                        renderPY = pPivot.get(1).getAsFloat() - py;
                        // Z差值
                        renderPZ = pPivot.get(2).getAsFloat() - pz;
                    }
                }
                
                // The negation applies to roots and children alike. A root with pz 3 ends at -3,
                // and the child example above goes from -2 to 2.
                renderPZ = -renderPZ;
                // Rotations are read as degrees and only converted to radians; no axis has its
                // sign changed.
                float radX = (float)Math.toRadians(rx);
                float radY = (float)Math.toRadians(ry);
                float radZ = (float)Math.toRadians(rz);
                
                // 创建 PartDefinition
                net.minecraft.client.model.geom.builders.PartDefinition partDef = parentDef.m_171599_(name, cubes, 
                    net.minecraft.client.model.geom.PartPose.m_171423_(renderPX, renderPY, renderPZ, radX, radY, radZ));
                
                // Recorded so that later bones naming this one as parent nest under its
                // PartDefinition.
                definitions.put(name, partDef);
            }
            
            // 创建最终的 ModelPart
            net.minecraft.client.model.geom.ModelPart rootPart = net.minecraft.client.model.geom.builders.LayerDefinition
                .m_171565_(mesh, 64, 64).m_171564_();
            
            // 从root ModelPart中提取所有命名的 ModelPart 到 loadedParts
            loadedParts.clear();
            // Both output maps are emptied only after the mesh has baked, just before they are
            // refilled from the new tree.
            restWorldByName.clear();
            for (JsonElement boneEl : bones) {
                JsonObject bone = boneEl.getAsJsonObject();
                String name = bone.get("name").getAsString();
                try {
                    // Each JSON bone name is searched across the whole baked tree. Misses and
                    // lookups that throw are skipped, so loadedParts can hold fewer entries than
                    // the JSON has bones.
                    net.minecraft.client.model.geom.ModelPart part = findChildRecursive(rootPart, name);
                    if (part == null) continue;
                    loadedParts.put(name, part);
                } catch (Exception e) {
                    // 忽略不存在的
                }
            }

            for (String boneName : loadedParts.keySet()) {
                // A fresh visiting set per bone keeps cycle detection for one bone from blocking
                // another bone's ancestors.
                Matrix4f world = buildRestWorldMatrix(boneName, new HashSet<>());
                if (world != null) restWorldByName.put(boneName, world);
            }
            
        } catch (Exception e) {
            // 忽略加载错误
        }
    }
    
    /**
     * Depth-first search for a part by name. At each node, m_171324_(name) is tried first and any
     * Throwable from it is ignored. The search then scans the node's child map from getChildren
     * for an exact key, then recurses into each child in map iteration order and returns the first
     * hit. A null root or name, or a node with no children, yields null.
     */
    private static net.minecraft.client.model.geom.ModelPart findChildRecursive(net.minecraft.client.model.geom.ModelPart root, String name) {
        if (root == null || name == null) return null;
        // 优先走官方获取方式（若可用）
        try {
            net.minecraft.client.model.geom.ModelPart direct = root.m_171324_(name);
            if (direct != null) return direct;
        } catch (Throwable ignored) {
        }
        Map<String, net.minecraft.client.model.geom.ModelPart> children = getChildren(root);
        if (children == null || children.isEmpty()) return null;
        // 直属子里查
        for (Map.Entry<String, net.minecraft.client.model.geom.ModelPart> e : children.entrySet()) {
            String k = e.getKey();
            if (k != null && k.equals(name)) return e.getValue();
        }
        for (net.minecraft.client.model.geom.ModelPart child : children.values()) {
            net.minecraft.client.model.geom.ModelPart found = findChildRecursive(child, name);
            if (found != null) return found;
        }
        return null;
    }
    
    /**
     * Walks from the runtime class up through its superclasses, stopping before Object. It returns
     * the value of the first declared Map-typed field that reflection reports and whose value is a
     * Map, cast unchecked to a name-to-part map. It returns null if none is found.
     */
    private static Map<String, net.minecraft.client.model.geom.ModelPart> getChildren(net.minecraft.client.model.geom.ModelPart part) {
        Class<?> c = part.getClass();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(part);
                    // A null field value fails instanceof, so the scan moves on to the next field.
                    if (v instanceof Map<?, ?> map) {
                        return (Map<String, net.minecraft.client.model.geom.ModelPart>) map;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds a bone's rest world matrix as the parent's world matrix times the bone's local
     * translate, rotate and scale matrix, recursing up parentByName. The visiting set stops
     * cycles: a bone already seen returns null, and the caller then falls back to its local matrix
     * alone.
     */
    private static Matrix4f buildRestWorldMatrix(String boneName, Set<String> visiting) {
        if (boneName == null || visiting.contains(boneName)) return null;
        visiting.add(boneName);

        net.minecraft.client.model.geom.ModelPart part = loadedParts.get(boneName);
        // A bone that is not in loadedParts yields null, so its children end with only their local
        // matrix.
        if (part == null) return null;

        // Bone restMatrix: T * Rz * Ry * Rx * S
        Matrix4f local = new Matrix4f()
                .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZ(part.f_104205_)
                .rotateY(part.f_104204_)
                .rotateX(part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);

        String parent = parentByName.get(boneName);
        if (parent == null) return local;

        Matrix4f parentWorld = buildRestWorldMatrix(parent, visiting);
        if (parentWorld == null) return local;

        // JOML's mul(right, dest) writes parentWorld × local into a new matrix and leaves
        // parentWorld unchanged. Example: with no rotation and unit scale, a root translation of
        // (0,4,0) and a child translation of (5,2,2) give a world translation of (5,6,2).
        return parentWorld.mul(local, new Matrix4f());
    }
    
}

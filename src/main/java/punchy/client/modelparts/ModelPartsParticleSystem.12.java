package punchy.client.modelparts;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.mixin.client.accessor.ModelPartAccessor;

public final class ModelPartsParticleSystem {

  // Emission 0..15 maps linearly to 0..1; anything above is capped at full intensity.
  private static float emissionToBaseIntensity(int emission) {
    if (emission <= 0) {
      return 0.0F;
    }
    if (emission <= 15) {
      return emission / 15.0F;
    }
    return 1.0F;
  }

  // Emission beyond 15 (up to 100) adds extra glow in the 0..1 range.
  private static float emissionToExtraGlow(int emission) {
    if (emission <= 15) {
      return 0.0F;
    }
    return Math.min(1.0F, (emission - 15) / 85.0F);
  }

  // Averages the lengths of the three basis vectors as an approximate uniform scale.
  private static float estimateUniformScale(Matrix4f matrix) {
    if (matrix == null) {
      return 1.0F;
    }
    Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
    Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
    Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
    float sx = x.length();
    float sy = y.length();
    float sz = z.length();
    return Math.max(0.0001F, (sx + sy + sz) / 3.0F);
  }

  private static String resolveRenderBoneName(Map<String, Matrix4f> renderBoneTransforms, String requested, HumanoidArm arm) {
    if (renderBoneTransforms == null || renderBoneTransforms.isEmpty()) {
      return null;
    }
    if (requested == null || requested.isBlank()) {
      return null;
    }
    if (renderBoneTransforms.containsKey(requested)) {
      return requested;
    }
    String lowered = requested.toLowerCase(Locale.ROOT);
    for (String key : renderBoneTransforms.keySet()) {
      if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
        return key;
      }
    }
    if (lowered.contains("grip")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : renderBoneTransforms.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("grip") && n.contains(side)) {
          return key;
        }
      }
    }
    if (lowered.contains("item")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : renderBoneTransforms.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("item") && n.contains(side)) {
          return key;
        }
      }
    }
    return null;
  }

  private static String resolveBoneName(Map<String, ModelPart> parts, String requested, HumanoidArm arm) {
    if (requested == null || requested.isBlank()) {
      return null;
    }
    if (parts.containsKey(requested)) {
      return requested;
    }
    String lowered = requested.toLowerCase(Locale.ROOT);
    for (String key : parts.keySet()) {
      if (key != null && key.toLowerCase(Locale.ROOT).equals(lowered)) {
        return key;
      }
    }
    if (lowered.contains("grip")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : parts.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("grip") && n.contains(side)) {
          return key;
        }
      }
    }
    if (lowered.contains("item")) {
      String side = arm == HumanoidArm.RIGHT ? "right" : "left";
      for (String key : parts.keySet()) {
        String n = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (n.contains("item") && n.contains(side)) {
          return key;
        }
      }
    }
    return null;
  }

  private static Matrix4f computeBoneWorld(Map<String, ModelPart> parts, String boneName) {
    if (parts == null || boneName == null) {
      return null;
    }
    IdentityHashMap<ModelPart, String> reverse = new IdentityHashMap<>();
    for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      reverse.put(entry.getValue(), entry.getKey());
    }
    // Rebuild the parent/child hierarchy, matching children by name or by part identity.
    HashMap<String, String> parentByChild = new HashMap<>();
    for (Map.Entry entry : parts.entrySet()) {
      String parentName = (String)entry.getKey();
      ModelPart parentPart = (ModelPart)entry.getValue();
      if (parentPart == null || !(parentPart instanceof ModelPartAccessor)) {
        continue;
      }
      ModelPartAccessor accessor = (ModelPartAccessor)parentPart;
      Iterator childIter = accessor.punchy$getChildren().entrySet().iterator();
      while (childIter.hasNext()) {
        Map.Entry child = (Map.Entry)childIter.next();
        String childName = (String)child.getKey();
        String byIdentity;
        if (!parts.containsKey(childName) && (byIdentity = reverse.get(child.getValue())) != null) {
          childName = byIdentity;
        }
        if (!parts.containsKey(childName)) {
          continue;
        }
        parentByChild.put(childName, parentName);
      }
    }
    HashMap<String, Matrix4f> cache = new HashMap<>();
    return ModelPartsParticleSystem.computeBoneWorldRecursive(parts, parentByChild, boneName, cache);
  }

  private static Matrix4f computeBoneWorldRecursive(Map<String, ModelPart> parts, Map<String, String> parentByChild, String boneName, Map<String, Matrix4f> cache) {
    Matrix4f cached = cache.get(boneName);
    if (cached != null) {
      return new Matrix4f(cached);
    }
    ModelPart part = parts.get(boneName);
    if (part == null) {
      return null;
    }
    Matrix4f local = ModelPartMath.getLocalMatrix(part);
    String parent = parentByChild.get(boneName);
    Matrix4f parentWorld;
    Matrix4f world = parent != null && !parent.equals(boneName)
        ? (parentWorld = ModelPartsParticleSystem.computeBoneWorldRecursive(parts, parentByChild, parent, cache)) != null ? new Matrix4f(parentWorld).mul(local) : local
        : local;
    cache.put(boneName, new Matrix4f(world));
    return world;
  }

  private static float resolveEmitDurationSeconds(ParticleScriptSpec spec, AnimationClip clip, float timelineTime) {
    if (spec == null || spec.ratePerSecond <= 0.0f) {
      return 0.0f;
    }
    if (spec.emitFullAnimation && clip != null && clip.getLength() > 0.0001f) {
      return clip.getLength();
    }
    if (spec.emitForSeconds > 0.0f) {
      return spec.emitForSeconds;
    }
    if (clip == null) {
      return 0.0f;
    }
    float length = clip.getLength();
    if (length <= 0.0001f) {
      return 0.0f;
    }
    float keyTime = Mth.m_14036_(timelineTime, 0.0f, length);
    float remaining = length - keyTime;
    if (remaining <= 0.0001f && clip.isLoop()) {
      remaining = length;
    }
    return Math.max(0.0f, remaining);
  }

  private static ParticleOptions resolveParticle(String typeId) {
    ResourceLocation id;
    ParticleType<?> type;
    if (typeId != null && !typeId.isBlank() && (id = ResourceLocation.m_135820_(typeId.trim())) != null && (type = BuiltInRegistries.f_257034_.m_6612_(id).orElse(null)) instanceof ParticleOptions) {
      ParticleOptions options = (ParticleOptions)type;
      return options;
    }
    return ParticleTypes.f_123797_;
  }

  private static ParticleScriptSpec parseParticleSpec(String effect) {
    if (effect == null || effect.isBlank()) {
      return null;
    }
    String normalized = effect.trim();
    if (!normalized.startsWith("particle(") || !normalized.endsWith(")")) {
      return null;
    }
    String body = normalized.substring("particle(".length(), normalized.length() - 1).trim();
    if (body.isEmpty()) {
      return null;
    }
    ParticleScriptSpec spec = new ParticleScriptSpec();
    String[] tokens = body.split(",");
    for (String token : tokens) {
      String kv = token.trim();
      int eq = kv.indexOf('=');
      if (kv.isEmpty() || eq <= 0 || eq >= kv.length() - 1) continue;
      String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
      String value = kv.substring(eq + 1).trim();
      switch (key) {
        case "type": {
          spec.typeId = value;
          break;
        }
        case "bone": {
          spec.boneName = value;
          break;
        }
        case "target":
        case "emit_target": {
          ModelPartsParticleSystem.applyTargetToken(spec, value);
          break;
        }
        case "target_type":
        case "emit_target_type": {
          spec.targetType = ModelPartsParticleSystem.normalizeTargetType(value, spec.targetType);
          break;
        }
        case "count":
        case "burst": {
          spec.count = ModelPartsParticleSystem.clampInt(ModelPartsParticleSystem.parseInt(value, spec.count), 0, 120);
          break;
        }
        case "chance": {
          spec.chance = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.chance), 0.0f, 1.0f);
          break;
        }
        case "offset": {
          spec.offset = ModelPartsParticleSystem.parseVec3(value, spec.offset);
          break;
        }
        case "spread": {
          spec.spread = ModelPartsParticleSystem.parseVec3(value, spec.spread);
          break;
        }
        case "velocity": {
          spec.velocity = ModelPartsParticleSystem.parseVec3(value, spec.velocity);
          break;
        }
        case "ease": {
          spec.ease = value.toLowerCase(Locale.ROOT);
          break;
        }
        case "t": {
          spec.t = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.t), 0.0f, 1.0f);
          break;
        }
        case "emit_for":
        case "duration": {
          spec.emitForSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.emitForSeconds), 0.0f, 30.0f);
          break;
        }
        case "rate":
        case "rate_per_sec":
        case "pps": {
          spec.ratePerSecond = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.ratePerSecond), 0.0f, 120.0f);
          break;
        }
        case "emit_interval":
        case "emit_every_seconds":
        case "interval_seconds":
        case "spawn_every_seconds": {
          spec.emitIntervalSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.emitIntervalSeconds), 0.0f, 60.0f);
          break;
        }
        case "emit_ease": {
          spec.emitEase = value.toLowerCase(Locale.ROOT);
          break;
        }
        case "emit_full_anim":
        case "emit_full_animation":
        case "full_anim":
        case "full_animation": {
          spec.emitFullAnimation = ModelPartsParticleSystem.parseBoolean(value, spec.emitFullAnimation);
          break;
        }
        case "life":
        case "lifetime": {
          spec.lifetimeSeconds = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.lifetimeSeconds), 0.05f, 60.0f);
          break;
        }
        case "size": {
          spec.sizeStart = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.sizeStart), 0.001f, 2.0f);
          break;
        }
        case "size_end": {
          spec.sizeEnd = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.sizeEnd), 0.0f, 2.0f);
          break;
        }
        case "alpha": {
          spec.alphaStart = ModelPartsParticleSystem.parseNormalizedAlpha(value, spec.alphaStart);
          break;
        }
        case "alpha_end": {
          spec.alphaEnd = ModelPartsParticleSystem.parseNormalizedAlpha(value, spec.alphaEnd);
          break;
        }
        case "drag": {
          spec.drag = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.drag), 0.0f, 1.2f);
          break;
        }
        case "gravity": {
          spec.gravity = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.gravity), -2.0f, 2.0f);
          break;
        }
        case "fullbright":
        case "full_bright": {
          spec.fullBright = ModelPartsParticleSystem.parseBoolean(value, spec.fullBright);
          spec.fullBrightExplicit = true;
          break;
        }
        case "full_day_light":
        case "fulldaylight":
        case "day_fullbright":
        case "daylight_fullbright": {
          spec.fullDayLight = ModelPartsParticleSystem.parseBoolean(value, spec.fullDayLight);
          break;
        }
        case "blur_glow_at_dark":
        case "bright_at_dark":
        case "dark_bright":
        case "bright_in_dark":
        case "bright_at_night":
        case "night_bright":
        case "full_night_light":
        case "night_fullbright": {
          spec.brightAtDark = ModelPartsParticleSystem.parseBoolean(value, spec.brightAtDark);
          if (!spec.brightAtDark || spec.fullBrightExplicit) break;
          spec.fullBright = false;
          break;
        }
        case "glow_target_menu": {
          spec.glowTargetMenu = ModelPartsParticleSystem.parseBoolean(value, spec.glowTargetMenu);
          break;
        }
        case "light_percent":
        case "light_pct":
        case "light":
        case "brightness_percent": {
          spec.lightPercent = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.lightPercent), 0.0f, 100.0f);
          spec.lightPercentExplicit = true;
          break;
        }
        case "emissive_strength":
        case "emission_strength":
        case "emissive":
        case "strength": {
          spec.emissiveStrength = ModelPartsParticleSystem.clampInt(ModelPartsParticleSystem.parseInt(value, spec.emissiveStrength), 0, 100);
          spec.emissiveStrengthExplicit = true;
          break;
        }
        case "emissive_blur":
        case "emission_blur":
        case "blur": {
          spec.emissiveBlur = ModelPartsParticleSystem.parseBoolean(value, spec.emissiveBlur);
          break;
        }
        case "emissive_clamp":
        case "emission_clamp":
        case "clamp": {
          spec.emissiveClamp = ModelPartsParticleSystem.parseBoolean(value, spec.emissiveClamp);
          break;
        }
        case "tint":
        case "color":
        case "rgb": {
          spec.tint = ModelPartsParticleSystem.parseColorVec3(value, spec.tint);
          break;
        }
        case "texture": {
          spec.textureId = value;
          break;
        }
        case "offset_space":
        case "space_offset": {
          spec.offsetSpace = value;
          break;
        }
        case "velocity_space":
        case "space_velocity":
        case "vel_space": {
          spec.velocitySpace = value;
          break;
        }
        case "ignore_model_rotation_for_emit":
        case "ignore_model_rotation":
        case "emit_ignore_model_rotation":
        case "no_model_rot_emit": {
          spec.ignoreModelRotationForEmissionPoint = ModelPartsParticleSystem.parseBoolean(value, spec.ignoreModelRotationForEmissionPoint);
          break;
        }
        case "synthetic_world_local":
        case "fake_world_local":
        case "pseudo_world_local": {
          spec.syntheticWorldLocal = ModelPartsParticleSystem.parseBoolean(value, spec.syntheticWorldLocal);
          break;
        }
        case "world_preview_behind_local":
        case "world_layer_behind_local":
        case "world_behind_local":
        case "release_preview_layer": {
          spec.worldPreviewBehindLocal = ModelPartsParticleSystem.parseBoolean(value, spec.worldPreviewBehindLocal);
          break;
        }
        case "world_preview_bias":
        case "world_layer_bias":
        case "behind_local_bias":
        case "release_preview_bias": {
          spec.worldPreviewBehindLocalBias = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.worldPreviewBehindLocalBias), 0.0f, 0.05f);
          break;
        }
        case "lock_in_model":
        case "lock_model":
        case "locked_in_model":
        case "pin_in_model":
        case "pinned_in_model": {
          spec.lockInModel = ModelPartsParticleSystem.parseBoolean(value, spec.lockInModel);
          break;
        }
        case "motion":
        case "movement":
        case "motion_mode": {
          spec.motionMode = ModelPartsParticleSystem.parseMotionMode(value, spec.motionMode);
          break;
        }
        case "motion_space":
        case "orbit_space": {
          spec.motionSpace = ModelPartsParticleSystem.normalizeSpace(value, false);
          break;
        }
        case "orbit_radius":
        case "radius": {
          spec.orbitRadius = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.orbitRadius), 0.0f, 4.0f);
          break;
        }
        case "orbit_speed":
        case "angular_speed": {
          spec.orbitSpeed = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.orbitSpeed), -20.0f, 20.0f);
          break;
        }
        case "orbit_axis":
        case "axis": {
          spec.orbitAxis = ModelPartsParticleSystem.parseVec3(value, spec.orbitAxis);
          break;
        }
        case "orbit_phase":
        case "phase": {
          spec.orbitPhaseDegrees = ModelPartsParticleSystem.parseFloat(value, spec.orbitPhaseDegrees);
          break;
        }
        case "orbit_center":
        case "center_offset":
        case "motion_center": {
          spec.orbitCenterOffset = ModelPartsParticleSystem.parseVec3(value, spec.orbitCenterOffset);
          break;
        }
        case "block_face":
        case "emit_face":
        case "mining_face":
        case "face": {
          spec.blockFaceSelector = ModelPartsParticleSystem.normalizeBlockFaceSelector(value, spec.blockFaceSelector);
          break;
        }
        case "trigger_block":
        case "trigger_blocks":
        case "block":
        case "blocks":
        case "mining_block":
        case "mining_blocks": {
          spec.triggerBlockIds = ModelPartsParticleSystem.parseNameSet(value);
          break;
        }
        case "trigger_block_state":
        case "block_state":
        case "mining_block_state": {
          spec.triggerBlockState = ModelPartsParticleSystem.parseBlockStateRequirements(value);
          break;
        }
        case "face_region":
        case "face_bounds":
        case "surface":
        case "surface_region":
        case "surface_bounds": {
          ModelPartsParticleSystem.applyFaceRegion(spec, value);
          break;
        }
        case "trigger_jump":
        case "jump": {
          spec.triggerJump = ModelPartsParticleSystem.parseBoolean(value, spec.triggerJump);
          break;
        }
        case "trigger_landing":
        case "landing": {
          spec.triggerLanding = ModelPartsParticleSystem.parseBoolean(value, spec.triggerLanding);
          break;
        }
        case "trigger_walking":
        case "walking":
        case "walkgin": {
          spec.triggerWalking = ModelPartsParticleSystem.parseBoolean(value, spec.triggerWalking);
          break;
        }
        case "trigger_sprinting":
        case "sprinting": {
          spec.triggerSprinting = ModelPartsParticleSystem.parseBoolean(value, spec.triggerSprinting);
          break;
        }
        case "trigger_swimming":
        case "swimming":
        case "swiming": {
          spec.triggerSwimming = ModelPartsParticleSystem.parseBoolean(value, spec.triggerSwimming);
          break;
        }
        case "trigger_falling":
        case "falling": {
          spec.triggerFalling = ModelPartsParticleSystem.parseBoolean(value, spec.triggerFalling);
          break;
        }
        case "trigger_falling_min_blocks":
        case "falling_min_blocks":
        case "min_fall_blocks":
        case "min_blocks": {
          spec.triggerFallingMinBlocks = Mth.m_14036_(ModelPartsParticleSystem.parseFloat(value, spec.triggerFallingMinBlocks), 0.0f, 512.0f);
          break;
        }
        case "trigger_attacking":
        case "attacking":
        case "attack": {
          spec.triggerAttacking = ModelPartsParticleSystem.parseBoolean(value, spec.triggerAttacking);
          break;
        }
        case "trigger_use_item":
        case "trigger_useitem":
        case "use_item":
        case "useitem": {
          spec.triggerUseItem = ModelPartsParticleSystem.parseBoolean(value, spec.triggerUseItem);
          break;
        }
        case "trigger_mining":
        case "mining": {
          spec.triggerMining = ModelPartsParticleSystem.parseBoolean(value, spec.triggerMining);
          break;
        }
        case "on_animation_name":
        case "trigger_animation_name":
        case "animation_name": {
          spec.triggerAnimationName = value;
          break;
        }
        case "on_animation_timecode":
        case "trigger_animation_timecode":
        case "animation_timecode":
        case "timecode": {
          spec.triggerAnimationTimecode = Math.max(0.0F, ModelPartsParticleSystem.parseFloat(value, spec.triggerAnimationTimecode));
          break;
        }
        case "on_animation":
        case "trigger_on_animation": {
          ModelPartsParticleSystem.applyOnAnimationToken(spec, value);
          break;
        }
        case "trigger_biomes":
        case "biome_names":
        case "biomes":
        case "trigger_biome":
        case "biome": {
          spec.triggerBiomeNames = ModelPartsParticleSystem.parseNameSet(value);
          break;
        }
        case "trigger_mode":
        case "trigger_logic":
        case "triggers_mode":
        case "triggers_logic": {
          spec.triggerModeAny = "any".equalsIgnoreCase(value) || "or".equalsIgnoreCase(value);
        }
      }
    }
    spec.projectionMode = "raw";
    spec.renderMode = "custom";
    spec.debug = false;
    ModelPartsParticleSystem.applyParticleVisualDefaults(spec);
    spec.lockStableKey = ModelPartsParticleSystem.buildLockStableKey(spec);
    return spec;
  }

  // Short hash identifying a spec for locked-in-model particle bookkeeping.
  private static String buildLockStableKey(ParticleScriptSpec spec) {
    if (spec == null) {
      return "lock";
    }
    StringBuilder sb = new StringBuilder(128);
    sb.append("type=").append(spec.typeId == null ? "" : spec.typeId.trim().toLowerCase(Locale.ROOT));
    sb.append("|bone=").append(spec.boneName == null ? "" : spec.boneName.trim().toLowerCase(Locale.ROOT));
    sb.append("|target=").append(spec.targetType == null ? "" : spec.targetType.trim().toLowerCase(Locale.ROOT));
    sb.append("|texture=").append(spec.textureId == null ? "" : spec.textureId.trim().toLowerCase(Locale.ROOT));
    sb.append("|count=").append(spec.count);
    sb.append("|lock=").append(spec.lockInModel);
    return Integer.toHexString(sb.toString().hashCode());
  }

  private static float applyEase(String name, float t) {
    float clamped = Mth.m_14036_(t, 0.0f, 1.0f);
    if (name == null || name.isBlank() || "linear".equals(name)) {
      return clamped;
    }
    switch (name) {
      case "ease_in_quad": {
        return clamped * clamped;
      }
      case "ease_out_quad": {
        return 1.0f - (1.0f - clamped) * (1.0f - clamped);
      }
      case "ease_in_out_cubic": {
        if (clamped < 0.5f) {
          return 4.0f * clamped * clamped * clamped;
        }
        return 1.0f - (float)Math.pow(-2.0f * clamped + 2.0f, 3.0) * 0.5f;
      }
    }
    return clamped;
  }
}

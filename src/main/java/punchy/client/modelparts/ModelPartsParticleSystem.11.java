package punchy.client.modelparts;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import punchy.compat.IrisShaderPackCompat;
import punchy.mixin.client.accessor.ParticleEngineAccessor;
import punchy.util.ResourceLocationCompat;

public final class ModelPartsParticleSystem {
	private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT = new EnumMap<>(HumanoidArm.class);
	private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT_INV = new EnumMap<>(HumanoidArm.class);
	private static final EnumMap<HumanoidArm, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(HumanoidArm.class);
	private static final Map<ParticleEmissiveKey, RenderType> PARTICLE_EMISSIVE_OVERLAY_TYPES = new HashMap<>();
	private static final Map<ParticleBaseKey, RenderType> PARTICLE_BASE_TYPES = new HashMap<>();

	private static Vector3f ghostReleaseOffsetForRenderPos(HumanoidArm arm, Quaternionf cameraRot, boolean shaderPackInUse) {
		Vector3f raw = ghostAnchorRenderOffsetForArm(arm);
		if (raw == null) {
			return new Vector3f();
		}
		Vector3f out = new Vector3f(raw);
		if (!shaderPackInUse && cameraRot != null) {
			out.rotate(cameraRot);
		}
		return out;
	}

	private static Vector3f resolveRenderRootRenderDelta(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
		if (root == null) {
			root = RENDER_ROOT.get(arm);
		}
		if (root == null) {
			return null;
		}
		Vector3f t = root.getTranslation(new Vector3f());
		return Float.isFinite(t.x) && Float.isFinite(t.y) && Float.isFinite(t.z) ? t : null;
	}

	private static Vec3 cameraSpaceDirectionToWorld(Minecraft client, Vector3f cameraSpaceDir, HumanoidArm arm, Vec3 fallback) {
		if (client == null || client.f_91063_ == null || cameraSpaceDir == null) {
			return null;
		}
		Camera camera = client.f_91063_.m_109153_();
		if (camera == null) {
			return null;
		}
		Quaternionf rotation = camera.m_253121_();
		if (rotation == null) {
			return null;
		}
		Vector3f worldOffset = transformByCalibration(cameraSpaceDir, camera, arm, fallback);
		return new Vec3(worldOffset.x, worldOffset.y, worldOffset.z);
	}

	private static Matrix4f resolveSimulationRootInv(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f exact = resolveSimulationRootMatrix(arm);
		if (exact != null) {
			return new Matrix4f(exact).invert();
		}
		Matrix4f inv = RENDER_ROOT_INV.get(arm);
		return inv == null ? null : new Matrix4f(inv);
	}

	private static Matrix4f resolveSimulationRootMatrix(HumanoidArm arm) {
		if (arm == null) {
			return null;
		}
		Matrix4f exact = EXACT_INHAND_GHOST_ROOT.get(arm);
		if (exact != null) {
			return exact;
		}
		return RENDER_ROOT.get(arm);
	}

	private static Vec3 projectRenderVectorToSimulationSpace(HumanoidArm arm, Vector3f renderVector) {
		if (arm == null || renderVector == null) {
			return null;
		}
		Matrix4f root = resolveSimulationRootMatrix(arm);
		if (root == null) {
			return null;
		}
		Vector3f axisX = transformAxis(root, 1.0F, 0.0F, 0.0F);
		Vector3f axisY = transformAxis(root, 0.0F, 1.0F, 0.0F);
		Vector3f axisZ = transformAxis(root, 0.0F, 0.0F, 1.0F);
		if (!normalizeAxisVector(axisX) || !normalizeAxisVector(axisY) || !normalizeAxisVector(axisZ)) {
			return null;
		}
		// Inverse of M=diag(-1,1,-1)*R => V = M^-1*R^T*W = M*R^T*W.
		float x = -renderVector.dot(axisX);
		float y = renderVector.dot(axisY);
		float z = -renderVector.dot(axisZ);
		return new Vec3(x, y, z);
	}

	private static Vector3f transformAxis(Matrix4f matrix, float x, float y, float z) {
		Vector4f out = new Vector4f(x, y, z, 0.0F);
		matrix.transform(out);
		return new Vector3f(out.x, out.y, out.z);
	}

	private static boolean normalizeAxisVector(Vector3f axis) {
		if (axis == null) {
			return false;
		}
		float lenSq = axis.lengthSquared();
		if (!Float.isFinite(lenSq) || lenSq <= 1.0E-8F) {
			return false;
		}
		axis.mul(org.joml.Math.invsqrt(lenSq));
		return Float.isFinite(axis.x) && Float.isFinite(axis.y) && Float.isFinite(axis.z);
	}

	private static Vector3f transformByCalibration(Vector3f source, Camera camera, HumanoidArm arm, Vec3 fallback) {
		if (source == null) {
			return new Vector3f();
		}
		final Quaternionf rotation;
		rotation = camera == null ? null : camera.m_253121_();
		if (camera == null || rotation == null) {
			// Without a camera rotation the direction is returned unrotated.
			return new Vector3f(source);
		}
		return new Vector3f(source).rotate(rotation);
	}

	private static boolean isFinite(Vec3 vec) {
		if (vec == null) {
			return false;
		}
		return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
	}

	private static boolean isFinite(Vector3f vec) {
		if (vec == null) {
			return false;
		}
		return Float.isFinite(vec.x) && Float.isFinite(vec.y) && Float.isFinite(vec.z);
	}

	private static boolean isShaderPackInUse() {
		return IrisShaderPackCompat.isShaderPackInUse();
	}

	private static RenderType emissiveOverlayRenderType(ResourceLocation texture, boolean shaderPackInUse, boolean blur, boolean clamp) {
		if (shaderPackInUse) {
			return RenderType.m_234338_(texture);
		}
		return particleEmissiveOverlay(texture, blur, clamp);
	}

	private static RenderType baseParticleRenderType(ResourceLocation texture, boolean clamp) {
		ParticleBaseKey key = new ParticleBaseKey(texture, clamp);
		RenderType cached = PARTICLE_BASE_TYPES.get(key);
		if (cached != null) {
			return cached;
		}
		RenderType created = tryCreateParticleBaseRenderType(texture, clamp);
		if (created == null) {
			created = RenderType.m_110473_(texture);
		}
		PARTICLE_BASE_TYPES.put(key, created);
		return created;
	}

	private static RenderType particleEmissiveOverlay(ResourceLocation texture, boolean blur, boolean clamp) {
		ParticleEmissiveKey key = new ParticleEmissiveKey(texture, blur, clamp);
		RenderType cached = PARTICLE_EMISSIVE_OVERLAY_TYPES.get(key);
		if (cached != null) {
			return cached;
		}
		RenderType created = tryCreateParticleEmissiveOverlay(texture, blur, clamp);
		if (created == null) {
			created = RenderType.m_234338_(texture);
		}
		PARTICLE_EMISSIVE_OVERLAY_TYPES.put(key, created);
		return created;
	}

	private static void configureParticleTextureSampling(Minecraft client, ResourceLocation texture, boolean blur, boolean mipmap) {
		if (client == null || texture == null) {
			return;
		}
		try {
			AbstractTexture abstractTexture = client.m_91097_().m_118506_(texture);
			if (abstractTexture != null) {
				abstractTexture.m_117960_(blur, mipmap);
			}
		} catch (Throwable ignored) {
			// Sampling setup is best-effort; failures are ignored.
		}
	}

	private static TextureAtlasSprite resolveStandaloneParticleAtlasSprite(Minecraft client, ResourceLocation texture) {
		ResourceLocation spriteId = mapStandaloneParticleTextureToAtlasSprite(texture);
		if (client == null || client.f_91061_ == null || spriteId == null) {
			return null;
		}
		try {
			ParticleEngineAccessor accessor = (ParticleEngineAccessor) client.f_91061_;
			TextureAtlas atlas = accessor.punchy$getTextureAtlas();
			if (atlas == null) {
				return null;
			}
			TextureAtlasSprite missing = atlas.m_118316_(MissingTextureAtlasSprite.m_118071_());
			TextureAtlasSprite sprite = atlas.m_118316_(spriteId);
			if (sprite == null || sprite == missing) {
				return null;
			}
			return sprite;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static ResourceLocation mapStandaloneParticleTextureToAtlasSprite(ResourceLocation texture) {
		if (texture == null) {
			return null;
		}
		String namespace = texture.m_135827_();
		String path = texture.m_135815_();
		String marker = "/textures/particles/";
		int idx = path.lastIndexOf(marker);
		if (idx < 0) {
			return null;
		}
		String name = path.substring(idx + marker.length());
		if (name.isBlank()) {
			return null;
		}
		String normalized = name.replace('/', '_').toLowerCase(Locale.ROOT);
		return ResourceLocationCompat.fromNamespaceAndPath(namespace, "punchy_mp_" + normalized);
	}

	private static RenderType tryCreateParticleEmissiveOverlay(ResourceLocation texture, boolean blur, boolean clamp) {
		try {
			Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
			Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
			builderMethod.setAccessible(true);
			Object builder = builderMethod.invoke(null);
			Class<?> builderClass = builder.getClass();

			Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
			Class<?> textureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TextureStateShard");
			Class<?> texturingStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TexturingStateShard");
			Class<?> shaderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$ShaderStateShard");
			Class<?> transparencyStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TransparencyStateShard");
			Class<?> cullStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$CullStateShard");
			Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
			Class<?> writeMaskStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$WriteMaskStateShard");

			Constructor<?> textureCtor = textureStateClass.getDeclaredConstructor(ResourceLocation.class, boolean.class, boolean.class);
			textureCtor.setAccessible(true);
			Object textureState = textureCtor.newInstance(texture, blur, blur);
			Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
			setTextureState.setAccessible(true);
			builder = setTextureState.invoke(builder, textureState);

			// Sets the texture wrap mode (clamp to edge or repeat) when the render type is set up.
			Constructor<?> texturingCtor = texturingStateClass.getDeclaredConstructor(String.class, Runnable.class, Runnable.class);
			texturingCtor.setAccessible(true);
			Object texturingState = texturingCtor.newInstance(
					"punchy_particle_texture_wrap",
					(Runnable) () -> {
						GlStateManager._texParameter(3553, 10242, clamp ? 33071 : 10497);
						GlStateManager._texParameter(3553, 10243, clamp ? 33071 : 10497);
					},
					(Runnable) () -> {
					}
			);
			Method setTexturingState = builderClass.getDeclaredMethod("setTexturingState", texturingStateClass);
			setTexturingState.setAccessible(true);
			builder = setTexturingState.invoke(builder, texturingState);

			Object shaderState = getRenderStateShardField(blur ? "RENDERTYPE_EYES_SHADER" : "RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER");
			if (shaderState != null) {
				Method setShaderState = builderClass.getDeclaredMethod("setShaderState", shaderStateClass);
				setShaderState.setAccessible(true);
				builder = setShaderState.invoke(builder, shaderState);
			}

			Object transparencyState = getRenderStateShardField(blur ? "ADDITIVE_TRANSPARENCY" : "TRANSLUCENT_TRANSPARENCY");
			if (transparencyState != null) {
				Method setTransparencyState = builderClass.getDeclaredMethod("setTransparencyState", transparencyStateClass);
				setTransparencyState.setAccessible(true);
				builder = setTransparencyState.invoke(builder, transparencyState);
			}

			Object cullState = !blur ? getRenderStateShardField("NO_CULL") : null;
			if (cullState != null) {
				Method setCullState = builderClass.getDeclaredMethod("setCullState", cullStateClass);
				setCullState.setAccessible(true);
				builder = setCullState.invoke(builder, cullState);
			}

			Object writeMaskState = getRenderStateShardField("COLOR_WRITE");
			if (writeMaskState != null) {
				Method setWriteMaskState = builderClass.getDeclaredMethod("setWriteMaskState", writeMaskStateClass);
				setWriteMaskState.setAccessible(true);
				builder = setWriteMaskState.invoke(builder, writeMaskState);
			}

			Object overlayState = !blur ? getRenderStateShardField("OVERLAY") : null;
			if (overlayState != null) {
				Method setOverlayState = builderClass.getDeclaredMethod("setOverlayState", overlayStateClass);
				setOverlayState.setAccessible(true);
				builder = setOverlayState.invoke(builder, overlayState);
			}

			Method createCompositeState = builderClass.getDeclaredMethod("createCompositeState", boolean.class);
			createCompositeState.setAccessible(true);
			Object compositeState = createCompositeState.invoke(builder, !blur);

			Method create = RenderType.class.getDeclaredMethod(
					"create",
					String.class,
					VertexFormat.class,
					VertexFormat.Mode.class,
					int.class,
					boolean.class,
					boolean.class,
					compositeStateClass
			);
			create.setAccessible(true);

			Object renderType = create.invoke(
					null,
					blur ? "punchy_particle_emissive_blur" : "punchy_particle_emissive_overlay",
					DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.QUADS,
					1536,
					!blur,
					true,
					compositeState
			);
			return renderType instanceof RenderType value ? value : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static RenderType tryCreateParticleBaseRenderType(ResourceLocation texture, boolean clamp) {
		try {
			Class<?> compositeStateClass = Class.forName("net.minecraft.client.renderer.RenderType$CompositeState");
			Method builderMethod = compositeStateClass.getDeclaredMethod("builder");
			builderMethod.setAccessible(true);
			Object builder = builderMethod.invoke(null);
			Class<?> builderClass = builder.getClass();

			Class<?> emptyTextureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$EmptyTextureStateShard");
			Class<?> textureStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TextureStateShard");
			Class<?> texturingStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TexturingStateShard");
			Class<?> shaderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$ShaderStateShard");
			Class<?> transparencyStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$TransparencyStateShard");
			Class<?> cullStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$CullStateShard");
			Class<?> lightmapStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LightmapStateShard");
			Class<?> overlayStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$OverlayStateShard");
			Class<?> writeMaskStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$WriteMaskStateShard");
			Class<?> layeringStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard$LayeringStateShard");

			Constructor<?> textureCtor = textureStateClass.getDeclaredConstructor(ResourceLocation.class, boolean.class, boolean.class);
			textureCtor.setAccessible(true);
			Object textureState = textureCtor.newInstance(texture, false, false);
			Method setTextureState = builderClass.getDeclaredMethod("setTextureState", emptyTextureStateClass);
			setTextureState.setAccessible(true);
			builder = setTextureState.invoke(builder, textureState);

			Constructor<?> texturingCtor = texturingStateClass.getDeclaredConstructor(String.class, Runnable.class, Runnable.class);
			texturingCtor.setAccessible(true);
			Object texturingState = texturingCtor.newInstance(
					"punchy_particle_base_wrap",
					(Runnable) () -> {
						GlStateManager._texParameter(3553, 10242, clamp ? 33071 : 10497);
						GlStateManager._texParameter(3553, 10243, clamp ? 33071 : 10497);
					},
					(Runnable) () -> {
					}
			);
			Method setTexturingState = builderClass.getDeclaredMethod("setTexturingState", texturingStateClass);
			setTexturingState.setAccessible(true);
			builder = setTexturingState.invoke(builder, texturingState);

			Object shaderState = getRenderStateShardField("RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER");
			if (shaderState == null) {
				shaderState = getRenderStateShardField("RENDERTYPE_ENTITY_TRANSLUCENT_SHADER");
			}
			if (shaderState != null) {
				Method setShaderState = builderClass.getDeclaredMethod("setShaderState", shaderStateClass);
				setShaderState.setAccessible(true);
				builder = setShaderState.invoke(builder, shaderState);
			}

			Object transparencyState = getRenderStateShardField("TRANSLUCENT_TRANSPARENCY");
			if (transparencyState != null) {
				Method setTransparencyState = builderClass.getDeclaredMethod("setTransparencyState", transparencyStateClass);
				setTransparencyState.setAccessible(true);
				builder = setTransparencyState.invoke(builder, transparencyState);
			}

			Object cullState = getRenderStateShardField("NO_CULL");
			if (cullState != null) {
				Method setCullState = builderClass.getDeclaredMethod("setCullState", cullStateClass);
				setCullState.setAccessible(true);
				builder = setCullState.invoke(builder, cullState);
			}

			Object lightmapState = getRenderStateShardField("LIGHTMAP");
			if (lightmapState != null) {
				Method setLightmapState = builderClass.getDeclaredMethod("setLightmapState", lightmapStateClass);
				setLightmapState.setAccessible(true);
				builder = setLightmapState.invoke(builder, lightmapState);
			}

			Object overlayState = getRenderStateShardField("OVERLAY");
			if (overlayState != null) {
				Method setOverlayState = builderClass.getDeclaredMethod("setOverlayState", overlayStateClass);
				setOverlayState.setAccessible(true);
				builder = setOverlayState.invoke(builder, overlayState);
			}

			Object layeringState = getRenderStateShardField("VIEW_OFFSET_Z_LAYERING");
			if (layeringState != null) {
				Method setLayeringState = builderClass.getDeclaredMethod("setLayeringState", layeringStateClass);
				setLayeringState.setAccessible(true);
				builder = setLayeringState.invoke(builder, layeringState);
			}

			Object writeMaskState = getRenderStateShardField("COLOR_WRITE");
			if (writeMaskState != null) {
				Method setWriteMaskState = builderClass.getDeclaredMethod("setWriteMaskState", writeMaskStateClass);
				setWriteMaskState.setAccessible(true);
				builder = setWriteMaskState.invoke(builder, writeMaskState);
			}

			Method createCompositeState = builderClass.getDeclaredMethod("createCompositeState", boolean.class);
			createCompositeState.setAccessible(true);
			Object compositeState = createCompositeState.invoke(builder, true);

			Method create = RenderType.class.getDeclaredMethod(
					"create",
					String.class,
					VertexFormat.class,
					VertexFormat.Mode.class,
					int.class,
					boolean.class,
					boolean.class,
					compositeStateClass
			);
			create.setAccessible(true);
			Object renderType = create.invoke(
					null,
					"punchy_particle_base_overlay",
					DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.QUADS,
					1536,
					true,
					true,
					compositeState
			);
			return renderType instanceof RenderType value ? value : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static Object getRenderStateShardField(String fieldName) {
		try {
			Class<?> renderStateClass = Class.forName("net.minecraft.client.renderer.RenderStateShard");
			Field field = renderStateClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private record ParticleEmissiveKey(ResourceLocation texture, boolean blur, boolean clamp) {
	}

	private record ParticleBaseKey(ResourceLocation texture, boolean clamp) {
	}

}

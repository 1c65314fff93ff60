/*
 * Collects per-thread debug statistics while living entities other than players are rendered with
 * the compat layer active. pushLivingEntityRender opens a RenderContext on a thread-local stack,
 * the record methods add counters and a few text samples to the top context, and
 * popLivingEntityRender closes it and throttles per entity type and model class. Part names come
 * from walking the model's ModelPart fields reflectively, and are cached per model in a weak map.
 * Push and pop are expected in matching pairs on the same thread.
 */
package punchy.client.debug;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.ModelPartAccessor;

public final class EmfEtfFreshAnimationsDebug {
    /**
     * Minimum gap between two passes of the same entity-type/model throttle key in
     * popLivingEntityRender.
     */
    private static final long SUMMARY_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * Caps the text samples each RenderContext keeps; later samples are dropped, but the counters
     * still increase.
     */
    private static final int MAX_SAMPLES = 6;
    /**
     * Caps how many parts one model's name walk records, which bounds the recursion in visitPart
     * for large or deep part trees.
     */
    private static final int MAX_PARTS_TO_NAME = 256;

    /**
     * Each render thread gets its own stack, so nested entity renders on one thread attribute
     * events to the innermost context without locking.
     */
    private static final ThreadLocal<ArrayDeque<RenderContext>> CONTEXT_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Shared across threads and guarded by synchronizing on the map itself in shouldLog.
     */
    private static final Map<String, Long> LAST_LOG_BY_KEY = new HashMap<>();
    /**
     * Weak keys let a model's cached name map be dropped once the model is no longer reachable;
     * all access is synchronized on this map.
     */
    private static final Map<Object, Map<ModelPart, String>> MODEL_PART_NAME_CACHE = new WeakHashMap<>();

    /**
     * Volatile so that a reload on one thread is seen by render threads checking shouldTrace.
     */
    private static volatile boolean compatActive;

    private EmfEtfFreshAnimationsDebug() {
    }

    public static void onCompatReload(
            boolean active,
            boolean emfLoaded,
            boolean etfLoaded,
            boolean cemLoaded,
            Set<EmfEtfCemCompat.ProxyPhysicsTarget> disabledTargets
    ) {
        // Only the active flag is stored; the other arguments do not affect tracing.
        compatActive = active;
    }

    public static void pushLivingEntityRender(LivingEntity entity, Object renderer, Object model) {
        if (!shouldTrace(entity)) {
            return;
        }
        // Part names are resolved at push time, so every record call within this render can name
        // parts by a map lookup.
        CONTEXT_STACK.get().push(new RenderContext(entity, renderer, model, resolvePartNames(model)));
    }

    public static void popLivingEntityRender() {
        ArrayDeque<RenderContext> stack = CONTEXT_STACK.get();
        // poll returns null on an empty stack, which the null check below handles, instead of
        // throwing.
        RenderContext context = stack.poll();
        // Removing the thread-local once empty stops idle threads from holding a deque; the next
        // get recreates one through withInitial.
        if (stack.isEmpty()) {
            CONTEXT_STACK.remove();
        }
        if (context == null) {
            return;
        }
        // Renders with no explicit transform and no resetPose event return here before the
        // throttle, so they do not use up its five-second slot.
        if (context.explicitParts == 0 && context.resetPoseWithExplicit == 0) {
            return;
        }

        // Throttling by type and model class means many entities of one kind pass this point at
        // most once per interval.
        String throttleKey = context.entityType + "|" + context.modelClass;
        if (!shouldLog(throttleKey, SUMMARY_INTERVAL_NANOS)) {
            return;
        }

    }

    public static void recordResetPose(ModelPart part, Matrix4f explicit) {
        RenderContext context = currentContext();
        if (context == null || explicit == null) {
            return;
        }

        // Counted only when an explicit matrix exists; calls made outside a traced render find no
        // context and change nothing.
        context.resetPoseWithExplicit++;
        context.addSample("resetPose " + describePart(context, part) + " explicitPx=" + formatTranslation(explicit));
    }

    public static void recordExplicitTransformApplication(
            ModelPart part,
            Matrix4f explicit,
            Matrix4f vanilla,
            Matrix4f correction,
            float xRot,
            float yRot,
            float zRot,
            float xScale,
            float yScale,
            float zScale
    ) {
        RenderContext context = currentContext();
        if (context == null || explicit == null) {
            return;
        }

        context.explicitParts++;
        // The correction is read without a null check, so callers must pass a non-null correction
        // matrix whenever explicit is non-null.
        Vector3f correctionTranslation = correction.getTranslation(new Vector3f());
        if (!isFinite(explicit) || !isFinite(vanilla) || !isFinite(correction)) {
            context.nonFiniteSamples++;
        }
        // An axis strictly beyond 2.0 in either direction counts as large; a correction of (0,
        // 2.5, 0) counts, while exactly 2.0 does not.
        if (Math.abs(correctionTranslation.x) > 2.0F || Math.abs(correctionTranslation.y) > 2.0F || Math.abs(correctionTranslation.z) > 2.0F) {
            context.largeCorrectionSamples++;
        }

        context.addSample(describePart(context, part)
                + " explicitPx=" + formatTranslation(explicit)
                + " vanillaMu=" + formatTranslation(vanilla)
                + " correctionMu=" + formatTranslation(correction)
                + " rot=(" + formatFloat(xRot) + "," + formatFloat(yRot) + "," + formatFloat(zRot) + ")"
                + " scale=(" + formatFloat(xScale) + "," + formatFloat(yScale) + "," + formatFloat(zScale) + ")");
    }

    private static RenderContext currentContext() {
        ArrayDeque<RenderContext> stack = CONTEXT_STACK.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    private static boolean shouldTrace(LivingEntity entity) {
        // Player renders are never traced, so no context is pushed for them.
        return compatActive && entity != null && !(entity instanceof Player);
    }

    private static boolean shouldLog(String key, long intervalNanos) {
        long now = System.nanoTime();
        synchronized (LAST_LOG_BY_KEY) {
            Long last = LAST_LOG_BY_KEY.get(key);
            // With a previous pass at 1 s, a call at 3 s is refused (2 s is less than 5 s); a call
            // at 6.5 s passes and stores 6.5 s.
            if (last != null && now - last < intervalNanos) {
                return false;
            }
            LAST_LOG_BY_KEY.put(key, now);
            return true;
        }
    }

    private static Map<ModelPart, String> resolvePartNames(Object model) {
        if (model == null) {
            return Collections.emptyMap();
        }

        synchronized (MODEL_PART_NAME_CACHE) {
            Map<ModelPart, String> cached = MODEL_PART_NAME_CACHE.get(model);
            if (cached != null) {
                return cached;
            }

            IdentityHashMap<ModelPart, String> names = new IdentityHashMap<>();
            // Parts are tracked by identity, so a part reachable through two fields or as a shared
            // child is named once, by the first path found.
            Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            Class<?> type = model.getClass();
            // Walks up the class chain so that parts declared in model superclasses are named too;
            // fields declared on Object are never examined.
            while (type != null && type != Object.class) {
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    if (!ModelPart.class.isAssignableFrom(field.getType())) {
                        continue;
                    }
                    try {
                        // A field whose access or read throws is skipped by the empty catch,
                        // leaving its parts unnamed.
                        field.setAccessible(true);
                        Object value = field.get(model);
                        if (value instanceof ModelPart part) {
                            visitPart(field.getName(), part, names, visited);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                type = type.getSuperclass();
            }
            // An empty result is cached as well, so a model with no readable parts is not scanned
            // again.
            MODEL_PART_NAME_CACHE.put(model, names);
            return names;
        }
    }

    private static void visitPart(String path, ModelPart part, IdentityHashMap<ModelPart, String> names, Set<ModelPart> visited) {
        // Child paths join with a slash, so child head under field body becomes body/head; after
        // 256 names, further parts are left unnamed.
        if (part == null || path == null || names.size() >= MAX_PARTS_TO_NAME || !visited.add(part)) {
            return;
        }
        names.put(part, path);

        // Children are walked only through the accessor interface; a part that does not implement
        // it keeps its own name but adds no child names.
        if (part instanceof ModelPartAccessor accessor) {
            for (Map.Entry<String, ModelPart> child : accessor.punchy$getChildren().entrySet()) {
                visitPart(path + "/" + child.getKey(), child.getValue(), names, visited);
            }
        }
    }

    private static String describePart(RenderContext context, ModelPart part) {
        String name = context.partNames.get(part);
        if (name == null || name.isBlank()) {
            name = "part";
        }
        // The identity hash in hex tells apart parts that share a name or fall back to part.
        return name + "#" + Integer.toHexString(System.identityHashCode(part));
    }

    private static String formatTranslation(Matrix4f matrix) {
        Vector3f translation = matrix.getTranslation(new Vector3f());
        return "(" + formatFloat(translation.x) + "," + formatFloat(translation.y) + "," + formatFloat(translation.z) + ")";
    }

    private static String formatFloat(float value) {
        // The root locale keeps a dot as the decimal separator whatever the user's locale, so 1.5
        // prints as 1.500.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Only the translation column is tested, so a non-finite value elsewhere in the matrix is not
     * counted.
     */
    private static boolean isFinite(Matrix4f matrix) {
        Vector3f translation = matrix.getTranslation(new Vector3f());
        return Float.isFinite(translation.x) && Float.isFinite(translation.y) && Float.isFinite(translation.z);
    }

    private static final class RenderContext {
        private final String entityType;
        private final int entityId;
        private final String entityName;
        private final String rendererClass;
        private final String modelClass;
        private final Map<ModelPart, String> partNames;
        private final List<String> samples = new ArrayList<>();
        private int explicitParts;
        private int resetPoseWithExplicit;
        private int nonFiniteSamples;
        private int largeCorrectionSamples;

        private RenderContext(LivingEntity entity, Object renderer, Object model, Map<ModelPart, String> partNames) {
            ResourceLocation entityKey = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            this.entityType = entityKey != null ? entityKey.toString() : entity.m_6095_().toString();
            this.entityId = entity.m_19879_();
            this.entityName = entity.m_7755_().getString();
            this.rendererClass = renderer != null ? renderer.getClass().getName() : "null";
            this.modelClass = model != null ? model.getClass().getName() : "null";
            // Falls back to an empty map, so describePart can look up names without a null check.
            this.partNames = partNames != null ? partNames : Collections.emptyMap();
        }

        private void addSample(String sample) {
            // Keeps the first six samples in arrival order; later ones are discarded.
            if (samples.size() < MAX_SAMPLES) {
                samples.add(sample);
            }
        }
    }
}

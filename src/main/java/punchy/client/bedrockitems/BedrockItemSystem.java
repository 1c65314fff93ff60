/*
 * Maps held item stacks to resource-pack item definitions and renders them through
 * BedrockItemRenderer, keeping a single shared instance. Definitions are reloaded on each resource
 * reload, and their item lists are turned into cached item-id or tag selectors. To pick a
 * definition for a stack, the code matches the item against those selectors, then applies
 * custom-name rules. tick advances the animation manager and two physics state machines, whose
 * poses are read back per arm. A static per-arm matrix map lets callers publish and read a physics
 * delta between steps.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;

public final class BedrockItemSystem
{
    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    /**
     * Shared by all callers and keyed by arm; the setter and getter both copy the matrix, so no
     * caller can change the stored value through its own reference.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> CURRENT_PHYSICS_DELTA = new EnumMap<>(HumanoidArm.class);
    // Keyed by list identity: each definition's item list is parsed once per reload
    private static final Map<List<String>, List<ItemSelector>> ITEM_SELECTOR_CACHE = new IdentityHashMap<>();

    /**
     * Order matters: resolution takes the first matching unnamed definition as fallback and the
     * first definition whose custom name matches.
     */
    private final List<BedrockItemDefinition> definitions = new ArrayList<>();
    /**
     * Advanced once per tick in tick and queried per arm and partial tick through the
     * package-private pose getters.
     */
    private final BedrockAxolPhysicsStateMachine axolPhysicsState = new BedrockAxolPhysicsStateMachine();
    private final BedrockPufferPhysicsStateMachine pufferPhysicsState = new BedrockPufferPhysicsStateMachine();

    private BedrockItemSystem()
    {
    }

    public static BedrockItemSystem get()
    {
        return INSTANCE;
    }

    /**
     * A null arm is ignored, and a null delta removes the arm's entry instead of storing null.
     */
    public static void setCurrentPhysicsDelta(HumanoidArm arm, Matrix4f delta)
    {
        if (arm == null)
        {
            return;
        }

        if (delta == null)
        {
            CURRENT_PHYSICS_DELTA.remove(arm);
        }
        else
        {
            CURRENT_PHYSICS_DELTA.put(arm, new Matrix4f(delta));
        }
    }

    /**
     * Returns a fresh copy, or null when nothing is stored for the arm.
     */
    public static Matrix4f getCurrentPhysicsDelta(HumanoidArm arm)
    {
        if (arm == null)
        {
            return null;
        }

        Matrix4f stored = CURRENT_PHYSICS_DELTA.get(arm);
        return stored == null ? null : new Matrix4f(stored);
    }

    public static void clearCurrentPhysicsDelta(HumanoidArm arm)
    {
        if (arm != null)
        {
            CURRENT_PHYSICS_DELTA.remove(arm);
        }
    }

    public void onResourceReload(ResourceManager manager)
    {
        // Cleared first because entries are keyed by list identity, and lists from the previous
        // load would never be looked up again. This also happens when model parts are disabled,
        // and the existing definitions are then left as they were.
        ITEM_SELECTOR_CACHE.clear();

        if (PunchyConfig.disableResourcePackModelParts())
        {
            return;
        }

        this.definitions.clear();
        this.definitions.addAll(BedrockItemDefinition.loadAll(manager));

        for (BedrockItemDefinition def : this.definitions)
        {
            // Builds the selectors now so the first render after reload does not parse the item
            // list.
            selectorsFor(def.getItems());
            def.loadResources(manager);
        }
    }

    public void tick(Minecraft client)
    {
        if (PunchyConfig.disableResourcePackModelParts())
        {
            return;
        }

        // Order: item overrides first, then the item animation manager, then the axol and puffer
        // physics state machines.
        PunchyAnimationManager.updateItemOverrides(client);
        BedrockItemAnimationManager.tick(client);
        this.axolPhysicsState.tick(client);
        this.pufferPhysicsState.tick(client);
    }

    BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(HumanoidArm arm, float partialTicks)
    {
        return this.axolPhysicsState.getPose(arm, partialTicks);
    }

    BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(HumanoidArm arm, float partialTicks)
    {
        return this.pufferPhysicsState.getPose(arm, partialTicks);
    }

    /**
     * Checks the resolved definition's own flag first. Failing that, it parses the per-stack
     * tuning bone physics on every call and returns true if any parsed spec enables slime physics.
     */
    public boolean hasSlimeBonePhysics(ItemStack stack)
    {
        if (PunchyConfig.disableResourcePackModelParts()
            || stack == null || stack.m_41619_())
        {
            return false;
        }

        BedrockItemDefinition def = resolveDefinition(stack);
        if (def != null && def.hasSlimeBonePhysics())
        {
            return true;
        }

        JsonElement tuningBonePhysics = ToolTuning.getSpecificBonePhysics(stack);
        if (tuningBonePhysics == null)
        {
            return false;
        }

        Map<String, BedrockItemDefinition.BonePhysicsSpec> parsed = BedrockItemDefinition.parseBonePhysics(tuningBonePhysics);
        for (BedrockItemDefinition.BonePhysicsSpec spec : parsed.values())
        {
            if (spec != null && spec.enableSlimePhysics())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A false result means this system did not handle the stack. Otherwise it returns what
     * BedrockItemRenderer.render reports.
     */
    public boolean tryRenderItem(ItemStack stack, LocalPlayer player, HumanoidArm arm,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            float partialTicks, boolean applyDisplay)
    {
        if (PunchyConfig.disableResourcePackModelParts()
            || stack == null || stack.m_41619_() || player == null || arm == null)
        {
            return false;
        }

        if (isBlockedByCustomName(stack))
        {
            return false;
        }

        BedrockItemDefinition def = resolveDefinition(stack);
        if (def == null)
        {
            return false;
        }

        return BedrockItemRenderer.render(def, stack, player, arm, poseStack,
                buffer, packedLight, partialTicks, applyDisplay);
    }

    /**
     * Example: definitions A (sword, no name) then B (sword, name "X"). A sword named "X" returns
     * B. One named "Y" records A as fallback, sees B as a named match, fails its name, and returns
     * null. With only A present, any sword returns A.
     */
    BedrockItemDefinition resolveDefinition(ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return null;
        }

        BedrockItemDefinition fallback = null;
        boolean hasNamedMatch = false;
        for (BedrockItemDefinition def : this.definitions)
        {
            if (def == null || !matchesItemList(stack, def.getItems()))
            {
                continue;
            }

            if (!def.hasCustomName())
            {
                if (fallback == null)
                {
                    fallback = def;
                }
                continue;
            }

            hasNamedMatch = true;
            if (!def.matchesCustomName(stack))
            {
                continue;
            }

            return def;
        }

        // Any named definition for this item suppresses the unnamed fallback
        if (hasNamedMatch)
        {
            return null;
        }

        return fallback;
    }

    /**
     * An empty or null list never matches. A tag selector asks the stack about tag membership, and
     * an id selector compares against the item's registry id.
     */
    static boolean matchesItemList(ItemStack stack, List<String> items)
    {
        if (stack == null || stack.m_41619_() || items == null || items.isEmpty())
        {
            return false;
        }

        // A null id makes the stack match nothing.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null)
        {
            return false;
        }

        for (ItemSelector selector : selectorsFor(items))
        {
            if (selector.tagKey != null)
            {
                if (stack.m_204117_(selector.tagKey))
                {
                    return true;
                }
            }
            else if (itemId.equals(selector.itemId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Each entry is trimmed before parsing. A leading "#" makes a tag selector, so "
     * #minecraft:swords " becomes the item tag minecraft:swords. Blank entries and entries whose
     * parse gives null are skipped. The immutable result is cached under the list's identity, so
     * an equal but distinct list is parsed again.
     */
    private static List<ItemSelector> selectorsFor(List<String> items)
    {
        List<ItemSelector> cached = ITEM_SELECTOR_CACHE.get(items);
        if (cached != null)
        {
            return cached;
        }

        ArrayList<ItemSelector> selectors = new ArrayList<>();
        for (String entry : items)
        {
            if (entry == null || entry.isBlank())
            {
                continue;
            }

            String trimmed = entry.trim();
            if (trimmed.startsWith("#"))
            {
                // The "#" is stripped before parsing, and a null result drops the entry.
                ResourceLocation tagId = ResourceLocation.m_135820_(trimmed.substring(1));
                if (tagId == null)
                {
                    continue;
                }
                selectors.add(ItemSelector.forTag(TagKey.m_203882_(Registries.f_256913_, tagId)));
                continue;
            }

            ResourceLocation parsed = ResourceLocation.m_135820_(trimmed);
            if (parsed == null)
            {
                continue;
            }

            selectors.add(ItemSelector.forItem(parsed));
        }

        List<ItemSelector> immutable = List.copyOf(selectors);
        ITEM_SELECTOR_CACHE.put(items, immutable);
        return immutable;
    }

    /**
     * True when at least one named definition covers this item but none of those names matches the
     * stack. Unnamed definitions are ignored here.
     */
    boolean isBlockedByCustomName(ItemStack stack)
    {
        if (stack == null || stack.m_41619_())
        {
            return false;
        }

        boolean namedExists = false;
        for (BedrockItemDefinition def : this.definitions)
        {
            if (def == null || !matchesItemList(stack, def.getItems()))
            {
                continue;
            }

            if (!def.hasCustomName())
            {
                continue;
            }

            namedExists = true;
            if (!def.matchesCustomName(stack))
            {
                continue;
            }

            // A matching named definition means the stack is not blocked.
            return false;
        }

        return namedExists;
    }

    /**
     * Built only through the two factories, so exactly one of itemId and tagKey is non-null.
     * matchesItemList relies on this and tests tagKey first.
     */
    private static final class ItemSelector
    {
        private final ResourceLocation itemId;
        private final TagKey<Item> tagKey;

        private ItemSelector(ResourceLocation itemId, TagKey<Item> tagKey)
        {
            this.itemId = itemId;
            this.tagKey = tagKey;
        }

        private static ItemSelector forItem(ResourceLocation itemId)
        {
            return new ItemSelector(itemId, null);
        }

        private static ItemSelector forTag(TagKey<Item> tagKey)
        {
            return new ItemSelector(null, tagKey);
        }
    }
}

/*
 * Client-side singleton that routes model-part work to four helper objects. Every public method
 * first checks PunchyConfig.disableResourcePackModelParts() and, when that is true, returns at
 * once with no action, null, false or 0. Otherwise it delegates a reload to the resource and
 * selection helpers, ticks to animation, model lookups and emission to selection, and item drawing
 * to render.
 */
package punchy.client.modelparts;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.model.ItemModelDefinition;
import punchy.config.PunchyConfig;

public final class ModelPartsSystem {
    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    private final ResourceStateMachine resources = new ResourceStateMachine();
    private final SelectionStateMachine selection = new SelectionStateMachine();
    private final AnimationStateMachine animation = new AnimationStateMachine();
    private final RenderStateMachine render = new RenderStateMachine();

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    public void onResourceReload(ResourceManager manager) {
        if (PunchyConfig.disableResourcePackModelParts()) return;
        // Resources are loaded before selection is notified, so selection sees the refreshed
        // registries.
        resources.load(manager);
        selection.onResourcesReload();
    }

    public void tick(Minecraft client) {
        if (PunchyConfig.disableResourcePackModelParts()) return;
        animation.tick(client);
    }

    public ResourceLocation resolveItemModelId(ItemStack stack, Player player) {
        // Returns null both when the feature is disabled and when no model matches.
        if (PunchyConfig.disableResourcePackModelParts()) return null;
        return selection.resolveModelId(stack, player);
    }

    public ItemModelDefinition getItemModel(ResourceLocation modelId) {
        if (PunchyConfig.disableResourcePackModelParts()) return null;
        return selection.getItemModel(modelId);
    }

    public boolean tryRenderItem(ItemStack stack,
                                 LocalPlayer player,
                                 HumanoidArm arm,
                                 PoseStack poseStack,
                                 MultiBufferSource buffer,
                                 int packedLight,
                                 float partialTicks,
                                 boolean applyDisplay) {
        if (PunchyConfig.disableResourcePackModelParts()) return false;
        // When disabled this returns false without drawing; otherwise the renderer's boolean is
        // passed through unchanged.
        return render.tryRenderItem(stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }

    public int getModelWorldEmission(Player player, ItemStack stack) {
        if (PunchyConfig.disableResourcePackModelParts()) return 0;
        // 0 when disabled; otherwise the brightest world-light element of the matched model.
        return selection.getModelWorldEmission(player, stack);
    }
}

// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a client-side player with a skin and model name.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    private ResourceLocation skinTexture = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private String modelName = "default";

    public AbstractClientPlayer(ClientLevel level) {
        super(level);
    }

    /**
     * Always the wide Steve skin, unlike Minecraft, which takes the skin from the player's info or
     * UUID.
     */
    public ResourceLocation m_108560_() {
        return skinTexture;
    }

    public String m_108564_() {
        return modelName;
    }

}

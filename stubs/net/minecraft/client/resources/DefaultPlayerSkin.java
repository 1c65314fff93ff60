// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: only the members Punchy calls; the uuid picks
// one of the nine default skins in its slim or wide form.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static ResourceLocation m_118627_(UUID uuid) {
        int index = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
        String model = index < NAMES.length ? "slim" : "wide";
        return new ResourceLocation("minecraft", "textures/entity/player/" + model + "/" + NAMES[index % NAMES.length] + ".png");
    }
}

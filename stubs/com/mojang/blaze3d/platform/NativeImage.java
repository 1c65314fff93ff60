// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: only the members Punchy calls; decoded with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage pixels;

    private NativeImage(BufferedImage pixels) {
        this.pixels = pixels;
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image: unsupported format");
        }
        return new NativeImage(image);
    }

    /**
     * After close() this throws NullPointerException, whereas Minecraft's NativeImage keeps
     * returning its stored width and height.
     */
    public int m_84982_() {
        return pixels.getWidth();
    }

    public int m_85084_() {
        return pixels.getHeight();
    }

    // Minecraft packs pixels as ABGR (red in the low byte).
    public int m_84985_(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        int argb = pixels.getRGB(x, y);
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    @Override
    public void close() {
        pixels = null;
    }
}

/* Stand-in for the host: a texture made from an image; uploading is a no-op. */
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class DynamicTexture {
    public DynamicTexture(BufferedImage image) { }

    public void func_174936_b(boolean blur, boolean mipmap) { }
}

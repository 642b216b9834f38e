/*
 * Builds, at most once, two generated textures for each of five acid tiers: a pool sheet of 4
 * shape columns by 12 frame rows of 16-pixel cells, and a bubble strip of 8 frames of 128 pixels.
 * ensureInitialized walks the tiers, loading each acid fluid texture, averaging its colour and
 * cutting it through the pool masks, then tinting the bubble frames with that colour; a resource
 * that fails to load is replaced by a procedural shape or a fixed colour. Each result goes to
 * mc.m_91097_().m_118495_ under the id that textureFor or bubbleTextureFor returns.
 */
package com.belbevan.mia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

final class AcidPoolTextureCache {
    static final int FRAME_SIZE = 16;
    static final int FRAME_COUNT = 12;
    static final int SHAPE_COUNT = 4;
    static final int BUBBLE_FRAME_SIZE = 128;
    static final int BUBBLE_FRAME_COUNT = 8;

    private static final int SHEET_WIDTH = FRAME_SIZE * SHAPE_COUNT;
    private static final int SHEET_HEIGHT = FRAME_SIZE * FRAME_COUNT;
    private static final int BUBBLE_SHEET_WIDTH = BUBBLE_FRAME_SIZE * BUBBLE_FRAME_COUNT;
    /**
     * Colours are 0xRRGGBB, unlike the ABGR image pixels, and are indexed by tier, so this array,
     * ACID_TEXTURES and both generated-id arrays must all hold five entries in the same order.
     */
    private static final int[] FALLBACK_ACID_COLORS = {
            0x72942F,
            0x758082,
            0x847D6B,
            0xCF4949,
            0x4B59D2
    };

    private static final ResourceLocation[] ACID_TEXTURES = {
            new ResourceLocation("magichem", "textures/block/fluid/acid_simple.png"),
            new ResourceLocation("magichem", "textures/block/fluid/acid_aqua_fortis.png"),
            new ResourceLocation("magichem", "textures/block/fluid/acid_aqua_regia.png"),
            new ResourceLocation("magichem", "textures/block/fluid/acid_oil_of_vitriol.png"),
            new ResourceLocation("magichem", "textures/block/fluid/acid_azoth.png")
    };
    /**
     * One mask per shape column, so the length must equal SHAPE_COUNT; BUBBLE_TEXTURES likewise
     * must match BUBBLE_FRAME_COUNT.
     */
    private static final ResourceLocation[] POOL_MASKS = {
            new ResourceLocation("mia", "textures/particle/acid_pool_0.png"),
            new ResourceLocation("mia", "textures/particle/acid_pool_1.png"),
            new ResourceLocation("mia", "textures/particle/acid_pool_2.png"),
            new ResourceLocation("mia", "textures/particle/acid_pool_3.png")
    };
    private static final ResourceLocation[] GENERATED_TEXTURES = {
            new ResourceLocation("mia", "dynamic/acid_pool_1"),
            new ResourceLocation("mia", "dynamic/acid_pool_2"),
            new ResourceLocation("mia", "dynamic/acid_pool_3"),
            new ResourceLocation("mia", "dynamic/acid_pool_4"),
            new ResourceLocation("mia", "dynamic/acid_pool_5")
    };
    private static final ResourceLocation[] BUBBLE_TEXTURES = {
            new ResourceLocation("mna", "textures/particle/bubble_0.png"),
            new ResourceLocation("mna", "textures/particle/bubble_1.png"),
            new ResourceLocation("mna", "textures/particle/bubble_2.png"),
            new ResourceLocation("mna", "textures/particle/bubble_3.png"),
            new ResourceLocation("mna", "textures/particle/bubble_4.png"),
            new ResourceLocation("mna", "textures/particle/bubble_5.png"),
            new ResourceLocation("mna", "textures/particle/bubble_6.png"),
            new ResourceLocation("mna", "textures/particle/bubble_7.png")
    };
    private static final ResourceLocation[] GENERATED_BUBBLE_TEXTURES = {
            new ResourceLocation("mia", "dynamic/acid_bubble_1"),
            new ResourceLocation("mia", "dynamic/acid_bubble_2"),
            new ResourceLocation("mia", "dynamic/acid_bubble_3"),
            new ResourceLocation("mia", "dynamic/acid_bubble_4"),
            new ResourceLocation("mia", "dynamic/acid_bubble_5")
    };

    /**
     * Only read and written inside the synchronized ensureInitialized; it is set before the build
     * starts and never reset, so the textures are built at most once even if building throws.
     */
    private static boolean initialized;

    private AcidPoolTextureCache() {
    }

    static ResourceLocation textureFor(int precision) {
        ensureInitialized();
        return GENERATED_TEXTURES[Math.max(1, Math.min(5, precision)) - 1];
    }

    static ResourceLocation bubbleTextureFor(int precision) {
        ensureInitialized();
        return GENERATED_BUBBLE_TEXTURES[Math.max(1, Math.min(5, precision)) - 1];
    }

    private static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;

        Minecraft mc = Minecraft.m_91087_();
        for (int tier = 0; tier < ACID_TEXTURES.length; tier++) {
            NativeImage acid = load(ACID_TEXTURES[tier]);
            // When the acid texture loads, its averaged colour tints the bubbles and its pixels
            // form the pool sheet; otherwise both come from the fixed tier colour. The image is
            // closed only after composeSheet has read it.
            int color = acid == null ? FALLBACK_ACID_COLORS[tier] : sampleColor(acid);
            NativeImage sheet = acid == null ? fallbackSheet(tier) : composeSheet(acid);
            if (acid != null) {
                acid.close();
            }
            mc.m_91097_().m_118495_(GENERATED_TEXTURES[tier], new DynamicTexture(sheet));
            mc.m_91097_().m_118495_(GENERATED_BUBBLE_TEXTURES[tier], new DynamicTexture(composeBubbleSheet(color)));
        }
    }

    // Sheet columns are the pool shapes, rows are the animation frames
    private static NativeImage composeSheet(NativeImage acid) {
        NativeImage sheet = new NativeImage(SHEET_WIDTH, SHEET_HEIGHT, true);
        // The acid texture is read as a vertical stack of 16-pixel frames looped over the 12
        // output rows: a 16 by 32 image gives frameCount 2, so rows 0 to 11 use source frames 0,
        // 1, 0, 1 and so on, while narrower images wrap with x % width.
        int frameCount = Math.max(1, acid.m_85084_() / FRAME_SIZE);
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            // Each mask is loaded once per shape, reused for all 12 rows, then closed; a missing
            // mask falls back to fallbackMaskAlpha.
            NativeImage mask = load(POOL_MASKS[shape]);
            for (int frame = 0; frame < FRAME_COUNT; frame++) {
                int sourceFrame = frame % frameCount;
                for (int x = 0; x < FRAME_SIZE; x++) {
                    for (int y = 0; y < FRAME_SIZE; y++) {
                        int fluid = acid.m_84985_(x % acid.m_84982_(), sourceFrame * FRAME_SIZE + y);
                        int maskAlpha = mask == null
                                ? fallbackMaskAlpha(shape, x, y)
                                : alpha(mask.m_84985_(x % mask.m_84982_(), y % mask.m_85084_()));
                        int fluidAlpha = alpha(fluid);
                        // The mask scales the fluid's own alpha: fluid alpha 200 under mask alpha
                        // 128 gives 200 * 128 / 255 = 100, while the colour bits are copied
                        // unchanged.
                        int combinedAlpha = fluidAlpha * maskAlpha / 255;
                        sheet.m_84988_(
                                shape * FRAME_SIZE + x,
                                frame * FRAME_SIZE + y,
                                (combinedAlpha << 24) | (fluid & 0x00FFFFFF)
                        );
                    }
                }
            }
            if (mask != null) {
                mask.close();
            }
        }
        return sheet;
    }

    private static NativeImage fallbackSheet(int tier) {
        NativeImage sheet = new NativeImage(SHEET_WIDTH, SHEET_HEIGHT, true);
        // Every pixel starts white with the mask alpha, so tint turns it into exactly the tier
        // colour; the mask does not depend on frame, so all 12 rows come out identical.
        int color = FALLBACK_ACID_COLORS[tier];
        for (int shape = 0; shape < SHAPE_COUNT; shape++) {
            for (int frame = 0; frame < FRAME_COUNT; frame++) {
                for (int x = 0; x < FRAME_SIZE; x++) {
                    for (int y = 0; y < FRAME_SIZE; y++) {
                        int maskAlpha = fallbackMaskAlpha(shape, x, y);
                        sheet.m_84988_(
                                shape * FRAME_SIZE + x,
                                frame * FRAME_SIZE + y,
                                tint((maskAlpha << 24) | 0x00FFFFFF, color)
                        );
                    }
                }
            }
        }
        return sheet;
    }

    private static NativeImage composeBubbleSheet(int color) {
        NativeImage sheet = new NativeImage(BUBBLE_SHEET_WIDTH, BUBBLE_FRAME_SIZE, true);
        // Frames sit side by side along x; a bubble image smaller than 128 pixels is tiled by the
        // modulo rather than scaled, and a larger one contributes only its top-left 128 by 128
        // corner.
        for (int frame = 0; frame < BUBBLE_FRAME_COUNT; frame++) {
            NativeImage bubble = load(BUBBLE_TEXTURES[frame]);
            for (int x = 0; x < BUBBLE_FRAME_SIZE; x++) {
                for (int y = 0; y < BUBBLE_FRAME_SIZE; y++) {
                    int pixel = bubble == null
                            ? fallbackBubblePixel(frame, x, y, color)
                            : tint(bubble.m_84985_(x % bubble.m_84982_(), y % bubble.m_85084_()), color);
                    sheet.m_84988_(frame * BUBBLE_FRAME_SIZE + x, y, pixel);
                }
            }
            if (bubble != null) {
                bubble.close();
            }
        }
        return sheet;
    }

    // Alpha-weighted average color of the image
    private static int sampleColor(NativeImage image) {
        // Pixels count by their alpha, so transparent ones are ignored; one opaque red pixel plus
        // one with red 0 and alpha 85 gives 65025 / 340, rounded to red 191.
        long alphaTotal = 0;
        long redTotal = 0;
        long greenTotal = 0;
        long blueTotal = 0;
        for (int x = 0; x < image.m_84982_(); x++) {
            for (int y = 0; y < image.m_85084_(); y++) {
                int pixel = image.m_84985_(x, y);
                int pixelAlpha = alpha(pixel);
                alphaTotal += pixelAlpha;
                redTotal += red(pixel) * (long) pixelAlpha;
                greenTotal += green(pixel) * (long) pixelAlpha;
                blueTotal += blue(pixel) * (long) pixelAlpha;
            }
        }
        if (alphaTotal == 0) {
            return 0x00FFFFFF;
        }
        int red = (int) Math.round(redTotal / (double) alphaTotal);
        int green = (int) Math.round(greenTotal / (double) alphaTotal);
        int blue = (int) Math.round(blueTotal / (double) alphaTotal);
        // Returned as 0xRRGGBB with a zero alpha byte, the form tint expects for color; an
        // all-transparent image yields white, which tint leaves unchanged.
        return (red << 16) | (green << 8) | blue;
    }

    private static int tint(int pixel, int color) {
        // Multiplies each ABGR channel of pixel by the matching 0xRRGGBB channel of color over 255
        // and keeps the pixel's alpha; white under 0x72942F becomes red 114, green 148, blue 47.
        int red = red(pixel) * ((color >> 16) & 0xFF) / 255;
        int green = green(pixel) * ((color >> 8) & 0xFF) / 255;
        int blue = blue(pixel) * (color & 0xFF) / 255;
        return red | (green << 8) | (blue << 16) | (alpha(pixel) << 24);
    }

    private static int fallbackBubblePixel(int frame, int x, int y, int color) {
        // Pixel centres map to about -1..1; a ring of radius 0.23 plus 0.045 per frame (0.545 at
        // frame 7) gets alpha 220 on its line, falling linearly to 0 at 0.10 away, so a pixel 0.05
        // off the ring gets 110.
        double nx = (x + 0.5 - BUBBLE_FRAME_SIZE / 2.0) / (BUBBLE_FRAME_SIZE / 2.0);
        double ny = (y + 0.5 - BUBBLE_FRAME_SIZE / 2.0) / (BUBBLE_FRAME_SIZE / 2.0);
        double distance = Math.sqrt(nx * nx + ny * ny);
        double radius = 0.23 + frame * 0.045;
        double ring = Math.abs(distance - radius);
        int bubbleAlpha = (int) Math.max(0.0, Math.min(255.0, (0.10 - ring) / 0.10 * 220.0));
        return tint((bubbleAlpha << 24) | 0x00FFFFFF, color);
    }

    private static int fallbackMaskAlpha(int shape, int x, int y) {
        // Centre and scale are both 7.5, so pixel 0 maps to -0.933 and pixel 15 to 1.067; shapes 1
        // to 3 stretch the distance into ellipses, and shape 0 or any other value uses a circle.
        double nx = (x + 0.5 - (FRAME_SIZE - 1) / 2.0) / ((FRAME_SIZE - 1) / 2.0);
        double ny = (y + 0.5 - (FRAME_SIZE - 1) / 2.0) / ((FRAME_SIZE - 1) / 2.0);
        double angle = Math.atan2(ny, nx);
        double distance;
        switch (shape) {
            case 1 -> distance = Math.sqrt((nx / 1.08) * (nx / 1.08) + (ny / 0.76) * (ny / 0.76));
            case 2 -> distance = Math.sqrt((nx / 0.83) * (nx / 0.83) + (ny / 1.02) * (ny / 1.02));
            case 3 -> distance = Math.sqrt((nx / 1.02) * (nx / 1.02) + (ny / 0.92) * (ny / 0.92));
            default -> distance = Math.sqrt(nx * nx + ny * ny);
        }
        // Wavy outline per shape, softened over the edge width
        double boundary = 0.90 + 0.07 * Math.sin(angle * (shape + 2) + shape * 0.8);
        double edge = 0.12;
        // Alpha is 255 wherever the distance lies at least 0.12 inside the boundary and 0 beyond
        // it; at distance 0.84 where the boundary is 0.90, alpha is 0.06 / 0.12 * 255, truncated
        // to 127.
        return (int) Math.max(0.0, Math.min(255.0, ((boundary - distance) / edge) * 255.0));
    }

    // NativeImage pixels are stored as ABGR
    private static int alpha(int pixel) {
        return (pixel >>> 24) & 0xFF;
    }

    private static int red(int pixel) {
        // These helpers fit image pixels only; the 0xRRGGBB colours are unpacked with their own
        // shifts inside tint.
        return pixel & 0xFF;
    }

    private static int green(int pixel) {
        return (pixel >>> 8) & 0xFF;
    }

    private static int blue(int pixel) {
        return (pixel >>> 16) & 0xFF;
    }

    @Nullable
    private static NativeImage load(ResourceLocation location) {
        // Returns null when the resource is absent or decoding throws, and callers must close a
        // non-null image themselves; the input stream is closed here by try-with-resources.
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream input = resource.get().m_215507_()) {
            return NativeImage.m_85058_(input);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}

// Stand-in for the phone's Nokia UI API: draws ARGB4444 pixels and flipped images with MIDP 2.0
// Graphics (Image.createRGBImage and drawRegion).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Rotations turn counter-clockwise and are applied after the flips.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int rotation = manipulation & 0x1FF;
        boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        int[] out = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                // The format argument is ignored and every pixel is read as ARGB4444, unlike
                // Nokia's DirectGraphics, which also accepts its other pixel formats.
                int p = pixels[offset + sy * scanlength + sx];
                int a = transparency ? (p >> 12) & 15 : 15;
                int argb = (a * 17 << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8) | (p & 15) * 17;
                int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
                int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
                int dx = fx, dy = fy;
                if (rotation == ROTATE_90) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (rotation == ROTATE_180) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (rotation == ROTATE_270) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                out[dy * outW + dx] = argb;
            }
        }
        g.drawImage(Image.createRGBImage(out, outW, outH, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only the flip bits of manipulation are used, and any ROTATE_ value is ignored, unlike
        // Nokia's drawImage, which also rotates by 90, 180 or 270 degrees.
        int transform = Sprite.TRANS_NONE;
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        if (h && v) {
            transform = Sprite.TRANS_ROT180;
        } else if (h) {
            transform = Sprite.TRANS_MIRROR;
        } else if (v) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}

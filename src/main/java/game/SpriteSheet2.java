/*
 * Loads images packed at four bits per pixel from one resource archive into a static twelve-slot
 * cache, and draws single frames from them. load reads a table of per-frame source rectangles and
 * palette rows, then palettes of 4444 ARGB colours, then the packed pixel block. draw expands one
 * frame's rectangle through a chosen palette into the static pixel buffer and blits it with
 * DirectGraphics. load and clearCacheFlags keep marker bits per cache slot.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Decodes the game's bitmap resources (header frame table + palette-based
// pixel data) and draws individual animation frames onto a canvas.
public class SpriteSheet2 {
    /**
     * Indexed by resource id, so load accepts ids 0 to 11 only.
     */
    public static SpriteSheet2[] cache = new SpriteSheet2[12];
    /**
     * Value 2 marks a slot requested since the last clearCacheFlags; slots loaded with keep store
     * 1.
     */
    private static byte[] cacheFlags = new byte[12];
    /**
     * Shared by every draw call; a frame's width times height must fit in 4096 entries.
     */
    private static short[] pixelBuffer = new short[4096];
    private short frameTotal;
    private short[] frameSrcX;
    private short[] frameSrcY;
    private short[] frameWidth;
    private short[] frameHeight;
    private byte[] paletteRow;
    /**
     * Bytes per pixel row, two pixels per byte, once load has halved the stored value.
     */
    private int rowStride;
    private int dataHeight;
    private byte[] pixelData;
    private short[][] palettes;
    public int paletteCount;

    private SpriteSheet2() {
    }

    // Draw one animation frame at screen position (x, y), honoring the
    // horizontal/vertical flip flags folded into the high bits of frameWord.
    public void draw(Graphics g, int x, int y, int frameWord, int paletteIndex, int extraMode) {
        // The high byte holds the flip bits and the low 16 bits the frame index.
        int spriteFlags = frameWord & 0xFF000000;
        int frame = frameWord & 0xFFFF;
        int flipMode = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if ((spriteFlags & Integer.MIN_VALUE) != 0) {
            flipMode |= DirectGraphics.FLIP_HORIZONTAL;
        }
        if ((spriteFlags & 0x40000000) != 0) {
            flipMode |= DirectGraphics.FLIP_VERTICAL;
        }
        flipMode |= extraMode;
        // When flipped, x and y mark the right or bottom edge, so the origin moves back by the
        // frame size.
        if ((spriteFlags & Integer.MIN_VALUE) != 0) {
            x -= frameWidth[frame];
        }
        if ((spriteFlags & 0x40000000) != 0) {
            y -= frameHeight[frame];
        }
        // Skips the frame entirely when it lies fully off screen.
        if (x > MainCanvas.screenWidth || x + frameWidth[frame] < 0) {
            return;
        }
        if (y > MainCanvas.screenHeight || y + frameHeight[frame] < 0) {
            return;
        }
        int bufferIndex = 0;
        // Each palette row holds 16 colours, so row 2 starts at entry 32.
        int paletteBase = paletteRow[frame] << 4;
        boolean leftSkip = frameSrcX[frame] % 2 == 1;
        boolean rightExtra = (frameWidth[frame] - frameSrcX[frame] % 2) % 2 == 1;
        int pairCount = frameWidth[frame] / 2;
        int byteBase = frameSrcX[frame] / 2;
        // With srcX 3 and width 5, pixel 3 is the low nibble of byte 1, rightExtra is false since
        // (5 - 1) % 2 is 0, and pairCount rises from 2 to 3, so bytes 2 and 3 give pixels 4 to 7:
        // five pixels in all.
        if (leftSkip && !rightExtra) {
            pairCount++;
        }
        for (int py = frameSrcY[frame]; py < frameSrcY[frame] + frameHeight[frame]; py++) {
            int px = 0;
            if (leftSkip) {
                pixelBuffer[bufferIndex] = palettes[paletteIndex][paletteBase + (pixelData[py * rowStride + byteBase] & 15)];
                bufferIndex++;
                px = 1;
            }
            while (px < pairCount) {
                // The high nibble is the left pixel of each pair.
                byte packed = pixelData[py * rowStride + px + byteBase];
                pixelBuffer[bufferIndex] = palettes[paletteIndex][paletteBase + ((packed >> 4) & 15)];
                bufferIndex++;
                pixelBuffer[bufferIndex] = palettes[paletteIndex][paletteBase + (packed & 15)];
                bufferIndex++;
                px++;
            }
            if (rightExtra) {
                // An odd trailing pixel is the high nibble of the byte after the last pair.
                pixelBuffer[bufferIndex] = palettes[paletteIndex][paletteBase + ((pixelData[py * rowStride + px + byteBase] >> 4) & 15)];
                bufferIndex++;
            }
        }
        // The scan length equals the frame width because rows were packed tightly.
        dg.drawPixels(pixelBuffer, true, 0, frameWidth[frame], x, y, frameWidth[frame], frameHeight[frame], flipMode, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public static void clearCacheFlags() {
        for (int i = 0; i < cacheFlags.length; i++) {
            // Clears only the used bit and keeps bit 0.
            cacheFlags[i] = (byte) (cacheFlags[i] & ~2);
        }
    }

    public static SpriteSheet2 load(int resId, boolean keep) {
        // Marks the slot requested even on a cache hit or a failed read.
        cacheFlags[resId] = (byte) (cacheFlags[resId] | 2);
        if (cache[resId] != null) {
            return cache[resId];
        }
        SpriteSheet2 sd = new SpriteSheet2();
        try {
            DataInputStream in = GameMIDlet.openEntryStream("/res/r.bin", resId);
            // The header byte must be 16; otherwise null is returned and nothing is cached.
            if (GameMIDlet.readByte(in) != 16) {
                return null;
            }
            sd.frameTotal = GameMIDlet.readShort(in);
            sd.frameSrcX = new short[sd.frameTotal];
            sd.frameSrcY = new short[sd.frameTotal];
            sd.frameWidth = new short[sd.frameTotal];
            sd.frameHeight = new short[sd.frameTotal];
            sd.paletteRow = new byte[sd.frameTotal];
            for (int i = 0; i < sd.frameTotal; i++) {
                sd.paletteRow[i] = GameMIDlet.readByte(in);
                sd.frameSrcX[i] = GameMIDlet.readShort(in);
                sd.frameSrcY[i] = GameMIDlet.readShort(in);
                sd.frameWidth[i] = GameMIDlet.readByte(in);
                // Sizes are stored as unsigned bytes, so they are mapped back into 0 to 255.
                if (sd.frameWidth[i] < 0) {
                    sd.frameWidth[i] = (short) (sd.frameWidth[i] + 256);
                }
                sd.frameHeight[i] = GameMIDlet.readByte(in);
                if (sd.frameHeight[i] < 0) {
                    sd.frameHeight[i] = (short) (sd.frameHeight[i] + 256);
                }
            }
            sd.paletteCount = GameMIDlet.readByte(in);
            byte w = GameMIDlet.readByte(in);
            // Each palette has w rows of 16 colours.
            sd.palettes = new short[sd.paletteCount][w << 4];
            for (int i = 0; i < sd.paletteCount; i++) {
                for (int j = 0; j < w << 4; j++) {
                    sd.palettes[i][j] = GameMIDlet.readShort(in);
                }
            }
            sd.rowStride = GameMIDlet.readShort(in);
            sd.dataHeight = GameMIDlet.readShort(in);
            // The stored stride counts pixels; halving gives bytes at four bits per pixel.
            sd.rowStride /= 2;
            sd.pixelData = new byte[sd.rowStride * sd.dataHeight];
            in.readFully(sd.pixelData);
            in.close();
        } catch (Exception e) {
            // Any read failure returns null and leaves the slot empty, so a later call tries
            // again.
            return null;
        }
        if (keep) {
            cacheFlags[resId] = 1;
        }
        cache[resId] = sd;
        return sd;
    }
}

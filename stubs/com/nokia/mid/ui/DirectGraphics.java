/*
 * Stands in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics) on MIDP 2.0: mirrored drawing and
 * 16-bit 4444 ARGB pixels over a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Reads the pixels of the image behind this Graphics, each as 4 bits of alpha, red, green and
     * blue.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 16 & 0xF000) | (p >>> 12 & 0x0F00)
                        | (p >>> 8 & 0x00F0) | (p >>> 4 & 0x000F));
            }
        }
    }

    /**
     * Draws 4444 ARGB pixels. Without transparency every pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}

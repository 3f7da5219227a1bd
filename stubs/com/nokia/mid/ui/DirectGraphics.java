/*
 * Replacement for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * members SyvoNix calls, built on MIDP 2.0. Graphics.drawRGB ignores alpha in MicroEmulator, so
 * pixels are blended through an RGB image with alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	/** Pixel format of 16-bit pixels, 4 bits each of alpha, red, green and blue. */
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws a width x height block of ARGB4444 pixels starting at offset, rows scanlength apart,
	 * turned counter-clockwise by manipulation degrees (0, 90, 180 or 270). Without transparency
	 * every pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		// Only ARGB4444 is accepted here, where the Nokia API also takes other formats such as
		// 8888 ARGB.
		if (format != TYPE_USHORT_4444_ARGB)
			throw new IllegalArgumentException("format " + format);
		// Flip bits are ignored, unlike Nokia, which flips; a combined value draws unrotated.
		boolean quarter = manipulation == 90 || manipulation == 270;
		int outWidth = quarter ? height : width;
		int outHeight = quarter ? width : height;
		int[] argb = new int[width * height];
		for (int oy = 0; oy < outHeight; oy++) {
			for (int ox = 0; ox < outWidth; ox++) {
				int sx = ox, sy = oy;
				if (manipulation == 90) {
					sx = width - 1 - oy;
					sy = ox;
				} else if (manipulation == 180) {
					sx = width - 1 - ox;
					sy = height - 1 - oy;
				} else if (manipulation == 270) {
					sx = oy;
					sy = height - 1 - ox;
				}
				int p = pixels[offset + sx + sy * scanlength];
				int c = 0;
				for (int shift = 0; shift < 16; shift += 4) {
					c |= ((p >> shift) & 0xF) * 0x11 << (shift * 2);
				}
				argb[ox + oy * outWidth] = transparency ? c : c | 0xFF000000;
			}
		}
		draw(argb, outWidth, outHeight, x, y);
	}

	/** Fills the triangle in an ARGB colour, blended by its alpha. */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int minX = Math.min(x1, Math.min(x2, x3));
		int minY = Math.min(y1, Math.min(y2, y3));
		int width = Math.max(x1, Math.max(x2, x3)) - minX + 1;
		int height = Math.max(y1, Math.max(y2, y3)) - minY + 1;
		int area = edge(x1, y1, x2, y2, x3, y3);
		int[] argb = new int[width * height];
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				int x = minX + px, y = minY + py;
				int a = edge(x2, y2, x3, y3, x, y);
				int b = edge(x3, y3, x1, y1, x, y);
				int c = edge(x1, y1, x2, y2, x, y);
				// Inside when all three edges agree in sign with the whole triangle.
				if (area != 0 && a * area >= 0 && b * area >= 0 && c * area >= 0)
					argb[px + py * width] = argbColor;
			}
		}
		draw(argb, width, height, minX, minY);
	}

	private static int edge(int ax, int ay, int bx, int by, int px, int py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	private void draw(int[] argb, int width, int height, int x, int y) {
		if (width > 0 && height > 0) {
			Image image = Image.createRGBImage(argb, width, height, true);
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}

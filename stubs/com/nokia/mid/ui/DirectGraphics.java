/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. It holds only what the game calls: the flip and format constants, and drawPixels for
 * ARGB4444 pixels, drawn through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	public static final int FLIP_VERTICAL = 16384;

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws a block of ARGB4444 pixels at (x, y). The manipulation bits mirror the block (8192 in
	 * X, 16384 in Y) and then rotate it anticlockwise by 90, 180 or 270 degrees; 90 and 270 swap
	 * its width and height. Only the part inside the clip rectangle is drawn.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format)
	{
		if (format != TYPE_USHORT_4444_ARGB)
			throw new IllegalArgumentException("format " + format);
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		boolean turned = rotation == 90 || rotation == 270;
		int w = turned ? height : width;
		int h = turned ? width : height;
		int x0 = Math.max(x, g.getClipX());
		int y0 = Math.max(y, g.getClipY());
		int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
		int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (x0 >= x1 || y0 >= y1)
			return;
		int[] rgb = new int[(x1 - x0) * (y1 - y0)];
		int i = 0;
		for (int dy = y0 - y; dy < y1 - y; dy++)
		{
			for (int dx = x0 - x; dx < x1 - x; dx++)
			{
				// Source pixel of the rotated block, in the mirrored source.
				int sx = dx;
				int sy = dy;
				if (rotation == 90)
				{
					sx = width - 1 - dy;
					sy = dx;
				}
				else if (rotation == 180)
				{
					sx = width - 1 - dx;
					sy = height - 1 - dy;
				}
				else if (rotation == 270)
				{
					sx = dy;
					sy = height - 1 - dx;
				}
				if ((manipulation & FLIP_HORIZONTAL) != 0)
					sx = width - 1 - sx;
				if ((manipulation & FLIP_VERTICAL) != 0)
					sy = height - 1 - sy;
				int p = pixels[offset + sy * scanlength + sx];
				// Each 4-bit channel n becomes n * 17, so 0xf gives 0xff.
				int argb = ((p & 0xf000) << 12 | (p & 0x0f00) << 8 | (p & 0x00f0) << 4 | (p & 0x000f)) * 17;
				rgb[i++] = transparency ? argb : argb | 0xff000000;
			}
		}
		g.drawRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, transparency);
	}
}

package com.elvevia.imagefilter;

/**
 * Tints toward rgbTone: each pixel's grey level is overlaid with the tone, then mixed with the
 * original colour, depth (0-255) being the share of the toned grey.
 */
public class ColorToneFilter implements IImageFilter {
	private int toneR;
	private int toneG;
	private int toneB;
	private int depth;

	public ColorToneFilter(int rgbTone, int depth) {
		toneR = (rgbTone >> 16) & 0xff;
		toneG = (rgbTone >> 8) & 0xff;
		toneB = rgbTone & 0xff;
		this.depth = depth;
	}

	@Override
	public Image process(Image imageIn) {
		int[] pixels = imageIn.colorArray;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int r = (c >> 16) & 0xff;
			int g = (c >> 8) & 0xff;
			int b = c & 0xff;
			int gray = (r * 30 + g * 59 + b * 11) / 100;
			r = mix(r, overlay(gray, toneR));
			g = mix(g, overlay(gray, toneG));
			b = mix(b, overlay(gray, toneB));
			pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		return imageIn;
	}

	/**
	 * Overlay blend: black and white stay, the middle greys take the tone.
	 */
	private static int overlay(int gray, int tone) {
		return gray < 128 ? 2 * gray * tone / 255 : 255 - 2 * (255 - gray) * (255 - tone) / 255;
	}

	private int mix(int color, int toned) {
		return (color * (255 - depth) + toned * depth) / 255;
	}
}

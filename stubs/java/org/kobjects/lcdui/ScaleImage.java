/*
 * Stand-in for the kObjects image scaler (no registry serves it): the one member the MIDlet calls.
 */
package org.kobjects.lcdui;

import javax.microedition.lcdui.Image;

public class ScaleImage {

	/** Returns the image resized to width x height, nearest pixel, alpha kept. */
	public static Image scaleImage(Image image, int width, int height) {
		int sw = image.getWidth();
		int sh = image.getHeight();
		int[] src = new int[sw * sh];
		image.getRGB(src, 0, sw, 0, 0, sw, sh);
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = (y * sh / height) * sw;
			for (int x = 0; x < width; x++) {
				dst[y * width + x] = src[row + x * sw / width];
			}
		}
		return Image.createRGBImage(dst, width, height, true);
	}
}
